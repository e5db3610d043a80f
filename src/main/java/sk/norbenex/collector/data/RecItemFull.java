/*
 * Holds an item with its base unit, package and pallet sizes and a flags string, and converts
 * piece counts to package or pallet counts and back. pckvalue and palvalue give pieces per package
 * and per pallet, and only a positive value counts as a real level. All conversions and formatting
 * pass these sizes to Utils, and the can methods read single letters in flags to tell which extra
 * data the item records.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

/**
 * Polozka s udajmi o jednotkach, baleni a paletach.
 */
public final class RecItemFull {
    
    // ci item existuje
    public boolean exists;
    
    public String id;
    public String name;
    public String location;
    public String barcode;
    public String price;
    
    public String unit;
    
    public String pckunit;
    /**
     * Pieces per package; hasPackage treats only a positive value as a package.
     */
    public int pckvalue;
    
    public String palunit;
    /**
     * Pieces per pallet, checked the same way by hasPallet.
     */
    public int palvalue;
    
    // flagy pre evidenciu doplnkovych udajov
    public String flags;
    
    //--------------------------------------------------------------------------
    
    public boolean hasPackage() {
        return (this.pckvalue > 0);
    }
    
    public boolean hasPallet() {
        return (this.palvalue > 0);
    }
    
    public boolean canBatch() {
        // Each capability is one letter in flags (A batch, B production date, C expiry, D place, E
        // SSCC) found anywhere in the string; a null flags string enables none.
        return (this.flags != null) && (this.flags.indexOf('A') > -1);
    }
    public boolean canMade() {
        return (this.flags != null) && (this.flags.indexOf('B') > -1);
    }
    public boolean canExpire() {
        return (this.flags != null) && (this.flags.indexOf('C') > -1);
    }
    public boolean canPlace() {
        return (this.flags != null) && (this.flags.indexOf('D') > -1);
    }
    public boolean canSscc() {
        return (this.flags != null) && (this.flags.indexOf('E') > -1);
    }
    
    //--------------------------------------------------------------------------
    
    public String getUnit() {
        // The unit getters return names through Utils.getUnitBase, getUnitPck and getUnitPal,
        // whereas formatQuantityWithPackages passes the raw unit fields.
        return Utils.getUnitBase(this.unit);
    }
    public String getPckUnit() {
        return Utils.getUnitPck(this.pckunit);
    }
    public String getPalUnit() {
        return Utils.getUnitPal(this.palunit);
    }

    
    //--------------------------------------------------------------------------

    public BigDecimal calcPackages(final BigDecimal pieces) {
        // QuantityData treats a null result of these integer conversions as not convertible and
        // then shows no line for that level.
        return Utils.calcRatioInteger(pieces, this.pckvalue);
    }
    public BigDecimal calcPallets(final BigDecimal pieces) {
        return Utils.calcRatioInteger(pieces, this.palvalue);
    }

    public CharSequence formatQuantityWithPackages(final BigDecimal pieces) {
        return Utils.formatQuantityWithPackages(
                pieces,
                this.unit,
                this.pckvalue,
                this.pckunit,
                this.palvalue,
                this.palunit);
    }

    /**
     * Same formatting as the BigDecimal overload, after parsing the text with Utils.numFromStr.
     */
    public CharSequence formatQuantityWithPackages(final String pieces) {
        return Utils.formatQuantityWithPackages(
                Utils.numFromStr(pieces),
                this.unit,
                this.pckvalue,
                this.pckunit,
                this.palvalue,
                this.palunit);
                
    }

    //--------------------------------------------------------------------------

    public BigDecimal calcPackagesDecimal(BigDecimal pieces) {
        // The decimal variants use Utils.calcRatioDecimal with the same sizes, for results that
        // need not be whole.
        return Utils.calcRatioDecimal(pieces, this.pckvalue);
    }
    
    public BigDecimal calcPalletsDecimal(BigDecimal pieces) {
        return Utils.calcRatioDecimal(pieces, this.palvalue);
    }
    
    //--------------------------------------------------------------------------

    public BigDecimal calcQuantityFromPackages(BigDecimal packages) {
        // Converts back from packages or pallets to pieces with the same per-level size.
        return Utils.calcQuantity(packages, this.pckvalue);
    }
    
    public BigDecimal calcQuantityFromPallets(BigDecimal pallets) {
        return Utils.calcQuantity(pallets, this.palvalue);
    }
    
}
