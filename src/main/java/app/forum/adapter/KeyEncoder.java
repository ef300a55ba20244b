package app.forum.adapter;

import java.net.URLEncoder;

/**
 * Makes a free text (a file name) safe to stand as one item of a ';'-separated resource spec
 * such as "$user_image;@drawable;vmg_empty_scale=1.5f;NAME": UTF-8 percent-encoding, with spaces
 * as "%20". URLDecoder.decode gives the text back.
 */
public class KeyEncoder {

	/** The text percent-encoded; "" for null. */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
	}
}
