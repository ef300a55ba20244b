/*
 * Shows notifications in a ViewPager2 with a TabLayout, driven by a
 * NotificationsRepresentationController. onCreate reads a notification type and a pager history
 * from the arguments, builds the controller with callbacks for element clicks, a lazily fetched
 * fragment manager and the screen width, gives it the pager and tabs, and loads it before the view
 * becomes the content. New intents, unhandled messages, configuration changes, back presses and
 * state saving are then forwarded to the controller, each guarded against a null controller.
 * reloadPage moves the pager away from its page and back, then asks the controller to refresh.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.about.NotificationsRepresentationController;

import app.ui.Logger;

import util.StringUtils;

import app.ui.BundleUtils;

import callbacks.ElementClickListener;

import contacts.Element;

import ru.talvovan.app_288000036641.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled on the first request from the FragmentManagerProvider below and reused after that.
     */
    FragmentManager fragmentManager=null;
    private String notificationType="";
    private String pagerHistory="";
    private ViewPager2 viewPager=null;
    public NotificationsRepresentationController representationController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view=getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager,null);
        // Both stay empty when readArguments returns no bundle, and BundleUtils supplies "" for a
        // missing key.
        notificationType = "";
        pagerHistory = "";
        Bundle bundle = readArguments(savedInstanceState);
        if (bundle != null) {
            notificationType = BundleUtils.getString(bundle, "talvovan_notification_type", "");
            // The history key is upper case while the type key is lower case, and the saveState
            // fallback writes only the type key.
            pagerHistory = BundleUtils.getString(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }
        viewPager=null;
        // The pager is assigned and passed to VerticalViewPager.apply in one expression, before
        // the controller receives it.
        VerticalViewPager.apply(viewPager=(ViewPager2)view.findViewById(R.id.talvovanNotificationsViewPager));
        TabLayout mTabLayout=view.findViewById(R.id.talvovanNotificationsTabLayout);
        // The controller gets the content container id and three callbacks, so it reaches clicks,
        // fragments and width only through this activity.
        representationController=new NotificationsRepresentationController(
            this,
            notificationType,
            pagerHistory,
            R.id.talvovanNotificationsContent,
            new ElementClickListener() {
                @Override
                public void onElementClick(Element element, int position) {
                    handleElementClick(element, position);
                }
            },
            new NotificationsRepresentationController.FragmentManagerProvider() {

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
            new NotificationsRepresentationController.ScreenWidthProvider() {

                @Override
                public int getWidth() {
                    // Read again on every call rather than cached, so a value taken after rotation
                    // matches the new screen.
                    return getScreenSize().x;
                }
            }
        );
        // Only the last two slots are filled, with the pager and the tab layout; the other five
        // are passed as null.
        representationController.init(
                null,
                null,
                null,
                null,
                null,
                viewPager,
                mTabLayout
        );
        // load runs before setContentView, so the controller fills the pager before the view is
        // attached to the window.
        representationController.load();
        setContentView(view);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (representationController!=null){
            representationController.onNewIntent(intent);
        }else{
            Logger.warn("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        if (representationController!=null){
            return representationController.handleMessage(message);
        }else{
            Logger.warn("talvovanNotificationsRepresentationController", "handleMessage");
        }
        return false;
    }
    @Override
    public void reloadPage() {
        // Does nothing, not even the controller refresh, when no pager was found in onCreate.
        if (viewPager!=null) {
            // Step to the previous page and back to force the current page to be redrawn
            int current = viewPager.getCurrentItem();
            // Clamped on the first page. Current 0 gives previous 0, so both setCurrentItem calls
            // land on the same page and refresh still runs. Current 3 steps to 2 and back to 3,
            // then refreshes.
            int previous = current - 1;
            if (previous < 0) {
                previous = 0;
            }
            viewPager.setCurrentItem(previous, false);
            viewPager.setCurrentItem(current, false);
            if (representationController!=null){
                representationController.refresh();
            }
        }
    }
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        refreshActionBar();
    }
    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is skipped, and any exception while saving is caught so it does not escape
        // this method.
        if (bundle == null) {
            return;
        }
        try {
            if (representationController!=null){
                representationController.saveState(bundle);
            }else{
                // Without a controller, only the type is saved, with a null type stored as "", and
                // the pager history is not written.
                BundleUtils.putString(bundle, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }
        } catch (Exception e) {
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController!=null){
            // The controller is told of the change with no arguments and reads any new sizes
            // itself, for example through the width callback.
            representationController.onConfigurationChanged();
        }else{
            Logger.warn("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }
    @Override
    public String getDebugTag() {
        // With no controller the tag is "TalvovanNotificationsActivity>no_info". A null getInfo
        // result is replaced by "(null)".
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.orDefault(representationController!=null?representationController.getInfo():"no_info", "(null)"));
    }
    @Override
    public void onClick(View view) {
    }
    @Override
    public void onBackPressed() {
        // The default back action runs only when there is no controller or the controller returns
        // false from handleBackPress.
        boolean b=representationController==null || !representationController.handleBackPress();
        if (b){
            super.onBackPressed();
        }
    }
    @Override
    public boolean processOptionClick(int optionId) {
        if (optionId != 5) {
            return super.processOptionClick(optionId);
        }
        return super.processOptionClick(optionId);
    }
}
