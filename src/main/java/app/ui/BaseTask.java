package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's background requests. execute() runs onPreExecute on the calling thread,
 * doInBackground on a worker thread and then onPostExecute with its result on the main thread.
 * Subclasses that hold a screen override isActive() and check it before touching the screen.
 */
public abstract class BaseTask {

	/** Worker threads shared by all tasks; idle threads end on their own. */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

	private static Handler mainHandler = null;

	/** The background part. Its result is handed to onPostExecute. */
	protected abstract Void doInBackground(Void... params);

	/** Runs on the calling thread before the background part starts. */
	protected void onPreExecute() {
	}

	/** Runs on the main thread after the background part has ended. */
	protected void onPostExecute(Void result) {
	}

	/**
	 * Whether the screen the task reports to is still usable. The base task has no screen and
	 * is always active.
	 */
	public boolean isActive() {
		return true;
	}

	/** Starts the task; the params reach doInBackground. */
	public final BaseTask execute(final Void... params) {
		onPreExecute();
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				final Void result = doInBackground(params);
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
