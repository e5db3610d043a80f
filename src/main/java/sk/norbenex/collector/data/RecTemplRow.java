/*
 * Holds a template row whose quantities are stored as text. It parses those quantities to compute
 * the remainder, and it formats a weight kept in tenths of a kilogram.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class RecTemplRow {

	public String	id;
	public int		rownum;
	public String	iditem;
	public RecItemFull	itemFull;
	public String	centre;
	public String	contract;
	public boolean	closed;
	public boolean	done;
	public String	store;
	public String	quantityNeed;
	public String	quantityUsed;
	public int		weight;

	public String	calctag;
	public String	notice;

	public BigDecimal calcRemainder() {
		BigDecimal n = Utils.numFromStr(quantityNeed);
		BigDecimal u = Utils.numFromStr(quantityUsed);
		// If either quantity is missing or cannot be parsed, the result is zero. The result is
		// negative when used exceeds need.
		if (n==null || u==null) return BigDecimal.ZERO;
		return n.subtract(u);
	}


	public String formatWeightWithUnit() {
		if (weight == 0) return null;
		// Weights below 10 tenths print as "0,N kg".
		if (weight>=10) {
			// weight is in tenths of kg, round to whole kg
			int cnt = weight / 10;
			// The tenths digit rounds half up: weight 27 gives 2 with 7 left over, so it becomes
			// "3 kg".
			if (weight-cnt*10>=5) ++cnt;
			return cnt + " kg";
		}
		return "0,"+weight+" kg";
	}


}
