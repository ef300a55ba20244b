package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/** The common look of the app's lists. */
public class ListStyler {

	/** Colour of the lines between items. */
	private static final int DIVIDER_COLOR = Color.parseColor("#DDE1EA");

	/**
	 * No pressed highlight and no fading edge; with dividers, a 1 dp line between items,
	 * otherwise none.
	 */
	public static void apply(ListView list, Context ctx, boolean dividers) {
		if (list == null) {
			return;
		}
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setVerticalFadingEdgeEnabled(false);
		if (dividers) {
			list.setDivider(new ColorDrawable(DIVIDER_COLOR));
			list.setDividerHeight(Math.max(1, ViewUtils.dpToPx(1f, ctx)));
		} else {
			list.setDivider(null);
			list.setDividerHeight(0);
		}
	}
}
