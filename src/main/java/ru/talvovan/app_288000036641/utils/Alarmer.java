package ru.talvovan.app_288000036641.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import app.about.MarksListController;
import app.marks.ui.MessagesFragment;
import app.marks.ui.SearchMark;
import app.ui.AppLog;
import app.ui.Logger;
import app.ui.ReminderFormatter;
import favorites.FavoriteStore;
import notes.NoteInfo;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Reminder alarms. Each pending alarm is kept in the "alarms" preferences as
 * "objectCatID:objectID" (a mark's: "ser:num:3") = time in milliseconds, so start() can set them
 * again after the process was gone; when one fires, the reminder screen of its object opens (a
 * mark's: its mark editor, a note's: the note), and a mark's periodic reminder is set again for
 * its next time.
 */
public class Alarmer extends BroadcastReceiver {

	/** The reminder option the mark editor reports a mark's reminder with: the object is a mark (ser, num). */
	public static final int MARK = 3;

	/** Preferences file that holds the pending alarms. */
	public static final String PREFS = "alarms";

	/** Sets again every pending alarm still in the future and drops the ones that have passed. */
	public static void start() {
		Context ctx = ApplicationCustom.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			long time = (Long) entry.getValue();
			if (time > now) {
				arm(ctx, entry.getKey(), time);
			} else {
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
		AppLog.debug("ALARM", String.format("%d alarms pending", prefs.getAll().size()));
	}

	/** Sets the reminder alarm of one object (option MARK: of a mark) for the given time, replacing an earlier one. */
	public static void schedule(int objectCatId, int objectId, int option, long time) {
		Context ctx = ApplicationCustom.getAppContext();
		String key = key(objectCatId, objectId, option);
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, time).apply();
		arm(ctx, key, time);
	}

	/** Clears the reminder alarm of one object (option MARK: of a mark), if it has one. */
	public static void cancel(int objectCatId, int objectId, int option) {
		Context ctx = ApplicationCustom.getAppContext();
		String key = key(objectCatId, objectId, option);
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pendingFor(ctx, key));
	}

	private static String key(int objectCatId, int objectId, int option) {
		return objectCatId + ":" + objectId + (option == MARK ? ":" + MARK : "");
	}

	private static void arm(Context ctx, String key, long time) {
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, pendingFor(ctx, key));
	}

	private static PendingIntent pendingFor(Context ctx, String key) {
		Intent intent = new Intent(ctx, Alarmer.class).putExtra("alarmKey", key);
		return PendingIntent.getBroadcast(ctx, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The screen of a pending alarm's object: a mark's editor, a note, else its reminder; null for a mark gone. */
	public static Intent openIntent(Context ctx, String key) {
		String[] k = key.split(":");
		if (k.length > 2) {
			SearchMark mark = MessagesFragment.findMark(new Logger.MessageKey(Integer.parseInt(k[0]), Integer.parseInt(k[1])));
			return mark != null ? MarksListController.markEditorIntent(ctx, mark) : null;
		}
		if (Integer.parseInt(k[0]) == NoteInfo.ELEMENT_TYPE) {
			return new Intent().setClassName(ctx, "ru.talvovan.app_288000036641.OneNoteActivity").putExtra("note_id", Integer.parseInt(k[1]));
		}
		return new Intent().setClassName(ctx, "ru.talvovan.app_288000036641.OneReminderActivity")
				.putExtra("objectCatID", Integer.parseInt(k[0])).putExtra("objectID", Integer.parseInt(k[1]));
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String key = intent.getStringExtra("alarmKey");
		long time = Math.max(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0), System.currentTimeMillis());
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
		String[] k = key.split(":");
		String periodic = k.length > 2 ? FavoriteStore.getReminderText(Integer.parseInt(k[0]), Integer.parseInt(k[1])) : null;
		if (ReminderFormatter.isValid(periodic)) {
			schedule(Integer.parseInt(k[0]), Integer.parseInt(k[1]), MARK, ReminderFormatter.getFirstTime(periodic, time + 1));
		}
		Intent open = openIntent(ctx, key);
		if (open != null) {
			ctx.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
