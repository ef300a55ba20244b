package favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import app.ui.Logger;
import contacts.Element;
import core.AppInfo;
import core.DbContract.FavoritesTable;
import core.DbContract.MarksTable;
import ui.ActionDispatcher;

/**
 * The marks and the favourites, kept in the app's database (DbContract.MarksTable and
 * FavoritesTable). A mark is a text with a flag colour, a reminder (a time or a periodic
 * text) and a link to the message it was made from; it is found by its row id (markId) or by
 * its key (ser, num). A favourite is a message kept in a list ("msgs_with_user" or
 * "feed_msgs"); its mark copy is the mark linked to it. Every change of a mark is announced
 * with message 65 (arg1: the mark's row id, obj: its element).
 */
public class FavoriteStore {

	public static final String LIST_USER_MESSAGES = "msgs_with_user";
	public static final String LIST_FEED_MESSAGES = "feed_msgs";

	/** The flag colours in the order the flag lists show them (0: no flag). */
	private static final int[] FLAG_ORDER = { 0, 1, 5, 2, 3, 4 };

	/** Where a mark leads: the list type and message key, or a url. */
	public static class MarkLinkInfo {

		/** "feed_msgs", "msgs_with_user" or the type of a url link. */
		public String type;
		/** The linked message. */
		public Logger.MessageKey key;
		/** The address of a url link. */
		public String url;

		public MarkLinkInfo(int ser, int num, String type) {
			this(new Logger.MessageKey(ser, num), type);
		}

		public MarkLinkInfo(Logger.MessageKey key, String type) {
			this.key = key;
			this.type = type;
		}

		/** A message link needs a message key; any other link only its type. */
		public boolean isValid() {
			if (type == null || type.length() == 0) {
				return false;
			}
			if (isMessageList(type)) {
				return key != null && (key.first > 0 || key.second > 0);
			}
			return true;
		}
	}

	/** A message's entry in the favourites. */
	public static class FavoriteInfo {

		/** The message is kept in the favourites. */
		public boolean active;
		/** A live mark (the mark copy) is linked to the message. */
		public boolean linked;
		/** The mark copy's key (ser, num); null without one. */
		public Logger.MessageKey key;
	}

	/** The mark folders read so far, by folder id: id, last change and title (the record's text). */
	public static class FolderCache {

		private final HashMap<Integer, Element.ReminderRecord> folders = new HashMap<>();

		/** The folder with this id, or null when there is no such live folder. */
		public synchronized Element.ReminderRecord find(int folderId) {
			Element.ReminderRecord record = folders.get(folderId);
			if (record == null) {
				Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_TEXT + ", " + MarksTable.MRK_DATE_MODIFY + " FROM " + MarksTable.NAME + " WHERE "
						+ MarksTable.MRK_ID + " = ? AND " + MarksTable.MRK_IS_FOLDER + " = 1 AND "
						+ MarksTable.MRK_STATE + " >= 0", String.valueOf(folderId));
				try {
					if (c.moveToFirst()) {
						record = new Element.ReminderRecord(folderId, c.getInt(1), c.getString(0));
						folders.put(folderId, record);
					}
				} finally {
					c.close();
				}
			}
			return record;
		}

		synchronized void clear() {
			folders.clear();
		}
	}

	private static final FolderCache folderCache = new FolderCache();

	/** The folders of the marks. */
	public static FolderCache reminderCache() {
		return folderCache;
	}

	private static boolean isMessageList(String type) {
		return LIST_USER_MESSAGES.equals(type) || LIST_FEED_MESSAGES.equals(type);
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private static SQLiteDatabase db() {
		return AppInfo.getDatabase();
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private static final String BY_KEY = MarksTable.MRK_SER + " = ? AND " + MarksTable.MRK_NUM + " = ?";

	/** The mark's row id from its key, or -1. */
	private static int markIdOf(int ser, int num) {
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_ID + " FROM " + MarksTable.NAME + " WHERE " + BY_KEY
				+ " AND " + MarksTable.MRK_STATE + " >= 0", args(ser, num));
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	private static void announce(int markId, Element element) {
		ActionDispatcher.dispatch(65, markId, 0, element);
	}

	// ---------------------------------------------------------------------------------------
	// Marks

	/**
	 * Adds a mark to the element, inside the folder (null: at the top level), and returns its
	 * row id. A new mark's key is (0, its row id). With a link type the mark is linked to that
	 * message or url, and with favorite the message goes into the favourites too.
	 */
	public static int createMark(Element element, String text, int flag, int reminder, Element.ReminderRecord folder,
			String periodic, boolean favorite, Logger.MessageKey linkKey, String linkUrl, String linkType) {
		int folderId = folder != null ? folder.id : -1;
		int position = 0;
		Cursor c = AppInfo.query("SELECT IFNULL(MAX(" + MarksTable.MRK_POSITION + "), -1) + 1 FROM " + MarksTable.NAME
				+ " WHERE " + MarksTable.MRK_FOLDER_ID + " = ?", args(folderId));
		try {
			if (c.moveToFirst()) {
				position = c.getInt(0);
			}
		} finally {
			c.close();
		}
		int time = now();
		ContentValues cv = new ContentValues();
		cv.put(MarksTable.MRK_SER, 0);
		cv.put(MarksTable.MRK_ELEMENT_TYPE, element != null ? element.getType() : -1);
		cv.put(MarksTable.MRK_ELEMENT_ID, element != null ? element.getId() : -1);
		cv.put(MarksTable.MRK_FOLDER_ID, folderId);
		cv.put(MarksTable.MRK_DATE_CREATE, time);
		cv.put(MarksTable.MRK_DATE_MODIFY, time);
		cv.put(MarksTable.MRK_POSITION, position);
		cv.put(MarksTable.MRK_FLAG, flag);
		cv.put(MarksTable.MRK_REMINDER, Math.max(reminder, 0));
		cv.put(MarksTable.MRK_TEXT, text != null ? text : "");
		cv.put(MarksTable.MRK_PERIODIC, periodic);
		int markId = (int) db().insert(MarksTable.NAME, null, cv);
		if (markId < 0) {
			return -1;
		}
		ContentValues key = new ContentValues();
		key.put(MarksTable.MRK_NUM, markId);
		db().update(MarksTable.NAME, key, MarksTable.MRK_ID + " = ?", args(markId));
		if (linkType != null) {
			updateFavorite(element, 0, markId, favorite, linkKey, linkUrl, linkType, null, null);
		} else {
			announce(markId, element);
		}
		return markId;
	}

	/**
	 * Changes the mark's text, flag and reminder time (epoch seconds); a null value is left as
	 * it is.
	 */
	public static void updateMark(Element element, int markId, String text, Integer flag, Integer reminder) {
		if (markId < 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		if (text != null) {
			cv.put(MarksTable.MRK_TEXT, text);
		}
		if (flag != null) {
			cv.put(MarksTable.MRK_FLAG, flag);
		}
		if (reminder != null) {
			cv.put(MarksTable.MRK_REMINDER, Math.max(reminder, 0));
		}
		cv.put(MarksTable.MRK_DATE_MODIFY, now());
		db().update(MarksTable.NAME, cv, MarksTable.MRK_ID + " = ?", args(markId));
		folderCache.clear();
		announce(markId, element);
	}

	/** Sets the text of the periodic reminder of the mark (ser, num); null or "" clears it. */
	public static void updateReminderText(Element element, int ser, int num, String text) {
		int markId = markIdOf(ser, num);
		if (markId < 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(MarksTable.MRK_PERIODIC, text);
		cv.put(MarksTable.MRK_DATE_MODIFY, now());
		db().update(MarksTable.NAME, cv, MarksTable.MRK_ID + " = ?", args(markId));
		announce(markId, element);
	}

	/** The periodic reminder's text of the mark (ser, num), or null. */
	public static String getReminderText(int ser, int num) {
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_PERIODIC + " FROM " + MarksTable.NAME + " WHERE " + BY_KEY
				+ " AND " + MarksTable.MRK_STATE + " >= 0", args(ser, num));
		try {
			if (c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0) {
				return c.getString(0);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Deletes the mark: the row stays with a negative state, so an open editor learns that it
	 * is gone. The marks of a deleted folder move up to its parent; favourites lose it as their
	 * mark copy.
	 */
	public static void deleteMark(Element element, int markId) {
		if (markId < 0) {
			return;
		}
		int ser = -1, num = -1, parent = -1;
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_SER + ", " + MarksTable.MRK_NUM + ", " + MarksTable.MRK_FOLDER_ID
				+ " FROM " + MarksTable.NAME + " WHERE " + MarksTable.MRK_ID + " = ?", args(markId));
		try {
			if (!c.moveToFirst()) {
				return;
			}
			ser = c.getInt(0);
			num = c.getInt(1);
			parent = c.getInt(2);
		} finally {
			c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put(MarksTable.MRK_STATE, -1);
		cv.put(MarksTable.MRK_DATE_MODIFY, now());
		db().update(MarksTable.NAME, cv, MarksTable.MRK_ID + " = ?", args(markId));
		ContentValues up = new ContentValues();
		up.put(MarksTable.MRK_FOLDER_ID, parent);
		db().update(MarksTable.NAME, up, MarksTable.MRK_FOLDER_ID + " = ?", args(markId));
		ContentValues unlink = new ContentValues();
		unlink.put(FavoritesTable.FAV_MARK_SER, -1);
		unlink.put(FavoritesTable.FAV_MARK_NUM, -1);
		db().update(FavoritesTable.NAME, unlink, FavoritesTable.FAV_MARK_SER + " = ? AND " + FavoritesTable.FAV_MARK_NUM + " = ?",
				args(ser, num));
		folderCache.clear();
		announce(markId, element);
	}

	/** True when the element of the mark (ser, num) holds live marks. */
	public static boolean hasMarks(int ser, int num) {
		Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + MarksTable.NAME + " m, " + MarksTable.NAME + " k WHERE k."
				+ MarksTable.MRK_SER + " = ? AND k." + MarksTable.MRK_NUM + " = ? AND m." + MarksTable.MRK_ELEMENT_TYPE + " = k."
				+ MarksTable.MRK_ELEMENT_TYPE + " AND m." + MarksTable.MRK_ELEMENT_ID + " = k." + MarksTable.MRK_ELEMENT_ID
				+ " AND m." + MarksTable.MRK_STATE + " >= 0 AND m." + MarksTable.MRK_IS_FOLDER + " = 0", args(ser, num));
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/** The flag colour at this place of the flag lists. */
	public static int flagAt(int index) {
		return (index >= 0 && index < FLAG_ORDER.length) ? FLAG_ORDER[index] : 0;
	}

	/** The place of the flag colour in the flag lists (0 for an unknown colour). */
	public static int indexOfFlag(int flag) {
		for (int i = 0; i < FLAG_ORDER.length; i++) {
			if (FLAG_ORDER[i] == flag) {
				return i;
			}
		}
		return 0;
	}

	/** The flag colour of the mark with this key, 0 when there is none. */
	public static int getFlag(Logger.MessageKey markKey) {
		if (markKey == null) {
			return 0;
		}
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_FLAG + " FROM " + MarksTable.NAME + " WHERE " + BY_KEY
				+ " AND " + MarksTable.MRK_STATE + " >= 0", args(markKey.first, markKey.second));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** True when the mark with this key has a reminder time or a periodic reminder. */
	public static boolean hasReminder(Logger.MessageKey markKey) {
		return markKey != null && getReminderLevel(markKey.first, markKey.second) >= 0;
	}

	/**
	 * The reminder state of the mark (ser, num): -1 none, 0 set for later (or periodic),
	 * 1 due (its time has come).
	 */
	public static int getReminderLevel(int ser, int num) {
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_REMINDER + ", " + MarksTable.MRK_PERIODIC + " FROM "
				+ MarksTable.NAME + " WHERE " + BY_KEY + " AND " + MarksTable.MRK_STATE + " >= 0", args(ser, num));
		try {
			if (!c.moveToFirst()) {
				return -1;
			}
			int time = c.getInt(0);
			if (time > 0) {
				return time <= now() ? 1 : 0;
			}
			return (!c.isNull(1) && c.getString(1).length() > 0) ? 0 : -1;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Links and favourites

	/** Where the mark with this key leads, or null when it has no link. */
	public static MarkLinkInfo getLinkInfo(Logger.MessageKey markKey) {
		if (markKey == null) {
			return null;
		}
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_LINK_TYPE + ", " + MarksTable.MRK_LINK_SER + ", "
				+ MarksTable.MRK_LINK_NUM + ", " + MarksTable.MRK_LINK_URL + " FROM " + MarksTable.NAME + " WHERE " + BY_KEY
				+ " AND " + MarksTable.MRK_STATE + " >= 0", args(markKey.first, markKey.second));
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				return null;
			}
			MarkLinkInfo info = new MarkLinkInfo(c.getInt(1), c.getInt(2), c.getString(0));
			info.url = c.getString(3);
			return info;
		} finally {
			c.close();
		}
	}

	/**
	 * True when the mark (ser, num) of the element (type, id) exists and is linked to a message,
	 * so that message can be kept in the favourites or taken out of them.
	 */
	public static boolean canLink(int ser, int num, int elementType, int elementId) {
		if (ser < 0 || num < 0 || elementType < 0 || elementId < 0) {
			return false;
		}
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_LINK_TYPE + " FROM " + MarksTable.NAME + " WHERE " + BY_KEY
				+ " AND " + MarksTable.MRK_STATE + " >= 0 AND " + MarksTable.MRK_ELEMENT_TYPE + " = ? AND "
				+ MarksTable.MRK_ELEMENT_ID + " = ?", args(ser, num, elementType, elementId));
		try {
			return c.moveToFirst() && isMessageList(c.getString(0));
		} finally {
			c.close();
		}
	}

	/**
	 * Keeps the message the mark (ser, num) links to in the favourites, or takes it out. A
	 * non-null key, url or type first changes the link. The favourite belongs to the element of
	 * the given type and id, or to element when they are null.
	 */
	public static void updateFavorite(Element element, int ser, int num, boolean favorite, Logger.MessageKey linkKey,
			String linkUrl, String linkType, Integer elementType, Integer elementId) {
		int markId = markIdOf(ser, num);
		if (markId < 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		if (linkKey != null) {
			cv.put(MarksTable.MRK_LINK_SER, linkKey.first);
			cv.put(MarksTable.MRK_LINK_NUM, linkKey.second);
		}
		if (linkUrl != null) {
			cv.put(MarksTable.MRK_LINK_URL, linkUrl);
		}
		if (linkType != null) {
			cv.put(MarksTable.MRK_LINK_TYPE, linkType);
		}
		cv.put(MarksTable.MRK_FAVORITE, favorite ? 1 : 0);
		db().update(MarksTable.NAME, cv, MarksTable.MRK_ID + " = ?", args(markId));

		MarkLinkInfo link = getLinkInfo(new Logger.MessageKey(ser, num));
		if (link != null && isMessageList(link.type) && link.isValid()) {
			ContentValues fav = new ContentValues();
			fav.put(FavoritesTable.FAV_LIST, link.type);
			fav.put(FavoritesTable.FAV_MSG_SER, link.key.first);
			fav.put(FavoritesTable.FAV_MSG_NUM, link.key.second);
			fav.put(FavoritesTable.FAV_ELEMENT_TYPE, elementType != null ? elementType : (element != null ? element.getType() : -1));
			fav.put(FavoritesTable.FAV_ELEMENT_ID, elementId != null ? elementId : (element != null ? element.getId() : -1));
			fav.put(FavoritesTable.FAV_ACTIVE, favorite ? 1 : 0);
			fav.put(FavoritesTable.FAV_MARK_SER, ser);
			fav.put(FavoritesTable.FAV_MARK_NUM, num);
			fav.put(FavoritesTable.FAV_DATE, now());
			db().insertWithOnConflict(FavoritesTable.NAME, null, fav, SQLiteDatabase.CONFLICT_REPLACE);
		}
		announce(markId, element);
	}

	/**
	 * The favourites entry of the message the link names (its type is the list), or null when
	 * the message was never kept there. The flag and reminder time of its mark copy are also
	 * left in Element.markColors and Element.reminderTimes under the copy's key.
	 */
	public static FavoriteInfo find(MarkLinkInfo link) {
		if (link == null || link.key == null) {
			return null;
		}
		Cursor c = AppInfo.query("SELECT f." + FavoritesTable.FAV_ACTIVE + ", f." + FavoritesTable.FAV_MARK_SER + ", f."
				+ FavoritesTable.FAV_MARK_NUM + ", m." + MarksTable.MRK_FLAG + ", m." + MarksTable.MRK_REMINDER + " FROM "
				+ FavoritesTable.NAME + " f LEFT JOIN " + MarksTable.NAME + " m ON m." + MarksTable.MRK_SER + " = f."
				+ FavoritesTable.FAV_MARK_SER + " AND m." + MarksTable.MRK_NUM + " = f." + FavoritesTable.FAV_MARK_NUM
				+ " AND m." + MarksTable.MRK_STATE + " >= 0 WHERE f." + FavoritesTable.FAV_LIST + " = ? AND f."
				+ FavoritesTable.FAV_MSG_SER + " = ? AND f." + FavoritesTable.FAV_MSG_NUM + " = ?",
				args(link.type, link.key.first, link.key.second));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			FavoriteInfo info = new FavoriteInfo();
			info.active = c.getInt(0) != 0;
			info.linked = !c.isNull(3);
			if (info.linked) {
				info.key = new Logger.MessageKey(c.getInt(1), c.getInt(2));
				Element.markColors.put(info.key, c.getInt(3));
				Element.reminderTimes.put(info.key, c.getInt(4));
			}
			return info;
		} finally {
			c.close();
		}
	}

	/** Takes the message out of the list of favourites; its mark copy stays, unlinked from it. */
	public static void removeFavorite(int ser, int num, String list) {
		db().delete(FavoritesTable.NAME, FavoritesTable.FAV_LIST + " = ? AND " + FavoritesTable.FAV_MSG_SER + " = ? AND "
				+ FavoritesTable.FAV_MSG_NUM + " = ?", args(list, ser, num));
		ContentValues cv = new ContentValues();
		cv.put(MarksTable.MRK_FAVORITE, 0);
		db().update(MarksTable.NAME, cv, MarksTable.MRK_LINK_TYPE + " = ? AND " + MarksTable.MRK_LINK_SER + " = ? AND "
				+ MarksTable.MRK_LINK_NUM + " = ?", args(list, ser, num));
	}

	/**
	 * Takes the message (msgSer, msgNum) out of the list of favourites together with its mark
	 * copy, the mark (markSer, markNum) of the element.
	 */
	public static void removeMarkCopy(Element element, int markSer, int markNum, int msgSer, int msgNum, String list) {
		int markId = markIdOf(markSer, markNum);
		removeFavorite(msgSer, msgNum, list);
		deleteMark(element, markId);
	}

	/** True when a message of the element (type, id) is kept in the favourites. */
	public static boolean isFavorite(int elementType, int elementId) {
		Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + FavoritesTable.NAME + " WHERE " + FavoritesTable.FAV_ELEMENT_TYPE
				+ " = ? AND " + FavoritesTable.FAV_ELEMENT_ID + " = ? AND " + FavoritesTable.FAV_ACTIVE + " = 1",
				args(elementType, elementId));
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}
}
