package ru.talvovan.app_288000036641.utils;

import android.content.Context;

import java.io.File;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The folder where photos taken for the app are kept until they are sent.
 */
public class CameraUtils {

	private static File photoDir;

	/** Makes the photo folder in the app's cache and removes photos left from an earlier run. */
	public static void init() {
		Context ctx = ApplicationCustom.getAppContext();
		photoDir = new File(ctx.getCacheDir(), "photos");
		if (!photoDir.isDirectory()) {
			photoDir.mkdirs();
		}
		File[] files = photoDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
