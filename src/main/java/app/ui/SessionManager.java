package app.ui;

import android.content.Context;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Keeps the session held in memory in step with the saved one: a screen that starts or comes
 * back calls refresh, and a session saved or dropped meanwhile (by a sign-in or sign-out) is
 * taken up.
 */
public class SessionManager {

	/** Takes up the saved session when it differs from the one held. */
	public static void refresh() {
		Context ctx = ApplicationCustom.getAppContext();
		if (ctx == null) {
			return;
		}
		String saved = ctx.getSharedPreferences(Logger.PREFS, Context.MODE_PRIVATE).getString("token", null);
		if (saved != null && saved.length() == 0) {
			saved = null;
		}
		String held = Logger.getTokenValue();
		if (saved == null ? held != null : !saved.equals(held)) {
			Logger.reconnect();
		}
	}
}
