/*
 * Handles the result of the remove-user confirmation dialog. When the result id is 2, it asks
 * ElementRequests to remove the user from the group, replying to the fragment's handler, and keeps
 * the operation in deletedContactRef for failure reporting.
 */
package app.marks.ui;

import java.lang.ref.SoftReference;

import logging.ContactOperation;
import contacts.ElementRequests;

import ru.talvovan.app_288000036641.utils.BaseFragment;

class DeleteUserCallback implements BaseFragment.DialogResultListener {
    final DeleteUserClickListener listener;
    DeleteUserCallback(DeleteUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(BaseFragment dialog, int id) {
        if (id == 2) {
            ContactOperation op = ElementRequests.removeFromGroup(listener.user, listener.group, listener.listener.fragment.getHandler(), null);
            if (op != null) {
                ContactListFragment.deletedContactRef = new SoftReference<ContactOperation>(op);
            }
        }
    }
}
