/*
 * Writes Maps, Collections, Strings, Numbers, Booleans and null as JSON text, and reads such text
 * back with a recursive reader that moves one shared one-element position array through it.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's JSON, without a library (the stand-in also runs alone, off the app's
 * classpath): values are Maps (objects, in insertion order), Collections (arrays), Strings,
 * Numbers, Booleans and null.
 */
class Json {

	/** An object from name, value pairs, kept in that order. */
	static Map<String, Object> obj(Object... nameValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			map.put(String.valueOf(nameValues[i]), nameValues[i + 1]);
		}
		return map;
	}

	/** The JSON text of a value. */
	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(first ? "" : ",");
				write(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
				first = false;
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				out.append(first ? "" : ",");
				write(item, out);
				first = false;
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			out.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
	}

	/** Reads a JSON text (numbers come back as Long or Double); throws on a malformed one. */
	static Object parse(String text) {
		int[] pos = { 0 };
		Object value = read(text, pos);
		skip(text, pos);
		if (pos[0] != text.length()) {
			throw new IllegalArgumentException("text after the value at " + pos[0]);
		}
		return value;
	}

	private static Object read(String s, int[] pos) {
		skip(s, pos);
		if (pos[0] >= s.length()) {
			throw new IllegalArgumentException("no value");
		}
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == '}') {
				pos[0]++;
				return map;
			}
			while (true) {
				skip(s, pos);
				String key = (String) read(s, pos);
				skip(s, pos);
				expect(s, pos, ':');
				map.put(key, read(s, pos));
				skip(s, pos);
				if (s.charAt(pos[0]++) == '}') {
					return map;
				}
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return list;
			}
			while (true) {
				list.add(read(s, pos));
				skip(s, pos);
				if (s.charAt(pos[0]++) == ']') {
					return list;
				}
			}
		}
		if (c == '"') {
			StringBuilder out = new StringBuilder();
			pos[0]++;
			while (s.charAt(pos[0]) != '"') {
				char ch = s.charAt(pos[0]++);
				if (ch == '\\') {
					char esc = s.charAt(pos[0]++);
					if (esc == 'u') {
						out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
						pos[0] += 4;
					} else {
						out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(esc)));
					}
				} else {
					out.append(ch);
				}
			}
			pos[0]++;
			return out.toString();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, pos[0])) {
				pos[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos[0];
		// Looser than the JSON grammar: "+5" reads as 5.0 and "007" as 7, while an integer past
		// the long range, such as one of 20 digits, throws NumberFormatException instead of
		// becoming a Double.
		while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
			pos[0]++;
		}
		String number = s.substring(start, pos[0]);
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static void expect(String s, int[] pos, char c) {
		if (s.charAt(pos[0]++) != c) {
			throw new IllegalArgumentException("'" + c + "' expected at " + (pos[0] - 1));
		}
	}
}
