/*
 * Builds the blacklist screen from its layout and hands seven of its views to a
 * BlacklistRepresentationController, which receives every lifecycle call and message forwarded
 * from here. The controller is created in onCreate, and each later callback checks it for null,
 * logging a warning with the callback's name instead of forwarding. Messages reach the controller
 * only when the base class does not consume them. The action bar gets a fixed title, and no state
 * is saved to the bundle.
 */
package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.BlacklistRepresentationController;

import app.ui.Logger;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null until onCreate creates it, which is why every forwarding override tests it first.
     */
    private BlacklistRepresentationController representationController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, then used as the content view and as the root searched for the
        // seven child views below.
        View view=getInflater(this).inflate(R.layout.activity_blacklist,null);
        setContentView(view);
        LinearLayout activityBlacklistMainLayout=(LinearLayout) view.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout activityBlacklistMainClearListLayout=(LinearLayout) view.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView activityBlacklistMainClearListCaptionText=(TextView) view.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView activityBlacklistUsersListView=(ListView) view.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout activityBlacklistNoUsersTotalLayout=(LinearLayout) view.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout activityBlacklistNoUsersCaptionLayout=(LinearLayout) view.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView activityBlacklistNoUsersCaptionText=(TextView) view.findViewById(R.id.activityBlacklistNoUsersCaptionText);
        // The views are passed to init by position, so their order must match the parameter order
        // init expects.
        representationController=new BlacklistRepresentationController(this);
        representationController.init(
                activityBlacklistMainLayout,
                activityBlacklistMainClearListLayout,
                activityBlacklistMainClearListCaptionText,
                activityBlacklistUsersListView,
                activityBlacklistNoUsersTotalLayout,
                activityBlacklistNoUsersCaptionLayout,
                activityBlacklistNoUsersCaptionText
        );
    }
    @Override
    public void onResume() {
        super.onResume();
        // A null controller is logged with the callback name, so a missed onCreate shows up in the
        // log rather than as a crash.
        if (representationController!=null){
            representationController.onResume();
        }else{
            Logger.warn("blacklistRepresentationController", "onResume");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        if (representationController!=null){
            representationController.onStart();
        }else{
            Logger.warn("blacklistRepresentationController", "onStart");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (representationController!=null){
            representationController.onPause();
        }else{
            Logger.warn("blacklistRepresentationController", "onPause");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (representationController!=null){
            representationController.onStop();
        }else{
            Logger.warn("blacklistRepresentationController", "onStop");
        }
    }
    @Override
    public boolean handleMessage(Message message) {
        // The base class sees the message first. Only a message it leaves unhandled goes to the
        // controller, and false is returned when there is no controller.
        if (super.handleMessage(message)) {
            return true;
        }
        if (representationController!=null){
            return representationController.handleMessage(message);
        }else{
            Logger.warn("blacklistRepresentationController", "handleMessage");
        }
        return false;
    }
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // Set after the base call so this fixed caption is the title left in place, then
        // refreshActionBar is called to apply it.
        setActionBarTitle("Черный список");
        refreshActionBar();
    }
    @Override
    public void saveState(Bundle bundle) {
    }
    @Override
    public String getDebugTag() {
        return "BlacklistActivity";
    }
    @Override
    public void onClick(View view) {
    }
}
