package app.ui;

/**
 * Tells the rest of the app about changes of the app's own state, such as leaving the foreground.
 */
public class BackgroundNotifier {

	/** Logs one event of the app's state. */
	public static void notify(String event) {
		AppLog.info("BGN", event);
	}
}
