package store;

import contacts.Element;
import contacts.ElementFactory;

/**
 * Whether the user may open an element's own pages: the element must be known, not deleted,
 * and not closed to the user by the server (its "access" property).
 */
public class ElementPermissions {

	/** True when the user may open the element of this type and id. */
	public static boolean hasAccess(int type, int id) {
		Element e = ElementFactory.findElement(id, type);
		return e != null && !e.isDeleted() && e.getBoolean("access", true);
	}
}
