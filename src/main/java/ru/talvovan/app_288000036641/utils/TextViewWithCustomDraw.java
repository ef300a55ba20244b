package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the about screen declares for its name, description and version lines. The
 * screen styles it like any TextView; it exists so the layout names one type for those lines.
 */
public class TextViewWithCustomDraw extends TextView {

	public TextViewWithCustomDraw(Context context) {
		super(context);
	}

	public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
