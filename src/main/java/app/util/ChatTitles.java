package app.util;

import app.ui.Logger;
import util.StringUtils;

/**
 * Links to the images of a message (or of a mark being edited). The key of a message's images is
 * "talvovan-img://CHAT:MSG"; the link to one image adds its index, "talvovan-img://3:15/0", and
 * may carry the image's own address, "talvovan-img://3:15/0?url=https%3A%2F%2F...". A tap on such
 * a link opens the image viewer with every image of the message (LinkClickHandler).
 */
public class ChatTitles {

	/** The scheme of image links. */
	public static final String SCHEME = "talvovan-img";

	/** What stands before the image's own address in a link. */
	public static final String URL_MARK = "?url=";

	/** The key of the images of a message: its chat and message ids; a null scheme means SCHEME. */
	public static String imageKey(String scheme, int chatId, int msgId) {
		return (scheme != null ? scheme : SCHEME) + "://" + chatId + ":" + msgId;
	}

	/** The link to the image at that index of the key's message. */
	public static String withIndex(String key, int index) {
		return key + "/" + index;
	}

	/** The part of an image link after the scheme ("3:15/0?url=..."), or null for any other link. */
	public static String extractKey(String url) {
		String prefix = SCHEME + "://";
		if (url == null || !url.startsWith(prefix)) {
			return null;
		}
		return url.substring(prefix.length());
	}

	/** The message an image link's part (see extractKey) names: chat and message ids. */
	public static Logger.MessageKey parseKey(String imageInfo) {
		StringUtils.LineReader reader = new StringUtils.LineReader(imageInfo);
		int chatId = reader.nextToken(":", -1);
		int msgId = StringUtils.parseInt(reader.nextToken("/"), -1);
		return new Logger.MessageKey(chatId, msgId);
	}

	/** The image's index from an image link's part, or -1. */
	public static int parseIndex(String imageInfo) {
		if (imageInfo == null) {
			return -1;
		}
		int slash = imageInfo.indexOf('/');
		if (slash < 0) {
			return -1;
		}
		int end = imageInfo.indexOf('?', slash);
		return StringUtils.parseInt(imageInfo.substring(slash + 1, end < 0 ? imageInfo.length() : end), -1);
	}

	/**
	 * What to open when the message of an image link isn't at hand: the image's own address when
	 * the link carries it, otherwise the link as it is.
	 */
	public static String fallbackUrl(String url) {
		int at = url == null ? -1 : url.indexOf(URL_MARK);
		if (at < 0 || extractKey(url) == null) {
			return url;
		}
		try {
			return java.net.URLDecoder.decode(url.substring(at + URL_MARK.length()), "UTF-8");
		} catch (Exception e) {
			return url;
		}
	}
}
