/*
 * Drives the tab strip and header of a screen that shows one element, either a contact (type 2) or
 * another element kind. In pager mode, which is the starting mode, tabKeyList is rendered into a
 * TabLayout and pageKeys lists the keys that own a page in a ViewPager2 backed by MessageTabs.
 * launchFragment, the tab click handlers and onBackPressed move that pager, while a Stack of page
 * indexes records back history. Outside pager mode the same tabs are built as a LegacyTabs strip
 * or a TabHost, and fragments are swapped by transactions tagged with the tab title plus logTag.
 * refresh is the central update: once setReady(true) has been called it redraws the header and the
 * tab badges, and it rebuilds the pager when the element's feed flag changes.
 */
package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import account.AccountUtils;

import app.forum.adapter.MessageTabs;
import app.forum.adapter.SectionItems;
import app.forum.adapter.TabBadge;

import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementKinds;
import contacts.ElementRequests;

import app.marks.ui.BaseFragment;
import app.marks.ui.ElementFragment;
import app.marks.ui.ElementInfoFragment;
import app.marks.ui.ForumsFragment;
import app.marks.ui.InfoFragment;
import app.marks.ui.MessagesFragment;
import app.marks.ui.OneElementMessagesFragment;
import app.marks.ui.OtherUserMarksFragment;
import app.marks.ui.OtherUserMarksFragment2;
import app.marks.ui.OtherUserMessagesFragment;
import app.marks.ui.OtherUserPublicFilesFragment;

import logging.ConstantsHelper;
import logging.CurrentUser;
import logging.ElementSync;

import permissions.ApplicationPermissions;
import store.ApplicationStore;
import store.FeedMarkRepository;
import store.ReadTracking;

import tabs.TabViewFactory;

import ui.ActionDispatcher;
import app.ui.AddToContactsDialog;
import app.ui.AnimationManager;
import app.ui.AppState;
import app.ui.BackgroundUtils;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.MainHandler;
import app.ui.MoveFromContactsDialog;
import app.ui.PrefsUtils;
import app.ui.ResourceUtils;
import app.ui.ScreenNames;
import app.ui.SearchHelper;
import app.ui.SubscriptionActions;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.OneElementActivity;
import ru.talvovan.app_288000036641.OtherUserActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.ContactActions;
import ru.talvovan.app_288000036641.utils.BaseFragment.DialogResultListener;

/**
 * Implements View.OnClickListener only to forward clicks to the listener given to the constructor.
 * All tab, header and menu logic lives in the methods below, and the three menu methods
 * isMenuItemVisible, getMenuTitle and isMarksAndAllowed switch on the same item ids.
 */
public class ElementTabsController implements View.OnClickListener {

    /**
     * Supplies the width that invalidateTabsWidth spreads the TabHost tabs across, via
     * getScreenWidth. Without a provider the x of the activity's screen size is used instead.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Answers whether one tab is the active one when the pager is not in use. Each isXTabActive
     * method falls back to its own instance outside pager mode and treats a missing instance as
     * false.
     */
    public interface TabAvailableCheck {
        boolean isAvailable();
    }

    /**
     * Consulted by isMenuItemVisible for the tab-switching menu ids, which pass their own menu
     * item id as action. Without an instance those items stay hidden.
     */
    public interface TabEnabledCheck {
        boolean isTabEnabled(int action);
    }

    /**
     * Supplies the FragmentManager for the non-pager path. resolveFragmentManager asks it only
     * while no manager is cached and keeps the first non-null result.
     */
    public interface SubscriptionsFragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * Chooses the LegacyTabs strip over the TabHost when setupPager runs outside pager mode.
     * selectTab and tabViewAt read it too, so it must agree with whichever strip was actually
     * built.
     */
    private boolean legacyTabs = true;

    /**
     * Cached by resolveFragmentManager; launchFragment assigns the resolved value here and
     * getFragment resolves it lazily when still null.
     */
    FragmentManager fragmentManager = null;
    private BaseActivity activity;
    private TabHost tabHost;
    private Element element;
    private String logTag;

    /**
     * Built by setupPager in legacy mode and left null otherwise; tabViewAt and
     * invalidateTabsWidth check it before use.
     */
    private LegacyTabs tabsController = null;

    /**
     * Container id that the non-pager launchFragment adds fragments into and reads the current
     * fragment from.
     */
    private int fragmentContainerId;

    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;

    private LinearLayout moreLayout = null;
    private TextView moreText = null;

    /**
     * Pager position last selected, or -1 before any page has been shown. onPageSelected pushes it
     * to pageHistory before overwriting it, so the first push can record -1, which onBackPressed
     * treats as the end of history.
     */
    private int currentPage = -1;
    /**
     * Back history of pager positions, newest on top. setupPager restores it from historyTag and
     * saveTabState serializes it.
     */
    private Stack<Integer> pageHistory;
    /**
     * True means the next page selection pushes the previous page onto pageHistory. false makes
     * onPageSelected skip exactly one push and set it back to true; launchFragment with storeState
     * and onBackPressed clear it for that purpose.
     */
    private boolean suppressPush;

    /**
     * Tab titles in the order they were added to the LegacyTabs strip or the TabHost. List indexes
     * must match tab view indexes, because the invalidate methods look tab views up with
     * tabViewAt(addedTabs.indexOf(title)).
     */
    private ArrayList<String> addedTabs = new ArrayList<>();

    /**
     * One-shot flag set by selectTab before a programmatic TabHost switch, so onTabChanged skips
     * launchFragment for that switch and clears it.
     */
    private boolean ignoreTabChange = false;

    /**
     * Makes applyMoreButton style and wire the more button only on its first call.
     */
    private boolean menuBound = false;

    /**
     * Badge state handed to AnimationManager for the messages tab. The layout and text fields
     * below are re-read from the tab view on every invalidateMessagesTab, since setupPager can
     * replace the tab views.
     */
    private TabBadge messagesBadge = null;
    private RelativeLayout messagesBadgeLayout = null;
    private TextView messagesBadgeText = null;

    /**
     * Badge state for the feed tab, refreshed the same way by invalidateForumsTab.
     */
    private TabBadge forumBadge = null;
    private RelativeLayout forumBadgeLayout = null;
    private TextView forumBadgeText = null;

    /**
     * Selects the ViewPager2 and TabLayout path in setupPager, launchFragment, getFragment and the
     * isXTabActive queries; it starts out true.
     */
    private boolean pagerMode = true;

    /**
     * Pager adapter, created on the first setupPager call in pager mode. Until then launchFragment
     * returns before touching any page, and getFragment falls back to the fragment manager.
     */
    private MessageTabs messageTabs;

    private View.OnClickListener externalClickListener;
    private SubscriptionsFragmentManagerProvider fragmentManagerProvider;
    private WidthProvider widthProvider;
    /**
     * Callbacks consulted outside pager mode by the matching isXTabActive methods; tabEnabled
     * instead serves isMenuItemVisible.
     */
    private TabAvailableCheck feedAvailable;
    private TabEnabledCheck tabEnabled;
    private TabAvailableCheck forumsAvailable;
    private TabAvailableCheck messagesAvailable;
    private TabAvailableCheck marksAvailable;
    private TabAvailableCheck infoAvailable;

    /**
     * Gate for refresh: until setReady(true) is called every refresh returns immediately, which
     * keeps early messages and lifecycle calls from touching views that are not set up yet.
     */
    private boolean ready;
    /**
     * Passed through unchanged to AnimationManager.updateTarget for the badge animations and to
     * layoutAppBarIcons as its context argument.
     */
    private Object badgeContext;

    /**
     * ViewPager2 and TabLayout used in pager mode; setupPager returns early when either is
     * missing.
     */
    private ViewPager2 pager;
    private TabLayout tabLayout;

    private int initialPage;

    /**
     * Saved per-page parameters handed to MessageTabs when the adapter is created.
     */
    private HashMap<Integer, MessageTabs.TabParams> pageStates;
    /**
     * Keys of every tab shown in the TabLayout, in tab order, including tabs that have no page and
     * are drawn disabled.
     */
    private ArrayList<String> tabKeyList;
    /**
     * Keys of the tabs that own a page, in pager order: a pager position indexes this list.
     * refresh inserts or removes feed_tab here when the element's feed flag changes, so indexes
     * can shift at runtime.
     */
    private ArrayList<String> pageKeys;

    /**
     * Serialized page history from saved state, parsed once when the pager is first set up.
     */
    private String historyTag;

    /**
     * Enables the public files tab, its section popup and its folders icon. While false,
     * updateFoldersIcon returns at once and createPageState ignores the public_files_tab key.
     */
    private boolean publicFilesEnabled;

    /**
     * Mirrors element.isFeedEnabled(); refresh compares the two and rebuilds the pager when they
     * differ. While false the feed tab key is not mapped, not counted as active and its badge is
     * not drawn.
     */
    private boolean feedEnabled;

    private LinearLayout searchLayout;
    private EditText searchField;

    private LinearLayout searchResultLayout;

    /**
     * Section popup of the public files tab. Its dismiss listener clears this field, and a new
     * popup is only built after the previous one is dismissed.
     */
    private PopupWindow popupWindow = null;

    /**
     * Folder mode last applied to the public files tab, or -1 when none has been applied.
     * launchFragment and the public files tab click use it whenever no explicit mode is passed.
     */
    private int userFoldersMode = -1;
    /**
     * Element whose files the public files tab last showed. It is reused when a launch carries no
     * parsable element reference, so the tab reopens on the same folder owner.
     */
    private Element publicFilesElement = null;

    /**
     * Only stores references: no view is touched and ready stays false. setupPager, setHeaderViews
     * and setReady(true) must follow before refresh draws anything.
     */
    public ElementTabsController(
            BaseActivity activity, TabHost tabHost,
            Element element, String logTag, int fragmentContainerId,
            LinearLayout tabsContainer, HorizontalScrollView tabsScroll,
            LinearLayout moreLayout, TextView moreText,
            View.OnClickListener listener, SubscriptionsFragmentManagerProvider fragmentManagerProvider, WidthProvider wp, TabAvailableCheck feedAvailable, TabEnabledCheck tabEnabled, TabAvailableCheck forumsAvailable, TabAvailableCheck messagesAvailable, TabAvailableCheck marksAvailable, TabAvailableCheck infoAvailable, Object badgeContext,
            ViewPager2 pager, TabLayout tabLayout, int initialPage, HashMap<Integer, MessageTabs.TabParams> pageStates,
            ArrayList<String> tabKeyList, ArrayList<String> pageKeys, String historyTag, boolean publicFilesEnabled,
            boolean feedEnabled,
            LinearLayout searchLayout, EditText searchField, LinearLayout searchResultLayout
    ) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.logTag = logTag;
        this.fragmentContainerId = fragmentContainerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.moreLayout = moreLayout;
        this.moreText = moreText;
        this.externalClickListener = listener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = wp;
        this.feedAvailable = feedAvailable;
        this.tabEnabled = tabEnabled;
        this.forumsAvailable = forumsAvailable;
        this.messagesAvailable = messagesAvailable;
        this.marksAvailable = marksAvailable;
        this.infoAvailable = infoAvailable;
        this.ready = false;
        this.badgeContext = badgeContext;

        this.pager = pager;
        this.tabLayout = tabLayout;
        this.initialPage = initialPage;
        this.pageStates = pageStates;
        this.tabKeyList = tabKeyList;
        this.pageKeys = pageKeys;
        this.historyTag = historyTag;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;

        this.searchLayout = searchLayout;
        this.searchField = searchField;
        this.searchResultLayout = searchResultLayout;
    }


    /**
     * Adds a TabHost tab drawn at full opacity.
     */
    private void addActiveTab(String name, String iconRef) {
        addIconTab(name, iconRef, true);
    }

    /**
     * Type 2 counts as a user element here. This test picks the user-specific titles, fragments
     * and BaseContact casts, and differs from hasElement, which checks for a BaseContact instance
     * instead.
     */
    public static boolean isUserElement(Element element) {
        if (element == null) {
            return false;
        }
        return element.getType() == 2;
    }

    /**
     * Builds a TabHost tab whose indicator is an icon only. enan false draws the icon at 30%
     * alpha, but the tab itself is still enabled and clickable. Every tab shares
     * android.R.id.tabcontent as content because launchFragment swaps fragments separately.
     * Without a TabHost the call only logs a warning.
     */
    private void addIconTab(String name, String iconRef, boolean enan) {
        if (tabHost != null) {
            TabHost.TabSpec tab = tabHost.newTabSpec(name);

            // The drawable is copied through its ConstantState and mutated, so later changes to
            // this tab's icon do not affect other users of the same resource.
            Drawable ico = ResourceUtils.loadDrawable(iconRef).getConstantState().newDrawable().mutate();

            View customTabIndicator = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
            View tabText = customTabIndicator.findViewById(R.id.tabIndicatorText);
            if (tabText != null) {
                // The text label is hidden, leaving an icon-only indicator.
                tabText.setVisibility(View.GONE);
            }
            ImageView imageView = (ImageView)customTabIndicator.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setSize(imageView, (int)(ResourceUtils.getScreenSize().width * 0.5f), (int)(ResourceUtils.getScreenSize().height * 0.5f));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Dimmed tabs are only drawn at 30% alpha; nothing here blocks their selection.
            imageView.setAlpha(enan ? 1f : 0.3f);

            imageView.setImageDrawable(ico);
            tab.setIndicator(customTabIndicator);
            tab.setContent(android.R.id.tabcontent);
            tabHost.addTab(tab);
            // Recorded under its title so later lookups can map the title to this tab's index.
            addedTabs.add(name);
            // The new tab is the last child of the tab widget; it gets the shared tab background
            // and is explicitly enabled.
            int tabCount = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(tabCount).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(tabCount).setEnabled(true);
        } else {
            Logger.warn("OERC", logTag + "addTab !!! no tab host !!!");
        }
    }


    /**
     * Sizes and shows the app bar icons and returns the size used. The width and height passed in
     * act as minimums and grow to the icon's measured size. arrow, icon and draft are resized
     * together only when both dimensions are non-zero. element must not be null: isUserElement
     * accepts null, but the avatar lookup does not.
     */
    public static Point layoutAppBarIcons(Element element, ImageView typing, ImageView icon, ImageView draft, ImageView arrow, ImageView alarm, int currentIconWidth, int currentIconHeight, Object context) {
        final boolean IS_USER = isUserElement(element);

        // Non-user elements never show the typing icon; for users the typing block at the end
        // decides its state.
        if (!IS_USER) {
            typing.setVisibility(View.GONE);
        }

        // The draft overlay is only possible for user elements; HAS_NOTE drives the draft view
        // just below.
        final boolean HAS_NOTE = IS_USER && ((BaseContact) element).hasMessage();
        icon.setImageDrawable(ResourceUtils.loadDrawable((IS_USER ? ((BaseContact) element).getAvatarUrl() : element.getAvatarUrl()).toString()));
        // The measured size of the icon is the candidate for the common icon size computed below.
        icon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (HAS_NOTE) {
            Drawable onlineDrawable = ResourceUtils.loadDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage");
            draft.setImageDrawable(onlineDrawable);
            draft.setVisibility(View.VISIBLE);
        } else {
            draft.setVisibility(View.GONE);
        }

        // Example: minimums of 48 by 48 and a measured icon 64 wide and 40 high give 64 by 48.
        // That size is applied to arrow, icon and draft and returned to the caller.
        int h = icon.getMeasuredHeight();
        int w = icon.getMeasuredWidth();
        if (h > currentIconHeight) {
            currentIconHeight = h;
        }
        if (w > currentIconWidth) {
            currentIconWidth = w;
        }

        // The product is zero when either side is zero, so no view is resized until both
        // dimensions are known.
        if (currentIconHeight * currentIconWidth != 0) {
            ViewUtils.setSize(arrow, currentIconWidth, currentIconHeight);
            ViewUtils.setSize(icon, currentIconWidth, currentIconHeight);
            ViewUtils.setSize(draft, currentIconWidth, currentIconHeight);
        }

        icon.setVisibility(View.VISIBLE);
        // The alarm icon follows whether the element has any alarm counter. updateTarget returns
        // an int: a negative result leaves the icon untouched, zero keeps its drawable and size,
        // and a positive result reloads the drawable and size first.
        boolean hasAlarm = element.countByKind(Element.COUNTER_ALARMS) > 0;
        if (hasAlarm) {
            int updateState = AnimationManager.updateTarget(AnimationManager.ALARM, alarm, true, "oneElementAppBarAlarm", context);
            if (updateState >= 0) {
                if (updateState > 0) {
                    alarm.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
                    int newH = (int) ResourceUtils.getFraction(0.33333334f, false);
                    int newW = (int) ResourceUtils.getFraction(0.33333334f, true);
                    // Same zero-product guard as above, so a zero fraction never shrinks the alarm
                    // icon to nothing.
                    if (newH * newW != 0) {
                        ViewUtils.setSize(alarm, newW, newH);
                    }
                }
                // The alarm animation restarts and the icon is shown on every non-negative result.
                BaseActivity.startAlarmAnimation(alarm);
                alarm.setVisibility(View.VISIBLE);
            }
        } else {
            // When the alarm animation is switched off and updateTarget returns zero, pivot and
            // rotation are reset so the hidden icon starts unrotated when it is shown again.
            int updateState = AnimationManager.updateTarget(AnimationManager.ALARM, alarm, false, "oneElementAppBarAlarm", context);
            if (updateState == 0) {
                alarm.setPivotX(0);
                alarm.setPivotY(0);
                alarm.setRotation(0);
            }
            alarm.setVisibility(View.GONE);
        }

        // Only user elements can be typing; the cast reads the typing state of the contact.
        if (IS_USER && ((BaseContact) element).isTyping()) {
            int updateState = AnimationManager.updateTarget(AnimationManager.TYPING, typing, true, "oneElementAppBarTyping", context);
            // The typing icon only becomes visible on a positive result; a zero result leaves its
            // drawable, size and visibility as they are.
            if (updateState >= 0) {
                if (updateState > 0) {
                    typing.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_pencil"));
                    int newH = (int) ResourceUtils.getFraction(0.33333334f, false);
                    int newW = (int) ResourceUtils.getFraction(0.33333334f, true);
                    if (newH * newW != 0) {
                        ViewUtils.setSize(typing, newW, newH);
                    }
                    typing.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // On a zero result the horizontal offset is reset, mirroring the alarm reset above;
            // the typing icon is hidden in any case.
            int updateState = AnimationManager.updateTarget(AnimationManager.TYPING, typing, false, "oneElementAppBarTyping", context);
            if (updateState == 0) {
                typing.setTranslationX(0f);
            }
            typing.setVisibility(View.GONE);
        }

        // Callers use the returned width to size the header container.
        return new Point(currentIconWidth, currentIconHeight);
    }


    /**
     * True only for BaseContact instances. User-only menu items, the messages page, the public
     * files popup and the even tab layout all depend on this test.
     */
    private boolean hasElement() {
        if (element == null)
            return false;
        if (element instanceof BaseContact) {
            return true;
        }
        return false;
    }


    /**
     * Without a TabEnabledCheck every tab-switching menu item stays hidden.
     */
    private boolean isEnabledFor(int menuId) {
        if (tabEnabled != null) {
            return tabEnabled.isTabEnabled(menuId);
        }
        return false;
    }


    /**
     * Cleared by scheduleRefresh(false, ...). The posted runnable checks it, so a run that was
     * already queued does nothing after deactivation.
     */
    boolean refreshActive = true;
    /**
     * True while a delayed run for refreshTarget is posted and has not run yet.
     */
    boolean refreshScheduled = false;
    /**
     * Target time of the posted run; a repeated request for the same target is ignored instead of
     * posting twice.
     */
    int refreshTarget = 0;
    /**
     * Created once and reused, so MainHandler.cancel can find the same instance that was posted.
     */
    Runnable pendingRefresh = null;

    /**
     * Keeps at most one delayed status refresh for timed statuses. updateHeader calls it on every
     * header update with isActive() and the status target time, so the schedule follows the
     * element's current status.
     */
    private void scheduleRefresh(boolean active, int targetTime) {
        refreshActive = active;
        if (active) {
            // The runnable is built lazily and survives repeated activations until a deactivation
            // drops it.
            if (pendingRefresh == null) {
                refreshScheduled = false;
                pendingRefresh = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshActive) {
                            return;
                        }
                        if (element != null) {
                            // Cleared before dispatching, so the next header update may schedule
                            // the following run.
                            refreshScheduled = false;
                            ActionDispatcher.dispatch(9, 0, 1, element);
                        }
                    }
                };
            }
            // A zero target means there is nothing to wait for; an already pending run for the
            // same target is left alone.
            if (targetTime == 0 || (refreshScheduled && targetTime == refreshTarget)) {
                return;
            }
            // computeRefreshWindow returns the current second in x and the due second in y; they
            // are passed to MainHandler.postDelayed as y, then x.
            Point animTime = computeRefreshWindow(targetTime);
            int ts = animTime.y;
            int ps = animTime.x;
            refreshScheduled = true;
            refreshTarget = targetTime;
            MainHandler.postDelayed(pendingRefresh, ts, ps);
        } else {
            // Deactivation cancels the posted run, drops the runnable and forgets the target, so
            // the next activation starts from a clean state.
            if (pendingRefresh != null) {
                MainHandler.cancel(pendingRefresh);
            }
            pendingRefresh = null;
            refreshScheduled = false;
            refreshTarget = 0;
        }
    }


    /**
     * Builds the header subtitle and its refresh target. Null gives empty text with target 0. A
     * user with no status text while not authorized also gives empty text, and other users return
     * their own getStatus. Non-user elements show their display name with target 0, which makes
     * scheduleRefresh post nothing for them.
     */
    public static BaseContact.StatusInfo getStatusInfo(Element element) {
        if (element == null) {
            return new BaseContact.StatusInfo("", 0);
        }

        if (isUserElement(element)) {
            BaseContact cnt = (BaseContact)element;

            boolean b = (cnt.statusInfo == null || cnt.statusInfo.isEmpty()) && !CurrentUser.isAuthorized();
            if (b) {
                return new BaseContact.StatusInfo("", 0);
            }

            return cnt.getStatus();
        }

        return new BaseContact.StatusInfo(TextFormatUtils.getDisplayName(element), 0);
    }

    /**
     * Returns "" for null. Contacts use their title; other elements use
     * TextFormatUtils.getDisplayName.
     */
    public static String getElementTitle(Element element) {
        if (element == null) {
            return "";
        }

        if (isUserElement(element)) {
            return element.getName();
        }

        return TextFormatUtils.getDisplayName(element);
    }


    /**
     * Redraws the info tab icon as a layered drawable spec. A base info image always appears; a
     * live marker is added at the top right for live contacts, and a plus marker at the bottom
     * right for contacts outside the contact list or for flagged elements whose service is
     * disabled. The tab view comes from tabKeyList in pager mode and from addedTabs by title
     * otherwise.
     */
    private void invalidateInfoTab() {
        View tab = null;
        if (pagerMode) {
            if (tabLayout != null) {
                // indexOf gives -1 when there is no info tab; TabLayout.getTabAt then returns null
                // and nothing is drawn.
                int idx = tabKeyList.indexOf("info_tab");
                TabLayout.Tab t = tabLayout.getTabAt(idx);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else {
            if (tabHost != null) {
                int indicesId = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
                String name = activity.getResources().getString(indicesId);
                tab = tabViewAt(addedTabs.indexOf(name));
            } else {
                Logger.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
            }
        }
        if (tab != null) {
            // Only views inflated from the numbered tab layout have this container; other
            // indicators are left unchanged.
            RelativeLayout l = (RelativeLayout) tab.findViewById(R.id.tabWithNumberLayout);
            if (l != null) {
                ImageView indIcon = (ImageView) tab.findViewById(R.id.tabWithNumberIndicatorImg);
                int gm = ViewUtils.dpToPx(5.0f, activity);
                int h = ResourceUtils.getScreenSize().height;
                if (indIcon != null) {
                    // String.format with %s on these strings yields scaleXY=1.32f|1.1f, the inner
                    // scale for the info layer.
                    final String INNER_SCALE = String.format("scaleXY=%sf|%sf", String.valueOf(1.32f), String.valueOf(1.1f));
                    // Layers are joined with semicolons; each later append adds one overlay to the
                    // same spec.
                    StringBuilder dr = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333f), INNER_SCALE));
                    if (isUserElement(element)) {
                        Element mElement = element;
                        if (mElement != null) {
                            if (((BaseContact) mElement).isLive()) {
                                dr.append(";");
                                // The overlay spec is likewise formatted, giving scaleXY=2.4f|2f
                                // with top-right alignment.
                                final String SPEC = String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f));
                                dr.append(SPEC);
                            }
                            if (!((BaseContact) element).isInContacts()) {
                                dr.append(";");
                                final String SPEC = String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f));
                                dr.append(SPEC);
                            }
                        }
                    } else if (Element.isFlagged(element) && !ApplicationPermissions.isServiceEnabled(element)) {
                        dr.append(";");
                        final String SPEC = String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f));
                        dr.append(SPEC);
                    }
                    // The width gets an extra 1.2 factor: a getScreenSize width of 200 gives 120,
                    // while a height of 200 gives 100.
                    ViewUtils.setSize(indIcon, (int) (ResourceUtils.getScreenSize().width * 0.5f * 1.2f), (int) (ResourceUtils.getScreenSize().height * 0.5f * 1.0f));
                    indIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    indIcon.setImageDrawable(ResourceUtils.loadDrawable(dr.toString()));
                }
            }
        }
    }

    private void prepareTabs() {
    }

    /**
     * Colours every tab. A tab whose key owns a page is highlighted when it matches the current
     * page key; tabs without a page always keep the primary colour. Example: with tabs
     * messages_tab, feed_tab and info_tab, pages messages_tab and info_tab, and pager item 1, only
     * info_tab is highlighted.
     */
    private void updateTabColors() {
        if (pager == null || tabLayout == null) {
            return;
        }
        int count = tabLayout.getTabCount();
        int currentPos = pager.getCurrentItem();
        // pageKeys.get throws when the pager position lies outside the page list, so the page list
        // must stay in step with the adapter.
        String currentTabKey = pageKeys.get(currentPos);
        for (int i = 0; i < count; i++) {
            String currTabKey = tabKeyList.get(i);
            boolean isActive = currTabKey.equals(currentTabKey);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    boolean tabEnabled = pageKeys.contains(currTabKey);
                    int tabColor = R.color.colorPrimary;
                    if (tabEnabled) {
                        tabColor = isActive ? R.color.colorTabSelected : R.color.colorPrimary;
                    }
                    tabView.setBackgroundColor(ResourceUtils.getColor(activity, tabColor));
                }
            }
        }
    }


    /**
     * Installs the click handler for one tab. Tabs whose key owns no page lose their listener, so
     * they cannot be selected. A contact's public files tab either opens its page or, when that
     * page is already current, shows a popup of file sections. Every other tab moves the pager to
     * the key's index, looked up at click time so later changes to pageKeys are respected.
     */
    private void setupTabClick(final String key, TabLayout.Tab tab) {
        View view = tab.getCustomView();
        if (view == null) {
            return;
        }
        if (key == null || pageKeys == null || !pageKeys.contains(key)) {
            view.setOnClickListener(null);
            return;
        }

        boolean publicFiles = false;
        if (publicFilesEnabled) {
            if (hasElement() && key.equals("public_files_tab")) {
                publicFiles = true;
            }
        }

        if (!publicFiles) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = pageKeys.indexOf(key);
                    if (idx < 0) {
                        return;
                    }
                    // Exceptions from the pager are swallowed, so a click on a tab whose page is
                    // going away has no effect.
                    try {
                        pager.setCurrentItem(idx);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while WebDAV support is disabled.
                if (!AppState.isWebdavEnabled()) {
                    return;
                }
                String tabKey = StringUtils.getString(activity, R.string.action_public_files_with_user);
                BaseContact mCnt = hasElement() ? (BaseContact) element : null;
                boolean isUserElement = mCnt != null;
                // myFiles marks the current user's own contact: it picks default mode 7 and lists
                // the own-files section first.
                boolean myFiles = isUserElement && mCnt.getId() == CurrentUser.getId();

                String mCurrentPageKey = getCurrentPageKey();

                // A click from another page opens the public files page with the remembered mode
                // and element; only a click while that page is already current opens the section
                // popup.
                if (pager != null && mCurrentPageKey != null && !mCurrentPageKey.equals("public_files_tab")) {
                    HashMap<String, String> params = new HashMap<>();

                    int mode = userFoldersMode;
                    // A stored mode wins; -1 means no mode was applied yet.
                    if (mode < 0) {
                        // Without a remembered mode: 7 for the own contact (owner id equals
                        // CurrentUser.getId()), 2 for any other.
                        mode = myFiles ? 7 : 2;
                    }

                    // The last shown files owner is preferred so the tab reopens on it; the
                    // screen's element is used otherwise.
                    Element e = publicFilesElement != null ? publicFilesElement : element;
                    String eref = Element.toRef(e);

                    params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                    params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", eref);
                    // The icon is switched and the element remembered before launching, so
                    // launchFragment sees the same mode and element.
                    updateFoldersIcon(mode);
                    publicFilesElement = e;
                    launchFragment(tabKey, params, false);
                    return;
                }

                // The section popup is only offered for contacts.
                if (!isUserElement) {
                    return;
                }

                // Any previous popup is dismissed before a new one is built.
                BaseActivity.dismissPopup(popupWindow);
                popupWindow = null;
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setFillViewport(true);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);

                // Each section view carries its SectionItem as tag. Section types 0 to 5 map to
                // folder modes 2 to 7, and the item's element, when set, is passed along as the
                // element reference. The popup is dismissed after any click, including one on a
                // view without a usable tag.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            Object tag = v.getTag();
                            if (tag != null && tag instanceof SectionItems.SectionItem) {
                                SectionItems.SectionItem si = (SectionItems.SectionItem) tag;
                                int mode = -1;
                                Element e = si.element;
                                switch (si.type) {
                                    case 0:
                                        mode = 2;
                                        break;
                                    case 1:
                                        mode = 3;
                                        break;
                                    case 2:
                                        mode = 4;
                                        break;
                                    case 3:
                                        mode = 5;
                                        break;
                                    case 4:
                                        mode = 6;
                                        break;
                                    case 5:
                                        mode = 7;
                                        break;
                                }
                                if (mode >= 0) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    if (e != null) {
                                        String eref = Element.toRef(e);
                                        params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", eref);
                                    }
                                    updateFoldersIcon(mode);
                                    publicFilesElement = e;
                                    launchFragment(tabKey, params, false);
                                }
                            }
                        }
                        popupWindow.dismiss();
                    }
                };

                // maxWidth tracks the widest measured section so the popup can be sized to fit its
                // longest row.
                int maxWidth = 0;
                int currentSectionWidth;
                int sections = 0;
                // Remembers the element of the contact's parent section, so the current user's
                // parent section is skipped when both refer to the same element.
                Element enan = null;

                SectionItems.SectionItem si;
                // For the own contact the own-files section comes first and is counted, so it is
                // not added a second time at the end.
                if (myFiles) {
                    si = buildSectionItem(5, mCnt);
                    if (si != null) {
                        sections++;
                        currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                        if (currentSectionWidth > 0) {
                            maxWidth = currentSectionWidth;
                        }
                    }
                }

                // Types 0 and 1 return null for the own contact, so those rows only appear for
                // other users.
                si = buildSectionItem(0, mCnt);
                if (si != null) {
                    currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                    if (currentSectionWidth > maxWidth) {
                        maxWidth = currentSectionWidth;
                    }
                }

                si = buildSectionItem(1, mCnt);
                if (si != null) {
                    currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                    if (currentSectionWidth > maxWidth) {
                        maxWidth = currentSectionWidth;
                    }
                }

                si = buildSectionItem(2, mCnt);
                if (si != null) {
                    enan = si.element;
                    currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                    if (currentSectionWidth > maxWidth) {
                        maxWidth = currentSectionWidth;
                    }
                }

                si = buildSectionItem(3, mCnt);
                if (si != null) {
                    // Skips the duplicate parent row described above.
                    if (enan == null || !enan.equals(si.element)) {
                        currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                        if (currentSectionWidth > maxWidth) {
                            maxWidth = currentSectionWidth;
                        }
                    }
                }

                si = buildSectionItem(4, mCnt);
                if (si != null) {
                    currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                    if (currentSectionWidth > maxWidth) {
                        maxWidth = currentSectionWidth;
                    }
                }

                // For other users the own-files section becomes the last entry instead.
                if (sections == 0) {
                    si = buildSectionItem(5, mCnt);
                    if (si != null) {
                        currentSectionWidth = addSectionView(activity, layout, si, clickListener);
                        if (currentSectionWidth > maxWidth) {
                            maxWidth = currentSectionWidth;
                        }
                    }
                }

                // Both the scroll view and its content take the widest row's width.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollView.addView(layout);
                popupWindow = new PopupWindow(activity);
                popupWindow.setContentView(scrollView);
                popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                // A zero width, when no row could be measured, falls back to WRAP_CONTENT.
                popupWindow.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // A focusable popup receives key events such as back, which lets it close before
                // the screen reacts.
                popupWindow.setFocusable(true);
                popupWindow.setClippingEnabled(false);

                // The field only ever holds a popup that is showing; once dismissed it is cleared.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });

                scrollView.forceLayout();

                Rect absRect = new Rect();
                view.getGlobalVisibleRect(absRect);
                // The popup's right edge lines up with the tab's right edge, clamped at the left
                // of the screen. A tab ending at x 1000 with bottom 200 and a 400 px popup places
                // it at (600, 200); a 1200 px popup starts at 0.
                int popupX = absRect.right - maxWidth;
                if (popupX < 0) {
                    popupX = 0;
                }
                int popupY = absRect.bottom;
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, popupX, popupY);
            }
        });
    }

    /**
     * Adds the built row and returns its measured width, so callers can size a container to its
     * widest row. Returns 0 when the layout, the item or the built view is missing.
     */
    public static int addSectionView(Context context, LinearLayout layout, SectionItems.SectionItem si, View.OnClickListener listener) {
        if (layout == null || si == null) {
            return 0;
        }
        View view = SectionItems.buildView(context, si, listener);
        if (view != null) {
            layout.addView(view);
            view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            return view.getMeasuredWidth();
        }
        return 0;
    }


    /**
     * True for flagged elements. It switches the subscribe menu item to service actions and
     * decides, with the service state, whether the more button is visible.
     */
    public boolean isSpecialElement() {
        if (element == null) {
            return false;
        }
        return Element.isFlagged(element);
    }

    /**
     * Decides visibility per menu id; each pair of ids shares one rule and unknown ids are hidden.
     * The per-tab actions follow the active tab, while the tab-switching items defer to the
     * TabEnabledCheck.
     */
    public boolean isMenuItemVisible(int itemId) {
        switch (itemId) {
            // The contact action appears only for another user's contact, and only while the
            // messages or info page is current.
            case 10007:
                if (!hasElement()) {
                    return false;
                }
                if (element != null && element.getId() != CurrentUser.getId()) {
                    return isMessagesTabActive() || isInfoTabActive();
                }
                return false;
            case 10010:
            case 10023:
                return isFeedTabActive();
            case 10011:
            case 10024:
                return isFeedTabActive();
            case 10012:
            case 10025:
                return isForumsTabActive();
            case 10013:
            case 10026:
                return isMarksTabActive();
            case 10014:
            case 10027:
                return isEnabledFor(itemId);
            case 10015:
            case 10028:
                return isEnabledFor(itemId);
            case 10016:
                // Shared files with another user and own files for the own contact are mutually
                // exclusive, and both need publicFilesEnabled.
                return hasElement() && element.getId() != CurrentUser.getId() ? publicFilesEnabled : false;
            case 10017:
                return hasElement() && element.getId() == CurrentUser.getId() ? publicFilesEnabled : false;
            case 10018:
            case 10030:
                return isEnabledFor(itemId);
            case 10019:
            case 10031:
                return isEnabledFor(itemId);
            case 10020:
                // Complaint and block items need another user's contact.
                if (!hasElement()) {
                    return false;
                }
                return element != null && element.getId() != CurrentUser.getId();
            case 10021:
                if (!hasElement()) {
                    return false;
                }
                return element != null && element.getId() != CurrentUser.getId();
            // Always visible; getMenuTitle names it after the active tab.
            case 10022:
            case 10033:
                return true;
            // Shown when BaseActivity.isAccessibleElement accepts the element's id and type.
            case 10029:
                return element != null && BaseActivity.isAccessibleElement(element.getId(), element.getType());
            default:
                return false;
        }
    }


    /**
     * Builds one row of the public files popup, or null when the type does not apply. Types 0 and
     * 1 only apply to a contact other than the current user, types 2 and 3 to an accessible parent
     * of that contact or of the current user, type 4 to the root element and type 5 to the current
     * user. The element set on the item is the one whose files the row opens.
     */
    public static SectionItems.SectionItem buildSectionItem(int type, BaseContact element) {
        String message = "";
        int iconId = 0;
        Element e = element;
        switch (type) {
            case 0:
                if (element != null && element.getId() != CurrentUser.getId()) {
                    message = String.format("Общие файлы с \"%s\"", getElementTitle(element));
                    iconId = 1;
                } else {
                    e = null;
                }
                break;
            case 1:
                if (element != null && element.getId() != CurrentUser.getId()) {
                    message = String.format("Файлы \"%s\"", getElementTitle(element));
                } else {
                    e = null;
                }
                break;
            case 2:
                // The assignment inside the condition makes e the contact's parent, so the row
                // opens the parent's files; when any check fails e is cleared.
                if (element != null && element.getId() != CurrentUser.getId() && (e = element.parent) != null && BaseActivity.isAccessibleElement(e.getId(), e.getType())) {
                    message = String.format("Файлы отдела \"%s\"", e.getName());
                } else {
                    e = null;
                }
                break;
            case 3: {
                BaseContact currentContact = CurrentUser.getCurrent();
                // Same pattern for the current user's parent.
                if (currentContact != null && (e = currentContact.parent) != null && BaseActivity.isAccessibleElement(e.getId(), e.getType())) {
                    message = String.format("Файлы отдела \"%s\"", e.getName());
                } else {
                    e = null;
                }
                break;
            }
            case 4:
                e = ElementKinds.getRootElement();
                if (e != null) {
                    // The label word depends on AccountUtils: the first form is used only when
                    // neither org mode nor community mode is on.
                    String org = !AccountUtils.isOrgMode() && !AccountUtils.isCommunity() ? "организации" : "сообщества";
                    message = String.format("Файлы %s \"%s\"", org, e.getName());
                }
                break;
            case 5:
                e = CurrentUser.getCurrent();
                if (e != null) {
                    message = "Мои файлы";
                }
                break;
            default:
                e = null;
                break;
        }

        // Types that do not apply leave the message empty, which turns into null here.
        if (message.length() == 0) {
            return null;
        }

        // Only type 0 sets iconId, so only that row gets the common-files icon; every other row
        // uses the plain one.
        String s = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;",
                iconId != 0 ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");

        SectionItems.SectionItem item = new SectionItems.SectionItem(message, type, false, s);
        item.element = e;
        return item;
    }


    // Используется для отображения в на вкладке элемента
    public static String buildAppBarImageSpec(boolean importantMarkIsPresented, int remainingTimeMinutes, int flagResId) {
        // %s formats the float through its toString, and the literal f follows, giving
        // scaleXY=0.64f|1.0f.
        StringBuilder builder = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1.0f));
        builder.append(";");
        builder.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55f, 0.9919999f));
        builder.append(";");
        // %% produces a literal percent sign, so the star's offsets read 110% and -12%.
        builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", String.format("vmg_marks_favorite_star%s", importantMarkIsPresented ? "_enabled" : ""), 3.2f, 2.048f));
        final boolean HAS_ALARM = remainingTimeMinutes >= 0;
        final boolean ALARM_EXPIRED = remainingTimeMinutes <= 0;
        if (ALARM_EXPIRED) {
            final String ALARM_RES = HAS_ALARM ? "vmg_clock_color" : "vmg_clock_empty";
            builder.append(";");
            builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", ALARM_RES, 3.0f, 1.92f));
        }
        // Zero and negative flag ids both fall back to the default flag.
        String flagResource = "@drawable;" + (flagResId > 0 ? DateFormatter.getFlagIconName(flagResId, false) : "vmg_tabs_flag");
        builder.append(";");
        builder.append(flagResource + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0f, 2.56f));

        return builder.toString();
    }


    /**
     * Opens the tab named by a localized title. In pager mode the title maps to a page key, the
     * page's parameters are rebuilt from params and the pager jumps there without animation.
     * Otherwise a fragment is found or created under the title plus logTag and swapped into the
     * container by a committed transaction. synchronized keeps calls from different threads from
     * interleaving on the shared state.
     */
    public synchronized void launchFragment(String name, HashMap<String, String> params, boolean storeState) {
        if (element == null) {
            Logger.warn("OERC", logTag + "launchFragment !!!element==null!!!");
            return;
        }

        final boolean IS_USER_ELEMENT = isUserElement(element);
        int ownerId = element.getId();
        int type = element.getType();

        if (pagerMode) {
            String pageKey = null;
            // Titles must equal the resource strings exactly. An unknown title, or the feed title
            // while the feed is disabled, leaves pageKey null and the call returns without change;
            // for non-user elements no messages title is mapped here.
            if (IS_USER_ELEMENT) {
                if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                    pageKey = "messages_tab";
                } else if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                    if (feedEnabled) {
                        pageKey = "feed_tab";
                    }
                } else if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                    pageKey = "public_files_tab";
                } else if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                    pageKey = "marks_tab";
                } else if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                    pageKey = "info_tab";
                }
            } else {
                if (name.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                    if (feedEnabled) {
                        pageKey = "feed_tab";
                    }
                } else if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                    pageKey = "public_files_tab";
                } else if (name.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                    pageKey = "marks_tab";
                } else if (name.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                    pageKey = "info_tab";
                }
            }

            if (pageKey != null) {
                if (pager == null || messageTabs == null) {
                    return;
                }
                Bundle state = new Bundle();
                // Every page gets the element key first; params are copied on top of it.
                BundleUtils.putString(state, "bundle_param_element", Element.buildKey(type, ownerId));
                if (params != null) {
                    for (Map.Entry<String, String> siProvider : params.entrySet()) {
                        BundleUtils.putString(state, siProvider.getKey(), siProvider.getValue());
                    }
                }
                MessageTabs.TabParams tags = createPageState(pageKey, state);
                Element elem = null;
                int mode = 1;
                // For the public files page the folder mode is taken from a non-negative mode in
                // params, then from userFoldersMode, then from a default: 7 for the current user's
                // own contact, 2 for other contacts, while non-user elements keep 1. Example:
                // opening another user's files with no params and no remembered mode gives 2.
                boolean isUserPublicFiles = publicFilesEnabled && pageKey.equals("public_files_tab");
                if (isUserPublicFiles) {
                    Element e = element;
                    int defaultMode = e != null && e.getType() == 2 && e.getId() == CurrentUser.getId() ? 7 : 2;
                    if (IS_USER_ELEMENT) {
                        mode = defaultMode;
                    }
                    int m = BundleUtils.getInt(state, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                    if (m >= 0 || (m = userFoldersMode) >= 0) {
                        mode = m;
                    }
                    String eRef = BundleUtils.getString(state, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                    // A reference is used only when both parsed parts are positive, and
                    // findElement takes them as (second, first). Otherwise the remembered owner,
                    // or the screen's element, is used.
                    Logger.MessageKey id = Element.parseKey(eRef);
                    if (id.first > 0 && id.second > 0) {
                        elem = ElementFactory.findElement(id.second, id.first);
                    }
                    if (elem == null) {
                        elem = publicFilesElement != null ? publicFilesElement : element;
                    }
                    if (tags != null) {
                        tags.userFoldersMode = mode;
                        tags.elementInfo = elem;
                    }
                    // The tab icon and the remembered owner are updated together with the page
                    // parameters.
                    updateFoldersIcon(mode);
                    publicFilesElement = elem;
                } else {
                    // Other pages carry no folder mode or element.
                    elem = null;
                    mode = -1;
                }
                int idx = pageKeys.indexOf(pageKey);
                BaseFragment frag = (BaseFragment) messageTabs.findFragment(idx);
                // A page without a live fragment is registered with the adapter and created. An
                // existing public files fragment is instead updated in place with the new mode,
                // URLs and element.
                if (frag == null) {
                    if (messageTabs != null) {
                        messageTabs.addTab(tags);
                    }
                    frag = (BaseFragment) messageTabs.createFragment(idx);
                } else {
                    if (frag instanceof OtherUserPublicFilesFragment) {
                        ((OtherUserPublicFilesFragment) frag).updateItem(mode, tags.startUrl, tags.currentUrl, tags.topParentUrl, elem);
                    }
                }
                // The same bundle reaches newly created and existing fragments through
                // setPendingState.
                if (frag != null) {
                    frag.setPendingState(state);
                }
                // Clearing suppressPush makes the next onPageSelected skip its history push, so
                // this jump is not recorded; currentPage already holds the target.
                if (storeState) {
                    suppressPush = false;
                    currentPage = idx;
                }
                pager.setCurrentItem(idx, false);
            }
            return;
        }

        try {
            // Without a fragment manager nothing can be shown, so the call logs and stops.
            if ((fragmentManager = resolveFragmentManager()) == null) {
                Logger.warn("OERC", logTag + "launchFragment !!!fragmentManager==null!!!");
                return;
            }

            // Fragments are tagged with the title plus logTag; findMatchingTabKey strips that
            // suffix again when a fragment reports back through its result listener.
            String tag = name + logTag;
            Fragment mCurrentFragment = fragmentManager.findFragmentById(fragmentContainerId);
            boolean hasCurrent = mCurrentFragment != null;

            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            boolean hasMatching = fragment != null;

            // A fragment found by tag is reused; otherwise one is created from the title, and
            // titles matching none of the cases leave it null so nothing is committed.
            if (!hasMatching) {
                if (IS_USER_ELEMENT) {
                    if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        fragment = new MessagesFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        fragment = new ElementFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        fragment = new InfoFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                        fragment = new OtherUserMessagesFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        fragment = new OtherUserMarksFragment2();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        fragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (name.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        fragment = new ElementFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        fragment = new OtherUserPublicFilesFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        fragment = new OtherUserMarksFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        fragment = new ElementInfoFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        fragment = new OneElementMessagesFragment();
                    }
                }
            }

            if (fragment != null) {
                Bundle state = new Bundle();
                BundleUtils.putString(state, "bundle_param_element", Element.buildKey(type, ownerId));
                if (params != null) {
                    for (Map.Entry<String, String> siProvider : params.entrySet()) {
                        BundleUtils.putString(state, siProvider.getKey(), siProvider.getValue());
                    }
                }
                // Reused fragments get new arguments too, with the element key and params.
                fragment.setArguments(state);
            }

            // The result listener lets a fragment switch tabs by name, and the dismiss listener
            // refreshes this controller.
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setResultListener(new BaseFragment.ResultListener() {
                    @Override
                    public void onResult(String tag) {
                        selectTab(tag);
                    }
                });
                ((BaseFragment) fragment).setDismissListener(new BaseFragment.DismissListener() {
                    @Override
                    public void onDismiss() {
                        refresh();
                    }
                });
            }

            if (fragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The current fragment is detached rather than removed, so an earlier tab can
                // later be re-attached by its tag.
                if (hasCurrent) {
                    ft.detach(mCurrentFragment);
                }
                // New fragments are added under their tag; reused ones are re-attached.
                if (!hasMatching) {
                    ft.add(fragmentContainerId, fragment, tag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    ft.attach(fragment);
                }
                // Each switch is recorded on the back stack under the title
                // BaseActivity.breadcrumbTitle builds from the tag and storeState.
                ft.addToBackStack(BaseActivity.breadcrumbTitle(tag, storeState));
                ft.commit();
                // Executed immediately, so findFragmentById and findFragmentByTag see the new
                // fragment on the next call.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown.
            Logger.logException(e);
            Logger.warn("OERC", "launchFragment exception " + e.getMessage());
        }
    }


    /**
     * Returns the label for a menu id, or null when the id does not apply to this element.
     * Contact-only ids give null for other elements, and a null element gives null for every id.
     */
    public String getMenuTitle(int itemId) {
        if (element == null) {
            return null;
        }
        switch (itemId) {
            case 10007:
                if (hasElement()) {
                    // The label flips with isInContacts, matching the add or move dialog that
                    // isMarksAndAllowed opens for the same id.
                    return !((BaseContact) element).isInContacts() ? "Добавить в контакты" : "Удалить из контактов";
                }
                break;
            case 10008:
                if (hasElement()) {
                    return ((BaseContact) element).isInContacts() ? "Удалить из контактов" : null;
                }
                break;
            case 10009:
                if (hasElement()) {
                    return ((BaseContact) element).isInContacts() ? "Добавить в другую группу" : null;
                }
                break;
            case 10010:
            case 10023:
                // Flagged elements toggle a service; other elements toggle a channel subscription,
                // with the wording chosen by ForumsFragment.isListable.
                if (isSpecialElement()) {
                    return ApplicationPermissions.isServiceEnabled(element) ? "Удалить сервис" : "Добавить сервис";
                }
                return ForumsFragment.isListable(element) ? "Подписаться на канал" : "Отписаться от канала";
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (hasElement() && element.getId() != CurrentUser.getId()) {
                    return "Общие файлы с пользователем";
                }
                break;
            case 10017:
                if (hasElement() && element.getId() == CurrentUser.getId()) {
                    return "Мои файлы";
                }
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (hasElement() && element.getId() != CurrentUser.getId()) {
                    return "Пожаловаться";
                }
                break;
            case 10021:
                if (hasElement() && element.getId() != CurrentUser.getId()) {
                    return ContactActions.isBlocked(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;
            case 10022:
            // Names the active tab, checking messages, feed, marks, public files and info in that
            // order; no active tab gives null.
            case 10033: {
                String title = null;
                if (isMessagesTabActive()) {
                    title = "Сообщения";
                } else if (isFeedTabActive()) {
                    title = "Канал";
                } else if (isMarksTabActive()) {
                    title = "Пометки";
                } else if (isPublicFilesTabActive()) {
                    // Public files titles depend on whose files are shown: own contact, another
                    // contact, or an accessible non-contact element.
                    if (hasElement()) {
                        if (element.getId() == CurrentUser.getId()) {
                            title = "Мои файлы";
                        } else {
                            title = "Общие файлы с пользователем";
                        }
                    } else if (element != null && BaseActivity.isAccessibleElement(element.getId(), element.getType())) {
                        // For non-contacts the label depends on whether the element is an
                        // organization and on the account mode.
                        if (ElementKinds.isOrganization(element)) {
                            if (!AccountUtils.isOrgMode() && !AccountUtils.isCommunity()) {
                                return "Файлы организации";
                            }
                            return "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoTabActive()) {
                    title = "Информация";
                }
                return title;
            }
            case 10029:
                // Same label rules as the public files title above, gated on access.
                if (BaseActivity.isAccessibleElement(element.getId(), element.getType())) {
                    if (ElementKinds.isOrganization(element)) {
                        if (!AccountUtils.isCommunity() && !AccountUtils.isOrgMode()) {
                            return "Файлы организации";
                        }
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Filters sync messages down to those concerning this element and refreshes for them. It
     * always returns false, so the message is never reported as consumed, whether or not it
     * matched.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ElementSync.MESSAGE_CHANGED: {
                if (element == null) {
                    return false;
                }
                // When arg1 differs from the element's type, the message object must denote the
                // same element; a matching type is accepted without checking the object.
                if (msg.arg1 != element.getType()) {
                    Object data = msg.obj;
                    if (data == null || !Element.isSame(data, element)) {
                        return false;
                    }
                }
                break;
            }
            case 9:
                if (!isUserElement(element)) {
                    return false;
                }
                break;
            // These codes refresh unconditionally.
            case 56:
            case 99:
            case 192:
            case 64:
            case 65:
            case 67:
                break;
            case 86: {
                Object obj = msg.obj;
                // obj must equal this element, so a null object is ignored.
                if (obj == null || !obj.equals(element)) {
                    return false;
                }
                break;
            }
            case 63:
                if (!isUserElement(element)) {
                    return false;
                }
                break;
            // Codes 113 and 123 refresh any element; user elements also accept 36 and 37, and
            // other elements ELEMENT_UPDATE_CODE and 333, which also update the more button first.
            case 66: {
                boolean handled = msg.arg1 == 113 || msg.arg1 == 123;
                if (!handled) {
                    if (isUserElement(element)) {
                        handled = msg.arg1 == 36 || msg.arg1 == 37;
                    } else {
                        handled = msg.arg1 == ConstantsHelper.ELEMENT_UPDATE_CODE || msg.arg1 == 333;
                        if (handled) {
                            applyMoreButton();
                        }
                    }
                }
                if (!handled) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }

        // Every accepted message ends in one refresh, which still does nothing before
        // setReady(true).
        refresh();

        return false;
    }


    public boolean isSearchOpen() {
        // Open means the search layout is visible.
        return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when back was consumed. A fragment that handles back consumes it
     * first and leaves history untouched. In pager mode one history entry is popped and shown. An
     * empty history, a missing pager, or a null or negative entry return false, so the activity
     * handles back itself.
     */
    public boolean onBackPressed() {
        if (fragmentHandlesBackPressed()) {
            return true;
        }
        // Only pager mode keeps page history.
        if (pagerMode && pageHistory != null) {
            if (pageHistory.size() == 0) {
                return false;
            } else {
                if (pager == null) {
                    return false;
                }
                // Cleared first so the page change caused by the pop is not pushed back onto the
                // history.
                suppressPush = false;
                try {
                    Integer page = pageHistory.pop();
                    if (page != null && page >= 0) {
                        pager.setCurrentItem(page, true);
                        return true;
                    }
                    // A negative entry, such as the -1 recorded before the first page, restores
                    // the flag because no page change follows.
                    suppressPush = true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Drops the newest entry. Stack.pop throws EmptyStackException on an empty history, so callers
     * must know an entry is there.
     */
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }


    /**
     * Stops the timed status refresh, tells the visible messages or feed fragment it is inactive
     * and closes search.
     */
    public void reset() {
        scheduleRefresh(false, 0);
        setActive(false);
        updateSearch(null, false, null, null);
    }

    /**
     * Enables refresh; call it once the views passed in are ready to be drawn.
     */
    public void setReady(boolean ready) { this.ready = ready; }
    /**
     * Resuming and pausing both only refresh, which stays a no-op until setReady(true).
     */
    public void onResume() { refresh();
    }

    /**
     * Switches the public files tab icon between the common and the plain variant: modes 0 and 2
     * use the common icon, every other mode the plain one. The tab is found by position, 2 for
     * contacts and 1 otherwise, one less with the feed off. The mode is stored in userFoldersMode
     * only when that tab's image view exists, and any exception, such as a missing TabLayout or
     * tab, is swallowed.
     */
    public void updateFoldersIcon(int mode) {
        if (!publicFilesEnabled) {
            return;
        }
        try {
            int tabNum = element instanceof BaseContact ? 2 : 1;
            int idx = tabNum;
            // Example: a contact with the feed disabled uses tab 1, a non-contact with the feed
            // disabled tab 0.
            if (!feedEnabled) {
                idx -= 1;
            }
            TabLayout.Tab tab = tabLayout.getTabAt(idx);
            View tabView = tab.getCustomView();
            if (tabView != null) {
                ImageView imageView = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
                if (imageView != null) {
                    boolean common = mode == 0 || mode == 2;
                    userFoldersMode = mode;
                    imageView.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(common ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", "")).getConstantState().newDrawable().mutate());
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void onPause() {
        refresh();
    }

    /**
     * Same steps as reset.
     */
    public void hideAll() {
        scheduleRefresh(false, 0);
        setActive(false);
        updateSearch(null, false, null, null);
    }


    /**
     * Shows the search panel only for a non-empty searchString with searching true; any other
     * input hides it together with the activity overlay. Taps on the panel, on the search field's
     * parent or on the result strip close search by calling this method with nulls. Does nothing
     * once the activity is no longer alive.
     */
    public void updateSearch(String searchString, boolean searching, ArrayList<SearchHelper.Match> matches, SearchHelper.Options options) {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        if (searchField != null && searchLayout != null) {
            // A null or empty search string never opens the panel, whatever searching says.
            boolean activate = searchString != null && searchString.length() != 0 ? searching : false;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSearch(null, false, null, null);
                }
            };
            searchLayout.setOnClickListener(clickListener);
            View banner = (View) searchField.getParent();
            banner.setOnClickListener(clickListener);
            if (activate) {
                if (activity.overlayView != null) {
                    activity.overlayView.setVisibility(View.VISIBLE);
                }
                // SearchHelper marks the matches inside the search field.
                SearchHelper.highlight(searchField, searchString, matches, options);
                if (searchResultLayout != null) {
                    // The result strip is as tall as the activity's tab bar.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getTabHeight());
                    searchResultLayout.setLayoutParams(layoutParams);
                    searchResultLayout.setOnClickListener(clickListener);
                }
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                if (activity.overlayView != null) {
                    activity.overlayView.setVisibility(View.GONE);
                }
                searchLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Performs the action for a menu id and returns true when the id counts as handled, even when
     * a precondition stops the action. Unknown ids, and the complaint and block ids for
     * non-contacts, return false. Actions that switch tabs do nothing when that tab is already
     * active.
     */
    public boolean isMarksAndAllowed(int itemId) {
        if (element == null) {
            return false;
        }

        switch (itemId) {
            case 5:
                return true;
            case 10007:
                // Without authorization, a contact or a live activity the item is consumed without
                // a dialog.
                if (!CurrentUser.isAuthorized()) {
                    return true;
                }
                if (!hasElement()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                // For a contact already in the list the move dialog's action 0 removes it from its
                // group, and action 1 moves it to a chosen group or to a new group. Otherwise the
                // add dialog's action 0 adds it to a chosen or new group. Requests report to the
                // activity's handler.
                if (((BaseContact) element).isInContacts()) {
                    MoveFromContactsDialog.showMoveFromContactsDialog(activity, element.getId(), ((BaseContact) element).parent, ((BaseContact) element).getGroup(), new MoveFromContactsDialog.GroupChosenListener() {
                        @Override
                        public void onGroupChosen(int action, Element.ContactGroup group, String newGroupName) {
                            if (action == 0) {
                                ElementRequests.removeFromGroup(element, ((BaseContact) element).getGroup(), activity.getHandler(), null);
                            } else if (action == 1) {
                                if (group != null) {
                                    ElementRequests.moveToGroup(element, ((BaseContact) element).getGroup(), group, activity.getHandler(), null);
                                } else if (newGroupName != null && newGroupName.length() > 0) {
                                    ElementRequests.moveToNewGroup(element, null, newGroupName, activity.getHandler(), null);
                                }
                            }
                        }
                    });
                } else {
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), ((BaseContact) element).parent, null, new AddToContactsDialog.AddToContactsCallback() {
                        @Override
                        public void onResult(int action, Element.ContactGroup group, String newGroupName) {
                            if (action == 0) {
                                // Authorization is checked again when the dialog returns.
                                if (!CurrentUser.isAuthorized()) {
                                    return;
                                }
                                if (group != null) {
                                    ElementRequests.addToGroup(element, group, activity.getHandler(), null);
                                } else if (newGroupName != null && newGroupName.length() > 0) {
                                    ElementRequests.addToNewGroup(element, newGroupName, activity.getHandler(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            case 10010:
            case 10023: {
                if (element == null) {
                    return true;
                }
                // Each toggle flips the current state: an enabled service is disabled, and a
                // listable channel is subscribed.
                if (isSpecialElement()) {
                    boolean enable = !ApplicationPermissions.isServiceEnabled(element);
                    SubscriptionActions.toggleService(element, activity, enable, null, false);
                } else {
                    boolean subscribe = ForumsFragment.isListable(element);
                    SubscriptionActions.setSubscribed(element, activity, null, subscribe, "Оформление подписки", null, false);
                }
                return true;
            }
            case 10011:
            case 10024: {
                if (!isFeedTabActive()) {
                    return true;
                }
                if (element == null) {
                    return true;
                }
                // enable is the opposite of the current tracking state. Turning tracking on first
                // asks for confirmation, with a don't-ask-again option stored under
                // element_settings and show_complex_scheme_dialog. Once that preference is false,
                // or when turning tracking off, the change applies at once. Only button 2
                // confirms.
                final boolean enable = !ReadTracking.isEnabled(element);
                if (enable && PrefsUtils.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    ru.talvovan.app_288000036641.utils.BaseFragment dialog = new ru.talvovan.app_288000036641.utils.BaseFragment("Канал",
                            "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.",
                            2, -1);
                    dialog.setButtonText(2, "Включить");
                    dialog.setButtonText(-1, "Отменить");
                    dialog.setDontAskAgainEnabled(true);
                    dialog.setPrefsSection("element_settings");
                    dialog.setPrefsKey("show_complex_scheme_dialog");
                    DialogActivity.presentDialog(activity, dialog, new DialogResultListener() {
                        @Override
                        public void onResult(ru.talvovan.app_288000036641.utils.BaseFragment params, int button) {
                            if (button == 2) {
                                ReadTracking.setEnabled(element, enable);
                            }
                        }
                    }, false);
                    return true;
                }
                ReadTracking.setEnabled(element, enable);
                return true;
            }
            case 10012:
            case 10025:
                if (!isFeedTabActive()) {
                    return true;
                }
                if (element == null) {
                    return true;
                }
                // Runs only while the feed page is current.
                FeedMarkRepository.markAllRead(element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksTabActive()) {
                    return true;
                }
                if (element == null) {
                    return true;
                }
                // The folder dialog belongs to the marks page and needs a live activity.
                if (BaseActivity.isAlive(activity)) {
                    activity.showCreateMarksFolderDialog();
                }
                return true;
            case 10014:
            case 10027: {
                if (isMessagesTabActive()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                // The title chosen here must be one launchFragment maps for this element kind.
                int nameId = isUserElement(element) ? R.string.action_messages_with_user : R.string.action_element_messages;
                launchFragment(StringUtils.getString(activity, nameId), null, false);
                return true;
            }
            case 10015:
            case 10028: {
                if (isFeedTabActive()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                int nameId = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
                launchFragment(StringUtils.getString(activity, nameId), null, false);
                return true;
            }
            case 10016:
            case 10017: {
                if (itemId == 10017 && element != null) {
                    element.getId();
                    CurrentUser.getId();
                }
                if (!hasElement()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                BaseActivity a = activity;
                // If the activity already shows public files, nothing is launched.
                if (a instanceof OtherUserActivity && ((OtherUserActivity) a).isPublicFilesFragment()) {
                    return true;
                }
                // Disabled public files still count as handled.
                if (!publicFilesEnabled) {
                    return true;
                }
                String name = StringUtils.getString(activity, R.string.action_public_files_with_user);
                // An empty map makes launchFragment fall back to the remembered or default folder
                // mode.
                launchFragment(name, new HashMap<>(), false);
                return true;
            }
            case 10018:
            case 10030: {
                if (isMarksTabActive()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                int nameId = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
                launchFragment(StringUtils.getString(activity, nameId), null, false);
                return true;
            }
            case 10019:
            case 10031: {
                if (isInfoTabActive()) {
                    return true;
                }
                if (!BaseActivity.isAlive(activity)) {
                    return true;
                }
                int nameId = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
                launchFragment(StringUtils.getString(activity, nameId), null, false);
                return true;
            }
            case 10020:
                if (hasElement()) {
                    // Complaints go through ContactActions for contacts only.
                    ContactActions.complain(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (hasElement()) {
                    final int ownerId = element.getId();
                    int blockState = ContactActions.getBlockState(ownerId);
                    String message = null;
                    boolean block;
                    // Block state 0 asks to block and 1 asks to unblock. Any other state sets no
                    // message, so no dialog appears and nothing changes, though the id still
                    // counts as handled.
                    if (blockState != 0) {
                        if (blockState == 1) {
                            message = "Убрать пользователя из черного списка?";
                            block = false;
                        } else {
                            block = true;
                        }
                    } else {
                        message = "Добавить пользователя в черный список?";
                        block = true;
                    }
                    if (message != null) {
                        final boolean blockUser = block;
                        DialogActivity.presentDialog(activity,
                                new ru.talvovan.app_288000036641.utils.BaseFragment("Пользователь", message, 2, -3),
                                new DialogResultListener() {
                                    @Override
                                    public void onResult(ru.talvovan.app_288000036641.utils.BaseFragment params, int button) {
                                        // Only button 2 applies the change; the captured ownerId
                                        // and blockUser keep the values seen when the dialog
                                        // opened.
                                        if (button == 2) {
                                            ContactActions.setBlocked(ownerId, blockUser);
                                        }
                                    }
                                }, false);
                    }
                    return true;
                }
                return false;
            // Only non-contact elements open their public files here; for contacts the id is
            // consumed without action.
            case 10029:
                if (!hasElement()) {
                    Element current = element;
                    if (current != null) {
                        if (!BaseActivity.isAccessibleElement(current.getId(), element.getType())) {
                            return true;
                        }
                        if (!BaseActivity.isAlive(activity)) {
                            return true;
                        }
                        BaseActivity a = activity;
                        if (a instanceof OneElementActivity && ((OneElementActivity) a).isPublicFilesFragment()) {
                            return true;
                        }
                        launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<>(), false);
                    }
                }
                return true;
            default:
                return false;
        }
    }


    /**
     * Saves the active tab title under a key chosen by other, so user screens and element screens
     * keep separate entries; a tab without a title saves an empty string. The forum position and,
     * in pager mode, the page history are saved only while the current fragment is an
     * ElementFragment.
     */
    public void saveTabState(Bundle b, boolean other) {
        if (b == null) {
            return;
        }
        String activeFragment = currentTabTitle();
        String name = StringUtils.orDefault(activeFragment, "");
        BundleUtils.putString(b, other ? "user_activity" : "one_element_start_fragment", name);
        Fragment current = currentFragment();
        if (current != null && current instanceof ElementFragment) {
            ElementFragment fragment = (ElementFragment) current;
            // The element key comes from the fragment, so it records what the feed actually shows.
            BundleUtils.putString(b, "bundle_param_element", Element.buildKey(fragment.getElementType(), fragment.getOwnerId()));

            BundleUtils.putInt(b, "forum_msg_ser_id", fragment.getForumSerId());
            BundleUtils.putInt(b, "forum_msg_num_id", fragment.getForumNumId());
            BundleUtils.putInt(b, "forum_msg_root_ser_id", fragment.getRootSerId());
            BundleUtils.putInt(b, "forum_msg_root_num_id", fragment.getRootNumId());
            if (pagerMode) {
                BundleUtils.putString(b,
                        other ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG",
                        StringUtils.joinStack(pageHistory));
            }
        }
    }


    /**
     * Forwards the active flag to the visible fragment. On a contact's messages page only a
     * MessagesFragment is told, and the method stops there; otherwise an ElementFragment on the
     * feed page is told.
     */
    public void setActive(boolean active) {
        if (hasElement() && isMessagesTabActive()) {
            Fragment frag = currentFragment();
            if (frag != null && frag instanceof MessagesFragment) {
                ((MessagesFragment) frag).onActiveChanged(active);
            }
            return;
        }
        if (isFeedTabActive()) {
            Fragment frag = currentFragment();
            if (frag != null && frag instanceof ElementFragment) {
                ((ElementFragment) frag).onActiveChanged(active);
            }
        }
    }

    public Fragment currentFragment() {
        return getFragment(true);
    }

    /**
     * In pager mode with an adapter, current true looks up the live fragment for the current item
     * and falls back to createFragment; current false always uses createFragment. Exceptions give
     * null. Without a pager or adapter, the fragment in R.id.oneElementFragmentContent is read
     * from the lazily resolved FragmentManager.
     */
    public Fragment getFragment(boolean current) {
        if (pagerMode) {
            if (pager != null && messageTabs != null) {
                try {
                    BaseFragment res = current ? (BaseFragment) messageTabs.findFragment(pager.getCurrentItem()) : null;
                    return res == null ? (BaseFragment) messageTabs.createFragment(pager.getCurrentItem()) : res;
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        if (fragmentManager == null) {
            fragmentManager = resolveFragmentManager();
        }
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Returns the localized title of the active messages, feed, marks or info tab, or null for any
     * other tab, including public files. The result matches the titles launchFragment accepts, so
     * saveTabState can save it for a later launch.
     */
    public String currentTabTitle() {
        boolean isUser = isUserElement(element);

        if (activity == null)
            return null;

        String name = null;

        if (isMessagesTabActive()) {
            int nameId = isUser ? R.string.action_messages_with_user : R.string.action_element_messages;
            name = StringUtils.getString(activity, nameId);
        } else if (isFeedTabActive()) {
            int forumsId = isUser ? R.string.action_forum_with_user : R.string.action_element_forums;
            name = StringUtils.getString(activity, forumsId);
        } else if (isMarksTabActive()) {
            int marksId = isUser ? R.string.action_marks_with_user : R.string.action_element_marks;
            name = StringUtils.getString(activity, marksId);
        } else if (isInfoTabActive()) {
            int infoId = isUser ? R.string.action_other_user_info : R.string.action_element_info;
            name = StringUtils.getString(activity, infoId);
        }

        return name;
    }



    /**
     * Screen name for the active tab. The dialog name needs a contact; marks, public files or no
     * active tab give null.
     */
    public String getScreenName() {
        if (element == null)
            return null;

        String name = null;

        if (isMessagesTabActive() && hasElement()) {
            name = ScreenNames.forElement(element, "dialog");
        } else if (isFeedTabActive()) {
            name = ScreenNames.forElement(element, "feed");
        } else if (isInfoTabActive()) {
            name = ScreenNames.forElement(element, "info");
        }

        return name;
    }


    /**
     * Maps the pager's current item to its key, or null when the pager or list is missing or the
     * position lies outside the list.
     */
    public String getCurrentPageKey() {
        if (pager == null || pageKeys == null) {
            return null;
        }
        int position = pager.getCurrentItem();
        if (position >= 0 && position < pageKeys.size()) {
            return pageKeys.get(position);
        }
        return null;
    }

    /**
     * Translates a bundle into the MessageTabs.TabParams for one page key; each result carries the
     * element reference as key and the page key as tabName. Feed and public files keys only count
     * while enabled; any other key, a null key or a null element gives null. Missing bundle
     * entries default to empty strings, false or -1, and the public files mode defaults to 1.
     */
    public MessageTabs.TabParams createPageState(String pageKey, Bundle state) {
        if (element == null || pageKey == null) {
            return null;
        }

        String uid = Element.toRef(element);

        boolean isContact = element instanceof BaseContact;

        boolean isMessages = pageKey.equals("messages_tab");
        boolean isForum = feedEnabled ? pageKey.equals("feed_tab") : false;
        boolean isPublicFiles = publicFilesEnabled ? pageKey.equals("public_files_tab") : false;
        boolean isMarks = pageKey.equals("marks_tab");
        boolean isInfo = pageKey.equals("info_tab");
        if (isMessages) {
            MessageTabs.TabParams tabs = new MessageTabs.TabParams();
            tabs.key = uid;
            tabs.searchText = BundleUtils.getString(state, "messages_start_search_string", "");
            tabs.scrollOnStart = BundleUtils.getBoolean(state, "need_to_scroll_type_msg", false);
            String scrollTo = BundleUtils.getString(state, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(state, "bundle_param_from_push", false);
            Logger.MessageKey ref = Element.parseKey(scrollTo);
            // The scroll target is taken when either parsed part is positive; first becomes the
            // ser id and second the num id.
            if (ref.first > 0 || ref.second > 0) {
                tabs.scrollSerId = ref.first;
                tabs.scrollNumId = ref.second;
            }
            tabs.scrollFromMark = BundleUtils.getBoolean(state, "scroll_to_msg_from_mark", false);
            tabs.tabName = "messages_tab";
            tabs.fromPush = fromPush;
            return tabs;
        } else if (isForum) {
            MessageTabs.TabParams tabs = new MessageTabs.TabParams();
            tabs.key = uid;
            tabs.forumSerId = BundleUtils.getInt(state, "forum_msg_ser_id", -1);
            tabs.forumNumId = BundleUtils.getInt(state, "forum_msg_num_id", -1);
            tabs.forumRootSerId = BundleUtils.getInt(state, "forum_msg_root_ser_id", -1);
            tabs.forumRootNumId = BundleUtils.getInt(state, "forum_msg_root_num_id", -1);
            tabs.forumSearch = BundleUtils.getString(state, "forums_start_search_string", "");
            tabs.scrollFromMark = BundleUtils.getBoolean(state, "scroll_to_msg_from_corresponding_mark", false);
            tabs.tabName = "feed_tab";
            boolean fromPush = BundleUtils.getBoolean(state, "bundle_param_from_push", false);
            tabs.fromPush = fromPush;
            return tabs;
        } else if (isMarks) {
            MessageTabs.TabParams tabs = new MessageTabs.TabParams();
            tabs.key = uid;
            tabs.tryOpenReminder = BundleUtils.getString(state, "marks_try_open_reminder", "");
            tabs.searchString = BundleUtils.getString(state, "marks_search_string", "");
            tabs.folderId = BundleUtils.getInt(state, "marks_folder_id", -1);
            tabs.incrementId = BundleUtils.getInt(state, "start_mark_increment_id", -1);
            tabs.serId = BundleUtils.getInt(state, "start_mark_ser_id", -1);
            tabs.numId = BundleUtils.getInt(state, "start_mark_num_id", -1);
            tabs.tabName = "marks_tab";
            boolean fromPush = BundleUtils.getBoolean(state, "bundle_param_from_push", false);
            tabs.fromPush = fromPush;
            return tabs;
        } else if (isInfo) {
            MessageTabs.TabParams tabs = new MessageTabs.TabParams();
            tabs.key = uid;
            tabs.tabName = "info_tab";
            return tabs;
        } else if (isPublicFiles) {
            MessageTabs.TabParams tabs = new MessageTabs.TabParams();
            tabs.key = uid;
            tabs.userFoldersMode = BundleUtils.getInt(state, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            // Only contacts carry an element reference for public files; both parsed parts must be
            // positive and are looked up as (second, first), as in launchFragment.
            if (isContact) {
                String enan = BundleUtils.getString(state, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                Logger.MessageKey id = Element.parseKey(enan);
                Element ele = id != null && id.first > 0 && id.second > 0 ? ElementFactory.findElement(id.second, id.first) : null;
                tabs.elementInfo = ele;
            }
            tabs.startUrl = BundleUtils.getString(state, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            tabs.currentUrl = BundleUtils.getString(state, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            tabs.topParentUrl = BundleUtils.getString(state, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            tabs.tabName = "public_files_tab";
            return tabs;
        }
        return null;
    }

    /**
     * Asks the provider only while nothing is cached; once a manager is returned it is kept for
     * the controller's lifetime.
     */
    public FragmentManager resolveFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null) {
                fragmentManager = fragmentManagerProvider.getFragmentManager();
            }
        }
        return fragmentManager;
    }

    /**
     * Screen rectangle of the open search panel, or null when it is closed.
     */
    public Rect getSearchPanelRect() {
        if (isSearchOpen()) {
            Rect rect = new Rect();
            searchLayout.getGlobalVisibleRect(rect);
            return rect;
        }
        return null;
    }

    /**
     * Only the public files fragment and the two marks fragments can handle back.
     * Any other fragment, or none, gives false.
     */
    public boolean fragmentHandlesBackPressed() {
        BaseFragment frag = (BaseFragment) getFragment(true);
        if (frag == null) {
            return false;
        }
        if (frag instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) frag).handleBackPressed();
        }
        if (frag instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) frag).handleBackPressed();
        }
        if (frag instanceof OtherUserMarksFragment2) {
            return ((OtherUserMarksFragment2) frag).handleBackPressed();
        }
        return false;
    }

    /**
     * Header views set by setHeaderViews. updateHeader runs only when the avatar, status, draft,
     * alarm, typing, title and subtitle views are all set; the container is optional.
     */
    private LinearLayout headerLayout;
    private ImageView avatarView;
    private ImageView statusView;
    private ImageView draftView;
    private ImageView alarmView;
    private ImageView typingView;
    private LinearLayout headerContainer;
    private LinearLayout statsLayout;
    private LinearLayout actionsLayout;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Must be called before refresh can draw the header.
     */
    public void setHeaderViews(LinearLayout headerLayout, ImageView avatarView, ImageView statusView, ImageView draftView, ImageView alarmView, ImageView typingView,
                               LinearLayout headerContainer, LinearLayout statsLayout, LinearLayout actionsLayout, TextView titleView, TextView subtitleView) {
        this.headerLayout = headerLayout;
        this.avatarView = avatarView;
        this.statusView = statusView;
        this.draftView = draftView;
        this.alarmView = alarmView;
        this.typingView = typingView;
        this.headerContainer = headerContainer;
        this.statsLayout = statsLayout;
        this.actionsLayout = actionsLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    /**
     * Builds the tabs. In pager mode the first call creates the MessageTabs adapter, tab
     * listeners, page-change callback and history, then fills the TabLayout from this.tabKeyList.
     * Later calls, such as refresh's feed rebuild, wait for layout, hand the given key list to the
     * adapter, rebuild the tabs and move to initialPage. Outside pager mode it builds a LegacyTabs
     * strip or a TabHost, recording each title in addedTabs in tab order.
     */
    public void setupPager(ArrayList<String> tabKeyList, int initialPage) {
        if (pagerMode) {
            if (pager == null || tabLayout == null) {
                return;
            }
            if (messageTabs == null) {
                // hasElement, both feature flags and the tablet layout flag are fixed when the
                // adapter is created; later feed changes reach it through setFeedEnabled.
                messageTabs = new MessageTabs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                        hasElement(),
                        publicFilesEnabled, feedEnabled,
                        !ElementSync.isTabletLayout(),
                        pageStates, pageKeys);
                pager.setAdapter(messageTabs);
                // Any selection change recolours the tabs.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });
                // History arrives as a string in historyTag. saveTabState writes it with
                // StringUtils.joinStack. A null or empty result starts a new stack.
                pageHistory = StringUtils.parseIntStack(historyTag);
                // A stack that fails to parse or is empty is replaced by a new empty one.
                if (pageHistory == null || pageHistory.size() == 0) {
                    pageHistory = new Stack<>();
                }
                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // A pending push records the page being left. After launchFragment with
                        // storeState or onBackPressed cleared the flag, this selection is not
                        // recorded and the flag is set again.
                        if (suppressPush) {
                            pageHistory.push(currentPage);
                        } else {
                            suppressPush = true;
                        }
                        currentPage = position;
                        // Tabs without a page sit among the pages' tabs: the tab is found by the page's key.
                        tabLayout.selectTab(tabLayout.getTabAt(ElementTabsController.this.tabKeyList.indexOf(pageKeys.get(position))));
                        // The fragment now shown is told it became visible before the tabs are
                        // recoloured.
                        notifyFragmentVisible();
                        updateTabColors();
                    }
                });

                // The offscreen limit is one less than the number of tabs: 5 tabs give 4. A single
                // tab leaves the pager's default, because ViewPager2 accepts only positive limits
                // besides its default.
                int pageCount = pageKeys.size() - 1;
                if (tabKeyList != null) {
                    pageCount = tabKeyList.size() - 1;
                }
                if (pageCount > 0) {
                    pager.setOffscreenPageLimit(pageCount);
                }

                // The first selection after setup will record the page it leaves.
                suppressPush = true;

                // Non-contact screens spread their tabs evenly.
                boolean evenTabs = !hasElement();

                tabLayout.removeAllTabs();

                if (this.tabKeyList != null && this.tabKeyList.size() > 0) {
                    boolean isServEl = false;
                    for (int i = 0; i < this.tabKeyList.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        // isServEl is true for another user's contact; it is re-evaluated on each
                        // pass with the same result.
                        if (element != null && element instanceof BaseContact && element.getId() != CurrentUser.getId()) {
                            isServEl = true;
                        }
                        String key = this.tabKeyList.get(i);
                        // Keys without a page get a disabled tab view and, through setupTabClick,
                        // no click handler.
                        boolean enabled = key == null ? false : pageKeys.contains(key);
                        View tabView = messageTabs.createTabView(key, isServEl, enabled);
                        tab.setCustomView(tabView);
                        setupTabClick(key, tab);
                        tabLayout.addTab(tab);
                    }
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                // The TabLayout takes the height MessageTabs reports for its tab views.
                params.height = messageTabs.tabHeight;
                tabLayout.setLayoutParams(params);

                if (evenTabs) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        // The TabLayout's first child is the strip that holds the tab views; each
                        // gets weight 1 for an even split.
                        LinearLayout tabLayout2 = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) tabLayout2.getLayoutParams();
                        params2.weight = 1.0f;
                        tabLayout2.setLayoutParams(params2);
                    }
                }
            } else {
                // The rebuild is deferred until the activity has been laid out.
                BaseActivity.runWhenLaidOut(activity, new Runnable() {
                    @Override
                    public void run() {
                        messageTabs.setFeedEnabled(feedEnabled);
                        messageTabs.setTabs(tabKeyList);
                        messageTabs.refresh();

                        int pageCount = pageKeys.size() - 1;
                        if (tabKeyList != null) {
                            pageCount = tabKeyList.size() - 1;
                        }
                        if (pageCount > 0) {
                            pager.setOffscreenPageLimit(pageCount);
                        }

                        suppressPush = true;

                        boolean evenTabs = !hasElement();

                        tabLayout.removeAllTabs();

                        if (ElementTabsController.this.tabKeyList != null && ElementTabsController.this.tabKeyList.size() > 0) {
                            boolean isServEl = false;
                            for (int i = 0; i < ElementTabsController.this.tabKeyList.size(); i++) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                if (element != null && element instanceof BaseContact && element.getId() != CurrentUser.getId()) {
                                    isServEl = true;
                                }
                                String key = ElementTabsController.this.tabKeyList.get(i);
                                boolean enabled = false;
                                if (key != null) {
                                    // Here enabled tests the passed key list, which refresh sets
                                    // to pageKeys.
                                    enabled = tabKeyList != null ? tabKeyList.contains(key) : pageKeys.contains(key);
                                }
                                View tabView = messageTabs.createTabView(key, isServEl, enabled);
                                tab.setCustomView(tabView);
                                setupTabClick(key, tab);
                                tabLayout.addTab(tab);
                            }
                        }

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        params.height = messageTabs.tabHeight;
                        tabLayout.setLayoutParams(params);

                        if (evenTabs) {
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                LinearLayout tabLayout2 = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) tabLayout2.getLayoutParams();
                                params2.weight = 1.0f;
                                tabLayout2.setLayoutParams(params2);
                            }
                        }

                        // The adapter applies its state first, then the pager moves to
                        // initialPage, which here is the parameter, not the field.
                        messageTabs.applyState();
                        pager.setCurrentItem(initialPage);
                    }
                });
            }
            return;
        }

        // Non-pager path: the legacy strip inside the scroll container.
        if (legacyTabs) {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.VISIBLE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.VISIBLE);
            }
            tabsController = new LegacyTabs();
            int primaryActive = ResourceUtils.getColor(activity, R.color.colorTabSelected);
            int primaryInactive = ResourceUtils.getColor(activity, R.color.colorPrimary);
            // The strip is keyed by logTag with a suffix, or by a placeholder when logTag is null.
            tabsController.init(StringUtils.orDefault(logTag, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, primaryActive, primaryInactive);
            // Each tab view's tag is its title. Tapping a contact's public files tab while WebDAV
            // is on opens a menu of file sections instead of launching directly; every other tap
            // launches the tab by title.
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    String tabKey = (String) v.getTag();
                    if (tabKey == null) {
                        return;
                    }
                    if (AppState.isWebdavEnabled()) {
                        if (tabKey.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                            BaseContact mCnt = hasElement() ? (BaseContact) element : null;
                            boolean isUserElement = mCnt != null;
                            int ownerId = isUserElement ? mCnt.getId() : -1;
                            boolean myFiles = isUserElement && ownerId == CurrentUser.getId();

                            if (!isUserElement) {
                                return;
                            }

                            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle), v, Gravity.END);
                            popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());

                            Menu popup = popupMenu.getMenu();
                            // Upload, create folder and downloads entries do not belong in this
                            // menu and are hidden.
                            MenuItem item = popup.findItem(R.id.action_webdav_upload_file);
                            if (item != null) {
                                item.setVisible(false);
                            }
                            item = popup.findItem(R.id.action_webdav_create_folder);
                            if (item != null) {
                                item.setVisible(false);
                            }
                            item = popup.findItem(R.id.action_webdav_show_all_downloads);
                            if (item != null) {
                                item.setVisible(false);
                            }
                            // For another user the first entry is titled with that user's name;
                            // for the own contact it keeps the menu's own title.
                            item = popup.findItem(R.id.action_webdav_files_with_user);
                            if (item != null) {
                                if (!myFiles) {
                                    Element owningElement = ElementFactory.findElement(ownerId, 2);
                                    item.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(owningElement)));
                                }
                            }

                            item = popup.findItem(R.id.action_webdav_user_files);
                            if (item != null) {
                                // myFiles is inverted here, so the user files entry is shown only
                                // for another user.
                                myFiles = !myFiles;
                                if (myFiles) {
                                    Element owningElement = ElementFactory.findElement(ownerId, 2);
                                    item.setTitle(String.format("Файлы \"%s\"", getElementTitle(owningElement)));
                                }
                                item.setVisible(myFiles);
                            }
                            item = popup.findItem(R.id.action_webdav_files_of_user_main_section);
                            if (item != null) {
                                boolean visible = false;
                                BaseContact owningContact = (BaseContact) ElementFactory.findElement(ownerId, 2);
                                Element owningElement;
                                // The contact's parent entry needs an existing, accessible parent.
                                boolean hasAccess = owningContact != null && (owningElement = owningContact.parent) != null && BaseActivity.isAccessibleElement(owningElement.getId(), owningElement.getType());
                                if (hasAccess) {
                                    visible = true;
                                    item.setTitle(String.format("Файлы отдела \"%s\"", owningContact.parent.getName()));
                                }
                                item.setVisible(visible);
                            }
                            item = popup.findItem(R.id.action_webdav_files_of_my_user_main_section);
                            if (item != null) {
                                boolean visible = false;
                                BaseContact currentContact = CurrentUser.getCurrent();
                                Element owningElement = currentContact != null ? currentContact.parent : null;
                                boolean hasAccess = owningElement != null && BaseActivity.isAccessibleElement(owningElement.getId(), owningElement.getType());
                                if (hasAccess) {
                                    visible = true;
                                    item.setTitle(String.format("Файлы отдела \"%s\"", owningElement.getName()));
                                }
                                item.setVisible(visible);
                            }
                            item = popup.findItem(R.id.action_webdav_files_of_root_element);
                            if (item != null) {
                                boolean visible = false;
                                Element owningElement = ElementKinds.getRootElement();
                                if (owningElement != null) {
                                    visible = true;
                                    item.setTitle(String.format("Файлы %s \"%s\"", !AccountUtils.isOrgMode() && !AccountUtils.isCommunity() ? "организации" : "сообщества", owningElement.getName()));
                                }
                                item.setVisible(visible);
                            }
                            item = popup.findItem(R.id.action_webdav_files_of_my_user);
                            if (item != null) {
                                boolean visible = false;
                                if (CurrentUser.getCurrent() != null) {
                                    item.setTitle("Мои файлы");
                                    visible = true;
                                }
                                item.setVisible(visible);
                            }

                            ViewUtils.styleMenu(popup, activity);

                            // Only the first two entries act, with modes 2 and 3; the others are
                            // consumed without effect. If public files is already showing, its
                            // fragment is switched in place; otherwise the tab is launched with
                            // the mode.
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item != null) {
                                        int mode;
                                        int itemId = item.getItemId();
                                        if (itemId == R.id.action_webdav_files_with_user) {
                                            mode = 2;
                                        } else if (itemId == R.id.action_webdav_user_files) {
                                            mode = 3;
                                        } else {
                                            mode = -1;
                                        }
                                        if (mode < 0) {
                                            return true;
                                        }
                                        if (isPublicFilesTabActive()) {
                                            BaseFragment fragment = (BaseFragment) currentFragment();
                                            if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                                                ((OtherUserPublicFilesFragment) fragment).updateItem(mode, null, null, null, null);
                                                return true;
                                            }
                                        }
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                        launchFragment(tabKey, params, false);
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();

                            return;
                        }
                    }
                    launchFragment(tabKey, null, false);
                }
            };

            // Builds the view for one LegacyTabs tab: an icon picked by comparing the title with
            // each localized tab name, at full opacity for the current tab and 30% otherwise, plus
            // a hidden count badge the invalidate methods fill later. Returns null for a null
            // title or a dead activity.
            TabViewFactory itemFactory = new TabViewFactory() {
                @Override
                public LinearLayout create(String title, boolean current) {
                    if (title == null) {
                        return null;
                    }
                    final BaseActivity a = activity;
                    if (!BaseActivity.isAlive(a)) {
                        return null;
                    }
                    String iconRef = null;
                    if (title.equals(StringUtils.getString(a, R.string.action_messages_with_user))) {
                        iconRef = "vmg_new_messages";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_forum_with_user))) {
                        iconRef = "vmg_forums_white";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_public_files_with_user))) {
                        iconRef = element instanceof BaseContact ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_marks_with_user))) {
                        iconRef = "vmg_flag_important";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_other_user_info))) {
                        iconRef = "vmg_tabs_info";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_element_messages))) {
                        iconRef = "vmg_new_messages";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_element_forums))) {
                        iconRef = "vmg_forums_white";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_element_public_files))) {
                        iconRef = "vmg_public_files_icon_yellow_for_tab";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_element_marks))) {
                        iconRef = "vmg_flag_important";
                    } else if (title.equals(StringUtils.getString(a, R.string.action_element_info))) {
                        iconRef = "vmg_tabs_info";
                    }

                    // An unmatched title falls back to an empty icon reference; the drawable is
                    // copied and mutated so the tab owns it.
                    Drawable ico = ResourceUtils.loadDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconRef, "")).getConstantState().newDrawable().mutate();

                    int padding = ViewUtils.dpToPx(3.75f, a);
                    View win = BaseActivity.getInflater(a).inflate(R.layout.tab_indicator_with_number, null, false);
                    RelativeLayout tabLayout = (RelativeLayout) win.findViewById(R.id.tabWithNumberLayout);
                    tabLayout.setPadding(0, padding, 0, padding);
                    ImageView imageView = (ImageView)win.findViewById(R.id.tabWithNumberIndicatorImg);
                    ViewUtils.setSize(imageView, (int)(ResourceUtils.getScreenSize().width * 0.5f), (int)(ResourceUtils.getScreenSize().height * 0.5f));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setAlpha(current ? 1.0f : 0.3f);

                    imageView.setImageDrawable(ico);

                    RelativeLayout rl = (RelativeLayout) win.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView countText = (TextView) win.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.applyFont(countText, a);
                    countText.setIncludeFontPadding(false);
                    // The badge text is 17/24 of the configured size: a size of 24 gives 17.
                    ViewUtils.setTextSize(countText, FontSettings.getTextSize() * 17.0f / 24.0f);
                    ViewUtils.applyTextColor(countText, a);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    p.setMargins(0, 0, 0, 0);
                    // The badge sits to the right of the icon, aligned with its top, and starts
                    // hidden.
                    p.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    p.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    rl.setLayoutParams(p);
                    rl.setVisibility(View.GONE);

                    LinearLayout res = new LinearLayout(a);
                    res.addView(win);

                    return res;
                }
            };

            // Tabs are added in a fixed order and mirrored into addedTabs, which keeps tabViewAt's
            // indexes in step with the strip. Info always comes last.
            String title = null;
            if (isUserElement(element)) {
                title = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(title, buttonListener, itemFactory);
                addedTabs.add(title);
                title = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(title, buttonListener, itemFactory);
                addedTabs.add(title);
                if (publicFilesEnabled) {
                    title = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(title, buttonListener, itemFactory);
                    addedTabs.add(title);
                }
                title = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(title, buttonListener, itemFactory);
                addedTabs.add(title);
                title = StringUtils.getString(activity, R.string.action_other_user_info);
            } else {
                title = StringUtils.getString(activity, R.string.action_element_messages);
                // The non-user messages tab is added through addTabWithFlags, unlike every other
                // tab.
                tabsController.addTabWithFlags(title, buttonListener, itemFactory, true, false);
                addedTabs.add(title);
                title = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(title, buttonListener, itemFactory);
                addedTabs.add(title);
                if (publicFilesEnabled) {
                    title = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(title, buttonListener, itemFactory);
                    addedTabs.add(title);
                }
                title = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(title, buttonListener, itemFactory);
                addedTabs.add(title);
                title = StringUtils.getString(activity, R.string.action_element_info);
            }
            tabsController.addTab(title, buttonListener, itemFactory);
            addedTabs.add(title);

            // Widths are computed once all tabs exist, then the first tab is selected.
            tabsController.updateWidths();
            tabsController.selectTabByIndex(0);

        } else {
            // TabHost path: the legacy containers are hidden.
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.GONE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.GONE);
            }
            if (tabHost != null) {
                // TabHost.setup is required before adding tabs when the host is not inside a
                // TabActivity.
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                String indicesStringRes = null;
                if (isUserElement(element)) {
                    indicesStringRes = StringUtils.getString(activity, R.string.action_messages_with_user);
                    addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_new_messages");
                    indicesStringRes = StringUtils.getString(activity, R.string.action_forum_with_user);
                    addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_forums_white");
                    indicesStringRes = StringUtils.getString(activity, R.string.action_marks_with_user);
                    addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_flag_important");
                    indicesStringRes = StringUtils.getString(activity, R.string.action_other_user_info);
                } else {
                    indicesStringRes = StringUtils.getString(activity, R.string.action_element_messages);
                    // The non-user messages tab is added dimmed.
                    addIconTab(indicesStringRes, "@drawable;vmg_empty;vmg_new_messages", false);
                    indicesStringRes = StringUtils.getString(activity, R.string.action_element_forums);
                    addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_forums_white");
                    indicesStringRes = StringUtils.getString(activity, R.string.action_element_marks);
                    addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_flag_important");
                    indicesStringRes = StringUtils.getString(activity, R.string.action_element_info);
                }

                addActiveTab(indicesStringRes, "@drawable;vmg_empty;vmg_tabs_info");

                // Widths are spread once all tabs exist.
                invalidateTabsWidth();


                // Switching tabs launches the tab's fragment by its title, except for the one
                // switch made by selectTab.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        if (!ignoreTabChange) {
                            launchFragment(tabId, null, false);
                        } else {
                            ignoreTabChange = false;
                        }
                    }
                });
            } else {
                Logger.warn("OERC", logTag + "initTabs !!! no tab host !!!");
            }

        }
    }

    /**
     * Redraws the header and the messages, feed, marks and info tabs, then compares the element's
     * feed flag with the cached one. When it changed, feed_tab is removed from or re-inserted into
     * pageKeys at index 1 for contacts and 0 otherwise, and setupPager rebuilds the tabs while
     * keeping the same page where possible.
     */
    public void refresh() {
        if (!ready) {
            return;
        }

        // The element is touched through ElementSync on every refresh, before anything is drawn.
        ElementSync.touch(element);

        updateHeader(badgeContext);

        {
            invalidateMessagesTab();
        }

        {
            invalidateForumsTab();
        }

        {
            prepareTabs();
        }

        invalidateMarksTab();
        invalidateInfoTab();

        // Example: a contact with pages messages_tab, feed_tab, marks_tab on page 2 loses its
        // feed; the list becomes messages_tab, marks_tab and page 1 is still marks. If feed_tab
        // itself was showing, page 0 is used. Re-enabling inserts it at 1 and moves page 1 to 2.
        boolean wasActive = feedEnabled;
        feedEnabled = element.isFeedEnabled();
        if (feedEnabled != wasActive) {
            // The pager is read before pageKeys is edited, so the current key still matches the
            // page.
            int page = pager.getCurrentItem();
            int idx = hasElement() ? 1 : 0;
            String key = pageKeys.get(page);
            boolean current = key != null && key.equals("feed_tab");
            pageKeys.remove("feed_tab");
            if (!feedEnabled) {
                if (!current) {
                    page--;
                } else {
                    page = 0;
                }
            } else {
                pageKeys.add(idx, "feed_tab");
                if (page >= idx) {
                    page++;
                }
            }
            setupPager(pageKeys, page);
        }
    }


    /**
     * Fills the header from the element: avatar, icons through layoutAppBarIcons, title and status
     * subtitle. It also reschedules the timed status refresh and gives the header container the
     * icon width layoutAppBarIcons returns.
     */
    public void updateHeader(Object parent) {
        if (avatarView == null || statusView == null || draftView == null || alarmView == null
                || typingView == null
                || titleView == null || subtitleView == null) {
            return;
        }

        if (element == null) {
            return;
        }

        Drawable ava = Element.getIcon(element);
        avatarView.setImageDrawable(ava);
        avatarView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int iconHeight = avatarView.getMeasuredHeight();
        int iconWidth = avatarView.getMeasuredWidth();

        // Argument order matters. typingView takes the typing slot, statusView the main icon,
        // draftView the draft slot, avatarView the arrow slot and alarmView the alarm slot.
        // avatarView's measured size seeds the minimum size.
        Point ap = layoutAppBarIcons(element, typingView, statusView, draftView, avatarView, alarmView, iconWidth, iconHeight, parent);
        int maxWidth = ap.x;

        String name = getElementTitle(element);
        titleView.setText(name);

        BaseContact.StatusInfo statusInfo = getStatusInfo(element);
        String statusText = statusInfo.text;
        // Runs on every header update; an element without a timed status cancels any pending
        // refresh here.
        scheduleRefresh(isActive(), statusInfo.targetTime);
        subtitleView.setText(statusText);

        if (headerContainer != null) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Only the width comes from the icons; the height matches the parent.
            p.width = maxWidth;
            headerContainer.setLayoutParams(p);
        }
    }

    /**
     * True only for a contact with a timed status; this decides whether scheduleRefresh keeps a
     * refresh posted.
     */
    public boolean isActive() {
        if (element != null && isUserElement(element)) {
            return ((BaseContact) element).hasTimedStatus();
        }
        return false;
    }


    /**
     * Updates the feed tab badge from ApplicationStore. A count of zero or below, or one that
     * formats to an empty string, hides the badge and stops its animation. Otherwise the count is
     * shown: with unread items the badge animation is switched on, without them a static badge in
     * accent colours is shown. While the feed is disabled the method returns at once.
     */
    public void invalidateForumsTab() {
        if (!feedEnabled) {
            return;
        }

        View tab = null;
        if (pagerMode) {
            if (tabLayout != null) {
                int idx = tabKeyList.indexOf("feed_tab");
                TabLayout.Tab t = tabLayout.getTabAt(idx);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else {
            if (tabHost != null) {
                int indicesId = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
                String name = activity.getResources().getString(indicesId);
                tab = tabViewAt(addedTabs.indexOf(name));
            }
        }
        if (tab != null) {
            // Badge views are re-read each time, because setupPager can rebuild the tab views.
            forumBadgeLayout = (RelativeLayout) tab.findViewById(R.id.tabWithNumberRelativeLayout);
            forumBadgeText = (TextView) tab.findViewById(R.id.tabWithNumberCountText);

            if (forumBadge == null) {
                forumBadge = new TabBadge();
            }
            forumBadge.layout = forumBadgeLayout;
            forumBadge.countText = forumBadgeText;
            forumBadge.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
            forumBadge.element = element;

            // Both counts are read with the same true flag; the unread count only selects animated
            // versus static styling.
            int countVal = ApplicationStore.getForumCount(element, true);
            boolean hasUnread = ApplicationStore.getUnreadCount(element, true) > 0;

            boolean doHide = countVal <= 0;
            if (doHide) {
                if (forumBadgeLayout != null) {
                    forumBadgeLayout.setVisibility(View.GONE);
                }
                AnimationManager.updateTarget(AnimationManager.BADGE, forumBadge, false, "oneElementForumsTab", badgeContext);
                if (forumBadgeText != null) {
                    forumBadgeText.setText("");
                }
            } else {
                // StringUtils.formatCount turns the count into badge text; an empty result is
                // handled like zero.
                String countText = StringUtils.formatCount(countVal);
                if (countText.length() == 0) {
                    AnimationManager.updateTarget(AnimationManager.BADGE, forumBadge, false, "oneElementForumsTab", badgeContext);
                    if (forumBadgeLayout != null) {
                        forumBadgeLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (forumBadgeText != null) {
                        forumBadgeText.setText(countText);
                    }
                    if (hasUnread) {
                        AnimationManager.updateTarget(AnimationManager.BADGE, forumBadge, true, "oneElementForumsTab", badgeContext);
                    } else {
                        AnimationManager.updateTarget(AnimationManager.BADGE, forumBadge, false, "oneElementForumsTab", badgeContext);
                        forumBadgeText.setTextColor(BaseActivity.accentTextColor);
                        BackgroundUtils.setBackground(forumBadgeLayout, new Drawables.ColorSpan(BaseActivity.accentBgColor));
                        BaseActivity.styleForumBadge(forumBadgeLayout, forumBadgeText);
                        if (forumBadgeLayout != null) {
                            forumBadgeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            Logger.warn("OERC", "invalidateForumTab !!! no tab host !!!");
        }
    }


    /**
     * Redraws the marks tab icon from buildAppBarImageSpec and shows an animated alarm view while
     * the element has alarms. The alarm count doubles as remainingTimeMinutes: a count of 0 adds
     * the coloured clock layer, a positive count adds none and shows the alarm view instead, and a
     * null element passes -1.
     */
    public void invalidateMarksTab() {
        View tab = null;
        if (pagerMode) {
            if (tabLayout != null) {
                int idx = tabKeyList.indexOf("marks_tab");
                TabLayout.Tab t = tabLayout.getTabAt(idx);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else {
            if (tabHost != null) {
                int indicesId = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
                String name = activity.getResources().getString(indicesId);
                tab = tabViewAt(addedTabs.indexOf(name));
            } else {
                Logger.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
            }
        }
        if (tab == null) {
            return;
        }
        ImageView indIcon = (ImageView) tab.findViewById(R.id.tabWithNumberIndicatorImg);

        if (indIcon == null) {
            return;
        }

        // The star is enabled when the element's key id is among Element.flagKinds.
        boolean isFa = element != null ? Element.flagKinds.contains(element.getKeyId()) : false;
        final float X = 0.64f;
        final float Y = 1f;
        int alarmCount = element == null ? -1 : element.countByKind(Element.COUNTER_ALARMS);
        int iconResId = element == null ? 0 : element.getIconId();
        String ico = buildAppBarImageSpec(isFa, alarmCount, iconResId);
        boolean has_alarm = alarmCount > 0;
        ImageView v = (ImageView)tab.findViewById(R.id.tabWithNumberAlarmImg);
        if (v != null) {
            if (has_alarm) {
                float w = ResourceUtils.getScreenSize().width;
                float h = ResourceUtils.getScreenSize().height;
                ViewGroup.MarginLayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
                // Margins scale with getScreenSize: 400 wide and 400 high give a left margin of 10
                // and a bottom margin of 5.
                p.setMargins((int)(w * 10 / 400f), 0, 0, (int)(h * 5 / 400f));
                v.setLayoutParams(p);
                v.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_clock_color_scale=4.0f"));
                int updateStatus = AnimationManager.updateTarget(AnimationManager.ALARM, v, true, "allMarksAlarmsIcon", activity);
                // The alarm view is shown on any non-negative result from updateTarget.
                if (updateStatus >= 0) {
                    v.setVisibility(View.VISIBLE);
                }

            } else {
                int updateStatus = AnimationManager.updateTarget(AnimationManager.ALARM, v, false, "allMarksAlarmsIcon", activity);
                // On a zero result pivot and rotation are reset before the view is hidden, as in
                // layoutAppBarIcons.
                if (updateStatus == 0) {
                    v.setPivotX(0);
                    v.setPivotY(0);
                    v.setRotation(0);
                }
                v.setVisibility(View.GONE);
            }
        }
        // The width is divided by X, the 0.64 also used as the base layer's width scale in
        // buildAppBarImageSpec: a getScreenSize width of 200 gives 100, then 156. Y leaves the
        // height at half.
        ViewUtils.setSize(indIcon, (int) ((int)(ResourceUtils.getScreenSize().width * 0.5f) / X), (int)((int)(ResourceUtils.getScreenSize().height * 0.5f) / Y));
        indIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        indIcon.setImageDrawable(ResourceUtils.loadDrawable(ico));
    }


    /**
     * Updates the messages badge for user elements from the element's message counter, with the
     * feed badge's hide rules: zero or below, or an empty formatted count, hides it. Any other
     * count animates the badge on.
     */
    public void invalidateMessagesTab() {
        if (!isUserElement(element)) {
            return;
        }

        View tab = null;
        if (pagerMode) {
            if (tabLayout != null) {
                int idx = tabKeyList.indexOf("messages_tab");
                TabLayout.Tab t = tabLayout.getTabAt(idx);
                if (t != null) {
                    tab = t.getCustomView();
                }
            }
        } else {
            if (tabHost != null) {
                int indicesId = R.string.action_messages_with_user;
                String name = activity.getResources().getString(indicesId);
                tab = tabViewAt(addedTabs.indexOf(name));
            } else {
                Logger.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
            }
        }

        if (tab != null) {
            messagesBadgeLayout = (RelativeLayout) tab.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesBadgeText = (TextView) tab.findViewById(R.id.tabWithNumberCountText);

            if (messagesBadge == null) {
                messagesBadge = new TabBadge();
            }
            messagesBadge.layout = messagesBadgeLayout;
            messagesBadge.countText = messagesBadgeText;
            messagesBadge.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            messagesBadge.element = element;

            int count = element.countByKind(Element.COUNTER_MESSAGES);
            if (count <= 0) {
                if (messagesBadgeLayout != null) {
                    messagesBadgeLayout.setVisibility(View.GONE);
                }
                AnimationManager.updateTarget(AnimationManager.BADGE, messagesBadge, false, "oneElementMessagesTab", badgeContext);
                if (messagesBadgeText != null) {
                    messagesBadgeText.setText("");
                }
            } else {
                // The text is set before checking whether formatting produced anything.
                String countStr = StringUtils.formatCount(count);
                if (messagesBadgeText != null) {
                    messagesBadgeText.setText(countStr);
                }
                if (countStr.length() == 0) {
                    AnimationManager.updateTarget(AnimationManager.BADGE, messagesBadge, false, "oneElementMessagesTab", badgeContext);
                    if (messagesBadgeLayout != null) {
                        messagesBadgeLayout.setVisibility(View.GONE);
                    }
                } else {
                    AnimationManager.updateTarget(AnimationManager.BADGE, messagesBadge, true, "oneElementMessagesTab", badgeContext);
                }
            }
        }
    }


    /**
     * The first call styles the more button and makes both views open the element. The flag is set
     * even when the views are missing, so styling is never retried. Every call then shows the
     * button only for a flagged element whose service is enabled.
     */
    public void applyMoreButton() {
        if (!menuBound) {
            if (moreLayout != null && moreText != null) {
                Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (d != null) {
                    // Two mutated copies: the first becomes the background, then the background's
                    // own copy gets a fixed fill colour, leaving the shared resource untouched.
                    d = d.getConstantState().newDrawable().mutate();
                    BackgroundUtils.setBackground(moreText, d);
                    d = moreText.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) d).setColor(Color.parseColor("#00B300"));
                    BackgroundUtils.setBackground(moreText, d);
                }
                int padding = ViewUtils.dpToPx(5.0f, activity);
                ViewUtils.applyFont(moreText, activity);
                moreText.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(moreText, FontSettings.getTextSize());
                moreText.setTypeface(moreText.getTypeface(), Typeface.BOLD);
                // Horizontal padding is four times the vertical: if 5 dp is 15 px, the sides get
                // 60 px and top and bottom 15 px.
                moreText.setPadding(padding * 4, padding, padding * 4, padding);

                moreLayout.setVisibility(View.GONE);
                View.OnClickListener oclForMore = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The element is opened only while the activity is alive.
                        if (BaseActivity.isAlive(activity)) {
                            BaseActivity.openElement(activity, element);
                        }
                    }
                };

                moreText.setOnClickListener(oclForMore);
                moreLayout.setOnClickListener(oclForMore);
            }

            menuBound = true;
        }

        if (moreLayout != null) {
            boolean isVisible = isSpecialElement();
            if (isVisible) {
                isVisible = ApplicationPermissions.isServiceEnabled(element);
            }
            moreLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }
    }


    /**
     * Moves the legacy or TabHost strip to the tab named by a fragment result. Names that already
     * start with the current tab's tag are ignored, and a name matching no tab does nothing. It
     * needs a TabHost even when the legacy strip is in use.
     */
    public void selectTab(String name) {
        if (tabHost != null) {
            String tabId = StringUtils.orDefault(legacyTabs ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag(), "");
            if (name != null && !name.startsWith(tabId)) {
                String idx = findMatchingTabKey(name);
                if (idx.length() > 0) {
                    if (legacyTabs) {
                        if (tabsController != null) {
                            tabsController.selectTabByTag(idx);
                        }
                    } else {
                        // Set before the switch so onTabChanged does not launch the fragment a
                        // second time.
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(idx);
                    }
                }
            }
        } else {
            Logger.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(name, "(null)")));
        }
    }


    /**
     * Finds the added tab whose title equals name, or equals name with a logTag suffix as used in
     * fragment tags; returns an empty string when none matches. Example: with logTag _a, both Info
     * and Info_a match a tab titled Info, while Info_b does not.
     */
    private String findMatchingTabKey(String name) {
        if (name != null && name.length() > 0) {
            for (int i = 0; i < addedTabs.size(); i++) {
                String tabKey = addedTabs.get(i);
                boolean match = name.equals(tabKey);
                if (!match && name.startsWith(tabKey)) {
                    String suffix = name.substring(tabKey.length());
                    match = suffix.equals(logTag);
                }
                if (match) {
                    return tabKey;
                }
            }
        }
        return "";
    }

    /**
     * Returns the tab view at an addedTabs index from whichever strip is in use. On the TabHost
     * path an index of -1 from a failed indexOf yields null, since ViewGroup.getChildAt returns
     * null out of range and anything thrown is caught.
     */
    private View tabViewAt(int idx) {
        if (legacyTabs) {
            LegacyTabs tabs = tabsController;
            if (tabs == null) {
                return null;
            }
            return tabs.getTabView(idx);
        }
        TabHost host = tabHost;
        if (host == null) {
            return null;
        }
        try {
            return host.getTabWidget().getChildAt(idx);
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * For the TabHost strip, turns measured tab widths into layout weights that fill the screen
     * width. If an even split is narrower than the widest tab, widths are scaled in proportion;
     * otherwise every tab gets the even split. Leftover pixels plus count minus one are then
     * handed out, one extra to each of the first tabs. The legacy strip does its own updateWidths.
     */
    public void invalidateTabsWidth() {
        Logger.debug("OERC", ">tabs:elem");
        if (legacyTabs) {
            if (tabsController != null) {
                tabsController.updateWidths();
            } else {
                Logger.warn("OERC", logTag + "invalidateTabsWidth !!! no tabsController !!!");
            }
            return;
        }
        if (tabHost != null) {
            ArrayList<Integer> views = new ArrayList<>();

            int totalWidth = 0;

            int widest = 0;

            int count = tabHost.getTabWidget().getTabCount();
            for (int i = 0; i < count; i++) {
                int currentWidth = 0;
                View v = tabHost.getTabWidget().getChildAt(i);
                if (v != null) {
                    v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentWidth = v.getMeasuredWidth();
                    if (currentWidth > widest) {
                        widest = currentWidth;
                    }
                    totalWidth += currentWidth;
                }
                Logger.debug("OERC", String.format(">tabs:elem %d need %d", i, currentWidth));
                views.add(currentWidth);
            }
            int deviceWidth = getScreenWidth();

            Logger.debug("OERC", String.format(">tabs:elem max -> %d", widest));
            Logger.debug("OERC", String.format(">tabs:elem screen - %d", deviceWidth));
            Logger.debug("OERC", String.format(">tabs:elem total - %d", totalWidth));
            // When the measured total already equals the screen width, the measured widths are
            // used unchanged.
            if (deviceWidth != totalWidth) {
                if (totalWidth > 0) {
                    float avwidth = deviceWidth / (float)count;
                    Logger.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int)(avwidth)));
                    // scale the measured widths when an even split would be narrower than the widest tab
                    final boolean ALL = avwidth < widest;
                    int sw = 0;
                    for (int i = 0; i < count; i++) {
                        float value = views.get(i);
                        // Example: screen 1080, measured 200, 300, 250, 250: total 1000, widest
                        // 300, even split 270 < 300, so widths scale to 216, 324, 270, 270.
                        int result = (int)(ALL ? value * deviceWidth / (float)totalWidth : avwidth);
                        sw += result;
                        views.set(i, result);
                    }
                    // Continuing the example: the sum is 1080, so left is 0 + 3 = 3, one is 0 and
                    // l is 3, and the first three tabs grow by one: 217, 325, 271, 270.
                    int left = deviceWidth - sw + (count - 1);
                    if (left > 0) {
                        int one = (int)(left / (float)count);
                        int l = left - one * count;
                        Logger.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", left, one, l));
                        for (int i = 0; i < count; i++) {
                            int initialWidth = views.get(i) + one;
                            if (l > 0) {
                                initialWidth += 1;
                                l--;
                            }
                            Logger.debug("OERC", String.format(">tabs:elem %d w -> %d", i, initialWidth));
                            views.set(i, initialWidth);
                        }
                    }
                }
            }
            int wmax = 0;
            for (int i = 0; i < count; i++) {
                View view = tabHost.getTabWidget().getChildAt(i);
                if (view != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
                    int value = views.get(i);
                    p.weight = value;
                    wmax += value;
                    Logger.debug("OERC", String.format(">tabs:elem %d w f -> %d", i, value));
                    view.setLayoutParams(p);
                }
            }
            // The weight sum equals the sum of the assigned widths, so each tab gets its share of
            // the widget.
            tabHost.getTabWidget().setWeightSum(wmax);
        } else {
            Logger.warn("OERC", logTag + "invalidateTabsWidth !!! no tab host !!!");
        }
    }


    /**
     * In pager mode the feed tab is active when the current page key is feed_tab; otherwise the
     * feedAvailable callback decides. A disabled feed is never active.
     */
    public boolean isFeedTabActive() {
        if (!feedEnabled) {
            return false;
        }
        if (pagerMode) {
            return pager == null || pageKeys == null ? false : "feed_tab".equals(getCurrentPageKey());
        } else {
            return feedAvailable != null ? feedAvailable.isAvailable() : false;
        }
    }

    /**
     * Always answered by the forumsAvailable callback, in either mode.
     */
    public boolean isForumsTabActive() {
        return forumsAvailable != null ? forumsAvailable.isAvailable() : false;
    }

    public boolean isInfoTabActive() {
        if (pagerMode) {
            return pager == null || pageKeys == null ? false : "info_tab".equals(getCurrentPageKey());
        } else {
            return infoAvailable != null ? infoAvailable.isAvailable() : false;
        }
    }

    public boolean isMarksTabActive() {
        if (pagerMode) {
            return pager == null || pageKeys == null ? false : "marks_tab".equals(getCurrentPageKey());
        } else {
            return marksAvailable != null ? marksAvailable.isAvailable() : false;
        }
    }

    /**
     * In pager mode the messages page only counts for contacts.
     */
    public boolean isMessagesTabActive() {
        if (pagerMode) {
            return pager == null || pageKeys == null || !hasElement() ? false : "messages_tab".equals(getCurrentPageKey());
        } else {
            return messagesAvailable != null ? messagesAvailable.isAvailable() : false;
        }
    }

    /**
     * In pager mode this needs publicFilesEnabled and the public_files_tab page; otherwise it
     * answers from the infoAvailable callback.
     */
    public boolean isPublicFilesTabActive() {
        if (pagerMode) {
            return pager == null || pageKeys == null || !publicFilesEnabled ? false : "public_files_tab".equals(getCurrentPageKey());
        } else {
            return infoAvailable != null ? infoAvailable.isAvailable() : false;
        }
    }


    /**
     * Called on every page selection, so the fragment now shown can react.
     */
    private void notifyFragmentVisible() {
        Fragment fragment = currentFragment();
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBecameVisible();
        }
    }

    private int getScreenWidth() {
        return widthProvider != null ? widthProvider.getWidth() : activity.getScreenSize().x;
    }

    /**
     * Returns the current epoch second in x and, in y, the second when targetTime's second within
     * the minute next comes round, at least one second ahead. Example: at second 1000 (40 within
     * the minute) and targetTime 125 (5 within the minute) the wait is 5 - 40 + 60 = 25, giving
     * (1000, 1026). An equal second waits a full 60; a non-positive target gives (now, now + 1).
     */
    private Point computeRefreshWindow(int targetTime) {
        int position = (int) (System.currentTimeMillis() / 1000L);
        if (targetTime <= 0) {
            return new Point(position, position + 1);
        }
        int current = position % 60;
        int target = targetTime % 60;
        int animTime = target > current ? target - current : target - current + 60;
        return new Point(position, position + 1 + animTime);
    }
}
