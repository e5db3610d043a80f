/*
 * Describes a stock item with its base unit and optional package and pallet sizes, and reads which
 * extra data the item takes from letters in its flags string. Unit names, package and pallet
 * counts and formatted quantities are passed to Utils along with the sizes held here.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class RecSklItem {

	public String	id;
	public String	barcode;
	public String	name;
	public String	unit;
	public String	pckunit;
	public int		pckvalue;
	public String	palunit;
	public int		palvalue;
	public String	flags;

	/**
	 * A pckvalue of zero or below means no package size is set; the same rule applies to palvalue
	 * for pallets.
	 */
	public boolean hasPackage() {
		return pckvalue > 0;
	}

	public boolean hasPallet() {
		return palvalue > 0;
	}

	/**
	 * Each capability is one letter anywhere in flags, from 'A' through 'E'. A null flags string
	 * gives false for all five.
	 */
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
	 * Utils works out the package count from q and pckvalue, so check hasPackage when pckvalue may
	 * not be above zero.
	 */
	public BigDecimal calcPackages(BigDecimal q) {
		return Utils.calcRatioInteger(q, pckvalue);
	}

	public BigDecimal calcPallets(BigDecimal q) {
		return Utils.calcRatioInteger(q, palvalue);
	}

	public CharSequence formatQuantityWithPackages(BigDecimal q) {
		return Utils.formatQuantityWithPackages(q, unit, pckvalue, pckunit, palvalue, palunit);
	}


}
