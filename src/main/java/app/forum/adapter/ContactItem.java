package app.forum.adapter;

import org.json.JSONObject;

/**
 * A row of a list of users found on the server, or the "more" row that asks for the next page.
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

	/** The "more" row. */
	public ContactItem() {
		isMore = true;
	}

	/**
	 * A user as the server lists it: {"id", "type", "name", "company", "avatar", "external",
	 * "in_group"}; the avatar is also its cache key.
	 */
	public ContactItem(JSONObject json) {
		userId = json.optInt("id", -1);
		userType = json.optInt("type", 2);
		name = json.optString("name", "");
		company = json.optString("company", "");
		avatarFile = json.optString("avatar", "");
		avatarKey = avatarFile;
		if (avatarFile.length() == 0) {
			avatarFile = null;
		}
		external = json.optBoolean("external", false);
		inGroup = json.optBoolean("in_group", false);
	}
}
