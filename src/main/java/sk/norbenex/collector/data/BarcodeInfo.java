package sk.norbenex.collector.data;

/**
 * Najdene informacie o kode v ciarovom kode.
 */
public final class BarcodeInfo {
    
    public String iditem;
    public String gtin;
    /**
     * One of the Packing constants, telling which unit the matched code stands for.
     */
    public int packing;     // Packing.BASE/PCK/PAL
    /**
     * Set when the code matched more than one item.
     */
    public boolean many;
    
}
