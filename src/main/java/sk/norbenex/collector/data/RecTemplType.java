/*
 * Public name and type strings, both null until assigned.
 */
package sk.norbenex.collector.data;

public class RecTemplType {
	public String name;
	public String type;
}
