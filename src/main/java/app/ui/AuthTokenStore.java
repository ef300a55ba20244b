package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import contacts.ForumItem;
import logging.ServerUrls;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ui.ActionDispatcher;
import util.StringUtils;

/**
 * What the portal tells the app about itself, for feed mode and for users without an account:
 * a token for its web pages, its title, its home page (BrandInfo) and its forums. The server's
 * answer to GET /portal/info is kept in the "portal" preferences; while a screen that shows it
 * is active the store refreshes it and sends message 185 when it has changed.
 * <pre>{"token": "...", "title": "...",
 *  "brand": {"state": 0|1, "app_url": "...", "home_title": "...", "start_url": "..."},
 *  "forums": [{"kind": 4, "id": 7, "title": "...", ...}]}</pre>
 */
public class AuthTokenStore {

	/** Preferences file that holds the portal's last answer. */
	public static final String PREFS = "portal";

	/** The portal's home page: state 1 opens its start page, 0 shows the app's links. */
	public static class BrandInfo {

		private final int state;
		private final String appUrl;
		private final String homeTitle;
		private final String startUrl;

		BrandInfo(JSONObject json) {
			state = json.optInt("state", -1);
			appUrl = json.optString("app_url", "");
			homeTitle = json.optString("home_title", "");
			startUrl = json.optString("start_url", "");
		}

		public int getState() {
			return state;
		}

		/** The address of the portal's logo. */
		public String getAppUrl() {
			return appUrl;
		}

		public String getHomeTitle() {
			return homeTitle;
		}

		public String getStartUrl() {
			return startUrl;
		}
	}

	private static JSONObject info = null;
	private static boolean refreshing = false;

	/** Reads the portal's last answer from the preferences; again only when forced. */
	public static synchronized void load(boolean force) {
		if (info != null && !force) {
			return;
		}
		Context ctx = ApplicationCustom.getAppContext();
		String text = ctx == null ? "" : prefs(ctx).getString("info", "");
		try {
			info = new JSONObject(text.length() > 0 ? text : "{}");
		} catch (Exception e) {
			Logger.logException(e);
			info = new JSONObject();
		}
	}

	/** The portal's token for its web pages, or null when it gave none. */
	public static String getToken() {
		String token = loaded().optString("token", "");
		return token.length() > 0 ? token : null;
	}

	/** The portal's title, or "". */
	public static String getTitle() {
		return loaded().optString("title", "");
	}

	/** The portal's home page, or null when it describes none. */
	public static BrandInfo getBrandInfo() {
		JSONObject brand = loaded().optJSONObject("brand");
		return brand == null ? null : new BrandInfo(brand);
	}

	/** The portal's forums, in the order it gives them. */
	public static ArrayList<ForumItem> getForumItems() {
		ArrayList<ForumItem> items = new ArrayList<ForumItem>();
		JSONArray forums = loaded().optJSONArray("forums");
		for (int i = 0; forums != null && i < forums.length(); i++) {
			JSONObject forum = forums.optJSONObject(i);
			if (forum != null) {
				items.add(new ForumItem(forum));
			}
		}
		return items;
	}

	/**
	 * Called with true when a screen showing the portal's data becomes active: the data are
	 * fetched again in the background (one fetch at a time).
	 */
	public static void setActive(boolean active) {
		synchronized (AuthTokenStore.class) {
			if (!active || refreshing) {
				return;
			}
			refreshing = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					refresh();
				} finally {
					synchronized (AuthTokenStore.class) {
						refreshing = false;
					}
				}
			}
		}, "portal-info").start();
	}

	private static void refresh() {
		String url = ServerUrls.resolve(UrlUtils.getBaseUrl() + "/portal/info");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			UserAgentHelper.applyUserAgent(conn);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.warn("PORTAL", "info not loaded, code " + conn.getResponseCode());
				Logger.closeConnection(conn);
				return;
			}
			String text = StringUtils.readStream(conn.getInputStream());
			new JSONObject(text);
			Context ctx = ApplicationCustom.getAppContext();
			boolean changed;
			synchronized (AuthTokenStore.class) {
				changed = !text.equals(prefs(ctx).getString("info", ""));
				prefs(ctx).edit().putString("info", text).apply();
				info = null;
			}
			if (changed) {
				ActionDispatcher.dispatch(185);
			}
		} catch (Exception e) {
			Logger.error("PORTAL", "info not loaded from " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static synchronized JSONObject loaded() {
		load(false);
		return info;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
