package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The last search queries, one list per kind of search (the tag: "elements_search",
 * "messages_search", ...), newest first, kept in the "search_history" preferences as lines.
 */
public class SearchHistory {

	/** Preferences file of the history. */
	public static final String PREFS = "search_history";

	/** How many queries a list keeps. */
	public static final int MAX_QUERIES = 20;

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Adds the tag's queries, newest first, to the list: at most limit of them, all for 0. */
	public static void load(String tag, ArrayList<String> list, int limit) {
		String stored = prefs().getString(tag, "");
		if (stored.length() == 0) {
			return;
		}
		int n = 0;
		for (String query : stored.split("\n")) {
			if (limit > 0 && n >= limit) {
				break;
			}
			list.add(query);
			n++;
		}
	}

	/**
	 * Puts the query on top of the tag's list; an earlier equal query moves up instead of being
	 * repeated, and the oldest drop off past MAX_QUERIES. Blank queries are not kept.
	 */
	public static void saveQuery(String tag, String query) {
		String q = query == null ? "" : query.replace('\n', ' ').trim();
		if (q.length() == 0) {
			return;
		}
		ArrayList<String> old = new ArrayList<String>();
		load(tag, old, 0);
		StringBuilder sb = new StringBuilder(q);
		int n = 1;
		for (String item : old) {
			if (n >= MAX_QUERIES) {
				break;
			}
			if (!item.equals(q)) {
				sb.append('\n').append(item);
				n++;
			}
		}
		prefs().edit().putString(tag, sb.toString()).apply();
	}
}
