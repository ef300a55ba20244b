package core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The schema of the app's database: its tables and their columns, in the order a "*" select
 * returns them (callers read cursors by column index, so the order is part of the contract).
 * Helper creates the tables.
 */
public class DbContract {

	/** File name of the database. */
	public static final String DB_NAME = "talvovan.db";
	public static final int DB_VERSION = 1;

	/** Authority of the table uris that AppInfo.queryCursor takes. */
	public static final String AUTHORITY = "ru.talvovan.app_288000036641.db";

	/**
	 * Marks and mark folders. A folder is a row with MRK_IS_FOLDER = 1 whose MRK_TEXT is its
	 * title; a mark or folder inside it holds the folder's MRK_ID in MRK_FOLDER_ID (-1: top
	 * level). A mark is known to the rest of the app by (MRK_SER, MRK_NUM). A deleted mark stays
	 * with a negative MRK_STATE. Dates and the reminder are epoch seconds.
	 */
	public static class MarksTable {
		public static final String NAME = "MARKS";
		public static final String MRK_SER = "MRK_SER";                    // 0
		public static final String MRK_NUM = "MRK_NUM";                    // 1
		public static final String MRK_ID = "MRK_ID";                      // 2
		public static final String MRK_ELEMENT_TYPE = "MRK_ELEMENT_TYPE";  // 3
		public static final String MRK_ELEMENT_ID = "MRK_ELEMENT_ID";      // 4
		public static final String MRK_FOLDER_ID = "MRK_FOLDER_ID";        // 5
		public static final String MRK_IS_FOLDER = "MRK_IS_FOLDER";        // 6
		public static final String MRK_DATE_CREATE = "MRK_DATE_CREATE";    // 7
		public static final String MRK_DATE_MODIFY = "MRK_DATE_MODIFY";    // 8
		public static final String MRK_POSITION = "MRK_POSITION";          // 9
		public static final String MRK_STATE = "MRK_STATE";                // 10
		public static final String MRK_FLAG = "MRK_FLAG";                  // 11
		public static final String MRK_REMINDER = "MRK_REMINDER";          // 12
		public static final String MRK_TEXT = "MRK_TEXT";                  // 13
		/** Text of a periodic reminder ("" or null: none). */
		public static final String MRK_PERIODIC = "MRK_PERIODIC";          // 14
		/** Type of the linked source: "feed_msgs", "msgs_with_user" or a url link. */
		public static final String MRK_LINK_TYPE = "MRK_LINK_TYPE";        // 15
		public static final String MRK_LINK_SER = "MRK_LINK_SER";          // 16
		public static final String MRK_LINK_NUM = "MRK_LINK_NUM";          // 17
		public static final String MRK_LINK_URL = "MRK_LINK_URL";          // 18
		/** 1 while the linked message is kept in the favourites. */
		public static final String MRK_FAVORITE = "MRK_FAVORITE";          // 19

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ MRK_SER + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_NUM + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MRK_ELEMENT_TYPE + " INTEGER NOT NULL DEFAULT -1, "
				+ MRK_ELEMENT_ID + " INTEGER NOT NULL DEFAULT -1, "
				+ MRK_FOLDER_ID + " INTEGER NOT NULL DEFAULT -1, "
				+ MRK_IS_FOLDER + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_DATE_CREATE + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_DATE_MODIFY + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_POSITION + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_STATE + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_FLAG + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_REMINDER + " INTEGER NOT NULL DEFAULT 0, "
				+ MRK_TEXT + " TEXT NOT NULL DEFAULT '', "
				+ MRK_PERIODIC + " TEXT, "
				+ MRK_LINK_TYPE + " TEXT, "
				+ MRK_LINK_SER + " INTEGER NOT NULL DEFAULT -1, "
				+ MRK_LINK_NUM + " INTEGER NOT NULL DEFAULT -1, "
				+ MRK_LINK_URL + " TEXT, "
				+ MRK_FAVORITE + " INTEGER NOT NULL DEFAULT 0)";
	}

	/**
	 * Messages kept in the favourites, by list ("msgs_with_user" for chats with a user,
	 * "feed_msgs" for channel feeds) and message key. A favourite may have a mark copy, the mark
	 * (FAV_MARK_SER, FAV_MARK_NUM); -1 there means none.
	 */
	public static class FavoritesTable {
		public static final String NAME = "FAVORITES";
		public static final String FAV_ID = "FAV_ID";                      // 0
		public static final String FAV_LIST = "FAV_LIST";                  // 1
		public static final String FAV_ELEMENT_TYPE = "FAV_ELEMENT_TYPE";  // 2
		public static final String FAV_ELEMENT_ID = "FAV_ELEMENT_ID";      // 3
		public static final String FAV_MSG_SER = "FAV_MSG_SER";            // 4
		public static final String FAV_MSG_NUM = "FAV_MSG_NUM";            // 5
		public static final String FAV_ACTIVE = "FAV_ACTIVE";              // 6
		public static final String FAV_MARK_SER = "FAV_MARK_SER";          // 7
		public static final String FAV_MARK_NUM = "FAV_MARK_NUM";          // 8
		public static final String FAV_DATE = "FAV_DATE";                  // 9

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ FAV_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FAV_LIST + " TEXT NOT NULL, "
				+ FAV_ELEMENT_TYPE + " INTEGER NOT NULL DEFAULT -1, "
				+ FAV_ELEMENT_ID + " INTEGER NOT NULL DEFAULT -1, "
				+ FAV_MSG_SER + " INTEGER NOT NULL, "
				+ FAV_MSG_NUM + " INTEGER NOT NULL, "
				+ FAV_ACTIVE + " INTEGER NOT NULL DEFAULT 1, "
				+ FAV_MARK_SER + " INTEGER NOT NULL DEFAULT -1, "
				+ FAV_MARK_NUM + " INTEGER NOT NULL DEFAULT -1, "
				+ FAV_DATE + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE (" + FAV_LIST + ", " + FAV_MSG_SER + ", " + FAV_MSG_NUM + "))";
	}

	/**
	 * Changes of the attention flags and reminders kept by MarkStore: one row per change, with
	 * the subject of the store, the time (epoch seconds), the changed values in MarkStore.Entry's
	 * encoded form and the changed keys as "<key>" chunks.
	 */
	public static class HistoryTable {
		public static final String NAME = "HISTORY";
		public static final String HIS_ID = "HIS_ID";                      // 0
		public static final String HIS_SUBJECT = "HIS_SUBJECT";            // 1
		public static final String HIS_TIME = "HIS_TIME";                  // 2
		public static final String HIS_VALUES = "HIS_VALUES";              // 3
		public static final String HIS_PARTICIPANTS = "HIS_PARTICIPANTS";  // 4

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ HIS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ HIS_SUBJECT + " INTEGER NOT NULL, "
				+ HIS_TIME + " INTEGER NOT NULL, "
				+ HIS_VALUES + " TEXT NOT NULL DEFAULT '', "
				+ HIS_PARTICIPANTS + " TEXT NOT NULL DEFAULT '')";
	}

	/**
	 * Notes (the elements of type -10), by desktop tab. Type, format and subtype say how a note
	 * is shown (see notes.NoteInfo). Dates, flag and reminder as in MarksTable.
	 */
	public static class NotesTable {
		public static final String NAME = "NOTES";
		public static final String NT_ID = "NT_ID";                        // 0
		public static final String NT_TAB = "NT_TAB";                      // 1
		public static final String NT_TYPE = "NT_TYPE";                    // 2
		public static final String NT_FORMAT = "NT_FORMAT";                // 3
		public static final String NT_SUBTYPE = "NT_SUBTYPE";              // 4
		public static final String NT_TITLE = "NT_TITLE";                  // 5
		public static final String NT_TEXT = "NT_TEXT";                    // 6
		public static final String NT_FLAG = "NT_FLAG";                    // 7
		public static final String NT_REMINDER = "NT_REMINDER";            // 8
		public static final String NT_DATE_CREATE = "NT_DATE_CREATE";      // 9
		public static final String NT_DATE_MODIFY = "NT_DATE_MODIFY";      // 10

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ NT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NT_TAB + " TEXT NOT NULL DEFAULT '', "
				+ NT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_FORMAT + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_SUBTYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_TITLE + " TEXT NOT NULL DEFAULT '', "
				+ NT_TEXT + " TEXT NOT NULL DEFAULT '', "
				+ NT_FLAG + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_REMINDER + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_DATE_CREATE + " INTEGER NOT NULL DEFAULT 0, "
				+ NT_DATE_MODIFY + " INTEGER NOT NULL DEFAULT 0)";
	}

	/**
	 * Earlier versions of the notes: each change of a note's title or text keeps the version
	 * before it here, with the date it was written (a trigger on NOTES does this).
	 */
	public static class NotesArchiveTable {
		public static final String NAME = "NOTES_ARCHIVE";
		public static final String NA_ID = "NA_ID";                        // 0
		public static final String NA_DATE = "NA_DATE";                    // 1
		public static final String NA_NOTE_ID = "NA_NOTE_ID";              // 2
		public static final String NA_TYPE = "NA_TYPE";                    // 3
		public static final String NA_FORMAT = "NA_FORMAT";                // 4
		public static final String NA_SUBTYPE = "NA_SUBTYPE";              // 5
		public static final String NA_TITLE = "NA_TITLE";                  // 6
		public static final String NA_TAB = "NA_TAB";                      // 7
		public static final String NA_TEXT = "NA_TEXT";                    // 8

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ NA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NA_DATE + " INTEGER NOT NULL DEFAULT 0, "
				+ NA_NOTE_ID + " INTEGER NOT NULL, "
				+ NA_TYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ NA_FORMAT + " INTEGER NOT NULL DEFAULT 0, "
				+ NA_SUBTYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ NA_TITLE + " TEXT NOT NULL DEFAULT '', "
				+ NA_TAB + " TEXT NOT NULL DEFAULT '', "
				+ NA_TEXT + " TEXT NOT NULL DEFAULT '')";

		static final String CREATE_TRIGGER = "CREATE TRIGGER NOTES_TO_ARCHIVE AFTER UPDATE OF "
				+ NotesTable.NT_TITLE + ", " + NotesTable.NT_TEXT + " ON " + NotesTable.NAME
				+ " WHEN OLD." + NotesTable.NT_TITLE + " IS NOT NEW." + NotesTable.NT_TITLE
				+ " OR OLD." + NotesTable.NT_TEXT + " IS NOT NEW." + NotesTable.NT_TEXT
				+ " BEGIN INSERT INTO " + NAME + " (" + NA_DATE + ", " + NA_NOTE_ID + ", " + NA_TYPE + ", "
				+ NA_FORMAT + ", " + NA_SUBTYPE + ", " + NA_TITLE + ", " + NA_TAB + ", " + NA_TEXT + ") VALUES (OLD."
				+ NotesTable.NT_DATE_MODIFY + ", OLD." + NotesTable.NT_ID + ", OLD." + NotesTable.NT_TYPE + ", OLD."
				+ NotesTable.NT_FORMAT + ", OLD." + NotesTable.NT_SUBTYPE + ", OLD." + NotesTable.NT_TITLE + ", OLD."
				+ NotesTable.NT_TAB + ", OLD." + NotesTable.NT_TEXT + "); END";
	}

	/** Important notifications not yet dealt with: id, text, type and date (epoch seconds). */
	public static class NotificationsTable {
		public static final String NAME = "NOTIFICATIONS";
		public static final String NTF_ID = "NTF_ID";                      // 0
		public static final String NTF_TEXT = "NTF_TEXT";                  // 1
		public static final String NTF_TYPE = "NTF_TYPE";                  // 2
		public static final String NTF_DATE = "NTF_DATE";                  // 3

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ NTF_ID + " INTEGER PRIMARY KEY, "
				+ NTF_TEXT + " TEXT NOT NULL DEFAULT '', "
				+ NTF_TYPE + " TEXT NOT NULL DEFAULT '', "
				+ NTF_DATE + " INTEGER NOT NULL DEFAULT 0)";

		/** The uri of the table, for AppInfo.queryCursor. */
		public static Uri getUri() {
			return tableUri(NAME);
		}
	}

	/** Elements the app has seen (users, channels, groups...), by id and type, with their content string. */
	public static class ElementsTable {
		public static final String NAME = "ELEMENTS";
		public static final String EL_ID = "EL_ID";                        // 0
		public static final String EL_TYPE = "EL_TYPE";                    // 1
		public static final String EL_TITLE = "EL_TITLE";                  // 2
		/** The element's parameters, "name=value" pairs as the server sends them. */
		public static final String EL_CONTENT = "EL_CONTENT";              // 3

		static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ EL_ID + " INTEGER NOT NULL, "
				+ EL_TYPE + " INTEGER NOT NULL, "
				+ EL_TITLE + " TEXT, "
				+ EL_CONTENT + " TEXT, "
				+ "PRIMARY KEY (" + EL_ID + ", " + EL_TYPE + "))";
	}

	/** Every table, in creation order. */
	public static final String[] TABLES = {
			MarksTable.NAME, FavoritesTable.NAME, HistoryTable.NAME, NotesTable.NAME,
			NotesArchiveTable.NAME, NotificationsTable.NAME, ElementsTable.NAME };

	/** The content-style uri of a table: content://AUTHORITY/NAME. */
	public static Uri tableUri(String table) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).build();
	}

	/** Opens the database and creates its tables on first use. */
	public static class Helper extends SQLiteOpenHelper {

		public Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(MarksTable.CREATE);
			db.execSQL(FavoritesTable.CREATE);
			db.execSQL(HistoryTable.CREATE);
			db.execSQL(NotesTable.CREATE);
			db.execSQL(NotesArchiveTable.CREATE);
			db.execSQL(NotesArchiveTable.CREATE_TRIGGER);
			db.execSQL(NotificationsTable.CREATE);
			db.execSQL(ElementsTable.CREATE);
		}

		/** The first version is the only one; a newer file is rebuilt from scratch. */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TRIGGER IF EXISTS NOTES_TO_ARCHIVE");
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}
}
