package app.system;

import app.ui.BackgroundNotifier;

/**
 * The app's state toward the system.
 */
public class SystemUtils {

	/** A screen of the app came to the front: told to the rest of the app. */
	public static void onResumed() {
		BackgroundNotifier.notify("screen->front");
	}
}
