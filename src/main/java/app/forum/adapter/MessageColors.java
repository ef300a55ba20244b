package app.forum.adapter;

import android.graphics.Color;

/**
 * Colours of the parts of a message bubble that do not follow the font settings.
 */
public class MessageColors {

	/** The quoted message inside a bubble: its text, author and time. */
	public static int quoteTextColor = Color.parseColor("#5B7590");
}
