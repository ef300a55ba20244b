package ru.talvovan.app_288000036641.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import app.ui.AppLog;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Reminder alarms. Each pending alarm is kept in the "alarms" preferences as
 * "objectCatID:objectID" = time in milliseconds, so start() can set them again after the
 * process was gone; when one fires, the reminder screen of its object opens.
 */
public class Alarmer extends BroadcastReceiver {

	/** Preferences file that holds the pending alarms. */
	public static final String PREFS = "alarms";

	/** Sets again every pending alarm still in the future and drops the ones that have passed. */
	public static void start() {
		Context ctx = ApplicationCustom.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String[] key = entry.getKey().split(":");
			long time = (Long) entry.getValue();
			if (time > now) {
				arm(ctx, Integer.parseInt(key[0]), Integer.parseInt(key[1]), time);
			} else {
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
		AppLog.debug("ALARM", String.format("%d alarms pending", prefs.getAll().size()));
	}

	/** Sets the reminder alarm of one object for the given time, replacing an earlier one. */
	public static void schedule(int objectCatId, int objectId, long time) {
		Context ctx = ApplicationCustom.getAppContext();
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(objectCatId + ":" + objectId, time).apply();
		arm(ctx, objectCatId, objectId, time);
	}

	/** Clears the reminder alarm of one object, if it has one. */
	public static void cancel(int objectCatId, int objectId) {
		Context ctx = ApplicationCustom.getAppContext();
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(objectCatId + ":" + objectId).apply();
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pendingFor(ctx, objectCatId, objectId));
	}

	private static void arm(Context ctx, int objectCatId, int objectId, long time) {
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, pendingFor(ctx, objectCatId, objectId));
	}

	private static PendingIntent pendingFor(Context ctx, int objectCatId, int objectId) {
		Intent intent = new Intent(ctx, Alarmer.class).putExtra("objectCatID", objectCatId).putExtra("objectID", objectId);
		return PendingIntent.getBroadcast(ctx, (objectCatId + ":" + objectId).hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		int objectCatId = intent.getIntExtra("objectCatID", 0);
		int objectId = intent.getIntExtra("objectID", 0);
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(objectCatId + ":" + objectId).apply();
		Intent open = new Intent().setClassName(ctx, "ru.talvovan.app_288000036641.OneReminderActivity")
				.putExtra("objectCatID", objectCatId).putExtra("objectID", objectId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(open);
	}
}
