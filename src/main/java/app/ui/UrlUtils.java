package app.ui;

/**
 * Addresses of the app's server. Every request starts from the "server" value of the INI
 * (see ConfigReader).
 */
public class UrlUtils {

	/** The server's base address without a trailing slash, or "" when none is set. */
	public static String getBaseUrl() {
		String url = ConfigReader.getValue("server", "");
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
