package app.store;

import android.content.ContentValues;

import core.AppInfo;
import core.DbContract.FavoritesTable;
import favorites.FavoriteStore;

/**
 * The favourites state of a message, asked by the code of its favourites list (123: the list
 * of messages with a user, "msgs_with_user") and the message key (ser, num). The state lives in
 * the favourites table that FavoriteStore keeps.
 */
public class AccessChecker {

	/** The code of the favourites list of messages with a user. */
	public static final int USER_MESSAGES = 123;

	/** The name of the favourites list with this code, or null for an unknown code. */
	private static String listOf(int listCode) {
		return listCode == USER_MESSAGES ? FavoriteStore.LIST_USER_MESSAGES : null;
	}

	/**
	 * True when the message (ser, num) can carry favourites and marks in the list: the code is
	 * known and the key names a message.
	 */
	public static boolean canAccess(int listCode, int ser, int num) {
		String list = listOf(listCode);
		return list != null && new FavoriteStore.MarkLinkInfo(ser, num, list).isValid();
	}

	/** True when the message (ser, num) is kept, active, in the favourites list. */
	public static boolean isMessageFavorite(int listCode, int ser, int num) {
		if (!canAccess(listCode, ser, num)) {
			return false;
		}
		FavoriteStore.FavoriteInfo info = FavoriteStore.find(new FavoriteStore.MarkLinkInfo(ser, num, listOf(listCode)));
		return info != null && info.active;
	}

	/** Sets the favourites state of the message (ser, num) in the list: 1 active, 0 not. */
	public static void update(int listCode, int ser, int num, int state) {
		if (!canAccess(listCode, ser, num)) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(FavoritesTable.FAV_ACTIVE, state);
		AppInfo.getDatabase().update(FavoritesTable.NAME, cv, FavoritesTable.FAV_LIST + " = ? AND " + FavoritesTable.FAV_MSG_SER
				+ " = ? AND " + FavoritesTable.FAV_MSG_NUM + " = ?", new String[] { listOf(listCode), String.valueOf(ser), String.valueOf(num) });
	}
}
