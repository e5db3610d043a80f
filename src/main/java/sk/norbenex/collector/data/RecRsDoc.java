package sk.norbenex.collector.data;

/**
 * Polozka s info o dokumente.
 */
public final class RecRsDoc {
    
    public String id;
    public String notice;
    public String doc;
    
}
