/*
 * Responds to the user menu's remove entry by opening a confirmation dialog, but only for a
 * non-null user while CurrentUser is authorized. DeleteUserCallback then reads the user and group
 * from this object and reaches the fragment through the menu listener it holds.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;
import logging.CurrentUser;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;

class DeleteUserClickListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    final Element group;

    DeleteUserClickListener(UserMenuClickListener listener, Element user, Element group) {
        this.listener = listener;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        if (!CurrentUser.isAuthorized()) return;
    BaseFragment dlg = new BaseFragment("Контакты", "Удалить пользователя из группы контактов?", 
		2, -1);
        DialogActivity.presentDialog((BaseActivity) listener.fragment.getActivity(), 
		dlg, new DeleteUserCallback(this), false);
    }
}
