/*
 * Shows the move dialog for a contact and acts on its result code through ElementRequests, handing
 * the contact list fragment's handler to each request. Code 0 removes the user from the group,
 * code 1 moves them to a chosen or newly named group, and any other code does nothing. Each
 * operation that starts is kept on ContactListFragment as a soft reference: deletedContactRef for
 * a removal, movedContactRef for a move.
 */
package app.marks.ui;

import android.view.View;

import java.lang.ref.SoftReference;

import app.ui.MoveFromContactsDialog;
import contacts.Element;
import contacts.ElementRequests;
import logging.ContactOperation;
import logging.CurrentUser;

import ru.talvovan.app_288000036641.BaseActivity;

/**
 * Moves a user of the contacts to another group, or to a new one, chosen in the move dialog;
 * the dialog can also remove the user from the group. Nothing happens without a user or when
 * not logged in.
 */
class MoveUserToGroupListener implements View.OnClickListener {
    /**
     * Gives access to the fragment, whose activity hosts the dialog and whose handler receives the
     * operation's messages.
     */
    final UserMenuClickListener listener;
    final Element user;
    final Element group;

    MoveUserToGroupListener(UserMenuClickListener listener, Element user, Element group) {
        this.listener = listener;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        if (!CurrentUser.isAuthorized()) return;
        final ContactListFragment fragment = listener.fragment;
        MoveFromContactsDialog.showMoveFromContactsDialog((BaseActivity) fragment.getActivity(), user.getId(), user, group,
                new MoveFromContactsDialog.GroupChosenListener() {
            @Override
            public void onGroupChosen(int resultCode, Element.ContactGroup dstGroup, String groupName) {
                ContactOperation op = null;
                if (resultCode == 0) {
                    op = ElementRequests.removeFromGroup(user, group, fragment.getHandler(), null);
                    if (op != null) {
                        ContactListFragment.deletedContactRef = new SoftReference<ContactOperation>(op);
                    }
                    // Returning here keeps a removal from also reaching the move branch below.
                    return;
                }
                if (resultCode != 1) return;
                // A chosen group wins over a typed name; with neither, no move starts and
                // movedContactRef keeps its old value.
                if (dstGroup != null) {
                    op = ElementRequests.moveToGroup(user, group, dstGroup, fragment.getHandler(), null);
                } else if (groupName != null && groupName.length() > 0) {
                    op = ElementRequests.moveToNewGroup(user, group, groupName, fragment.getHandler(), null);
                }
                if (op != null) {
                    ContactListFragment.movedContactRef = new SoftReference<ContactOperation>(op);
                }
            }
        });
    }
}
