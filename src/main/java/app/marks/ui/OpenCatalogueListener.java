/*
 * Responds to the user menu's catalogue entry by starting UsersCatalogActivity through the logged
 * start helper. The block is checked at click time, so a catalogue blocked after the menu opened
 * is not started.
 */
package app.marks.ui;

import android.content.Intent;
import android.view.View;

import account.AccountUtils;

import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.UsersCatalogActivity;

class OpenCatalogueListener implements View.OnClickListener {
    final UserMenuClickListener listener;

    OpenCatalogueListener(UserMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (AccountUtils.isCatalogueBlocked()) {
            return;
        }
        Intent intent = new Intent((ContactsMainMenuActivity) listener.fragment.getActivity(), UsersCatalogActivity.class);
        ru.talvovan.app_288000036641.BaseActivity.startActivityLogged((ContactsMainMenuActivity) listener.fragment.getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
