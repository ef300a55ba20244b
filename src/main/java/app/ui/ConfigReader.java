package app.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Reads the app's INI settings: "key=value" lines, first from assets/talvovan.ini (the defaults
 * shipped with the app), then from talvovan.ini in the app's files folder, whose values win.
 * "server" is the address of the app's server.
 */
public class ConfigReader {

	/** Name of the INI file, in assets and in the files folder. */
	public static final String FILE_NAME = "talvovan.ini";

	private static final HashMap<String, String> values = new HashMap<String, String>();

	/** Reads both INI files again. */
	public static synchronized void load() {
		values.clear();
		Context ctx = ApplicationCustom.getAppContext();
		try (InputStream in = ctx.getAssets().open(FILE_NAME)) {
			read(in);
		} catch (Exception e) {
			AppLog.info("INI", "no default INI: " + e);
		}
		File file = new File(ctx.getFilesDir(), FILE_NAME);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				read(in);
			} catch (Exception e) {
				AppLog.info("INI", "INI unreadable: " + e);
			}
		}
		AppLog.debug("INI", "loaded " + values.size() + " values");
	}

	/** The value of a key, or the given default when the INI doesn't hold it. */
	public static synchronized String getValue(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	/** True when the key is set to "1", "true" or "yes". */
	public static boolean getFlag(String key) {
		String value = getValue(key, "").toLowerCase();
		return value.equals("1") || value.equals("true") || value.equals("yes");
	}

	/** The app's title the INI gives ("title"), or "" when it gives none. */
	public static String getTitle() {
		return getValue("title", "");
	}

	/** The home page's address ("home_url"), or "" when none is set. */
	public static String getUrl() {
		return getValue("home_url", "");
	}

	/** True when the INI sets up a home page: an address or a lock. */
	public static boolean isConfigured() {
		return getUrl().length() > 0 || isLocked();
	}

	/** True when the home page is locked to the app's own links ("home_locked"). */
	public static boolean isLocked() {
		return getFlag("home_locked");
	}

	/** True when the home page's address is a usable http or https address. */
	public static boolean isUrlValid() {
		String url = getUrl();
		return (url.startsWith("http://") || url.startsWith("https://")) && android.net.Uri.parse(url).getHost() != null;
	}

	private static void read(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith(";") && !line.startsWith("#")) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}
}
