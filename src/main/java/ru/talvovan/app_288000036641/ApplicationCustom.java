/*
 * Application class that installs MultiDex, keeps the application context in a static field for
 * the static getters, sets a default uncaught-exception handler and starts helper components once
 * in onCreate. It registers itself for activity lifecycle callbacks, and onActivityStarted and
 * onActivityStopped keep a count of started activities. A drop to zero outside a configuration
 * change is treated as going to the background, and it arms a single Logger.reconnect for the next
 * rise to one. The context getters return null until onCreate has stored the context, and so does
 * contextOrApp when given null.
 */
package ru.talvovan.app_288000036641;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import contacts.ElementFactory;

import account.AccountUtils;
import core.AppInfo;

import app.ui.Logger;

import app.ui.AppLog;
import app.ui.BackgroundNotifier;
import app.ui.CrashHandler;
import app.ui.ConfigReader;
import app.ui.WidgetUpdater;

import ru.talvovan.app_288000036641.utils.Alarmer;
import ru.talvovan.app_288000036641.utils.CameraUtils;

public class ApplicationCustom extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

	/**
	 * Static count of started activities; isForeground reports any value above zero as foreground.
	 */
	private static int startedCount = 0;
    private boolean changingConfigurations = false;
	private boolean reconnectOnForeground = false;

	public static boolean isForeground() {
		return startedCount > 0;
	}

	public static Context appContext;

	public static Context getAppContext()
	{
		return appContext;
	}

	public static Context contextOrApp(Context ctx) {
		return (ctx != null) ? ctx : getAppContext();
	}

	public static android.content.res.Resources.Theme getAppTheme()
	{
		if(null == appContext)
			return null;
		else
			return appContext.getTheme();
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onActivityCreated(Activity arg0, Bundle arg1) {}

    @Override
    public void onActivityStarted(Activity arg0)
    {
        ++startedCount;
        // Only the step from 0 to 1 counts as coming to the foreground, and not while the last
        // stopped activity was being recreated for a configuration change.
        if(1 == startedCount && !changingConfigurations)
        {
            AppLog.info("APPCUST", String.format("app -> to foreground isActive=%s", Logger.isActive()));
            if(reconnectOnForeground)
            {
                // The flag is cleared before the call, so the reconnect runs once per background
                // period even if it throws.
                reconnectOnForeground = false;
                try
                {
                    Logger.reconnect();
                }
                catch (Exception e)
                {
                    // reconnect failures are ignored
                }
            }
        }
    }

	@Override
	public void onActivityStopped(Activity arg0)
	{
		// A null activity returns early and leaves the count unchanged; otherwise the stopping
		// activity's configuration-change state is stored so that a recreation is not taken for
		// leaving the app.
		if(null != arg0) {
            changingConfigurations = arg0.isChangingConfigurations();
        }
        else {
            return;
        }

		--startedCount;

		if(0 == startedCount && !changingConfigurations)
		{
            AppLog.info("APPCUST", String.format("app -> to background isActive=%s", Logger.isActive()));
            BackgroundNotifier.notify("app->bg");
            reconnectOnForeground = true;
		}
	}

	@Override
	public void onActivityPaused(Activity arg0) {}

	@Override
	public void onActivityResumed(Activity arg0) {}

	@Override
	public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {}

	@Override
	public void onActivityDestroyed(Activity arg0) {}

	@Override
	public void onCreate()
	{
		super.onCreate();
        appContext = getApplicationContext();

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        AppLog.log("app start");
        AppLog.debug("ACOnCr", "app started");
        AppLog.debug("ACOnCr", AppInfo.getVersion());
        AppLog.debug("ACOnCr", ElementFactory.getState());

        registerActivityLifecycleCallbacks(this);

        CameraUtils.init();
        ConfigReader.load();
        Logger.init();
        AccountUtils.init(appContext);
        AccountUtils.refresh(appContext);
        AccountUtils.track(appContext, "app_start");

        WidgetUpdater.updateAll(appContext);

        Alarmer.start();
	}
}
