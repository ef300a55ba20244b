/*
 * Settings screen that inflates its layout, looks up each view in it and hands them all to a
 * SettingsPresenter, which holds the screen's behavior. The activity itself supplies the action
 * bar title, page key and screen name. It launches the about, technical-info and user-profile
 * screens when the presenter's click callbacks fire. It forwards resume, pause, activity results
 * and handler messages to the presenter. The presenter is created in onCreate, so the forwarders
 * check it for null and log a warning when it is absent, except onResume, which skips silently.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.SettingsPresenter;

import app.ui.ScreenNames;

import logging.CurrentUser;
import app.ui.Logger;

import util.StringUtils;

public class ApplicationSettingsActivity extends BaseActivity
	implements View.OnClickListener {

	/**
	 * Assigned once in onCreate and read by each lifecycle and message forwarder below; null
	 * before that assignment.
	 */
	private SettingsPresenter controller;

	@Override
	public void invalidateActionBar() {
		// The base action bar state is rebuilt first, then the title is replaced with the
		// localized settings string and the bar is refreshed.
		super.invalidateActionBar();
		setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
		refreshActionBar();
	}

	/**
	 * Static so other code can name this page without an instance; getPageKey returns the same
	 * constant.
	 */
	public static String pageKey()
	{
		return "main:settings";
	}

	@Override
	public String getPageKey()
	{
		return pageKey();
	}

	@Override
	public String getScreenName() {
		// Unlike the fixed page key, the screen name is read from ScreenNames at call time, so it
		// follows whatever that holder currently reports.
		return ScreenNames.current();
	}

	public void openAbout() {
		// Each launcher passes this activity, an explicit intent for the target screen and its own
		// tag string to BaseActivity's startActivityLogged.
		startActivityLogged(ApplicationSettingsActivity.this
			, new Intent(ApplicationSettingsActivity.this, AboutApplicationActivity.class)
			, "asa:about_act");
	}

	@Override
	public void onClick(View v) {}

	public void openTechInfo() {
		startActivityLogged(ApplicationSettingsActivity.this
			, new Intent(ApplicationSettingsActivity.this, TechInfoActivity.class)
			, "asa:tech_info");
	}

	public void openStartPage() {
		// Opens the current user's profile only for a positive id; if getId() returns 0 or a
		// negative number, no screen is opened.
		int currId = CurrentUser.getId();
		if(currId > 0)
			openUserProfile(ApplicationSettingsActivity.this, currId, 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookups below, otherwise every findViewById returns
		// null.
		setContentView(R.layout.activity_application_settings);

		// Each cast assumes the layout's view type for that id; an id absent from the layout gives
		// null, which is passed to bindViews as is.
		LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
		TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
		TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
		Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
		TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
		LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
		CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
		TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
		CheckBox appSettingsSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
		TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
		TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
		TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
		TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
		TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
		TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
		TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
		Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
		ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
		LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
		LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
		ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
		ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
		ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
		TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
		TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
		TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);
		LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
		ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
		TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);
		ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
		LinearLayout appSettingsStartPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);
		CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
		TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);
		ScrollView appSettingScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
		Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
		ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
		LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

		// The three anonymous listeners route the presenter's about, tech-info and start-page
		// callbacks back to the launcher methods above.
		controller = new SettingsPresenter(this
				, new SettingsPresenter.OnAboutClickListener() {
					@Override
					public void onClick() {
						openAbout();
					}
				}
				, new SettingsPresenter.OnTechInfoClickListener() {
					@Override
					public void onClick() {
						openTechInfo();
					}
				}
				, new SettingsPresenter.OnStartPageClickListener() {
					@Override
					public void onClick() {
						openStartPage();
					}
				}
			);

		// Arguments follow bindViews's parameter list, which differs from the lookup order above
		// (the black-list views come last), so any reordering must match that signature.
		controller.bindViews(appSettingTotalLayout, appSettingsMyInformationCaption
			, appSettingsAppElementSettingsLinkCaption
			, appSettingsStartPageSpinner, appSettingsStartPageCaption
			, appSettingsHomePageTotalLayout, appSettingsHomePageCheckBox
			, appSettingsHomePageCaption, appSettingsSilentModeCheckBox
			, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout
			, appSettingsSilentModeTextBefore, appSettingsSilentModeStart
			, appSettingsSilentModeTextBetween, appSettingsSilentModeEnd
			, appSettingsStartTimeText, appSettingsStartTimeSpinner
			, appSettingsStartTimeSpinnerImg, appSettingsAccountLayout
			, appSettingsTechLayout, appSettingsAccountImg
			, appSettingsTechImg, appSettingsAboutImg
			, appSettingsAccountText, appSettingsTechText
			, appSettingsAboutText, appSettingsStartPageSpinnerImg
			, appSettingsStartPageSpinnerLayout, appSettingsShowReportDialogCheckBox
			, appSettingsShowReportDialogText, appSettingScrollView
			, appSettingsHomePageSpinner, appSettingsHomePageSpinnerImg
			, appSettingsHomePageSpinnerLayout, appSettingsBlackListLayout
			, appSettingsBlackListImg, appSettingsBlackListText);
	}

	@Override
	public void onResume() {
		super.onResume();

		// No warning is logged here when the presenter is missing, unlike the other forwarders.
		if (controller != null) controller.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (controller != null) controller.handleActivityResult(requestCode
				, resultCode, data);
		else Logger.warn("applicationSettingsRepresentationController", "onActivityResult");
	}

	@Override
	public void onPause() {
		// The presenter pauses before super.onPause runs, the reverse of onResume, where super
		// runs first.
		if (controller != null) controller.onPause();
		else Logger.warn("applicationSettingsRepresentationController", "onPause");
		super.onPause();
	}

	@Override
	public void onStart() {
		// onStart and onStop only call through; on this screen the presenter gets no start or stop
		// events.
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// BaseActivity gets the first chance at each message; only unhandled ones reach the
		// presenter, and false is returned when neither handles it.
		if (super.handleMessage(msg)) return true;

		if (controller != null) return controller.handleMessage(msg);
		else Logger.warn("applicationSettingsRepresentationController", "handleMessage");

		return false;
	}

	@Override
	public String getDebugTag() {
		return "ApplicationSettingsActivity";
	}


}
