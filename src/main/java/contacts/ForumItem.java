package contacts;

import org.json.JSONObject;

/**
 * A forum or service as the server lists it for the feed: the type and id of its element, its
 * title, description and start address, and how many messages are unread in it.
 */
public class ForumItem {

	private final int elementId;
	private final int forumId;
	private final String title;
	private final String description;
	private final String startUrl;
	private final int unreadCount;

	/**
	 * The item the server sends: {"type", "id", "title", "description", "start_url", "unread"};
	 * "type" is the element type (elementId) and "id" the element's id (forumId). The title names
	 * the element when it has no name yet.
	 */
	public ForumItem(JSONObject json) {
		this.elementId = json.optInt("type", -1);
		this.forumId = json.optInt("id", -1);
		this.title = json.optString("title", "");
		this.description = json.optString("description", "");
		this.startUrl = json.optString("start_url", "");
		this.unreadCount = json.optInt("unread", 0);
		ElementFactory.getElement(forumId, elementId, title);
	}

	/** The type of the item's element. */
	public int getElementId() {
		return elementId;
	}

	/** The id of the item's element. */
	public int getForumId() {
		return forumId;
	}

	/** The key of the item's element, "type:id". */
	public String getKey() {
		return Element.buildKey(elementId, forumId);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The address the item opens at, "" when it has none. */
	public String getStartUrl() {
		return startUrl;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	@Override
	public String toString() {
		return String.format("ForumItem %s '%s' start=%s unread=%d", getKey(), title, startUrl, unreadCount);
	}
}
