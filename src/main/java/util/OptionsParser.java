package util;

/**
 * Reads the options of an HTML select list, as the server's forms send them:
 * {@code <option value="5" data-code="+7" selected>Россия</option>}. hasNext() moves to the
 * next option; attr() and text() read the current one.
 */
public class OptionsParser {

	private final String html;
	private int pos = 0;
	private String tag = null;
	private String body = null;

	public OptionsParser(String html) {
		this.html = html == null ? "" : html;
	}

	/**
	 * The inner HTML of the first element of that tag name in the page ("select" gives what is
	 * between {@code <select ...>} and {@code </select>}), or the default when there is none.
	 */
	public static String extractElement(String html, String tagName, String defaultValue) {
		if (html == null) {
			return defaultValue;
		}
		String lower = html.toLowerCase();
		String name = tagName.toLowerCase();
		int open = lower.indexOf("<" + name);
		while (open >= 0) {
			char after = open + 1 + name.length() < lower.length() ? lower.charAt(open + 1 + name.length()) : '>';
			if (after == '>' || Character.isWhitespace(after) || after == '/') {
				break;
			}
			open = lower.indexOf("<" + name, open + 1);
		}
		if (open < 0) {
			return defaultValue;
		}
		int openEnd = lower.indexOf('>', open);
		int close = openEnd < 0 ? -1 : lower.indexOf("</" + name, openEnd);
		if (close < 0) {
			return defaultValue;
		}
		return html.substring(openEnd + 1, close);
	}

	/** Moves to the next option; false when there is none left. */
	public boolean hasNext() {
		String lower = html.toLowerCase();
		int open = lower.indexOf("<option", pos);
		if (open < 0) {
			tag = null;
			body = null;
			pos = html.length();
			return false;
		}
		int openEnd = lower.indexOf('>', open);
		if (openEnd < 0) {
			pos = html.length();
			return false;
		}
		tag = html.substring(open + 7, openEnd);
		int close = lower.indexOf("</option", openEnd);
		int next = lower.indexOf("<option", openEnd);
		int end = close >= 0 && (next < 0 || close < next) ? close : (next >= 0 ? next : html.length());
		body = html.substring(openEnd + 1, end);
		pos = end;
		return true;
	}

	/**
	 * The current option's attribute: its value (entities decoded), "" for an attribute written
	 * without a value (as "selected"), or the default when the option doesn't have it.
	 */
	public String attr(String name, String defaultValue) {
		if (tag == null) {
			return defaultValue;
		}
		int i = 0;
		int n = tag.length();
		while (i < n) {
			while (i < n && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) {
				i++;
			}
			int start = i;
			while (i < n && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '=') {
				i++;
			}
			String attrName = tag.substring(start, i);
			while (i < n && Character.isWhitespace(tag.charAt(i))) {
				i++;
			}
			String value = "";
			if (i < n && tag.charAt(i) == '=') {
				i++;
				while (i < n && Character.isWhitespace(tag.charAt(i))) {
					i++;
				}
				if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
					char q = tag.charAt(i++);
					int endQ = tag.indexOf(q, i);
					if (endQ < 0) {
						endQ = n;
					}
					value = tag.substring(i, endQ);
					i = Math.min(n, endQ + 1);
				} else {
					int vs = i;
					while (i < n && !Character.isWhitespace(tag.charAt(i))) {
						i++;
					}
					value = tag.substring(vs, i);
				}
			}
			if (attrName.length() > 0 && attrName.equalsIgnoreCase(name)) {
				return decode(value);
			}
			if (attrName.length() == 0) {
				i++;
			}
		}
		return defaultValue;
	}

	/** The current option's text, without tags, entities decoded and trimmed. */
	public String text() {
		return body == null ? "" : decode(body.replaceAll("<[^>]*>", "")).trim();
	}

	private static String decode(String s) {
		return s.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
