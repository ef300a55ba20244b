package store;

import android.database.Cursor;

import org.json.JSONObject;

import app.ui.AppLog;
import contacts.Element;
import contacts.ElementRequests;
import core.AppInfo;
import core.DbContract.FavoritesTable;
import ui.ActionDispatcher;

/**
 * What the user has marked in channel feeds: which feed messages are kept in the favourites,
 * and reading a whole feed at once.
 */
public class FeedMarkRepository {

	/**
	 * Marks every message of the feed read: the server is told (POST /forums/read with the
	 * element's type and id) and, once it agrees, the feed's unread count drops to 0 and the
	 * forum lists are refreshed (message ApplicationStore.MESSAGE_FORUMS).
	 */
	public static void markAllRead(final Element forum) {
		if (forum == null) {
			return;
		}
		ElementRequests.send("/forums/read", ElementRequests.params("type", forum.getType(), "id", forum.getId()), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				if (answer == null) {
					AppLog.warn("FMR", "not marked read: " + error);
					return;
				}
				synchronized (ApplicationStore.unreadCounts) {
					ApplicationStore.unreadCounts.put(forum, 0);
				}
				ActionDispatcher.dispatch(ApplicationStore.MESSAGE_FORUMS);
			}
		});
	}

	/** True when the message (ser, num) of the feed of the element (type, id) is kept in the favourites. */
	public static boolean isFavorite(int elementType, int elementId, int ser, int num) {
		Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + FavoritesTable.NAME + " WHERE " + FavoritesTable.FAV_LIST
				+ " = ? AND " + FavoritesTable.FAV_ELEMENT_TYPE + " = ? AND " + FavoritesTable.FAV_ELEMENT_ID + " = ? AND "
				+ FavoritesTable.FAV_MSG_SER + " = ? AND " + FavoritesTable.FAV_MSG_NUM + " = ? AND "
				+ FavoritesTable.FAV_ACTIVE + " = 1", "feed_msgs", String.valueOf(elementType),
				String.valueOf(elementId), String.valueOf(ser), String.valueOf(num));
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}
}
