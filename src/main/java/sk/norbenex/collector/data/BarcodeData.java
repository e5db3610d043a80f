/*
 * Holds the values read from one scanned barcode: quantity, place, batch, production and expiry
 * dates and SSCC, all filled together by load from a Barcode object.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;
import java.util.Date;

import sk.norbenex.collector.Barcode;

public final class BarcodeData {
    
    public BigDecimal quantity;
    public String place;
    public String batch;
    public Date made;
    public Date expire;
    public String sscc;
    
    //--------------------------------------------------------------------------
    
    public void init() {
        
        this.quantity = null;
        this.place = null;
        this.batch = null;
        this.made = null;
        this.expire = null;
        this.sscc = null;

    }
    
    //--------------------------------------------------------------------------

    public void load(Barcode bc) throws Exception {
        
        // Clearing first means that if one of the Barcode accessors throws part-way, the fields
        // not yet reached are null rather than values left from an earlier scan.
        this.init();

        this.quantity = bc.loadQuantity();
        this.place = bc.loadPlace();
        this.batch = bc.loadBatch();
        this.made = bc.loadMade();          // vyroba
        this.expire = bc.loadExpire();      // spotreba
        this.sscc = bc.loadSscc();

    }
    
}
