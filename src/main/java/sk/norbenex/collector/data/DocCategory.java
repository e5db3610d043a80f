/*
 * Lists the document categories with their Slovak display names, which toString returns so the
 * constants can be shown directly in a chooser. Static helpers narrow the choice by template type,
 * parse a category code strictly, and look up a display name leniently.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

public enum DocCategory {
    
    A("Príjem"),
    B("Výdaj"),
    C("Univerzál"),
    F("Inventúra"),
    G("Výroba")
    
    ;
    
    public final String appelation;
    
    private DocCategory(final String appelation) {
        this.appelation = appelation;
    }
    
    @Override
    public String toString() {
        return this.appelation;
    }
    
    //--------------------------------------------------------------------------
    
    public static DocCategory[] createListForTempType(final String type) throws Exception {
      
        // A template of type OBP allows only issue documents and OBV only receipts; any other or
        // unknown type offers every category.
        final TemplType tt = TemplType.valueOrNull(type);
        
        if (tt == TemplType.OBP) {
            return new DocCategory[] { B };
        }
        if (tt == TemplType.OBV) {
            return new DocCategory[] { A };
        }

        return DocCategory.values();
        
    }
    
    public static DocCategory value(final String s) throws Exception {
        
        if (Utils.isEmpty(s)) {
            throw new Exception("Nezadaná kategória");
        }
        
        // valueOf throws IllegalArgumentException for a code other than A, B, C, F or G, so only
        // the empty case gets the custom message.
        return DocCategory.valueOf(s);
        
    }
    
    public static String getAppelation(final String s) {
        
        for (DocCategory dc : DocCategory.values()) {
            if (dc.name().equals(s)) {
                return dc.appelation;
            }
        }
        
        // Unlike value, an unknown or null code yields a readable message instead of an exception.
        return "Neznámy typ dokladu '" + s + "'";
        
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * A = prijem
     */
    public static boolean isReceive(final String category) {
        return A.name().equals(category);
    }
    
}
