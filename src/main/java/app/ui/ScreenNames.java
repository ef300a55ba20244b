package app.ui;

import contacts.Element;

/**
 * Names of screens as the statistics and logs record them, and the app's own link schemes.
 */
public class ScreenNames {

	/** Links the app handles itself; they are never web addresses. */
	private static final String[] INTERNAL_PREFIXES = { "TalvovanRepostPrefix", "TalvovanRepostForumInfoPrefix", "localbuf://" };

	/** The name of the screen class that asks, e.g. "ApplicationSettingsActivity". */
	public static String current() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String name = stack.length > 1 ? stack[1].getClassName() : "";
		name = name.substring(name.lastIndexOf('.') + 1);
		int inner = name.indexOf('$');
		return inner >= 0 ? name.substring(0, inner) : name;
	}

	/** The name of a part of an element's screen, e.g. "OneElementActivity:dialog=2:15". */
	public static String forElement(Element element, String part) {
		return String.format("OneElementActivity:%s=%d:%d", part, element.getType(), element.getId());
	}

	/** The title of the global search screen. */
	public static String getGlobalSearch() {
		return "Поиск";
	}

	/** True for a link of the app's own schemes (reposts, local pictures). */
	public static boolean isInternalUrl(String url) {
		if (url == null) {
			return false;
		}
		for (String prefix : INTERNAL_PREFIXES) {
			if (url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
