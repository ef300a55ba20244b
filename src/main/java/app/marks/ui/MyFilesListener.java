/*
 * Responds to the current user's "Мои файлы" menu entry by calling BaseActivity.openFiles with
 * argument 7 for that user. A null user does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class MyFilesListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    MyFilesListener(UserMenuClickListener listener, Element user) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ru.talvovan.app_288000036641.BaseActivity.openFiles((ContactsMainMenuActivity)listener.fragment.getActivity(), user, 7, null, null);
    }
}
