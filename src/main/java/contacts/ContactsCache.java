package contacts;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.AppLog;
import app.ui.Logger;
import ui.ActionDispatcher;

/**
 * The user's contacts as the server last sent them: the contact groups in the user's order,
 * each with its users. They are loaded once, and again after each change; every load ends with
 * message 1 (catalogs loaded) carrying the loaded types, {-1}; a new session loads them again.
 */
public class ContactsCache {

	/** The message sent when a load ends; its obj is an int[] of the element types loaded. */
	public static final int MESSAGE_LOADED = 1;

	private static final ArrayList<Element> order = new ArrayList<Element>();
	private static boolean loaded = false;
	private static boolean loading = false;
	/** A load was asked for while one ran. */
	private static boolean loadAgain = false;
	/** The session the groups were loaded in: another session (a new sign-in) loads them again. */
	private static String loadedSession = null;

	private final ArrayList<Element> groups = new ArrayList<Element>();

	/** Takes the groups as they stand now; loads them from the server when that was never done. */
	public void invalidate(String comment) {
		AppLog.debug("CONTACTS", "invalidate " + comment);
		synchronized (order) {
			groups.clear();
			groups.addAll(order);
		}
		if (!loaded || !String.valueOf(Logger.getTokenValue()).equals(loadedSession)) {
			reload();
		}
	}

	/** The groups taken by the last invalidate, in the user's order. */
	public ArrayList<Element> getGroups() {
		return new ArrayList<Element>(groups);
	}

	/**
	 * Loads the contacts from the server in the background: GET /contacts answers
	 * {"groups": [group, ...], "users": [user, ...]}, each an element as Element.parse reads it.
	 * Groups missing from the answer are marked deleted. A load asked for while one runs follows it.
	 */
	public static void reload() {
		synchronized (order) {
			if (loading) {
				// the answer on its way may be older than the change that asks now: load once more after it
				loadAgain = true;
				return;
			}
			loading = true;
			loadAgain = false;
		}
		final String session = String.valueOf(Logger.getTokenValue());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Element> fresh = null;
				try {
					JSONObject answer = ElementRequests.request("GET", "/contacts", null);
					if (answer.optString("error", "").length() > 0) {
						throw new Exception(answer.optString("error"));
					}
					JSONArray users = answer.optJSONArray("users");
					for (int i = 0; users != null && i < users.length(); i++) {
						ElementFactory.fromJson(users.optJSONObject(i));
					}
					fresh = new ArrayList<Element>();
					JSONArray list = answer.optJSONArray("groups");
					for (int i = 0; list != null && i < list.length(); i++) {
						Element group = ElementFactory.fromJson(list.optJSONObject(i));
						if (group != null) {
							group.setDeleted(false);
							fresh.add(group);
						}
					}
					for (Element e : ElementFactory.getGroupList(-1).getElements()) {
						if (!fresh.contains(e)) {
							e.setDeleted(true);
						}
					}
				} catch (Exception e) {
					AppLog.error("CONTACTS", "contacts not loaded", e);
				}
				boolean again;
				synchronized (order) {
					if (fresh != null) {
						order.clear();
						order.addAll(fresh);
						loaded = true;
						loadedSession = session;
					}
					loading = false;
					again = loadAgain;
				}
				if (again) {
					reload();
				}
				final boolean ok = fresh != null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ActionDispatcher.dispatch(MESSAGE_LOADED, 0, 0, ok ? new int[] { -1 } : new int[0]);
					}
				});
			}
		}).start();
	}
}
