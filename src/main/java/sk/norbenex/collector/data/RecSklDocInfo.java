/*
 * Holds a document's category, status and text, and strips a fixed-width prefix from the text for
 * display.
 */
package sk.norbenex.collector.data;

public final class RecSklDocInfo {


	public static final char CATEG_MOVE = 'I';
	public static final char CATEG_CORRECT = 'J';

	public char categ;
	public char status;
	public String doc;

	public String getDocShort() {
		return getDocShort(doc);
	}

	public static String getDocShort(String doc) {
		if (doc == null) return doc;
		// Only text whose first space is at index 10 is cut: ten characters, a space, then the
		// rest returns just the rest.
		if (doc.indexOf(' ') != 10) return doc;
		return doc.substring(11);
	}

}
