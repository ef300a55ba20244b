/*
 * Handles the subscribe or unsubscribe menu entry: it notes the forum's current subscription
 * state, asks for confirmation in a dialog, and passes that state to SubscribeDialogCallback.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;
import permissions.ApplicationPermissions;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;

class SubscribeClickListener implements View.OnClickListener {
    final ForumsFragment fragment;
    final Element forum;

    SubscribeClickListener(ForumsFragment fragment, Element forum) {
        this.fragment = fragment;
        this.forum = forum;
    }

    @Override
    public void onClick(View view1) {
        // The state is captured before the dialog, so the callback toggles from the state the user
        // was asked about.
        boolean wasSubscribed = ApplicationPermissions.isSubscribed(forum);
        String message = !wasSubscribed ? "Подписаться на канал?" : "Отписаться от канала?";
        BaseFragment dlg = new BaseFragment("Каналы", message, 2, -1);
        DialogActivity.presentDialog(fragment.getMainActivity(), dlg, new SubscribeDialogCallback(this, wasSubscribed), false);
    }
}
