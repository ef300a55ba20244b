package controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

import app.ui.ConfigReader;
import app.ui.Logger;
import app.ui.UrlUtils;
import common.LogReporter;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The technical info screen: shows the server the app talks to, sends the log or a screenshot of
 * the screen to the server, resets the INI kept in the files folder (the defaults shipped with
 * the app stay) and asks the screen for the font test, which the screen guards with a password.
 * A screenshot goes as POST /logs/screenshot?details=...&user_id=...&session_id=... with the PNG
 * as the body; the server answers {"status": "ok", "id": N} or {"status": "error", "error": "..."}.
 */
public class TechInfoController implements View.OnClickListener {

	/** What the screen does for the controller. */
	public interface Callback {
		/** The user asked for the font test. */
		void onFontTestRequested();
	}

	private final BaseActivity activity;
	private final Callback callback;

	private TextView serverText;
	private TextView sendLogButton;
	private TextView sendScreenshotButton;
	private TextView clearIniButton;
	private TextView fontTestButton;

	/** True while a log or a screenshot is on its way; a second one waits for it. */
	private boolean sending = false;

	public TechInfoController(BaseActivity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Takes the screen's views: the server line and the four actions. */
	public void bind(TextView serverText, TextView sendLogButton, TextView sendScreenshotButton, TextView clearIniButton, TextView fontTestButton) {
		this.serverText = serverText;
		this.sendLogButton = sendLogButton;
		this.sendScreenshotButton = sendScreenshotButton;
		this.clearIniButton = clearIniButton;
		this.fontTestButton = fontTestButton;
		for (TextView button : new TextView[] { sendLogButton, sendScreenshotButton, clearIniButton, fontTestButton }) {
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		showServer();
	}

	/** Shows the address of the server from the INI. */
	private void showServer() {
		if (serverText == null) {
			return;
		}
		String server = UrlUtils.getBaseUrl();
		serverText.setText("Сервер: " + (server.length() > 0 ? server : "не задан"));
	}

	@Override
	public void onClick(View view) {
		if (view == sendLogButton) {
			sendLog();
		} else if (view == sendScreenshotButton) {
			sendScreenshot();
		} else if (view == clearIniButton) {
			clearIni();
		} else if (view == fontTestButton) {
			if (callback != null) {
				callback.onFontTestRequested();
			}
		}
	}

	private void sendLog() {
		if (sending) {
			Toast.makeText(activity, "Отправка уже идет", Toast.LENGTH_SHORT).show();
			return;
		}
		LogReporter.send(activity, activity.getScreenName() + ">tech_info", "журнала", false, new Runnable() {
			@Override
			public void run() {
				sending = true;
			}
		}, new Runnable() {
			@Override
			public void run() {
				sending = false;
			}
		});
	}

	/** Draws the screen into a PNG and sends it in the background. */
	private void sendScreenshot() {
		if (sending) {
			Toast.makeText(activity, "Отправка уже идет", Toast.LENGTH_SHORT).show();
			return;
		}
		View root = activity.getWindow().getDecorView().getRootView();
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			Toast.makeText(activity, "Не удалось сделать снимок экрана", Toast.LENGTH_LONG).show();
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		bitmap.recycle();
		final byte[] data = png.toByteArray();
		final String details = activity.getScreenName() + ">tech_info";
		sending = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String error = uploadScreenshot(details, data);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sending = false;
						Toast.makeText(activity, error == null ? "Снимок экрана отправлен" : "Ошибка отправки снимка экрана: " + error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "screenshot").start();
	}

	/** Sends the PNG; null when the server took it, otherwise what went wrong. */
	private static String uploadScreenshot(String details, byte[] png) {
		try {
			return LogReporter.post("/logs/screenshot?details=" + URLEncoder.encode(details, "UTF-8"), "image/png", png, "screenshot", "снимок");
		} catch (java.io.UnsupportedEncodingException e) {
			return "не удалось сделать запрос на сервер";
		}
	}

	/** Deletes the INI of the files folder and reads the settings again (the shipped defaults stay). */
	private void clearIni() {
		File ini = new File(ApplicationCustom.getAppContext().getFilesDir(), ConfigReader.FILE_NAME);
		if (!ini.exists()) {
			Toast.makeText(activity, "Файл настроек INI не задан", Toast.LENGTH_LONG).show();
			return;
		}
		boolean deleted = ini.delete();
		ConfigReader.load();
		showServer();
		Logger.info("INI", "clear " + ini + ": " + deleted);
		Toast.makeText(activity, deleted ? "Настройки INI сброшены" : "Не удалось удалить файл настроек INI", Toast.LENGTH_LONG).show();
	}
}
