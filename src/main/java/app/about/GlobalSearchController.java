/*
 * Coordinates a four-page search screen whose pages search elements, messages, forums and marks,
 * built as a ViewPager2 with a TabLayout, a LegacyTabs strip or a TabHost depending on two flags.
 * The host constructs it with saved state, then calls attachViews, which builds the tabs and opens
 * the initial page. Page changes go through launchFragment or the pager callback, which keep a
 * back-navigation stack of page indexes and a current title that the host reads after a
 * SearchCallback notification. saveState writes the page, query, checkbox string, default element
 * and history into a Bundle, and the constructor takes them back.
 */
package app.about;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import account.AccountUtils;
import app.forum.adapter.SearchPagerAdapter;
import app.forum.adapter.SearchPagerAdapter.SearchPageInfo;
import app.marks.ui.BaseFragment;
import app.marks.ui.GlobalSearchFragment;
import tabs.TabViewFactory;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

/**
 * Construction only stores its arguments, and nothing touches views until attachViews runs, so
 * that call must come before any other public method that reads the pager or tabs.
 */
public class GlobalSearchController implements View.OnClickListener {
    /**
     * Fired through notifyCallback after a page selection or a fragment dismissal, so the host can
     * re-read getCurrentTitle.
     */
    public interface SearchCallback {
        void onSearchChanged();
    }

    /**
     * Optional source for tab sizing; when it is null, screenWidth falls back to the activity's
     * screen width.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Queried by getFragmentManager only until it returns a non-null manager, which is then
     * cached.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * Evaluated once when the class is initialised, so the account kind at that moment fixes the
     * first page's title for the life of the process.
     */
    public static final String defaultTitle = AccountUtils.isEmployee() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";
    private BaseActivity activity;
    private WidthProvider widthProvider;
    private SearchCallback callback;
    private FragmentManagerProvider fragmentManagerProvider;
    private int containerId;
    /**
     * Index 0 to 3 of the page opened first; it is also the only page whose page info receives
     * searchString, via stringForPage.
     */
    private int initialPage;
    private String searchString;
    private String checkboxString;
    /**
     * Handed to every page as a "type:id" string, for example type 2 and id 15 give "2:15".
     */
    public Element defaultElement = null;
    /**
     * Parsed by StringUtils.parseIntStack during setup; saveState writes the live stack back with
     * StringUtils.joinStack.
     */
    public String pageHistoryString = null;

    private TabHost tabHost;
    private LegacyTabs tabsController;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Pages visited before the current one, with the most recent on top; the pager callback pushes
     * to it and navigateBack pops from it.
     */
    private Stack<Integer> pageHistory;
    /**
     * While false, the next page selection is not pushed; navigateBack clears it so that going
     * back does not record the page it leaves.
     */
    private boolean historyArmed;

    private boolean usesTabsController = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    /**
     * One-shot flag that makes the TabHost listener swallow the tab change caused by
     * invalidateTabByFragment instead of relaunching a fragment.
     */
    private boolean suppressTabChange = false;
    private String currentTitle = GlobalSearchController.defaultTitle;
    /**
     * Tab labels in the order the tabs were added; findTabTag matches fragment names against them.
     */
    private ArrayList<String> tabTags = new ArrayList<String>();
    /**
     * Filled lazily by getFragmentManager; callers invoke that method and then read this field
     * directly.
     */
    FragmentManager fragmentManager = null;
    /**
     * Chooses the tab implementation built by setupTabs: the pager when this is true, otherwise
     * LegacyTabs when usesTabsController is true, otherwise the TabHost.
     */
    private boolean usesViewPager = true;
    /**
     * Stays -1 until a page is shown; the pager callback pushes this value as the previous page
     * before replacing it.
     */
    private int currentPage = -1;

    /**
     * searchString and checkboxString must be non-null, because applyInitialState calls length()
     * on both.
     */
    public GlobalSearchController(BaseActivity activity, WidthProvider widthProvider, SearchCallback callback, FragmentManagerProvider fragmentManagerProvider, int containerId, int initialPage, String searchString, String checkboxString, Element defaultElement, String pageHistoryString) {
        this.activity = activity;
        this.widthProvider = widthProvider;
        this.callback = callback;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialPage = initialPage;
        this.searchString = searchString;
        this.checkboxString = checkboxString;
        this.defaultElement = defaultElement;
        this.pageHistoryString = pageHistoryString;
    }

    /**
     * Builds whichever tab implementation the flags select; in pager mode it also restores the
     * history stack and registers the callback that records page changes, so it must run before
     * any page is selected.
     */
    private void setupTabs() {
        if (usesViewPager) {
            if ((viewPager == null) || (tabLayout == null)) return;
            String defaultElementString = "";
            // The char ':' fills the %s slot, so the string takes the "type:id" form that
            // launchFragment also sends.
            if (defaultElement != null) defaultElementString = String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId());
            ArrayList<SearchPageInfo> pageInfos = new ArrayList<SearchPageInfo>();
            // Only the first page gets the checkbox string, and only the initial page gets the
            // query; every page shares the default element string.
            SearchPageInfo info = new SearchPageInfo(stringForPage(0, searchString), checkboxString, defaultElementString, "elements_search");
            pageInfos.add(info);
            info = new SearchPageInfo(stringForPage(1, searchString), "", defaultElementString, "messages_search");
            pageInfos.add(info);
            info = new SearchPageInfo(stringForPage(2, searchString), "", defaultElementString, "forums_search");
            pageInfos.add(info);
            info = new SearchPageInfo(stringForPage(3, searchString), "", defaultElementString, "marks_search");
            pageInfos.add(info);
            // Kept in the same order as pageInfos, so a pager position equals the search type that
            // tagForType and launchFragment use.
            ArrayList<String> pageIds = new ArrayList<String>();
            pageIds.add("elements_search");
            pageIds.add("messages_search");
            pageIds.add("forums_search");
            pageIds.add("marks_search");
            pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, pageIds, pageInfos);
            viewPager.setAdapter(pagerAdapter);
            // With four pages the limit is three, so every page stays created next to the current
            // one and getExistingFragment can find it.
            if (pageInfos.size() > 1) {
                viewPager.setOffscreenPageLimit(pageInfos.size() - 1);
            }
            // The strategy leaves tabs blank; their texts are set from the adapter titles after
            // attach() has created the tabs.
            new TabLayoutMediator(tabLayout, viewPager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int position) {
                        }
                    }
            ).attach();
            // Example: restored stack [0, 2] with initialPage 2 has 2 on top, so nothing is
            // pushed; with initialPage 0, lastIndexOf gives 0, not 1, so 0 is pushed and the stack
            // becomes [0, 2, 0].
            pageHistory = StringUtils.parseIntStack(pageHistoryString);
            // the initial page is pushed unless it is already on top of the restored history
            boolean addnew = (pageHistory == null || pageHistory.size() == 0);
            if (!addnew) {
                addnew = (pageHistory.lastIndexOf(initialPage) != pageHistory.size() - 1);
            } else {
                pageHistory = new Stack<Integer>();
            }
            if (addnew) {
                pageHistory.push(initialPage);
            }
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Records the page being left, not the new one; when disarmed, the push is
                    // skipped once and the flag re-arms for later selections.
                    if (historyArmed) {
                        pageHistory.push(currentPage);
                    } else {
                        historyArmed = true;
                    }
                    currentPage = position;
                    // Routes the new position to the public handler, which updates the title and
                    // notifies the host.
                    GlobalSearchController.this.onPageSelected(position);
                }
            });
            // Armed after registration, so the first selection after setup records the page that
            // was current.
            historyArmed = true;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            tabLayout.setLayoutParams(layoutParams);
            // Runs after the mediator has attached, so there is exactly one tab per adapter page
            // to label.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setText(pagerAdapter.getPageTitle(i));
            }

        } else
            if (usesTabsController) {
                // LegacyTabs path: the strip and its scroller are shown because the next calls
                // draw the tabs into them.
                if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
                if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);
                tabsController = new LegacyTabs();
                int normColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
                int selColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
                tabsController.init("search_tabs", activity, tabsContainer, tabsScroll, 1, selColor, normColor); // slip mended: LegacyTabs.init takes the selected colour before the normal one
                final View.OnClickListener tabViewClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tab view carries its label as its tag, and that label is the
                        // fragment name passed to launchFragment.
                        if (v == null) return;
                        String tag = (String) v.getTag();
                        if (tag == null) return;
                        launchFragment(tag, 0, null, false);
                    }
                };
                TabViewFactory tabContentFactory = new TabViewFactory() {
                    @Override
                    public LinearLayout create(String tag, boolean selected) {
                        // Returns null for a missing tag or a dead activity, so no view is
                        // inflated for a host that is going away.
                        if (tag == null) return null;
                        if (!BaseActivity.isAlive(activity)) return null;
                        String iconString = null;
                        if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                            iconString = "vmg_search_contacts";
                        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                            iconString = "vmg_search_messages";
                        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                            iconString = "vmg_search_forums";
                        } else if (tag.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                            iconString = "vmg_search_marks";
                        }
                        // Unknown tags end with an empty icon name instead of null, so the spec
                        // string is still well formed.
                        iconString = StringUtils.orDefault(iconString, "");
                        String icon = "@drawable;vmg_empty;" + iconString;
                        // mutate() gives this copy its own state, so styling one tab's image does
                        // not change other users of the same drawable.
                        Drawable drawable = ResourceUtils.loadDrawable(icon).getConstantState().newDrawable().mutate();
                        View tabIndicator = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
                        TextView tv = tabIndicator.findViewById(R.id.tabIndicatorText);
                        tv.setVisibility(View.GONE);
                        ImageView imageView = tabIndicator.findViewById(R.id.tabIndicatorImg);
                        ViewUtils.styleImage(imageView, ResourceUtils.getThemeColors().foreground, ResourceUtils.getThemeColors().background);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageDrawable(drawable);
                        // The indicator is wrapped in a fresh LinearLayout because the factory's
                        // contract returns a LinearLayout.
                        LinearLayout tc = new LinearLayout(activity);
                        tc.addView(tabIndicator);
                        return tc;
                    }
                };
                // Checked again here because the label lookups below need a live activity.
                if (!BaseActivity.isAlive(activity)) return;
                String tabText = StringUtils.getString(activity, R.string.action_global_search_elements);
                // Each label serves as both the LegacyTabs tag and the entry in tabTags, which
                // keeps findTabTag and the click handler in agreement.
                tabsController.addTab(tabText, tabViewClickListener, tabContentFactory);
                tabTags.add(tabText);
                tabText = StringUtils.getString(activity, R.string.action_global_search_messages);
                tabsController.addTab(tabText, tabViewClickListener, tabContentFactory);
                tabTags.add(tabText);
                tabText = StringUtils.getString(activity, R.string.action_global_search_forums);
                tabsController.addTab(tabText, tabViewClickListener, tabContentFactory);
                tabTags.add(tabText);
                tabText = StringUtils.getString(activity, R.string.action_global_search_marks);
                tabsController.addTab(tabText, tabViewClickListener, tabContentFactory);
                tabTags.add(tabText);
                tabsController.updateWidths();
                // Selects the first tab after all four are added and the widths are computed.
                tabsController.selectTabByIndex(0);
            } else {
                // TabHost path: the LegacyTabs strip is hidden so the two tab rows never show at
                // once.
                if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
                if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
                if (null != tabHost) {
                    // setup() must precede addTab on a TabHost that is not hosted by a
                    // TabActivity.
                    tabHost.setup();
                    tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
                    addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                    addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                    addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                    addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
                    // Widths are computed only after all four tabs exist, because the sizing reads
                    // every child of the tab widget.
                    invalidateTabsWidth();
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        public void onTabChanged(String name) {
                            // A change caused by invalidateTabByFragment only clears the flag,
                            // which avoids launching the fragment that is already showing.
                            if (!suppressTabChange) {
                                launchFragment(name, 0, null, false);
                            } else {
                                suppressTabChange = false;
                            }
                        }
                    });
                } else {
                    Logger.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
                }
            }
    }

    /**
     * In TabHost mode it turns the measured tab widths into layout weights that fill screenWidth()
     * and gives every tab the tallest height plus 10dp; in LegacyTabs mode it delegates to the
     * controller.
     */
    private void invalidateTabsWidth() {
        Logger.debug("GSRC", ">tabs:gsearch");
        if (usesTabsController) {
            if (null != tabsController) {
                tabsController.updateWidths();
            } else Logger.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
        } else if (null != tabHost) {
            final int ntabs = tabHost.getTabWidget().getTabCount();
            ArrayList<Integer> maxw = new ArrayList<Integer>();
            int maxmax = 0;
            int maxw0 = 0;
            int maxh0 = 0;
            // Measures each tab at wrap size, collecting its width, the widest width, the tallest
            // height and the total width; a missing child counts as 0.
            for (int i = 0; i < ntabs; i++) {
                final View view = tabHost.getTabWidget().getChildAt(i);
                int curw = 0;
                if (null != view) {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) view.getLayoutParams();
                    final int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.measure(wrap, wrap);
                    curw = view.getMeasuredWidth();
                    final int curh = view.getMeasuredHeight();
                    if (curw > maxw0) maxw0 = curw;
                    if (curh > maxh0) maxh0 = curh;
                    maxmax += curw;
                }
                Logger.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, curw));
                maxw.add(curw);
            }
            // Every tab gets the same height, the tallest measured one plus 10dp.
            maxh0 += ViewUtils.dpToPx(10.0F, activity);
            final int stw = screenWidth();
            int sp = stw;
            Logger.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxw0));
            Logger.debug("GSRC", String.format(">tabs:gsearch screen - %d", stw));
            Logger.debug("GSRC", String.format(">tabs:gsearch total - %d", maxmax));
            if (sp != maxmax && maxmax > 0) {
                // widths are scaled to the screen when an even split is too narrow for the widest tab
                int avw = (int) ((float) sp / (float) ntabs);
                Logger.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", avw));
                boolean useorig = (avw < maxw0);
                int total = 0;
                for (int i = 0; i < ntabs; i++) {
                    int curw = maxw.get(i);
                    if (useorig) curw = (int) ((float) curw * (float) stw / (float) maxmax);
                    else curw = avw;
                    total += curw;
                    maxw.set(i, curw);
                }
                // The leftover includes ntabs - 1 extra pixels; in both examples the total equals
                // the screen, so delta is 3, the per-tab share 3/4 rounds to 0, and the first
                // three tabs get one pixel each, giving 81, 121, 97, 104 or 201, 201, 201, 200.
                int delta = stw - total + (ntabs - 1);
                if (delta > 0) {
                    float dsp = (float) delta;
                    avw = (int) (dsp / (float) ntabs);
                    delta = delta - (avw * ntabs);
                    Logger.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", (int) dsp, avw, delta));
                    // The whole share goes to every tab, and the remainder goes one pixel at a
                    // time to the leading tabs.
                    for (int i = 0; i < ntabs; i++) {
                        int curw = maxw.get(i);
                        curw += avw;
                        if (delta > 0) {
                            curw++;
                            delta--;
                        }
                        Logger.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, curw));
                        maxw.set(i, curw);
                    }
                }
            }
            // Widths become weights; when the screen width equals the measured total, or nothing
            // measured, the measured widths are used unchanged.
            int dif = 0;
            for (int i = 0; i < ntabs; i++) {
                final View view = tabHost.getTabWidget().getChildAt(i);
                if (null != view) {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) view.getLayoutParams();
                    int curw = maxw.get(i);
                    layoutParams.weight = curw;
                    dif += curw;
                    Logger.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, curw));
                    layoutParams.height = maxh0;
                    view.setLayoutParams(layoutParams);
                }
            }
            // The weight sum equals the sum of the weights, so each tab takes its weight's share
            // of the row, e.g. 81/403 of it.
            tabHost.getTabWidget().setWeightSum(dif);
        } else
            Logger.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
    }

    /**
     * Adds one TabHost tab whose tag is the label string and whose indicator is an icon-only view;
     * it records the tag in tabTags for findTabTag.
     */
    private void addTab(int labelId, String iconString) {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        if (tabHost != null) {
            String tabName = activity.getString(labelId);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabName);
            // The drawable is mutated for the same reason as in the LegacyTabs factory: styling
            // must not spill into the shared resource.
            Drawable drawable = ResourceUtils.loadDrawable(iconString).getConstantState().newDrawable().mutate();
            View tabIndicator = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
            TextView tv = tabIndicator.findViewById(R.id.tabIndicatorText);
            tv.setVisibility(View.GONE);
            ImageView imageView = tabIndicator.findViewById(R.id.tabIndicatorImg);
            ViewUtils.styleImage(imageView, ResourceUtils.getThemeColors().foreground, ResourceUtils.getThemeColors().background);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageDrawable(drawable);
            tabSpec.setIndicator(tabIndicator);
            // All tabs share the standard tab content frame, because the fragments are placed in
            // containerId by launchFragment rather than by the TabHost.
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            tabTags.add(tabName);
            int ntabs = tabHost.getTabWidget().getTabCount();
            // The tab just added is the last child of the widget, so its background can be set
            // right after addTab.
            View view = tabHost.getTabWidget().getChildAt(ntabs - 1);
            view.setBackgroundResource(R.drawable.search_tab_background);
        } else {
            Logger.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        }
    }

    /**
     * In pager mode it returns the adapter's fragment for the current item, or null when that
     * lookup or the cast fails; otherwise, and when the pager or adapter is missing, it returns
     * whatever occupies containerId.
     */
    private Fragment currentFragment() {
        Fragment fragment = null;
        if (usesViewPager) {
            if ((viewPager != null) && (pagerAdapter != null)) {
                try {
                    return (GlobalSearchFragment) pagerAdapter.getExistingFragment(viewPager.getCurrentItem());
                } catch (Exception e) {
                    return fragment;
                }
            }
        }
        // Ensures the cached manager is loaded before the field is read.
        getFragmentManager();
        if (fragmentManager != null) fragment = fragmentManager.findFragmentById(containerId);
        return fragment;
    }

    /**
     * Inverse of typeForTag for 0 to 3; any other type, including negatives, maps to the elements
     * tag.
     */
    public static String tagForType(int type) {
        switch (type) {
            case 1:
                return "messages_search";
            case 2:
                return "forums_search";
            case 3:
                return "marks_search";
            default:
                return "elements_search";
        }
    }

    /**
     * Returns -1 for null or an unknown tag, and -10 for a tag that has no page in this
     * controller.
     */
    public static int typeForTag(String tag) {
        if (null != tag) {
            switch (tag) {
                case "elements_search":
                    return 0;
                case "messages_search":
                    return 1;
                case "forums_search":
                    return 2;
                case "marks_search":
                    return 3;
                case "services_search":
                    return -10;
            }
        }
        return -1;
    }

    /**
     * Example: with initialPage 1, page 1 gets the query and pages 0, 2 and 3 get "".
     */
    private String stringForPage(int page, String searchString) {
        return (page == initialPage) ? searchString : "";
    }

    /**
     * Matching is exact; an empty, null or unknown name yields "", which callers treat as no tab
     * to select.
     */
    private String findTabTag(String fragmentTag) {
        if (fragmentTag != null && fragmentTag.length() > 0) {
            for (int i = 0; i < tabTags.size(); i++) {
                String tag = tabTags.get(i);
                if (fragmentTag.equals(tag)) return tag;
            }
        }
        return "";
    }

    /**
     * The argument map is used only in the fragment-container path; the pager pages already
     * received the query through their page infos in setupTabs.
     */
    private void applyInitialState() {
        setupTabs();
        HashMap<String, String> arguments = new HashMap<String, String>();
        if (searchString.length() > 0) {
            arguments.put("search_fragment_search_string", searchString);
        }
        if (checkboxString.length() > 0) {
            arguments.put("search_fragment_checkbox_string", checkboxString);
        }
        if (usesViewPager) {
            // currentPage is set first, so if the selection callback fires, the page it records is
            // the initial page rather than -1.
            currentPage = initialPage;
            viewPager.setCurrentItem(initialPage, true);
        } else {
            // The tag is the page's label, the same string launchFragment compares against to find
            // the search type.
            String tag = titleForPage(initialPage);
            launchFragment(tag, 0, arguments, true);
        }
    }

    /**
     * All views are stored before applyInitialState because setupTabs returns early in pager mode
     * when the pager or the TabLayout is null.
     */
    public void attachViews(final TabHost host, final LinearLayout container, final HorizontalScrollView scroll, final TabLayout tabs, final ViewPager2 pager) {
        tabHost = host;
        tabsContainer = container;
        tabsScroll = scroll;
        tabLayout = tabs;
        viewPager = pager;
        applyInitialState();
    }

    /**
     * Positions outside 0 to 3 keep the previous title, yet the host is still notified.
     */
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                currentTitle = defaultTitle;
                break;
            case 1:
                currentTitle = "В переписках";
                break;
            case 2:
                currentTitle = "В каналах";
                break;
            case 3:
                currentTitle = "В пометках";
                break;
        }
        notifyCallback();
    }

    /**
     * In pager mode it only updates the title, and it does not notify the host; in tab modes it
     * first brings the tab row in line with the fragment that is now showing.
     */
    public void invalidateTabByFragment(String fragmentTabName) {
        if (usesViewPager) {
            if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = defaultTitle;
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
            return;
        }
        if (null != tabHost) {
            String currentTabTag = StringUtils.orDefault((usesTabsController ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag()), "");
            // Reselection is skipped when the name starts with the current tab's tag, so a
            // fragment that is already showing does not trigger a tab change.
            if (fragmentTabName != null && !fragmentTabName.startsWith(currentTabTag)) {
                String tabTag = findTabTag(fragmentTabName);
                if (tabTag.length() > 0) {
                    if (usesTabsController) {
                        if (tabsController != null) tabsController.selectTabByTag(tabTag);
                    } else {
                        // Set before the switch so the TabHost listener ignores the change it is
                        // about to receive.
                        suppressTabChange = true;
                        tabHost.setCurrentTabByTag(tabTag);
                    }
                }
            }
            if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = defaultTitle;
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            } else if (fragmentTabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
        } else Logger.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(fragmentTabName, "(null)")));
    }

    /**
     * Maps the label to a search type 0 to 3, or -1, and shows that page: in pager mode it hands
     * arguments to the page fragment and scrolls to it; otherwise it swaps fragments in
     * containerId through a back-stacked transaction.
     */
    public synchronized void launchFragment(String name, int topTitleId, HashMap<String, String> attributes, boolean addToBackStack) {
        int searchType = -1;
        if (name.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
            searchType = 0;
        } else if (name.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
            searchType = 1;
        } else if (name.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
            searchType = 2;
        } else if (name.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
            searchType = 3;
        }
        if (usesViewPager) {
            if ((viewPager != null) && (pagerAdapter != null)) {
                // A name that matches none of the four labels leaves the pager unchanged.
                if (searchType >= 0) {
                    Bundle arguments = new Bundle();
                    BundleUtils.putInt(arguments, "search_fragment_type", searchType);
                    if (defaultElement != null) {
                        BundleUtils.putString(arguments, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
                    }
                    if (null != attributes) {
                        Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> attribute = it.next();
                            // Caller attributes are written after the type and default element, so
                            // a caller key with the same name replaces them.
                            BundleUtils.putString(arguments, attribute.getKey(), attribute.getValue());
                        }
                    }
                    // The existing page fragment is reused when there is one; the new state is set
                    // as pending, not as arguments, because a live fragment cannot take new
                    // arguments.
                    BaseFragment baseFragment = (BaseFragment)pagerAdapter.getExistingFragment(searchType);
                    if (baseFragment == null) baseFragment = (BaseFragment)pagerAdapter.createFragment(searchType);
                    if (baseFragment != null) baseFragment.setPendingState(arguments);
                    // Jumps without animation; the pager callback still records the history entry.
                    viewPager.setCurrentItem(searchType, false);
                    invalidateTabByFragment(name);
                }
            }
        } else
            try {
                FragmentTransaction fragmentTransaction = null;
                Fragment prevFragment = null;
                getFragmentManager();
                // The fragment currently in the container is detached later, so switching tabs
                // keeps it in the manager for reuse by its tag.
                prevFragment = fragmentManager.findFragmentById(containerId);
                boolean removePrevFragment = (prevFragment != null);
                Fragment fragment = fragmentManager.findFragmentByTag(name);
                boolean preFragmentExists = (fragment != null);
                if (!preFragmentExists) {
                    // A new GlobalSearchFragment is made only for a known type, so an unknown name
                    // with no existing fragment leaves fragment null and commits nothing.
                    if (searchType == 0 ||
                            searchType == 1 ||
                            searchType == 2 ||
                            searchType == 3) {
                        fragment = new GlobalSearchFragment();
                    }
                }
                if (null != fragment) {
                    // The listeners route results back to invalidateTabByFragment and dismissals
                    // to the host, each only while the activity is alive.
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).setResultListener(new BaseFragment.ResultListener() {
                            @Override
                            public void onResult(String fragmentId) {
                                if (BaseActivity.isAlive(activity)) invalidateTabByFragment(fragmentId);
                            }
                        });
                        ((BaseFragment) fragment).setDismissListener(new BaseFragment.DismissListener() {
                            @Override
                            public void onDismiss() {
                                if (BaseActivity.isAlive(activity)) notifyCallback();
                            }
                        });
                    }

                    Bundle arguments = new Bundle();
                    BundleUtils.putInt(arguments, "search_fragment_type", searchType);
                    if (defaultElement != null) {
                        BundleUtils.putString(arguments, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
                    }

                    if (null != attributes) {
                        Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> attribute = it.next();
                            BundleUtils.putString(arguments, attribute.getKey(), attribute.getValue());
                        }
                    }
                    fragment.setArguments(arguments);
                }
                if (null != fragment) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    if (removePrevFragment) fragmentTransaction.detach(prevFragment);
                    // A new fragment is added under its name as tag, which lets findFragmentByTag
                    // find it on later launches; an existing one is only re-attached.
                    if (!preFragmentExists) {
                        fragmentTransaction.add(containerId, fragment, name);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else
                        fragmentTransaction.attach(fragment);
                    // Every launch makes a back-stack entry, whose name comes from
                    // BaseActivity.breadcrumbTitle and depends on addToBackStack.
                    fragmentTransaction.addToBackStack(BaseActivity.breadcrumbTitle(name, addToBackStack));
                    fragmentTransaction.commit();
                    // Runs the transaction at once, so currentFragment and currentPageIndex see
                    // the new fragment as soon as this returns.
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception ex) {
                // Any failure in the transaction is logged, and the screen keeps its previous
                // fragment.
                Logger.logException(ex);
                Logger.warn("GSA", "launchFragment exception " + ex.getMessage());
            }
    }

    public void notifyCallback() {
        // The field is read once into a local so the null check and the call see the same
        // reference.
        SearchCallback localCallback = callback;
        if (localCallback != null) localCallback.onSearchChanged();
    }

    @Override
    public void onClick(View v) {}

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so callers must know an entry
     * exists.
     */
    public void popHistory() {
        if (pageHistory  == null) return;
        pageHistory.pop();
    }

    /**
     * Returns true only when it moves the pager to an earlier page; false tells the host that this
     * controller did not consume the back action.
     */
    public boolean navigateBack() {
        if (!usesViewPager) return false;
        if (pageHistory == null || pageHistory.size() == 0) {
            return false;
        }
        if (viewPager == null) {
            return false;
        }
        // the page change triggered here must not be pushed back onto the history
        historyArmed = false;
        try {
            Integer page = pageHistory.pop();
            // Entries equal to the current page are discarded. Example: stack [0, 1, 1] on page 1
            // pops 1, 1 and then 0, and moves to page 0; stack [1] on page 1 empties and returns
            // false.
            while (page != null && page == viewPager.getCurrentItem() && pageHistory.size() > 0) {
                page = pageHistory.pop();
            }
            if (page != null && page != viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(page, true);
                return true;
            }
            // No page change happened, so recording is re-armed here rather than in the callback.
            historyArmed = true;
        } catch (Exception e) {
        }
        return false;
    }

    public void onConfigurationChanged(Configuration config) {
        // Only the tab widths depend on the configuration; the pages themselves are left as they
        // are.
        invalidateTabsWidth();
    }

    /**
     * The checkbox string comes from the live fragment when there is one, with the stored value as
     * fallback, and the history is written as one joined string.
     */
    public void saveState(Bundle bundle) {
        if (bundle == null) return;
        BundleUtils.putInt(bundle, "global_search_type", currentPageIndex());
        BundleUtils.putString(bundle, "global_search_string", currentSearchString());
        BundleUtils.putString(bundle, "global_checkbox_string", resolveCheckboxString(checkboxString));
        if (defaultElement != null) {
            BundleUtils.putString(bundle, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toRef(defaultElement));
        }
        BundleUtils.putString(bundle, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.joinStack(pageHistory));
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * A provider, when given, takes precedence, so tab sizing can follow a container narrower than
     * the screen.
     */
    public int screenWidth() {
        if (widthProvider != null) return widthProvider.getWidth();
        return activity.getScreenSize().x;
    }

    /**
     * Returns the fallback when no search fragment is current, for example before the pager has
     * created its pages.
     */
    public String resolveCheckboxString(String fallback) {
        Fragment current = currentFragment();
        if (current != null && current instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)current).getCheckboxString(fallback);
        }
        return fallback;
    }

    public String currentFragmentName() {
        return BaseFragment.describeFragment(currentFragment());
    }

    /**
     * Returns "" rather than null when no search fragment is current, so saveState always writes a
     * string.
     */
    public String currentSearchString() {
        Fragment current = currentFragment();
        if (current != null && current instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)current).getSearchText();
        }
        return "";
    }

    /**
     * In pager mode it returns the current item, or 0 without a pager; otherwise it returns the
     * type of the fragment in containerId, or -1 when there is none or it is not a search
     * fragment.
     */
    public int currentPageIndex() {
        if (usesViewPager) return (viewPager != null) ? viewPager.getCurrentItem() : 0;
        int index = -1;
        getFragmentManager();
        if (fragmentManager == null) return index;
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        if (fragment == null) return index;
        if (fragment instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)fragment).searchType;
        }
        return index;
    }

    /**
     * Any index other than 1, 2 or 3 maps to the elements label, mirroring the default in
     * tagForType.
     */
    public String titleForPage(int index) {
        return activity.getString(index == 1 ? R.string.action_global_search_messages : index == 2 ? R.string.action_global_search_forums : index == 3 ? R.string.action_global_search_marks : R.string.action_global_search_elements);
    }

    /**
     * Once a manager is cached, it is kept, and the provider is not asked again.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null) fragmentManager = fragmentManagerProvider.getFragmentManager();
        return fragmentManager;
    }
}
