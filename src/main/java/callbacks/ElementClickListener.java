package callbacks;

import contacts.Element;

/**
 * Hears a click on an element shown by a list or a panel: the element (null for a click that
 * concerns none) and a code the shower gives (a position, a button, a kind of click).
 */
public interface ElementClickListener {

	void onElementClick(Element element, int code);
}
