package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import app.about.PublicFilesPresenter;
import ru.talvovan.app_288000036641.WebDavPublicFilesActivity;

/**
 * Opens the WebDAV storage's files in the app and passes on the answers the storage screens get
 * from Android: a file picked for upload and the storage permission.
 */
public class PermissionHelper {

	/** Request code of picking a file to upload into the open folder. */
	public static final int REQUEST_PICK_FILE = 118;

	/** Request code of asking for the storage permission, to save downloaded files. */
	public static final int REQUEST_STORAGE = 7102;

	/**
	 * Opens a file or folder of the storage named without a setting: it is looked for in the
	 * first setting.
	 */
	public static void openWebdavFile(String path, AppState.SessionInfo session, View view, int x, int y, boolean fromButton) {
		if (AppState.getSettings().isEmpty()) {
			Logger.warn("WEBDAV", "no storage for " + path);
			return;
		}
		openWebdavSetting(AppState.resolveUrl(path, 0), 0, session, view, x, y, fromButton);
	}

	/** Opens the storage screen at an address of the setting of that index. */
	public static void openWebdavSetting(String url, int index, AppState.SessionInfo session, View view, int x, int y, boolean fromButton) {
		Context ctx = view.getContext();
		Logger.info("WEBDAV", String.format("open %s setting=%d at %d,%d button=%s", url, index, x, y, fromButton));
		Intent intent = new Intent(ctx, WebDavPublicFilesActivity.class);
		intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", url);
		intent.putExtra("WEBDAV_PUBLIC_FILES_CURRENT_URL", url);
		intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", index);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/** A file picked for upload goes to the presenter of the open folder. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data, PublicFilesPresenter presenter) {
		if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (presenter == null) {
			Logger.logNullObject("presenter", "PermissionHelper.onActivityResult");
			return;
		}
		presenter.uploadFile(data.getData());
	}

	/**
	 * Handles the answer to the storage permission request: true when it was that request (a
	 * refusal is told to the user), false for any other.
	 */
	public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
		if (requestCode != REQUEST_STORAGE) {
			return false;
		}
		boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (!granted && activity != null) {
			Toast.makeText(activity, "Без разрешения файлы не сохранить", Toast.LENGTH_LONG).show();
		}
		return true;
	}
}
