package util;

/**
 * Single parameters of the "<name>value</name>" markup (see ParamUtils), such as the image list
 * a message view keeps: "<img_url_0>...</img_url_0><img_count>1</img_count>".
 */
public class UrlParams {

	/** The parameter's value, or the default when the text doesn't hold it. */
	public static String getParam(String text, String name, String defaultValue) {
		String value = ParamUtils.parse(text).get(name);
		return value == null ? defaultValue : value;
	}

	/** The parameter's value as a whole number, or the default. */
	public static int getIntParam(String text, String name, int defaultValue) {
		return StringUtils.parseInt(getParam(text, name, null), defaultValue);
	}
}
