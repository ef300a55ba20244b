/*
 * Supplies a list with rows built in code, one per invitee string in the owner's list, and reuses
 * a recycled row when it is a LinearLayout. The lists are read anew on each getView, so after the
 * owner changes users or results it has to notify the adapter. One remove listener serves every
 * row and finds its invitee through the button's tag.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.ResourceUtils;
import app.ui.ViewUtils;

/**
 * The invitees of a community invitation: each row shows the e-mail or id, the result of the
 * last sending ("true" sent, any other value failed, none not sent yet) and a remove button that
 * carries the invitee as tag.
 */
public class InvitedUsersAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The owner's list itself is held, not a copy, so its changes show on the next redraw.
	 */
	private final ArrayList<String> users;
	/** Result per invitee, as the owner keeps it. */
	private final HashMap<String, String> results;
	/**
	 * Set once on each row's remove image when the row is created; getView's tag tells the rows
	 * apart.
	 */
	private final View.OnClickListener removeListener;

	public InvitedUsersAdapter(Context context, ArrayList<String> users, HashMap<String, String> results,
			View.OnClickListener removeListener) {
		this.context = context;
		this.users = users;
		this.results = results;
		this.removeListener = removeListener;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an invitee's id changes when an earlier one is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The casts below rely on createRow's child order: 0 name, 1 status, 2 remove image.
		LinearLayout row = (convertView instanceof LinearLayout) ? (LinearLayout) convertView : createRow();
		String user = users.get(position);
		TextView nameText = (TextView) row.getChildAt(0);
		TextView statusText = (TextView) row.getChildAt(1);
		ImageView removeImage = (ImageView) row.getChildAt(2);

		nameText.setText(user);
		// A null results map counts as no result for anyone, so every status stays hidden.
		String result = (results != null) ? results.get(user) : null;
		// The status is hidden here so that a recycled row doesn't keep the previous invitee's
		// status.
		if (result == null) {
			statusText.setVisibility(View.GONE);
		} else if (result.equals("true")) {
			statusText.setText("отправлено");
			statusText.setTextColor(Color.parseColor("#00B300"));
			statusText.setVisibility(View.VISIBLE);
		} else {
			statusText.setText("не отправлено");
			statusText.setTextColor(Color.parseColor("#D32F2F"));
			statusText.setVisibility(View.VISIBLE);
		}
		// The tag is set on every bind, so a recycled row's button removes the invitee now shown.
		removeImage.setTag(user);
		return row;
	}

	private LinearLayout createRow() {
		int pad = ViewUtils.dpToPx(5.0f, context);
		int iconSize = ViewUtils.dpToPx(24.0f, context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad * 2, pad, pad, pad);

		TextView nameText = new TextView(context);
		nameText.setTextColor(Color.BLACK);
		nameText.setSingleLine(true);
		ViewUtils.applyFont(nameText, context);
		ViewUtils.applyTextSize(nameText);
		// Width 0 with weight 1 gives the name all the width left, which pushes the status and the
		// icon to the right edge.
		nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(nameText);

		TextView statusText = new TextView(context);
		statusText.setPadding(pad, 0, pad, 0);
		ViewUtils.applyFont(statusText, context);
		row.addView(statusText);

		ImageView removeImage = new ImageView(context);
		removeImage.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
		removeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		removeImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_context_menu_delete"));
		removeImage.setContentDescription("Удалить");
		removeImage.setOnClickListener(removeListener);
		row.addView(removeImage);
		return row;
	}
}
