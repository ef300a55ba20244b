package app.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Map;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.utils.CameraUtils;

/**
 * Reads the pictures a picker or the camera returned. Each picture goes into the given map as
 * its Uri with its mime type. A photo from the camera is the file the screen made for its
 * request code before starting the camera (CameraUtils.createImageFile); a pick from the gallery
 * comes in the result intent, as one Uri or as several.
 */
public class IntentAttachmentParser {

	/** No picture came back. */
	public static final int ERROR_NOTHING = -1;
	/** The camera's file is missing or empty. */
	public static final int ERROR_NO_PHOTO = -2;
	/** What came back is not a picture. */
	public static final int ERROR_NOT_IMAGE = -3;

	/**
	 * Puts the pictures into found and returns how many there are, or a negative error
	 * (ERROR_...).
	 */
	public static int parse(BaseActivity activity, Map<Object, String> found, Intent data, boolean fromCamera, int requestCode) {
		if (fromCamera) {
			File photo = CameraUtils.getImageFile(requestCode);
			if (photo == null || !photo.isFile() || photo.length() == 0) {
				return ERROR_NO_PHOTO;
			}
			found.put(Uri.fromFile(photo), "image/jpeg");
			return 1;
		}
		if (data == null) {
			return ERROR_NOTHING;
		}
		int count = 0;
		boolean notImage = false;
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				int added = addUri(activity, found, clip.getItemAt(i).getUri());
				if (added > 0) {
					count++;
				} else if (added < 0) {
					notImage = true;
				}
			}
		} else {
			int added = addUri(activity, found, data.getData());
			if (added > 0) {
				count++;
			} else if (added < 0) {
				notImage = true;
			}
		}
		if (count == 0) {
			return notImage ? ERROR_NOT_IMAGE : ERROR_NOTHING;
		}
		return count;
	}

	/** 1 when the Uri was added, 0 for no Uri, -1 for one that is not a picture. */
	private static int addUri(BaseActivity activity, Map<Object, String> found, Uri uri) {
		if (uri == null) {
			return 0;
		}
		String type = activity.getContentResolver().getType(uri);
		if (type == null) {
			String path = uri.toString().toLowerCase();
			type = path.endsWith(".png") ? "image/png" : "image/jpeg";
		}
		if (!type.startsWith("image/")) {
			return -1;
		}
		found.put(uri, type);
		return 1;
	}

	/** The text to show for a result of parse; "" for a success. */
	public static String errorMessage(int result) {
		switch (result) {
			case ERROR_NOTHING:
				return "Изображение не выбрано";
			case ERROR_NO_PHOTO:
				return "Не удалось получить снимок с камеры";
			case ERROR_NOT_IMAGE:
				return "Выбранный файл не является изображением";
			default:
				return result < 0 ? "Не удалось получить изображение" : "";
		}
	}
}
