package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import app.ui.AppLog;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The folder where photos taken for the app are kept until they are sent, and the camera and
 * gallery requests that fill it. A photo's file is named by the request code the camera is
 * started with, so the screen finds it again when the result comes back.
 */
public class CameraUtils {

	/** The request code of takePhoto: the camera's result comes back with it. */
	public static final int REQUEST_TAKE_PHOTO = 12;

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

	private static File dir() {
		if (photoDir == null) {
			photoDir = new File(ApplicationCustom.getAppContext().getCacheDir(), "photos");
		}
		if (!photoDir.isDirectory()) {
			photoDir.mkdirs();
		}
		return photoDir;
	}

	/** The photo file of this request code (it may not exist yet). */
	public static File getImageFile(int requestCode) {
		return new File(dir(), "photo_" + requestCode + ".jpg");
	}

	/**
	 * A new empty photo file for this request code, replacing an earlier one, for the camera to
	 * write; null when it could not be made.
	 */
	public static File createImageFile(int requestCode) {
		File file = getImageFile(requestCode);
		try {
			if (file.exists()) {
				file.delete();
			}
			return file.createNewFile() ? file : null;
		} catch (Exception e) {
			AppLog.error("CAMERA", "photo file " + file, e);
			return null;
		}
	}

	/** The address other apps (the camera) may write the file through, or null. */
	public static Uri getFileUri(File file) {
		if (file == null) {
			return null;
		}
		Context ctx = ApplicationCustom.getAppContext();
		try {
			return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
		} catch (Exception e) {
			AppLog.error("CAMERA", "no uri for " + file, e);
			return null;
		}
	}

	/**
	 * Starts the camera for a photo into the file of REQUEST_TAKE_PHOTO; the prompt is the title
	 * of the choice of camera apps. Returns false when it could not be started.
	 */
	public static boolean takePhoto(BaseActivity activity, String tag, String prompt) {
		Uri uri = getFileUri(createImageFile(REQUEST_TAKE_PHOTO));
		if (activity == null || uri == null) {
			return false;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, prompt), REQUEST_TAKE_PHOTO, tag);
	}

	/** Starts the gallery to pick one or more pictures; the result comes with the request code. */
	public static boolean pickImage(BaseActivity activity, int requestCode, String tag) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		return BaseActivity.startActivityForResultLogged(activity, intent, requestCode, tag);
	}
}
