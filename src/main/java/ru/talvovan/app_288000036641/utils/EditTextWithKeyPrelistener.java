package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * An edit field that hands keys to a listener before the input method sees them (so BACK can
 * close the keyboard first), and that highlights the matches of a search: every offset in the
 * positions list marks a match of the search string's length.
 */
public class EditTextWithKeyPrelistener extends EditText {

	/** Sees each key before the input method; true consumes it. */
	public interface KeyPreListener {
		boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
	}

	private KeyPreListener keyPreListener = null;

	/** Match offsets; the owner refills this same list, under its lock, as the text changes. */
	private ArrayList<Integer> searchPositions = null;
	private String searchStr = null;
	private boolean showSelection = false;

	private final Paint highlightPaint = new Paint();
	private final Path highlightPath = new Path();

	public EditTextWithKeyPrelistener(Context context) {
		super(context);
		init();
	}

	public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		highlightPaint.setColor(Color.parseColor("#80FFEB3B"));
		highlightPaint.setStyle(Paint.Style.FILL);
	}

	public void setOnKeyPreListener(KeyPreListener listener) {
		keyPreListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/** Hides the soft keyboard shown for this field. */
	public void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/** The list of match offsets to highlight; the list itself is kept, not copied. */
	public void setSearchPositions(ArrayList<Integer> positions) {
		searchPositions = positions;
		invalidate();
	}

	/** The text searched for; its length is the length of each highlight. Null stops highlighting. */
	public void setSearchStr(String str) {
		searchStr = str;
		invalidate();
	}

	/** Whether the matches are highlighted. */
	public void setShowSelection(boolean show) {
		showSelection = show;
		invalidate();
	}

	/**
	 * The y of the line holding the text offset, measured in the parent (the scroll content), or
	 * -1 while the text has no layout.
	 */
	public int scrollYForOffset(int offset) {
		Layout layout = getLayout();
		if (layout == null || offset < 0) {
			return -1;
		}
		int line = layout.getLineForOffset(Math.min(offset, layout.getText().length()));
		return getTop() + getTotalPaddingTop() + layout.getLineTop(line);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawHighlights(canvas);
		super.onDraw(canvas);
	}

	private void drawHighlights(Canvas canvas) {
		Layout layout = getLayout();
		if (!showSelection || layout == null || searchPositions == null || searchStr == null || searchStr.length() == 0) {
			return;
		}
		int textLength = layout.getText().length();
		canvas.save();
		canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
		synchronized (searchPositions) {
			for (Integer pos : searchPositions) {
				if (pos == null || pos < 0 || pos >= textLength) {
					continue;
				}
				int end = Math.min(pos + searchStr.length(), textLength);
				highlightPath.reset();
				layout.getSelectionPath(pos, end, highlightPath);
				canvas.drawPath(highlightPath, highlightPaint);
			}
		}
		canvas.restore();
	}
}
