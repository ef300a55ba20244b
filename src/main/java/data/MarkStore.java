package data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import java.util.LinkedHashMap;
import java.util.Map;

import core.AppInfo;
import core.DbContract.HistoryTable;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Two things go by this name. An instance is what a mark editor is handed to learn the size of
 * the screen it draws on (getPoint). The static part keeps the attention flags and reminders set
 * on users and other objects: one Entry per subject (the attention flag, the reminder...), a
 * value per object id, saved in the preferences, with every change written to the history
 * table (DbContract.HistoryTable).
 */
public abstract class MarkStore {

	/** The size of the screen the editor draws on. */
	public abstract Point getPoint();

	/** The stored values of a subject. */
	public static Entry get(int subject) {
		return new Entry(subject, Entry.STORED);
	}

	/**
	 * Values by key (an object id, or "xmsg" and an id for a reminder's text). A STORED entry
	 * reads and writes the preferences of its subject and records each change in the history; a
	 * MEMORY entry only holds what was put into it, e.g. the values of one history row.
	 */
	public static class Entry {

		/** Kept in memory only. */
		public static final int MEMORY = 0;
		/** Saved in the preferences, changes recorded in the history. */
		public static final int STORED = 1;

		private final int subject;
		private final int mode;
		private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

		public Entry(int subject, int mode) {
			this.subject = subject;
			this.mode = mode;
		}

		private SharedPreferences prefs() {
			return ApplicationCustom.getAppContext().getSharedPreferences("mark_store_" + subject, Context.MODE_PRIVATE);
		}

		/** The value under the key, or def when there is none. */
		public String get(String key, String def) {
			String v = (mode == STORED) ? prefs().getString(key, null) : values.get(key);
			return (v == null || v.length() == 0) ? def : v;
		}

		/**
		 * Sets the value under the key; "" removes it. With a null value the key is instead a
		 * set of values in encoded form (as the history keeps them, see encode) and all of
		 * them are put.
		 */
		public void put(String key, String value) {
			if (key == null) {
				return;
			}
			LinkedHashMap<String, String> changes = (value == null) ? decode(key) : new LinkedHashMap<String, String>();
			if (value != null) {
				changes.put(key, value);
			}
			if (mode != STORED) {
				values.putAll(changes);
				return;
			}
			SharedPreferences.Editor editor = prefs().edit();
			StringBuilder participants = new StringBuilder();
			for (Map.Entry<String, String> e : changes.entrySet()) {
				if (e.getValue().length() == 0) {
					editor.remove(e.getKey());
				} else {
					editor.putString(e.getKey(), e.getValue());
				}
				participants.append('<').append(e.getKey()).append('>');
			}
			editor.apply();
			ContentValues row = new ContentValues();
			row.put(HistoryTable.HIS_SUBJECT, subject);
			row.put(HistoryTable.HIS_TIME, System.currentTimeMillis() / 1000L);
			row.put(HistoryTable.HIS_VALUES, encode(changes));
			row.put(HistoryTable.HIS_PARTICIPANTS, participants.toString());
			AppInfo.getDatabase().insert(HistoryTable.NAME, null, row);
		}

		/** The values as "key=value" lines; "\" and line breaks in a value are escaped. */
		private static String encode(Map<String, String> values) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : values.entrySet()) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(e.getKey()).append('=')
						.append(e.getValue().replace("\\", "\\\\").replace("\n", "\\n"));
			}
			return sb.toString();
		}

		/** Reads back what encode wrote. */
		private static LinkedHashMap<String, String> decode(String text) {
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			if (text == null) {
				return result;
			}
			for (String line : text.split("\n")) {
				int eq = line.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				StringBuilder v = new StringBuilder();
				String raw = line.substring(eq + 1);
				for (int i = 0; i < raw.length(); i++) {
					char c = raw.charAt(i);
					if (c == '\\' && i + 1 < raw.length()) {
						char n = raw.charAt(++i);
						v.append(n == 'n' ? '\n' : n);
					} else {
						v.append(c);
					}
				}
				result.put(line.substring(0, eq), v.toString());
			}
			return result;
		}
	}
}
