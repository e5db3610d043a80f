/*
 * Holds the header fields of a template document as plain strings.
 */
package sk.norbenex.collector.data;

public final class RecTemplHead {

	public String	id;
	public String	store;
	public String	category;
	public String	type;
	public String	doc;
	public String	notice;

}
