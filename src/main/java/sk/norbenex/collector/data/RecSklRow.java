package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class RecSklRow {

	public String		id;
	public int			rownum;
	public RecSklItem	item;
	public BigDecimal	quantityNeed;
	public BigDecimal	quantityUsed;
	public String		store;
	public String		extValue;
	public int			minExpire;

	public boolean		receive;
	public String		notice;

	public RecSklRow() {
		this.item = new RecSklItem();
	}

	public BigDecimal getQuantityUsedNotNull() {
		return quantityUsed==null ? BigDecimal.ZERO : quantityUsed;
	}


	/**
	 * Throws if quantityNeed is null, since setQuantities has not been called.
	 */
	public boolean isDone() {
		BigDecimal used = getQuantityUsedNotNull();
		return quantityNeed.compareTo(used) == 0;
	}


	/**
	 * Never negative: need 5 with used 7 gives zero rather than -2.
	 */
	public BigDecimal calcRemainderPositive() {
		BigDecimal used = getQuantityUsedNotNull();
		BigDecimal rem = quantityNeed.subtract(used);
		return rem.signum() < 0 ? BigDecimal.ZERO : rem;
	}

	/**
	 * str1 is required and its sign sets receive; str2 may be empty, giving a null quantityUsed.
	 */
	public void setQuantities(String str1, String str2) throws Exception {
		if (Utils.isEmpty(str1)) throw new Exception("Riadok "+rownum+" nemá množstvo");
		BigDecimal q1 = Utils.numFromStr(str1);
		if (q1==null) throw new Exception("Riadok "+rownum+" má chybné množstvo "+str1);
		BigDecimal q2 = Utils.numFromStr(str2);

		// A nonzero used quantity must have the same sign as the needed one, so -5 with 3 is
		// rejected.
		if (q2!=null && q2.signum()!=0) {
			if (q2.signum()!=q1.signum()) {
				throw new Exception("Riadok "+rownum+" má chybný rozpis, pomotané MNP a MNV");
			}
		}

		receive = q1.signum() > 0;
		// Both quantities are stored as absolute values once the direction is kept in receive.
		quantityNeed = q1.abs();
		quantityUsed = q2==null ? null : q2.abs();
	}


}
