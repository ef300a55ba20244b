package common;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import account.AccountUtils;
import app.ui.AppLog;
import app.ui.Logger;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import logging.ServerUrls;
import util.StringUtils;

/**
 * Sends the app's log file (AppLog.getLogFile()) to the server with a line that tells where it
 * was sent from: POST /logs/upload?details=...&version=...&element=...&user_id=...&session_id=...
 * with the log as the text body. The server answers {"status": "ok", "id": N} or
 * {"status": "error", "error": "..."}.
 */
public class LogReporter {

	/**
	 * Sends the log in the background. onStart runs at once and onDone when the sending is over,
	 * both on the UI thread; the user is told how it went ("Отправка отчета завершена"), except
	 * of a success when quiet.
	 */
	public static void send(final Activity activity, final String details, final String what, final boolean quiet,
			final Runnable onStart, final Runnable onDone) {
		if (onStart != null) {
			onStart.run();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String error = upload(details);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (onDone != null) {
							onDone.run();
						}
						if (error != null) {
							Toast.makeText(activity, String.format("Ошибка отправки %s: %s", what, error), Toast.LENGTH_LONG).show();
						} else if (!quiet) {
							Toast.makeText(activity, String.format("Отправка %s завершена", what), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}, "log-report").start();
	}

	/** Sends the log file; null when the server took it, otherwise what went wrong. */
	static String upload(String details) {
		File log = AppLog.getLogFile();
		if (log == null || !log.isFile()) {
			return "нет файла журнала";
		}
		HttpURLConnection conn = null;
		try {
			String element = Logger.getElementContext();
			String url = ServerUrls.resolve(UrlUtils.getBaseUrl() + "/logs/upload?details=" + URLEncoder.encode(StringUtils.orDefault(details, ""), "UTF-8")
					+ "&version=" + URLEncoder.encode(AccountUtils.getVersionNumber(), "UTF-8")
					+ "&element=" + (element == null ? "" : element)
					+ "&user_id=__USER_ID__&session_id=__SESSION_ID__");
			conn = (HttpURLConnection) new URL(url).openConnection();
			UserAgentHelper.applyUserAgent(conn);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			try (InputStream in = new FileInputStream(log); OutputStream out = conn.getOutputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.closeConnection(conn);
				return "неправильный код ответа " + code;
			}
			JSONObject answer = new JSONObject(StringUtils.readStream(conn.getInputStream()));
			if (!"ok".equals(answer.optString("status"))) {
				return answer.optString("error", "сервер не принял отчет");
			}
			Logger.info("LOGS", "log sent as #" + answer.optInt("id"));
			return null;
		} catch (Exception e) {
			Logger.error("LOGS", "log not sent", e);
			return "не удалось сделать запрос на сервер";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
