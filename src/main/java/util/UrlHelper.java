package util;

/**
 * Finishing of links before they leave the app.
 */
public class UrlHelper {

	/**
	 * The link without a dangling query mark or parameter separator: "http://h/p?" gives
	 * "http://h/p" and "http://h/p?a=1&" gives "http://h/p?a=1" (what StringUtils.toParamUrl
	 * leaves when no parameter was set).
	 */
	public static String normalize(String url) {
		if (url == null) {
			return "";
		}
		int hash = url.indexOf('#');
		String base = hash >= 0 ? url.substring(0, hash) : url;
		String fragment = hash >= 0 ? url.substring(hash) : "";
		while (base.endsWith("?") || base.endsWith("&")) {
			base = base.substring(0, base.length() - 1);
		}
		return base.replace("?&", "?") + fragment;
	}
}
