package account;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.AppLog;

/**
 * The account this app works under, kept in the "account" preferences, and the count of the
 * app's tracked events.
 */
public class AccountUtils {

	/** Preferences file that holds the account. */
	public static final String PREFS = "account";

	private static SharedPreferences prefs;
	private static String login = "";

	/** Opens the account's preferences. */
	public static void init(Context ctx) {
		prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Reads the saved account again. */
	public static void refresh(Context ctx) {
		if (prefs == null) {
			init(ctx);
		}
		login = prefs.getString("login", "");
		AppLog.debug("ACCOUNT", String.format("account '%s'", login));
	}

	/** Counts one more occurrence of an event and logs it. */
	public static void track(Context ctx, String event) {
		if (prefs == null) {
			init(ctx);
		}
		int count = prefs.getInt("event_" + event, 0) + 1;
		prefs.edit().putInt("event_" + event, count).apply();
		AppLog.info("TRACK", String.format("%s #%d", event, count));
	}
}
