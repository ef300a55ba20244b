package contacts;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A list of elements by id, in the order they were added: the known elements of one type (see
 * {@link ElementFactory#getGroupList(int)}) or the children of an element (type 0, any types).
 */
public class ContactGroupList {

	private final int type;
	private final LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();

	public ContactGroupList(int type) {
		this.type = type;
	}

	/** Adds the element, or keeps it where it is when it is held already. */
	public synchronized void add(Element element) {
		if (element != null) {
			elements.put(Element.toRef(element), element);
		}
	}

	/** Drops every element. */
	public synchronized void clear() {
		elements.clear();
	}

	public synchronized int size() {
		return elements.size();
	}

	/** The held element of this id (of the list's type, or of any type for a mixed list), or null. */
	public synchronized Element findElement(int id) {
		if (type != 0) {
			return elements.get(Element.buildKey(type, id));
		}
		for (Element e : elements.values()) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	/** Adds the held elements to the list, in order. */
	public synchronized void collectElements(List<Element> out) {
		out.addAll(elements.values());
	}

	/** A copy of the held elements. */
	public synchronized HashSet<Element> getElements() {
		return new HashSet<Element>(elements.values());
	}
}
