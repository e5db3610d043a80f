/*
 * One place to take stock from, with its quantity, an integer percent, the batch and the
 * production and expiry dates.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Polozka s miestom ulozenia.
 */
public final class RecPlaceOut {
    public String place;
    public String name;
    
    public BigDecimal quantity;
    public int    percent;
    public String batch;
    public Date made;
    public Date expire;
}
