package logging;

import java.net.URLEncoder;

import app.ui.Logger;
import app.ui.UrlUtils;

/**
 * Turns an address template into the address a request goes to. Templates written for the
 * portal's own hosts (https://portal.example/..., https://reg.portal.example/...) are moved onto
 * the server setting (UrlUtils.getBaseUrl()); the placeholders __USER_ID__ and __SESSION_ID__
 * get the signed-in user and the session token; and an address without a query gets an empty
 * one ("?"), so that "&name=value" parameters can be appended to it.
 */
public class ServerUrls {

	/** The portal's hosts that templates name; the longer one first, as it is matched by prefix. */
	private static final String[] PORTAL_HOSTS = {
			"https://reg.portal.example", "http://reg.portal.example", "https://portal.example", "http://portal.example"};

	/** The address for a template, or null for null. */
	public static String resolve(String template) {
		if (template == null) {
			return null;
		}
		String url = mapHost(template.trim());
		String token = Logger.getTokenValue();
		try {
			url = url.replace("__USER_ID__", String.valueOf(CurrentUser.getId()))
					.replace("__SESSION_ID__", URLEncoder.encode(token == null ? "" : token, "UTF-8"));
		} catch (Exception e) {
			Logger.logException(e);
		}
		if (url.indexOf('?') < 0) {
			url = url + "?";
		}
		return url;
	}

	/** The address with a portal host replaced by the server setting; other addresses as they are. */
	public static String mapHost(String url) {
		for (String host : PORTAL_HOSTS) {
			if (url.startsWith(host) && (url.length() == host.length() || "/?".indexOf(url.charAt(host.length())) >= 0)) {
				return UrlUtils.getBaseUrl() + url.substring(host.length());
			}
		}
		return url;
	}
}
