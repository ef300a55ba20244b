package app.ui;

import android.content.Context;
import android.util.Log;

/**
 * Writes an uncaught exception to the application log, then hands it to the handler that was
 * installed before, so the process still ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context) {
		this.context = context;
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		AppLog.info("CRASH", String.format("%s in %s: %s", context.getPackageName(), thread.getName(), Log.getStackTraceString(error)));
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
