/*
 * Responds to the group menu's delete entry by opening a confirmation dialog, whose wording
 * depends on the group's kind: kind 0 asks only about the group, other kinds also mention its
 * users. DeleteGroupCallback performs the deletion after confirmation. A null group does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;

class DeleteGroupClickListener implements View.OnClickListener {
    final ContactListFragment fragment;
    final Element group;

    DeleteGroupClickListener(ContactListFragment fragment, Element group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (group == null)
            return;
        String text = group.getKind() == 0 ? "Удалить группу из контактов?" : "Удалить группу вместе с пользователями из контактов?";
        BaseFragment dlg = new BaseFragment("Контакты", text, 2, -1);
        DialogActivity.presentDialog((BaseActivity) fragment.getActivity(), dlg, new DeleteGroupCallback(this), false);
    }
}
