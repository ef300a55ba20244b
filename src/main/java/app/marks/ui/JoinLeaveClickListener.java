package app.marks.ui;

import android.view.View;

import app.ui.EntityJoinActionDialog;
import app.ui.Logger;
import contacts.Element;
import permissions.ApplicationPermissions;

import ru.talvovan.app_288000036641.BaseActivity;

/**
 * Joins or leaves a group forum after the join dialog, where the user also chooses whether to
 * stay subscribed to its channel. The request goes out as the forum fragment's EntryActionTask.
 */
class JoinLeaveClickListener implements View.OnClickListener {
    final ForumsFragment fragment;
    final Element forum;
    /** The menu item's caption ("Вступить" or "Покинуть"), for the log. */
    final String actionText;
    /** true to join, false to leave. */
    final boolean join;

    JoinLeaveClickListener(ForumsFragment fragment, Element forum, String actionText, boolean join) {
        this.fragment = fragment;
        this.forum = forum;
        this.actionText = actionText;
        this.join = join;
    }

    @Override
    public void onClick(View view) {
        if (forum == null) return;
        BaseActivity activity = fragment.getMainActivity();
        if (!BaseActivity.isAlive(activity)) return;
        Logger.info("FA", String.format("%s %d:%d", actionText, forum.getType(), forum.getId()));
        EntityJoinActionDialog.showEntityJoinActionDialog(activity, forum.getName(), join, ApplicationPermissions.isSubscribed(forum),
                new EntityJoinActionDialog.ActionListener() {
            @Override
            public void onConfirmed(boolean subscribe) {
                fragment.new EntryActionTask(forum, join, subscribe).execute();
            }
        });
    }
}
