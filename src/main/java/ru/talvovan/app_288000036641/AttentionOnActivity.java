/*
 * Activity for a marks screen that reads one launch option from its intent, looks up the views of
 * its layout and passes them, with that option, to an AttentionOnPresenter. Those views include a
 * list, color and reminder filter spinners, a search bar with navigation buttons, an empty-state
 * panel and a preloader. Element clicks reported by the presenter go to this activity's
 * handleElementClick. It forwards visibility changes, new intents, activity results, start,
 * resume, pause, stop and handler messages to the presenter. Each forwarder except the visibility
 * one logs a warning under a fixed tag when the presenter is null.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import contacts.Element;

import callbacks.ElementClickListener;

import app.about.AttentionOnPresenter;

import app.ui.BundleUtils;

import app.ui.Logger;

import util.StringUtils;

public class AttentionOnActivity extends BaseActivity
	implements View.OnClickListener {

	/**
	 * Created at the end of onCreate; each forwarder checks it for null before use.
	 */
	private AttentionOnPresenter controller;

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
		refreshActionBar();
	}

	/**
	 * Static constant shared with getPageKey, so callers can name this page without an instance.
	 */
	public static String pageKey()
	{
		return "all_marks";
	}

	@Override
	public String getPageKey()
	{
		return pageKey();
	}

	@Override
    public int getPageType(){
        // Returns the same page type for every instance; it depends on no field or intent extra.
        return 3;
    }

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		// Visibility changes are dropped silently when no presenter exists yet; otherwise the flag
		// goes straight to setVisible.
		if (controller != null)
			controller.setVisible(visible);
	}


	@Override
	public void onClick(View v) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_user_marks_fragment_layout);

		// Stays false when there is no intent, and false is also the default handed to
		// BundleUtils; the value reaches the presenter only through its constructor.
		boolean try_open_reminder = false;
		// getIntent returns the launching intent, and the flag is read only here, so intents
		// delivered later through onNewIntent do not change it.
		Intent currentIntent = getIntent();
		if(null != currentIntent) {
			try_open_reminder = BundleUtils.getBoolean(currentIntent, "marks_try_open_reminder", false);
		}

		// These lookups depend on setContentView above; any id missing from this layout yields
		// null, which bindViews receives unchanged.
		LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);

		LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
		ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);
		ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView otherUserMarksNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
		TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

		LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
		ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
		LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);

		LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
		ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

		LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
		ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

		LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
		LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);

		LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);
		LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
		ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
		ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
		ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView otherUserMarksSearchBtnFromFilters = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);

		ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

		LinearLayout oneElementMarksFragmentPreloaderLayout
			= (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView oneElementMarksFragmentPreloaderImageView
			= (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);


		// The plain search button is hidden before the presenter receives it, so it starts out
		// GONE; the null check covers a layout without that view.
		if (otherUserMarksSearchBtn != null) {
			otherUserMarksSearchBtn.setVisibility(View.GONE);
		}

		controller = new AttentionOnPresenter(this, new ElementClickListener() {
			@Override
			public void onElementClick(Element element, int position) {
				// Passes the clicked element and its list position straight back to this activity.
				AttentionOnActivity.this.handleElementClick(element, position);
			}
		}, try_open_reminder);
		// Argument order follows bindViews's parameters, not the lookup order. The fifteenth
		// argument is a literal null, and the color filter views come after the search navigation
		// text, so any change must be checked against that signature.
		controller.bindViews(otherUserMarksBaseLayout, otherUserMarksListViewLayout
			, otherUserMarksListView, otherUserMarksNoMarksScrollView
			, otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage
			, otherUserMarksNoMarksReminderButtonHide, otherUserMarksNoMarksCaptionText
			, otherUserMarksNoMarksCaptionTextInvisible, otherUserMarksNoMarksAddMarkLayout
			, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksDummyBottomLayout
			, otherUserMarksFilterLayout, otherUserMarksAddMarkImg, null
			, otherUserMarksSendMarkPanel, otherUserMarksSearchLayout
			, otherUserMarksSearchNavigationLayout, otherUserMarksSearchCloseLay
			, otherUserMarksSearchClose, otherUserMarksSearchEditLayout
			, otherUserMarksSearchText, otherUserMarksSearchBtn
			, otherUserMarksSearchProgress, otherUserMarksSearchBtnDefault
			, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchNavigationNextBtn
			, otherUserMarksSearchNavigationText, otherUserMarksColorFilterLayout
			, otherUserMarksColorFilter, otherUserMarksColorFilterImage
			, otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters
			, otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter
			, otherUserMarksReminderFilterImage, oneElementMarksFragmentPreloaderLayout
			, oneElementMarksFragmentPreloaderImageView);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (controller != null) controller.onResume();
		else Logger.warn("attentionOnRepresentationController", "onResume");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// super.onNewIntent runs first, then the new intent goes to the presenter; the reminder
		// flag from onCreate is not re-read from it.
		if (controller != null) controller.handleNewIntent(intent);
		else Logger.warn("attentionOnRepresentationController", "onNewIntent");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (controller != null) controller.handleActivityResult(requestCode
				, resultCode, data);
		else Logger.warn("attentionOnRepresentationController", "onActivityResult");
	}

	@Override
	public void onPause() {
		// Every forwarder in this class calls super before the presenter, including onPause.
		super.onPause();

		if (controller != null) controller.onPause();
		else Logger.warn("attentionOnRepresentationController", "onPause");
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start and stop are forwarded as well, so the presenter sees the full start, resume,
		// pause and stop cycle of this activity.
		if (controller != null) controller.onStart();
		else Logger.warn("attentionOnRepresentationController", "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();

		if (controller != null) controller.onStop();
		else Logger.warn("attentionOnRepresentationController", "onStop");
	}

	@Override
	public boolean handleMessage(Message msg) {
		// BaseActivity handles a message first; the presenter sees only unhandled ones, and a
		// missing presenter gives false after the warning.
		if (super.handleMessage(msg)) return true;

		if (controller != null) return controller.handleMessage(msg);
		else Logger.warn("attentionOnRepresentationController", "handleMessage");

		return false;
	}

	@Override
	public String getDebugTag() {
		return "AttentionOnActivity";
	}
}
