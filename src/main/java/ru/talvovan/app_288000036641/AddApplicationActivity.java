/*
 * Runs the screen for adding a service. onCreate inflates the layout, looks up the lists, search
 * field, buttons, empty-state caption and preloader views, and passes them all to an
 * AddApplicationController, which does the actual work. Later, preloader visibility changes and
 * messages the base activity does not handle are forwarded to that controller.
 */
package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.Logger;

import app.about.AddApplicationController;

import app.ui.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Stays null until onCreate creates it, so the callbacks below check it before use.
	 */
	private AddApplicationController controller;

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		// After the base class rebuilds the action bar, this sets the screen title and reloads the
		// data, so each invalidation also refreshes the content.
		this.setActionBarTitle("Добавить сервис");
		loadData();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept in a variable so the later lookups can search it directly.
        // Since it becomes the content view, activity lookups and root lookups find the same
        // views.
        View content = getInflater(this).inflate(R.layout.activity_add_application, null);
        setContentView(content);

		ListView listView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView listViewForSearch = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        
		LinearLayout buttonSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView imgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText etSearchText = (EditText) findViewById(R.id.addApplicationSearchText);
		
		ImageView clearText = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
		ViewUtils.applyBaseStyle(etSearchText);
		
		LinearLayout nothingAvailableLayout = (LinearLayout) content.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout captionLayout = (LinearLayout) content.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView caption = (TextView) content.findViewById(R.id.addApplicationNothingAvailableCaption);
		
		LinearLayout preloaderLayout = (LinearLayout) content.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView preloaderImageView = (ImageView) content.findViewById(R.id.addApplicationActivityPreloaderImageView);
		
		ViewUtils.applyBaseStyle(caption);
        
		// The controller is created only after every view has been found, because bind needs all
		// of them.
		controller = new AddApplicationController(this);
		
		controller.bind(listView, listViewForSearch, nothingAvailableLayout, caption, etSearchText, clearText, buttonSearch, imgSearch, captionLayout, preloaderLayout, preloaderImageView);
    }

	@Override
	public void showPreloader(boolean visible) {
		// A call that arrives before the controller exists is silently ignored.
		if(controller != null)
			controller.setPreloaderVisible(visible);
		
	}

	@Override
	public boolean handleMessage(Message message) {
		// The base class handles a message first; only messages it leaves unhandled go to the
		// controller, and with no controller a warning is logged and false is returned.
		if(super.handleMessage(message)) {
			return true;
		}
		
		if(controller != null)
			return controller.processMessage(message);
		else
			Logger.warn("addApplicationsRepresentationController", "handleMessage");
		
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public String getLogTag() {
		
		return "AddApplicationActivity";
	}
}
