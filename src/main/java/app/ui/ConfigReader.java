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
