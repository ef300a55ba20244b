/*
 * Hosts the screen for adding a channel, delegating its behavior to a ManageForumsScreen
 * controller. onCreate inflates the layout, finds its views, applies the app font to the text
 * fields and hands all views to the controller through bindViews. The controller's create-channel
 * callback opens a web activity at the new-channel address. Messages and preloader requests are
 * forwarded to the controller.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.ManageForumsScreen;

import logging.ServerUrls;

import app.ui.BundleUtils;
import app.ui.UrlUtils;
import app.ui.ViewUtils;

public class ManageForumsActivity extends BaseActivity
        implements View.OnClickListener {

    private ManageForumsScreen representationController;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Добавить канал");
        refreshActionBar();
    }

    @Override
    public String getLogTag() {
        return "ManageForumsActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent and kept as a view, so its views can be looked up
        // on the view directly.
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_manage_forums, null);
        setContentView(view);
        LinearLayout addBtnLayout =
                (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
        TextView addBtnPlusText =
                (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaptionText =
                (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableForumsListView =
                (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView =
                (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout =
                (LinearLayout) view.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout =
                (LinearLayout) view.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption =
                (TextView) view.findViewById(R.id.manageForumsNothingAvailableCaption);
        LinearLayout searchBtnLayout =
                (LinearLayout) view.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchBtnImage =
                (ImageView) view.findViewById(R.id.manageForumsImgSearch);
        EditText searchText =
                (EditText) view.findViewById(R.id.manageForumsSearchText);
        ImageView clearImageView =
                (ImageView) view.findViewById(R.id.manageForumsSearchTextClearImage);
        LinearLayout preloaderLayout =
                (LinearLayout) view.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView =
                (ImageView) view.findViewById(R.id.manageForumsActivityPreloaderImageView);
        // Only these four text views get the app font; the controller receives the rest unstyled.
        ViewUtils.applyFont(addBtnPlusText);
        ViewUtils.applyFont(addBtnCaptionText);
        ViewUtils.applyFont(nothingAvailableCaption);
        ViewUtils.applyFont(searchText);

        // The controller calls this listener when the user asks for a new channel, and the
        // listener opens a web screen for it.
        representationController = new ManageForumsScreen(
                this,
                new ManageForumsScreen.CreateChannelListener() {
                    @Override
                    public void onCreateChannelRequested() {
                        // The new-channel path is resolved through ServerUrls into a full address
                        // before it goes into the intent.
                        String url = ServerUrls.resolve(UrlUtils.getNewChannelUrl());
                        Intent intent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param", "Создать новый канал");
                        BundleUtils.putString(intent, "web_app_start_url_param", url);
                        BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                        // The web screen gets an empty set of own URLs, no token and inline
                        // errors; the back-arrow flag is passed as the string "true", not as a
                        // boolean.
                        BundleUtils.putString(intent, "web_app_own_urls_param", "");
                        BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
                        BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                        BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");
                        startActivityLogged(ManageForumsActivity.this, intent, "mfa:onAddNewClick>createNewChannel");
                    }
                });

        // The argument order must match the parameter order of bindViews, because many of the
        // arguments share a type and a swap would still compile.
        representationController.bindViews(
                addBtnLayout,
                addBtnPlusText,
                addBtnCaptionText,
                availableForumsListView,
                currentSearchListView,
                searchText,
                clearImageView,
                nothingAvailableLayout,
                nothingAvailableCaption,
                nothingAvailableCaptionLayout,
                searchBtnLayout,
                searchBtnImage,
                preloaderLayout,
                preloaderImageView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity handles the message first; the controller sees only messages the base
        // activity declined.
        if (super.handleMessage(msg)) {
            return true;
        } else if (representationController != null) {
            if (representationController.handleMessage(msg)) {
                return true;
            }
        } else {
            // A null controller is logged and the message is reported as unhandled.
            app.ui.Logger.logNullObject("manageForumsRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public void showPreloader(boolean isVisible) {
        // Preloader visibility is delegated to the controller, which owns the preloader views.
        if (representationController != null) {
            representationController.setLoading(isVisible);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
