/*
 * Describes one labelled line of item detail: an internal key, a display title and a display
 * string, plus flags for warning highlight and for rows that carry a quantity. create maps known
 * keys to Slovak titles and formats the value according to the key, and the isUnit methods let
 * callers pick out the rows that hold unit names.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class DetailRow {
    
    public final String name;
    public final String title;
    public final String value;
    public final boolean isWarning;
    public final boolean isUnitQuantity;
    
    //--------------------------------------------------------------------------
    
    public DetailRow(final String name, final String title, final String value) {
        this(name, title, value, false, false);
    }
    
    public DetailRow(
            final String name,
            final String title,
            final String value,
            final boolean isWarning,
            final boolean isUnitQuantity
    ) {
        this.name = name;
        this.title = title;
        // Null values become an empty string, so readers of value never see null.
        this.value = value == null ? "" : value;
        this.isWarning = isWarning;
        this.isUnitQuantity = isUnitQuantity;
    }
    
    //--------------------------------------------------------------------------
    
    public static DetailRow create(String name, String value) {
        
        // Keys are matched exactly and case-sensitively, and each known key gets a fixed title and
        // its own value formatting.
        if ("name".equals(name)) {
            return new DetailRow(name, "Názov", value);
        }
        if ("unit".equals(name)) {
            return new DetailRow(name, "Merná jednotka", value);
        }
        if ("unitpack1".equals(name)) {
            return new DetailRow(name, "Merná jednotka balenia", value);
        }
        if ("unitpack2".equals(name)) {
            return new DetailRow(name, "Merná jednotka palety", value);
        }
        if ("location".equals(name)) {
            return new DetailRow(name, "Lokácia", value);
        }
        if ("partno".equals(name)) {
            return new DetailRow(name, "PartNo", value);
        }
        if ("vat".equals(name)) {
            // Appends a percent sign, so "20" is shown as "20%".
            return new DetailRow(name, "Sadzba DPH", value + "%");
        }
        if ("price".equals(name)) {
            return new DetailRow(name, "Cena s DPH", Utils.formatPrice(value));
        }
        if ("weight".equals(name)) {
            return new DetailRow(name, "Jedn. brutto hmotnosť", value);
        }
        if ("volume".equals(name)) {
            return new DetailRow(name, "Jedn. brutto objem", value);
        }

        // These three keys hold quantities, so they go through createUnitQuantity, which formats
        // the number and sets the warning and unit-quantity flags.
        if ("pack1".equals(name)) {
            return createUnitQuantity(name, "Malé balenie", value);
        }
        if ("pack2".equals(name)) {
            return createUnitQuantity(name, "Veľké balenie", value);
        }
        if ("stock".equals(name)) {
            return createUnitQuantity(name, "Stav zásob", value);
        }

        // An unknown key is kept as its own title, so rows with new keys are still shown without a
        // mapping.
        return new DetailRow(name, name, value);
        
    }
    
    /**
     * The unit checks compare the key only, so they hold for any row created with these keys
     * whatever its value.
     */
    public boolean isUnitBase() {
        return name.equals("unit");
    }
    public boolean isUnitPck() {
        return name.equals("unitpack1");
    }
    public boolean isUnitPal() {
        return name.equals("unitpack2");
    }
    public boolean isUnitAny() {
        return this.isUnitBase()
            || this.isUnitPck()
            || this.isUnitPal();
    }
    
    private static DetailRow createUnitQuantity(final String name, final String title, final String val) {
        
        final String value;
        final boolean warning;
        
        // An empty value shows as "--" without a warning.
        if (Utils.isEmpty(val)) {
            value = "--";
            warning = false;
        } else {
            final BigDecimal num = Utils.numFromStr(val);
            value = Utils.formatQuantity(num);
            // signum() < 1 flags zero as well as negative numbers, so a stock of 0 or -3 is
            // highlighted while 5 is not.
            warning = num.signum() < 1;
        }
        
        return new DetailRow(name, title, value, warning, true);
    }

}
