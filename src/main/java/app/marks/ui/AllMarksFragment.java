/*
 * Inflates the marks layout once, reads the tab name, the active-reminders flag, the view mode and
 * the two filter values, and hands every view of the layout to a MarksListController built from
 * those values. Lifecycle calls, messages and reload requests are then passed on to that
 * controller whenever it exists. saveState writes the same keys that bindViews reads, so a
 * recreated fragment starts with the controller's last view mode and filters. BaseFragment runs
 * first in each lifecycle call and handles subscriptions, keyboard and visibility.
 */
package app.marks.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.MarksListController;
import app.ui.BundleUtils;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Фрагмент со списком всех отметок
 */
public class AllMarksFragment extends BaseFragment implements View.OnClickListener {
       
	/**
	 * Вернуть ключ вкладки "Отметки"
	 */
	public static String getMarksTabKey() {
		// This key is also returned by getScreenName, so BaseFragment passes it to
		// NotificationResponseActivity.setCurrentScreen on resume.
		return "main:all_marks";
	}

    /**
     * Создать фрагмент с параметрами вкладки
     */
    public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveReminders) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        // The boolean is stored as the text "true" or "false"; bindViews compares it with
        // String.valueOf(true), so any other text reads back as false.
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));
        AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }
	
    /**
     * Stays null until bindViews runs, so every method that forwards to the controller checks it
     * first.
     */
    private MarksListController presenter = null;
    private String tabName = null;
    private boolean showActiveReminders = false;
    
    /**
     * Keeps bindViews from building a second controller for the same layout; onCreateView resets
     * it only when it inflates a new layout.
     */
    private boolean viewsBound = false;
    
    @Override
    public void onPause() {
        
    	// The base pause runs first: it unsubscribes pending requests, hides the keyboard and
    	// marks the fragment inactive, and only then is the controller paused.
    	super.onPause();

    	if (presenter != null)
    		presenter.onPause();
    }

    @Override
    public void onResume() {
        
    	// The base resume restores the pending state and registers getScreenName as the current
    	// screen before the resume is logged and the controller resumes.
    	super.onResume();

    	((ContactsMainMenuActivity ) getActivity()).logEvent(tabName, "allMarksFragment_resume");

        if (presenter != null)
        	presenter.onResume();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	((ContactsMainMenuActivity ) getActivity()).logEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        
    	// Only the base stop runs here; it handles the keyboard and the visibility report.
    	super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {

        // A null bundle is ignored, so nothing is written.
        if (outState == null)
        	return;
        
        // Any exception is swallowed, so a failure partway leaves in the bundle only the keys
        // written before it.
        try {
    		
            BundleUtils.putString(outState, "tab_name", this.tabName);
            BundleUtils.putString(outState, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(this.showActiveReminders));
            // Without a controller only the tab name and flag are saved, and bindViews falls back
            // to view mode 1 and filters 0 on restore.
            if (presenter != null) {
            	BundleUtils.putInt(outState, "MARKS_VIEW_MODE", presenter.getViewMode());
            	BundleUtils.putInt(outState, "COLOR_FILTER_VALUE", presenter.getColorFilterValue());
                BundleUtils.putInt(outState, "REMINDER_FILTER_VALUE", presenter.getReminderFilterValue());
            }
            
        } catch (Exception ex) {}
    }
    
	@Override
	public String getScreenName() {
		return getMarksTabKey();
	}

    @Override
    /**
     * Обработчик сообщений фрагмента
     */
    public boolean handleMessage(Message message) {
    	
    	// The base class takes message 20 when it names this instance; only messages it leaves
    	// unhandled reach the controller, and the result is false when there is no controller.
    	if (super.handleMessage(message))
    		return true;
    	//
    	if (presenter != null)
    		return presenter.handleMessage(message);
    	//
    	return false;
    }

	@Override
	public void onClick(View v) {
	}
	
    /**
     * Инициализация пользовательского интерфейса фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	//
    	if (this.getRootView() == null) {
	        // A layout is inflated only when no root view is held. The root is kept through a weak
	        // reference, so once it is collected a new layout is inflated and bound again.
	        // Otherwise the existing root is detached by clearing its old parent and returned with
	        // its controller unchanged.
	        View fragmentView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
	        this.viewsBound = false;
	        // The root must be stored before binding so that getRootView finds it on the next
	        // onCreateView.
	        this.setRootView(fragmentView);
	        this.bindViews(fragmentView, savedInstanceState);
	    } else
	    	this.invalidateView();
    	//
        return this.getRootView();
    }
    
    public void bindViews(View v, Bundle savedInstanceState) {
    	
    	// A second call on a bound fragment does nothing and keeps the existing controller and its
    	// state.
    	if (this.viewsBound)
    		return;

    	if (v == null)
    		return;
    	
    	// These defaults apply when neither the saved state nor the arguments exist, or when the
    	// bundle lacks a key.
    	int viewMode = 1;
    	int colorFilterValue = 0;
    	int reminderFilterValue = 0;
    	boolean needToShowActiveReminders = false;
    	
    	// A non-null savedInstanceState takes the place of getArguments() completely. Only keys found in
    	// whichever bundle wins are read here.
    	Bundle savedState = resolveArguments(savedInstanceState);
    	if (savedState != null) {
    		// The tab name becomes "" when the bundle lacks the key, but stays null when there is
    		// no bundle at all, and that null value is passed to logEvent.
    		tabName = BundleUtils.getString(savedState, "tab_name", "");
    		String needToShowActiveRemindersString = BundleUtils.getString(savedState, "NEED_TO_SHOW_ACTIVE_REMINDERS", "");
    		// For example, "true" gives true, while "", "false" or "TRUE" give false.
    		needToShowActiveReminders = needToShowActiveRemindersString.equals(String.valueOf(true));
    		showActiveReminders = needToShowActiveReminders;
    		//
    		viewMode = BundleUtils.getInt(savedState, "MARKS_VIEW_MODE", 1);
        	colorFilterValue = BundleUtils.getInt(savedState, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(savedState, "REMINDER_FILTER_VALUE", 0);
    	}
    	
    	//
        addPendingRequest(null, 3);
        
        // Each lookup casts to a fixed widget type, so a layout whose view type differs makes the
        // cast throw. An id missing from the layout gives null, which is passed on to the
        // controller as it is.
        LinearLayout alarmsLayout = (LinearLayout)v.findViewById(R.id.allMarksAlarmsLayout);
        ImageView alarmImage = (ImageView)v.findViewById(R.id.allMarksAlarmImage);
        TextView alarmCaptionText = (TextView)v.findViewById(R.id.allMarksAlarmCaption);
        
        RelativeLayout alarmAnimationLay = (RelativeLayout)v.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = (TextView)v.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout searchLay = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView searchBtn = (ImageView)v.findViewById(R.id.allMarksFragmentSearchBtn);

        LinearLayout searchEditLay = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText searchEdit = (EditText)v.findViewById(R.id.allMarksFragmentSearchText);
        
        LinearLayout searchBtnDefLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView searchBtnDef = (ImageView)v.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView searchProgress = (ImageView)v.findViewById(R.id.allMarksFragmentSearchProgress);

        LinearLayout searchNavigLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView searchNavigText = (TextView)v.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView searchNavigNextBtn = (ImageView)v.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView searchNavigPrevBtn = (ImageView)v.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);

        LinearLayout searchCloseLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView searchCloseBtn = (ImageView)v.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout dropFiltersImgLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView dropFiltersImg = (ImageView)v.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout layerFilters = (LinearLayout)v.findViewById(R.id.allMarksFragmentFilterLayout);

        LinearLayout colorFilterLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner colorFilterSpinner = (Spinner)v.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView colorFilterImage = (ImageView)v.findViewById(R.id.allMarksFragmentColorFilterImage);


        LinearLayout reminderFilterLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner reminderFilterSpinner = (Spinner)v.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView reminderFilterImage = (ImageView)v.findViewById(R.id.allMarksFragmentReminderFilterImage);

        LinearLayout searchBtnLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView searchBtnInLayerFilters = (ImageView)v.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout totalMarksListLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView totalMarksList = (ListView)v.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout lastMarksListLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView lastMarksList = (ExpandableListView)v.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout noMarksTotalLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);
        LinearLayout noMarksReminderLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView noMarksReminderMessage = (TextView)v.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = (TextView)v.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView noMarksCaptionText = (TextView)v.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout tabTopPreloaderLayout = (LinearLayout)v.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView tabTopPreloaderImageView = (ImageView)v.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout favoriteLay = (LinearLayout)v.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView favoriteImg = (ImageView)v.findViewById(R.id.allMarksFragmentFavoriteImg);
        
    	// getMainActivity returns null when the host is not a BaseActivity, and the controller
    	// receives that null.
    	presenter = new MarksListController(getMainActivity(), this, viewMode, needToShowActiveReminders, colorFilterValue, reminderFilterValue);
    	presenter.initViews(alarmsLayout, alarmImage, alarmCaptionText, alarmAnimationLay, alarmAnimationCountText, searchLay,
                searchBtn, searchEditLay, searchEdit, searchBtnDefLayout, searchBtnDef, searchProgress, searchNavigLayout, searchNavigText, searchNavigNextBtn, searchNavigPrevBtn, searchCloseLayout, searchCloseBtn,
                dropFiltersImgLayout, dropFiltersImg, layerFilters, colorFilterLayout, colorFilterSpinner, colorFilterImage, reminderFilterLayout, reminderFilterSpinner, reminderFilterImage, searchBtnLayout,
                searchBtnInLayerFilters, totalMarksListLayout, totalMarksList, lastMarksListLayout, lastMarksList, noMarksTotalLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText,
                tabTopPreloaderLayout, tabTopPreloaderImageView, favoriteLay, favoriteImg);

		((ContactsMainMenuActivity ) getActivity()).logEvent(tabName, "allMarksFragment_create");

		// The flag is set only after the controller is built and the event is logged, so an
		// exception before this point lets a later call bind again.
		viewsBound = true;
	}

    public void reloadMarks() {
    	// Does nothing before bindViews has built the controller.
    	if (presenter != null)
    		presenter.reloadMarks();
    }
	
}
