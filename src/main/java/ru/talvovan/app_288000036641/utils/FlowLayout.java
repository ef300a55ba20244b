package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * In one-line mode every child takes a line of its own. Lines are separated by the vertical
 * offset. A listener hears each time the layout has been measured.
 */
public class FlowLayout extends ViewGroup {

	/** Told after each measure pass of the layout. */
	public interface MeasuredListener {
		void onMeasured(View v);
	}

	private MeasuredListener measuredListener = null;
	private boolean oneLineMode = false;
	private int maxLinesCount = 0;
	private int verticalOffset = 0;

	/** Bottom of each line, relative to the top padding, from the last measure pass. */
	private final ArrayList<Integer> lineBottoms = new ArrayList<>();

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMeasuredListener(MeasuredListener listener) {
		measuredListener = listener;
	}

	/** When true, each child is put on a line of its own. */
	public void setOneLineMode(boolean oneLine) {
		if (oneLineMode != oneLine) {
			oneLineMode = oneLine;
			requestLayout();
		}
	}

	/** How many lines are meant to be seen at once; 0 means all of them. */
	public void setMaxLinesCount(int count) {
		maxLinesCount = Math.max(0, count);
	}

	/** Space between two lines, in pixels. */
	public void setVerticalOffset(int offset) {
		verticalOffset = Math.max(0, offset);
		requestLayout();
	}

	/**
	 * The height, in pixels and with paddings, that shows the first maxLinesCount lines, when the
	 * layout has more lines than that; 0 when all lines are meant to be seen.
	 */
	public int getMaxAvailableHeight() {
		if (maxLinesCount <= 0 || lineBottoms.size() <= maxLinesCount) {
			return 0;
		}
		return getPaddingTop() + lineBottoms.get(maxLinesCount - 1) + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		lineBottoms.clear();
		int lineWidth = 0;
		int lineTop = 0;
		int lineHeight = 0;
		int widest = 0;
		boolean lineOpen = false;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (lineOpen && (oneLineMode || lineWidth + w > maxLineWidth)) {
				lineBottoms.add(lineTop + lineHeight);
				lineTop += lineHeight + verticalOffset;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += w;
			lineHeight = Math.max(lineHeight, h);
			widest = Math.max(widest, lineWidth);
			lineOpen = true;
		}
		if (lineOpen) {
			lineBottoms.add(lineTop + lineHeight);
		}

		int contentHeight = lineBottoms.isEmpty() ? 0 : lineBottoms.get(lineBottoms.size() - 1);
		int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (measuredListener != null) {
			measuredListener.onMeasured(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		boolean lineOpen = false;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (lineOpen && (oneLineMode || x + w > maxRight)) {
				x = getPaddingLeft();
				y += lineHeight + verticalOffset;
				lineHeight = 0;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += w;
			lineHeight = Math.max(lineHeight, h);
			lineOpen = true;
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
