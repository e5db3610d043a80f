/*
 * Tracks how many serial numbers are assigned against a row's total. It reports exact, short or
 * over assignment as booleans, as a "assigned/total" text, or as one of three colors chosen by the
 * caller.
 */
package sk.norbenex.collector.data;

public final class RecSnRow {

	public String	name;
	public String	pv;
	public String	code;
	public int		quantityAssigned;
	public int		quantityTotal;

	public boolean isDone() {
		return quantityAssigned == quantityTotal;
	}

	public boolean isBelow() {
		return quantityAssigned<quantityTotal;
	}

	public boolean isAbove() {
		return quantityAssigned>quantityTotal;
	}

	/**
	 * The leading empty string forces string concatenation, so 2 of 4 gives "2/4".
	 */
	public String getQaQt() {
		return (""+quantityAssigned)+"/"+quantityTotal;
	}

	/**
	 * Returns colorDone when exactly assigned, colorBelow when below and colorAbove when above the total.
	 */
	public int getColor(int colorDone, int colorBelow, int colorAbove) {
		if (quantityAssigned==quantityTotal) return colorDone;
		if (quantityAssigned<quantityTotal) return colorBelow;
		return colorAbove;
	}


}
