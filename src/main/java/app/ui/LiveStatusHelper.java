package app.ui;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a user's live status above the messages: the whole text when it fits the height it is
 * given, otherwise cut to that height with a button that opens and closes it.
 */
public class LiveStatusHelper {

	/** How the status was shown: open (whole text past the height) and whether it fits anyway. */
	public static class LiveStatusResult {

		public final boolean expanded;
		public final boolean fits;

		public LiveStatusResult(boolean expanded, boolean fits) {
			this.expanded = expanded;
			this.fits = fits;
		}
	}

	/**
	 * Binds the status text. An empty text hides the status. The text is measured at width less
	 * padding on both sides; when it is taller than maxHeight the scroll view is cut to maxHeight
	 * unless expanded, and (when expandable) the button shows, toggling through onToggle.
	 */
	public static LiveStatusResult bind(ScrollView scroll, LinearLayout layout, TextView textView, RelativeLayout buttonLayout, ImageView buttonImage,
			SpannableStringBuilder text, boolean expandable, int width, int maxHeight, int padding, boolean expanded, View.OnClickListener onToggle) {
		if (text == null || text.length() == 0) {
			layout.setVisibility(View.GONE);
			return new LiveStatusResult(false, true);
		}
		layout.setVisibility(View.VISIBLE);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(text);
		textView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		boolean fits = textView.getMeasuredHeight() <= maxHeight;
		boolean open = expanded && expandable && !fits;
		ViewGroup.LayoutParams p = scroll.getLayoutParams();
		if (p != null) {
			p.height = fits || open ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight;
			scroll.setLayoutParams(p);
		}
		boolean showButton = expandable && !fits;
		buttonLayout.setVisibility(showButton ? View.VISIBLE : View.GONE);
		buttonLayout.setOnClickListener(showButton ? onToggle : null);
		if (showButton) {
			buttonImage.setImageDrawable(ResourceUtils.loadDrawable(open ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
		}
		return new LiveStatusResult(open, fits);
	}
}
