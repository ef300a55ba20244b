package contacts;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A user (element type 2): besides the element's data, the user's status, public note and
 * avatar file.
 */
public class BaseContact extends Element {

	/** The status the user set, "" for none. */
	public String statusInfo = "";

	/** The user's public note, null when there is none. */
	public LiveMessage message = null;

	private boolean online = false;
	private boolean typing = false;
	private int lastSeen = 0;
	private String avatarFile = null;

	public BaseContact(int id) {
		super(2, id);
	}

	/** The drawable spec of the avatar shown for a contact without one. */
	public static String getInGroupIconSpec() {
		return "@drawable;vmg_empty_scale=2f;vmg_search_contacts";
	}

	/** True when the user of this id is known and is in one of the user's contact groups. */
	public static boolean isInContacts(int userId) {
		Element e = ElementFactory.findElement(userId, 2);
		return e instanceof BaseContact && ((BaseContact) e).isInContacts();
	}

	/** True when the user is in one of the user's contact groups. */
	public boolean isInContacts() {
		return getGroup() != null;
	}

	/** The user's contact group that holds this user, null when none does. */
	public Element.ContactGroup getGroup() {
		for (Element e : ElementFactory.getGroupList(-1).getElements()) {
			if (e instanceof Element.ContactGroup && !e.isDeleted() && ((Element.ContactGroup) e).containsUser(getId())) {
				return (Element.ContactGroup) e;
			}
		}
		return null;
	}

	/** True when the user belongs to a group of an organisation (a department). */
	public boolean isInGroup() {
		return parent != null;
	}

	/** True while the user is online. */
	public boolean isLive() {
		return online;
	}

	/** True while the user is typing. */
	public boolean isTyping() {
		return typing;
	}

	/** True when the user has a public note. */
	public boolean hasMessage() {
		return message != null && message.text != null && message.text.length() > 0;
	}

	/** The local file of the user's avatar, null when there is none. */
	public String getAvatarFile() {
		return avatarFile;
	}

	/** True when the status text depends on the time: "last seen ... ago". */
	public boolean hasTimedStatus() {
		return statusInfo.length() == 0 && !online && lastSeen > 0;
	}

	/**
	 * The status line: the user's own status, else "в сети", else when the user was last seen,
	 * with the time (epoch seconds) at which that text changes, 0 when it doesn't.
	 */
	public StatusInfo getStatus() {
		if (statusInfo.length() > 0) {
			return new StatusInfo(statusInfo, 0);
		}
		if (online) {
			return new StatusInfo("в сети", 0);
		}
		if (lastSeen <= 0) {
			return new StatusInfo("", 0);
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		int ago = Math.max(0, now - lastSeen);
		if (ago < 60) {
			return new StatusInfo("был(а) в сети только что", lastSeen + 60);
		}
		if (ago < 3600) {
			int minutes = ago / 60;
			return new StatusInfo(String.format(Locale.US, "был(а) в сети %d мин. назад", minutes), lastSeen + (minutes + 1) * 60);
		}
		if (ago < 86400) {
			int hours = ago / 3600;
			return new StatusInfo(String.format(Locale.US, "был(а) в сети %d ч. назад", hours), lastSeen + (hours + 1) * 3600);
		}
		String date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(lastSeen * 1000L));
		return new StatusInfo("был(а) в сети " + date, 0);
	}

	/**
	 * Reads the user as the server sends it: besides the element's data status, online, typing,
	 * last_seen (epoch seconds), avatar_file and message ({"text", "date"}).
	 */
	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		statusInfo = json.optString("status", statusInfo);
		online = json.optBoolean("online", online);
		typing = json.optBoolean("typing", typing);
		lastSeen = json.optInt("last_seen", lastSeen);
		avatarFile = json.optString("avatar_file", avatarFile == null ? "" : avatarFile);
		if (avatarFile.length() == 0) {
			avatarFile = null;
		}
		JSONObject note = json.optJSONObject("message");
		if (note != null) {
			message = new LiveMessage(note.optString("text", ""), note.optInt("date", 0));
		}
	}

	/** A status line and the time (epoch seconds) at which it changes, 0 when it doesn't. */
	public static class StatusInfo {

		public final String text;
		public final int targetTime;

		public StatusInfo(String text, int targetTime) {
			this.text = text;
			this.targetTime = targetTime;
		}
	}

	/** A user's public note: its text and date (epoch seconds). */
	public static class LiveMessage {

		public final String text;
		public final int date;

		public LiveMessage(String text, int date) {
			this.text = text;
			this.date = date;
		}
	}
}
