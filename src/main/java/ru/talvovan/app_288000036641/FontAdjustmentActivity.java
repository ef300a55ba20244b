/*
 * Shows one of three font settings pages, for contacts, messages or marks, chosen by the integer
 * "font_adjustment_type" intent extra. onCreate inflates the page's layout, builds a FontSettings
 * controller whose close callback finishes the activity, looks up that page's views and hands all
 * of them to the controller in one bind call. The controller field is shared by the lifecycle
 * callbacks: onStart starts it, the action bar title comes from it, and back presses are ignored
 * while it reports busy. Each callback checks the controller for null and logs a warning instead
 * of using it.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.FontSettings;

import app.ui.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

/**
 * Represents different settings pages (selectable by the "font_adjustment_type" intent extra) about font size and line spacing.
 */
public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the inflated page; every findViewById lookup runs against it, so ids resolve only
	 * inside the layout chosen for the current type.
	 */
	private View rootView = null;
	/**
	 * Set in onCreate; the other callbacks guard against null and log a warning rather than
	 * throwing.
	 */
	private FontSettings controller;

	// 1 = messages, 2 = marks, anything else = contacts
	private int layoutForType(int fontAdjustmentType) {
		
		// For example, type 2 picks the marks layout, while type 0, type 5 or a negative value
		// falls through to the contacts layout.
		if (fontAdjustmentType == 1) {
			return R.layout.font_adjustment_messages;
		} else if (fontAdjustmentType == 2) {
			return R.layout.font_adjustment_marks;
		} else {
			return R.layout.font_adjustment_contacts;
		}

	}
	
	@Override
	public void invalidateActionBar() {
		
		// The base class runs first, then the title is set, and only after that is
		// refreshActionBar called, so the refresh uses the new title.
		super.invalidateActionBar();
		
		String title;
		// The title is taken from the controller; without one, an empty title is shown and a
		// warning is logged.
		if (null != controller) {
			title = controller.getTitle();
		} else {
			Logger.warn("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
			title = "";
		}
		
		setActionBarTitle(title);
		
		refreshActionBar();
		
	}
	
	@Override
	public void onBackPressed() {

		// While the controller is busy, the back press is dropped and the activity stays open;
		// with no controller, the warning is logged and normal back handling proceeds.
		if (null != controller) {
			if (controller.isBusy()) {
				return;
			}
		} else {
			Logger.warn("fontAdjustmentRepresentationController", "onBackPressed");
		}

		super.onBackPressed();
		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to 0 when there is no intent or no extra, which selects the contacts page.
		int uiFontAdjustmentType = 0;
		if (intent != null) {
			uiFontAdjustmentType = BundleUtils.getInt(intent, "font_adjustment_type", 0);
		}
		
		LayoutInflater inflater = BaseActivity.getInflater(this);
		// The page is inflated with a null parent and then set as the whole content view.
		rootView = inflater.inflate(layoutForType(uiFontAdjustmentType), null);	
		setContentView(rootView);
		
		// The close callback lets the controller end the activity through finish whenever it
		// decides the page is done.
		controller = new FontSettings(this, uiFontAdjustmentType, new FontSettings.CloseListener() {
			
			@Override
			public void onClose() {
				finish();
			}
		});
				
		// Every view reference starts as null. Only the branch that matches the type fills in its
		// own page's views, so bind receives null for each view that is not on the shown page.
		LinearLayout uiFontAdjustmentTypeContactsRow   = null;
		
		TextView uiFontAdjustmentTypeContactsUserName  = null;
		Button   uiFontAdjustmentTypeContactsUserDecBtn = null;
		Button   uiFontAdjustmentTypeContactsUserIncBtn = null;
		EditText uiFontAdjustmentTypeContactsUserSize  = null;
		
		TextView uiFontAdjustmentTypeContactsOrgName   = null;
		Button   uiFontAdjustmentTypeContactsOrgDecBtn = null;
		Button   uiFontAdjustmentTypeContactsOrgIncBtn = null;
		EditText uiFontAdjustmentTypeContactsOrgSize   = null;
		
		TextView uiFontAdjustmentTypeContactsGroupName = null;
		Button   uiFontAdjustmentTypeContactsGroupDecBtn = null;
		Button   uiFontAdjustmentTypeContactsGroupIncBtn = null;
		EditText uiFontAdjustmentTypeContactsGroupSize = null;		
		ImageView uiFontAdjustmentTypeContactsGroupImage = null;
		
		// message layout, text size, line spacing and save controls are shared by the messages and marks pages
		LinearLayout uiFontAdjustmentTypeMsgLayout = null;
		Button   uiFontAdjustmentTypeTextDecBtn = null;
		Button   uiFontAdjustmentTypeTextIncBtn = null;
		Button   uiFontAdjustmentTypeLineSpacingDecBtn = null;
		Button   uiFontAdjustmentTypeLineSpacingIncBtn = null;
		Button   uiFontAdjustmentTypeSaveButton = null;
		
		LinearLayout uiFontAdjustmentTypeMessagesPreview = null;
		TextView uiFontAdjustmentTypeMessagesText = null;
		TextView uiFontAdjustmentTypeMessagesDate = null;
		EditText uiFontAdjustmentTypeMessagesTextSize  = null;
		Button   uiFontAdjustmentTypeMessagesDateDecBtn = null;
		Button   uiFontAdjustmentTypeMessagesDateIncBtn = null;
		EditText uiFontAdjustmentTypeMessagesDateSize  = null;
		EditText uiFontAdjustmentTypeMessagesLineSpacingSize  = null;

		LinearLayout ui_font_adjustment_type_marks_main_layout = null;
		
		TextView uiFontAdjustmentTypeMarksText = null;
				
		EditText uiFontAdjustmentTypeMarksTextSize = null;
		EditText uiFontAdjustmentTypeMarksLineSpacingSize = null;		
		
		// Each branch styles its page's caption labels and then looks up controls by ids that
		// exist only in that page's layout; the messages and marks branches fill the same shared
		// decrement, increment and save variables from different ids.
		if (1 == uiFontAdjustmentType) {	
		
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
			uiFontAdjustmentTypeMessagesPreview = (LinearLayout)rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
			uiFontAdjustmentTypeMsgLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
			uiFontAdjustmentTypeMessagesText = (TextView) rootView.findViewById(R.id.fontAdjustMessagesText);
			// Only the sample message text gets the base style; the date label keeps its layout
			// styling.
			ViewUtils.applyBaseStyle(uiFontAdjustmentTypeMessagesText);
			uiFontAdjustmentTypeMessagesDate = (TextView) rootView.findViewById(R.id.fontAdjustMessagesDate);		
			uiFontAdjustmentTypeTextDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
			uiFontAdjustmentTypeTextIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);					
			uiFontAdjustmentTypeMessagesTextSize = (EditText) rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
			uiFontAdjustmentTypeMessagesDateDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
			uiFontAdjustmentTypeMessagesDateIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
			uiFontAdjustmentTypeMessagesDateSize = (EditText) rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
			uiFontAdjustmentTypeLineSpacingDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
			uiFontAdjustmentTypeLineSpacingIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
			uiFontAdjustmentTypeMessagesLineSpacingSize = (EditText) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);			
			uiFontAdjustmentTypeSaveButton = (Button)rootView.findViewById(R.id.fontAdjustMessagesSave);

		} else if (2 == uiFontAdjustmentType) {
		
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksTextSizeCaptionText));
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksLineSpacingCaptionText));
			ui_font_adjustment_type_marks_main_layout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMarksMainLayout);
			uiFontAdjustmentTypeMsgLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
			uiFontAdjustmentTypeMarksText = (TextView)rootView.findViewById(R.id.fontAdjustMarksText);			
			uiFontAdjustmentTypeTextDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
			uiFontAdjustmentTypeTextIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
			uiFontAdjustmentTypeMarksTextSize = (EditText)rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);
			uiFontAdjustmentTypeLineSpacingDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
			uiFontAdjustmentTypeLineSpacingIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
			uiFontAdjustmentTypeMarksLineSpacingSize = (EditText)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);			
			uiFontAdjustmentTypeSaveButton = (Button)rootView.findViewById(R.id.fontAdjustMarksSave);

		} else if (0 == uiFontAdjustmentType) {
		
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactUserSizeCaption));
			ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
			uiFontAdjustmentTypeContactsRow = (LinearLayout)rootView.findViewById(R.id.fontAdjustContactsMainLayout);
			uiFontAdjustmentTypeContactsUserName = (TextView) rootView.findViewById(R.id.fontAdjustContactUserName); 		
			uiFontAdjustmentTypeContactsOrgName = (TextView) rootView.findViewById(R.id.fontAdjustContactOrgName); 		
			uiFontAdjustmentTypeContactsGroupName = (TextView) rootView.findViewById(R.id.fontAdjustContactGroupName); 		
			uiFontAdjustmentTypeContactsGroupImage = (ImageView) rootView.findViewById(R.id.fontAdjustContactGroupImg);
			uiFontAdjustmentTypeContactsUserDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
			uiFontAdjustmentTypeContactsUserIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);					
			uiFontAdjustmentTypeContactsUserSize = (EditText) rootView.findViewById(R.id.fontAdjustContactUserSizeValue);
			uiFontAdjustmentTypeContactsOrgDecBtn = (Button)rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
			uiFontAdjustmentTypeContactsOrgIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
			uiFontAdjustmentTypeContactsOrgSize = (EditText) rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);
			uiFontAdjustmentTypeContactsGroupDecBtn = (Button)rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
			uiFontAdjustmentTypeContactsGroupIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
			uiFontAdjustmentTypeContactsGroupSize = (EditText) rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);
			uiFontAdjustmentTypeSaveButton = (Button)rootView.findViewById(R.id.fontAdjustContactSave);
		}
		
		// The arguments are positional and many share a type, so a swap still compiles but
		// silently wires the wrong control. The order is: contacts row, names, image and buttons;
		// message preview, shared message layout, text, date and the text, date and line-spacing
		// buttons; marks layout and text; save button and a null; then the contacts, messages and
		// marks value fields.
		controller.bind(uiFontAdjustmentTypeContactsRow, 
				        uiFontAdjustmentTypeContactsUserName, uiFontAdjustmentTypeContactsOrgName, uiFontAdjustmentTypeContactsGroupName, uiFontAdjustmentTypeContactsGroupImage, 
				        uiFontAdjustmentTypeContactsUserDecBtn, uiFontAdjustmentTypeContactsUserIncBtn, uiFontAdjustmentTypeContactsOrgDecBtn, uiFontAdjustmentTypeContactsOrgIncBtn,  uiFontAdjustmentTypeContactsGroupDecBtn, uiFontAdjustmentTypeContactsGroupIncBtn, 					
				        uiFontAdjustmentTypeMessagesPreview, uiFontAdjustmentTypeMsgLayout, uiFontAdjustmentTypeMessagesText, uiFontAdjustmentTypeMessagesDate, 
				        uiFontAdjustmentTypeTextDecBtn, uiFontAdjustmentTypeTextIncBtn, uiFontAdjustmentTypeMessagesDateDecBtn, uiFontAdjustmentTypeMessagesDateIncBtn, uiFontAdjustmentTypeLineSpacingDecBtn, uiFontAdjustmentTypeLineSpacingIncBtn,
				        ui_font_adjustment_type_marks_main_layout, uiFontAdjustmentTypeMarksText,
				        uiFontAdjustmentTypeSaveButton, null,
				        uiFontAdjustmentTypeContactsUserSize, uiFontAdjustmentTypeContactsOrgSize, uiFontAdjustmentTypeContactsGroupSize,
				        uiFontAdjustmentTypeMessagesTextSize, uiFontAdjustmentTypeMessagesDateSize, uiFontAdjustmentTypeMessagesLineSpacingSize,
				        uiFontAdjustmentTypeMarksTextSize, uiFontAdjustmentTypeMarksLineSpacingSize);
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onStart() {
		// The controller is started on every onStart, after the base class has run its own start
		// handling.
		super.onStart();
		if (null != controller) {
			controller.start();
		} else {
			Logger.warn("fontAdjustmentRepresentationController", "onStart");
		}
	}
	
	@Override
	public String getScreenName() {
		// Returns a fixed name, so every page type reports the same screen name.
		return "FontAdjustmentActivity"; // was ForumOneMsgChangesActivity's name, swapped with it
	}
	
}
