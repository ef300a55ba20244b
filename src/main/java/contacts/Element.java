package contacts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.ui.BitmapLoader;
import app.ui.Logger;
import app.ui.ResourceUtils;

/**
 * One element of the app: a contact, a group, a channel, a forum or an organisation, known by
 * its type and its id. Elements come from the server (see {@link #parse(JSONObject)}) and are
 * kept, one instance for each type and id, by {@link ElementFactory}.
 *
 * An element is named elsewhere by its key, the string "type:id" ({@link #buildKey(int, int)},
 * read back by {@link #parseKey(String)}).
 *
 * Types the app knows: 1 organisation, 2 user (a {@link BaseContact}), 4 channel, 9 forum,
 * 10 department, -1 contact group ({@link ContactGroup}), -10 note ({@link ElementRecord}).
 */
public class Element {

	/** Counter kinds of {@link #countByKind(int)}: new messages, new forum messages, alarms. */
	public static final int COUNTER_MESSAGES = 1;
	public static final int COUNTER_FORUM = 2;
	public static final int COUNTER_ALARMS = 3;

	/** Keys of the elements that carry an important mark. */
	public static final HashSet<Logger.MessageKey> flagKinds = new HashSet<Logger.MessageKey>();

	/** Colour id of a mark, by the mark's key. */
	public static final HashMap<Logger.MessageKey, Integer> markColors = new HashMap<Logger.MessageKey, Integer>();

	/** Reminder time of a mark in epoch seconds, by the mark's key. */
	public static final HashMap<Logger.MessageKey, Integer> reminderTimes = new HashMap<Logger.MessageKey, Integer>();

	private final int type;
	private final int id;

	private String name = "";
	private String avatarUrl = "";
	private int forumId = -1;
	private int kind = 0;
	private boolean deleted = false;
	private boolean hidden = false;
	private boolean feedEnabled = false;
	private boolean service = false;
	private String color = "";
	private JSONObject props = new JSONObject();
	private final HashMap<Integer, Integer> counters = new HashMap<Integer, Integer>();
	private final ContactGroupList children = new ContactGroupList(0);

	/** The element this one belongs to: a user's department, a department's organisation. */
	public Element parent = null;

	private long loadedAt = 0;

	public Element(int type, int id) {
		this.type = type;
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	/** The element's kind within its type; for a contact group 0 is a plain group. */
	public int getKind() {
		return kind;
	}

	/** The element's name, "" when it isn't known yet. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** The element's image: an address or a drawable spec, "" when it has none. */
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
	}

	/** The id of the element's forum, -1 when it has none. */
	public int getForumId() {
		return forumId;
	}

	/** True when the element has a forum to open. */
	public boolean hasForum() {
		return forumId > 0;
	}

	/** True when the element has a message feed. */
	public boolean isFeedEnabled() {
		return feedEnabled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isHidden() {
		return hidden;
	}

	/** Marks the element as deleted on the server (or not). */
	void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/** The elements that belong to this one. */
	public ContactGroupList getChildren() {
		return children;
	}

	/** True when the element of this type and id is among this one's children (a user's memberships). */
	public boolean isJoined(int childType, int childId) {
		for (Element e : children.getElements()) {
			if (e.getType() == childType && e.getId() == childId) {
				return true;
			}
		}
		return false;
	}

	/** A counter of the element (see the COUNTER_ kinds), 0 when the server gave none. */
	public int countByKind(int counterKind) {
		Integer value = counters.get(counterKind);
		return value == null ? 0 : value.intValue();
	}

	/** A text property the server gave the element, or the default. */
	public String getString(String key, String defaultValue) {
		String value = props.optString(key, null);
		return value == null ? defaultValue : value;
	}

	/** A yes/no property the server gave the element, or the default. */
	public boolean getBoolean(String key, boolean defaultValue) {
		return props.optBoolean(key, defaultValue);
	}

	/** The element's key as a pair: type and id. */
	public Logger.MessageKey getKeyId() {
		return new Logger.MessageKey(type, id);
	}

	/** The colour id of the element's mark, 0 when it has none. */
	public int getIconId() {
		Integer colorId = markColors.get(getKeyId());
		return colorId == null ? 0 : colorId.intValue();
	}

	/** Time of the last load from the server, in milliseconds; 0 before the first. */
	public long getLoadedAt() {
		return loadedAt;
	}

	/** Sets what is shown of the element: its name, image and forum. */
	public void update(String name, String avatarUrl, int forumId) {
		setName(name);
		setAvatarUrl(avatarUrl);
		this.forumId = forumId;
	}

	/**
	 * Reads the element's data as the server sends it: name, avatar, forum_id, kind, parent (a
	 * key), deleted, hidden, feed, service, color, counters ({"1": n, ...}), children (keys) and
	 * props (any other values, read by getString and getBoolean).
	 */
	public void parse(JSONObject json) {
		update(json.optString("name", name), json.optString("avatar", avatarUrl), json.optInt("forum_id", forumId));
		kind = json.optInt("kind", kind);
		deleted = json.optBoolean("deleted", deleted);
		hidden = json.optBoolean("hidden", hidden);
		feedEnabled = json.optBoolean("feed", feedEnabled);
		service = json.optBoolean("service", service);
		color = json.optString("color", color);
		String parentKey = json.optString("parent", "");
		if (parentKey.length() > 0) {
			Logger.MessageKey key = parseKey(parentKey);
			parent = isValidKey(key) ? ElementFactory.getElement(key.second, key.first) : null;
		}
		JSONObject counts = json.optJSONObject("counters");
		if (counts != null) {
			counters.clear();
			Iterator<String> it = counts.keys();
			while (it.hasNext()) {
				String k = it.next();
				try {
					counters.put(Integer.parseInt(k), counts.optInt(k, 0));
				} catch (NumberFormatException e) {
					// a counter whose kind is not a number is not one of ours
				}
			}
		}
		org.json.JSONArray kids = json.optJSONArray("children");
		if (kids != null) {
			children.clear();
			for (int i = 0; i < kids.length(); i++) {
				Logger.MessageKey key = parseKey(kids.optString(i, ""));
				if (isValidKey(key)) {
					children.add(ElementFactory.getElement(key.second, key.first));
				}
			}
		}
		JSONObject p = json.optJSONObject("props");
		if (p != null) {
			props = p;
		}
		loadedAt = System.currentTimeMillis();
	}

	/** The element's icon with the default spec under it (see {@link #resolveIcon}). */
	public LoadResult loadIcon(String imageKey) {
		return resolveIcon(imageKey, "@drawable;vmg_empty");
	}

	/**
	 * The element's icon: the image named by imageKey when given, else the element's own image;
	 * without either, the default icon of its type drawn over baseSpec. Only an image that was
	 * really loaded is worth caching.
	 */
	public LoadResult resolveIcon(String imageKey, String baseSpec) {
		String source = imageKey != null && imageKey.length() > 0 ? imageKey : avatarUrl;
		Drawable d = loadImage(source);
		if (d != null) {
			return new LoadResult(d, true);
		}
		return new LoadResult(ResourceUtils.loadDrawable(baseSpec + ";" + defaultIconName(type)), false);
	}

	@Override
	public String toString() {
		return String.format("%s[%s] %s", getClass().getSimpleName(), toRef(this), name);
	}

	// ---------------------------------------------------------------- keys

	/** The key string of two numbers, "first:second" (for an element "type:id"). */
	public static String buildKey(int first, int second) {
		return first + ":" + second;
	}

	/** The key of an element, "" for none. */
	public static String toRef(Element e) {
		return e == null ? "" : buildKey(e.type, e.id);
	}

	/** Reads a key written by buildKey; anything else gives the key -1:-1. */
	public static Logger.MessageKey parseKey(String s) {
		if (s != null) {
			int colon = s.indexOf(':');
			if (colon > 0) {
				try {
					return new Logger.MessageKey(Integer.parseInt(s.substring(0, colon).trim()), Integer.parseInt(s.substring(colon + 1).trim()));
				} catch (NumberFormatException e) {
					// falls through to the empty key
				}
			}
		}
		return new Logger.MessageKey(-1, -1);
	}

	/** True for a key that names something: a type (never 0) and an id of 0 or more. */
	public static boolean isValidKey(Logger.MessageKey key) {
		return key != null && key.first != 0 && key.second >= 0;
	}

	/**
	 * True when obj stands for the element: the element itself, its key string, or a collection
	 * holding either.
	 */
	public static boolean isSame(Object obj, Element element) {
		if (obj == null || element == null) {
			return false;
		}
		if (obj instanceof Element) {
			Element other = (Element) obj;
			return other == element || (other.type == element.type && other.id == element.id);
		}
		if (obj instanceof String) {
			return obj.equals(toRef(element));
		}
		if (obj instanceof Collection) {
			for (Object o : (Collection<?>) obj) {
				if (isSame(o, element)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- looks

	/** Orders elements by name, ignoring case. */
	public static Comparator<Element> getNameComparator() {
		return new Comparator<Element>() {
			@Override
			public int compare(Element a, Element b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}

	/** The element's colour as "#RRGGBB": its own, else the app's default. */
	public static String getColorHex(Element e) {
		if (e != null && e.color.matches("#[0-9A-Fa-f]{6}")) {
			return e.color;
		}
		return "#4653C8";
	}

	/** The colour of a contact's name: grey for a deleted contact, black otherwise. */
	public static String getTextColor(BaseContact contact) {
		if (contact != null && contact.isDeleted()) {
			return "#A0A0A0";
		}
		return "#000000";
	}

	/** The element's icon: its image, else the default icon of its type; null for no element. */
	public static Drawable getIcon(Element e) {
		return e == null ? null : e.loadIcon(null).drawable;
	}

	/** True for an element that is a service the user may add or remove. */
	public static boolean isFlagged(Element e) {
		return e != null && e.service;
	}

	/**
	 * An avatar for a list row: from the local file (when useFile), else from the data or the key
	 * (an address or drawable spec, when useRemote); without any of them fallbackSpec, or when
	 * that is null the default icon of the owner's type (owner.first).
	 */
	public static LoadResult loadAvatar(String key, boolean useFile, boolean useRemote, String fallbackSpec, String data, String file, Logger.MessageKey owner) {
		String[] sources = new String[] { useFile ? file : null, useRemote ? data : null, useRemote ? key : null };
		for (String source : sources) {
			Drawable d = loadImage(source);
			if (d != null) {
				return new LoadResult(d, true);
			}
		}
		String spec = fallbackSpec != null ? fallbackSpec : "@drawable;vmg_empty;" + defaultIconName(owner == null ? 0 : owner.first);
		return new LoadResult(ResourceUtils.loadDrawable(spec), false);
	}

	/** Loads an image from a drawable spec ("@..." or "$..."), a file or an address. */
	static Drawable loadImage(String source) {
		if (source == null || source.length() == 0) {
			return null;
		}
		if (source.startsWith("@") || source.startsWith("$")) {
			return ResourceUtils.loadDrawable(source);
		}
		Bitmap bitmap = BitmapLoader.loadCached(null, source);
		return bitmap == null ? null : new BitmapDrawable(ResourceUtils.getResources(), bitmap);
	}

	/** The drawable shown for an element of this type that has no image of its own. */
	static String defaultIconName(int type) {
		switch (type) {
			case 2:
				return "vmg_search_contacts";
			case -1:
				return "vmg_contact_group";
			case 4:
			case 9:
				return "vmg_search_forums";
			default:
				return "vmg_main_menu_item_apps";
		}
	}

	// ---------------------------------------------------------------- nested types

	/** An icon and whether it was really loaded (and so worth caching). */
	public static class LoadResult {

		public final Drawable drawable;
		public final boolean cacheable;

		public LoadResult(Drawable drawable, boolean cacheable) {
			this.drawable = drawable;
			this.cacheable = cacheable;
		}
	}

	/**
	 * A group of the user's contacts (type -1). It may mirror another element, such as a
	 * department, whose users it then holds.
	 */
	public static class ContactGroup extends Element {

		/** The element the group mirrors, null for a plain group. */
		public Element linkedGroup = null;

		private final HashSet<Integer> users = new HashSet<Integer>();

		public ContactGroup(int id) {
			super(-1, id);
		}

		/** True when the user with this id is in the group. */
		public boolean containsUser(int userId) {
			synchronized (users) {
				return users.contains(userId);
			}
		}

		/** Reads the group as the server sends it; "users" lists its users' ids, "linked" a key. */
		@Override
		public void parse(JSONObject json) {
			super.parse(json);
			String linked = json.optString("linked", "");
			if (linked.length() > 0) {
				Logger.MessageKey key = parseKey(linked);
				linkedGroup = isValidKey(key) ? ElementFactory.getElement(key.second, key.first) : null;
			}
			org.json.JSONArray list = json.optJSONArray("users");
			if (list != null) {
				synchronized (users) {
					users.clear();
					getChildren().clear();
					for (int i = 0; i < list.length(); i++) {
						users.add(list.optInt(i, -1));
						// the users are the group's children, as the contacts list shows them
						getChildren().add(ElementFactory.getElement(list.optInt(i, -1), 2));
					}
				}
			}
		}
	}

	/** A note (type -10): the kind, format and subtype of its record. */
	public static class ElementRecord extends Element {

		public int recordType = 0;
		public int recordFormat = 0;
		public int recordSubtype = 0;

		public ElementRecord(int id) {
			super(-10, id);
		}

		/** Reads the note as the server sends it: record_type, record_format, record_subtype. */
		@Override
		public void parse(JSONObject json) {
			super.parse(json);
			recordType = json.optInt("record_type", recordType);
			recordFormat = json.optInt("record_format", recordFormat);
			recordSubtype = json.optInt("record_subtype", recordSubtype);
		}
	}

	/**
	 * A record of the marks store that marks are filed under (a mark folder): its id, the time
	 * of its last change in epoch seconds and its text (the title).
	 */
	public static class ReminderRecord {

		public final int id;
		public int time;
		public String text;

		public ReminderRecord(int id, int time, String text) {
			this.id = id;
			this.time = time;
			this.text = text;
		}
	}
}
