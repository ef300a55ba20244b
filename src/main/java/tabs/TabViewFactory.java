package tabs;

import android.widget.LinearLayout;

/**
 * Builds the view of one tab of a tab strip: the tab's title (its tag) and whether it is the
 * current tab. May return null when no view can be built.
 */
public interface TabViewFactory {
	LinearLayout create(String title, boolean current);
}
