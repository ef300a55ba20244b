package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON of the server's answers without exceptions: a missing key, a JSON null or a
 * value of another kind gives the default.
 */
public class JsonUtils {

	/** The object the text holds, or null when it isn't a JSON object. */
	public static JSONObject parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** The value under the key, or the default when it is missing or JSON null. */
	public static Object optValue(JSONObject obj, String key, Object defaultValue) {
		Object v = (obj == null || key == null) ? null : obj.opt(key);
		return (v == null || v == JSONObject.NULL) ? defaultValue : v;
	}

	/** The value under the key as text (numbers and flags written out), or the default. */
	public static String getString(JSONObject obj, String key, String defaultValue) {
		Object v = optValue(obj, key, null);
		return v == null ? defaultValue : v.toString();
	}

	/** The value under the key as a whole number (a number or its text), or the default. */
	public static int getInt(JSONObject obj, String key, int defaultValue) {
		Object v = optValue(obj, key, null);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return (int) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/** The value under the key as a flag (true/false, "true"/"false", 1/0), or the default. */
	public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
		Object v = optValue(obj, key, null);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			}
			if (s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
		}
		return defaultValue;
	}

	/** The object under the key, or the default. */
	public static JSONObject getObject(JSONObject obj, String key, JSONObject defaultValue) {
		Object v = optValue(obj, key, null);
		return v instanceof JSONObject ? (JSONObject) v : defaultValue;
	}

	/** The array under the key, or the default. */
	public static JSONArray getArray(JSONObject obj, String key, JSONArray defaultValue) {
		Object v = optValue(obj, key, null);
		return v instanceof JSONArray ? (JSONArray) v : defaultValue;
	}
}
