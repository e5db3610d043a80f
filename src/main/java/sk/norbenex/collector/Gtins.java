/*
 * Holds one or two GTIN strings and converts them to and from a semicolon-separated string. It
 * also builds a display string that joins them with alebo.
 */
package sk.norbenex.collector;

import java.util.ArrayList;
import java.util.List;

public final class Gtins {
    private List<String> items;

    public Gtins(final String gtin) {
        items = new ArrayList<>(1);
        items.add(gtin);
    }

    public Gtins(final String gtin1, final String gtin2) {
        items = new ArrayList<>(2);
        items.add(gtin1);
        items.add(gtin2);
    }

    public String encodeToString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Reverses encodeToString: "A;B" gives two items and "A" gives one, while empty input gives
     * null. Only the first two parts are kept. split drops trailing empty parts, so "A;" gives one
     * item.
     */
    public static Gtins createFromString(final String sGtins) throws Exception {
        if (Utils.isEmpty(sGtins)) {
            return null;
        }
        String[] sArr = sGtins.split(";");
        if (sArr.length == 1) {
            return new Gtins(sArr[0]);
        }
        return new Gtins(sArr[0], sArr[1]);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public List<String> getList() {
        return items;
    }

    /**
     * Example: items A and B give "A alebo B".
     */
    public String getStringShow() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            if (i > 0) {
                sb.append(" alebo ");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
