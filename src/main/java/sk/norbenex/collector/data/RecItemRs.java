/*
 * Holds one stock item's identity, units and packaging ratios in public fields that callers fill,
 * and answers capability and unit-conversion questions from them. Each capability check looks for
 * one letter in flags. Package and pallet conversions pass a quantity together with pckvalue or
 * palvalue to Utils helpers. A count of zero or less marks that packaging level as absent.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class RecItemRs {
    public String id;
    public String name;
    public String barcode;
    /**
     * Capability letters are tested independently, so a value such as "AC" enables both canBatch
     * and canExpire; null enables none.
     */
    public String flags;
    public String unit;
    public String pckunit;
    public String palunit;
    /**
     * Base units per package (pckvalue) and per pallet (palvalue); the hasPackage and hasPallet
     * checks treat any value of zero or less as no such packaging.
     */
    public int pckvalue;
    public int palvalue;

    public int warrantyMonths;
    public int warrantyDays;

    public boolean hasPackage() {
        return pckvalue > 0;
    }

    public boolean hasPallet() {
        return palvalue > 0;
    }

    public boolean canBatch() {
        return flags != null && flags.indexOf('A') > -1;
    }

    public boolean canMade() {
        return flags != null && flags.indexOf('B') > -1;
    }

    public boolean canExpire() {
        return flags != null && flags.indexOf('C') > -1;
    }

    public boolean canPlace() {
        return flags != null && flags.indexOf('D') > -1;
    }

    public boolean canSscc() {
        return flags != null && flags.indexOf('E') > -1;
    }
    public String getUnit() {
        return Utils.getUnitBase(unit);
    }

    public String getPckUnit() {
        return Utils.getUnitPck(pckunit);
    }

    public String getPalUnit() {
        return Utils.getUnitPal(palunit);
    }

    /**
     * The integer and decimal variants differ only in which Utils ratio helper receives the
     * quantity and the per-package or per-pallet count.
     */
    public BigDecimal calcPackages(BigDecimal quantity) {
        return Utils.calcRatioInteger(quantity, pckvalue);
    }

    public BigDecimal calcPallets(BigDecimal quantity) {
        return Utils.calcRatioInteger(quantity, palvalue);
    }

    /**
     * All six unit and packaging fields go to Utils in one call, so the label can show the base
     * quantity together with its package and pallet equivalents.
     */
    public CharSequence formatQuantityWithPackages(BigDecimal quantity) {
        return Utils.formatQuantityWithPackages(quantity, unit, pckvalue, pckunit, palvalue, palunit);
    }

    public BigDecimal calcPackagesDecimal(BigDecimal quantity) {
        return Utils.calcRatioDecimal(quantity, pckvalue);
    }

    public BigDecimal calcPalletsDecimal(BigDecimal quantity) {
        return Utils.calcRatioDecimal(quantity, palvalue);
    }

    /**
     * This is the reverse of calcPackages: it turns a package count back into base units through
     * pckvalue.
     */
    public BigDecimal calcQuantityFromPackages(BigDecimal numPckCount) {
        return Utils.calcQuantity(numPckCount, pckvalue);
    }

    public BigDecimal calcQuantityFromPallets(BigDecimal numPckCount) {
        return Utils.calcQuantity(numPckCount,palvalue);
    }
}
