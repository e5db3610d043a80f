/*
 * Entry of a move document: id, notice, document text, creator and a count of its rows.
 */
package sk.norbenex.collector.data;

/**
 * Polozka presunoveho dokladu.
 */
public final class RecRsMoveDoc {
    
    public String id;
    public String notice;
    public String doc;
    public String creator;
    public int rowscount;
    
}
