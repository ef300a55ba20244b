package app.ui;

import android.content.Context;
import android.content.Intent;

import contacts.Element;
import logging.ServerUrls;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.OneElementActivity;

/**
 * Links in the app's texts: links to the portal's own hosts are moved onto the server setting,
 * and links to an element ("talvovan://element/TYPE:ID", or the server's "/element/TYPE:ID") open
 * the element in the app.
 */
public class LinkResolver {

	/** The app's own link scheme. */
	public static final String SCHEME = "talvovan://";

	/** The link on the server setting when it names a portal host; null when it stays as it is. */
	public static String resolveUrl(String url) {
		if (url == null) {
			return null;
		}
		String mapped = ServerUrls.mapHost(url);
		return mapped.equals(url) ? null : mapped;
	}

	/** The address to open for a link: the resolved one, or the link itself. */
	public static String resolve(String url) {
		String resolved = resolveUrl(url);
		return resolved != null ? resolved : url;
	}

	/** Opens an element link in the app's element screen; false for any other link. */
	public static boolean isHandledLocally(String url) {
		Logger.MessageKey key = parseElementLink(url);
		if (key == null) {
			return false;
		}
		Context ctx = ApplicationCustom.getAppContext();
		Intent intent = new Intent(ctx, OneElementActivity.class);
		intent.putExtra("bundle_param_element", Element.buildKey(key.first, key.second));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		Logger.info("LINKS", "opened in the app: " + url);
		return true;
	}

	/** The element key of an element link, or null when the link names no element. */
	static Logger.MessageKey parseElementLink(String url) {
		if (url == null) {
			return null;
		}
		String rest = null;
		String server = UrlUtils.getBaseUrl() + "/element/";
		if (url.startsWith(SCHEME + "element/")) {
			rest = url.substring((SCHEME + "element/").length());
		} else if (server.length() > "/element/".length() && ServerUrls.mapHost(url).startsWith(server)) {
			rest = ServerUrls.mapHost(url).substring(server.length());
		}
		if (rest == null) {
			return null;
		}
		Logger.MessageKey key = Element.parseKey(rest.split("[/?#]")[0]);
		return Element.isValidKey(key) ? key : null;
	}
}
