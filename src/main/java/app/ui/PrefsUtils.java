package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The app's settings kept in preferences files, INI-like: every value is stored as text under
 * a key of a named file ("section"), whatever type it was put with, so a value put with putFloat
 * reads back with getString and the other way round.
 * The last argument of every call, emptyIsAbsent, says that an empty text stands for no value:
 * reading it gives the default, and putting it removes the key.
 */
public class PrefsUtils {

	private static SharedPreferences prefs(String file) {
		return ApplicationCustom.getAppContext().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** The text under the key, or the default. */
	public static String getString(String file, String key, String defaultValue, boolean emptyIsAbsent) {
		String value = prefs(file).getString(key, null);
		if (value == null || (emptyIsAbsent && value.length() == 0)) {
			return defaultValue;
		}
		return value;
	}

	/** The whole number under the key, or the default when it is missing or isn't one. */
	public static int getInt(String file, String key, int defaultValue, boolean emptyIsAbsent) {
		String value = getString(file, key, null, emptyIsAbsent);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The flag under the key ("true"/"false"), or the default. */
	public static boolean getBoolean(String file, String key, boolean defaultValue, boolean emptyIsAbsent) {
		String value = getString(file, key, null, emptyIsAbsent);
		if (value == null) {
			return defaultValue;
		}
		if (value.equalsIgnoreCase("true") || value.equals("1")) {
			return true;
		}
		if (value.equalsIgnoreCase("false") || value.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/** Puts text under the key (see emptyIsAbsent). */
	public static void putString(String file, String key, String value, boolean emptyIsAbsent) {
		SharedPreferences.Editor editor = prefs(file).edit();
		if (value == null || (emptyIsAbsent && value.length() == 0)) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}

	/** Puts a whole number under the key. */
	public static void putInt(String file, String key, int value, boolean emptyIsAbsent) {
		putString(file, key, String.valueOf(value), emptyIsAbsent);
	}

	/** Puts a number under the key. */
	public static void putFloat(String file, String key, float value, boolean emptyIsAbsent) {
		putString(file, key, String.valueOf(value), emptyIsAbsent);
	}

	/** Puts a flag under the key. */
	public static void putBoolean(String file, String key, boolean value, boolean emptyIsAbsent) {
		putString(file, key, String.valueOf(value), emptyIsAbsent);
	}
}
