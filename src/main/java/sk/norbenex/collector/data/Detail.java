/*
 * Plain name and value pair; both public fields stay null until set.
 */
package sk.norbenex.collector.data;

public class Detail {
    public String name;
    public String value;
}
