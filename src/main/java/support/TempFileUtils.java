package support;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.ui.Logger;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Removes the temporary files the app makes for uploads: photos taken with the camera, kept in
 * the "photos" folder of the app's cache until they are sent.
 */
public class TempFileUtils {

	/** Deletes one temporary file, given as a path or a file:// address. */
	public static boolean deleteFile(String pathOrUrl) {
		if (pathOrUrl == null || pathOrUrl.length() == 0) {
			return false;
		}
		String path = pathOrUrl.startsWith("file:") ? Uri.parse(pathOrUrl).getPath() : pathOrUrl;
		File file = new File(path);
		boolean deleted = file.isFile() && file.delete();
		Logger.debug("TEMP", String.format("delete %s -> %s", path, deleted));
		return deleted;
	}

	/** Deletes every file left in the photos folder. */
	public static void cleanup() {
		Context ctx = ApplicationCustom.getAppContext();
		if (ctx == null) {
			return;
		}
		File[] files = new File(ctx.getCacheDir(), "photos").listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}
}
