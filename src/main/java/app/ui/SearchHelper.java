package app.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a search string in a field with its matches highlighted.
 */
public class SearchHelper {

	/** One match: the characters [start, end) of the text. */
	public static class Match {
		public int start;
		public int end;

		public Match(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	/** How matches are found and shown. */
	public static class Options {
		/** Background colour of a match. */
		public int color = Color.parseColor("#FFE082");
		/** Upper and lower case match each other. */
		public boolean ignoreCase = true;
	}

	/** Highlight spans put by this class, told from others. */
	private static class Highlight extends BackgroundColorSpan {
		Highlight(int color) {
			super(color);
		}
	}

	/**
	 * Puts the search string in the field (unless it holds it already) and highlights the
	 * matches: the given ones, or, for null, every place the field's text holds the string.
	 * Null options mean the defaults.
	 */
	public static void highlight(EditText field, String searchString, ArrayList<Match> matches, Options options) {
		if (field == null) {
			return;
		}
		Options o = options != null ? options : new Options();
		String s = searchString == null ? "" : searchString;
		if (!field.getText().toString().equals(s)) {
			field.setText(s);
			field.setSelection(s.length());
		}
		Editable text = field.getText();
		for (Highlight h : text.getSpans(0, text.length(), Highlight.class)) {
			text.removeSpan(h);
		}
		ArrayList<Match> list = matches != null ? matches : find(text.toString(), s, o.ignoreCase);
		for (Match m : list) {
			if (m.start >= 0 && m.end <= text.length() && m.start < m.end) {
				text.setSpan(new Highlight(o.color), m.start, m.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static ArrayList<Match> find(String text, String query, boolean ignoreCase) {
		ArrayList<Match> list = new ArrayList<Match>();
		if (query.length() == 0) {
			return list;
		}
		String t = ignoreCase ? text.toLowerCase(Locale.getDefault()) : text;
		String q = ignoreCase ? query.toLowerCase(Locale.getDefault()) : query;
		int at = t.indexOf(q);
		while (at >= 0) {
			list.add(new Match(at, at + q.length()));
			at = t.indexOf(q, at + q.length());
		}
		return list;
	}
}
