package app.ui;

/**
 * Addresses of the app's server. Every request starts from the "server" value of the INI
 * (see ConfigReader); the endpoint templates below are built on it, and their __NAME__
 * placeholders are filled by the callers (or by ServerUrls.resolve for __USER_ID__ and
 * __SESSION_ID__). The server's API root answers searches and element look-ups by their
 * parameters.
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

	/** A URL-encoded text decoded (UTF-8); a text that isn't validly encoded is returned as it is. */
	public static String decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return java.net.URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** The search address: the API root, to which "&word=...&mode=..." are appended. */
	public static String getSearchUrl() {
		return getBaseUrl() + "/";
	}

	/** Checks whether an e-mail is registered; the encoded e-mail and the token follow. */
	public static String getEmailCheckUrl() {
		return getBaseUrl() + "/local/check_email?email=";
	}

	/** Registers a user: __TIME__, __KEY__ (the request's signature) and __AREA__. */
	public static String getRegisterUrlTemplate() {
		return getBaseUrl() + "/local/register?time=__TIME__&key=__KEY__&area=__AREA__";
	}

	/** The regions of a country: __COUNTRY_ID__. */
	public static String getRegionsUrlTemplate() {
		return getBaseUrl() + "/local/region?country=__COUNTRY_ID__";
	}

	/**
	 * What lies inside a region (__REGION_ID__): its provinces where the country has them, its
	 * cities otherwise.
	 */
	public static String getSubregionsUrlTemplate(boolean withProvinces) {
		return withProvinces
				? getBaseUrl() + "/local/region_part?region=__REGION_ID__"
				: getBaseUrl() + "/local/sity?region=__REGION_ID__&old=0";
	}

	/** The cities of a province: __REGION_ID__ and __REGION_PART_ID__. */
	public static String getCitiesUrlTemplate() {
		return getBaseUrl() + "/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
	}

	/** Where the user stands in a forum (__MINITEL__): member or not, and the forum's tab. */
	public static String getChangePositionUrl() {
		return getBaseUrl() + "/forum/position?minitel=__MINITEL__&user_id=__USER_ID__&session_id=__SESSION_ID__";
	}

	/** Joins or leaves a forum (__MINITEL__) and subscribes or not: __JOIN_VALUE__, __SUBSCRIBE_VALUE__. */
	public static String getEntryActionUrl() {
		return getBaseUrl() + "/forum/entry?minitel=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__"
				+ "&user_id=__USER_ID__&session_id=__SESSION_ID__";
	}

	/** The server's page that creates a channel, opened in the app's web view. */
	public static String getNewChannelUrl() {
		return getBaseUrl() + "/channel/new?user_id=__USER_ID__&session_id=__SESSION_ID__";
	}

	/** Creates an organisation or a community inside one (multipart POST). */
	public static String getOrgEndpoint() {
		return getBaseUrl() + "/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__";
	}

	/** Renames a community: __COMMUNITY_ID__ and __NAME__. */
	public static String getCommunityEndpoint() {
		return getBaseUrl() + "/community/rename?id=__COMMUNITY_ID__&name=__NAME__&user_id=__USER_ID__&session_id=__SESSION_ID__";
	}

	/** Invites users into a community (multipart POST of "to", "from" and "users"). */
	public static String getNewCommunityEndpoint() {
		return getBaseUrl() + "/community/invite?user_id=__USER_ID__&session_id=__SESSION_ID__";
	}
}
