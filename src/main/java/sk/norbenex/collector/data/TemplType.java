/*
 * Lists the template kinds, each with a display label. The label is returned by toString, and
 * valueOrNull maps stored text to a constant.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

public enum TemplType {

	OBP("Prijaté objednávky"),
	OBV("Vydané objednávky"),
	EXT("Externé doklady");

	public final String appelation;

	TemplType(String appelation) {
		this.appelation = appelation;
	}

	@Override
	public String toString() {
		return appelation;
	}

	public static TemplType valueOrNull(String value) throws Exception {
		if (Utils.isEmpty(value)) return null;
		// valueOf matches the constant name exactly, for example "OBP", not the label. An unknown
		// name throws IllegalArgumentException.
		return TemplType.valueOf(value);
	}


}
