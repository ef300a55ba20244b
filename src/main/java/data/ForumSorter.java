package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;

import app.forum.adapter.ForumListAdapter;
import contacts.Element;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The user's own order of the forum list, kept in the "forums_order" preferences: each forum's
 * key and its position. List entries are elements, bare or in a ForumListAdapter.ItemWrapper.
 */
public class ForumSorter {

	/** Orders entries by their saved position; entries that aren't elements go last. */
	public static class PositionComparator implements Comparator<Object> {

		private final SharedPreferences prefs = prefs();

		@Override
		public int compare(Object lhs, Object rhs) {
			return Integer.compare(positionOf(lhs), positionOf(rhs));
		}

		private int positionOf(Object o) {
			Element e = elementOf(o);
			return e == null ? Integer.MAX_VALUE : prefs.getInt(Element.toRef(e), Integer.MAX_VALUE - 1);
		}
	}

	/**
	 * Saves the list's order as the user's order, once the change to the list now being made on
	 * the main thread is applied: the save runs after it (a moved forum keeps its new place).
	 */
	public static void savePositions(final ArrayList<Object> items) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				save(items);
			}
		});
	}

	private static void save(ArrayList<Object> items) {
		SharedPreferences.Editor editor = prefs().edit().clear();
		int position = 0;
		for (Object o : items) {
			Element e = elementOf(o);
			if (e != null) {
				editor.putInt(Element.toRef(e), position++);
			}
		}
		editor.apply();
	}

	/** Gives the forums of the list that have no saved position one after the others, in list order. */
	public static void prepare(ArrayList<Object> items) {
		SharedPreferences prefs = prefs();
		int next = 0;
		for (Object value : prefs.getAll().values()) {
			if (value instanceof Integer) {
				next = Math.max(next, (Integer) value + 1);
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		for (Object o : items) {
			Element e = elementOf(o);
			if (e != null && !prefs.contains(Element.toRef(e))) {
				editor.putInt(Element.toRef(e), next++);
			}
		}
		editor.apply();
	}

	static Element elementOf(Object o) {
		if (o instanceof ForumListAdapter.ItemWrapper) {
			o = ((ForumListAdapter.ItemWrapper) o).data;
		}
		return o instanceof Element ? (Element) o : null;
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("forums_order", Context.MODE_PRIVATE);
	}
}
