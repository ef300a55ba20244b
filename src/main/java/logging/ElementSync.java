package logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashSet;

import app.ui.AppLog;
import contacts.Element;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ui.ActionDispatcher;

/**
 * Keeps shown elements up to date: an element touched by a screen is loaded again from the
 * server when its data is older than a minute; the load ends with message 3 (element changed,
 * arg1 = its type, obj = the element).
 */
public class ElementSync {

	/** The message sent when an element's data changed. */
	public static final int MESSAGE_CHANGED = 3;

	/** How long an element's data is taken as fresh, in milliseconds. */
	private static final long FRESH_MS = 60 * 1000;

	private static final HashSet<String> loading = new HashSet<String>();

	/**
	 * Loads the element again when its data is not fresh: GET /element with type and id answers
	 * the element as Element.parse reads it.
	 */
	public static void touch(final Element element) {
		if (element == null || System.currentTimeMillis() - element.getLoadedAt() < FRESH_MS) {
			return;
		}
		final String key = Element.toRef(element);
		synchronized (loading) {
			if (!loading.add(key)) {
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean changed = false;
				try {
					JSONObject answer = ElementRequests.request("GET", "/element", ElementRequests.params("type", element.getType(), "id", element.getId()));
					String error = answer.optString("error", "");
					if (error.length() == 0) {
						element.parse(answer);
						changed = true;
					} else {
						AppLog.warn("ELSYNC", key + ": " + error);
					}
				} catch (Exception e) {
					AppLog.error("ELSYNC", "element " + key + " not loaded", e);
				}
				synchronized (loading) {
					loading.remove(key);
				}
				if (changed) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ActionDispatcher.dispatch(MESSAGE_CHANGED, element.getType(), 0, element);
						}
					});
				}
			}
		}).start();
	}

	/** True on a tablet: a screen at least 600 dp wide on its shorter side. */
	public static boolean isTabletLayout() {
		Context ctx = ApplicationCustom.getAppContext();
		return ctx != null && ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
