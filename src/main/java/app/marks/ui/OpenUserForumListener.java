/*
 * Responds to the user menu's forum entry by opening the chosen user's forum from its user id and
 * forum id. A null user does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class OpenUserForumListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    OpenUserForumListener(UserMenuClickListener listener, Element user) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity)listener.fragment.getActivity()).openUserForum(user.getId(), user.getForumId(), true);
    }
}
