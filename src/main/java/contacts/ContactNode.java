package contacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a tree of elements, such as a thread of messages and their answers: its element and
 * the nodes under it.
 */
public class ContactNode {

	private final Element element;
	private final ArrayList<ContactNode> children = new ArrayList<ContactNode>();

	public ContactNode(Element element, List<ContactNode> children) {
		this.element = element;
		if (children != null) {
			this.children.addAll(children);
		}
	}

	public Element getElement() {
		return element;
	}

	/** The nodes right under this one, in order. */
	public Iterator<ContactNode> getChildren() {
		return children.iterator();
	}
}
