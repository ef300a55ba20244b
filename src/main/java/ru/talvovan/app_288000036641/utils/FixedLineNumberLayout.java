package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts each child on a line of its own, top to bottom, so there are exactly as many lines as
 * visible children. PAD_V pixels separate two lines. The layout is as wide as its widest child.
 * A listener hears each time the layout has been measured.
 */
public class FixedLineNumberLayout extends ViewGroup {

	/** Told after each measure pass of the layout. */
	public interface OnMeasuredListener {
		void onMeasured(View v);
	}

	private OnMeasuredListener measuredListener = null;

	/** Vertical space between two lines, in pixels. */
	private int padV = 0;

	public FixedLineNumberLayout(Context context) {
		super(context);
	}

	public FixedLineNumberLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedLineNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMeasuredListener(OnMeasuredListener listener) {
		measuredListener = listener;
	}

	/** Sets the vertical space between two lines, in pixels. */
	public void setPAD_V(int pad) {
		padV = Math.max(0, pad);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widest = 0;
		int height = 0;
		int lines = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			widest = Math.max(widest, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			lines++;
		}
		if (lines > 1) {
			height += (lines - 1) * padV;
		}
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

		if (measuredListener != null) {
			measuredListener.onMeasured(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = getPaddingTop();
		boolean first = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (!first) {
				y += padV;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			y = top + child.getMeasuredHeight() + lp.bottomMargin;
			first = false;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}
}
