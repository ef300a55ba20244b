package common;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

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
		try {
			String element = Logger.getElementContext();
			return post("/logs/upload?details=" + URLEncoder.encode(StringUtils.orDefault(details, ""), "UTF-8")
					+ "&version=" + URLEncoder.encode(AccountUtils.getVersionNumber(), "UTF-8") + "&element=" + (element == null ? "" : element),
					"text/plain; charset=utf-8", Files.readAllBytes(log.toPath()), "log", "отчет");
		} catch (IOException e) {
			Logger.error("LOGS", "log not sent", e);
			return "не удалось сделать запрос на сервер";
		}
	}

	/**
	 * Posts a report (what, for the log; whatRu, the word the user is told) to the server's path
	 * with its query, as the signed-in user; null when the server took it, otherwise what went wrong.
	 */
	public static String post(String pathAndQuery, String contentType, byte[] body, String what, String whatRu) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(ServerUrls.resolve(UrlUtils.getBaseUrl() + pathAndQuery + "&user_id=__USER_ID__&session_id=__SESSION_ID__")).openConnection();
			UserAgentHelper.applyUserAgent(conn);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.closeConnection(conn);
				return "неправильный код ответа " + code;
			}
			JSONObject answer = new JSONObject(StringUtils.readStream(conn.getInputStream()));
			if (!"ok".equals(answer.optString("status"))) {
				return answer.optString("error", "сервер не принял " + whatRu);
			}
			Logger.info("LOGS", what + " sent as #" + answer.optInt("id"));
			return null;
		} catch (Exception e) {
			Logger.error("LOGS", what + " not sent", e);
			return "не удалось сделать запрос на сервер";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
