package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import account.AccountUtils;
import logging.ServerUrls;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ui.ActionDispatcher;
import util.StringUtils;

/**
 * The app's version in the market, as the server reports it: GET /app/version?package=NAME
 * answers {"version": "1.2.3"} ("" when the market has none). The last answer is kept in the
 * "updates" preferences; a new one is told to the app with message 166 (obj: the package,
 * arg2: 1 when the market has the app). The server is asked at most once a day on its own, the
 * first time the version is looked at.
 */
public class UpdateUtils {

	/** Preferences file that holds the last market version. */
	public static final String PREFS = "updates";

	private static final long ASK_INTERVAL = 24L * 60 * 60 * 1000;

	/**
	 * The market version last reported, or null when none is known; asks the server when it
	 * was not asked for a day.
	 */
	public static String getMarketVersion() {
		Context ctx = ApplicationCustom.getAppContext();
		if (ctx == null) {
			return null;
		}
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (System.currentTimeMillis() - prefs.getLong("asked_at", 0) > ASK_INTERVAL) {
			requestMarketVersion();
		}
		String version = prefs.getString("market_version", "");
		return version.length() > 0 ? version : null;
	}

	/**
	 * The given version when it is newer than the installed one, otherwise ""; without a version,
	 * the market version last reported is taken.
	 */
	public static String getNewerVersion(String version) {
		if (version == null || version.length() == 0) {
			Context ctx = ApplicationCustom.getAppContext();
			version = ctx == null ? "" : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("market_version", "");
		}
		if (version.length() == 0) {
			return "";
		}
		return compare(version, AccountUtils.getVersionNumber()) > 0 ? version : "";
	}

	/** Asks the server for the market version in the background. */
	public static void requestMarketVersion() {
		Context app = ApplicationCustom.getAppContext();
		if (app != null) {
			app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("asked_at", System.currentTimeMillis()).apply();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context ctx = ApplicationCustom.getAppContext();
				HttpURLConnection conn = null;
				try {
					String url = ServerUrls.resolve(UrlUtils.getBaseUrl() + "/app/version?package=" + URLEncoder.encode(ctx.getPackageName(), "UTF-8"));
					conn = (HttpURLConnection) new URL(url).openConnection();
					UserAgentHelper.applyUserAgent(conn);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Logger.closeConnection(conn);
						return;
					}
					String version = new JSONObject(StringUtils.readStream(conn.getInputStream())).optString("version", "");
					SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					boolean changed = !version.equals(prefs.getString("market_version", null));
					prefs.edit().putString("market_version", version).commit();
					if (changed) {
						ActionDispatcher.dispatch(166, 0, version.length() > 0 ? 1 : 0, ctx.getPackageName());
					}
				} catch (Exception e) {
					Logger.error("UPDATE", "market version not loaded", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "market-version").start();
	}

	/** Compares dotted version numbers part by part ("1.10" is after "1.9"); text parts count as 0. */
	static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? number(pa[i]) : 0;
			int y = i < pb.length ? number(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D.*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
