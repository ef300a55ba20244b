package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.forum.adapter.ForumMessage;

/**
 * A message text that draws a postfix (the time and a status icon) at the bottom right of its
 * last line, the way chat bubbles do. The postfix goes onto the last line when it fits there;
 * otherwise the view widens up to the maximum available width, and when that is not enough it
 * gets one more line of height. Space for the "more" arrow is kept below the text.
 */
public class TextViewWithPostfix extends TextView {

	/** Gap between the end of the text and the postfix, in pixels. */
	private static final int GAP = 4;

	private final TextPaint postfixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private CharSequence postfixText = null;
	private boolean postfixVisible = false;
	private Drawable statusIcon = null;
	private Drawable sendingIcon = null;
	private boolean isSending = false;
	private int iconWidth = 0;
	private int iconHeight = 0;

	private int maxAvailableWidth = 0;
	private int moreBtnSize = 0;
	private ForumMessage msgItem = null;

	/** Width of the postfix with its icon; -1 until measured. */
	private int postfixWidth = -1;

	public TextViewWithPostfix(Context context) {
		super(context);
	}

	public TextViewWithPostfix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithPostfix(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Forgets the measured postfix, for a view reused for another message. */
	public void clearCache() {
		postfixWidth = -1;
	}

	/** The widest the view may grow to make room for the postfix; 0 or less means no growth. */
	public void setMaxAvailableWidth(int width) {
		maxAvailableWidth = width;
	}

	/** The message this view shows. */
	public void setCorrespondingMsgItem(ForumMessage msg) {
		msgItem = msg;
	}

	public ForumMessage getCorrespondingMsgItem() {
		return msgItem;
	}

	/** Height kept free below the text for the "more" arrow. */
	public void setMoreBtnSize(int size) {
		moreBtnSize = Math.max(0, size);
	}

	/** Postfix text size in pixels. */
	public void setPostfixTextSize(int px) {
		postfixPaint.setTextSize(px);
		postfixWidth = -1;
	}

	/** Postfix colour as "#RRGGBB". */
	public void setPostfixTextColor(String color) {
		postfixPaint.setColor(Color.parseColor(color));
	}

	public void setPostfixText(SpannableStringBuilder text) {
		postfixText = text;
		postfixVisible = true;
		postfixWidth = -1;
	}

	/**
	 * The status icon drawn after the postfix text, w by h pixels. While sending, the sending
	 * icon is drawn instead.
	 */
	public void setStatusDrawables(Drawable status, int w, int h, Drawable sending, boolean sendingNow) {
		statusIcon = status;
		sendingIcon = sending;
		isSending = sendingNow;
		iconWidth = Math.max(0, w);
		iconHeight = Math.max(0, h);
		postfixWidth = -1;
	}

	/** The text is shown without a postfix. */
	public void hidePostfix() {
		postfixVisible = false;
		postfixWidth = -1;
	}

	/** Measures and draws again after the postfix changed. */
	public void updatePostfix() {
		postfixWidth = -1;
		requestLayout();
		invalidate();
	}

	private Drawable currentIcon() {
		return isSending && sendingIcon != null ? sendingIcon : statusIcon;
	}

	private boolean hasPostfix() {
		return postfixVisible && ((postfixText != null && postfixText.length() > 0) || currentIcon() != null);
	}

	private int getPostfixWidth() {
		if (postfixWidth < 0) {
			int w = 0;
			if (postfixText != null) {
				w += (int) Math.ceil(postfixPaint.measureText(postfixText, 0, postfixText.length()));
			}
			if (currentIcon() != null) {
				w += iconWidth;
			}
			postfixWidth = w;
		}
		return postfixWidth;
	}

	private int getPostfixHeight() {
		Paint.FontMetricsInt fm = postfixPaint.getFontMetricsInt();
		return Math.max(fm.descent - fm.ascent, currentIcon() != null ? iconHeight : 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		Layout layout = getLayout();
		if (hasPostfix() && layout != null && layout.getLineCount() > 0) {
			int maxLines = getMaxLines();
			int shownLines = (maxLines > 0) ? Math.min(layout.getLineCount(), maxLines) : layout.getLineCount();
			int lastLine = shownLines - 1;
			float lastWidth = layout.getLineWidth(lastLine);
			int paddings = getCompoundPaddingLeft() + getCompoundPaddingRight();
			int needed = (int) Math.ceil(lastWidth) + GAP + getPostfixWidth();
			boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
			if (needed <= width - paddings) {
				// fits on the last line as it is
			} else if (!exactWidth && maxAvailableWidth > 0 && needed + paddings <= maxAvailableWidth) {
				width = needed + paddings;
			} else {
				height += getPostfixHeight();
			}
		}
		height += moreBtnSize;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasPostfix()) {
			return;
		}
		int right = getWidth() - getCompoundPaddingRight() + getScrollX();
		int bottom = getHeight() - getCompoundPaddingBottom() - moreBtnSize + getScrollY();
		Drawable icon = currentIcon();
		if (icon != null) {
			canvas.save();
			canvas.translate(right - iconWidth, bottom - iconHeight);
			icon.setBounds(0, 0, iconWidth, iconHeight);
			icon.draw(canvas);
			canvas.restore();
			right -= iconWidth;
		}
		if (postfixText != null && postfixText.length() > 0) {
			float textWidth = postfixPaint.measureText(postfixText, 0, postfixText.length());
			float baseline = bottom - postfixPaint.getFontMetrics().descent;
			canvas.drawText(postfixText, 0, postfixText.length(), right - textWidth, baseline, postfixPaint);
		}
	}
}
