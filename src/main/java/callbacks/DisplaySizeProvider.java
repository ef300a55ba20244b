package callbacks;

import android.graphics.Point;

/** Gives the size of the display area a controller lays its views out in, in pixels. */
public interface DisplaySizeProvider {
	Point getDisplaySize();
}
