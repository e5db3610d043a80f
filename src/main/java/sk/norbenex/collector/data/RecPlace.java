/*
 * A quantity of an item at a storage place, with batch, date texts and notice, plus three link
 * ids.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

/**
 * Polozka s miestom ulozenia.
 */
public final class RecPlace {
    public String idr; // id-skl-row
    public String idh; // id-skl-head
    public String idz; // id-rsdoc
    public String iditem;
    public BigDecimal quantity;
    public String batch;
    public String made;
    public String expire;
    public String place;
    public String notice;
}
