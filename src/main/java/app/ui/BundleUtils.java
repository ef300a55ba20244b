package app.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * Reads and writes values of Bundles and of an Intent's extras. Reading is lenient about the
 * type the value was put with: screens often pass every parameter as a string (a HashMap of
 * attributes turned into a Bundle), so getInt reads "15" as 15 and getBoolean reads "true" or
 * "1" as true. A missing key or a value that can't be read gives the default.
 */
public class BundleUtils {

	/** A value looked up in a Bundle, with whether the Bundle held the key at all. */
	public static class BundleValue {
		/** The Bundle held the key. */
		public boolean found;
		/** The value as text (the default when not found). */
		public String stringValue;
		/** The value as a number (the default when not found or not a number). */
		public int intValue;
		/** The value as a flag (the default when not found). */
		public boolean booleanValue;
	}

	/** The raw value under the key, or null. */
	@SuppressWarnings("deprecation")
	private static Object raw(Bundle bundle, String key) {
		return (bundle == null || key == null) ? null : bundle.get(key);
	}

	private static String asString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	private static int asInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static boolean asBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value != null) {
			String s = value.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			}
			if (s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
		}
		return defaultValue;
	}

	/** The text under the key, or the default. */
	public static String getString(Bundle bundle, String key, String defaultValue) {
		return asString(raw(bundle, key), defaultValue);
	}

	/** The text of the Intent's extra, or the default. */
	public static String getString(Intent intent, String key, String defaultValue) {
		return getString(intent != null ? intent.getExtras() : null, key, defaultValue);
	}

	/** The number under the key (an int or its text), or the default. */
	public static int getInt(Bundle bundle, String key, int defaultValue) {
		return asInt(raw(bundle, key), defaultValue);
	}

	/** The number of the Intent's extra (an int or its text), or the default. */
	public static int getInt(Intent intent, String key, int defaultValue) {
		return getInt(intent != null ? intent.getExtras() : null, key, defaultValue);
	}

	/** The flag under the key (a boolean, "true"/"false" or "1"/"0"), or the default. */
	public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
		return asBoolean(raw(bundle, key), defaultValue);
	}

	/** The flag of the Intent's extra, or the default. */
	public static boolean getBoolean(Intent intent, String key, boolean defaultValue) {
		return getBoolean(intent != null ? intent.getExtras() : null, key, defaultValue);
	}

	/** The text under the key, with whether the key was there; the default when it wasn't. */
	public static BundleValue find(Bundle bundle, String key, String defaultValue) {
		Object v = raw(bundle, key);
		BundleValue r = new BundleValue();
		r.found = bundle != null && key != null && bundle.containsKey(key);
		r.stringValue = asString(v, defaultValue);
		r.intValue = asInt(v, 0);
		r.booleanValue = asBoolean(v, false);
		return r;
	}

	/** The number under the key, with whether the key was there; the default when it wasn't. */
	public static BundleValue find(Bundle bundle, String key, int defaultValue) {
		BundleValue r = find(bundle, key, String.valueOf(defaultValue));
		r.intValue = asInt(raw(bundle, key), defaultValue);
		return r;
	}

	/** The flag under the key, with whether the key was there; the default when it wasn't. */
	public static BundleValue find(Bundle bundle, String key, boolean defaultValue) {
		BundleValue r = find(bundle, key, String.valueOf(defaultValue));
		r.booleanValue = asBoolean(raw(bundle, key), defaultValue);
		return r;
	}

	/** Puts text under the key (nothing for a null Bundle). */
	public static void putString(Bundle bundle, String key, String value) {
		if (bundle != null) {
			bundle.putString(key, value);
		}
	}

	/** Puts text as the Intent's extra. */
	public static void putString(Intent intent, String key, String value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
	}

	/** Puts a number under the key. */
	public static void putInt(Bundle bundle, String key, int value) {
		if (bundle != null) {
			bundle.putInt(key, value);
		}
	}

	/** Puts a number as the Intent's extra. */
	public static void putInt(Intent intent, String key, int value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
	}

	/** Puts a flag under the key. */
	public static void putBoolean(Bundle bundle, String key, boolean value) {
		if (bundle != null) {
			bundle.putBoolean(key, value);
		}
	}

	/** Puts a flag as the Intent's extra. */
	public static void putBoolean(Intent intent, String key, boolean value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
	}

	/** Copies the key's value, as text, into the map when the Bundle holds it. */
	public static void copyBundleValue(Bundle bundle, HashMap<String, String> map, String key) {
		Object v = raw(bundle, key);
		if (v != null && map != null) {
			map.put(key, v.toString());
		}
	}

	/** Copies the extra's value, as text, into the map when the Intent holds it. */
	public static void copyIntentValue(Intent intent, HashMap<String, String> map, String key) {
		copyBundleValue(intent != null ? intent.getExtras() : null, map, key);
	}

	/** The Bundle's keys and values as "{a=1, b=x}" for the log; "null" for none. */
	public static String toDebugString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for (String key : new TreeSet<String>(bundle.keySet())) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(key).append('=').append(raw(bundle, key));
		}
		return sb.append('}').toString();
	}
}
