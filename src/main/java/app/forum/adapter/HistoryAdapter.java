/*
 * An adapter for a list of read-only history rows built in code. createRow makes a row with three
 * children in a fixed order: icon, date and action text. getView reuses any LinearLayout it is
 * handed and finds these children by index, so that order must stay as it is. isEnabled returns
 * false for every position, so rows cannot be selected or clicked.
 */
package app.forum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.ResourceUtils;
import app.ui.ViewUtils;

/**
 * The change history of a contact's reminder and flag: one row per change with an icon (alarm
 * for a reminder, flag for an attention mark, greyed when the mark was removed), the time of the
 * change and what was done. The list is read as it stands; the owner refills it in place.
 */
public class HistoryAdapter extends BaseAdapter {

	private final Context context;
	private final List<ReminderHistoryItem> items;

	public HistoryAdapter(Context context, List<ReminderHistoryItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any LinearLayout is taken as a row from createRow; a view of another kind is replaced by
		// a new row.
		LinearLayout row = (convertView instanceof LinearLayout) ? (LinearLayout) convertView : createRow();
		ReminderHistoryItem item = items.get(position);
		ImageView icon = (ImageView) row.getChildAt(0);
		TextView dateText = (TextView) row.getChildAt(1);
		TextView actionText = (TextView) row.getChildAt(2);

		String spec;
		// Type 0 is a reminder and shows an alarm; any other type shows a flag. isClear picks the
		// inactive or grey variant.
		if (item.type == 0) {
			spec = item.isClear ? "@drawable;vmg_alarm_inactive" : "@drawable;vmg_alarm";
		} else {
			spec = item.isClear ? "@drawable;vmg_empty;vmg_atton_gray" : "@drawable;vmg_empty;vmg_atton_red";
		}
		icon.setImageDrawable(ResourceUtils.loadDrawable(spec));
		// The date is shown as the text the item already holds, with no formatting here.
		dateText.setText(item.date);
		actionText.setText(item.text);
		return row;
	}

	private LinearLayout createRow() {
		int pad = ViewUtils.dpToPx(5.0f, context);
		int iconSize = ViewUtils.dpToPx(20.0f, context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		ImageView icon = new ImageView(context);
		// The icon is a 20dp square with a 5dp gap after it, and the date keeps 10dp of padding on
		// its right.
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = pad;
		icon.setLayoutParams(iconParams);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(icon);

		TextView dateText = new TextView(context);
		dateText.setTextColor(Color.GRAY);
		dateText.setPadding(0, 0, pad * 2, 0);
		ViewUtils.applyFont(dateText, context);
		ViewUtils.applyTextSize(dateText);
		row.addView(dateText);

		TextView actionText = new TextView(context);
		actionText.setTextColor(Color.BLACK);
		ViewUtils.applyFont(actionText, context);
		ViewUtils.applyTextSize(actionText);
		// A width of 0 with weight 1 gives the action text all the width that remains in the row.
		actionText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(actionText);
		return row;
	}
}
