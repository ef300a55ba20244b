package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;

import app.util.ChatTitles;
import contacts.Element;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Text helpers used all over the app: string resources, defaults for null text, number parsing,
 * dates, URLs and query parameters, the clipboard, and the BBCode renderer for messages.
 */
public class StringUtils {

	/** The inner link that message texts use for "send the logs"; LinkClickHandler handles it itself. */
	public static final String DEFAULT_URL = "talvovan-app://send_logs";

	/** The separator put between the parts of the app's title and version lines. */
	public static final String SEPARATOR = "\n";

	/** Separator of the items of a stack kept as one string (see joinStack). */
	private static final String STACK_SEPARATOR = "\n";

	/** The text of a string resource, from the application's context. */
	public static String getString(int resId) {
		return getString((Context) null, resId);
	}

	/** The text of a string resource; a null context means the application's. */
	public static String getString(Context context, int resId) {
		Context ctx = context != null ? context : ApplicationCustom.getAppContext();
		return ctx.getString(resId);
	}

	/** The text of a string resource, through a fragment (its host, or the application when detached). */
	public static String getString(Fragment fragment, int resId) {
		return getString(fragment != null ? fragment.getContext() : null, resId);
	}

	/** The text itself, or the default when the text is null or empty. */
	public static String orDefault(String text, String defaultValue) {
		return (text == null || text.length() == 0) ? defaultValue : text;
	}

	/** True for null or "". */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/** True for null or text of white space only. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** The text without leading and trailing white space; "" for null. */
	public static String normalize(String text) {
		return text == null ? "" : text.trim();
	}

	/** Two strings that are both null or equal. */
	public static boolean equalsNullable(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The decimal number in the text (surrounding spaces allowed), or the default. */
	public static int parseInt(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The decimal long number in the text, or the default. */
	public static long parseLong(String text, long defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The number in the text ("12.5"; a comma works as the decimal point too), or the default. */
	public static float parseFloat(String text, float defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Reads a stream to its end as UTF-8 text and closes it. */
	public static String readStream(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The text URL-encoded (UTF-8) for a query string or a form field; "" for null. */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
	}

	/** The UTF-8 bytes of the text. */
	public static byte[] toUtf8Bytes(String text) {
		return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
	}

	/** Hexadecimal writing of bytes. */
	public static class Hex {

		private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

		/** Two upper-case hex digits per byte. */
		public static String toHex(byte[] bytes) {
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
			}
			return sb.toString();
		}
	}

	/** A badge count: "" for none, "99+" above 99. */
	public static String formatCount(int count) {
		if (count <= 0) {
			return "";
		}
		return count > 99 ? "99+" : String.valueOf(count);
	}

	/** A moment given in milliseconds as "dd.MM.yyyy HH:mm". */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	/** A date given in epoch seconds as "dd.MM.yyyy"; "" for 0 or less. */
	public static String formatDate(long seconds) {
		return formatDate("dd.MM.yyyy", seconds);
	}

	/** A moment given in epoch seconds in a SimpleDateFormat pattern ("HH:mm" when none); "" for 0 or less. */
	public static String formatDate(String pattern, long seconds) {
		if (seconds <= 0) {
			return "";
		}
		String p = isEmpty(pattern) ? "HH:mm" : pattern;
		return new SimpleDateFormat(p, Locale.getDefault()).format(new Date(seconds * 1000L));
	}

	/** A moment given in epoch seconds as "dd.MM HH:mm", with the year and the seconds when asked. */
	public static String formatDateTime(long seconds, boolean withYear, boolean withSeconds) {
		String pattern = (withYear ? "dd.MM.yyyy" : "dd.MM") + (withSeconds ? " HH:mm:ss" : " HH:mm");
		return formatDate(pattern, seconds);
	}

	/** A file size in bytes as "512 Б", "1,5 КБ", "2,0 МБ" or "1,2 ГБ". */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " Б";
		}
		String[] units = {"КБ", "МБ", "ГБ"};
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
	}

	/**
	 * The text cut to at most maxLength characters, the marker standing for what was cut:
	 * ("abcdefgh", "~", 5) gives "abcd~".
	 */
	public static String truncateWithMarker(String text, String marker, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		String m = marker == null ? "" : marker;
		int keep = Math.max(0, maxLength - m.length());
		return text.substring(0, keep) + m;
	}

	/** The number a view carries as its tag (an Integer or its text), or the default. */
	public static int getViewPosition(View view, int defaultValue) {
		Object tag = view != null ? view.getTag() : null;
		if (tag instanceof Integer) {
			return (Integer) tag;
		}
		return tag == null ? defaultValue : parseInt(tag.toString(), defaultValue);
	}

	/** A stack as one string, bottom item first; read back with parseStack or parseIntStack. */
	public static String joinStack(Stack<?> stack) {
		StringBuilder sb = new StringBuilder();
		if (stack != null) {
			for (Object item : stack) {
				if (sb.length() > 0) {
					sb.append(STACK_SEPARATOR);
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/** A stack of strings from joinStack's text; empty for null or "". */
	public static Stack<String> parseStack(String text) {
		Stack<String> stack = new Stack<String>();
		if (!isEmpty(text)) {
			for (String item : text.split(STACK_SEPARATOR, -1)) {
				stack.push(item);
			}
		}
		return stack;
	}

	/** A stack of numbers from joinStack's text; items that are not numbers are left out. */
	public static Stack<Integer> parseIntStack(String text) {
		Stack<Integer> stack = new Stack<Integer>();
		for (String item : parseStack(text)) {
			String s = item.trim();
			if (s.length() > 0) {
				try {
					stack.push(Integer.parseInt(s));
				} catch (NumberFormatException e) {
					// not a page number
				}
			}
		}
		return stack;
	}

	/** The separator put between the parts of the app's title and version lines. */
	public static String getSeparator() {
		return SEPARATOR;
	}

	/** Puts the text on the clipboard under a label: 0 when done, -1 when it could not be. */
	public static int copyText(Context context, String text, String label) {
		try {
			Context ctx = context != null ? context : ApplicationCustom.getAppContext();
			ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm == null) {
				return -1;
			}
			cm.setPrimaryClip(ClipData.newPlainText(label, text == null ? "" : text));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The inner "send logs" link (see DEFAULT_URL). */
	public static String getDefaultUrl() {
		return DEFAULT_URL;
	}

	/** A minitel number written as a link: "#" and digits, e.g. "#12345". */
	public static boolean isMinitelUrl(String url) {
		return url != null && url.matches("#[0-9]+");
	}

	/** A user's unique name written as a link: "@" and letters, digits, '_', '.' or '-', e.g. "@ivanov". */
	public static boolean isTalvovanUniqUrl(String url) {
		return url != null && url.matches("@[A-Za-z0-9_.\\-]+");
	}

	/** A link as typed, tidied: no surrounding spaces, back slashes as slashes, the scheme in lower case. */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String u = url.trim().replace('\\', '/');
		int colon = u.indexOf("://");
		if (colon > 0) {
			u = u.substring(0, colon).toLowerCase(Locale.ROOT) + u.substring(colon);
		}
		return u;
	}

	/** The link with "https://" put before it when it names no scheme. */
	public static String withScheme(String url) {
		if (url == null || url.length() == 0 || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
			return url;
		}
		return "https://" + url;
	}

	/** The link made ready for parameters: with a "?" when it has no query part yet. */
	public static String toParamUrl(String url) {
		if (url == null) {
			return "";
		}
		int hash = url.indexOf('#');
		String base = hash >= 0 ? url.substring(0, hash) : url;
		String fragment = hash >= 0 ? url.substring(hash) : "";
		if (base.indexOf('?') < 0) {
			base = base + "?";
		}
		return base + fragment;
	}

	/**
	 * The link with the query parameter set to the value (URL-encoded): replaced where the link
	 * has it, added otherwise. ("http://h/p?a=1", "b", "x y") gives "http://h/p?a=1&b=x+y".
	 */
	public static String setParam(String url, String name, String value) {
		String u = toParamUrl(url);
		int hash = u.indexOf('#');
		String fragment = hash >= 0 ? u.substring(hash) : "";
		String base = hash >= 0 ? u.substring(0, hash) : u;
		int q = base.indexOf('?');
		String path = base.substring(0, q);
		String query = base.substring(q + 1);
		StringBuilder sb = new StringBuilder();
		boolean set = false;
		if (query.length() > 0) {
			for (String pair : query.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				String key = pair.indexOf('=') >= 0 ? pair.substring(0, pair.indexOf('=')) : pair;
				if (sb.length() > 0) {
					sb.append('&');
				}
				if (key.equals(name)) {
					sb.append(name).append('=').append(encode(value));
					set = true;
				} else {
					sb.append(pair);
				}
			}
		}
		if (!set) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(name).append('=').append(encode(value));
		}
		return path + "?" + sb + fragment;
	}

	/** A web page's origin as given by a page script, tidied: no spaces, no trailing '/'. */
	public static String normalizeOrigin(String origin) {
		String o = normalizeUrl(origin);
		while (o.endsWith("/")) {
			o = o.substring(0, o.length() - 1);
		}
		return o;
	}

	/**
	 * A value that a page script returned as a JSON string ("\"{\\\"a\\\":1}\"") as plain text
	 * ("{\"a\":1}"); text that is not quoted comes back as it is.
	 */
	public static String unquote(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
			try {
				Object v = new JSONTokener(t).nextValue();
				if (v instanceof String) {
					return (String) v;
				}
			} catch (Exception e) {
				return t.substring(1, t.length() - 1);
			}
		}
		return t;
	}

	/**
	 * Undoes the back-slash escaping of stored text: "\n", "\r" and "\t" become the characters,
	 * any other escaped character ("\\", "\;") stands for itself.
	 */
	public static String unescape(String text) {
		if (text == null || text.indexOf('\\') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The attributes of a BBCode tag header as "name=value" items joined by ';': quotes are
	 * dropped and HTML entities decoded. {@code msgid="3:15" sender=2:7} gives
	 * "msgid=3:15;sender=2:7"; a header already written with ';' stays as it is.
	 */
	public static String decodeAttrs(String header) {
		if (header == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		StringBuilder item = new StringBuilder();
		char quote = 0;
		for (int i = 0; i <= header.length(); i++) {
			char c = i < header.length() ? header.charAt(i) : ' ';
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					item.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (Character.isWhitespace(c) || c == ';') {
				if (item.length() > 0) {
					if (out.length() > 0) {
						out.append(';');
					}
					out.append(item);
					item.setLength(0);
				}
			} else {
				item.append(c);
			}
		}
		return out.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&#59;", ";").replace("&amp;", "&");
	}

	/**
	 * Tidies the spans of edited text: spans left empty by the edit are dropped and, with
	 * linkify, the links are found again (web addresses, e-mail and phone numbers).
	 */
	public static void normalizeSpans(Editable text, boolean linkify) {
		if (text == null) {
			return;
		}
		for (android.text.style.CharacterStyle span : text.getSpans(0, text.length(), android.text.style.CharacterStyle.class)) {
			int start = text.getSpanStart(span);
			boolean composing = (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0;
			if (!composing && start >= 0 && start == text.getSpanEnd(span)) {
				text.removeSpan(span);
			}
		}
		if (linkify) {
			Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		}
	}

	/**
	 * Renders a message's BBCode as styled text.
	 * Tags: [b], [i], [u], [s], [color=#rrggbb], [size=70%] (of textSize) or [size=N] (sp),
	 * [url]address[/url], [url=address]text[/url], [img]address[/img] and [user=ID] (the name of
	 * user ID). Unknown tags stay as text; "\r\n" becomes "\n".
	 * An image is drawn as a frame of at most maxImageWidth x maxImageHeight (never lower than a
	 * line of the paint) linked to ChatTitles.withIndex(imageKey, n) (carrying the image's address)
	 * when a key is given, or to the image's address; its address is added to imageUrls when the
	 * list is given.
	 * A user not known yet is shown by its id and its key (Element.buildKey(2, id)) is added to
	 * unresolvedIds, so the caller can render the text again once it is loaded.
	 * linkColor (-1 for the paint's own) colours the links; autoLink also turns plain web
	 * addresses and e-mail addresses of the text into links.
	 */
	public static CharSequence toSpannable(String text, float textSize, HashSet<String> unresolvedIds,
			int maxImageWidth, int maxImageHeight, ArrayList<String> imageUrls, String imageKey,
			int linkColor, TextPaint paint, boolean autoLink) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (text == null) {
			return sb;
		}
		String src = text.replace("\r\n", "\n");
		// open tags: name, argument, start offset
		ArrayList<Object[]> open = new ArrayList<Object[]>();
		int imageIndex = 0;
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			int close = c == '[' ? src.indexOf(']', i) : -1;
			if (close < 0) {
				sb.append(c);
				i++;
				continue;
			}
			String tag = src.substring(i + 1, close);
			int eq = tag.indexOf('=');
			String name = (eq >= 0 ? tag.substring(0, eq) : tag).trim().toLowerCase(Locale.ROOT);
			String arg = eq >= 0 ? tag.substring(eq + 1).trim() : null;
			if (name.startsWith("/")) {
				String n = name.substring(1);
				int k = open.size() - 1;
				while (k >= 0 && !n.equals(open.get(k)[0])) {
					k--;
				}
				if (k < 0) {
					sb.append(src, i, close + 1);
				} else {
					Object[] o = open.remove(k);
					applyTag(sb, n, (String) o[1], (Integer) o[2], textSize, linkColor);
				}
				i = close + 1;
			} else if (name.equals("img")) {
				int end = src.indexOf("[/img]", close + 1);
				String url = (end < 0 ? src.substring(close + 1) : src.substring(close + 1, end)).trim();
				i = end < 0 ? src.length() : end + 6;
				if (imageUrls != null) {
					imageUrls.add(url);
				}
				String link = imageKey != null ? ChatTitles.withIndex(imageKey, imageIndex) + ChatTitles.URL_MARK + encode(url) : url;
				imageIndex++;
				int start = sb.length();
				sb.append('\uFFFC');
				sb.setSpan(new ImageSpan(imageFrame(maxImageWidth, maxImageHeight, paint)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				applyTag(sb, "url", link, start, textSize, linkColor);
			} else if (name.equals("user") && arg != null) {
				int id = parseInt(arg, -1);
				Element user = id > 0 ? ElementFactory.getElement(id, 2) : null;
				int start = sb.length();
				if (user != null && user.getName().length() > 0) {
					sb.append(user.getName());
				} else {
					sb.append("#").append(arg);
					if (unresolvedIds != null && id > 0) {
						unresolvedIds.add(Element.buildKey(2, id));
					}
				}
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				i = close + 1;
			} else if (name.equals("b") || name.equals("i") || name.equals("u") || name.equals("s")
					|| name.equals("color") || name.equals("size") || name.equals("url")) {
				open.add(new Object[] {name, arg, sb.length()});
				i = close + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		// tags left open run to the end of the text
		for (int k = open.size() - 1; k >= 0; k--) {
			Object[] o = open.get(k);
			applyTag(sb, (String) o[0], (String) o[1], (Integer) o[2], textSize, linkColor);
		}
		if (autoLink) {
			addPlainLinks(sb, linkColor);
		}
		return sb;
	}

	/** Puts the span of one closed tag over [start, end of text). */
	private static void applyTag(SpannableStringBuilder sb, String name, String arg, int start, float textSize, int linkColor) {
		int end = sb.length();
		if (end <= start) {
			return;
		}
		Object span = null;
		switch (name) {
			case "b":
				span = new StyleSpan(Typeface.BOLD);
				break;
			case "i":
				span = new StyleSpan(Typeface.ITALIC);
				break;
			case "u":
				span = new UnderlineSpan();
				break;
			case "s":
				span = new StrikethroughSpan();
				break;
			case "color":
				try {
					span = new ForegroundColorSpan(Color.parseColor(arg));
				} catch (Exception e) {
					span = null;
				}
				break;
			case "size":
				if (arg != null && arg.endsWith("%")) {
					float pct = parseFloat(arg.substring(0, arg.length() - 1), 100f);
					span = new AbsoluteSizeSpan(Math.round(textSize * pct / 100f));
				} else {
					int sp = parseInt(arg, -1);
					span = sp > 0 ? new AbsoluteSizeSpan(sp, true) : null;
				}
				break;
			case "url":
				String url = arg != null && arg.length() > 0 ? unquoteArg(arg) : sb.subSequence(start, end).toString().trim();
				sb.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (linkColor != -1) {
					span = new ForegroundColorSpan(linkColor);
				}
				break;
			default:
				break;
		}
		if (span != null) {
			sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static String unquoteArg(String arg) {
		if (arg.length() >= 2 && (arg.startsWith("\"") && arg.endsWith("\"") || arg.startsWith("'") && arg.endsWith("'"))) {
			return arg.substring(1, arg.length() - 1);
		}
		return arg;
	}

	/** The frame an inline image takes in the text. */
	private static GradientDrawable imageFrame(int maxWidth, int maxHeight, TextPaint paint) {
		int line = paint != null ? Math.round(paint.getFontSpacing()) : 16;
		int w = Math.max(line, maxWidth > 0 ? maxWidth : line * 4);
		int h = Math.max(line, maxHeight > 0 ? maxHeight * 3 / 4 : line * 3);
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.parseColor("#E6E8EE"));
		d.setStroke(Math.max(1, line / 16), Color.parseColor("#B0B4C0"));
		d.setCornerRadius(line / 4f);
		d.setBounds(0, 0, w, h);
		return d;
	}

	/** Links the plain web and e-mail addresses of the text that no tag linked yet. */
	private static void addPlainLinks(SpannableStringBuilder sb, int linkColor) {
		SpannableString plain = new SpannableString(sb.toString());
		if (!Linkify.addLinks(plain, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES)) {
			return;
		}
		for (URLSpan found : plain.getSpans(0, plain.length(), URLSpan.class)) {
			int start = plain.getSpanStart(found);
			int end = plain.getSpanEnd(found);
			if (sb.getSpans(start, end, URLSpan.class).length > 0 || sb.getSpans(start, end, ImageSpan.class).length > 0) {
				continue;
			}
			sb.setSpan(new URLSpan(found.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (linkColor != -1) {
				sb.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Reads a string piece by piece: tokens up to a separator, numbers, the rest.
	 * "42;7" read with nextToken(";", -1) twice gives 42 and 7; a missing token reads as "" (or
	 * the default number).
	 */
	public static class LineReader {

		private final String text;
		private int pos = 0;

		public LineReader(String text) {
			this.text = text == null ? "" : text;
		}

		/** True once everything has been read. */
		public boolean atEnd() {
			return pos >= text.length();
		}

		/**
		 * The text up to the separator, which is passed over; all that is left when the separator
		 * doesn't follow; "" at the end. Never null.
		 */
		public String nextToken(String separator) {
			if (atEnd()) {
				return "";
			}
			int at = text.indexOf(separator, pos);
			String token;
			if (at < 0) {
				token = text.substring(pos);
				pos = text.length();
			} else {
				token = text.substring(pos, at);
				pos = at + separator.length();
			}
			return token;
		}

		/** The next token (see nextToken(String)) as a number, or the default. */
		public int nextToken(String separator, int defaultValue) {
			return parseInt(nextToken(separator), defaultValue);
		}

		/** All that is left; the reader is at its end afterwards. */
		public String rest() {
			String r = atEnd() ? "" : text.substring(pos);
			pos = text.length();
			return r;
		}

		/** All that is left, as a number, or the default. */
		public int readInt(int defaultValue) {
			return parseInt(rest(), defaultValue);
		}

		/** Passes over the prefix when what is left starts with it. */
		public void skipPrefix(String prefix) {
			if (prefix != null && text.startsWith(prefix, pos)) {
				pos += prefix.length();
			}
		}

		/**
		 * Where the text next holds the string, counted from the reading position and searched
		 * from offset "from" on; -1 when it doesn't. Reads nothing. For "2;note", (";", 0) gives 1.
		 */
		public int indexOfFrom(String s, int from) {
			int at = text.indexOf(s, pos + Math.max(0, from));
			return at < 0 ? -1 : at - pos;
		}
	}
}
