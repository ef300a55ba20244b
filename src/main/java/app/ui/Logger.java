package app.ui;

import android.content.Context;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The app's session with its server: the session token is kept in the "session" preferences,
 * restored at start-up and again on a reconnect.
 */
public class Logger {

	/** Preferences file that holds the session. */
	public static final String PREFS = "session";

	private static String token = null;

	/** Restores the session saved by an earlier run. */
	public static void init() {
		Context ctx = ApplicationCustom.getAppContext();
		token = (ctx == null) ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
		AppLog.debug("LOGGER", String.format("session restored isActive=%s", isActive()));
	}

	/** True while a session token is held. */
	public static boolean isActive() {
		return token != null && token.length() > 0;
	}

	/** Drops the session held in memory and restores it again from the preferences. */
	public static void reconnect() {
		token = null;
		init();
	}
}
