/*
 * Integer codes for the three packing levels (pieces, packages, pallets) plus AUTO, with
 * conversions to and from the one-letter API codes and to short and capitalised Slovak labels.
 */
package sk.norbenex.collector.data;

public final class Packing {

    public static final int AUTO = -1; // vyber automaticky
    
    public static final int BASE = 0;
    public static final int PCK = 1;
    public static final int PAL = 2;
    
    //--------------------------------------------------------------------------

    public static int fromChar(final String s) {
        // Only "A" and "B" map to packages and pallets; null, empty or any other string falls back
        // to BASE.
        if ("A".equals(s)) {
            return PCK;
        }
        if ("B".equals(s)) {
            return PAL;
        }
        // default
        return BASE;
    }
    
    //--------------------------------------------------------------------------
    
    public static String getDescriptionLowercase(final int p) {

        switch (p) {
            case Packing.BASE:
                return "ks";
            case Packing.PCK:
                return "bal";
            case Packing.PAL:
                return "pal";
            default:
                // Unknown codes, AUTO included, get a label carrying the number instead of an
                // exception.
                return "? " + p;
        }

    }
    
    public static String getDescriptionCapital(final int p) {

        switch (p) {
            case Packing.BASE:
                return "Kusy";
            case Packing.PCK:
                return "Balenia";
            case Packing.PAL:
                return "Palety";
            default:
                return "!Packing " + p;
        }

    }
    
    //--------------------------------------------------------------------------
    
    /**
     * Konverzia na znak z API.
     * @return  Znak ako "A" pre balenie a "B" pre paletu. Inak (pre BASE) prazdna hodnota.
     */
    public static String toChar(final int p) {
        
        if (p == Packing.PCK) {
            return "A";
        }
        if (p == Packing.PAL) {
            return "B";
        }
        
        // BASE and every other code, AUTO included, give null, which fromChar reads back as BASE.
        return null;
    }

}
