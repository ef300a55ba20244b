/*
 * Builds another user's screen around one ElementTabsController: onCreate hands whatever
 * readArguments returns to initUser, which resolves the user and builds each page's TabParams, the
 * tab and page key lists and the controller with its callbacks, then opens the start page.
 * invalidateActionBar then builds the user header once and hands its views to the controller.
 * Until initUser succeeds the tabs field is null, and each delegating override checks for that
 * first, so a screen that finishes for lack of a user does nothing more. saveState writes the
 * user's key and a not-first-launch flag, so the screen can be built again for the same user.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.ElementTabsController;
import app.about.FontSettings;
import app.forum.adapter.MessageTabs.TabParams;
import app.marks.ui.BaseFragment;
import app.marks.ui.ElementFragment;
import app.marks.ui.InfoFragment;
import app.marks.ui.MessagesFragment;
import app.marks.ui.OtherUserMarksFragment2;
import app.marks.ui.OtherUserPublicFilesFragment;
import app.ui.AppState;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.PermissionHelper;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import store.ApplicationStore;
import ui.MenuItem2;
import util.StringUtils;

/**
 * Another user's screen (an element of type 2, "bundle_param_element"): the messages with the
 * user, the user's channel when there is one, the shared files, the marks about the user and
 * the user's information, as pages of a pager run by ElementTabsController (tabs). It starts on
 * the page whose tab caption "user_activity" gives (the messages without one), and the page
 * extras the element screens take (a message to scroll to, a channel message, a mark, a files
 * folder) go to their pages. The menu offers the page switches (10022 with 10014 to 10019),
 * contacts (10007), complaint (10020) and the black list (10021).
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener {

	/** The pages' controller; null until the user is known. */
	public ElementTabsController tabs;

	/**
	 * Stays -1 until a key of type 2 is parsed; it feeds the saved element key and the debug tag.
	 */
	private int userId = -1;
	private BaseContact user = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Set only at the very end of a successful initUser, so a second call is a no-op, while a run
	 * that finished for lack of a user leaves it false.
	 */
	private boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_user);
		initUser(readArguments(savedInstanceState));
	}

	/** The page extras of a bundle as the controller's page attributes. */
	private static HashMap<String, String> pageAttributes(Bundle bundle) {
		// Only the listed keys present in the bundle are copied, each read as a string with "" as
		// default; a null bundle gives an empty map.
		HashMap<String, String> attrs = new HashMap<>();
		for (String key : new String[] { "messages_start_search_string", "need_to_scroll_type_msg", "msg_to_scroll_to_on_start",
				"scroll_to_msg_from_mark", "bundle_param_from_push", "forum_msg_ser_id", "forum_msg_num_id", "forum_msg_root_ser_id",
				"forum_msg_root_num_id", "forums_start_search_string", "scroll_to_msg_from_corresponding_mark",
				"marks_try_open_reminder", "marks_search_string", "marks_folder_id", "start_mark_increment_id", "start_mark_ser_id",
				"start_mark_num_id", "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",
				"WEBDAV_USER_PUBLIC_FILES_START_URL", "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",
				"WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL" }) {
			if (bundle != null && bundle.containsKey(key)) {
				attrs.put(key, BundleUtils.getString(bundle, key, ""));
			}
		}
		return attrs;
	}

	private void initUser(Bundle bundle) {
		if (initialized) {
			return;
		}
		// A key of type 2, e.g. type 2 with id 57, gives userId 57; a key of any other type, or
		// one that does not parse, gives -1.
		Logger.MessageKey key = Element.parseKey(bundle != null ? BundleUtils.getString(bundle, "bundle_param_element", "") : "");
		userId = key != null && key.first == 2 ? key.second : -1;
		// Ids of 0 or below are not looked up at all.
		Element element = userId > 0 ? ElementFactory.getElement(userId, 2) : null;
		// instanceof is also false for null, so both a missing element and one that is not a
		// contact close the screen.
		if (!(element instanceof BaseContact)) {
			Logger.warn("OUA", "no user to show: " + BundleUtils.toDebugString(bundle));
			// Returning right after finish leaves tabs null, so every later delegating call skips
			// the controller.
			finish();
			return;
		}
		user = (BaseContact) element;
		Logger.setElementContext(user);
		// A fresh start, with no bundle or no flag, counts as a first launch; saveState stores
		// false, so a bundle built from saved state does not.
		boolean firstLaunch = bundle == null || BundleUtils.getBoolean(bundle, "user_first_launch", true);
		String startPage = bundle != null ? BundleUtils.getString(bundle, "user_activity", "") : "";
		String historyTag = bundle != null ? BundleUtils.getString(bundle, "USER_PAGER_HISTORY_TAG", "") : "";
		boolean feedEnabled = user.isFeedEnabled();
		// The shared files page needs WebDAV on and the simple mode off.
		boolean filesEnabled = AppState.isWebdavEnabled() && !Logger.isSimpleMode();
		String elementKey = Element.buildKey(2, userId);

		// Every page's arguments, found by page key; the tab list holds every page the user can
		// have, the page list only those shown.
		HashMap<Integer, TabParams> pageStates = new HashMap<>();
		// The reminders page (the user's reminder and attention flag) comes last.
		String[] keys = { "messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab", "reminders_tab" };
		// opened from the user's menu: the channel page shows the forum of the user's channel
		int forumId = bundle != null ? BundleUtils.getInt(bundle, "user_forum_id", -1) : -1;
		for (int i = 0; i < keys.length; i++) {
			// Every page gets the user's key and the start caption, except the channel page when
			// user_forum_id is positive: forumId 12 gives it Element.buildKey(9, 12) instead.
			TabParams p = new TabParams(false, keys[i].equals("feed_tab") && forumId > 0 ? Element.buildKey(9, forumId) : elementKey, startPage, "", "", -1, -1, -1, -1, -1, "");
			p.tabName = keys[i];
			// The map is keyed by the index into keys (0 messages up to 5 reminders), whichever
			// pages end up shown.
			pageStates.put(i, p);
		}
		ArrayList<String> tabKeys = new ArrayList<>();
		ArrayList<String> pageKeys = new ArrayList<>();
		for (String k : keys) {
			// Example: in simple mode with no channel, filesEnabled is false, so tabKeys is
			// messages, feed, marks, info, reminders and pageKeys only messages, info, reminders.
			boolean shown = (!k.equals("feed_tab") || feedEnabled) && (!k.equals("public_files_tab") || filesEnabled)
					&& (!k.equals("marks_tab") || !Logger.isSimpleMode());
			// The tab list leaves out only the files page; the channel and marks pages stay in it
			// even when they are not shown.
			if (!k.equals("public_files_tab") || filesEnabled) {
				tabKeys.add(k);
			}
			if (shown) {
				pageKeys.add(k);
			}
		}

		ViewPager2 pager = (ViewPager2) findViewById(R.id.otherUserPagerViewPager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.otherUserPagerTabLayout);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.otherUserPopupEditTextLayout);
		EditText searchField = (EditText) findViewById(R.id.otherUserPopupEditText);
		LinearLayout searchResultLayout = (LinearLayout) findViewById(R.id.otherUserPopupEditTextBottomLayout);

		// The lambdas and listeners read the tabs field when they are called, not when the
		// controller is built.
		tabs = new ElementTabsController(this, null, user, String.format("user=2:%d", userId), R.id.oneElementFragmentContent,
				null, null, null, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The back button runs onBackIconClick; any other click opens the
						// information page unless that page is already in front.
						if (v == null) {
							return;
						}
						if (v.getId() == R.id.AppBarBackBtn) {
							onBackIconClick();
						} else if (!(tabs.currentFragment() instanceof InfoFragment)) {
							tabs.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
						}
					}
				},
				new ElementTabsController.SubscriptionsFragmentManagerProvider() {
					@Override
					public FragmentManager getFragmentManager() {
						// The support fragment manager is fetched on first use and cached in the
						// field.
						if (fragmentManager == null) {
							fragmentManager = getSupportFragmentManager();
						}
						return fragmentManager;
					}
				},
				new ElementTabsController.WidthProvider() {
					@Override
					public int getWidth() {
						// The x of getScreenSize, so the width follows the current screen size.
						return getScreenSize().x;
					}
				},
				() -> tabs.currentFragment() instanceof ElementFragment,
				new ElementTabsController.TabEnabledCheck() {
					@Override
					public boolean isTabEnabled(int action) {
						// The channel pages (10015, 10028) are there only while the user has a
						// channel.
						if (action == 10015 || action == 10028) {
							// Read at call time, so it follows the user's current channel state
							// rather than the feedEnabled taken at start.
							return user.isFeedEnabled();
						}
						return true;
					}
				},
				() -> hasPendingItems(),
				() -> tabs.currentFragment() instanceof MessagesFragment,
				() -> tabs.currentFragment() instanceof OtherUserMarksFragment2,
				() -> tabs.currentFragment() instanceof InfoFragment,
				this, pager, tabLayout, Math.max(0, pageKeys.indexOf(pageKeyOf(startPage))), pageStates, tabKeys, pageKeys, historyTag,
				filesEnabled, feedEnabled, searchLayout, searchField, searchResultLayout);
		// Pager first, then the more button, then the start page; invalidateActionBar comes only
		// after tabs is set, since the header is built only with a controller.
		tabs.setupPager(null, -1);
		tabs.applyMoreButton();
		// An empty start caption falls back to the messages caption.
		String page = startPage.length() > 0 ? startPage : StringUtils.getString(this, R.string.action_messages_with_user);
		tabs.launchFragment(page, pageAttributes(bundle), firstLaunch);
		invalidateActionBar();
		initialized = true;
	}

	/** The page key of a tab caption, or null. */
	private String pageKeyOf(String caption) {
		// An empty or null caption, like any caption matching none of the five below, maps to the
		// messages page.
		if (caption == null || caption.length() == 0) {
			return "messages_tab";
		}
		if (caption.equals(getString(R.string.action_forum_with_user))) {
			return "feed_tab";
		}
		if (caption.equals(getString(R.string.action_public_files_with_user))) {
			return "public_files_tab";
		}
		if (caption.equals(getString(R.string.action_marks_with_user))) {
			return "marks_tab";
		}
		if (caption.equals(getString(R.string.action_other_user_info))) {
			return "info_tab";
		}
		if (caption.equals(getString(R.string.action_reminders_with_user))) {
			return "reminders_tab";
		}
		return "messages_tab";
	}

	/** True while the user's channel is shown and has unread messages. */
	public boolean hasPendingItems() {
		return tabs != null && tabs.currentFragment() instanceof ElementFragment && user != null
				&& ApplicationStore.getUnreadCount(user, true) > 0;
	}

	/** True while the shared files page is shown. */
	public boolean isPublicFilesFragment() {
		return tabs != null && tabs.currentFragment() instanceof OtherUserPublicFilesFragment;
	}

	/** The bar shows the user: avatar, status, name and status line; a tap opens the information. */
	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		// The header is built once: a call before the controller or the base bar views exist skips
		// it, and once the flag is set later calls only refresh.
		if (!isActionBarInitialized() && tabs != null && actionBarView != null && actionBarContainer != null && actionBarRoot != null) {
			actionBarView.setVisibility(View.GONE);
			actionBarContainer.removeAllViews();
			View actionBar = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
			LinearLayout clickable = (LinearLayout) actionBar.findViewById(R.id.AppBarUserClickableLayout);
			LinearLayout left = (LinearLayout) actionBar.findViewById(R.id.AppBarUserLeftLayout);
			LinearLayout right = (LinearLayout) actionBar.findViewById(R.id.AppBarUserRightLayout);
			ImageButton back = (ImageButton) actionBar.findViewById(R.id.AppBarBackBtn);
			// The header's own back button stays hidden on this screen.
			back.setVisibility(View.GONE);
			ImageView photo = (ImageView) actionBar.findViewById(R.id.AppBarUserPhoto);
			ImageView status = (ImageView) actionBar.findViewById(R.id.AppBarUserStatus);
			ImageView draft = (ImageView) actionBar.findViewById(R.id.AppBarUserDraftImg);
			ImageView alarm = (ImageView) actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
			ImageView typing = (ImageView) actionBar.findViewById(R.id.AppBarUserTypingAnimation);
			TextView name = (TextView) actionBar.findViewById(R.id.AppBarUserName);
			ViewUtils.applyFont(name, this);
			ViewUtils.setTextColor(name, FontSettings.getUserNameColor());
			name.setTypeface(name.getTypeface(), Typeface.BOLD);
			// The name and the three header areas report clicks to the controller, which acts as
			// their listener.
			name.setOnClickListener(tabs);
			TextView exStatus = (TextView) actionBar.findViewById(R.id.AppBarUserExStatus);
			ViewUtils.applyFont(exStatus, this);
			ViewUtils.setTextColor(exStatus, FontSettings.getUserExStatusColor());
			// 5 dp in pixels pads the root on both sides and the container on the left.
			int pad = ViewUtils.dpToPx(5.0f, this);
			actionBarRoot.setPadding(pad, 0, pad, 0);
			for (View v : new View[] { clickable, left, right }) {
				if (v != null) {
					v.setOnClickListener(tabs);
				}
			}
			actionBarContainer.addView(actionBar);
			actionBarContainer.setVisibility(View.VISIBLE);
			actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
			actionBarContainer.setPadding(pad, 0, 0, 0);
			// The controller gets the header views before it is marked ready, so it has them once
			// it starts filling them.
			tabs.setHeaderViews(null, photo, status, draft, alarm, typing, clickable, left, right, name, exStatus);
			tabs.setReady(true);
			setActionBarInitialized(true);
		}
		if (tabs != null) {
			// Runs on every call, not only when the header is first built.
			tabs.refresh();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class sees a message first; the controller gets only those it did not take.
		if (super.handleMessage(msg)) {
			return true;
		}
		return tabs != null && tabs.handleMessage(msg);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch outside the open search panel closes it.
		if (tabs != null && (event.getAction() == MotionEvent.ACTION_DOWN) && tabs.isSearchOpen()) {
			Rect rect = tabs.getSearchPanelRect();
			// Raw screen coordinates are compared with the panel's rectangle; a press outside
			// closes the search and is consumed, so the views under it never get it.
			if (rect != null && !rect.contains((int) event.getRawX(), (int) event.getRawY())) {
				tabs.updateSearch(null, false, null, null);
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// The controller gets the back press first; the screen closes only when it returns false.
		if (tabs != null && tabs.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (tabs != null) {
			// The pager's tab widths are recomputed, since the width provider reads the screen
			// size that the change may alter.
			tabs.invalidateTabsWidth();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (tabs != null) {
			// The controller is told whether the screen is visible, each time that changes.
			tabs.setActive(visible);
		}
	}

	/** A new start of the screen for the same user: the page asked for opens. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent before the controller exists is ignored.
		if (intent == null || tabs == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		String page = BundleUtils.getString(intent, "user_activity", "");
		if (page.length() == 0) {
			page = StringUtils.getString(this, R.string.action_messages_with_user);
		}
		// Null extras are fine here: pageAttributes then gives an empty map.
		tabs.launchFragment(page, pageAttributes(extras), true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked file is passed on only while the shared files page is in front; otherwise the
		// result is dropped.
		if (requestCode == PermissionHelper.REQUEST_PICK_FILE && tabs != null) {
			Fragment fragment = tabs.currentFragment();
			if (fragment instanceof OtherUserPublicFilesFragment) {
				PermissionHelper.onActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) fragment).presenter);
			}
		}
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		BundleUtils.putBoolean(outState, "user_first_launch", false);
		// The key is rebuilt from userId, so initUser resolves the same user from this bundle.
		BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(2, userId));
		if (tabs != null) {
			tabs.saveTabState(outState, true);
		}
	}

	@Override
	public void closeActivity() {
		if (tabs != null) {
			// The controller is reset before the base class closes the screen.
			tabs.reset();
		}
		super.closeActivity();
	}

	@Override
	public String getCurrentObjectLink() {
		// Empty when there is no controller or it gives no screen name.
		return tabs != null ? StringUtils.orDefault(tabs.getScreenName(), "") : "";
	}

	@Override
	public Element getCurrentElement() {
		return user;
	}

	@Override
	public void addOptionIds(ArrayList<Integer> optionIds) {
		if (optionIds == null) {
			return;
		}
		// 10022 is the page-switch group that createOptionItem expands; the other three are plain
		// options.
		optionIds.add(10022);
		optionIds.add(10007);
		optionIds.add(10020);
		optionIds.add(10021);
	}

	@Override
	public boolean isOptionVisible(int optionId) {
		// Visible when either the controller or the base class shows it.
		return (tabs != null && tabs.isMenuItemVisible(optionId)) || super.isOptionVisible(optionId);
	}

	@Override
	public String getOptionCaption(int optionId) {
		String caption = tabs != null ? tabs.getMenuTitle(optionId) : null;
		// The controller's title wins; null falls back to the base caption.
		return caption != null ? caption : super.getOptionCaption(optionId);
	}

	/** 10022 is the group of the page switches, the one shown ticked. */
	@Override
	public OptionItem createOptionItem(int optionId) {
		// Every other option, and 10022 before the controller exists, is built by the base class.
		if (optionId != 10022 || tabs == null) {
			return super.createOptionItem(optionId);
		}
		ArrayList<MenuItem2> submenu = new ArrayList<>();
		int[] pages = { 10014, 10015, 10016, 10017, 10018, 10019 };
		for (int id : pages) {
			// Only switches the controller shows go into the submenu; the one whose page is in
			// front gets the tick icon.
			if (tabs.isMenuItemVisible(id)) {
				submenu.add(new MenuItem2(id, false, true, true, isPageShown(id) ? "vmg_menu_tick" : null, null, false, true));
			}
		}
		return buildOptionItem(optionId, true, false, false, null, submenu, false, false, true);
	}

	/** True when the page of a page switch is the one shown. */
	private boolean isPageShown(int optionId) {
		switch (optionId) {
			case 10014:
				return tabs.isMessagesTabActive();
			case 10015:
				return tabs.isFeedTabActive();
			case 10016:
			// Both 10016 and 10017 count as shown while the shared files page is in front.
			case 10017:
				return tabs.isPublicFilesTabActive();
			case 10018:
				return tabs.isMarksTabActive();
			case 10019:
				return tabs.isInfoTabActive();
			default:
				return false;
		}
	}

	@Override
	public boolean processOptionClick(int optionId) {
		// When this returns true the click counts as handled and the base class never sees it.
		if (tabs != null && tabs.isMarksAndAllowed(optionId)) {
			return true;
		}
		return super.processOptionClick(optionId);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public String getLogTag() {
		// Names the fragment in front, or "???" before the controller exists.
		return String.format("OtherUserActivity>%s", tabs != null ? BaseFragment.describeFragment(tabs.currentFragment()) : "???");
	}

	@Override
	public String getDebugTag() {
		return String.format("OtherUserActivity>user=%d", userId);
	}
}
