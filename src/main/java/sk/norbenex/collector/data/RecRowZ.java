package sk.norbenex.collector.data;

import java.math.BigDecimal;
import java.util.Date;

import sk.norbenex.collector.Utils;

/**
 * Polozka s mnozstvom a priznakom prijmu.
 */
public final class RecRowZ {
    
    public String id;
    public String idrow;
    
    public String iditem;
    public boolean receive;
    public BigDecimal quantity;
    
    public String batch;
    public Date made;
    public Date expire;
    public String sscc;
    public String place;
    
    public String store;
    public String notice;

    public BigDecimal getQuantityWithSign() {
        // Throws NullPointerException when quantity is null.
        return this.receive ? this.quantity : this.quantity.negate();
    }
    
    public void setQuantityWithSign(final BigDecimal q) {
        
        // The value keeps its decimals without trailing zeros and null counts as zero; zero is
        // stored as an issue, not a receipt.
        final BigDecimal num = Utils.numFixDecimals(q != null ? q : BigDecimal.ZERO, 0);
        this.receive = (num.signum() > 0);
        this.quantity = num.abs();
        
    }

}
