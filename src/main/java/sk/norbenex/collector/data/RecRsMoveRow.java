/*
 * One row of a move document: an item taken from placeOut and put at placeIn, with quantity, batch
 * and dates. A row still needs putting while placeIn is empty and is done once both places are
 * filled, and the Pure getters strip a leading store prefix from either place.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;
import java.util.Date;

import sk.norbenex.collector.Utils;

/**
 * Polozka presunoveho dokladu.
 */
public final class RecRsMoveRow {
    
    public String id;
    /**
     * item starts as an empty RecSklItem, so a new row never has a null item.
     */
    public RecSklItem item = new RecSklItem();
    public int rownum;

    public String placeOut;
    public String placeIn;
    
    public BigDecimal quantity;

    public String store;    // placeXxx moze zacinat oznacenim skladu
    public String batch;
    public String extValue;
    public Date made;
    public Date expire;
    public String notice;
    
    //--------------------------------------------------------------------------
    
    public boolean needPut() {
        return Utils.isEmpty(this.placeIn);
    }
    
    public boolean isDone() {
        return !Utils.isEmpty(this.placeOut)
                && !Utils.isEmpty(this.placeIn);
    }
    
    //--------------------------------------------------------------------------

    public String getPlaceOutPure() {
        return placePure(this.placeOut);
    }

    public String getPlaceInPure() {
        return placePure(this.placeIn);
    }

    private String placePure(final String place) {
        // With no store or no place the value comes back unchanged, null included.
        if ((this.store == null) || (place == null)) {
            return place;
        }

        int sxcut = this.store.length();
        // ak miesto zacina skladom a za nim nasleduje '.', prefix zahodime
        if (place.startsWith(this.store) && (place.length() > sxcut) && (place.charAt(sxcut) == '.')) {
            return place.substring(sxcut + 1);
        }
        return place;
    }
    
}
