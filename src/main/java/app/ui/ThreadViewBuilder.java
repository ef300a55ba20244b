/*
 * Builds the on-screen list for a tree of messages. fillMessageList clears the target layout,
 * optionally adds a reply header, and passes each root ContactNode to addMessageNode.
 * addMessageNode creates one row per node and recurses depth-first into its children, threading a
 * running count through every call. Rows numbered up to max_messages_count go into a left panel
 * and later ones into a right panel; when the count overshoots, a toggle arrow is added that shows
 * or hides the right panel. The build steps repeatedly poll an optional CancelCheck and stop early
 * once it reports cancellation.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import contacts.ContactNode;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Utilities for building threaded message views.
 */
public class ThreadViewBuilder {
	
	/** Default scale factor for drawable icons. */
	private static String scale = "1.2f";

	/**
	 * Lets a caller stop a long build; the builders poll it between steps.
	 */
	public interface CancelCheck {
		boolean isCancelled();
	}

	/**
	 * A null checker means the build is never cancelled.
	 */
	public static boolean isCancelled(CancelCheck cancelCheck) {
		return cancelCheck != null && cancelCheck.isCancelled();
	}
	
	/**
	 * Adds a single message node to the left and right column layouts.
	 * 
	 * @param leftLayOutForPanel left pane for parent message and text
	 * @param rightLayOutForPanel right pane for replies and answers
	 * @param node contact node for the message
	 * @param firstlevel message thread level
	 * @param rview_messages map to collect message icon views
	 * @param max_messages running message counter
	 * @param activity base activity
	 * @param text_size message text size
	 * @param additional_text_size additional text size
	 * @param right_panel_height right panel target size in pixels
	 * @param max_messages_count maximum visible messages
	 * @param listener click listener for message view
	 * @return updated max_messages counter
	 */
	public static int addMessageNode(
			LinearLayout leftLayOutForPanel, LinearLayout rightLayOutForPanel, ContactNode node, int firstlevel,
			HashMap<Element, ImageView> rview_messages, int max_messages, BaseActivity activity,
			float text_size, float additional_text_size,
			int right_panel_height, int max_messages_count, View.OnClickListener listener,
			CancelCheck cancelCheck) {

		// Cancellation returns the incoming count unchanged, so this node and its subtree go
		// uncounted even if this node's row was already attached to a panel.
		if (isCancelled(cancelCheck)) return max_messages;
		// Nothing is built when there is no panel to receive the row.
		if (leftLayOutForPanel == null && rightLayOutForPanel == null) return max_messages;

		if (isCancelled(cancelCheck)) return max_messages;
		if (node == null) return max_messages;
		
		if (isCancelled(cancelCheck)) return max_messages;
		// Each node becomes a horizontal row: the icon first, then a vertical column with the
		// display name above the detail text.
		LinearLayout linearLayOutMessage = new LinearLayout(activity);
		linearLayOutMessage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayOutMessage.setOrientation(LinearLayout.HORIZONTAL);
		linearLayOutMessage.setGravity(Gravity.CENTER_VERTICAL);
		
		int dp_5 = ViewUtils.dpToPx(5, activity);
		int dp_1_5 = ViewUtils.dpToPx(1.5f, activity);
		
		Element eText = node.getElement();
		
		LinearLayout linearLayOutMessageCol2 = new LinearLayout(activity);
		linearLayOutMessageCol2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		linearLayOutMessageCol2.setOrientation(LinearLayout.VERTICAL);
		linearLayOutMessageCol2.setGravity(Gravity.CENTER_VERTICAL);
		
		// Both text lines take their color from the element's hex color string; the name line is
		// also made link-capable through LinkMovement, with a fixed link color.
		String svalue = Element.getColorHex(eText);
		
		String title = TextFormatUtils.getDisplayName(eText);
			
		TextView tv_title = new TextView(activity);
		ViewUtils.applyFont(tv_title, activity);
		ViewUtils.setTextSize(tv_title, text_size);
		tv_title.setTextColor(Color.parseColor(svalue));
		tv_title.setText(title);
		tv_title.setMovementMethod(LinkMovement.getInstance(activity));
		tv_title.setLinkTextColor(Color.parseColor("#002880"));
		
		String title2 = TextFormatUtils.getDetails(eText).text;
		
		TextView tv_title2 = new TextView(activity);
		ViewUtils.applyFont(tv_title2, activity);
		ViewUtils.setTextSize(tv_title2, additional_text_size);
		tv_title2.setTextColor(Color.parseColor(svalue));
		tv_title2.setText(title2);
		
		linearLayOutMessageCol2.addView(tv_title);
		linearLayOutMessageCol2.addView(tv_title2);
		
		// icon
		ImageView rview_icon = new ImageView(activity);
		// Icons are collected per element; if the same element appears twice, the map keeps the
		// later view.
		if(rview_messages != null){
			rview_messages.put(eText, rview_icon);
		}
		
		// Uses the same scaled reference that getScaledDrawableRef returns.
		Drawable icon = eText.resolveIcon(null, "@drawable;vmg_empty_scale=" + scale).drawable;
		
		// With no left panel, the icon is sized to 6/8 of its bitmap and pushed right by a left
		// margin of right_panel_height minus the scaled width minus 5dp. For a 40x40 bitmap,
		// right_panel_height 100 and 5dp equal to 10px, it becomes 30x30 with a margin of 60.
		// Otherwise it only gets 5dp side padding.
		float top_alpha = 6.0f/8.0f;
		LinearLayout.LayoutParams params_res_icon = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (leftLayOutForPanel == null && icon != null) {
			Bitmap bmp2 = ResourceUtils.toBitmap(icon, "", false);
			float height = bmp2.getHeight();
			float width = bmp2.getWidth() * top_alpha;
			
			params_res_icon.width = (int) width;
			params_res_icon.height = (int) (height * top_alpha);
			
			int offset = (int)(right_panel_height - width - dp_5);
			params_res_icon.setMargins(offset, 0, dp_5, 0);
		} else {
			rview_icon.setPadding(dp_5, 0, dp_5, 0);
		}
		if (isCancelled(cancelCheck)) return max_messages;
		// Adds 1.5dp vertical padding while keeping whatever side padding the branch above set.
		rview_icon.setPadding(rview_icon.getPaddingLeft(), dp_1_5, rview_icon.getPaddingRight(), dp_1_5);
		rview_icon.setLayoutParams(params_res_icon);
		rview_icon.setImageDrawable(icon);
		
		linearLayOutMessage.addView(rview_icon);
		
		linearLayOutMessage.addView(linearLayOutMessageCol2);
		
		/// listen click
		rview_icon.setTag(eText);
		// Every view in the row carries the element as its tag and shares one listener, so a tap
		// anywhere on the row reaches the listener with the element available through getTag.
		rview_icon.setOnClickListener(listener);
		tv_title.setTag(eText);
		tv_title.setOnClickListener(listener);
		tv_title2.setTag(eText);
		tv_title2.setOnClickListener(listener);
		linearLayOutMessageCol2.setTag(eText);
		linearLayOutMessageCol2.setOnClickListener(listener);
		linearLayOutMessage.setTag(eText);
		linearLayOutMessage.setOnClickListener(listener);
		// padding TOP and BOTTOM
		linearLayOutMessage.setPadding(linearLayOutMessage.getPaddingLeft(),
				dp_5, linearLayOutMessage.getPaddingRight(), dp_5);
		
		// Rows are numbered from 1 in depth-first order. With max_messages_count 3, rows 1 to 3 go
		// to the left panel and row 4 onward to the right panel, whatever their nesting depth.
		int next_messages = max_messages + 1;
		if (next_messages <= max_messages_count) {
			if (isCancelled(cancelCheck)) return max_messages;
			if(leftLayOutForPanel != null){
				// The left panel's padding is reset on every row it receives; once any row
				// overflows, the panel's bottom padding is dropped to 0.
				leftLayOutForPanel.addView(linearLayOutMessage);
				// padding RIGHT
				leftLayOutForPanel.setPadding(0, dp_5, dp_5*4, dp_5);
			}
		} else {
			if (isCancelled(cancelCheck)) return max_messages;
			if(rightLayOutForPanel != null){
				rightLayOutForPanel.addView(linearLayOutMessage);
				// padding RIGHT
				rightLayOutForPanel.setPadding(0, 0, dp_5*4, dp_5);
			}
			if(leftLayOutForPanel != null){
				leftLayOutForPanel.setPadding(0, dp_5, dp_5*4, 0);
			}
		}
		
		if (isCancelled(cancelCheck)) return max_messages;
		// next ANSWERS
		Iterator<ContactNode> iter = node.getChildren();
		// Children are added right after their parent with the depth raised by one. The running
		// count passes through each recursive call, and the total after the whole subtree is
		// returned.
		++firstlevel;
		
		while (iter.hasNext()) {
			if (isCancelled(cancelCheck)) return max_messages;
			ContactNode ja = iter.next();
			next_messages = addMessageNode(leftLayOutForPanel, rightLayOutForPanel, ja, firstlevel, rview_messages, next_messages,
					activity, text_size, additional_text_size, right_panel_height, max_messages_count, listener, cancelCheck);
		}
		
		return next_messages;
	}
	
	public static int buildMessageList(
			LinearLayout messages_list, BaseActivity activity,
			ArrayList<ContactNode> ja, HashMap<Element, ImageView> rview_messages,
			float text_small_size, float text_medium_size,
			int right_panel_height, View.OnClickListener listener,
			int max_messages_count, String replyMessage, CancelCheck cancelCheck) {
		// Starts with overflow replies collapsed by passing expandedReplies false.
		return fillMessageList(
				messages_list, activity,
				ja, rview_messages,
				text_small_size, text_medium_size,
				right_panel_height, listener,
				max_messages_count, replyMessage, cancelCheck, false);
	}

	public static int fillMessageList(
			LinearLayout messages_list, BaseActivity activity,
			ArrayList<ContactNode> ja, HashMap<Element, ImageView> rview_messages,
			float text_small_size, float text_medium_size,
			int right_panel_height, View.OnClickListener listener,
			int max_messages_count, String replyMessage, CancelCheck cancelCheck,
			boolean expandedReplies) {
		
		// Cancellation returns 0 at any point, even when views are already in messages_list.
		if (isCancelled(cancelCheck)) return 0;
		if (messages_list == null) return 0;
		
		// Existing content is removed before the empty check, so a null or empty list leaves
		// messages_list blank and returns 0.
		messages_list.removeAllViews();
		
		if (ja == null || ja.size() == 0) {
			return 0;
		}
		// A non-empty replyMessage adds a header row showing the text between two 1dp lines. Their
		// weight of 1 makes them share the remaining width equally, and the first line also has a
		// 5dp left margin.
		if(replyMessage != null && replyMessage.length() > 0){
			
			LinearLayout liCol2 = new LinearLayout(activity);
			liCol2.setOrientation(LinearLayout.HORIZONTAL);
			liCol2.setGravity(Gravity.CENTER_VERTICAL);
			
			int dp_5 = ViewUtils.dpToPx(5, activity);
			
			TextView tv_q = new TextView(activity);
			ViewUtils.applyFont(tv_q, activity);
			ViewUtils.setTextSize(tv_q, text_medium_size);
			
			{
				tv_q.setText(replyMessage);
				tv_q.setPadding(dp_5, 0, dp_5, 0);
			}
			
			LinearLayout.LayoutParams params1_line_v = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params1_line_v.weight = 1f;
			params1_line_v.setMargins(dp_5, 0, 0, 0);
			params1_line_v.height = ViewUtils.dpToPx(1, activity);
			
			LinearLayout.LayoutParams params2_line_v = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params2_line_v.weight = 1f;
			params2_line_v.height = ViewUtils.dpToPx(1, activity);
			
			LinearLayout divider1 = new LinearLayout(activity);
			divider1.setLayoutParams(params1_line_v);
			divider1.setBackgroundResource(R.drawable.line_without_shadow);
			
			LinearLayout divider2 = new LinearLayout(activity);
			divider2.setLayoutParams(params2_line_v);
			divider2.setBackgroundResource(R.drawable.line_without_shadow);
			
			liCol2.addView(divider1);
			liCol2.addView(tv_q);
			liCol2.addView(divider2);
			
			
			messages_list.addView(liCol2); 
		}
		
		int cjasize = ja.size();
		
		int max_messages;
		
		if (isCancelled(cancelCheck)) return 0;
		LinearLayout leftLayOutForPanel = null;
		LinearLayout rightLayOutForPanel = null;
		
		int i = 0;
		// Root nodes start at depth 0 and share one counter, so numbering continues across roots.
		// Both panels are created on the first pass and reused after that.
		for(max_messages = i; i < cjasize; i++) {
			if (isCancelled(cancelCheck)) return 0;
			ContactNode node = ja.get(i);

			if (rightLayOutForPanel == null) {
				rightLayOutForPanel = new LinearLayout(activity);
				rightLayOutForPanel.setOrientation(LinearLayout.VERTICAL);
				rightLayOutForPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
			if (leftLayOutForPanel == null) {
				leftLayOutForPanel = new LinearLayout(activity);
				leftLayOutForPanel.setOrientation(LinearLayout.VERTICAL);
				leftLayOutForPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
			
			max_messages = addMessageNode(
					leftLayOutForPanel,
					rightLayOutForPanel,
					node, 0, rview_messages, max_messages,
					activity, text_small_size, text_medium_size, right_panel_height,
					max_messages_count, listener, cancelCheck);
		}
		
		if (isCancelled(cancelCheck)) return 0;
		
		// The left panel is added before the right, so overflow rows appear below the first
		// max_messages_count rows.
		messages_list.addView(leftLayOutForPanel);
		messages_list.addView(rightLayOutForPanel);
			
		if (isCancelled(cancelCheck)) return 0;
		// The toggle appears only when the count exceeds the cap, that is, when at least one row
		// went to the right panel.
		if(max_messages > max_messages_count) {
			if (isCancelled(cancelCheck)) return 0;
			LinearLayout answersPanelLinearLayOut = null;
			
			int dp_5 = ViewUtils.dpToPx(5, activity);

			LinearLayout answersLinearLayOut = new LinearLayout(activity);

			answersLinearLayOut.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			answersLinearLayOut.setOrientation(LinearLayout.HORIZONTAL);
			answersLinearLayOut.setGravity(Gravity.CENTER_VERTICAL);

			final ImageView imageView = new ImageView(activity);

			// The initial arrow, tag and right-panel visibility follow expandedReplies: the up
			// icon goes with a visible panel and the down icon with a hidden one.
			String state = expandedReplies ? "visible" : "hidden";
			String replyIcon = expandedReplies ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down";
			imageView.setImageDrawable(ResourceUtils.loadDrawable(replyIcon));
			imageView.setTag(state);
			answersLinearLayOut.addView(imageView);
			
			rightLayOutForPanel.setVisibility(expandedReplies ? View.VISIBLE : View.GONE);
			final LinearLayout thisLayOut = rightLayOutForPanel;
			
			answersLinearLayOut.setOnClickListener(new View.OnClickListener() 
			{
				// The click reads the panel's current visibility rather than the tag, flips it
				// between VISIBLE and GONE, and swaps the arrow icon to match.
				public void onClick(View v) {
					LinearLayout strThisLayOut = thisLayOut;
					if(strThisLayOut != null){
						int visibility = strThisLayOut.getVisibility();
						boolean visible = visibility == View.VISIBLE;
						boolean update = !visible;
					
						if(imageView != null){
							String lreplyIcon = update ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down";
							imageView.setImageDrawable(ResourceUtils.loadDrawable(lreplyIcon));
						}
						
						thisLayOut.setVisibility(update ? View.VISIBLE : View.GONE);
					}
				}
			});
			
			if (isCancelled(cancelCheck)) return 0;
			// The toggle row is centered horizontally with 5dp side padding and is placed after
			// both panels.
			answersPanelLinearLayOut = new LinearLayout(activity);
			LinearLayout.LayoutParams answerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			answersPanelLinearLayOut.setOrientation(LinearLayout.HORIZONTAL);
			answersPanelLinearLayOut.setGravity(Gravity.CENTER_HORIZONTAL);
			answersPanelLinearLayOut.setLayoutParams(answerLayoutParams);
			// padding LEFT and RIGHT
			answersPanelLinearLayOut.setPadding(dp_5, 0, dp_5, 0);
			answersPanelLinearLayOut.addView(answersLinearLayOut);
			
			messages_list.addView(answersPanelLinearLayOut);
		}
	
		// The returned count includes rows placed in the right panel, so it can exceed
		// max_messages_count.
		return max_messages;
	}
	
	/////////////////////////////////////
	// Util funcs
	public static String getScaledDrawableRef() {
		return "@drawable;vmg_empty_scale=" + scale;
	}
	
	public static int getScaledDrawableWidth(BaseActivity activity) {
		// Width of the scaled icon plus 5dp on each side, matching the side padding icons get when
		// a left panel exists.
		int dp5 = ViewUtils.dpToPx(5, activity);
		Bitmap bp = ResourceUtils.toBitmap(
				ResourceUtils.loadDrawable(getScaledDrawableRef()), "", false);
		return bp.getWidth() + dp5 + dp5;
	}
	
}
