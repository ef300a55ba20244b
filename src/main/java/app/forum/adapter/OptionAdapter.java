/*
 * Builds and fills the rows of an option spinner. getView and getDropDownView reuse the row they
 * are given or make one with createRow, then bindRow sets its caption and the icon for closed or
 * open use and registers the icon with AnimationManager. measure binds throwaway rows without
 * animation only to size them.
 */
package app.forum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.AnimationManager;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

/**
 * Spinner adapter over PopupOption entries: each row is an icon and a caption. The closed
 * spinner shows the entry's icon, the open list its drop-down icon; animated icons run the alarm
 * animation for the given owner.
 */
public class OptionAdapter extends BaseAdapter {

	/**
	 * Animation id passed to AnimationManager.updateTarget for the icon of every shown row.
	 */
	private static final int ANIMATION_ALARM = 111;

	private final Context context;
	private final ArrayList<PopupOption> options;
	private final Object animationOwner;

	public OptionAdapter(Context context, ArrayList<PopupOption> options, Object animationOwner) {
		this.context = context;
		this.options = options;
		this.animationOwner = animationOwner;
	}

	/**
	 * The size of the largest row the options give, closed rows or drop-down rows, for sizing a
	 * spinner before it is shown.
	 */
	public static Point measure(ArrayList<PopupOption> options, Context context, boolean dropDown, Object animationOwner) {
		Point size = new Point(0, 0);
		if (options == null) {
			return size;
		}
		// A temporary adapter gives access to createRow and bindRow; binding with animate false
		// keeps these unattached rows out of AnimationManager.
		OptionAdapter adapter = new OptionAdapter(context, options, animationOwner);
		for (int i = 0; i < options.size(); i++) {
			View row = adapter.createRow();
			adapter.bindRow(row, options.get(i), dropDown, false);
			// Each row takes its natural size; the result is the largest width and height seen
			// separately, so rows of 120×34 and 90×40 px give 120×40.
			row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			size.x = Math.max(size.x, row.getMeasuredWidth());
			size.y = Math.max(size.y, row.getMeasuredHeight());
		}
		return size;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused convertView must be a row made by createRow, since bindRow casts its children
		// by position.
		View row = (convertView != null) ? convertView : createRow();
		bindRow(row, options.get(position), false, true);
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : createRow();
		bindRow(row, options.get(position), true, true);
		return row;
	}

	private View createRow() {
		int pad = ViewUtils.dpToPx(5.0f, context);
		int iconSize = ViewUtils.dpToPx(24.0f, context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		ImageView icon = new ImageView(context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = pad;
		icon.setLayoutParams(iconParams);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(icon);

		TextView text = new TextView(context);
		text.setSingleLine(true);
		text.setTextColor(Color.BLACK);
		ViewUtils.applyFont(text, context);
		ViewUtils.applyTextSize(text);
		row.addView(text);
		return row;
	}

	private void bindRow(View row, PopupOption option, boolean dropDown, boolean animate) {
		// Child 0 is the icon and child 1 the caption, the order createRow adds them in.
		LinearLayout layout = (LinearLayout) row;
		ImageView icon = (ImageView) layout.getChildAt(0);
		TextView text = (TextView) layout.getChildAt(1);
		text.setText(option.text);

		String spec = dropDown ? option.dropDownIcon : option.icon;
		// A null or empty spec clears the drawable, so a reused row does not keep the previous
		// option's icon.
		icon.setImageDrawable((spec != null && spec.length() > 0) ? ResourceUtils.loadDrawable(spec) : null);

		if (!animate) {
			return;
		}
		boolean animated = dropDown ? option.dropDownIconAnimated : option.iconAnimated;
		// Called for animated and still icons alike, passing the flag, so a reused icon's
		// registration follows the option it now shows.
		AnimationManager.updateTarget(ANIMATION_ALARM, icon, animated, "option_adapter_alarm", animationOwner);
		// A still icon gets its pivot and rotation reset, undoing any rotation left on a reused
		// view by an animated option.
		if (!animated) {
			icon.setPivotX(0f);
			icon.setPivotY(0f);
			icon.setRotation(0f);
		}
	}
}
