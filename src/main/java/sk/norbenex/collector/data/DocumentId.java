/*
 * Parses a scanned barcode that should name a document in the form module@id, keeping the raw
 * barcode, the two parts and an error message. setBarcode must be called before the getters mean
 * anything; each call resets all state, and callers check its result or isError before reading
 * module and id.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.Utils;

public final class DocumentId {
    
    // modul skladovych dokladov
    public static final String MODULE_SKL = "SKL";
    
    //--------------------------------------------------------------------------
    
    private String barcode = null;

    private String error = null;

    private String module;
    private String id;
    
    //--------------------------------------------------------------------------
    
    public boolean setBarcode(final String barcode) {
        
        this.barcode = barcode;
        this.error = null;

        // zahodime doterajsie platne data
        this.module = null;
        this.id = null;
        
        if (Utils.isEmpty(barcode)) {
            // nemame co testovat
            this.error = "Žiaden čiarový kód";
            return false;
        }
        
        // vzdy sa to musi skladat z 2 casti 'modul' '@' 'id'
        final int zavin = barcode.indexOf('@');
        // indexOf gives -1 when there is no '@' and 0 when it comes first, so a missing separator
        // and an empty module are both rejected; "SKL@123" gives 3 and passes.
        if (1 > zavin) {
            this.error = "Čiarový kód nie je ID dokumentu: " + Barcode.getBarcodeShow(barcode);
            return false;
        }
        
        // tieto polia teraz per modul neoverujeme
        this.module = barcode.substring(0, zavin);
        // Everything after the first '@' is the id, so "SKL@1@2" yields id "1@2", and "SKL@"
        // yields an empty id.
        this.id = barcode.substring(zavin+1);
        
        return true;

    }
    
    /**
     * error is set only when the barcode is rejected, and in that case module and id are null.
     */
    public boolean isError() {
        return (this.error != null);
    }
    
    //--------------------------------------------------------------------------

    public String getError() {
        return this.error;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public String getModule() {
        return this.module;
    }
    
    public String getId() {
        return this.id;
    }
    
    //--------------------------------------------------------------------------
    
    public boolean isModuleSkl() {
        return MODULE_SKL.equals(this.module);
    }

}
