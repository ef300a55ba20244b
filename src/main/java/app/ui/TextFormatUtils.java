package app.ui;

import contacts.BaseContact;
import contacts.Element;

/** Names and descriptions of elements as the screens show them. */
public class TextFormatUtils {

	/** The element's name, or its type and id when it has none, e.g. "Пользователь 15". */
	public static String getDisplayName(Element element) {
		if (element == null) {
			return "";
		}
		String name = element.getName();
		if (name != null && name.trim().length() > 0) {
			return name;
		}
		return typeWord(element.getType()) + " " + element.getId();
	}

	private static String typeWord(int type) {
		switch (type) {
			case 2:
				return "Пользователь";
			case -1:
				return "Группа";
			case 4:
			case 9:
				return "Канал";
			default:
				return "Элемент";
		}
	}

	/**
	 * A line about the element: its own description, else the name of the channel it belongs to,
	 * else the given word for its kind.
	 */
	public static BaseContact.StatusInfo describe(Element element, Element forum, String kindWord) {
		String text = element != null ? element.getString("description", "") : "";
		if (text.length() == 0 && forum != null) {
			text = getDisplayName(forum);
		}
		if (text.length() == 0) {
			text = kindWord != null ? kindWord : "";
		}
		return new BaseContact.StatusInfo(text, 0);
	}

	/** The line under an element's title: its description or the name of what it belongs to. */
	public static BaseContact.StatusInfo getDetails(Element element) {
		return describe(element, element != null ? element.parent : null, "");
	}
}
