/*
 * Header of a document line that tracks a total quantity, the part already used, an edit status
 * and the stock item involved. setQuantities validates and stores both quantities. The remainder
 * and used-all checks then read them. Because they dereference quantityHead, they need
 * setQuantities to have succeeded first. calcQuantity passes the quantities and the item's
 * packaging to a QuantityData.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class RecKalHead {
    public String id;
    public String doc;
    public String store;
    public String notice;
    public BigDecimal quantityHead;
    public BigDecimal quantityUsed;
    public char status;
    /**
     * Created eagerly, so calcQuantity can read item fields even if the caller never assigns an
     * item.
     */
    public RecItemRs item = new RecItemRs();

    public String kalrxx;

    public RecKalHead(){}

    public String getDocShort() {
        return getDocShort(doc);
    }

    /**
     * Strips a prefix only when the first space sits at index 10. For example, "ABCDEFGHIJ 42"
     * becomes "42"; any other layout is returned unchanged.
     */
    public static String getDocShort(String doccelym) {
        if (doccelym == null) return null;
        if (doccelym.indexOf(' ') != 10) return doccelym;
        return doccelym.substring(11);
    }


    /**
     * Returns null when the status is '1' or '2', meaning the document may be edited; any other
     * status yields a message for the user.
     */
    public String checkStatusForEdit() {
        if (status == '0') return "Doklad  ešte nie je pripravený";
        if (status == '3') return "Doklad je už ukončený";
        if (status == '4') return "Doklad je už odvedený";
        if (status != '1' && status != '2') return "Doklad má neočakávaný stav " + status;
        return null; //ok
    }

    public BigDecimal getQuantityUsedNotNull() {
        if (quantityUsed == null) return BigDecimal.ZERO;
        return quantityUsed;
    }

    public boolean isUsedAll() {
        BigDecimal used = getQuantityUsedNotNull();
        return quantityHead.compareTo(used) <= 0;
    }

    /**
     * Clamps at zero: a head of 5 with 7 used gives 0, not -2.
     */
    public BigDecimal calcRemainderPositive() {
        BigDecimal used = getQuantityUsedNotNull();
        BigDecimal remainder = quantityHead.subtract(used);
        if (remainder.signum() < 0)
            return BigDecimal.ZERO;
        return remainder;
    }

    /**
     * The head must be present, parseable and non-negative, and used may be missing. A non-zero
     * used value must have the same sign as head, so head 0 with used 3 is rejected. Fields are
     * assigned only after every check passes, so a failure leaves the previous values.
     */
    public void setQuantities(String head, String used) throws Exception {
        if (Utils.isEmpty(head)) throw new Exception("Doklad nemá množstvo");
        BigDecimal mnozh = Utils.numFromStr(head);
        if (mnozh == null) throw new Exception("Doklad má chybné množstvo " + head);
        if (mnozh.signum() < 0) throw new Exception("Doklad má záporné množstvo " + head);
        BigDecimal pouziteMnozh = Utils.numFromStr(used);
        if (pouziteMnozh != null && pouziteMnozh.signum() != 0 && pouziteMnozh.signum() != mnozh.signum())
            throw new Exception("Doklad má chybný rozpis, nesedí znamienko použitého množstva");
        quantityHead = mnozh;
        quantityUsed = pouziteMnozh;
    }

    public void calcQuantity(QuantityData data) {
        data.calc(quantityHead, quantityUsed, item.unit, item.pckunit, item.pckvalue, item.palunit, item.palvalue);
    }

}
