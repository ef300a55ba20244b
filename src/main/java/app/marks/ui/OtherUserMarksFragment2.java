/*
 * Shows the marks of another user's element by building one DateFormatter controller and
 * forwarding almost every fragment event to it. newInstance packs tab parameters into the
 * arguments bundle. onCreateView inflates the layout once and calls initAllViews, which reads
 * those arguments, creates the controller and binds every view to it. After that, lifecycle,
 * permission, activity-result, back-press and message callbacks are passed on to the controller.
 * Before the controller exists, most of them only log a warning. The owner, element and folder ids
 * are held both here and in the controller, so onRestoreState writes restored values into both
 * copies.
 */
package app.marks.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.DateFormatter;
import app.forum.adapter.MessageTabs;
import app.ui.BundleUtils;
import callbacks.ElementClickListener;
import contacts.Element;
import app.ui.Logger;
import util.StringUtils;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OtherUserActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000036641.utils.FlowLayout;

public class OtherUserMarksFragment2 extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Stays null until initAllViews runs from onCreateView, so every method that forwards to it
	 * checks for null first.
	 */
	private DateFormatter representationController;
	
	/**
	 * Guards initAllViews against binding the same root view twice; onCreateView clears it
	 * whenever it inflates a new root.
	 */
	private boolean viewsInitialized = false;

	/**
	 * An id of -1 means unset; onRestoreState treats a negative owner or element id as having no
	 * element key to default to.
	 */
	private int elementId = -1;
	private int ownerId = -1;
	private int folderId = -1;

	/**
	 * Starting position of the mark to open. The ser and num pair becomes a Logger.MessageKey only
	 * when both are non-negative.
	 */
	private int startSerId = -1;
	private int startNumId = -1;
	private int startIncrementId = -1;
	
	/**
	 * Builds the screen name used by getScreenName, for example owner 5 and element 12 give
	 * "5:12=marks".
	 */
	public static String buildMarksKey(int ownerId, int elementId) {
		return String.format("%d:%d=marks", ownerId, elementId);
	}
	
	/**
	 * A null tabParams leaves the bundle empty, so initAllViews falls back to its defaults: -1
	 * ids, an empty search string and no reminder.
	 */
	public static OtherUserMarksFragment2 newInstance(MessageTabs.TabParams tabParams) {
    	Bundle args = new Bundle();
    	if (tabParams != null) {
	    	args.putString("bundle_param_element", tabParams.key);
	    	args.putString("marks_try_open_reminder", tabParams.tryOpenReminder);
	    	args.putString("marks_search_string", tabParams.searchString);
	    	args.putInt("marks_folder_id", tabParams.folderId);
	    	args.putInt("start_mark_increment_id", tabParams.incrementId);
	    	args.putInt("start_mark_ser_id", tabParams.serId);
	    	args.putInt("start_mark_num_id", tabParams.numId);
    	}
    	OtherUserMarksFragment2 f = new OtherUserMarksFragment2();
    	f.setArguments(args);
    	return f;
    }
	
	/**
	 * Reports the folder the controller is showing now, which can differ from the folderId it was
	 * started with; returns -1 before the controller exists.
	 */
	public int getCurrentFolderId() {
		return representationController != null ? representationController.getFolderId() : -1;
	}
	
	public int getElementId() {
		return elementId;
	}
	
	/**
	 * Runs once per root view. It reads the start values, builds the controller with its
	 * callbacks, then looks up every view and hands them all to the controller in one bindViews
	 * call.
	 */
	public void initAllViews(View rootView, Bundle savedInstanceState) {
		Logger.debug("MARKSTEST", "initAllViews ->");
		if (viewsInitialized) {
			return;
		}
		
		// A null root view returns before viewsInitialized is set, so a later call with a real
		// view can still initialise.
		if (rootView == null) {
			return;
		}
		
		// Resets the start values so a fresh initialisation never keeps ids from an earlier bundle
		// when the new one lacks a key.
		elementId = -1;
		ownerId = -1;
		folderId = -1;

		startSerId = -1;
		startNumId = -1;
		startIncrementId = -1;
		
		String markSearchStr = "";
		boolean tryOpenReminder = false;
		Logger.MessageKey key = null;
		
		// Every start value comes from the bundle that resolveArguments returns. When it is null,
		// the defaults set above are passed to the controller unchanged.
		Bundle args = resolveArguments(savedInstanceState);
		
		if (args != null) {
			final String elementStr = BundleUtils.getString(args, "bundle_param_element", "");
			final Logger.MessageKey elementKey = Element.parseKey(elementStr);
			// The parsed key carries the owner in first and the element in second, matching
			// Element.buildKey(ownerId, elementId) in saveState.
			ownerId = elementKey.first;
			elementId = elementKey.second;
			
			tryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
			markSearchStr = BundleUtils.getString(args, "marks_search_string", "");
			folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
			
			startSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
			startNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
			// Both parts must be present, for example ser 3 with num 7 gives a key, but ser 3 with
			// num -1 leaves key null.
			if ((startSerId >= 0) && (startNumId >= 0)) {
				key = new Logger.MessageKey(startSerId, startNumId);
			}
			startIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
		}
		
		// The controller gets the ids as plain int values here. Later changes to this fragment's
		// fields must be copied into its fields, as onRestoreState does.
		representationController = new DateFormatter(
				getMainActivity(), this, 
				elementId, ownerId,
				folderId,
				key, startIncrementId,
				tryOpenReminder,
				markSearchStr,
				18, new ElementClickListener() {
			
			@Override
			public void onElementClick(Element element, int quantityQuotes) {
				// Null elements are ignored; any other clicked element is opened through
				// openElement with mode 3.
				if (element != null) {
					openElement(element, 3);
				}
			}
		},
		new DateFormatter.PermissionRequester() {
			@Override
			public void requestPermission() {
				// Uses the same code 18 that was passed to the controller's constructor above. The
				// result comes back through onRequestPermissionsResult, which forwards it to the
				// controller.
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
			}
		},
		new DateFormatter.ActionCallback() {
			@Override
			public void onAction() {
				// Reports the action by dispatching a result tagged with this fragment's own tag.
				dispatchResult(getTag());
			}
		},
		new DateFormatter.PointProvider() {
			@Override
			public Point getPoint() {
				// Gives the controller the screen size from the base fragment each time it asks,
				// not a value fixed at construction.
				return getScreenSize();
			}
		},
		new DateFormatter.MarkActionListener() {
			
			@Override
			public void onMarkElementClick(int ownerId, int elementId) {
				// Compares against this fragment's own ids, not the controller's, so it uses the
				// element the fragment was opened or restored with.
				if ((OtherUserMarksFragment2.this.ownerId == ownerId) && (OtherUserMarksFragment2.this.elementId == elementId)) {
					// the mark belongs to the user already shown: switch to the info section
					BaseActivity activity = getMainActivity();
					if (activity != null) {
						// Only an OtherUserActivity whose tabs exist can switch sections. In any
						// other activity, a click on the user's own mark does nothing.
						if ( (activity instanceof OtherUserActivity) &&
							( (((OtherUserActivity)getMainActivity()).tabs) != null ) ) {
							((OtherUserActivity)getMainActivity()).tabs.launchFragment(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
						}
					}
				} else {
					// Note the argument order here: elementId comes before ownerId, the reverse of
					// the callback's parameters.
					BaseActivity.openElement(getMainActivity(), elementId, ownerId);
				}
			}
		});

		Logger.debug("MARKSTEST", "initAllViews findViewById>");
		
		final LinearLayout alarmsLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksAlarmsLayout);
		final ImageView alarmImage = (ImageView) rootView.findViewById(R.id.otherUserMarksAlarmImage);
		final TextView alarmCaption = (TextView) rootView.findViewById(R.id.otherUserMarksAlarmCaption);
		final RelativeLayout alarmAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
		final TextView alarmAnimationCountText = (TextView) rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
		final LinearLayout baseLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksBaseLayout);
		final LinearLayout filterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksFilterLayout);
		final LinearLayout dropFiltersImgLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
		final ImageView dropFiltersImg = (ImageView) rootView.findViewById(R.id.otherUserMarksDropFiltersImg);
		final LinearLayout colorFilterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
		final Spinner colorFilter = (Spinner) rootView.findViewById(R.id.otherUserMarksColorFilter);
		final ImageView colorFilterImage = (ImageView) rootView.findViewById(R.id.otherUserMarksColorFilterImage);
		final LinearLayout reminderFilterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
		final Spinner reminderFilter = (Spinner) rootView.findViewById(R.id.otherUserMarksReminderFilter);
		final ImageView reminderFilterImage = (ImageView) rootView.findViewById(R.id.otherUserMarksReminderFilterImage);
		final LinearLayout searchBtnLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchBtnLay);
		final ImageView searchBtnFromFilters = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
		final LinearLayout searchLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchLayout);
		final ImageView searchBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtn);
		final LinearLayout searchEditLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
		final EditText searchText = (EditText) rootView.findViewById(R.id.otherUserMarksSearchText);
		final ImageView searchProgress = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchProgress);
		final LinearLayout searchBtnDefaultLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
		final ImageView searchBtnDefault = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);
		final LinearLayout searchNavigationLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
		final TextView searchNavigationText = (TextView) rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
		final ImageView searchNavigationNextBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		final ImageView searchNavigationPrevBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		final LinearLayout searchCloseLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
		final ImageView searchClose = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchClose);
		final ScrollView noMarksScrollView = (ScrollView) rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
		final LinearLayout noMarksTotalLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		final LinearLayout noMarksCaptionTopLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
		final LinearLayout noMarksReminderLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		final TextView noMarksReminderMessage = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		final TextView noMarksReminderButtonHide = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		final TextView noMarksCaptionText = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
		final LinearLayout noMarksAddMarkLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		final TextView noMarksAddMarkAddText = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
		final LinearLayout noMarksDummyBottomLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		final TextView noMarksCaptionTextInvisible = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		final LinearLayout listViewLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewLayout);
		final LinearLayout listViewUpFolderLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
		final LinearLayout listViewCopyCutLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
		final ListView listView = (ListView) rootView.findViewById(R.id.otherUserMarksListView);
		final LinearLayout sendMarkPanel = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
		final Spinner dummySpinner = (Spinner) rootView.findViewById(R.id.otherUserMarksDummySpinner);
		final ImageButton flagButton = (ImageButton) rootView.findViewById(R.id.otherUserMarksBtnFlag);
		final ImageButton reminderButton = (ImageButton) rootView.findViewById(R.id.otherUserMarksBtnReminder);
		final LinearLayout markTextLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
		final EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) rootView.findViewById(R.id.otherUserMarksMarkText);
		final ImageView menuImg = (ImageView) rootView.findViewById(R.id.otherUserMarksMenuImg);
		final LinearLayout sendBtnLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
		final ImageView sendBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksBtnSend);
		final TextView sendMarkPanelReminderText = (TextView) rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		final ScrollView sendAttachmentsScrollView = (ScrollView) rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
		final FlowLayout sendAttachmentsPanel = (FlowLayout) rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
		final ImageView addMarkImg = (ImageView) rootView.findViewById(R.id.otherUserMarksAddMarkImg);
		final LinearLayout preloaderLayout = (LinearLayout) rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		final ImageView preloaderImageView = (ImageView) rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		final LinearLayout favoriteLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
		final ImageView favoriteImg = (ImageView) rootView.findViewById(R.id.otherUserMarksFavoriteImg);

        // The views are passed by position, so this order must match the bindViews parameter list
        // exactly. The null fills one slot that this layout does not provide.
        representationController.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout, dropFiltersImgLayout,
				dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLayout,
				searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault,
				searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLayout, searchClose,
				noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
				noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
				listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, flagButton, reminderButton,
				markTextLayout, markText, menuImg, sendBtnLayout, sendBtn, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel,
				null, addMarkImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
		// Reached only once every view has been handed to the controller.
		Logger.debug("MARKSTEST", "initAllViews setViews<");
		
		// Set only after binding succeeds, so the early returns above leave it false and a later
		// call can retry.
		viewsInitialized = true;
		Logger.debug("MARKSTEST", "initAllViews <");
	}
	
    /**
     * Does nothing before the controller exists, and unlike the lifecycle methods logs no warning.
     */
    public void refreshMarks() {
    	if (representationController != null) {
    		representationController.refreshMarks();
    	}
    }
    
    /**
     * Forwards the request, or logs a warning when the views have not been set up yet.
     */
    public void showCreateFolderDialog() {
		if (representationController != null) {
			representationController.showCreateFolderDialog();
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
		}
	}
	
	@Override
    public void onPause() {
		super.onPause();
		if (representationController != null) {
			representationController.onPause();
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onPause");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission result is handed on unfiltered; the controller receives every request
		// code, not just 18.
		if (representationController != null) {
			representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	if (representationController != null) {
    		representationController.onResume();
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onResume");
		}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if (representationController != null) {
    		representationController.onStart();
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onStart");
		}
    }

    @Override
    public void onStop() {
    	super.onStop();
    	if (representationController != null) {
    		representationController.onStop();
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onStop");
		}
    }

    @Override
    public void onKeyboardHidden(int totalHeightRemoved) {
    	super.onKeyboardHidden(totalHeightRemoved);
    }

    /**
     * Saves just the element key and the current folder. The reminder flag and search string are
     * not written here, so onRestoreState applies them only if some other code stored them in the
     * bundle.
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        try {
            BundleUtils.putString(savedInstanceState, "bundle_param_element",
            		Element.buildKey(ownerId, elementId));
            // Stores the folder being viewed, not the starting folder, so restoring reopens where
            // the user was; it is -1 before the controller exists.
            BundleUtils.putInt(savedInstanceState, "marks_folder_id", getCurrentFolderId());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        
        if (savedInstanceState == null) {
            return;
        }
        
        // Falls back to the current key only when both ids are non-negative; otherwise the default
        // is an empty string.
        String elementStr = (elementId >= 0) && (ownerId >= 0)
        		? Element.buildKey(ownerId, elementId) : "";
        BundleUtils.BundleValue b = BundleUtils.find(savedInstanceState, "bundle_param_element", elementStr);
        // Only values actually found in the bundle replace the current ones, and each is copied
        // into the controller too, since it holds its own copy.
        if ((b != null) && b.found) {
        	Logger.MessageKey elementKey = Element.parseKey(b.stringValue);
        	ownerId = elementKey.first;
        	elementId = elementKey.second;
        	if (representationController != null) {
        		representationController.ownerId = ownerId;
        		representationController.elementId = elementId;
        	}
        }
        
        // The reminder flag is only passed to the controller; this fragment keeps no field for it.
        BundleUtils.BundleValue tryOpenReminderObj = BundleUtils.find(savedInstanceState, "marks_try_open_reminder", false);
        if ((tryOpenReminderObj != null) && (tryOpenReminderObj.found)) {
        	boolean tryOpenReminder = tryOpenReminderObj.booleanValue;
        	if (representationController != null) {
        		representationController.setTryOpenReminder(tryOpenReminder);
        	}
        }
        
        BundleUtils.BundleValue markSearchStrObj = BundleUtils.find(savedInstanceState, "marks_search_string", "");
        if ((markSearchStrObj != null) && (markSearchStrObj.found)) {
        	String markSearchStr = markSearchStrObj.stringValue;
        	if (representationController != null) {
        		representationController.setSearchString(markSearchStr);
        	}
        }
        
        // The current folderId is the default, so a missing entry leaves both copies unchanged.
        BundleUtils.BundleValue folderObj = BundleUtils.find(savedInstanceState, "marks_folder_id", folderId);
        if ((folderObj != null) && (folderObj.found)) {
        	folderId = folderObj.intValue;
        	if (representationController != null) {
        		representationController.folderId = folderId;
        	}
        }
    }

    @Override
    public String getScreenName() {
    	if (representationController != null) {
    		// Uses the controller's ids, which onRestoreState keeps in step, for example owner 5
    		// and element 12 give "5:12=marks".
    		return buildMarksKey(representationController.ownerId, representationController.elementId);
    	} else {
    		Logger.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
    		return "";
    	}
    }
	
	@Override
	public String getLogName() {
		// For owner 5 and element 12 this gives "OtherUserMarksFragment>5:12"; before
		// initialisation it shows "-1:-1".
		return String.format("OtherUserMarksFragment>%s",
				String.format("%d:%d", ownerId, elementId));
	}
	
    @Override
    public boolean handleBackPressed() {
    	
    	// The controller gets the first chance to use the back press. Only if it declines, or does
    	// not exist, does the base fragment handle it.
    	if (representationController != null) {
    		if (representationController.handleBackPressed()) {
    			return true;
    		}
    	} else {
    		Logger.warn("elementMarksRepresentationController", "user.handleBackPressed");
    	}
    	
    	return super.handleBackPressed();
    }
    
    @Override
    public boolean handleMessage(Message msg) {
    	
    	// Without a controller the message is reported as unhandled by returning false.
    	if (representationController != null) {
    		return representationController.handleMessage(msg);
    	} else {
    		Logger.warn("elementMarksRepresentationController", "user.handleMessage");
    		return false;
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (representationController != null) {
			representationController.onActivityResult(requestCode, resultCode, data);
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.onActivityResult");
		}
	}
	
	@Override
	public void onClick(View view) {
		// DO NOTHING
	}

    /**
     * Unlike most forwarding methods, this one ignores the call silently when there is no
     * controller yet.
     */
    @Override
    public void onActiveChanged(boolean active) {
		if (representationController != null) {
			representationController.onActiveChanged(active);
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The root view is kept across calls. It is inflated with attachToRoot false because the
		// returned view is attached by the framework. Later calls reuse it and only invalidate it.
		if (getRootView() == null) {
			View rootView = 
					inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
			// Cleared before initAllViews so its guard does not skip binding the newly inflated
			// root.
			viewsInitialized = false;
			setRootView(rootView);
			initAllViews(rootView, savedInstanceState);
		} else {
			invalidateView();
		}
		
		return getRootView();  
	}
	
    /**
     * Passes the mark key to the controller so it can adjust the filters to show that mark; logs a
     * warning if there is no controller yet.
     */
    public void changeFiltersForMarkToBeVisible(int firstMarkKey) {
    	if (representationController != null) {
    		representationController.changeFiltersForMarkToBeVisible(firstMarkKey);
		} else {
	    	Logger.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
		}
    }
    
    /**
     * Returns this fragment's copy of the owner id, which may lag the controller's if only the
     * controller's field was changed.
     */
    public int getOwnerId() {
    	return ownerId;
    }
}
