/*
 * Shows one home tab that displays either a web page through AppUrlController or a local links
 * panel with a logo through LinksController. refreshContent picks the source in a fixed order:
 * first the home application chosen in settings, then brand info while the Logger session is
 * active, then ConfigReader. It sets which layout is visible, loads the URL and records the result
 * in appUrlMode. That flag then decides whether back presses, activity results, messages and log
 * sending go to the web controller. initViews must create both controllers before refreshContent
 * runs, because refreshContent calls loadUrl without a null check.
 */
package app.marks.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.LinksController;
import app.about.SettingsPresenter;

import app.ui.AuthTokenStore;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.ConfigReader;

import apps.ApplicationData;
import contacts.Element;
import contacts.ElementFactory;
import app.ui.Logger;
import util.StringUtils;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {
    private String tabName;
    private LinearLayout linksLayout;
    private LinearLayout appUrlLayout;
    private LinksController linksController;
    private AppUrlController appUrlController;
    /**
     * True only when refreshContent last chose the web page; every routing method checks it before
     * touching appUrlController.
     */
    private boolean appUrlMode = false;
    /**
     * URL from the previous refresh, starting as "", so the first non-empty URL always differs
     * from it and forces a reload.
     */
    private String lastAppUrl = "";

    /**
     * refreshContent clears this and pendingTask and stores the home title in pendingTitle.
     */
    private String pendingUrl = "";
    private String pendingTitle = "";
    private Element pendingTask = null;

    /**
     * Key for the cached logo and for matching the tag of a bitmap message; cleared at the start
     * of each refresh so an address from an earlier source is not reused.
     */
    private String appUrl = null;
    public int pageIndex = 0;

    /**
     * Stops initViews from running twice on the same view; onCreateView resets it to false when it
     * inflates a new view.
     */
    private boolean viewsCreated = false;
    private boolean inflateStarted = false;

    private void refreshContent ()
    {
        appUrl = null;
        String url = "";
        String homeTitle = "";
        boolean showLocalLinks = false;
        boolean showAppUrl = false;

        // An invalid or unparsable setting gives a null homeApp, so the session and config
        // branches are tried next.
        Logger.MessageKey homeKey = Element.parseKey(SettingsPresenter.getHomePageApplication());
        ApplicationData.ApplicationItem homeApp = Element.isValidKey(homeKey) ? ApplicationData.find(ElementFactory.getElement(homeKey.second, homeKey.first)) : null;

        if (homeApp != null) {
            // the user's own home page (the settings): the chosen service's page
            url = homeApp.startUrl;
            homeTitle = homeApp.title;
            showAppUrl = true;
        } else if (Logger.isActive()) {
            // With no brand info the state stays -1, which matches no case, so neither layout is
            // shown and url stays "".
            int state = -1;
            AuthTokenStore.BrandInfo brandInfo = AuthTokenStore.getBrandInfo();
            if (brandInfo != null) {
                state = brandInfo.getState();
                appUrl = brandInfo.getAppUrl();
                homeTitle = brandInfo.getHomeTitle();
            }

            switch (state)
            {
                case 1:
                    url = brandInfo.getStartUrl();
                    // A brand with state 1 but an empty start URL falls back to the links panel.
                    if (url.length() > 0) {
                        showAppUrl = true;
                    } else {
                        showLocalLinks = true;
                    }
                    break;
                case 0:
                    showLocalLinks = true;
                    break;
            }
        } else if (ConfigReader.isConfigured()) {
            // A locked config always shows links, and an unlocked one shows the web page only when
            // its URL is valid; otherwise both layouts end up hidden.
            if (ConfigReader.isLocked()) {
                showLocalLinks = true;
            } else {
                if (ConfigReader.isUrlValid()) {
                    showAppUrl = true;
                }
            }
            appUrl = url = ConfigReader.getUrl(); // the checked address is also the page to load (url stayed "", loading nothing)
        }

        // Both visibilities are set on every refresh, so a change of source hides the layout the
        // previous mode used.
        if (linksLayout != null) {
            linksLayout.setVisibility(showLocalLinks ? View.VISIBLE : View.GONE);
        }

        if (appUrlLayout != null) {
            appUrlLayout.setVisibility(showAppUrl ? View.VISIBLE : View.GONE);
        }

        if (showLocalLinks)
        {
            if (linksController != null) {
                linksController.clear();
                Bitmap logo = null;
                // Without an appUrl no cache lookup is made and the logo is set to null.
                if (appUrl != null) {
                    logo = BitmapLoader.loadCached(null, appUrl);
                }
                linksController.setLogo(logo);
            }
        }
        else
        if (showAppUrl)
        {
            // loadUrl runs on every refresh, but reload(true) runs only when the URL changed; for
            // example, lastAppUrl "a" and url "a" on resume gives no forced reload.
            appUrlController.loadUrl(url, "", homeTitle, null);

            if (!url.equals(lastAppUrl)) {
                appUrlController.reload(true);
            }
        }

        // Recorded even in links mode, so a config URL first seen while locked does not force a
        // reload when it later shows as a web page.
        lastAppUrl = url;
        pendingUrl = "";
        pendingTitle = homeTitle;
        pendingTask = null;

        appUrlMode = showAppUrl;

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.logEvent(tabName, "talvovan_homepage_reload");
    }

    public TalvovanHomepageFragment() {
    }

    /**
     * The same tag is returned as the screen name.
     */
    public static String getHomepageTag ()
    {
        return "main:brandhomepage";
    }

    /**
     * The tab name travels in the arguments Bundle under "tab_name" and is read back in initViews
     * through resolveArguments.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        TalvovanHomepageFragment ret = new TalvovanHomepageFragment();
        ret.setArguments(args);

        return ret;
    }

    /**
     * Delegates only in web mode with a controller; otherwise it logs a warning and reports false.
     */
    public boolean sendOwnLog() {
        if (appUrlMode) {
            if (appUrlController != null) {
                return appUrlController.sendOwnLog();
            }
        }
        Logger.warn("appUrlController", "brand.sendOwnLog");
        return false;
    }

    @Override
    public void onPause ()
    {
        super.onPause();
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.logEvent(tabName, "talvovan_homepage_resume");

        // Content is re-read on every resume, and the token store is marked active only afterwards
        // and only while the session (Logger) is held.
        refreshContent();

        if (Logger.isActive()) {
            AuthTokenStore.setActive(true);
        }
    }

    @Override
    public void onStart ()
    {
        super.onStart();

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.logEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop ()
    {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState)
    {
        // A null tabName is stored as "", and any exception from the put is swallowed so saving
        // never fails.
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreState (Bundle bundle)
    {
        super.onRestoreState(bundle);

        if (bundle == null) {
            return;
        }

        // tabName is overwritten only when the key is actually found; otherwise the current value
        // stays.
        BundleUtils.BundleValue ret = BundleUtils.find(bundle, "tab_name", tabName);
        if (ret != null) {
            if (ret.found) {
                tabName = ret.stringValue;
            }
        }
    }

    @Override
    public String getScreenName ()
    {
        return TalvovanHomepageFragment.getHomepageTag();
    }

    @Override
    public String getLogName ()
    {
        StringBuilder sb = new StringBuilder();

        // The current URL is appended only in web mode; in links mode the name ends right after
        // ">".
        if (appUrlMode) {
            if (appUrlController != null) {
                sb.append(appUrlController.getCurrentUrl());
            }
        }

        // With no URL the result is "TalvovanHomepageFragment>" followed by nothing.
        return String.format("TalvovanHomepageFragment>%s", sb.toString());
    }

    @Override
    public boolean handleBackPressed() {
        // In web mode the controller may consume the press first; if it does not, the superclass
        // decides. In links mode a warning is logged before falling back.
        if (appUrlMode && appUrlController != null) {
            if (appUrlController.onBackPressed()) {
                return true;
            }
        } else {
            Logger.warn("appUrlController", "brand.handleBackPressed");
        }

        return super.handleBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The superclass gets first claim on every message.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (Logger.isActive()) {
            // Code 185 is acted on before the mode check, so it refreshes content in either mode,
            // and returning false lets other handlers see it too.
            if (msg.what == 185) {
                // просто перечитаем инфу и обновим UI
                refreshContent();
                // будем обрабатывать дальше
                return false;
            }
        }

        // In links mode every code-86 message calls setShown(false) first. The logo is replaced
        // only when obj is a String equal to appUrl; for example, tag "x" against appUrl "y" falls
        // through and returns false.
        if (!appUrlMode) {
            // bitmap loaded
            if (msg.what == 86) {
                if (linksController != null) {
                    linksController.setShown(false);
                }
                if (appUrl != null) {
                    if (msg.obj != null) {
                        String logoTag = null;
                        if (msg.obj instanceof String) {
                            logoTag = (String)msg.obj;
                        }
                        if (logoTag != null) {
                            if (logoTag.equals(appUrl)) {
                                if (linksController != null) {
                                    Bitmap logo = BitmapLoader.loadCached(null, appUrl);
                                    linksController.setLogo(logo);
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            // In web mode the controller's answer is returned for every message the superclass did
            // not take.
            if (appUrlMode) {
                if (appUrlController != null) {
                    return appUrlController.handleMessage(msg);
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only in web mode; otherwise they are logged as a warning and
        // dropped.
        if (appUrlMode) {
            if (appUrlController != null) {
                appUrlController.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }

        Logger.warn("appUrlController", "brand.onActivityResult");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view outlives view recreation; on later calls it is invalidated and reused, and
        // initViews is not run again.
        if (getRootView() == null) {

            View view = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            // Reset before initViews so the freshly inflated view gets its controllers built.
            viewsCreated = false;
            setRootView(view);

            initViews(view, savedInstanceState);
        } else {
            invalidateView();
        }

        return getRootView();
    }

    public void initViews(View view, Bundle savedInstanceState) {
        if (viewsCreated) {
            return;
        }
        if (view == null) {
            return;
        }

        // Saved state or arguments supply the tab name, with "" as the default when the key is
        // absent.
        Bundle info = resolveArguments(savedInstanceState);
        if (info != null) {
            tabName = app.ui.BundleUtils.getString(info, "tab_name", "");
        }

        inflateStarted = true;

        linksLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        appUrlLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

        {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
            OwnWebView web = (OwnWebView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
            ScrollView errorLayout = (ScrollView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
            ImageView errorImg = (ImageView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
            TextView errorCaptionText = (TextView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
            TextView errorText = (TextView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
            Button btnRetry = (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
            Button btnNetSettings = (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
            Button btnSendLog = (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
            ImageView progressImg = (ImageView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

            if (progressImg != null) {
                // The progress image and the error layout both start hidden; the progress image is
                // optional in the layout, but the error layout is expected to exist.
                progressImg.setVisibility(View.GONE);
            }

            errorLayout.setVisibility(View.GONE);

            // Built with the "STARTPAGE" name and inflateStarted, which was set to true just
            // before, and then switched to auto-load before init binds it to the views.
            appUrlController = new AppUrlController(
                    "",
                    "",
                    "STARTPAGE",
                    true,
                    false,
                    "",
                    null,null,
                    null,
                    null,null,
                    null,
                    false,
                    inflateStarted
            );

            appUrlController.setAutoLoad(true);
            // Passing this fragment ties the controller to this screen; the three Button views are
            // bound here for retry, network settings and sending a log.
            appUrlController.init(getMainActivity(), web, errorLayout, errorImg, errorCaptionText, errorText, btnRetry, btnNetSettings, btnSendLog, progressImg, swipeRefreshLayout, null,null, null, false, this, null);

            linksController = new LinksController();
            // This local shadows the field but looks up the same view id, so the controller and
            // refreshContent act on one layout.
            LinearLayout linksLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
            ScrollView linksScrollView = (ScrollView) view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
            LinearLayout linksInnerLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
            LinearLayout linksUrlsLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
            linksController.init(getMainActivity(), linksLayout, linksScrollView, linksInnerLayout, linksUrlsLayout);
        }

        // login button
        {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
            TextView loginText = (TextView) view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
            // The login button area is hidden only when both of its views are found.
            if ((layout != null) && (loginText != null)) {
                layout.setVisibility(View.GONE);
            }
        }

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
        activity.logEvent(tabName, "talvovan_homepage_create");

        viewsCreated = true;
    }

    /**
     * Does nothing when the links layout is hidden, the controller is missing or no links are
     * loaded; for example, linkCount 0 leaves the panel unchanged.
     */
    public void setLinksShown(boolean shown) {
        if (linksLayout != null) {
            if (linksLayout.getVisibility() == View.GONE) {
                return;
            }
            if (linksController == null) {
                return;
            }
            if (linksController.linkCount == 0) {
                return;
            }
            linksController.setShown(shown);
        }
    }

    /**
     * The fragment is registered as a click listener, but clicks are ignored.
     */
    @Override
    public void onClick (View v)
    {
    }
}
