/*
 * Shows an about-application screen whose content and behaviour live in an AboutAppView
 * controller. onCreate inflates the layout and hides the tech section. It then creates the
 * controller with an element-click callback, binds the screen's views to it, and calls close and
 * updateVisibility. After that the activity only forwards messages, activity results and resumes
 * to the controller, logging a warning whenever the controller is null.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.AboutAppView;
import contacts.Element;
import callbacks.ElementClickListener;

import app.ui.Logger;

import util.StringUtils;

import ru.talvovan.app_288000036641.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate assigns it. Each forwarding method tests it and logs a warning instead
     * of calling through.
     */
    private AboutAppView controller;

    /**
     * Static so the key can be read without an instance; getPageKey returns this same value.
     */
    public static String pageKey() {
        return "about_application";
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The title comes from a string resource, and refreshActionBar then redraws the bar with
        // it.
        setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));

        refreshActionBar();
    }

    @Override
    public String getDebugTag() {
        return "AboutApplicationActivity";
    }

    @Override
    public String getPageKey() {
        return pageKey();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity gets the first chance, and a message it consumes never reaches the
        // controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        }
        Logger.warn("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    /**
     * Required by View.OnClickListener but empty, so clicks routed to the activity itself do
     * nothing.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);
        TextViewWithCustomDraw aboutAppInfoName = findViewById(R.id.aboutAppInfoName);
        ImageView aboutAppIcon = findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw aboutAppInfoDesc = findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw aboutAppInfoVersion = findViewById(R.id.aboutAppInfoVersion);
        ImageView aboutAppInfoUpgradeImg = findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView aboutAppInfoUpgradeText = findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout aboutAppInfoUpgradeLayout = findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView aboutAppInfoPlayMarketImg = findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView aboutAppInfoUpgradeFromPlayMarketImg = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView aboutAppInfoUpgradeFromPlayMarketText = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout aboutAppInfoUpgradeFromPlayMarketLayout = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = findViewById(R.id.aboutAppScrollView);
        ImageView aboutAppInfoTechImg = findViewById(R.id.aboutAppInfoTechImg);

        LinearLayout aboutAppInfoTechLayout = findViewById(R.id.aboutAppInfoTechLayout);
        // The null check lets the layout omit this section. When the section is present it is
        // hidden before the controller exists, while its icon and text views are still bound
        // below.
        if (aboutAppInfoTechLayout != null) {
            aboutAppInfoTechLayout.setVisibility(View.GONE);
        }

        TextView aboutAppInfoTechText = findViewById(R.id.aboutAppInfoTechText);

        // Element clicks from the controller go to this activity's handleElementClick. The empty
        // Host compiles only because that interface declares no abstract methods.
        controller = new AboutAppView(this,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(Element element, int position) {
                        handleElementClick(element, position);
                    }
                },
                new AboutAppView.Host() {
                });
        // Arguments are positional and several share a type, so a swapped pair still compiles but
        // binds the wrong view. The numbered comments mark the expected order.
        controller.bindViews(
                aboutAppInfoName,              // 1
                aboutAppIcon,                  // 2
                aboutAppInfoDesc,              // 3
                aboutAppInfoVersion,           // 4
                aboutAppInfoUpgradeImg,        // 5
                aboutAppInfoUpgradeText,       // 6
                aboutAppInfoUpgradeLayout,     // 7
                aboutAppScrollView,            // 8
                aboutAppInfoTechImg,           // 9
                aboutAppInfoTechText,          // 10
                aboutAppInfoPlayMarketImg,     // 11
                aboutAppInfoUpgradeFromPlayMarketImg, // 12
                aboutAppInfoUpgradeFromPlayMarketText, // 13
                aboutAppInfoUpgradeFromPlayMarketLayout // 14
        );
        // Both calls run on every creation, after bindViews has handed over the views.
        controller.close();
        controller.updateVisibility();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the base class sees the new intent; it is not passed to the controller.
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            // Calls the controller's refresh on every resume, including the first one after
            // onCreate.
            controller.refresh();
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
