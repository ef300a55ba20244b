/*
 * Shows the global search screen: onCreate reads the search parameters from the launching intent,
 * builds a GlobalSearchController with three callbacks, and hands it the tab layout and the
 * vertical pager. The callbacks supply the screen width, re-run invalidateActionBar whenever the
 * search changes, and return a support fragment manager that is cached after the first request.
 * invalidateActionBar replaces the default header with a custom one only once, then on every call
 * sets the subtitle from the controller's current title. Back presses, configuration changes,
 * state saving and page reloads are handed to the controller when it exists.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.about.FontSettings;
import app.about.GlobalSearchController;

import app.ui.Logger;

import java.util.HashMap;

import app.ui.ScreenNames;
import app.ui.ViewUtils;
import app.ui.BundleUtils;
import app.ui.ResourceUtils;

import contacts.Element;
import contacts.ElementFactory;

import ru.talvovan.app_288000036641.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener
{
    public static String getScreenId()
    {
        return "main:globalsearch";
    }

    @Override
    public String getScreenName()
    {
        return getScreenId();
    }

    /**
     * Created in onCreate and null before it, so every other method checks it before use.
     */
    private GlobalSearchController representationController;

    FragmentManager fragmentManager=null;

    /**
     * Set only when the custom header is inflated; while it is null, invalidateActionBar skips the
     * subtitle update.
     */
    private android.widget.TextView areaNameView=null;

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        // The header is built at most once, but the flag is set only when all three action bar
        // views exist, so a call made while one is null is retried on the next invalidation.
        if(!isActionBarInitialized())
        {
            if (actionBarView != null && actionBarContainer != null && actionBarRoot != null) {
                actionBarView.setVisibility(View.GONE);//спрячем дефолтную шапку
                actionBarContainer.removeAllViews();//уберем все что было в шапке

                View customActionBar = BaseActivity.getInflater(this).inflate(R.layout.global_search_action_bar_layout, null);
                android.widget.ImageButton backBtn = (android.widget.ImageButton) customActionBar.findViewById(R.id.globalSearchAppBarBackBtn);
                backBtn.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
                // The back button stays hidden; back navigation goes through onBackPressed
                // instead.
                backBtn.setVisibility(View.GONE);

                android.widget.TextView tv = (android.widget.TextView) customActionBar.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.applyBaseStyle(tv);
                ViewUtils.setFont(tv, FontSettings.getTitleFont());
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setText("Поиск");

                areaNameView = (android.widget.TextView) customActionBar.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.applyBaseStyle(areaNameView);
                ViewUtils.setFont(areaNameView, FontSettings.getSubtitleFont());

                int padLeft = ViewUtils.dpToPx(5.0F, this);
                int padRight = ViewUtils.dpToPx(5.0F, this);

                // The root gets 5 dp on both sides, while the container gets 5 dp only on the
                // left.
                actionBarRoot.setPadding(padLeft, 0, padRight, 0);

                actionBarContainer.addView(customActionBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padLeft, 0, 0, 0);

                setActionBarInitialized(true);
            }
        }

        if(areaNameView!=null) {
            // Falls back to an empty subtitle when the controller is missing, so stale text from
            // an earlier call is cleared.
            String pageTitle="";
            if(representationController!=null)
            {
                pageTitle=representationController.getCurrentTitle();
            }
            else
            {
                Logger.warn("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }

            areaNameView.setText(pageTitle);
        }

        // Runs on every call, even when the header could not be built yet.
        refreshActionBar();
    }

    @Override
    public String getScreenTitle() {
        return ScreenNames.getGlobalSearch();
    }

    private String checkboxString = "";

    private String pageHistory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_pager);

        String searchString = "";
        // Stays -1 when there is no intent; the same value is the default when the extra is
        // absent.
        int searchType=-1;
        Element defaultElement = null;
        Intent callingIntent = getIntent();
        checkboxString = "";
        pageHistory = "";

        HashMap<Integer, Boolean> pageAddFragmentToStack=new HashMap<Integer,Boolean>();
        if (callingIntent != null) {
            searchType = BundleUtils.getInt(callingIntent, "global_search_type", -1);
            searchString = BundleUtils.getString(callingIntent, "global_search_string", "");
            checkboxString = BundleUtils.getString(callingIntent, "global_checkbox_string", "");
            Logger.MessageKey defaultElementKey = Element.parseKey(BundleUtils.getString(callingIntent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));
            // The default element is resolved only for a valid key, so an absent or empty extra
            // leaves it null.
            if (Element.isValidKey(defaultElementKey)) {
                defaultElement = ElementFactory.getElement(defaultElementKey.second, defaultElementKey.first);
            }

            pageHistory = BundleUtils.getString(callingIntent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        viewPager = null;

        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.globalSearchTabLayout);

        viewPager = (ViewPager2) this.findViewById(R.id.globalSearchViewPager);
        // VerticalViewPager.apply is called right after lookup, before the controller receives the
        // pager.
        VerticalViewPager.apply(viewPager);

        // The last five arguments come from the intent, or are the defaults set above when there
        // is no intent.
        representationController = new GlobalSearchController(this,
                new GlobalSearchController.WidthProvider()
                {
                    @Override
                    public int getWidth()
                    {
                        return getScreenSize().x;
                    }
                },
                new GlobalSearchController.SearchCallback()
                {
                    @Override
                    public void onSearchChanged()
                    {
                        // Each search change re-runs invalidateActionBar, which is what keeps the
                        // subtitle in step with the controller's current title.
                        invalidateActionBar();
                    }
                },
                new GlobalSearchController.FragmentManagerProvider()
                {
                    @Override
                    public FragmentManager getFragmentManager()
                    {
                        // Fetched lazily on the first request and then reused from the field.
                        if(fragmentManager==null)
                        {
                            fragmentManager=getSupportFragmentManager();
                        }
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent, searchType, searchString, checkboxString, defaultElement, pageHistory
        );

        // Only the tab layout and pager are supplied; the first three view slots are passed as
        // null.
        representationController.attachViews(null, null, null, tabLayout, viewPager);
    }

    @Override
    public void reloadPage()
    {
        if(viewPager==null)
            return;

        // The pager is moved one page back and then returned, both without animation, so the
        // current page is selected again.
        int curPosition = viewPager.getCurrentItem();

        // For example, position 3 goes to 2 and back to 3, while position 0 is clamped to 0, so
        // both moves stay on page 0.
        int newPosition = curPosition - 1;
        if (newPosition < 0) {
            newPosition = 0;
        }

        viewPager.setCurrentItem(newPosition, false);
        viewPager.setCurrentItem(curPosition, false);

        // popHistory is called twice only when the two moves really changed the page, so nothing
        // is popped at position 0.
        if (representationController != null && newPosition != curPosition) {
            representationController.popHistory();
            representationController.popHistory();
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {

        // Nothing is saved without a bundle or before the controller exists.
        if (savedInstanceState == null)
            return;

        try {
            if (representationController == null) {
                return;
            }

            representationController.saveState(savedInstanceState);

        } catch (Exception ex) {

        }

    }

    @Override
    public void onBackPressed()
    {
        if(representationController!=null)
        {
            // Default back handling, such as finishing the screen, runs only when navigateBack
            // returns false or when there is no controller.
            if(!representationController.navigateBack())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public String getDebugTag()
    {
        // Without a controller the tag reads "GlobalSearchActivity>no_info".
        return String.format("GlobalSearchActivity>%s", representationController != null ? representationController.currentFragmentName() : "no_info");
    }

    /**
     * Assigned in onCreate; reloadPage does nothing while it is still null.
     */
    private ViewPager2 viewPager=null;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(representationController!=null)
        {
            // The configuration change is passed on only after the base class has handled it.
            representationController.onConfigurationChanged(newConfig);
        }
        else
        {
            Logger.warn("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }
}
