package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import account.AccountUtils;
import contacts.ContactsCache;
import contacts.Element;
import contacts.ElementRequests;
import store.ApplicationStore;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The app's logging front, its session with the server and a few app-wide switches.
 * Every log line goes through AppLog (logcat and the log file). The session token is kept in the
 * "session" preferences, restored at start-up and again on a reconnect; without one, the app signs
 * in with the account it saved. The switches come from the INI (ConfigReader).
 */
public class Logger {

	/** Preferences file that holds the session. */
	public static final String PREFS = "session";

	private static String token = null;

	/** The element whose screen is open, named in log reports; null when none is. */
	private static String elementContext = null;

	/** Restores the session saved by an earlier run; without one, signs in with the saved account. */
	public static void init() {
		Context ctx = ApplicationCustom.getAppContext();
		token = (ctx == null) ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
		AppLog.debug("LOGGER", String.format("session restored isActive=%s", isActive()));
		if (ctx != null && !isActive()) {
			signIn(ctx);
		}
	}

	/**
	 * Signs in the background with the account saved with the sign-in flag on, when it has a login
	 * and a password: POST /local/login answers the user's id, the session token and the name, which
	 * are kept as AccountUtils.saveAccount keeps them; then the contacts and the forums load in that
	 * session. A refused sign-in is logged and leaves no session.
	 */
	private static void signIn(final Context ctx) {
		SharedPreferences account = ctx.getSharedPreferences(AccountUtils.PREFS, Context.MODE_PRIVATE);
		final String login = account.getString("login", "");
		final String password = account.getString("password", "");
		if (!account.getBoolean("sign_in", false) || login.length() == 0 || password.length() == 0) {
			return;
		}
		ElementRequests.send("/local/login", ElementRequests.params("login", login, "password", password), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				if (answer == null) {
					AppLog.warn("LOGGER", String.format("sign-in of '%s' refused: %s", login, error));
					return;
				}
				AccountUtils.saveAccount(ctx, true, login, password, answer.optInt("user_id"), answer.optString("token"), answer.optString("name"));
				ContactsCache.reload();
				ApplicationStore.load();
			}
		});
	}

	/** True while a session token is held. */
	public static boolean isActive() {
		return token != null && token.length() > 0;
	}

	/** Drops the session held in memory and restores it again from the preferences, or signs in anew. */
	public static void reconnect() {
		token = null;
		init();
	}

	/** The session token sent to the server and to its web pages, or null without a session. */
	public static String getTokenValue() {
		return isActive() ? token : null;
	}

	/** Logs a debug line under a tag. */
	public static void debug(String tag, String text) {
		AppLog.debug(tag, text);
	}

	/** Logs what an object is (its class and text), or that it is null. */
	public static void debug(Object object) {
		AppLog.debug("OBJ", object == null ? "null" : object.getClass().getSimpleName() + " " + object);
	}

	/** Logs an informational line under a tag. */
	public static void info(String tag, String text) {
		AppLog.info(tag, text);
	}

	/** Logs a warning under a tag. */
	public static void warn(String tag, String text) {
		AppLog.warn(tag, text);
	}

	/** Logs an error under a tag. */
	public static void error(String tag, String text) {
		AppLog.error(tag, text, null);
	}

	/** Logs an error under a tag with the exception that caused it. */
	public static void error(String tag, String text, Throwable e) {
		AppLog.error(tag, text, e);
	}

	/** Logs an exception with its stack trace. */
	public static void logException(Throwable e) {
		AppLog.error("EXCEPTION", String.valueOf(e), e);
	}

	/** Logs that an object the code expected was null: which object and where. */
	public static void logNullObject(String objectName, String where) {
		AppLog.warn("NULL", String.format("%s is null in %s", objectName, where));
	}

	/**
	 * Ends a request that failed: logs the status the server gave (and the start of its error
	 * body, when there is one) and disconnects.
	 */
	public static void closeConnection(HttpURLConnection conn) {
		if (conn == null) {
			return;
		}
		try {
			String body = "";
			if (conn.getErrorStream() != null) {
				byte[] buffer = new byte[512];
				int n = conn.getErrorStream().read(buffer);
				body = n > 0 ? new String(buffer, 0, n, "UTF-8") : "";
			}
			AppLog.warn("HTTP", String.format("%s %d %s %s", conn.getURL(), conn.getResponseCode(), conn.getResponseMessage(), body));
		} catch (Exception e) {
			AppLog.warn("HTTP", conn.getURL() + " " + e);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Times a stretch of code: called with 0 at its start it returns the current time; called at
	 * its end with that time it logs how long the stretch took and returns the current time again.
	 */
	public static long logTiming(String label, long start) {
		long now = System.currentTimeMillis();
		if (start > 0) {
			AppLog.debug("TIMING", String.format("%s %d ms", label, now - start));
		}
		return now;
	}

	/** True when the device runs this Android API level or a later one. */
	public static boolean isSdkAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * True when the app runs in feed mode (INI "feed_mode"): its forums and home page come from the
	 * portal's feed kept in AuthTokenStore instead of the user's own subscriptions.
	 */
	public static boolean isFeedMode() {
		return ConfigReader.getFlag("feed_mode");
	}

	/** True in the simple mode of the INI ("simple_mode"): lists show no statuses, alarms or menus. */
	public static boolean isSimpleMode() {
		return ConfigReader.getFlag("simple_mode");
	}

	/** True when the INI hides whether a listed contact is in the user's contacts ("hide_contact_status"). */
	public static boolean isContactStatusHidden() {
		return ConfigReader.getFlag("hide_contact_status");
	}

	/** True when the INI turns on the developer's extras ("debug"). */
	public static boolean isDebugEnabled() {
		return ConfigReader.getFlag("debug");
	}

	/** Remembers the element whose screen is open, so that log reports can name it. */
	public static void setElementContext(Element element) {
		elementContext = element == null ? null : Element.buildKey(element.getType(), element.getId());
		AppLog.debug("LOGGER", "element context " + elementContext);
	}

	/** The key of the element whose screen is open, or null. */
	public static String getElementContext() {
		return elementContext;
	}

	/**
	 * A time stored by the server or the marks tables, in milliseconds: a value below 10^11 is
	 * taken as seconds since 1970 (as milliseconds it would be a moment of 1973).
	 */
	public static long toMillis(long time) {
		return time < 100000000000L ? time * 1000 : time;
	}

	/**
	 * An address of a file the server gave, made absolute: a path starting with "/" is taken on
	 * the server (UrlUtils.getBaseUrl()), "//host/..." gets https, and one without a scheme gets
	 * http.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.startsWith("//")) {
			return "https:" + url;
		}
		if (url.startsWith("/")) {
			return UrlUtils.getBaseUrl() + url;
		}
		if (!url.contains("://")) {
			return "http://" + url;
		}
		return url;
	}

	/** A list row's stable id for a message: its chat id in the high half, its message id in the low. */
	public static long makeItemId(int chatId, int msgId) {
		return ((long) chatId << 32) | (msgId & 0xffffffffL);
	}

	/**
	 * The key of an element, a message or a mark: a pair of two numbers, written as the string
	 * "first:second" (for an element "type:id", for a message "chat:message", for a mark
	 * "owner:element"). Fields: {@code first} and {@code second}, nothing else.
	 * The string form is made by {@code Element.buildKey(int, int)} and read back by
	 * {@code Element.parseKey(String)}; {@code Element.toRef(Element)} gives an element's key and
	 * {@code Element.isValidKey(MessageKey)} tells a key that names something. toString() gives
	 * the same string as buildKey. A key used as a map key compares by both numbers.
	 */
	public static class MessageKey {

		/** The first number: the element type, the chat or the owner. */
		public int first;
		/** The second number: the element id, the message or the element owned. */
		public int second;

		public MessageKey(int first, int second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MessageKey)) {
				return false;
			}
			MessageKey k = (MessageKey) o;
			return k.first == first && k.second == second;
		}

		@Override
		public int hashCode() {
			return first * 31 + second;
		}

		/** The key's string, as Element.buildKey writes it. */
		@Override
		public String toString() {
			return Element.buildKey(first, second);
		}

		/** A set of keys, asked by both numbers. */
		public static class MessageKeySet extends java.util.HashSet<MessageKey> {

			/** True when the key of these two numbers is in the set. */
			public boolean contains(int first, int second) {
				return contains(new MessageKey(first, second));
			}
		}
	}

	/**
	 * The message a view stands for (a quoted message's header, for instance), set as the view's
	 * tag: the chat (owner) and message ids and the message's date.
	 */
	public static class MessageRef {

		public final int ownerId;
		public final int messageId;
		public final int date;

		public MessageRef(int ownerId, int messageId, int date) {
			this.ownerId = ownerId;
			this.messageId = messageId;
			this.date = date;
		}
	}
}
