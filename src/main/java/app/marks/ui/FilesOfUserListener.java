/*
 * Responds to the user menu's "Файлы пользователя" entry by calling BaseActivity.openFiles for the
 * chosen user with argument 3, using the fragment's host activity. A null user does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class FilesOfUserListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    FilesOfUserListener(UserMenuClickListener listener, Element user) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ru.talvovan.app_288000036641.BaseActivity.openFiles((ContactsMainMenuActivity)listener.fragment.getActivity(), user, 3, null, null);
    }
}
