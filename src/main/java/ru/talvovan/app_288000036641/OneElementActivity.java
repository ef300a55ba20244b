/*
 * Shows one element, identified by a category id and an element id, as a vertical pager of tabs
 * run by an ElementTabsController. onCreate sets the layout and hands the arguments to
 * initElement. initElement decodes the element key, builds per-tab TabParams plus a string
 * attribute map, and resolves the Element. It finishes the activity when the ids are invalid or no
 * element is found; otherwise it builds the controller with callbacks into this activity and
 * launches the start fragment. Most later queries (menu options, titles, search type, back,
 * messages) inspect the controller's current fragment or delegate to the controller, and fall back
 * to BaseActivity when the controller is null. saveState writes the element key back so a
 * re-created instance reopens the same element.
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

import app.forum.adapter.MessageTabs.TabParams;
import app.about.ElementTabsController;
import app.about.FontSettings;
import app.marks.ui.BaseFragment;
import app.marks.ui.ElementFragment;
import app.marks.ui.ElementInfoFragment;
import app.marks.ui.OneElementMessagesFragment;
import app.marks.ui.OtherUserMarksFragment;
import app.marks.ui.OtherUserPublicFilesFragment;
import store.ApplicationStore;
import store.ElementPermissions;
import app.ui.AppState;
import app.ui.BundleUtils;
import app.ui.Logger;
import ui.MenuItem2;
import app.ui.PermissionHelper;
import app.ui.ViewUtils;

import com.google.android.material.tabs.TabLayout;

import contacts.Element;
import contacts.ElementFactory;

import logging.ConstantsHelper;
import app.ui.Logger;
import app.ui.Logger.MessageKey;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000036641.utils.VerticalViewPager;

public class OneElementActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * -1 means unset; isElementValid needs both this and categoryId to be zero or more.
	 */
	private int elementId = -1;
	private int categoryId = -1;
	/**
	 * Filled lazily by the fragment manager provider given to the controller, then reused on later
	 * calls.
	 */
	FragmentManager fragmentManager = null;
	private ViewPager2 pager;
	/**
	 * Built in initElement as "one_element=category:element"; for example, category 1 and element
	 * 42 give "one_element=1:42". It is handed to the controller.
	 */
	private String elementTag = "";
	/**
	 * Resolved through ElementFactory only for valid ids. It stays null otherwise, and initElement
	 * then finishes the activity.
	 */
	private Element element = null;
	/**
	 * Set only when initElement runs to its end, so a second call returns at once; the early
	 * finish paths leave it false.
	 */
	private boolean initialized = false;
	/**
	 * Null until initElement builds it, and stays null if initialization stopped early, which is
	 * why most methods check it and log a warning.
	 */
	public ElementTabsController elementController;

	/**
	 * Looks the element up again for the current ids, or clears it when either id is negative.
	 */
	private void updateElement() {
		if (isElementValid()) {
			element = ElementFactory.getElement(elementId, categoryId);
		} else {
			element = null;
		}
	}

	/**
	 * A null bundle gives false, as does a missing key, through the BundleUtils default.
	 */
	private boolean readBoolean(Bundle bundle, String key) {
		return bundle != null ? BundleUtils.getBoolean(bundle, key, false) : false;
	}

	/**
	 * Yields -1 for a null bundle or a missing key, the same unset marker the >=0 checks below
	 * rely on.
	 */
	private int readInt(Bundle bundle, String key) {
		return bundle != null ? BundleUtils.getInt(bundle, key, -1) : -1;
	}

	/**
	 * Yields an empty string, never null, for a null bundle or a missing key.
	 */
	private String readString(Bundle bundle, String key) {
		return bundle != null ? BundleUtils.getString(bundle, key, "") : "";
	}

	/**
	 * Parses the launch bundle, builds the controller and opens the first fragment. With a null
	 * bundle the ids stay -1, so the method logs, finishes the activity and returns before any
	 * view is touched.
	 */
	private void initElement(Bundle bundle) {
		if (initialized) {
			return;
		}
		// The ids are reset before parsing, so a null bundle or a failed parse leaves them
		// invalid.
		elementId = -1;
		categoryId = -1;
		// Defaults to true for a fresh launch; saveState stores false, so a restored instance
		// passes false to launchFragment.
		boolean firstLaunch = true;
		String startFragment = null;
		HashMap<Integer, TabParams> tabs = null;
		String pagerHistoryTag = "";

		ArrayList<String> tabNames = null;
		ArrayList<String> presentTabNames = null;
		boolean canOpenPublicFiles = false;
		boolean hasFeed = false;
		HashMap<String, String> attrsMap = new HashMap<String,String>();
		if (bundle != null) {
			firstLaunch = BundleUtils.getBoolean(bundle, "one_element_first_launch", true);
			// The parsed key's first part becomes the category id and its second part the element
			// id; saveState and the attribute map rebuild the same key with Element.buildKey.
			MessageKey key = Element.parseKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
			categoryId = key.first;
			elementId = key.second;
			startFragment = BundleUtils.getString(bundle, "one_element_start_fragment", "");

			// The element is fetched only for valid ids. isOtherUser and isElementChat below then
			// read the result, and a null element counts as having no feed.
			if (isElementValid()) {
				updateElement();
			}

			// Category 2 takes the branch that builds no tabs, tab names or pager history tag; all
			// of these are then passed to the controller as null or empty.
			boolean isOtherUser = (categoryId==2);
			boolean isElementChat = element!=null?element.isFeedEnabled():false;
			// The public files tab needs both the global webdav flag and isElementHasForums for
			// this element.
			boolean isElementAboutSystem = AppState.isWebdavEnabled() && BaseActivity.isElementHasForums(elementId, categoryId);
			boolean isOpenPublicFiles = isElementAboutSystem;
			canOpenPublicFiles = isOpenPublicFiles;
			hasFeed = isElementChat;

			// attrsMap gathers the values later passed to launchFragment for the start fragment.
			// It maps strings to strings, so numbers and booleans are stored through
			// String.valueOf.
			BundleUtils.copyBundleValue(bundle,attrsMap,"WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
			attrsMap.put("bundle_param_element", Element.buildKey(categoryId, elementId));
			// The key read here may be null and is checked. It is forwarded only when both parts
			// are positive, so a key with a 0 or negative part is dropped.
			MessageKey elementInfoKey = Element.parseKey(BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",null));
			if(elementInfoKey!=null){
				if(elementInfoKey.first>0 && elementInfoKey.second>0){
					attrsMap.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",Element.buildKey(elementInfoKey.first, elementInfoKey.second));
				}
			}

			// Every TabParams below gets this same key as its tag.
			String tag = Element.buildKey(categoryId, elementId);

			if (isOtherUser) {
				// other users get no tab arguments
			} else {

				tabs = new HashMap<Integer, TabParams>();
				tabNames = new ArrayList<String>();
				presentTabNames = new ArrayList<String>();

				// Each id missing from the bundle comes back as -1 from readInt.
				int startMessageSerId = readInt(bundle, "forum_msg_ser_id");
				int startMessageNumId = readInt(bundle, "forum_msg_num_id");
				int startMessageRootSerId = readInt(bundle, "forum_msg_root_ser_id");
				int startMessageRootNumId = readInt(bundle, "forum_msg_root_num_id");
				String startForumSearchString = readString(bundle, "forums_start_search_string");

				// The forum parameters go under tab key 0 with the tab name "feed_tab", although
				// the first entry added to tabNames is "messages_tab".
				TabParams forumMarksArgs = new TabParams(false, tag, startFragment, "", "", -1, startMessageSerId, startMessageNumId, startMessageRootSerId, startMessageRootNumId,startForumSearchString);
				forumMarksArgs.tabName = "feed_tab";

				forumMarksArgs.scrollFromMark = readBoolean(bundle, "scroll_to_msg_from_corresponding_mark");

				// A message position is forwarded only when both of its ids are zero or more. The
				// default -1 pair therefore never reaches attrsMap, unlike the mark ids below,
				// which are always written.
				if (forumMarksArgs.forumSerId>=0 && forumMarksArgs.forumNumId>=0) {
					attrsMap.put("forum_msg_ser_id", String.valueOf(forumMarksArgs.forumSerId));
					attrsMap.put("forum_msg_num_id", String.valueOf(forumMarksArgs.forumNumId));
				}
				if (forumMarksArgs.forumRootSerId>=0 && forumMarksArgs.forumRootNumId>=0) {
					attrsMap.put("forum_msg_root_ser_id", String.valueOf(forumMarksArgs.forumRootSerId));
					attrsMap.put("forum_msg_root_num_id", String.valueOf(forumMarksArgs.forumRootNumId));
				}
				if (forumMarksArgs.forumSearch!=null) {
					attrsMap.put("forums_start_search_string", String.valueOf(forumMarksArgs.forumSearch));
				}
				// Read straight from the bundle with a false default and stored as the string
				// "true" or "false".
				attrsMap.put("from_default",String.valueOf(BundleUtils.getBoolean(bundle, "from_default", false)));
				attrsMap.put("scroll_to_msg_from_corresponding_mark",String.valueOf(forumMarksArgs.scrollFromMark));
				tabs.put(0, forumMarksArgs);

				// tabNames always holds messages, marks and info, and feed or public files when
				// they apply. presentTabNames never holds messages, and it drops marks in simple
				// mode.
				tabNames.add("messages_tab");

				if (isElementChat) {
					tabNames.add("feed_tab");
					presentTabNames.add("feed_tab");
				}


				// The mark parameters are forwarded without checks, so unset values arrive in
				// attrsMap as "-1" or as an empty string.
				String markTryOpenReminder = readString(bundle, "marks_try_open_reminder");
				String markSearchString = readString(bundle, "marks_search_string");
				int markFolderId = readInt(bundle, "marks_folder_id");
				TabParams marksArgs = new TabParams(false, tag, startFragment, markTryOpenReminder, markSearchString, markFolderId, -1, -1, -1, -1, "");
				marksArgs.incrementId = readInt(bundle, "start_mark_increment_id");
				marksArgs.serId = readInt(bundle, "start_mark_ser_id");
				marksArgs.numId = readInt(bundle, "start_mark_num_id");
				attrsMap.put("marks_try_open_reminder", marksArgs.tryOpenReminder);
				attrsMap.put("marks_search_string", marksArgs.searchString);
				attrsMap.put("marks_folder_id", String.valueOf(marksArgs.folderId));
				attrsMap.put("start_mark_increment_id", String.valueOf(marksArgs.incrementId));
				attrsMap.put("start_mark_ser_id", String.valueOf(marksArgs.serId));
				attrsMap.put("start_mark_num_id", String.valueOf(marksArgs.numId));

				// The three URLs may be null. HashMap accepts null values, so attrsMap then maps
				// those keys to null.
				TabParams publicfilesMarksArgs = new TabParams(false, tag, "", "", "", -1, -1, -1, -1, -1, "");
				publicfilesMarksArgs.userFoldersMode = 1;
				publicfilesMarksArgs.startUrl = BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_START_URL",null);
				publicfilesMarksArgs.currentUrl = BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",null);
				publicfilesMarksArgs.topParentUrl = BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",null);
				attrsMap.put("WEBDAV_USER_PUBLIC_FILES_START_URL",publicfilesMarksArgs.startUrl);
				attrsMap.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",publicfilesMarksArgs.currentUrl);
				attrsMap.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",publicfilesMarksArgs.topParentUrl);

				TabParams infoArgs = new TabParams(false, tag, startFragment, "", "", -1, -1, -1, -1, -1, "");
				// Read only here, so for category 2 the history tag stays an empty string.
				pagerHistoryTag = BundleUtils.getString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

				publicfilesMarksArgs.tabName = "public_files_tab";
				// All four tab keys (0 forum, 1 public files, 2 marks, 3 info) are always put into
				// tabs; only the name lists depend on the conditions.
				tabs.put(1, publicfilesMarksArgs);

				// Public files is listed only outside simple mode and when webdav and forums are
				// both present. Marks, just below, is listed in tabNames in either mode.
				if(!Logger.isSimpleMode() && isOpenPublicFiles){
					tabNames.add("public_files_tab");
					presentTabNames.add("public_files_tab");
				}

				marksArgs.tabName = "marks_tab";
				tabs.put(2, marksArgs);
				tabNames.add("marks_tab");
				if (!Logger.isSimpleMode())
					presentTabNames.add("marks_tab");

				infoArgs.tabName = "info_tab";
				tabs.put(3, infoArgs);
				tabNames.add("info_tab");
				presentTabNames.add("info_tab");
			}
		}

		// finish() does not end this method. The return comes from the element null check below,
		// which also catches a valid id pair that ElementFactory could not resolve.
		if (!isElementValid()) {
			Logger.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", elementId, categoryId));
			this.finish();
		}
		if (element!=null) {
			Logger.setElementContext(element);
		} else {
			Logger.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.toDebugString(bundle));
			this.finish();
			return;
		}

		// elementTag is computed after the checks, so it is only built for an element that
		// actually resolved.
		elementTag = String.format("one_element=%d:%d", categoryId, elementId);

		pager = null;
		pager = (ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
		VerticalViewPager.apply(pager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);
		LinearLayout openAppLayout = (LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
		TextView openAppCaption = (TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
		LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
		EditText editText = (EditText) findViewById(R.id.oneElementPopupEditText);
		LinearLayout bottomEditTextLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);

		// The click listener sends the header back button to onBackIconClick. Any tap on the user
		// header parts opens the element info fragment, unless the info fragment is already
		// current. The TabAvailableCheck callbacks are passed by position (main fragment, pending
		// items, messages, marks, info), so their order must match the constructor.
		elementController = new ElementTabsController(this, null, element, elementTag, R.id.oneElementFragmentContent, null, null, openAppLayout, openAppCaption,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v != null)
							switch (v.getId()) {
								case R.id.AppBarBackBtn: {
									onBackIconClick();
								} break;
								case R.id.AppBarUserRightLayout:
								case R.id.AppBarUserLeftLayout:
								case R.id.AppBarUserName:
								case R.id.AppBarUserClickableLayout: {
									if (!isInfoFragment()) {
										elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
									}
								} break;
							}
					}}
				, new ElementTabsController.SubscriptionsFragmentManagerProvider() {
					@Override
					public FragmentManager getFragmentManager() {
						// getSupportFragmentManager is called once; later calls return the cached
						// field.
						if (fragmentManager==null) {
							fragmentManager = getSupportFragmentManager();
						}
						return fragmentManager;
					}
					}
				, new ElementTabsController.WidthProvider() {
					@Override
					public int getWidth() {
						// The tab width is taken from the screen width, read at each call.
						return getScreenSize().x;
					}
				}
				, new ElementTabsController.TabAvailableCheck() {
					@Override
					public boolean isAvailable() {
						return isMainFragmentShown();
					}
				}
				, new ElementTabsController.TabEnabledCheck() {
					@Override
					public boolean isTabEnabled(int tabPos) {
						// The feed (10028) is enabled only while the element has its feed enabled, its messages (10027:
						// no page here) never. With no element, every tab is enabled. (Menu ids come here, not tab 0.)
						if (element!=null)
							if (tabPos==10027 || tabPos==10028)
								return tabPos==10028 && element.isFeedEnabled();
						return true;
					}
				}
				, new ElementTabsController.TabAvailableCheck() {
					@Override
					public boolean isAvailable() {
						return hasPendingItems();
					}
				}
				, new ElementTabsController.TabAvailableCheck() {
					@Override
					public boolean isAvailable() {
						return isMessagesFragment();
					}
				}
				, new ElementTabsController.TabAvailableCheck() {
					@Override
					public boolean isAvailable() {
						return isMarksFragment();
					}
				}
				, new ElementTabsController.TabAvailableCheck() {
					@Override
					public boolean isAvailable() {
						return isInfoFragment();
					}
				}
				, this, pager, tabLayout, getStartTabIndex(startFragment), tabs, tabNames, presentTabNames, pagerHistoryTag,canOpenPublicFiles,hasFeed,
				editTextLayout, editText, bottomEditTextLayout);
		// The pager and the more button are set up before the first launchFragment, so the start
		// fragment has tabs to land on.
		elementController.setupPager(null, -1);
		elementController.applyMoreButton();
		// With no start fragment name, the element info fragment is opened, with the same
		// attributes and first-launch flag.
		if (startFragment != null && startFragment.length() > 0) {
			elementController.launchFragment(startFragment, attrsMap, firstLaunch);
		} else {
			elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), attrsMap, firstLaunch);
		}
		// The header is built only now, once elementController exists, so its views can be handed
		// to the controller. initialized is set last, only after a complete setup.
		invalidateActionBar();
		initialized = true;
	}

	/**
	 * Back is consumed only when the current fragment is an ElementFragment; otherwise false lets
	 * the caller handle it.
	 */
	@Override
	public boolean handleBackInFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null && fragment instanceof ElementFragment) {
				((ElementFragment) fragment).handleBack();
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the default action bar view with a custom header, built only while the base class
	 * reports the header as not yet initialized. Refreshes the controller on every call.
	 */
	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		if (!isActionBarInitialized()) {
			if (actionBarView!=null && actionBarContainer!=null && actionBarRoot!=null) {
				actionBarView.setVisibility(View.GONE);
				actionBarContainer.removeAllViews();
				View actionBar = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout appBarUserClickableLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout appBarLeftLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout appBarRightLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserRightLayout);
				ImageButton appBarBackBtn = (ImageButton) actionBar.findViewById(R.id.AppBarBackBtn);
				// The back button, draft and typing indicators start hidden; the left and right
				// layouts are hidden further down.
				appBarBackBtn.setVisibility(View.GONE);
				ImageView appBarUserPhoto = (ImageView) actionBar.findViewById(R.id.AppBarUserPhoto);
				ImageView appBarUserStatus = (ImageView) actionBar.findViewById(R.id.AppBarUserStatus);
				ImageView appBarUserDraft = (ImageView) actionBar.findViewById(R.id.AppBarUserDraftImg);
				ImageView appBarUserAlarmAnimation = (ImageView) actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView appBarUserTypingAnimation = (ImageView) actionBar.findViewById(R.id.AppBarUserTypingAnimation);
				appBarUserDraft.setVisibility(View.GONE);
				appBarUserTypingAnimation.setVisibility(View.GONE);
				TextView appBarUserName = (TextView) actionBar.findViewById(R.id.AppBarUserName);
				ViewUtils.applyFont(appBarUserName,this);
				ViewUtils.setTextColor(appBarUserName,FontSettings.getUserNameColor());
				appBarUserName.setTypeface(appBarUserName.getTypeface(), Typeface.BOLD);
				// The controller is the click listener for the name and the three header layouts,
				// so it receives those taps.
				appBarUserName.setOnClickListener(elementController);
				TextView appBarUserExstatus = (TextView) actionBar.findViewById(R.id.AppBarUserExStatus);
				ViewUtils.applyFont(appBarUserExstatus,this);
				ViewUtils.setTextColor(appBarUserExstatus,FontSettings.getUserExStatusColor());
				// A 5 dp inset on both sides, converted to pixels for the current display density.
				int leftPad = ViewUtils.dpToPx(5.0f, this);
				int rightPad = ViewUtils.dpToPx(5.0f, this);
				actionBarRoot.setPadding(leftPad, 0, rightPad, 0);
				if (appBarUserClickableLayout != null) {
					appBarUserClickableLayout.setOnClickListener(elementController);
				}
				if (appBarLeftLayout != null) {
					appBarLeftLayout.setOnClickListener(elementController);
					appBarLeftLayout.setVisibility(View.GONE);
				}
				if (appBarRightLayout != null) {
					appBarRightLayout.setOnClickListener(elementController);
					appBarRightLayout.setVisibility(View.GONE);
				}
				actionBarContainer.addView(actionBar);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(leftPad, 0, 0, 0);
				if (elementController!=null) {
					// The header views are handed over before setReady and refresh, so the first
					// refresh can fill them. On this first build the controller is refreshed a
					// second time just below.
					elementController.setHeaderViews(null, appBarUserPhoto, appBarUserStatus, appBarUserDraft, appBarUserAlarmAnimation, appBarUserTypingAnimation, appBarUserClickableLayout, appBarLeftLayout, appBarRightLayout, appBarUserName, appBarUserExstatus);
					elementController.setReady(true);
					elementController.refresh();
				} else {
					Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
				}
			}
			// The flag is set even when the container views were null, so no later call tries to
			// build the header again.
			setActionBarInitialized(true);
		}
		if (elementController!=null) {
			elementController.refresh();
		} else {
			Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
		}
		// Forces a new measure and redraw after the header content may have changed.
		if (actionBarContainer!=null) {
			actionBarContainer.requestLayout();
			actionBarContainer.invalidate();
		}
	}

	/**
	 * The controller's screen name serves as the link; without a controller an empty string is
	 * returned.
	 */
	@Override
	public String getCurrentObjectLink() {
		if (elementController!=null) {
			return elementController.getScreenName();
		} else {
			Logger.warn("elementRepresentationController", "element.getCurrentObjectLink");
			return "";
		}
	}

	/**
	 * Returns 3 only while the marks fragment is current; every other case uses the base class's
	 * search type.
	 */
	@Override
	public int getGlobalSearchType() {
		if(elementController!=null){
			if (isMarksFragment()) {
				return 3;
			}
		} else {
			Logger.warn("elementRepresentationController", "element.getGlobalSearchType");
		}
		return super.getGlobalSearchType();
	}

	/**
	 * Counts unread items for the element that the current ElementFragment reports, which can
	 * differ from this activity's element field. Any other fragment type, or a null element, gives
	 * false.
	 */
	public boolean hasPendingItems() {
		boolean result = false;
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null) {
				if(fragment instanceof ElementFragment) {
					Element element =((ElementFragment) fragment).getCurrentElement();
					if(element!=null){
						int count = ApplicationStore.getUnreadCount(element, true);
						return count>0;
					}
				}
			}
		}
		return result;
	}

	/**
	 * "Main" here means the current fragment is any ElementFragment; with no controller or no
	 * fragment this is false.
	 */
	public boolean isMainFragmentShown() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				return fragment instanceof ElementFragment;
		}
		return false;
	}

	/**
	 * Titles come only from an ElementFragment; null means no title could be resolved.
	 */
	@Override
	public String getElementTitle(MessageKey elementKey) {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null) {
				if (fragment instanceof ElementFragment) {
					return (((ElementFragment)fragment).getTitleFor(elementKey));
				}
			}
		}
		return null;
	}

	/**
	 * This and the next three type checks share one pattern: false with no controller or no
	 * current fragment, otherwise an instanceof test on the current fragment.
	 */
	public boolean isInfoFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				return fragment instanceof ElementInfoFragment;
		}
		return false;
	}

	public boolean isMarksFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				return fragment instanceof OtherUserMarksFragment;
		}
		return false;
	}

	public boolean isMessagesFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				return fragment instanceof OneElementMessagesFragment;
		}
		return false;
	}

	public boolean isPublicFilesFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				return fragment instanceof OtherUserPublicFilesFragment;
		}
		return false;
	}

	/**
	 * Zero counts as a valid id; only negative values are rejected.
	 */
	public boolean isElementValid() {
		return (categoryId >= 0) && (elementId >= 0);
	}

	/**
	 * Hides one tab from the base count while an ElementFragment is shown and its element has
	 * unread items. For example, a base count of 1 with 3 unread gives 0, and a base count of 0
	 * would give -1, which is clamped to 0.
	 */
	@Override
	public int getVisibleTabCount() {

		int count = super.getVisibleTabCount();
		if (isMainFragmentShown()) {
			Element element = this.element;
			if (element != null && ApplicationStore.unreadCounts!=null) {
				// A missing entry in unreadCounts is treated as 0, so it does not reduce the
				// count.
				int cnt = ConstantsHelper.valueOrDefault(ApplicationStore.unreadCounts.get(element), 0);
				if (cnt > 0) count--;
				if (count < 0) count = 0;
			}
		}
		return count;
	}

	public OtherUserMarksFragment getMarksFragment() {
		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null)
				if (fragment instanceof OtherUserMarksFragment) {
					return (OtherUserMarksFragment) fragment;
				}
		}
		return null;
	}

	/**
	 * Whenever the main fragment is not shown, any element counts as another element, even one
	 * with matching ids.
	 */
	@Override
	public boolean isOtherElement(int elementId, int categoryId) {
		if (!isMainFragmentShown()) {
			return true;
		}
		return !(this.elementId==elementId && this.categoryId==categoryId);
	}

	/**
	 * Maps a start fragment name to a tab index by comparing it with localized action strings. For
	 * example, the element marks action gives 2, which is the tabs key of the marks parameters.
	 * Null, empty or unknown names give 0, and category 2 uses its own list of names and indices,
	 * reaching up to 4.
	 */
	public int getStartTabIndex(String aStartFragmentName) {
		if (aStartFragmentName!=null && aStartFragmentName.length()>0) {
			boolean isOtherUser = (categoryId==2);
			if (isOtherUser) {
				if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
					return 0;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
					return 1;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_reminders_with_user))) {
					return 0;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
					return 3;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
					return 4;
				}
			} else {
				if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_element_messages))) {
					return 0;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_element_forums))) {
					return 0;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_element_marks))) {
					return 2;
				} else if (aStartFragmentName.equals(StringUtils.getString(this, R.string.action_element_info))) {
					return 3;
				}
			}
		}
		return 0;
	}

	/**
	 * Same rule as isOtherElement, but keyed on the info fragment being current.
	 */
	@Override
	public boolean isOtherElementInInfo(int elementId, int categoryId) {
		if (!isInfoFragment()) {
			return true;
		}
		return !(this.elementId==elementId && this.categoryId==categoryId);
	}

	/**
	 * A non-null menu title from the controller wins; otherwise the base class supplies the
	 * caption.
	 */
	@Override
	public String getOptionCaption(int optionId) {
		if (elementController!=null) {
			String s = elementController.getMenuTitle(optionId);
			if (s!=null) {
				return s;
			}
		} else {
			Logger.warn("elementRepresentationController", "element.getOptionCaptionById");
		}
		return super.getOptionCaption(optionId);
	}

	/**
	 * Returns false only when the ids match, the marks fragment is current, and its folder id
	 * equals serId; every other case counts as changed.
	 */
	@Override
	public boolean isForumElementChanged(int elementId, int categoryId, int serId) {
		if(this.elementId==elementId && this.categoryId==categoryId){
			OtherUserMarksFragment fragment = getMarksFragment();
			if (fragment==null) {
				return true;
			}
			if(fragment.getFolderId()!=serId){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Reloads the current page by stepping to the previous page and back without animation; for
	 * example, index 2 goes to 1, then back to 2. At index 0, a stays 0, so the pager does not
	 * move.
	 */
	@Override
	public void reloadPage() {
		if (pager!=null) {
			int index = pager.getCurrentItem();
			int a = index-1;
			if (a<0) {
				a = 0;
			}
			pager.setCurrentItem(a, false);
			pager.setCurrentItem(index, false);

			if (elementController!=null) {
				// Two history entries are popped only when a page change actually happened,
				// matching the two setCurrentItem calls above.
				if (a!=index) {
					elementController.popHistory();
					elementController.popHistory();
				}
			}
		}
	}

	/**
	 * Compares against category 2 instead of this activity's own category id. The answer is false
	 * only while the messages fragment is current, the ids match, and the activity's category is
	 * 2.
	 */
	@Override
	public boolean isOtherMarksElement(int elementId) {
		if (!isMessagesFragment()) {
			return true;
		}
		return !(this.elementId==elementId && this.categoryId==2);
	}

	/**
	 * Category id first, then element id; matchesElementIds below takes its arguments in the same
	 * order and performs the same test.
	 */
	public boolean matchesElement(int elementCategoryId, int elementId) {
		return categoryId==elementCategoryId && this.elementId==elementId;
	}

	/**
	 * Visibility is forwarded to the controller as its active state; before initialization the
	 * call is ignored.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		if (elementController!=null) {
			elementController.setActive(visible);
		}
	}

	public boolean matchesElementIds(int categoryId, int elementId) {
		return this.categoryId==categoryId && this.elementId==elementId;
	}

	/**
	 * Only down and up events are checked, so move events always pass through to the base class.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_UP) {
			if (elementController!=null && elementController.isSearchOpen()) {
				// The panel rect is tested against raw screen coordinates. A null rect skips the
				// check, and the event is then dispatched normally.
				Rect rect = elementController.getSearchPanelRect();
				// a touch outside the popup closes it
				if (rect!=null && !rect.contains((int) event.getRawX(), (int) event.getRawY())) {
					closeActivity();
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The activity itself is passed to the controller as a click listener, but it takes no action
	 * on clicks here.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Tab widths depend on screen width, so they are recomputed after rotation or another
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (elementController!=null) {
			elementController.invalidateTabsWidth();
		} else {
			Logger.warn("elementRepresentationController", "element.onConfigurationChanged");
		}
	}

	// an option in a chain is enabled only while none of the earlier options of that chain is visible
	public boolean canEnableOption(int optionId) {

		// A hidden option is never enabled, and visible ids missing from the switch, such as
		// 10024, return false. For example, 10028 is enabled only when 10027 is not visible.
		if (isOptionVisible(optionId)) {
			switch (optionId) {
				case 10023:
					return true;
				case 10025:
					return !isOptionVisible(10023);
				case 10026:
					return !isOptionVisible(10023) && !isOptionVisible(10025);
				case 10027:
					return true;
				case 10028:
					return !isOptionVisible(10027);
				case 10029:
					return !isOptionVisible(10027) && !isOptionVisible(10028);
				case 10030:
					return !isOptionVisible(10027) &&
							!isOptionVisible(10028) &&
							!isOptionVisible(10029);
				case 10031:
					return !isOptionVisible(10027) &&
							!isOptionVisible(10028) &&
							!isOptionVisible(10029) &&
							!isOptionVisible(10030);
				case 10032:
				case 10033:
					return true;
			}
		}
		return false;
	}

	/**
	 * True when some later option in the same chain is visible; 10026, 10031 and every id outside
	 * the two chains return false. For example, 10028 with 10030 visible returns true.
	 */
	public boolean canDisableOption(int optionId) {

		switch (optionId) {
			case 10023:
				return isOptionVisible(10025) || isOptionVisible(10026);
			case 10025:
				return isOptionVisible(10026);
			case 10027:
				return isOptionVisible(10028) || isOptionVisible(10029) ||
						isOptionVisible(10030) || isOptionVisible(10031);
			case 10028:
				return isOptionVisible(10029) || isOptionVisible(10030) ||
						isOptionVisible(10031);
			case 10029:
				return isOptionVisible(10030) || isOptionVisible(10031);
			case 10030:
				return isOptionVisible(10031);
			default:
				return false;
		}
	}

	/**
	 * 10024 reflects ElementPermissions.hasAccess for this element; 10027 to 10031 each mirror a
	 * check on the current fragment; 10033 is always checked.
	 */
	public boolean isOptionChecked(int optionId) {
		switch (optionId) {
			case 10024:
				return ElementPermissions.hasAccess(categoryId, elementId);
			case 10027:
				return isMessagesFragment();
			case 10028:
				return isMainFragmentShown();
			case 10029:
				return isPublicFilesFragment();
			case 10030:
				return isMarksFragment();
			case 10031:
				return isInfoFragment();
			case 10033:
				return true;
		}
		return false;
	}

	/**
	 * The mirror of canEnableOption's chain rule, without its own visibility check: disabled while
	 * any earlier option of the chain is visible. 10023 and 10027, which head the chains, are
	 * never disabled.
	 */
	public boolean isOptionDisabled(int optionId) {

		switch (optionId) {
			case 10025:
				return isOptionVisible(10023);
			case 10026:
				return isOptionVisible(10025) || isOptionVisible(10023);
			case 10028:
				return isOptionVisible(10027);
			case 10029:
				return isOptionVisible(10028) || isOptionVisible(10027);
			case 10030:
				return isOptionVisible(10029) || isOptionVisible(10028) ||
						isOptionVisible(10027);
			case 10031:
				return isOptionVisible(10030) || isOptionVisible(10029) ||
						isOptionVisible(10028) || isOptionVisible(10027);
		}
		return false;
	}

	/**
	 * The base class gets the message first; the controller sees it only when the base class did
	 * not handle it.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if (super.handleMessage(msg)) {
			return true;
		}
		if (elementController!=null) {
			return elementController.handleMessage(msg);
		} else {
			Logger.warn("elementRepresentationController", "element.handleMessage");
		}
		return false;
	}

	/**
	 * Visible when either the controller or the base class reports the option as visible.
	 */
	@Override
	public boolean isOptionVisible(int optionId) {

		if (elementController!=null) {
			boolean result = elementController.isMenuItemVisible(optionId);
			if (!result) {
				result = super.isOptionVisible(optionId);
			}
			return result;
		} else {
			Logger.warn("elementRepresentationController", "element.isOptionVisible");
		}
		return super.isOptionVisible(optionId);
	}

	/**
	 * Works only when the marks fragment is current; otherwise the request is ignored.
	 */
	@Override
	public void showCreateMarksFolderDialog() {

		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null) {
				if (fragment instanceof OtherUserMarksFragment) {
					((OtherUserMarksFragment) fragment).showCreateFolderDialog();
				}
			}
		}
	}

	public boolean triggerFragmentAction() {
		return triggerFragmentActionById(1);
	}

	/**
	 * Only action id 1 is handled, and only for an ElementFragment. If triggerAction throws, the
	 * exception is caught and the method returns false.
	 */
	public boolean triggerFragmentActionById(int actionId) {

		boolean result = false;
		try {
			if (elementController!=null) {
				Fragment fragment = elementController.currentFragment();
				if (fragment!=null) {
					if (actionId==1 && fragment instanceof ElementFragment) {
						((ElementFragment) fragment).triggerAction();
						result = true;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Launches by the localized forums action name, which getStartTabIndex maps to tab 0 for
	 * non-category-2 elements.
	 */
	public void switchToForumsTab() {
		if (elementController!=null) {
			elementController.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
		} else {
			Logger.warn("elementRepresentationController", "element.switchToForumsTab");
		}
	}

	/**
	 * For request 3113 with RESULT_OK, a positive increment id filters the current marks fragment
	 * down to that mark; 0 or -1 is ignored. File-pick results go to the public files fragment's
	 * presenter.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode==3113 && resultCode==RESULT_OK) {
			int incrementId = BundleUtils.getInt(data, "mark_edit_increment_id_param",-1);
			Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(incrementId));
			if (incrementId>0) {
				Fragment fragment;
				if (elementController!=null) {
					fragment = elementController.currentFragment();
					if (fragment!=null) {
						if (fragment instanceof OtherUserMarksFragment) {
							((OtherUserMarksFragment)fragment).setMarkVisibilityFilter(incrementId);
							return;
						}
					}
				}
			}
		} else if (requestCode==PermissionHelper.REQUEST_PICK_FILE && (elementController!=null)){
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null && fragment instanceof OtherUserPublicFilesFragment) {
				PermissionHelper.onActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) fragment).presenter);
			}
		}
	}

	/**
	 * A visible action panel closes the activity. Otherwise the controller goes first; its true
	 * result consumes back, and with no controller the default back runs.
	 */
	@Override
	public void onBackPressed() {

		if (actionPanel!=null && actionPanel.getVisibility()==View.VISIBLE) {
			closeActivity();
		} else {
			boolean result = true;
			if (elementController!=null) {
				result = !elementController.onBackPressed();
			}
			if (result) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The two timing calls bracket creation; the timestamp returned by the first is passed to the
	 * closing call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		long ts = Logger.logTiming("OEA.create>", 0L);
		super.onCreate(savedInstanceState);

		// The layout must be set before initElement, because initElement looks up the pager, tab
		// layout and header views by id.
		setContentView(R.layout.activity_one_element_pager);

		initElement(readArguments(savedInstanceState));
		Logger.logTiming("OEA.create<", ts);
	}

	@Override
	public void onResume() {
		long ts = Logger.logTiming("OEA.resume>", 0L);
		super.onResume();
		Logger.logTiming("OEA.resume<", ts);
	}

	/**
	 * Relaunches a fragment inside the existing instance. The intent's element key is copied into
	 * the attributes, but this activity's own ids and element are left unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		if (intent!=null) {
			HashMap<String, String> attrs = new HashMap<>();
			MessageKey elementKey = Element.parseKey(BundleUtils.getString(intent, "bundle_param_element", ""));
			int categoryId = elementKey.first;
			String fragmentName = BundleUtils.getString(intent, "one_element_start_fragment", "");
			// Unlike initElement, an empty search string is left out here, while the reminder
			// value is always put in.
			attrs.put("marks_try_open_reminder", BundleUtils.getString(intent, "marks_try_open_reminder", ""));
			String searchString = BundleUtils.getString(intent, "marks_search_string", "");
			if (searchString.length()>0) {
				attrs.put("marks_search_string", searchString);
			}

			BundleUtils.copyIntentValue(intent, attrs, "bundle_param_element");
			BundleUtils.copyIntentValue(intent, attrs, "marks_folder_id");
			BundleUtils.copyIntentValue(intent, attrs, "forum_msg_ser_id");
			BundleUtils.copyIntentValue(intent, attrs, "forum_msg_num_id");
			BundleUtils.copyIntentValue(intent, attrs, "forum_msg_root_ser_id");
			BundleUtils.copyIntentValue(intent, attrs, "forum_msg_root_num_id");
			BundleUtils.copyIntentValue(intent, attrs, "forums_start_search_string");

			// Always passes true as the first-launch flag, and falls back to the info fragment
			// when no name is given.
			if (elementController!=null) {
				if (fragmentName!=null && fragmentName.length()>0) {
					elementController.launchFragment(fragmentName, attrs, true);
				} else {
					elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), attrs, true);
				}
			} else {
				Logger.warn("elementRepresentationController", "element.onNewIntent");
			}
		}
	}

	/**
	 * Only an ElementFragment is told about user interaction; other fragments receive nothing.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		if (elementController!=null) {
			Fragment fragment = elementController.currentFragment();
			if (fragment!=null) {
				if (fragment instanceof ElementFragment) {
					((ElementFragment) fragment).notifyUserInteraction("onUserInteraction");
				}
			}
		}
	}

	/**
	 * A null bundle is ignored. Any exception while writing is caught, so a failure leaves only
	 * the values written so far.
	 */
	@Override
	public void saveState(Bundle savedInstanceState) {
		if (savedInstanceState==null) {
			return;
		}
		try {
			// false here makes the restored initElement call launchFragment as a non-first launch.
			BundleUtils.putBoolean(savedInstanceState, "one_element_first_launch", false);
			BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.buildKey(categoryId, elementId));

			if (elementController!=null) {
				elementController.saveTabState(savedInstanceState, false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears the controller's search state before the base class closes; dispatchTouchEvent and
	 * onBackPressed both close through this method.
	 */
	@Override
	public void closeActivity() {

		if (elementController!=null) {
			elementController.updateSearch(null, false, null, null);
		}
		super.closeActivity();
	}

	/**
	 * Ten option ids are built here from the enable, check, disable and can-disable rules; all
	 * other ids go to the base class.
	 */
	@Override
	public OptionItem createOptionItem(int optionId) {
		switch (optionId) {
			case 10023:
			case 10024:
			case 10025:
			case 10026:
			case 10027:
			case 10028:
			case 10029:
			case 10030:
			case 10031:
			case 10033: {

				boolean enabled = canEnableOption(optionId);
				boolean checked = isOptionChecked(optionId);
				boolean isDisabled = isOptionDisabled(optionId);
				boolean canDisable = canDisableOption(optionId);
				ArrayList<MenuItem2> submenu = null;
				// A checked option shows the tick icon; an unchecked one shows none.
				String icon = checked ? "vmg_menu_tick" : null;
				boolean group;

				// 10033 is a group whose submenu holds the tab options in this order: messages, main,
				// public files (only when the element has forums), marks, info.
				if (optionId==10033) {
					String messagesIcon = isOptionChecked(10027) ? "vmg_menu_tick" : null;
					String mainIcon = isOptionChecked(10028) ? "vmg_menu_tick" : null;
					String marksIcon = isOptionChecked(10030) ? "vmg_menu_tick" : null;
					String infoIcon = isOptionChecked(10031) ? "vmg_menu_tick" : null;

					MenuItem2 messagesItem = new MenuItem2(10027, false, false, true, messagesIcon, null, false, false);
					MenuItem2 mainItem = new MenuItem2(10028, false, true, true, mainIcon, null, false, true);
					MenuItem2 marksItem = new MenuItem2(10030, false, true, true, marksIcon, null, false, true);
					MenuItem2 infoItem = new MenuItem2(10031, false, true, false, infoIcon, null, false, true);
					submenu = new ArrayList<MenuItem2>();

					submenu.add(messagesItem);
					submenu.add(mainItem);
					if(BaseActivity.isElementHasForums(elementId, categoryId)){
						String publicFilesIcon = isOptionChecked(10029) ? "vmg_menu_tick" : null;
						submenu.add(new MenuItem2(10029, false, true, true, publicFilesIcon, null, false, true));
					}
					submenu.add(marksItem);
					submenu.add(infoItem);

					// Only 10033 is marked as a group and carries a submenu; for every other id
					// here the submenu stays null.
					group = true;
				} else {
					group = false;
				}

				return buildOptionItem(optionId, enabled, isDisabled, canDisable, icon, submenu, false, false, group);
			}
			default:
				return super.createOptionItem(optionId);
		}
	}

	/**
	 * The controller's isMarksAndAllowed decides first; when it returns false, the base class
	 * processes the click.
	 */
	@Override
	public boolean processOptionClick(int optionId) {
		boolean result = false;

		if (elementController!=null) {
			result = elementController.isMarksAndAllowed(optionId);
		} else {
			Logger.warn("elementRepresentationController", "element.processOptionClick");
		}

		if (!result) {
			result = super.processOptionClick(optionId);
		}
		return result;
	}

	/**
	 * Adds 10033 first, then 10023 to 10026. The tab options 10027 to 10031 reach the menu only as
	 * submenu items of 10033. A null list is ignored.
	 */
	@Override
	public void addOptionIds(ArrayList<Integer> optionIds) {
		if(optionIds==null){
			return;
		}
		optionIds.add(10033);
		optionIds.add(10023);
		optionIds.add(10024);
		optionIds.add(10025);
		optionIds.add(10026);
	}

	/**
	 * Returns null regardless of the element field resolved in initElement.
	 */
	@Override
	public Element getCurrentElement() {
		return null;
	}

	/**
	 * Names the current fragment through BaseFragment.describeFragment, or uses "???" before the
	 * controller exists.
	 */
	@Override
	public String getLogTag() {

		return String.format("OneElementActivity>%s",
			elementController!=null ? BaseFragment.describeFragment(elementController.currentFragment()) : "???");
	}
}
