package util;

/**
 * Shortening of texts for one-line previews.
 */
public class TextFormat {

	/** The first line of the text that isn't blank, trimmed; "" when there is none, null for null. */
	public static String firstLine(String text) {
		if (text == null) {
			return null;
		}
		for (String line : text.split("\r\n|\n|\r")) {
			String t = line.trim();
			if (t.length() > 0) {
				return t;
			}
		}
		return "";
	}
}
