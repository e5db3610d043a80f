package sk.norbenex.collector.data;

/**
 * Strucne udaje o polozke, bez udajov o baleni.
 */
public final class RecItemBrief {
    public String id;
    public String name;
    public String location;
    public String barcode;
    public String price;
    
    /**
     * One of the Packing constants.
     */
    public int packing;
}
