package app.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link taps in text views. The shared instance lets each link act by itself (an address opens in
 * the browser); one made with a listener hands every tap on a link to the listener instead,
 * telling a long press from a tap.
 */
public class LinkMovement extends LinkMovementMethod {

	/** A tap on a link. */
	public static class LinkClickEvent {
		/** The view and its text. */
		public final TextView view;
		public final Spannable text;
		/** The touch point on the screen. */
		public final float x;
		public final float y;
		/** The touch point as the touch event gives it: within the view. */
		public final float rawX;
		public final float rawY;

		public LinkClickEvent(TextView view, Spannable text, float x, float y, float rawX, float rawY) {
			this.view = view;
			this.text = text;
			this.x = x;
			this.y = y;
			this.rawX = rawX;
			this.rawY = rawY;
		}
	}

	public interface LinkClickListener {
		void onLinkClick(LinkClickEvent e, boolean longClick);
	}

	private static LinkMovement instance = null;

	private final LinkClickListener listener;
	private long downTime = 0;

	private LinkMovement(LinkClickListener listener) {
		this.listener = listener;
	}

	/** The shared movement without a listener. */
	public static synchronized LinkMovement getInstance(Context ctx) {
		if (instance == null) {
			instance = new LinkMovement(null);
		}
		return instance;
	}

	/** A movement that reports link taps to the listener. */
	public static LinkMovement create(Context ctx, LinkClickListener listener) {
		return new LinkMovement(listener);
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (listener == null) {
			return super.onTouchEvent(widget, buffer, event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = event.getEventTime();
		}
		if (action != MotionEvent.ACTION_UP || !hasLinkAt(widget, buffer, event)) {
			return super.onTouchEvent(widget, buffer, event);
		}
		boolean longClick = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
		listener.onLinkClick(new LinkClickEvent(widget, buffer, event.getRawX(), event.getRawY(), event.getX(), event.getY()), longClick);
		return true;
	}

	private static boolean hasLinkAt(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (layout == null) {
			return false;
		}
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		return buffer.getSpans(off, off, ClickableSpan.class).length > 0;
	}
}
