package store;

import android.content.Context;
import android.content.SharedPreferences;

import contacts.Element;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Which channels track what the user has read, kept in the "read_tracking" preferences by the
 * channel's key.
 */
public class ReadTracking {

	public static boolean isEnabled(Element channel) {
		return channel != null && prefs().getBoolean(Element.toRef(channel), false);
	}

	public static void setEnabled(Element channel, boolean enabled) {
		if (channel != null) {
			prefs().edit().putBoolean(Element.toRef(channel), enabled).apply();
		}
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("read_tracking", Context.MODE_PRIVATE);
	}
}
