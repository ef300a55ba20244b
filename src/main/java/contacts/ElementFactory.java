package contacts;

import org.json.JSONObject;

import java.util.HashMap;

import app.ui.ConfigReader;

/**
 * Creates the app's elements and keeps one instance for each type and id, in memory, in one
 * {@link ContactGroupList} for each type. A user (type 2) is a {@link BaseContact}, a contact
 * group (type -1) an {@link Element.ContactGroup}, a note (type -10) an
 * {@link Element.ElementRecord}.
 */
public class ElementFactory {

	private static final HashMap<Integer, ContactGroupList> lists = new HashMap<Integer, ContactGroupList>();

	/** The element of this id and type, created on first use. */
	public static synchronized Element getElement(int id, int type) {
		ContactGroupList list = getGroupList(type);
		Element element = list.findElement(id);
		if (element == null) {
			element = newElement(id, type);
			list.add(element);
		}
		return element;
	}

	/** The element of this id and type, given this name when it has none yet. */
	public static synchronized Element getElement(int id, int type, String name) {
		Element element = getElement(id, type);
		if (element.getName().length() == 0 && name != null) {
			element.setName(name);
		}
		return element;
	}

	/** The element of this id and type when it is known, else null. */
	public static synchronized Element findElement(int id, int type) {
		ContactGroupList list = lists.get(type);
		return list == null ? null : list.findElement(id);
	}

	/** The known elements of one type. */
	public static synchronized ContactGroupList getGroupList(int type) {
		ContactGroupList list = lists.get(type);
		if (list == null) {
			list = new ContactGroupList(type);
			lists.put(type, list);
		}
		return list;
	}

	/**
	 * The element the server describes ("type" and "id"), with the rest of its data read into
	 * it; null when the description names no element.
	 */
	public static Element fromJson(JSONObject json) {
		if (json == null || !json.has("type") || !json.has("id")) {
			return null;
		}
		Element element = getElement(json.optInt("id", -1), json.optInt("type", 0));
		element.parse(json);
		return element;
	}

	/** A setting of one kind, as the INI holds it under "kind.name", or the default. */
	public static String getSetting(String kind, String name, String defaultValue) {
		return ConfigReader.getValue(kind + "." + name, defaultValue);
	}

	/** A line for the log: how many elements are held. */
	public static synchronized String getState() {
		int count = 0;
		for (ContactGroupList list : lists.values()) {
			count += list.size();
		}
		return String.format("elements: %d", count);
	}

	private static Element newElement(int id, int type) {
		switch (type) {
			case 2:
				return new BaseContact(id);
			case -1:
				return new Element.ContactGroup(id);
			case -10:
				return new Element.ElementRecord(id);
			default:
				return new Element(type, id);
		}
	}
}
