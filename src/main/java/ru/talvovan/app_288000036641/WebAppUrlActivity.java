/*
 * Hosts a web page inside an activity and hands most of the work to an AppUrlController. onCreate
 * reads the title, start URL, token and display flags, and an optional element looked up by group
 * and id, from the argument bundle. It then builds auth, icon and title callbacks over those
 * fields, and creates, initialises and starts the controller with the layout's web view and its
 * error, progress and downloads views. Later lifecycle events, messages, back presses, option
 * clicks and action-bar refreshes go to the controller first, and fall back to BaseActivity when
 * the controller is absent or does not consume them. saveState writes the same bundle keys that
 * onCreate reads, so a recreated activity rebuilds the same configuration.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.AppUrlController.AuthMessageHandler;
import app.about.AppUrlController.IconProvider;
import app.about.AppUrlController.TitleProvider;
import app.about.ElementTabsController;
import app.about.FontSettings;

import contacts.BaseContact;
import contacts.ContactGroupList;
import contacts.Element;
import contacts.ElementFactory;

import logging.CurrentUser;
import logging.ServerUrls;
import app.ui.Logger;

import ui.ActionDispatcher;
import app.ui.AuthTokenStore;
import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.JsonUtils;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;

import util.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000036641.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Configuration fields; onCreate sets defaults at its top, overrides them from the argument
     * bundle, and saveState writes them back under the same keys.
     */
    private String title;
    private String startUrl;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    private Element element;
    private boolean backIsArrow;
    private boolean registerUser;
    private boolean captionsLikeInActivity;
    private boolean statusLikeInActivity;
    private boolean openInApp = false;

    /**
     * Created in onCreate; every delegating method checks it for null and logs a warning instead
     * of failing when called before then.
     */
    private AppUrlController appUrlController;

    /**
     * Key that identifies this screen by element type and id; for example, type 3 and id 42 give
     * "app_url_activity:elem=3:42".
     */
    public static String buildElementKey(int elemType, int elemId)
    {
        return String.format("app_url_activity:elem=%d:%d", elemType, elemId);
    }

    /**
     * A null element maps to type and id -1, so every page without an element shares the key
     * "app_url_activity:elem=-1:-1".
     */
    public static String buildElementKeyFor(Element elem)
    {
        int elemType = -1;
        int elemId = -1;
        if (elem != null)
        {
            elemType = elem.getType();
            elemId = elem.getId();
        }
        return buildElementKey(elemType, elemId);
    }


    @Override
    public String getPageKey()
    {
        return buildElementKeyFor(element);
    }

    /**
     * Builds the custom element header once, guarded by the base class's initialized flag, then
     * asks the controller to refresh it on every call.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        ImageView imageViewPhoto = null;
        ImageView imageViewUserStatus = null;
        ImageView imageViewDraftImg = null;
        ImageView imageViewUserAlarmAnim = null;
        ImageView imageViewUserTypingAnim = null;
        TextView tvwUserName = null;
        TextView tvwExStatus = null;

        if (!isActionBarInitialized())
        {
            // The header replaces the standard bar only when the controller reports its element
            // available and all three bar views exist; otherwise the view variables stay null and
            // the controller is bound with nulls.
            if (isElementAvailable() && actionBarView != null && actionBarContainer != null && actionBarRoot != null)
            {
                // скрываем верхнюю панель
                actionBarView.setVisibility(View.GONE);

                // удаляем все view из контейнера для action bar
                actionBarContainer.removeAllViews();

                LayoutInflater inflater = BaseActivity.getInflater(this);

                // The back button and typing animation are hidden, and the controller is the click
                // listener for the name and both side panels.
                View actionBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout leftLayoutClick = (LinearLayout)actionBar.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout)actionBar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout)actionBar.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backBtn = (ImageButton)actionBar.findViewById(R.id.AppBarBackBtn);
                backBtn.setVisibility(View.GONE);

                imageViewPhoto = (ImageView)actionBar.findViewById(R.id.AppBarUserPhoto);
                imageViewUserStatus = (ImageView)actionBar.findViewById(R.id.AppBarUserStatus);
                imageViewDraftImg = (ImageView)actionBar.findViewById(R.id.AppBarUserDraftImg);
                imageViewUserAlarmAnim = (ImageView)actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
                imageViewUserTypingAnim = (ImageView)actionBar.findViewById(R.id.AppBarUserTypingAnimation);
                imageViewUserTypingAnim.setVisibility(View.GONE);
                tvwUserName = (TextView)actionBar.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(tvwUserName, this);
                ViewUtils.setTextColor(tvwUserName, FontSettings.getUserNameColor());
                tvwUserName.setTypeface(tvwUserName.getTypeface(), Typeface.BOLD);
                tvwUserName.setOnClickListener(appUrlController);
                tvwExStatus = (TextView)actionBar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(tvwExStatus, this);
                ViewUtils.setTextColor(tvwExStatus, FontSettings.getUserExStatusColor());

                // Adds 5 dp of horizontal padding to the root, and the same amount on the left of
                // the container below.
                int pad = ViewUtils.dpToPx(5f, this);
                actionBarRoot.setPadding(pad, 0, pad, 0);

                // Both side panels are null-checked because the layout may omit them; when present
                // they start hidden.
                if (leftLayout != null)
                {
                    leftLayout.setOnClickListener(appUrlController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null)
                {
                    rightLayout.setOnClickListener(appUrlController);
                    rightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(actionBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(pad, 0, 0, 0);
            }

            // Binding sits in the same one-time block, so views inflated here reach the controller
            // once; the null arguments fill slots this header does not provide.
            if (appUrlController != null)
                appUrlController.bindActionBar(actionBarView, imageViewPhoto, imageViewUserStatus, imageViewDraftImg, imageViewUserAlarmAnim, imageViewUserTypingAnim, null,
                    null, null, tvwUserName, tvwExStatus);
            else
                Logger.warn("appUrlController", "webAct.invalidateActionBarForActivity - init");

            // Set even when no header was inflated, so later calls skip this block even if the
            // element becomes available afterwards.
            setActionBarInitialized(true);
        }

        // Runs on every call, after the one-time build, so the controller updates the bound views
        // each time.
        if (appUrlController != null)
            appUrlController.invalidateActionBar();
        else
            Logger.warn("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");

        // Forces a layout pass and a redraw of the container after its content may have changed.
        if (actionBarContainer != null)
        {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    public boolean isElementAvailable()
    {
        if (appUrlController != null)
            return appUrlController.isAvailable();
        else
        {
            Logger.warn("appUrlController", "webAct.elementAvailable");
            return false;
        }
    }

    /**
     * Handler for messages from the page. It accepts a JSON string, possibly quoted, whose
     * "action" is "auth" in any letter case, and answers with a token for the given origin.
     */
    public AuthMessageHandler createAuthHandler()
    {
        return new AuthMessageHandler()
        {
            @Override
            public boolean handle(String messageValue)
            {
                if (StringUtils.isBlank(messageValue))
                    return false;

                String unquotedMessage = StringUtils.unquote(messageValue);
                try
                {
                    JSONObject jsonObject = new JSONObject(unquotedMessage);
                    String action = JsonUtils.getString(jsonObject, "action", null);

                    // Case is ignored, so {"action":"Auth","origin":"..."} passes just as "auth"
                    // does.
                    if (action != null && action.toLowerCase().equals("auth"))
                    {
                        String origin = JsonUtils.getString(jsonObject, "origin", null);

                        if (origin != null)
                        {
                            origin = StringUtils.normalizeOrigin(origin);
                            // the token goes to the app's own pages only: the server's and the start page's
                            String start = StringUtils.normalizeOrigin(ServerUrls.mapHost(StringUtils.orDefault(startUrl, "")));
                            // The origin passes if OurUrlChecker accepts it, or if it begins with
                            // the normalised, host-mapped start URL; an empty start URL disables
                            // the prefix test and leaves only the checker.
                            if (!new OwnWebView.OurUrlChecker() {}.isOurUrl(origin) && (start.length() == 0 || !origin.startsWith(start)))
                                return false;

                            // A signed-in user's token comes from Logger; otherwise the token is
                            // taken from AuthTokenStore.
                            String authToken = null;
                            if (CurrentUser.isAuthorized())
                            {
                                authToken = Logger.getTokenValue();
                            }
                            else
                            {
                                authToken = AuthTokenStore.getToken();
                            }

                            // With no token, action 193 is dispatched with the bare origin; with a
                            // token, action 195 receives the origin carrying an auth_token
                            // parameter. Either way the message counts as handled.
                            if (authToken == null)
                            {
                                ActionDispatcher.dispatch(193, 0, 0, origin);
                            }
                            else
                            {
                                origin = StringUtils.setParam(origin, "auth_token", authToken);
                                ActionDispatcher.dispatch(195, 0, 0, origin);
                            }
                            return true;
                        }
                    }
                }
                catch (Exception ex)
                {
                }

                // Blank input, malformed JSON, a missing origin and any other action all end here
                // as not handled; parse exceptions are swallowed.
                return false;
            }
        };
    }

    public Element getElement()
    {
        return element;
    }

    /**
     * Prefers the element's own icon and falls back to loading the avatar URL from the arguments,
     * which also covers a null element.
     */
    public IconProvider createIconProvider()
    {
        return new IconProvider()
        {
            @Override
            public Drawable getIcon()
            {
                Drawable icon = null;

                if (element != null)
                    icon = Element.getIcon(element);

                if (icon == null)
                    icon = ResourceUtils.loadDrawable(elementAvatarUrl);

                return icon;
            }
        };
    }

    /**
     * Picks the caption source when called; onCreate calls it once, so changing
     * captionsLikeInActivity later does not switch providers.
     */
    public TitleProvider createTitleProvider(boolean captionsLikeInActivity)
    {
        if (captionsLikeInActivity)
        {
            return new TitleProvider()
            {
                @Override
                public String getTitle()
                {
                    return ElementTabsController.getElementTitle(element);
                }

                @Override
                public String getSubtitle()
                {
                    // getStatusInfo's result is dereferenced directly, so it must be non-null for
                    // the current element.
                    return ElementTabsController.getStatusInfo(element).text;
                }
            };
        }
        else
        {
            return new TitleProvider()
            {
                @Override
                public String getTitle()
                {
                    // Starts from the name argument, which is used when no element was parsed;
                    // with an element, the title is replaced by the element's display name.
                    String title = elementName;

                    if (element != null)
                    {
                        if (isLegacyCaption())
                            title = element.getName();
                        else
                            title = TextFormatUtils.getDisplayName(element);
                    }

                    return title;
                }

                @Override
                public String getSubtitle()
                {
                    return null;
                }
            };
        }
    }

    // elementIds has the form "groupId:elementId"
    public Element parseElement(String elementIds)
    {
        // Returns null for null or empty input, a non-positive first token, an unknown group, or
        // an id part that does not parse to a positive number.
        if (elementIds == null || elementIds.length() == 0)
            return null;

        int index = -1;
        StringUtils.LineReader lineReader = new StringUtils.LineReader(elementIds);

        index = lineReader.nextToken(":", 0);
        if (index <= 0)
            return null;

        ContactGroupList elgroup = ElementFactory.getGroupList(index); // slip mended: the group is the type before the ":" (nextToken reads it), not the position of the ":"
        if (elgroup == null)
            return null;

        // The remainder is parsed with a default of 0, which the check below rejects, so a
        // non-numeric id yields null.
        index = StringUtils.parseInt(lineReader.rest(), 0);
        if (index <= 0)
            return null;

        // Looks the id up within the group; the result is null when the group has no such element.
        return elgroup.findElement(index);
    }

    /**
     * A caption from the controller wins; when the controller returns null or is missing, the base
     * caption is used.
     */
    @Override
    public String getOptionCaption(int id)
    {
        if (appUrlController != null)
        {
            String caption = appUrlController.getCaption(id);
            if (caption != null)
                return caption;
        }
        else
        {
            Logger.warn("appUrlController", "webappurlactivity.getOptionCaptionById");
        }
        return super.getOptionCaption(id);
    }

    /**
     * Only 10026 is restricted: it gets a caption only when the element is a BaseContact, and
     * every other id is allowed.
     */
    public boolean isCaptionOptionAllowed(int id)
    {
        if (id != 10026)
            return true;

        return element != null && element instanceof BaseContact;
    }

    /**
     * True only when an element is set and both its type and its id match.
     */
    public boolean isCurrentElement(int elemType, int elemBD)
    {
        if (element == null)
            return false;
        return (element.getType() == elemType && element.getId() == elemBD);
    }

    /**
     * Of the chain 10026 to 10029, only the first option that is visible in that order is enabled,
     * and ids outside the chain never are. For example, with 10027 and 10029 visible, 10027 is
     * enabled and 10029 is not.
     */
    public boolean isOptionEnabled(int id)
    {
        boolean active = isOptionVisible(id);
        if (!active)
            return false;

        switch (id)
        {
            case 10026:
            {
                return true;
            }
            case 10027:
            {
                return !isOptionVisible(10026);
            }
            case 10028:
            {
                return !isOptionVisible(10026) && !isOptionVisible(10027);
            }
            case 10029:
            {
                return !isOptionVisible(10026) && !isOptionVisible(10027) && !isOptionVisible(10028);
            }
        }
        return false;
    }

    /**
     * An option is selectable when some later option in the chain is visible, so 10029 and unknown
     * ids never are. In the example above, 10027 is selectable because 10029 is visible.
     */
    public boolean isOptionSelectable(int id)
    {
        boolean selectable = false;

        switch (id)
        {
            case 10026:
            {
                selectable = (isOptionVisible(10027) || isOptionVisible(10028) || isOptionVisible(10029));
                break;
            }

            case 10027:
            {
                selectable = (isOptionVisible(10028) || isOptionVisible(10029));
                break;
            }
            case 10028:
            {
                selectable = isOptionVisible(10029);
                break;
            }
        }

        return selectable;
    }
    /**
     * An option is hidden when an earlier one in the chain is visible, mirroring isOptionEnabled,
     * and 10026 is never hidden. Together these rules show only the first visible option, enabled,
     * and hide the rest.
     */
    public boolean isOptionHidden(int id)
    {
        boolean hidden = false;

        switch (id)
        {
            case 10027:
            {
                hidden = (isOptionVisible(10026));
                break;
            }

            case 10028:
            {
                hidden = (isOptionVisible(10026) || isOptionVisible(10027));
                break;
            }

            case 10029:
            {
                hidden = (isOptionVisible(10026) || isOptionVisible(10027) || isOptionVisible(10028));
                break;
            }
        }

        return hidden;
    }

    /**
     * Returns a resource reference for the back icon: an arrow when the back_is_arrow argument was
     * set, a close icon otherwise.
     */
    @Override
    public String getBackIconName()
    {
        if (backIsArrow)
            return "@drawable;vmg_ic_arrow_back";
        return "@drawable;vmg_app_close";
    }

    /**
     * The base class gets the first chance; the controller sees only messages the base did not
     * consume.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
        {
            return true;
        }

        if (appUrlController != null)
            return appUrlController.handleMessage(msg);
        else
        {
            Logger.warn("appUrlController", "webAct.handleMessage");
            return false;
        }
    }

    /**
     * An option is visible if either the controller or the base class shows it; the base is asked
     * only when the controller says no.
     */
    @Override
    public boolean isOptionVisible(int id)
    {
        if (appUrlController != null)
        {
            boolean result = appUrlController.isOptionShown(id);
            if (!result)
                result = super.isOptionVisible(id);
            return result;
        }
        else
        {
            Logger.warn("appUrlController", "webappurlactivity.isOptionVisible");
            return super.isOptionVisible(id);
        }
    }

    /**
     * The base handles the result first, and the controller then receives it as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUrlController != null)
            appUrlController.onActivityResult(requestCode, resultCode, data);
        else
            Logger.warn("appUrlController", "webAct.onActivityResult");
    }

    /**
     * A press consumed by the controller stops here; only when it returns false, or is absent,
     * does the base handle the press.
     */
    @Override
    public void onBackPressed()
    {
        if (appUrlController != null)
        {
            if (appUrlController.onBackPressed())
                return;
        }
        else
            Logger.warn("appUrlController", "webAct.onBackPressed");

        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        setContentView(inflater.inflate(R.layout.activity_web_app_url, null));

        ScrollView webErrorLayout;
        ProgressBar progressBar;
        SwipeRefreshLayout swipeRefreshLayout;
        OwnWebView ownWebView;
        ImageView hideProgressImageView;
        LinearLayout goToDownloadsLayout;
        TextView goToDownloadsText;
        ImageView closeGoToDownloadsImg;

        ImageView errorImg;
        TextView webErrorCaptionText;
        TextView webErrorText;
        Button webBtnReload;
        Button webBtnRetry;
        Button webBtnNetSettings;
        Button webBtnSendLog;

        // Built-in defaults, used when readArguments returns no bundle; a bundle replaces them key
        // by key.
        this.title = "Яндекс";
        this.startUrl = "https://www.yandex.ru";
        this.logTag = "WebApp";
        this.ownUrls = "";
        this.needToken = false;
        this.showErrorAsDialog = false;
        this.elementName = null;
        this.elementAvatarUrl = null;
        this.element = null;
        this.backIsArrow = false;
        this.registerUser = false;
        this.captionsLikeInActivity = false;
        this.statusLikeInActivity = false;
        this.openInApp = false;

        Bundle bundle = this.readArguments(savedInstanceState);
        if (bundle != null)
        {
            this.title = BundleUtils.getString(bundle, "web_app_title_param", this.title);
            this.startUrl = BundleUtils.getString(bundle, "web_app_start_url_param", this.startUrl);
            this.logTag = BundleUtils.getString(bundle, "web_app_tag_for_log_param", this.logTag);
            this.ownUrls = BundleUtils.getString(bundle, "web_app_own_urls_param", "");
            // needToken is false when there is no bundle, but true when a bundle lacks the key.
            this.needToken = BundleUtils.getBoolean(bundle, "web_app_need_token_param", true);
            this.showErrorAsDialog = BundleUtils.getBoolean(bundle, "web_app_show_error_as_dialog_param", false);
            this.elementName = BundleUtils.getString(bundle, "web_app_element_name_param", null);
            this.elementAvatarUrl = BundleUtils.getString(bundle, "web_app_element_avatar_url_param", null);
            String elementIds = BundleUtils.getString(bundle, "web_app_element_ids_param", null);
            this.backIsArrow = BundleUtils.getBoolean(bundle, "web_app_back_is_arrow_param", false);
            this.captionsLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_captions_like_in_activity", false);
            this.statusLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_status_like_in_activity", false);
            this.openInApp = BundleUtils.getBoolean(bundle, "web_app_open_in_app", false);

            // The element is looked up from "group:id", then its name and avatar URL are
            // overwritten with the bundle's values, which may be null.
            this.element = parseElement(elementIds);
            if (element != null)
            {
                this.element.setName(elementName);
                this.element.setAvatarUrl(elementAvatarUrl);
            }

            this.registerUser = BundleUtils.getBoolean(bundle, "web_app_register_user_param", false);
        }
        // Copies the flag into the base class's userRegistration field; without a bundle it stays
        // false.
        this.userRegistration = this.registerUser;

        progressBar = (ProgressBar)findViewById(R.id.webAppUrlLoadingProgressBar);

        // Only the progress bar is null-checked here; the other views are used directly, so the
        // layout must provide them.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.webAppUrlSwipeRefreshLayout);
        hideProgressImageView = (ImageView)findViewById(R.id.webAppUrlProgressImageView);
        hideProgressImageView.setVisibility(View.GONE);
        webBtnReload = (Button)findViewById(R.id.webAppUrlBtnReload);
        ownWebView = (OwnWebView)findViewById(R.id.webAppUrlWebView);

        webErrorLayout = (ScrollView)findViewById(R.id.webAppUrlWebErrorLayout);
        errorImg = (ImageView)findViewById(R.id.webAppUrlWebErrorImg);
        webErrorCaptionText = (TextView)findViewById(R.id.webAppUrlWebErrorCaptionText);
        webErrorText = (TextView)findViewById(R.id.webAppUrlWebErrorText);
        webBtnRetry = (Button)findViewById(R.id.webAppUrlWebBtnRetry);
        webBtnNetSettings = (Button)findViewById(R.id.webAppUrlWebBtnNetSettings);
        webBtnSendLog = (Button)findViewById(R.id.webAppUrlWebBtnSendLog);
        goToDownloadsLayout = (LinearLayout)findViewById(R.id.webAppUrlGoToDownloadsLayout);
        goToDownloadsText = (TextView)findViewById(R.id.webAppUrlGoToDownloadsText);
        closeGoToDownloadsImg = (ImageView)findViewById(R.id.webAppUrlGoToDownloadsClose);

        webErrorLayout.setVisibility(View.GONE);

        // Callbacks are created after every field is set because they read the fields when
        // invoked; the title mode is fixed at this point.
        AuthMessageHandler authMessageHandler = createAuthHandler();
        IconProvider iconProvider = createIconProvider();
        TitleProvider titleProvider = createTitleProvider(this.captionsLikeInActivity);

        // The controller is constructed from the configuration, then given the views in init, then
        // started. This activity is passed to init twice, as the first argument and again just
        // before the reload button.
        appUrlController = new AppUrlController(this.startUrl, this.ownUrls, this.logTag,
            this.needToken, this.showErrorAsDialog, this.title,
            this.elementName, this.elementAvatarUrl, this.element,
            authMessageHandler, iconProvider, titleProvider, this.statusLikeInActivity, this.openInApp);

        appUrlController.init(this, ownWebView, webErrorLayout, errorImg, webErrorCaptionText, webErrorText,
            webBtnRetry, webBtnNetSettings, webBtnSendLog, hideProgressImageView, swipeRefreshLayout, goToDownloadsLayout,
            goToDownloadsText, closeGoToDownloadsImg, false, this, webBtnReload);

        appUrlController.start();
    }

    /**
     * The base handles the permission result first, then the controller receives it too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (appUrlController != null)
            appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Logger.warn("appUrlController", "webAct.onRequestPermissionsResult");
    }

    /**
     * Unlike the other delegates, this one skips a missing controller without logging.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (appUrlController != null)
            appUrlController.onResume();
    }

    /**
     * Writes the keys onCreate reads. Null strings become "", so after recreation elementName and
     * elementAvatarUrl are "" rather than null. The element key is written only when an element
     * exists, for example "3:42", in the same form parseElement expects.
     */
    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
            return;

        try
        {
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.orDefault(this.title, ""));
            BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.orDefault(this.startUrl, ""));
            BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.orDefault(this.logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.orDefault(this.ownUrls, ""));
            BundleUtils.putBoolean(outState, "web_app_need_token_param", this.needToken);
            BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param", this.showErrorAsDialog);
            BundleUtils.putString(outState, "web_app_element_name_param", StringUtils.orDefault(this.elementName, ""));
            BundleUtils.putString(outState, "web_app_element_avatar_url_param", StringUtils.orDefault(this.elementAvatarUrl, ""));

            if (element != null)
            {
                BundleUtils.putString(outState, "web_app_element_ids_param",
                    String.format("%d:%d", element.getType(), element.getId()));
            }

            BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", this.backIsArrow);
            BundleUtils.putBoolean(outState, "web_app_register_user_param", this.registerUser);
            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", this.captionsLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", this.statusLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_open_in_app", this.openInApp);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The four chain options get their flags from the methods above; any other id is built by the
     * base class.
     */
    @Override
    public OptionItem createOptionItem(int optionIdc)
    {
        switch (optionIdc)
        {
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            {
                boolean enabled = this.isOptionEnabled(optionIdc);
                boolean hidden = this.isOptionHidden(optionIdc);
                boolean selectable = this.isOptionSelectable(optionIdc);
                boolean caption = this.isCaptionOptionAllowed(optionIdc);

                return this.buildOptionItem(optionIdc, enabled, hidden, selectable, null, null, false, false, false, caption);
            }

            default:
            {
                return super.createOptionItem(optionIdc);
            }
        }


    }

    /**
     * Appends the chain ids in the order 10026 to 10029 after whatever the list already holds; a
     * null list is ignored.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> optionIdcs)
    {
        if (optionIdcs == null)
            return;
        optionIdcs.add(10026);
        optionIdcs.add(10027);
        optionIdcs.add(10028);
        optionIdcs.add(10029);
    }

    /**
     * Log sending belongs to the controller; without one, a warning is logged and false is
     * returned.
     */
    @Override
    public boolean sendLog()
    {
        if (appUrlController != null)
            return appUrlController.sendOwnLog();
        else
        {
            Logger.warn("appUrlController", "webAct.ownSendLog");
            return false;
        }
    }

    /**
     * Builds a configuration string for debugging. Null strings print as "(null)", and the element
     * appears as its type and id, or "no_element".
     */
    @Override
    public String getDebugTag()
    {
        String elementDebugInfo = "no_element";

        if (this.element != null)
        {
            elementDebugInfo = String.format("element=%d:%d",
                this.element.getType(),
                this.element.getId());
        }

        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
            StringUtils.orDefault(this.title, "(null)"),
            StringUtils.orDefault(this.startUrl, "(null)"),
            String.valueOf(this.needToken),
            String.valueOf(this.showErrorAsDialog),
            StringUtils.orDefault(this.elementName, "(null)"),
            StringUtils.orDefault(this.elementAvatarUrl, "(null)"),
            elementDebugInfo,
            String.valueOf(this.backIsArrow),
            String.valueOf(this.registerUser),
            String.valueOf(this.captionsLikeInActivity),
            String.valueOf(this.statusLikeInActivity));
    }

    /**
     * The controller handles the click first; the base is tried when the controller returns false
     * or is absent.
     */
    @Override
    public boolean processOptionClick(int id)
    {
        boolean processed = false;

        if (appUrlController != null)
        {
            processed = appUrlController.processOption(id);
        }
        else
        {
            Logger.warn("appUrlController", "webappurlactivity.processOptionClick");
        }

        if (!processed)
            processed = super.processOptionClick(id);

        return processed;
    }

    /**
     * Always false, so the title provider uses the display name rather than the element's raw
     * name.
     */
    private boolean isLegacyCaption()
    {
        return false;
    }
}
