package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;

import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.Logger;
import contacts.Element;

/**
 * What a notification opens. It also keeps which screen is shown right now (the screen name of
 * the page in front, as the fragments report it when they start and resume), so a notification
 * about that very screen need not be shown; isCurrentScreen answers that. On start it opens the
 * element the notification is about ("bundle_param_element", "type:id") and closes: when the
 * element's screen is already in front, the user is there and nothing more opens.
 */
public class NotificationResponseActivity extends BaseActivity {

	private static String currentScreen = "";
	private static boolean currentNotificationsEnabled = true;

	/**
	 * Records the screen now shown and whether it shows the news about itself (then a
	 * notification about it is not needed).
	 */
	public static synchronized void setCurrentScreen(String screenName, boolean notificationsEnabled) {
		currentScreen = screenName != null ? screenName : "";
		currentNotificationsEnabled = notificationsEnabled;
	}

	/**
	 * True when this screen is the one shown and it shows the news about itself, so a
	 * notification for it is left out.
	 */
	public static synchronized boolean isCurrentScreen(String screenName) {
		return screenName != null && screenName.length() > 0 && screenName.equals(currentScreen) && currentNotificationsEnabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String elementKey = intent != null ? BundleUtils.getString(intent, "bundle_param_element", "") : "";
		String screenName = intent != null ? BundleUtils.getString(intent, "screen_name", "") : "";
		Logger.MessageKey key = Element.parseKey(elementKey);
		AppLog.info("NRA", String.format("notification element=%s screen=%s", elementKey, screenName));
		if (key != null && Element.isValidKey(key) && !isCurrentScreen(screenName)) {
			openElement(this, key.second, key.first);
		}
		finish();
	}

	@Override
	public String getDebugTag() {
		return "NotificationResponseActivity";
	}
}
