package core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Facts about the installed application, and access to its database (see DbContract).
 */
public class AppInfo {

	private static DbContract.Helper helper = null;

	/** The version name of the installed package, or "" when it can't be read. */
	public static String getVersion() {
		Context ctx = ApplicationCustom.getAppContext();
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** The app's database, opened (and created) on first use. */
	public static synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			helper = new DbContract.Helper(ApplicationCustom.getAppContext());
		}
		return helper.getWritableDatabase();
	}

	/** Runs a select and returns its rows; the caller closes the cursor. */
	public static Cursor query(String sql) {
		return getDatabase().rawQuery(sql, null);
	}

	/** Runs a select with its values given as "?" parameters; the caller closes the cursor. */
	public static Cursor query(String sql, String... args) {
		return getDatabase().rawQuery(sql, args);
	}

	/**
	 * Every row of the table that a DbContract table uri names (content://AUTHORITY/TABLE), the
	 * newest first; the caller closes the cursor.
	 */
	public static Cursor queryCursor(Uri tableUri) {
		String table = tableUri.getLastPathSegment();
		return getDatabase().query(table, null, null, null, null, null, "rowid DESC");
	}

	/** Deletes every row of every table; the schema stays. */
	public static void clearDatabase() {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for (String table : DbContract.TABLES) {
				db.delete(table, null, null);
			}
			db.delete("sqlite_sequence", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The elements table (DbContract.ElementsTable), read by element id and type. */
	public static class Lookup {

		/** The element's row, column name to value; empty when the element isn't stored. */
		public static Bundle get(int id, int type) {
			Bundle row = new Bundle();
			Cursor c = getDatabase().query(DbContract.ElementsTable.NAME, null,
					DbContract.ElementsTable.EL_ID + " = ? AND " + DbContract.ElementsTable.EL_TYPE + " = ?",
					new String[] { String.valueOf(id), String.valueOf(type) }, null, null, null);
			try {
				if (c.moveToFirst()) {
					for (int i = 0; i < c.getColumnCount(); i++) {
						row.putString(c.getColumnName(i), c.getString(i));
					}
				}
			} finally {
				c.close();
			}
			return row;
		}

		/** Stores (or replaces) the element's title and content. */
		public static void put(int id, int type, String title, String content) {
			ContentValues cv = new ContentValues();
			cv.put(DbContract.ElementsTable.EL_ID, id);
			cv.put(DbContract.ElementsTable.EL_TYPE, type);
			cv.put(DbContract.ElementsTable.EL_TITLE, title);
			cv.put(DbContract.ElementsTable.EL_CONTENT, content);
			getDatabase().insertWithOnConflict(DbContract.ElementsTable.NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
