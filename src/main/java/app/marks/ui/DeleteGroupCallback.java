/*
 * Handles the result of the delete-group confirmation dialog. When the result id is 2, the value
 * given to the dialog in DeleteGroupClickListener, it requests deletion of the group through the
 * fragment's handler and stores the operation in deletedGroupRef for failure reporting.
 */
package app.marks.ui;

import java.lang.ref.SoftReference;

import logging.ContactOperation;
import contacts.ElementRequests;

import ru.talvovan.app_288000036641.utils.BaseFragment;

class DeleteGroupCallback implements BaseFragment.DialogResultListener {
    final DeleteGroupClickListener listener;
    DeleteGroupCallback(DeleteGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(BaseFragment dialog, int id) {
        if (id == 2) {
            ContactOperation op = ElementRequests.deleteGroup(listener.group, listener.fragment.getHandler(), null);
            if (op != null) {
                ContactListFragment.deletedGroupRef = new SoftReference<ContactOperation>(op);
            }
        }
    }
}
