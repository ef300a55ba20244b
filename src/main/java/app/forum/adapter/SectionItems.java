package app.forum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import contacts.Element;

/**
 * Entries of a section chooser (the file sections of an element): each entry is a row with an
 * icon and a caption, and the row carries its entry as tag for the click listener.
 */
public class SectionItems {

	/** One section: its caption, its kind, its icon spec and the element it opens. */
	public static class SectionItem {
		public String text;
		public int type;
		/** The section now shown; its caption is bold. */
		public boolean selected;
		public String icon;
		public Element element = null;

		public SectionItem(String text, int type, boolean selected, String icon) {
			this.text = text;
			this.type = type;
			this.selected = selected;
			this.icon = icon;
		}
	}

	/** The row for the entry, tagged with it and calling the listener when pressed. */
	public static View buildView(Context context, SectionItem item, View.OnClickListener listener) {
		if (context == null || item == null) {
			return null;
		}
		int pad = ViewUtils.dpToPx(10.0f, context);
		int iconSize = ViewUtils.dpToPx(28.0f, context);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView icon = new ImageView(context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = pad;
		icon.setLayoutParams(iconParams);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (item.icon != null && item.icon.length() > 0) {
			icon.setImageDrawable(ResourceUtils.loadDrawable(item.icon));
		}
		row.addView(icon);

		TextView caption = new TextView(context);
		caption.setText(item.text);
		caption.setTextColor(Color.BLACK);
		caption.setSingleLine(true);
		ViewUtils.applyFont(caption, context);
		ViewUtils.applyTextSize(caption);
		if (item.selected) {
			caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
		}
		row.addView(caption);

		row.setTag(item);
		row.setClickable(true);
		row.setOnClickListener(listener);
		return row;
	}
}
