/*
 * Holds one stock document row with its item, the quantity needed and the quantity already used.
 * setQuantities parses both quantities and splits the sign of the needed quantity into the receive
 * flag, so the stored quantities are never negative. isDone and calcRemainderPositive need
 * quantityNeed to be set, and they treat a null quantityUsed as zero.
 */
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


	public boolean isDone() {
		BigDecimal used = getQuantityUsedNotNull();
		// compareTo ignores scale, so 5.00 needed and 5 used counts as done.
		return quantityNeed.compareTo(used) == 0;
	}


	public BigDecimal calcRemainderPositive() {
		BigDecimal used = getQuantityUsedNotNull();
		BigDecimal rem = quantityNeed.subtract(used);
		// If used exceeds need, the result is clamped: need 5 and used 7 give -2, which returns
		// zero.
		return rem.signum() < 0 ? BigDecimal.ZERO : rem;
	}

	/**
	 * needText is required and its sign sets receive; usedText may be empty, giving a null
	 * quantityUsed.
	 */
	public void setQuantities(String needText, String usedText) throws Exception {
		if (Utils.isEmpty(needText)) throw new Exception("Riadok "+rownum+" nemá množstvo");
		BigDecimal need = Utils.numFromStr(needText);
		if (need==null) throw new Exception("Riadok "+rownum+" má chybné množstvo "+needText);
		BigDecimal used = Utils.numFromStr(usedText);

		// A used quantity that is missing or zero skips the check. For example, need -3 with used
		// 2 throws, because the signs differ.
		if (used!=null && used.signum()!=0) {
			if (used.signum()!=need.signum()) {
				throw new Exception("Riadok "+rownum+" má chybný rozpis, pomotané MNP a MNV");
			}
		}

		// Need -3 sets receive to false and stores 3; need 3 sets receive to true.
		receive = need.signum() > 0;
		quantityNeed = need.abs();
		quantityUsed = used==null ? null : used.abs();
	}


}
