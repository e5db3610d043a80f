/*
 * One place with a quantity and a name, kept as a plain record.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

/**
 * Pre umiestnovanie do zoznamu.
 */
public final class RecPlaceIn {
    public String place;
    public BigDecimal quantity;
    public String name;
}
