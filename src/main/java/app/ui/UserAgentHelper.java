package app.ui;

import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import app.ui.Logger;
import ru.talvovan.app_288000036641.ApplicationCustom;
import util.StringUtils;

/**
 * Sets the User-Agent header for HTTP connections used by the app.
 * Uses the existing, system or WebView user agent and appends a "TalvovanClient" suffix.
 */
public class UserAgentHelper {

	/**
	 * Applies a descriptive User-Agent to the given connection.
	 * Falls back to the system default user agent when none is set.
	 */
	public static void applyUserAgent(HttpURLConnection connection) {
		if (connection == null) {
			return;
		}
		String ua = connection.getRequestProperty("User-Agent");
		if (StringUtils.isEmpty(ua)) {
			ua = null;
			try {
				ua = System.getProperty("http.agent");
			} catch (Exception e) {
			}
		}
		if (StringUtils.isEmpty(ua)) {
			if (Logger.isSdkAtLeast(17)) {
				ua = null;
				try {
					ua = WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
				} catch (Exception e) {
				}
			}
		}
		ua = StringUtils.orDefault(ua, "");
		ua = ua + " TalvovanClient";
		connection.setRequestProperty("User-Agent", ua);
	}
}
