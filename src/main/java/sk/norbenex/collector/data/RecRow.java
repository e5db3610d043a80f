/*
 * Document row kept as text fields: links to header, item and template, the quantity and extra
 * data, and an attached full item record.
 */
package sk.norbenex.collector.data;

public final class RecRow {
    
    public String id;
    public String idhead;
    public String iditem;
    public String idtempl;
    public String centre;
    public String contract;
    
    public String quantity;
    public String batch;
    public String made;
    public String expire;
    public String sscc;
    public String place;
    
    public String calctag;
    public String notice;
    
    public RecItemFull itemFull;

}
