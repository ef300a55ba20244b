/*
 * Runs a screen that browses WebDAV public files. onCreate reads the start URL, current URL,
 * page-history stack and setting index from the saved arguments, resolves the URLs through
 * AppState, and passes them to a PublicFilesPresenter along with the views of the inflated layout.
 * The lifecycle callbacks, messages, back presses and configuration changes go on to that
 * presenter whenever it exists. saveState writes the presenter's navigation state back under the
 * same four bundle keys that onCreate reads, so the screen can be rebuilt at the same page.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.PublicFilesPresenter;

import app.ui.Logger;

import util.StringUtils;

import java.util.Stack;

import app.ui.AppState;
import app.ui.BundleUtils;
import app.ui.PermissionHelper;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only in onCreate, and every other callback checks it for null before using it.
     */
    private PublicFilesPresenter controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        final View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, null);
        setContentView(view);

        // When this is null, all four values keep the defaults set below: null URLs, null history
        // and index -1.
        final Bundle instanceState = readArguments(savedInstanceState);

        String startUrl = null, currentUrl = null;
        Stack<String> pagesHistory = null;
        int webdavSettingIndex = -1;

        if (instanceState != null) {
            startUrl = BundleUtils.getString(instanceState, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // If no current URL was saved, browsing resumes at the start URL.
            currentUrl = BundleUtils.getString(instanceState, "WEBDAV_PUBLIC_FILES_CURRENT_URL",
                    startUrl);
            // The history is kept in the bundle as one string and parsed back into a Stack, and an
            // absent key parses from the empty string.
            pagesHistory = StringUtils.parseStack(
                    BundleUtils.getString(instanceState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            // -1 means no WebDAV setting was chosen.
            webdavSettingIndex = BundleUtils.getInt(instanceState,
                    "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // Closing is requested when WebDAV is off, when no setting index is known, or when the
        // start URL cannot be resolved.
        if (!AppState.isWebdavEnabled()) {
            finish();
        }

        if(webdavSettingIndex<0){
            finish();
        }

        // The saved start URL is resolved against the chosen setting, and a null result also
        // requests closing.
        startUrl = AppState.resolveUrl(startUrl, webdavSettingIndex);

        if(startUrl==null){
            finish();
        }

        // The current URL is resolved the same way, but a null result is not checked here.
        currentUrl = AppState.resolveUrl(currentUrl, webdavSettingIndex);

        final  LinearLayout publicFilesListTotalLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);

        final LinearLayout list_view_layout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);

        final LinearLayout uoFolderLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);

        final LinearLayout copyMoveView =
                (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);

        final ListView listView = (ListView) findViewById(R.id.webdavPublicFilesListView);

        final LinearLayout noItemsLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);

        final LinearLayout noItemsCaptionTextLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);

        final TextView noItemsCaptionText =
                (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);

        final TextView tabCurrentFilesCaptionText =
                (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);

        final ImageView menuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);

        final LinearLayout noFilesLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);

        final LinearLayout noFilesCaptionTextLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);

        final TextView noFilesCaptionText =
                (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);

        final RelativeLayout uploadFileBtnImgLayout =
                (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);

        final ImageView uploadFileBtnImg =
                (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);

        final LinearLayout preloaderLayout =
                (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);

        final ImageView preloaderImg =
                (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String title = AppState.getTitle();

        controller = new PublicFilesPresenter(this, title, startUrl,
                currentUrl, pagesHistory, null, null, -1, -1, -1);

        // The views are bound after construction, and the presenter receives all seventeen views
        // of the inflated layout.
        controller.bindViews(publicFilesListTotalLayout, list_view_layout, uoFolderLayout, copyMoveView,
                listView, noItemsLayout, noItemsCaptionTextLayout, noItemsCaptionText,
                tabCurrentFilesCaptionText, menuBtn, noFilesLayout, noFilesCaptionTextLayout,
                noFilesCaptionText, uploadFileBtnImgLayout, uploadFileBtnImg, preloaderLayout,
                preloaderImg);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The fixed caption is set before refreshActionBar so that the refresh shows it.
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));

        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance at each message, and the presenter sees only the
        // messages the base class did not consume.
        if (super.handleMessage(message)) {
            return true;
        } else if (controller != null) {
            return controller.handleMessage(message);
        }

        return false;
    }

    @Override
    public String getDebugTag() {
        String startUrl = null, currentUrl = null;

        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
        }

        // With no presenter this gives
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format(
                "WebDavPublicFilesActivity" + ">startUrl=%s;currentUrl=%s;",
                StringUtils.orDefault(startUrl, "(null)"),
                StringUtils.orDefault(currentUrl, "(null)"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results reach PermissionHelper only while WebDAV is enabled, and the presenter
        // reference is passed even if it is null.
        if (AppState.isWebdavEnabled()) {
            PermissionHelper.onActivityResult(requestCode, resultCode, data, controller);
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // A true result means the presenter consumed the back press. Otherwise, and also when
            // there is no presenter (which is logged), the default back behaviour runs.
            if (controller.onBackPressed()) {
                return;
            }
        } else {
            Logger.logNullObject("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            controller.onConfigurationChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (controller != null) {
            controller.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(AppState.isWebdavEnabled()) {
            // When the helper reports the result as handled, the base class never sees it.
            if (PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (controller != null) {
            controller.onStart();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // With no bundle to write into, nothing is saved.
        if (outState == null) {
            return;
        }

        String startUrl = null, currentUrl = null;
        int webdavSettingIndex = -1;
        Stack<String> pagesHistory = null;

        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
            pagesHistory = controller.pagesHistory;

            // The index is saved only when the presenter reports that it has one. Otherwise -1 is
            // stored, and onCreate then requests closing on restore.
            if (controller.hasSettingIndex) {
                webdavSettingIndex = controller.settingIndex;
            }
        }

        try {
            // Null URLs are written as empty strings.
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_START_URL",
                    StringUtils.orDefault(startUrl, ""));

            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_CURRENT_URL",
                    StringUtils.orDefault(currentUrl, ""));

            // joinStack produces the single string that parseStack in onCreate turns back into a
            // Stack.
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY",
                    StringUtils.joinStack(pagesHistory));

            BundleUtils.putInt(outState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX",
                    webdavSettingIndex);
        } catch (Exception ignored) {
        }
    }
}
