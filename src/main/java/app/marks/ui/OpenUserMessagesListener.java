/*
 * Responds to the user menu's messages entry by opening the message view for the chosen user's id.
 * A null user does nothing.
 */
package app.marks.ui;

import android.view.View;

import contacts.Element;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;

class OpenUserMessagesListener implements View.OnClickListener {
    final UserMenuClickListener listener;
    final Element user;
    OpenUserMessagesListener(UserMenuClickListener listener, Element user) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        ((ContactsMainMenuActivity)listener.fragment.getActivity()).openUserMessages(user.getId(), true);
    }
}
