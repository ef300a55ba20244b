package store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.AppLog;
import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import logging.ConstantsHelper;
import logging.CurrentUser;
import permissions.ApplicationPermissions;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ui.ActionDispatcher;

/**
 * The user's channels and forums as the server lists them, with their unread counts and order,
 * and which of them the user pinned (kept in the "forums_pinned" preferences). A load from the
 * server ends with message 96 (forums changed) and message 66 with arg1 FORUM_LIST.
 */
public class ApplicationStore {

	/** The message sent when the forums were loaded or changed. */
	public static final int MESSAGE_FORUMS = 96;

	/** The user's channels and forums, in the server's order. */
	public static final ArrayList<Element> forums = new ArrayList<Element>();

	/** Unread messages of each forum. */
	public static final HashMap<Element, Integer> unreadCounts = new HashMap<Element, Integer>();

	private static final HashMap<Element, OrderEntry> order = new HashMap<Element, OrderEntry>();
	private static boolean loaded = false;
	private static boolean loading = false;
	/** A load was asked for while one ran. */
	private static boolean loadAgain = false;
	/** The session the forums were loaded in: another session (a new sign-in) loads them again. */
	private static String loadedSession = null;

	/** The message a join or leave of a channel ends with (ForumsFragment.EntryActionTask). */
	private static final int MESSAGE_ENTRY_DONE = 155;

	static {
		// A join or leave changes the user's channels: they are loaded again.
		ActionDispatcher.register(MESSAGE_ENTRY_DONE, new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	/** Where the server places a forum: a higher position comes first. */
	public static class OrderEntry {

		public final int position;

		public OrderEntry(int position) {
			this.position = position;
		}
	}

	/** Unread messages of the forum. */
	public static int getUnreadCount(Element forum) {
		synchronized (unreadCounts) {
			Integer count = unreadCounts.get(forum);
			return count == null ? 0 : count.intValue();
		}
	}

	/** Unread messages of the element, and of the elements under it when withChildren. */
	public static int getUnreadCount(Element element, boolean withChildren) {
		if (element == null) {
			return 0;
		}
		int count = getUnreadCount(element);
		if (withChildren) {
			for (Element child : element.getChildren().getElements()) {
				count += getUnreadCount(child);
			}
		}
		return count;
	}

	/** New forum messages of the element, and of the elements under it when withChildren. */
	public static int getForumCount(Element element, boolean withChildren) {
		if (element == null) {
			return 0;
		}
		int count = element.countByKind(Element.COUNTER_FORUM);
		if (withChildren) {
			for (Element child : element.getChildren().getElements()) {
				count += child.countByKind(Element.COUNTER_FORUM);
			}
		}
		return count;
	}

	/** The forum's place in the server's order (position 0 when the server gave none). */
	public static OrderEntry getOrderEntry(Element forum) {
		synchronized (order) {
			OrderEntry entry = order.get(forum);
			return entry == null ? new OrderEntry(0) : entry;
		}
	}

	public static boolean isPinned(Element forum) {
		return forum != null && prefs().getBoolean(Element.toRef(forum), false);
	}

	public static void setPinned(Element forum, boolean pinned) {
		if (forum != null) {
			prefs().edit().putBoolean(Element.toRef(forum), pinned).apply();
		}
	}

	/** Loads the forums when that was never done in this run or in this session. */
	public static void ensureLoaded() {
		if (!loaded || !String.valueOf(Logger.getTokenValue()).equals(loadedSession)) {
			load();
		}
	}

	/**
	 * Loads the forums in the background: GET /forums answers {"forums": [forum, ...]}, each an
	 * element as Element.parse reads it plus "unread", "position" and "subscribed" (with "notify").
	 * The signed-in user is loaded again too (GET /element), whose children are the channels the
	 * user has joined. A load asked for while one runs follows it.
	 */
	public static void load() {
		synchronized (forums) {
			if (loading) {
				// the answer on its way may be older than what asks now: load once more after it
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
				try {
					JSONObject answer = ElementRequests.request("GET", "/forums", null);
					if (answer.optString("error", "").length() > 0) {
						throw new Exception(answer.optString("error"));
					}
					Element me = CurrentUser.getCurrent();
					if (me != null) {
						JSONObject user = ElementRequests.request("GET", "/element", ElementRequests.params("type", me.getType(), "id", me.getId()));
						if (user.optString("error", "").length() == 0) {
							me.parse(user);
						}
					}
					JSONArray list = answer.optJSONArray("forums");
					ArrayList<Element> fresh = new ArrayList<Element>();
					HashMap<Element, Boolean> subscribed = new HashMap<Element, Boolean>();
					for (int i = 0; list != null && i < list.length(); i++) {
						JSONObject json = list.getJSONObject(i);
						Element forum = ElementFactory.fromJson(json);
						if (forum == null) {
							continue;
						}
						fresh.add(forum);
						synchronized (unreadCounts) {
							unreadCounts.put(forum, json.optInt("unread", 0));
						}
						synchronized (order) {
							order.put(forum, new OrderEntry(json.optInt("position", 0)));
						}
						if (json.optBoolean("subscribed", false)) {
							subscribed.put(forum, json.optBoolean("notify", true));
						}
					}
					synchronized (forums) {
						forums.clear();
						forums.addAll(fresh);
						loaded = true;
						loadedSession = session;
					}
					ApplicationPermissions.setSubscriptions(subscribed);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ActionDispatcher.dispatch(MESSAGE_FORUMS);
							ActionDispatcher.dispatch(66, ConstantsHelper.FORUM_LIST, 0, null);
						}
					});
				} catch (Exception e) {
					AppLog.error("FORUMS", "forums not loaded", e);
				} finally {
					boolean again;
					synchronized (forums) {
						loading = false;
						again = loadAgain;
					}
					if (again) {
						load();
					}
				}
			}
		}).start();
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("forums_pinned", Context.MODE_PRIVATE);
	}
}
