package ru.talvovan.app_288000036641;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import account.AccountUtils;
import app.marks.ui.BaseFragment;
import app.ui.AnimationManager;
import app.ui.AppLog;
import app.ui.AppState;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.UrlUtils;
import apps.ApplicationData;
import common.LogReporter;
import contacts.Element;
import contacts.ElementFactory;
import logging.CurrentUser;
import ru.talvovan.app_288000036641.utils.Alarmer;
import store.ApplicationStore;
import store.ElementPermissions;
import ui.ActionDispatcher;
import ui.MenuItem2;

/**
 * Base of the app's screens: a handler on the main thread whose messages come to
 * handleMessage, which subclasses extend and call through super; the action bar with its
 * default title view and a container a screen can fill with its own bar; the options menu built
 * from option ids; the keyboard, dialog and UI-thread helpers; and the navigation helpers that
 * start the app's screens with the extras those screens read.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

	/** Option of every screen: sends the app's log as a report. */
	public static final int OPTION_SEND_LOG = 10001;

	/** Key of the bar's title in the saved state. */
	private static final String STATE_TITLE = "base_action_bar_title";

	/** Request code of the phone permission asked before a tel: link is called. */
	public static final int REQUEST_CALL_PHONE = 121;

	/** Colours of the unread badge on a channel tab. */
	public static int accentBgColor = Color.parseColor("#FF8F00");
	public static int accentTextColor = Color.WHITE;

	/** Important notifications not yet read, shown as the notifications bar on the contacts tab. */
	private static int talvovanNotificationCount = 0;

	/** Something a service list entry runs instead of opening a start URL. */
	public interface LaunchAction {
		void launch(BaseActivity activity);
	}

	/**
	 * One entry of the options menu: whether it may be chosen, whether it is left out because an
	 * earlier option of its chain is shown, whether it can be switched off, its icon (a drawable
	 * name; "vmg_menu_tick" marks it checked), its submenu, separators, whether it opens a group
	 * and whether its caption is shown.
	 */
	public static class OptionItem {
		public final int id;
		public final boolean enabled;
		public final boolean disabled;
		public final boolean canDisable;
		public final String icon;
		public final ArrayList<MenuItem2> submenu;
		public final boolean separatorAfter;
		public final boolean separatorBefore;
		public final boolean group;
		public final boolean showCaption;

		public OptionItem(int id, boolean enabled, boolean disabled, boolean canDisable, String icon, ArrayList<MenuItem2> submenu,
				boolean separatorAfter, boolean separatorBefore, boolean group, boolean showCaption) {
			this.id = id;
			this.enabled = enabled;
			this.disabled = disabled;
			this.canDisable = canDisable;
			this.icon = icon;
			this.submenu = submenu;
			this.separatorAfter = separatorAfter;
			this.separatorBefore = separatorBefore;
			this.group = group;
			this.showCaption = showCaption;
		}

		/** True when the entry is drawn with a tick. */
		public boolean isChecked() {
			return icon != null && icon.endsWith("vmg_menu_tick");
		}
	}

	private Handler handler;

	/** The default bar content (the title); a screen with its own bar hides it. */
	protected View actionBarView;
	/** Holds the bar a screen builds itself; hidden until a screen fills it. */
	protected LinearLayout actionBarContainer;
	/** The whole bar, padded by screens that build their own bar. */
	protected View actionBarRoot;
	/** A panel over the screen (a popup editor); back closes the screen while it is shown. */
	protected View actionPanel;
	/** A view a screen dims its content with while a search field is open over it. */
	public View overlayView;
	/** True while the soft keyboard is shown over this screen. */
	public boolean keyboardVisible = false;
	/** A tel: link waiting for the phone permission; called once it is granted. */
	public String pendingPhoneNumber;
	/** True when this screen registers a new user. */
	protected boolean userRegistration = false;

	private TextView actionBarTitleView;
	private ProgressBar actionBarPreloader;
	private String actionBarTitle;
	private boolean actionBarInitialized = false;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper(), this);
		// The app's message bus reaches this screen's handleMessage from now until onDestroy.
		ActionDispatcher.addHandler(handler);
		if (savedInstanceState != null) {
			actionBarTitle = savedInstanceState.getString(STATE_TITLE);
		}
		AppLog.debug("ACT", "create " + getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		ActionDispatcher.removeHandler(handler);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		invalidateActionBar();
		listenKeyboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onVisibilityChanged(true);
	}

	@Override
	protected void onPause() {
		onVisibilityChanged(false);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		reloadPage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A failure in a screen's own state must not lose what the base has saved.
		try {
			saveState(outState);
		} catch (Exception ex) {
			AppLog.info("ACT", "save state failed " + getDebugTag() + ": " + ex);
		}
	}

	/** The handler that delivers messages to this screen's handleMessage. */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * A message for this screen goes first to its added fragments (and theirs) that handle
	 * messages; the first that takes it (returns true) ends the delivery. Screens that handle
	 * messages themselves call this first.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return deliverToFragments(getSupportFragmentManager(), msg);
	}

	private static boolean deliverToFragments(FragmentManager manager, Message msg) {
		for (Fragment fragment : new ArrayList<Fragment>(manager.getFragments())) {
			if (!fragment.isAdded()) {
				continue;
			}
			if (fragment instanceof Handler.Callback && ((Handler.Callback) fragment).handleMessage(msg)) {
				return true;
			}
			if (deliverToFragments(fragment.getChildFragmentManager(), msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts a task to this screen's handler. Returns false when it could not be queued.
	 */
	public boolean postTask(Runnable task) {
		return task != null && handler != null && handler.post(task);
	}

	//----------------------------------------------------------------------------------------------
	// Identity

	/** The key of the page this screen shows; the class name unless a screen has its own. */
	public String getPageKey() {
		return getClass().getSimpleName();
	}

	/** The screen's name in logs, reports and the current-screen record. */
	public String getScreenName() {
		return getPageKey();
	}

	/** The screen's title as the user sees it. */
	public String getScreenTitle() {
		return actionBarTitle != null ? actionBarTitle : String.valueOf(getTitle());
	}

	/** The screen and its state, for the log. */
	public String getDebugTag() {
		return getClass().getSimpleName();
	}

	/** The tag the screen's requests and traces are logged under. */
	public String getLogTag() {
		return getDebugTag();
	}

	/** The kind of page (0 for an ordinary screen). */
	public int getPageType() {
		return 0;
	}

	/** Extra text about one message for a report; none unless a screen has it. */
	public String getInfoForRvsid(Logger.MessageKey messageKey) {
		return "";
	}

	/** True when this screen registers a new user. */
	public boolean isRegistration() {
		return userRegistration;
	}

	//----------------------------------------------------------------------------------------------
	// State

	/** The saved state when there is one, otherwise the extras the screen was started with. */
	public Bundle readArguments(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return savedInstanceState;
		}
		Intent intent = getIntent();
		return intent != null ? intent.getExtras() : null;
	}

	/** Writes the screen's state (the base: the bar's title); called from onSaveInstanceState. */
	public void saveState(Bundle outState) {
		if (outState != null && actionBarTitle != null) {
			outState.putString(STATE_TITLE, actionBarTitle);
		}
	}

	/** Starts loading the screen's data; the base has only its menu to refresh. */
	public void loadData() {
		invalidateOptionsMenu();
	}

	/** Redraws the current page of the screen; called when the user comes back to the screen. */
	public void reloadPage() {
		if (actionBarContainer != null) {
			actionBarContainer.requestLayout();
		}
	}

	/** Called when the screen shows or stops showing to the user. */
	public void onVisibilityChanged(boolean visible) {
		AppLog.debug("ACT", String.format("%s visible=%s", getDebugTag(), visible));
	}

	/** Called when one of the screen's fragments shows or stops showing. */
	public void onFragmentVisibilityChanged(BaseFragment fragment, boolean visible) {
		AppLog.debug("ACT", String.format("%s fragment %s visible=%s", getDebugTag(), fragment, visible));
	}

	/** Called when a dialog over this screen closes: its keyboard goes with it. */
	public void onDialogDismissed() {
		hideKeyboard(this, getCurrentFocus());
	}

	/** Called when an object this screen asked to create has been created. */
	public void onPostCreateResult(int requestId) {
		AppLog.debug("ACT", String.format("%s created request=%d", getDebugTag(), requestId));
		invalidateActionBar();
	}

	/**
	 * Sets a reminder alarm for an object at a time in epoch seconds: a time of 0 or earlier clears
	 * it. Option Alarmer.MARK (the mark editor's) makes the object a mark (ser, num).
	 */
	public void scheduleAlarm(int objectCatId, int objectId, int reminderOptionId, long time) {
		AppLog.info("ALARM", String.format("%s object=%d:%d option=%d time=%d", getDebugTag(), objectCatId, objectId, reminderOptionId, time));
		if (time * 1000L > System.currentTimeMillis()) {
			Alarmer.schedule(objectCatId, objectId, reminderOptionId, time * 1000L);
		} else {
			Alarmer.cancel(objectCatId, objectId, reminderOptionId);
		}
	}

	/** Sends the app's log as a report, with the bar's preloader shown while it goes. */
	public boolean sendLog() {
		LogReporter.send(this, getScreenName() + ">menu", "отчета", false, new Runnable() {
			@Override
			public void run() {
				showPreloader(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				showPreloader(false);
			}
		});
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// What the screen shows

	/** The element this screen shows, or null. */
	public Element getCurrentElement() {
		return null;
	}

	/** A link to the object this screen shows, or "". */
	public String getCurrentObjectLink() {
		return "";
	}

	/** The kind of global search this screen opens (0 elements). */
	public int getGlobalSearchType() {
		return 0;
	}

	/** The title of an element this screen shows, or null. */
	public String getElementTitle(Logger.MessageKey elementKey) {
		return null;
	}

	/** The number of chats with unread messages. */
	public int getVisibleTabCount() {
		int count = 0;
		synchronized (ApplicationStore.unreadCounts) {
			for (Integer value : ApplicationStore.unreadCounts.values()) {
				if (value != null && value > 0) {
					count++;
				}
			}
		}
		return count;
	}

	/** True unless this screen shows the element. */
	public boolean isOtherElement(int elementId, int categoryId) {
		return true;
	}

	/** True unless this screen shows the element's info. */
	public boolean isOtherElementInInfo(int elementId, int categoryId) {
		return true;
	}

	/** True unless this screen shows the marks of the user. */
	public boolean isOtherMarksElement(int elementId) {
		return true;
	}

	/** True unless this screen shows that folder of the element's forum. */
	public boolean isForumElementChanged(int elementId, int categoryId, int serId) {
		return true;
	}

	/** Offers to create a marks folder where the screen shows marks; here it only refreshes the menu. */
	public void showCreateMarksFolderDialog() {
		invalidateOptionsMenu();
	}

	/**
	 * The image list of a message shown on this screen (see MessageListAdapter.getImageUrls), or
	 * null: the message lists of the screen's pages are asked.
	 */
	public String getMessageByKey(Logger.MessageKey key) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			String urls = null;
			if (fragment instanceof app.marks.ui.MessagesFragment) {
				urls = ((app.marks.ui.MessagesFragment) fragment).getImageUrls(key);
			} else if (fragment instanceof app.marks.ui.ElementFragment) {
				urls = ((app.marks.ui.ElementFragment) fragment).getImageUrls(key);
			}
			if (urls != null) {
				return urls;
			}
		}
		return null;
	}

	/** An element was clicked on this screen: its own screen opens. */
	public void handleElementClick(Element element, int position) {
		if (element != null) {
			openElement(this, element);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Action bar

	/**
	 * Builds the action bar. Screens extend it (calling super first, which makes sure the bar's
	 * views exist), set their title with setActionBarTitle and apply it with refreshActionBar.
	 */
	public void invalidateActionBar() {
		ensureActionBarViews();
		refreshActionBar();
	}

	/** Sets the title the bar shows. */
	public void setActionBarTitle(String title) {
		actionBarTitle = title;
		setTitle(title);
		if (actionBarTitleView != null) {
			actionBarTitleView.setText(title);
		}
	}

	/** Applies the title and the back icon to the bar. */
	public void refreshActionBar() {
		ensureActionBarViews();
		if (actionBarTitleView != null) {
			actionBarTitleView.setText(actionBarTitle != null ? actionBarTitle : getTitle());
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(!isTaskRoot());
			String iconName = getBackIconName();
			Drawable icon = iconName != null ? ResourceUtils.loadDrawable(iconName) : null;
			if (icon != null) {
				bar.setHomeAsUpIndicator(icon);
			}
		}
	}

	/** True once the screen has put its own bar in the container. */
	public boolean isActionBarInitialized() {
		return actionBarInitialized;
	}

	public void setActionBarInitialized(boolean initialized) {
		actionBarInitialized = initialized;
	}

	/** The drawable name of the back icon, or null for the platform's arrow. */
	public String getBackIconName() {
		return null;
	}

	/** Shows or hides the preloader in the bar. */
	public void showPreloader(boolean visible) {
		ensureActionBarViews();
		if (actionBarPreloader != null) {
			actionBarPreloader.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** The height of the action bar in pixels. */
	public int getActionBarHeight() {
		ActionBar bar = getSupportActionBar();
		if (bar != null && bar.getHeight() > 0) {
			return bar.getHeight();
		}
		TypedValue value = new TypedValue();
		if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
		}
		return dp(this, 56);
	}

	/** The height of a tab row in pixels. */
	public int getTabHeight() {
		return dp(this, 48);
	}

	private void ensureActionBarViews() {
		if (actionBarRoot != null) {
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER_VERTICAL);

		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		root.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setVisibility(View.GONE);
		root.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		ProgressBar preloader = new ProgressBar(this);
		preloader.setIndeterminate(true);
		preloader.setVisibility(View.GONE);
		int size = dp(this, 24);
		root.addView(preloader, new LinearLayout.LayoutParams(size, size));

		actionBarRoot = root;
		actionBarView = title;
		actionBarTitleView = title;
		actionBarContainer = container;
		actionBarPreloader = preloader;

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setCustomView(root, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	//----------------------------------------------------------------------------------------------
	// Back and close

	/** The back icon of the bar was pressed: the fragment goes back a step, or the screen closes. */
	public void onBackIconClick() {
		if (!handleBackInFragment()) {
			closeActivity();
		}
	}

	/** Lets the shown fragment go back a step; true when it did. */
	public boolean handleBackInFragment() {
		return false;
	}

	/** Closes the screen. */
	public void closeActivity() {
		finish();
	}

	//----------------------------------------------------------------------------------------------
	// Options menu

	/** Adds the ids of the screen's own options, in menu order. */
	public void addOptionIds(ArrayList<Integer> optionIds) {
	}

	/** True when the option is shown on this screen. */
	public boolean isOptionVisible(int optionId) {
		return optionId == OPTION_SEND_LOG;
	}

	/** The caption of an option. */
	public String getOptionCaption(int optionId) {
		if (optionId == OPTION_SEND_LOG) {
			return "Отправить отчет";
		}
		return "";
	}

	/** Runs an option; true when it was handled. */
	public boolean processOptionClick(int optionId) {
		if (optionId == OPTION_SEND_LOG) {
			return sendLog();
		}
		return false;
	}

	/** The menu entry of an option. */
	public OptionItem createOptionItem(int optionId) {
		return buildOptionItem(optionId, true, false, false, null);
	}

	public OptionItem buildOptionItem(int optionId, boolean enabled, boolean disabled, boolean canDisable, String icon) {
		return buildOptionItem(optionId, enabled, disabled, canDisable, icon, null, false, false, false, true);
	}

	public OptionItem buildOptionItem(int optionId, boolean enabled, boolean disabled, boolean canDisable, String icon,
			ArrayList<MenuItem2> submenu, boolean separatorAfter, boolean separatorBefore, boolean group) {
		return buildOptionItem(optionId, enabled, disabled, canDisable, icon, submenu, separatorAfter, separatorBefore, group, true);
	}

	public OptionItem buildOptionItem(int optionId, boolean enabled, boolean disabled, boolean canDisable, String icon,
			ArrayList<MenuItem2> submenu, boolean separatorAfter, boolean separatorBefore, boolean group, boolean showCaption) {
		return new OptionItem(optionId, enabled, disabled, canDisable, icon, submenu, separatorAfter, separatorBefore, group, showCaption);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		addOptionIds(ids);
		ids.add(OPTION_SEND_LOG);
		int order = 0;
		for (Integer id : ids) {
			if (id == null || !isOptionVisible(id)) {
				continue;
			}
			OptionItem item = createOptionItem(id);
			if (item == null || item.disabled) {
				continue;
			}
			String caption = item.showCaption ? getOptionCaption(id) : "";
			int groupId = item.separatorBefore ? ++order : order;
			if (item.submenu != null && !item.submenu.isEmpty()) {
				SubMenu sub = menu.addSubMenu(groupId, id, order++, caption);
				for (MenuItem2 entry : item.submenu) {
					// An entry's flags are fixed where it is built; whether it is shown is the
					// screen's current answer for its option.
					if (!isOptionVisible(entry.id)) {
						continue;
					}
					MenuItem m = sub.add(groupId, entry.id, order++, getOptionCaption(entry.id));
					markChecked(m, entry.icon);
					// every page but the one shown (ticked) can be chosen
					m.setEnabled(!m.isChecked());
				}
			} else {
				MenuItem m = menu.add(groupId, id, order++, caption);
				m.setEnabled(item.enabled || item.canDisable);
				markChecked(m, item.icon);
			}
			if (item.separatorAfter) {
				order++;
			}
		}
		return true;
	}

	private static void markChecked(MenuItem m, String icon) {
		if (icon != null && icon.endsWith("vmg_menu_tick")) {
			m.setCheckable(true);
			m.setChecked(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackIconClick();
			return true;
		}
		if (processOptionClick(item.getItemId())) {
			invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------------------
	// Keyboard

	private void listenKeyboard() {
		final View content = findViewById(android.R.id.content);
		if (content == null || keyboardListener != null) {
			return;
		}
		keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A gap of more than 200 dp between the window and the content is the keyboard.
				int gap = content.getRootView().getHeight() - content.getHeight();
				if (gap > dp(BaseActivity.this, 200)) {
					if (!keyboardVisible) {
						keyboardVisible = true;
						onKeyboardShown(gap);
					}
				} else if (keyboardVisible) {
					keyboardVisible = false;
					onKeyboardHidden(gap);
				}
			}
		};
		content.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	/** The soft keyboard came up; keyboardSize is the height it takes. */
	public void onKeyboardShown(int keyboardSize) {
		AppLog.debug("ACT", String.format("%s keyboard shown %d", getDebugTag(), keyboardSize));
	}

	/** The soft keyboard went down. */
	public void onKeyboardHidden(int gap) {
		AppLog.debug("ACT", String.format("%s keyboard hidden %d", getDebugTag(), gap));
	}

	//----------------------------------------------------------------------------------------------
	// Sizes

	/** The size of the screen's window in pixels. */
	public Point getScreenSize() {
		return ScreenUtils.getActivityWindowSize(this);
	}

	/** The height of the status bar in pixels: what a popup keeps clear of at the top. */
	public int getStatusBarHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	/** The height of the navigation bar in pixels: what a popup keeps clear of at the bottom. */
	public int getNavigationBarHeight() {
		return ScreenUtils.getNavigationBarInsets(this)[1];
	}

	//----------------------------------------------------------------------------------------------
	// Permissions

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CALL_PHONE && pendingPhoneNumber != null) {
			String number = pendingPhoneNumber;
			pendingPhoneNumber = null;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startActivityLogged(this, new Intent(Intent.ACTION_CALL, Uri.parse(number)), "ba:phone_link -> " + number);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Static helpers

	/** The layout inflater of a context. */
	public static LayoutInflater getInflater(Context context) {
		return LayoutInflater.from(context);
	}

	/** Starts an activity and logs it under the tag; false when no activity takes the intent. */
	public static boolean startActivityLogged(Activity activity, Intent intent, String tag) {
		if (activity == null || intent == null) {
			AppLog.info("START", "! no activity or intent > " + tag);
			return false;
		}
		try {
			AppLog.info("START", tag);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			AppLog.info("START", "! not found > " + tag + ": " + ex.getMessage());
			return false;
		}
	}

	/** Starts an activity from a fragment and logs it under the tag. */
	public static boolean startActivityLogged(Fragment fragment, Intent intent, String tag) {
		if (fragment == null || !fragment.isAdded() || intent == null) {
			AppLog.info("START", "! no fragment or intent > " + tag);
			return false;
		}
		try {
			AppLog.info("START", tag);
			fragment.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			AppLog.info("START", "! not found > " + tag + ": " + ex.getMessage());
			return false;
		}
	}

	/** Starts an activity for a result and logs it under the tag. */
	public static boolean startActivityForResultLogged(Activity activity, Intent intent, int requestCode, String tag) {
		if (activity == null || intent == null) {
			AppLog.info("START", "! no activity or intent > " + tag);
			return false;
		}
		try {
			AppLog.info("START", tag + " request=" + requestCode);
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException ex) {
			AppLog.info("START", "! not found > " + tag + ": " + ex.getMessage());
			return false;
		}
	}

	/** Starts an activity for a result from a fragment, which gets the result. */
	public static boolean startActivityForResultLogged(Fragment fragment, Intent intent, String tag) {
		if (fragment == null || !fragment.isAdded() || intent == null) {
			AppLog.info("START", "! no fragment or intent > " + tag);
			return false;
		}
		try {
			AppLog.info("START", tag);
			fragment.startActivityForResult(intent, 1);
			return true;
		} catch (ActivityNotFoundException ex) {
			AppLog.info("START", "! not found > " + tag + ": " + ex.getMessage());
			return false;
		}
	}

	/** Hides the soft keyboard shown for the view (or for the window when the view is null). */
	public static void hideKeyboard(Activity activity, View view) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View target = view != null ? view : activity.getWindow().getDecorView();
		if (imm != null) {
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
	}

	/** Focuses the view and shows the soft keyboard for it. */
	public static void showKeyboard(Activity activity, View view) {
		showKeyboard(activity, view, false);
	}

	/** Focuses the view and shows the soft keyboard for it; force shows it even without a touch. */
	public static void showKeyboard(Activity activity, View view, boolean force) {
		if (!isAlive(activity) || view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, force ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Keeps the screen in its current orientation while a long operation runs. */
	public static void lockScreen(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	/** Closes a dialog that is still shown. */
	public static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException ex) {
				// The window it belonged to is gone already.
				AppLog.info("DLG", "dismiss after window gone: " + ex.getMessage());
			}
		}
	}

	/** Closes a popup that is still shown. */
	public static void dismissPopup(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			try {
				popup.dismiss();
			} catch (IllegalArgumentException ex) {
				AppLog.info("DLG", "popup dismiss after window gone: " + ex.getMessage());
			}
		}
	}

	/** True while the activity is neither finishing nor destroyed. */
	public static boolean isAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * Runs a task on the UI thread for its owner: an activity or a fragment only while it is still
	 * there, anything else at once on the main thread.
	 */
	public static void runOnUi(Object owner, Runnable task) {
		if (task == null) {
			return;
		}
		if (owner instanceof Fragment) {
			Fragment fragment = (Fragment) owner;
			Activity activity = fragment.getActivity();
			if (fragment.isAdded() && isAlive(activity)) {
				activity.runOnUiThread(task);
			}
			return;
		}
		if (owner instanceof Activity) {
			Activity activity = (Activity) owner;
			if (isAlive(activity)) {
				activity.runOnUiThread(task);
			}
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/** Runs a task after the activity's window has been laid out. */
	public static void runWhenLaidOut(Activity activity, Runnable task) {
		if (isAlive(activity) && task != null) {
			activity.getWindow().getDecorView().post(task);
		}
	}

	/** Registers (or unregisters) an animated view under its animation id. */
	public static void trackAnimation(int animationId, View target, boolean add, HashMap<Integer, HashSet<Object>> targets) {
		if (target == null || targets == null) {
			return;
		}
		synchronized (targets) {
			HashSet<Object> set = targets.get(animationId);
			if (set == null) {
				set = new HashSet<Object>();
				targets.put(animationId, set);
			}
			if (add) {
				set.add(target);
			} else {
				set.remove(target);
			}
		}
	}

	/** Stops the animations of every view registered in the map and empties it. */
	public static void clearPendingTasks(HashMap<Integer, HashSet<Object>> targets, String reason) {
		if (targets == null) {
			return;
		}
		synchronized (targets) {
			for (Map.Entry<Integer, HashSet<Object>> entry : targets.entrySet()) {
				for (Object target : entry.getValue()) {
					if (target instanceof ImageView) {
						AnimationManager.updateTarget(entry.getKey(), (ImageView) target, false, reason, null);
					}
				}
			}
			targets.clear();
		}
	}

	/** Makes the alarm icon swing about its centre. */
	public static void startAlarmAnimation(final ImageView icon) {
		if (icon == null) {
			return;
		}
		icon.post(new Runnable() {
			@Override
			public void run() {
				icon.setPivotX(icon.getWidth() / 2f);
				icon.setPivotY(icon.getHeight() / 2f);
			}
		});
	}

	/** Puts the preloader picture in the image. */
	public static void setupLoadingImage(ImageView image) {
		if (image == null) {
			return;
		}
		Drawable preloader = ResourceUtils.loadDrawable("@drawable;vmg_preloader");
		if (preloader != null && preloader.getConstantState() != null) {
			image.setImageDrawable(preloader.getConstantState().newDrawable().mutate());
		}
	}

	/** The height of all the list's items and dividers. */
	public static int getListContentHeight(ListView listView) {
		ListAdapter adapter = listView != null ? listView.getAdapter() : null;
		if (adapter == null) {
			return 0;
		}
		int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		return height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
	}

	/** Styles the unread badge of a channel tab (its colours are accentBgColor and accentTextColor). */
	public static void styleForumBadge(RelativeLayout badge, TextView text) {
		if (text != null) {
			text.setTypeface(text.getTypeface(), Typeface.BOLD);
			text.setGravity(Gravity.CENTER);
			text.setIncludeFontPadding(false);
		}
		if (badge != null) {
			int pad = dp(badge.getContext(), 4);
			badge.setPadding(pad * 2, pad, pad * 2, pad);
			badge.setMinimumWidth(dp(badge.getContext(), 20));
		}
	}

	/** The name of a back-stack entry: the fragment's tag when its state is kept, else none. */
	public static String breadcrumbTitle(String tag, boolean keepState) {
		return keepState ? tag : null;
	}

	/** The full address of a link written as a path on the app's server, or null for other links. */
	public static String resolveAlias(String url) {
		if (url == null || !url.startsWith("/") || url.startsWith("//")) {
			return null;
		}
		return UrlUtils.getBaseUrl() + url;
	}

	/** Counts an event of the app (and logs it). */
	public static void logEvent(String event) {
		AccountUtils.track(ApplicationCustom.getAppContext(), event);
	}

	/** Saves the account a registration screen has got. */
	public static void saveAccount(boolean signIn, String login, String password, int userId, String token, String name) {
		AccountUtils.saveAccount(ApplicationCustom.getAppContext(), signIn, login, password, userId, token, name);
	}

	/** The count of important notifications not yet read. */
	public static int getTalvovanNotificationCount() {
		return talvovanNotificationCount;
	}

	/** Sets the count of important notifications not yet read (the notifications list does). */
	public static void setTalvovanNotificationCount(int count) {
		talvovanNotificationCount = Math.max(count, 0);
	}

	/** True when the element has forums of its own (channels, and with them common files). */
	public static boolean isElementHasForums(int elementId, int categoryId) {
		if (elementId < 0 || categoryId < 0) {
			return false;
		}
		Element element = ElementFactory.getElement(elementId, categoryId);
		return element != null && element.hasForum();
	}

	/** True when the current user may open the element (given by owner id and type). */
	public static boolean isAccessibleElement(int ownerId, int type) {
		return ownerId >= 0 && ElementPermissions.hasAccess(type, ownerId);
	}

	/** True when the files of the element may be opened. */
	public static boolean hasFilesAccess(int elementId, int type) {
		return AppState.isWebdavEnabled() && elementId >= 0 && ElementPermissions.hasAccess(type, elementId);
	}

	/** True when contacts can be put into groups from this screen. */
	public static boolean canAddContacts(BaseActivity activity) {
		return isAlive(activity) && CurrentUser.isAuthorized();
	}

	/** A length in dp as pixels. */
	private static int dp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	//----------------------------------------------------------------------------------------------
	// Navigation: an element opens in OneElementActivity, a user (type 2) in OtherUserActivity.
	// Both read "bundle_param_element" (Element.buildKey(type, id)), "from_default" and the page to
	// start on: "one_element_start_fragment" or "user_activity", the caption of the tab.

	/**
	 * The element's own screen, started on a page given by the captions of the two screens' tabs;
	 * an element page of 0 leaves the page to OneElementActivity (its info).
	 */
	private static Intent elementIntent(Context context, int id, int type, int userPage, int elementPage, boolean fromDefault) {
		boolean user = type == 2;
		Intent intent = new Intent(context, user ? OtherUserActivity.class : OneElementActivity.class);
		intent.putExtra("bundle_param_element", Element.buildKey(type, id));
		if (user) {
			intent.putExtra("user_activity", context.getString(userPage));
		} else if (elementPage != 0) {
			intent.putExtra("one_element_start_fragment", context.getString(elementPage));
		}
		intent.putExtra("from_default", fromDefault);
		return intent;
	}

	/** Opens an element (id, type) on its own screen: a user on the messages with them. */
	public static void openElement(BaseActivity activity, int id, int type) {
		if (activity == null || id < 0 || type < 0) {
			return;
		}
		Intent intent = elementIntent(activity, id, type, R.string.action_messages_with_user, 0, false);
		startActivityLogged(activity, intent, String.format("ba:open_element %d:%d", type, id));
	}

	public static void openElement(BaseActivity activity, Element element) {
		if (element != null) {
			openElement(activity, element.getId(), element.getType());
		}
	}

	/** Opens the info page of an element (id, type): its data and settings. */
	public static void openInfo(BaseActivity activity, int id, int type) {
		if (activity == null || id < 0 || type < 0) {
			return;
		}
		Intent intent = elementIntent(activity, id, type, R.string.action_other_user_info, R.string.action_element_info, false);
		startActivityLogged(activity, intent, String.format("ba:open_info %d:%d", type, id));
	}

	public static void openInfo(BaseActivity activity, Element element) {
		if (element != null) {
			openInfo(activity, element.getId(), element.getType());
		}
	}

	/** Opens the forum (channel) of an element (id, type). */
	public static void openForum(BaseActivity activity, int id, int type) {
		if (activity == null || id < 0 || type < 0) {
			return;
		}
		startActivityLogged(activity, createForumIntent(activity, id, type, false, ""), String.format("ba:open_forum %d:%d", type, id));
	}

	public static void openForum(BaseActivity activity, Element element) {
		if (element != null) {
			openForum(activity, element.getId(), element.getType());
		}
	}

	/**
	 * The intent that opens the forum of an element (id, type), searching for a text when one is
	 * given; fromDefault tells the screen it was opened from a list.
	 */
	public static Intent createForumIntent(Activity activity, int id, int type, boolean fromDefault, String searchString) {
		if (activity == null) {
			return null;
		}
		Intent intent = elementIntent(activity, id, type, R.string.action_forum_with_user, R.string.action_element_forums, fromDefault);
		if (searchString != null && searchString.length() > 0) {
			intent.putExtra("forums_start_search_string", searchString);
		}
		return intent;
	}

	/** The intent that opens the forum of an element (id, type) at one message (serId, numId). */
	public static Intent createForumIntent(Activity activity, int id, int type, boolean fromDefault, String searchString, int msgSerId, int msgNumId) {
		Intent intent = createForumIntent(activity, id, type, fromDefault, searchString);
		if (intent != null) {
			intent.putExtra("forum_msg_ser_id", msgSerId);
			intent.putExtra("forum_msg_num_id", msgNumId);
			intent.putExtra("scroll_to_msg_from_corresponding_mark", true);
		}
		return intent;
	}

	/** Opens the marks of an element (id, type); tryOpenReminder opens the reminder of a mark. */
	public static void openMarks(BaseActivity activity, int id, int type, boolean tryOpenReminder) {
		if (activity == null || id < 0 || type < 0) {
			return;
		}
		Intent intent = elementIntent(activity, id, type, R.string.action_marks_with_user, R.string.action_element_marks, false);
		intent.putExtra("marks_try_open_reminder", String.valueOf(tryOpenReminder));
		startActivityLogged(activity, intent, String.format("ba:open_marks %d:%d", type, id));
	}

	public static void openMarks(BaseActivity activity, Element element, boolean tryOpenReminder) {
		if (element != null) {
			openMarks(activity, element.getId(), element.getType(), tryOpenReminder);
		}
	}

	/** Opens one folder of an element's marks. */
	public static void openMarkFolder(BaseActivity activity, Element element, int folderId, boolean tryOpenReminder) {
		if (activity == null || element == null) {
			return;
		}
		Intent intent = elementIntent(activity, element.getId(), element.getType(), R.string.action_marks_with_user, R.string.action_element_marks, false);
		intent.putExtra("marks_try_open_reminder", String.valueOf(tryOpenReminder));
		intent.putExtra("marks_folder_id", folderId);
		startActivityLogged(activity, intent, String.format("ba:open_mark_folder %d:%d f=%d", element.getType(), element.getId(), folderId));
	}

	/**
	 * Opens the files of an element (id, type) in a folder mode (1 common files of a group or
	 * organization, 2 to 7 the sections of a user, 7 the user's own), optionally at a start and a
	 * current address.
	 */
	public static void openFiles(BaseActivity activity, int id, int type, int mode, String startUrl, String currentUrl) {
		if (activity == null || id < 0 || type < 0) {
			return;
		}
		Intent intent = elementIntent(activity, id, type, R.string.action_public_files_with_user, R.string.action_element_public_files, false);
		intent.putExtra("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
		intent.putExtra("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.buildKey(type, id));
		if (startUrl != null) {
			intent.putExtra("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
		}
		if (currentUrl != null) {
			intent.putExtra("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
		}
		startActivityLogged(activity, intent, String.format("ba:open_files %d:%d mode=%d", type, id, mode));
	}

	public static void openFiles(BaseActivity activity, Element element, int mode, String startUrl, String currentUrl) {
		if (element != null) {
			openFiles(activity, element.getId(), element.getType(), mode, startUrl, currentUrl);
		}
	}

	/**
	 * Opens a user's page: 0 messages, 1 forum, 2 the user's information, 3 marks, 4 reminders.
	 */
	public static void openUserProfile(Activity activity, int userId, int page) {
		if (activity == null || userId <= 0) {
			return;
		}
		int[] pages = { R.string.action_messages_with_user, R.string.action_forum_with_user, R.string.action_other_user_info,
				R.string.action_marks_with_user, R.string.action_reminders_with_user };
		int caption = pages[page >= 0 && page < pages.length ? page : 2];
		Intent intent = elementIntent(activity, userId, 2, caption, caption, false);
		startActivityLogged(activity, intent, String.format("ba:user_profile u=%d page=%d", userId, page));
	}

	/**
	 * Opens the service (web application) of an element: the user's service entry when there is
	 * one (its launch action, or its start address), else the element's own "app_url".
	 */
	public static void openApplication(Element forum, BaseActivity activity) {
		if (forum == null || activity == null) {
			return;
		}
		ApplicationData.ApplicationItem item = ApplicationData.find(forum);
		if (item != null && item.action != null) {
			item.action.launch(activity);
			return;
		}
		String startUrl = item != null && item.startUrl.length() > 0 ? item.startUrl : forum.getString("app_url", "");
		if (startUrl.length() == 0) {
			Toast.makeText(activity, String.format("Не задана стартовая ссылка для сервиса (%d:%d)", forum.getType(), forum.getId()), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(activity, WebAppUrlActivity.class);
		intent.putExtra("web_app_title_param", item != null && item.title.length() > 0 ? item.title : forum.getName());
		intent.putExtra("web_app_start_url_param", startUrl);
		intent.putExtra("web_app_own_urls_param", item != null ? item.ownUrls : "");
		// WebAppUrlActivity reads the element as "groupId:elementId".
		intent.putExtra("web_app_element_ids_param", String.format("%d:%d", forum.getType(), forum.getId()));
		startActivityLogged(activity, intent, String.format("ba:open_app %d:%d", forum.getType(), forum.getId()));
	}

	/**
	 * Opens an application link ("TalvovanAppUrlPrefix" and its address, which may be a path on the
	 * app's server) in the app's web view.
	 */
	public static void openAppUrl(String url, BaseActivity activity) {
		if (url == null || activity == null) {
			return;
		}
		String address = url.startsWith("TalvovanAppUrlPrefix") ? url.substring("TalvovanAppUrlPrefix".length()) : url;
		if (address.startsWith(":")) {
			address = address.substring(1);
		}
		String resolved = resolveAlias(address);
		if (resolved != null) {
			address = resolved;
		}
		Intent intent = new Intent(activity, WebAppUrlActivity.class);
		intent.putExtra("web_app_title_param", "Приложение");
		intent.putExtra("web_app_start_url_param", address);
		intent.putExtra("web_app_open_in_app", true);
		startActivityLogged(activity, intent, "ba:app_url -> " + address);
	}
}
