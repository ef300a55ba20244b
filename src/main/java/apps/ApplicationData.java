package apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;

import app.ui.AppLog;
import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ui.ActionDispatcher;
import logging.ElementSync;

/**
 * The services (web applications) the user has, kept in the "applications" preferences as a
 * JSON list and fetched again from the server once each run. When the fetched list arrives,
 * message 3 tells the screens that show it.
 */
public class ApplicationData {

	/** Preferences file of the services. */
	public static final String PREFS = "applications";

	/** The element type of the entry that opens the services catalogue. */
	public static final int CATALOGUE = -3;

	private static HashSet<Object> applications = null;
	/** The session the services were fetched in: another session (a new sign-in) fetches them again. */
	private static String fetchedSession = null;

	/** A service of the user: the type and id of its element and what it opens. */
	public static class ApplicationItem {

		/** The type of the service's element (-3 for the catalogue entry). */
		public int elementId;
		/** The id of the service's element. */
		public int forumId;
		public String title = "";
		public String startUrl = "";
		/** Addresses, comma-separated, that the service opens inside itself. */
		public String ownUrls = "";
		/** Higher comes first. */
		public int priority = 0;
		/** The user's order, lower comes first. */
		public int sortPosition = 0;
		/** The service's element, null for the catalogue entry. */
		public Element forum = null;
		/** What opening the entry does instead of loading startUrl, null for a plain service. */
		public BaseActivity.LaunchAction action = null;

		public ApplicationItem(int elementId, int forumId) {
			this.elementId = elementId;
			this.forumId = forumId;
			if (elementId >= 0 && forumId >= 0) {
				forum = ElementFactory.getElement(forumId, elementId);
			}
		}

		/**
		 * A service as the server and the preferences hold it: {"type", "id", "title",
		 * "start_url", "own_urls", "priority", "position"}.
		 */
		public ApplicationItem(JSONObject json) {
			this(json.optInt("type", -1), json.optInt("id", -1));
			title = json.optString("title", "");
			startUrl = json.optString("start_url", "");
			ownUrls = json.optString("own_urls", "");
			priority = json.optInt("priority", 0);
			sortPosition = json.optInt("position", 0);
		}

		JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("type", elementId);
			json.put("id", forumId);
			json.put("title", title);
			json.put("start_url", startUrl);
			json.put("own_urls", ownUrls);
			json.put("priority", priority);
			json.put("position", sortPosition);
			return json;
		}

		/** What items of equal priority and position are ordered by: the title. */
		public String getSortKey() {
			return title == null ? "" : title;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ApplicationItem && ((ApplicationItem) o).elementId == elementId && ((ApplicationItem) o).forumId == forumId;
		}

		@Override
		public int hashCode() {
			return elementId * 31 + forumId;
		}

		@Override
		public String toString() {
			return String.format("ApplicationItem %d:%d '%s' start=%s", elementId, forumId, title, startUrl);
		}
	}

	/** The user's services; the first call of a run (or of a session) also fetches them from the server. */
	public static synchronized HashSet<Object> getApplications() {
		if (applications == null) {
			applications = new HashSet<Object>();
			try {
				JSONArray list = new JSONArray(prefs().getString("list", "[]"));
				for (int i = 0; i < list.length(); i++) {
					applications.add(new ApplicationItem(list.getJSONObject(i)));
				}
			} catch (Exception e) {
				AppLog.error("APPS", "saved services not read", e);
			}
		}
		if (!String.valueOf(Logger.getTokenValue()).equals(fetchedSession)) {
			fetchedSession = String.valueOf(Logger.getTokenValue());
			fetch();
		}
		return applications;
	}

	/** Keeps the services of the list (its other entries are skipped) as the user's services. */
	public static synchronized void saveApplications(List<Object> list) {
		HashSet<Object> items = new HashSet<Object>();
		for (Object o : list) {
			if (o instanceof ApplicationItem) {
				items.add(o);
			}
		}
		applications = items;
		save();
	}

	/** Keeps the list's order of services as the user's order. */
	public static synchronized void saveOrder(List<Object> list) {
		int position = 0;
		for (Object o : list) {
			if (o instanceof ApplicationItem) {
				((ApplicationItem) o).sortPosition = position++;
			}
		}
		save();
	}

	/** Drops a service from the user's services. */
	public static synchronized void removeApplication(ApplicationItem item) {
		if (applications != null) {
			applications.remove(item);
			save();
		}
	}

	/** The service of this element, null when the user hasn't it. */
	public static synchronized ApplicationItem find(Element e) {
		if (e == null) {
			return null;
		}
		for (Object o : getApplications()) {
			ApplicationItem item = (ApplicationItem) o;
			if (item.elementId == e.getType() && item.forumId == e.getId()) {
				return item;
			}
		}
		return null;
	}

	/** Adds the service of this element, named by it, unless the user has it already. */
	public static synchronized void addApplication(Element e) {
		if (e != null && find(e) == null) {
			ApplicationItem item = new ApplicationItem(e.getType(), e.getId());
			item.title = e.getName();
			item.startUrl = e.getString("app_url", "");
			item.sortPosition = applications.size();
			applications.add(item);
			save();
		}
	}

	/** Drops the service of this element. */
	public static synchronized void removeApplication(Element e) {
		ApplicationItem item = find(e);
		if (item != null) {
			removeApplication(item);
		}
	}

	private static void save() {
		JSONArray list = new JSONArray();
		try {
			for (Object o : applications) {
				list.put(((ApplicationItem) o).toJson());
			}
		} catch (Exception e) {
			AppLog.error("APPS", "services not saved", e);
			return;
		}
		prefs().edit().putString("list", list.toString()).apply();
	}

	/** GET /services answers {"services": [service, ...]}; the answer replaces the saved list. */
	private static void fetch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject answer = ElementRequests.request("GET", "/services", null);
					JSONArray list = answer.optJSONArray("services");
					if (list == null) {
						return;
					}
					synchronized (ApplicationData.class) {
						HashSet<Object> items = new HashSet<Object>();
						for (int i = 0; i < list.length(); i++) {
							items.add(new ApplicationItem(list.getJSONObject(i)));
						}
						applications = items;
						save();
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ActionDispatcher.dispatch(ElementSync.MESSAGE_CHANGED);
						}
					});
				} catch (Exception e) {
					AppLog.error("APPS", "services not fetched", e);
				}
			}
		}).start();
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
