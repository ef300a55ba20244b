/*
 * Adapts a list of strings to a spinner on the platform's simple layouts. Both the closed view and
 * each drop-down row pass through style, which sets the app font, text size and black text.
 */
package app.forum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.ui.ViewUtils;

/**
 * Spinner adapter over a list of texts, drawn in the app's font and text size.
 */
public class StringListAdapter extends ArrayAdapter<String> {

	public StringListAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return style(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return style(super.getDropDownView(position, convertView, parent));
	}

	private View style(View view) {
		// Only a TextView root is styled; any other view is returned unchanged. Styling runs on
		// every call because views are recycled.
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			ViewUtils.applyFont(tv, getContext());
			ViewUtils.applyTextSize(tv);
			tv.setTextColor(Color.BLACK);
		}
		return view;
	}
}
