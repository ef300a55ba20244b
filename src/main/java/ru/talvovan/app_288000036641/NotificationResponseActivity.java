package ru.talvovan.app_288000036641;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.about.SettingsPresenter;
import app.marks.ui.ElementFragment;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.Logger;
import contacts.Element;

/**
 * What a notification opens: notifyNews posts one when an element has new messages. It also
 * keeps which screen is shown right now (the screen name of the page in front, as the fragments
 * report it when they resume), so a notification about that very screen need not be
 * shown; isCurrentScreen answers that. On start it opens the forum of the element the notification
 * is about ("bundle_param_element", "type:id") and closes: when that screen ("screen_name") is
 * already in front, the user is there and nothing more opens.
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

	/**
	 * Posts the notification of new messages in an element (count unread), which opens this
	 * screen for the element; nothing when the element's forum (its feed, "type:id=feed") is shown.
	 */
	public static void notifyNews(Context ctx, Element element, int count) {
		String key = Element.toRef(element), screen = ElementFragment.screenName(element.getType(), element.getId());
		if (isCurrentScreen(screen)) {
			return;
		}
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// within the silent hours (the settings) it goes to a channel without sound or vibration
		boolean silent = SettingsPresenter.isSilentNow();
		String channel = silent ? "news_silent" : "news";
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(channel, silent ? "Новые сообщения в тихие часы" : "Новые сообщения",
					silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(ctx, NotificationResponseActivity.class).putExtra("bundle_param_element", key).putExtra("screen_name", screen);
		manager.notify(key, 0, new NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.vmg_new_messages)
				.setContentTitle(element.getName()).setContentText(String.format("Непрочитанных сообщений: %d", count)).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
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
			openForum(this, key.second, key.first);
		}
		finish();
	}

	@Override
	public String getDebugTag() {
		return "NotificationResponseActivity";
	}
}
