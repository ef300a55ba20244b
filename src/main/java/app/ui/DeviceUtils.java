package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import account.AccountUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The app's update outside the market. The account's update address
 * (AccountUtils.getUpdateUrl) names the package to install and its version code in a "version"
 * parameter, e.g. https://host/app/update.apk?version=42. Running the task downloads the
 * package into the app's cache and hands it to the system installer; only one download runs at
 * a time.
 */
public class DeviceUtils extends BaseTask {

	/** Where the package is downloaded, in the cache folder. */
	private static final String FILE_NAME = "update.apk";

	/** The screen that started the update; the installer is opened from it. */
	private static BaseActivity context = null;

	private static volatile boolean running = false;

	/** -1 before any download, then the percentage downloaded, 100 when done. */
	private static volatile int status = -1;

	private boolean succeeded = false;

	public static void setContext(BaseActivity activity) {
		context = activity;
	}

	public static boolean isUpdateRunning() {
		return running;
	}

	/** -1 until an update was started, then the percentage downloaded (100 when done). */
	public static int getStatus() {
		return status;
	}

	/**
	 * The version code offered at the update address when it is newer than the installed one,
	 * else -1.
	 */
	public static int getUpdateVersion() {
		String url = AccountUtils.getUpdateUrl();
		if (url == null || url.length() == 0) {
			return -1;
		}
		int offered;
		try {
			String v = Uri.parse(url).getQueryParameter("version");
			offered = v != null ? Integer.parseInt(v.trim()) : -1;
		} catch (Exception e) {
			return -1;
		}
		return offered > installedVersion() ? offered : -1;
	}

	@SuppressWarnings("deprecation")
	private static int installedVersion() {
		Context ctx = ApplicationCustom.getAppContext();
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private static File packageFile() {
		return new File(ApplicationCustom.getAppContext().getCacheDir(), FILE_NAME);
	}

	@Override
	protected void onPreExecute() {
		running = true;
		status = 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String url = AccountUtils.getUpdateUrl();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			UserAgentHelper.applyUserAgent(conn);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLog.warn("UPDATE", String.format("update download answered %d", conn.getResponseCode()));
				return null;
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(packageFile());
			try {
				byte[] buf = new byte[16384];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						status = (int) Math.min(99, done * 100 / total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			status = 100;
			succeeded = true;
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		running = false;
		BaseActivity activity = context;
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (!succeeded) {
			status = -1;
			Toast.makeText(activity, "Не удалось загрузить обновление", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", packageFile());
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception e) {
			Logger.logException(e);
			Toast.makeText(activity, "Не удалось установить обновление", Toast.LENGTH_LONG).show();
		}
	}
}
