package contacts;

import logging.CurrentUser;

/**
 * What an element is for the signed-in user: an organisation, or the organisation the user
 * belongs to (the root element, at the top of the user's departments).
 */
public class ElementKinds {

	/** The element type of an organisation. */
	public static final int ORGANIZATION = 1;

	/** The property by which the server marks an element that acts as an organisation. */
	public static String getOrganizationKey() {
		return "is_organization";
	}

	/** The organisation the signed-in user belongs to, null when there is none. */
	public static Element getRootElement() {
		Element e = CurrentUser.getCurrent();
		while (e != null) {
			if (e.getType() == ORGANIZATION) {
				return e;
			}
			e = e.parent;
		}
		return null;
	}

	/** True for an organisation, or an element the server marks as one. */
	public static boolean isOrganization(Element e) {
		return e != null && (e.getType() == ORGANIZATION || e.getBoolean(getOrganizationKey(), false));
	}

	/** True for the organisation of this type and id (see isOrganization(Element)). */
	public static boolean isOrganization(int type, int id) {
		Element e = ElementFactory.findElement(id, type);
		return e != null ? isOrganization(e) : type == ORGANIZATION;
	}

	/** True for the user's own organisation. */
	public static boolean isTop(Element e) {
		return e != null && isTopFolder(e.getType(), e.getId());
	}

	/** True when this type and id name the user's own organisation, whose files are the top folder. */
	public static boolean isTopFolder(int type, int id) {
		Element root = getRootElement();
		return root != null && root.getType() == type && root.getId() == id;
	}
}
