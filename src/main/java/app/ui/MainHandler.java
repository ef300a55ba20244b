package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed work on the main thread. Times are given in whole seconds since the epoch.
 */
public class MainHandler {

	private static Handler handler = null;

	/**
	 * Runs the task at the second dueSecond, counted from nowSecond. A due time that has already
	 * passed runs it at once.
	 */
	public static void postDelayed(Runnable task, int dueSecond, int nowSecond) {
		if (task == null) {
			return;
		}
		long delay = Math.max(0L, ((long) dueSecond - nowSecond) * 1000L);
		getHandler().postDelayed(task, delay);
	}

	/** Drops every pending run of the task. */
	public static void cancel(Runnable task) {
		if (task == null) {
			return;
		}
		getHandler().removeCallbacks(task);
	}

	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
