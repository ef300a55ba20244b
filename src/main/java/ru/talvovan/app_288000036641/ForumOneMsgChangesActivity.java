/*
 * Shows the change history of one forum message in a list, and leaves loading, the action bar
 * title and message handling to ForumMsgController. The element key and the two message ids come
 * from the argument bundle in onCreate, and saveState writes them back under the same keys. The
 * controller is created in onCreate, and both invalidateActionBar and handleMessage rely on it.
 */
package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.about.ForumMsgController;

import app.ui.BundleUtils;

import contacts.Element;

import app.ui.Logger;

public class ForumOneMsgChangesActivity extends BaseActivity implements android.view.View.OnClickListener {
    /**
     * All ids use -1 for "not given".
     */
    private int elementSubId = -1;
    private int elementId = -1;
    private int forumMsgSerId = -1;
    private int forumMsgNumId = -1;
    private int pendingId = -1;

    private ForumMsgController controller;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The title comes from the controller, so this needs onCreate to have run.
        setActionBarTitle(controller.getTitle());
        refreshActionBar();
    }

    /**
     * The base class gets the first chance. Without a controller the message is logged as a
     * warning and left unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        }
        Logger.warn("forumOneMsgChangesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = BaseActivity.getInflater(this).inflate(R.layout.activity_one_forum_msg_changes_history, null);
        this.setContentView(v);
        
        ListView listView = (ListView) v.findViewById(R.id.forumMsgChangesListView);

        // Everything is reset to -1 first, so a null bundle leaves every id at -1.
        elementId = elementSubId = forumMsgSerId = forumMsgNumId = pendingId = -1;
        Bundle bundle = readArguments(savedInstanceState);
        if (bundle != null) {
            // The element key string holds both element id and sub id. saveState writes it back
            // with buildKey under the same name.
            Logger.MessageKey key = Element.parseKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
            elementId = key.first;
            elementSubId = key.second;
            
            forumMsgSerId = BundleUtils.getInt(bundle, "forum_msg_ser_id", -1);
            forumMsgNumId = BundleUtils.getInt(bundle, "forum_msg_num_id", -1);
        }
        // The controller is built even when no ids were read.
        controller = new ForumMsgController(this, elementSubId, elementId, forumMsgSerId, forumMsgNumId, pendingId);
        controller.bindView(listView);
    }

    @Override
    public void saveState(Bundle outState) {
        // A null outState is ignored, and write failures are swallowed, so some keys may be
        // missing.
        if (outState == null) return;
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(elementId, elementSubId));
            BundleUtils.putInt(outState, "forum_msg_ser_id", forumMsgSerId);
            BundleUtils.putInt(outState, "forum_msg_num_id", forumMsgNumId);
        } catch (Exception e) {}
    }

    @Override
    public String getScreenName() {
        // Produces text such as "element=12:3;msg=5:40", with -1 for any id not given.
        return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d", elementId, elementSubId, forumMsgSerId, forumMsgNumId);
    }
}
