package contacts;

import java.util.HashMap;

/**
 * Creates the app's elements and keeps one instance for each type and id.
 */
public class ElementFactory {

	private static final HashMap<String, Element> elements = new HashMap<String, Element>();

	/** The element of this type and id, created on first use. */
	public static synchronized Element create(int type, int id) {
		String key = type + ":" + id;
		Element element = elements.get(key);
		if (element == null) {
			element = new Element(type, id);
			elements.put(key, element);
		}
		return element;
	}

	/** A line for the log: how many elements are held. */
	public static synchronized String getState() {
		return String.format("elements: %d", elements.size());
	}
}
