package app.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/**
 * Asks each home-screen widget of this app to redraw itself.
 */
public class WidgetUpdater {

	/** Sends the update broadcast to every widget provider of this package that has widgets. */
	public static void updateAll(Context ctx) {
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		if (manager == null) {
			return;
		}
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			if (!ctx.getPackageName().equals(info.provider.getPackageName())) {
				continue;
			}
			int[] ids = manager.getAppWidgetIds(info.provider);
			if (ids.length == 0) {
				continue;
			}
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			ctx.sendBroadcast(intent);
		}
	}
}
