/*
 * Responds to the user menu's "Общие файлы с пользователем" entry by calling
 * BaseActivity.openFiles with argument 2 for the chosen user. A null user does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class UserFilesListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    UserFilesListener(UserMenuClickListener listener, Element user) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ru.talvovan.app_288000036641.BaseActivity.openFiles((ContactsMainMenuActivity)listener.fragment.getActivity(), user, 2, null, null);
    }
}
