package sk.norbenex.collector.data;

public final class RecSnDoc {

	public String	id;
	public String	doc;
	public String	notice;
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
	 * Gives assigned over total, for example "3/10".
	 */
	public String getQaQt() {
		return (""+quantityAssigned)+"/"+quantityTotal;
	}

	/**
	 * Returns color1 when exactly assigned, color2 when below and color3 when above the total.
	 */
	public int getColor(int color1, int color2, int color3) {
		if (quantityAssigned==quantityTotal) return color1;
		if (quantityAssigned<quantityTotal) return color2;
		return color3;
	}


}
