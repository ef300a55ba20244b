package util;

import java.util.HashMap;

/**
 * Reads the parameter markup the app keeps in texts: a run of "<name>value</name>" items, e.g.
 * "<feed_enabled>1</feed_enabled><img_count>2</img_count>". Text between the items is passed
 * over; an item without its closing tag ends the reading.
 */
public class ParamUtils {

	/** Every parameter of the text, by name; empty for null or text without items. */
	public static HashMap<String, String> parse(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (text == null) {
			return map;
		}
		int pos = 0;
		while (true) {
			int open = text.indexOf('<', pos);
			int openEnd = open < 0 ? -1 : text.indexOf('>', open);
			if (openEnd < 0) {
				break;
			}
			String name = text.substring(open + 1, openEnd);
			if (name.length() == 0 || name.startsWith("/")) {
				pos = openEnd + 1;
				continue;
			}
			String closeTag = "</" + name + ">";
			int close = text.indexOf(closeTag, openEnd + 1);
			if (close < 0) {
				break;
			}
			map.put(name, text.substring(openEnd + 1, close));
			pos = close + closeTag.length();
		}
		return map;
	}
}
