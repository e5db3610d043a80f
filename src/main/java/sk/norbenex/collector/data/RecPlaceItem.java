package sk.norbenex.collector.data;

import java.math.BigDecimal;

/**
 * Polozka pre vyber miesta v skladoch.
 */
public final class RecPlaceItem {
    /**
     * Item quantity in one store, used to choose a place.
     */
    public String iditem;
    public String name;
    public String store;
    public String unit;
    public BigDecimal quantity;
}
