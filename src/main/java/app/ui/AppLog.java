package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The application log: every line goes to logcat and is appended to the log file in the app's
 * files folder, which is what "send logs" hands on.
 */
public class AppLog {

	/** Name of the log file in the app's files folder. */
	public static final String FILE_NAME = "app.log";

	/** Logs an informational line under a tag. */
	public static void info(String tag, String text) {
		Log.i(tag, String.valueOf(text));
		append("I", tag, text);
	}

	/** Logs a debug line under a tag. */
	public static void debug(String tag, String text) {
		Log.d(tag, String.valueOf(text));
		append("D", tag, text);
	}

	/** Logs a warning under a tag. */
	public static void warn(String tag, String text) {
		Log.w(tag, String.valueOf(text));
		append("W", tag, text);
	}

	/** Logs an error under a tag, with the exception that caused it when there is one. */
	public static void error(String tag, String text, Throwable e) {
		Log.e(tag, String.valueOf(text), e);
		append("E", tag, e == null ? text : text + " | " + e);
	}

	/** Logs a line under the application's own tag. */
	public static void log(String text) {
		info("APP", text);
	}

	/** The log file, or null before the application context is set. */
	public static File getLogFile() {
		Context ctx = ApplicationCustom.getAppContext();
		return ctx == null ? null : new File(ctx.getFilesDir(), FILE_NAME);
	}

	/** Appends one dated line to the log file; a failure to write is ignored. */
	static synchronized void append(String level, String tag, String text) {
		File file = getLogFile();
		if (file == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(String.format("%s %s/%s: %s\n", time, level, tag, text));
		} catch (Exception e) {
		}
	}
}
