package app.about;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/** Drawables the app's screens build in code. */
public class Drawables {

	/** A plain colour pill: a rectangle of one colour with fully rounded ends, as behind counts. */
	public static class ColorSpan extends GradientDrawable {

		public ColorSpan(int color) {
			setShape(GradientDrawable.RECTANGLE);
			setColor(color);
		}

		@Override
		protected void onBoundsChange(Rect r) {
			super.onBoundsChange(r);
			setCornerRadius(Math.min(r.width(), r.height()) / 2f);
		}
	}
}
