package app.forum.adapter;

import contacts.Element;

/**
 * A row of a list of users found on the server (ContactListAdapter); isMore marks the "more" row
 * that asks for the next page.
 */
public class ContactItem {

	public int userId = -1;
	public int userType = 2;
	public String name = "";
	public String company = "";
	/** The key of the row's avatar in the list's image cache, "" for none. */
	public String avatarKey = "";
	/** The avatar image: an address or a drawable spec, null for none. */
	public String avatarFile = null;
	/** True for a user from outside the app's users, never looked up as an element. */
	public boolean external = false;
	/** For an external user: whether the user is in one of the user's contact groups. */
	public boolean inGroup = false;
	/** True for the "more" row. */
	public boolean isMore = false;

	/** A user of the app's elements, with the line under the name. */
	public ContactItem(Element user, String company) {
		userId = user.getId();
		userType = user.getType();
		name = user.getName();
		this.company = company;
	}
}
