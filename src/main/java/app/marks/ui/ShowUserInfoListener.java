/*
 * Responds to the user menu's info entry by showing user info for the id parsed from the row tag.
 * The resolved user serves only as a null check.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class ShowUserInfoListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    final int userId;

    ShowUserInfoListener(UserMenuClickListener listener, Element user, int userId) {
        this.listener = listener;
        this.user = user;
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity)listener.fragment.getActivity()).showUserInfo(userId, true);
    }
}
