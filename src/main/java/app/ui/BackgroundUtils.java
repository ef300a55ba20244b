package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets view backgrounds, nine-patch frames included.
 */
public class BackgroundUtils {

	/**
	 * Sets the drawable as the view's background; null removes it. A nine-patch also gives the
	 * view its padding.
	 */
	public static void setBackground(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		view.setBackground(drawable);
	}
}
