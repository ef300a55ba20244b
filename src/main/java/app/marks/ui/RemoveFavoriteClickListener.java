/*
 * Click handler for the menu's remove-from-favorites item. It holds the menu owner, favorite
 * record and message reference, and presents a confirmation dialog whose answer
 * RemoveFavoriteCallback reads through these fields.
 */
package app.marks.ui;

import android.view.View;

import favorites.FavoriteStore;

import app.ui.Logger;

import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;

class RemoveFavoriteClickListener implements View.OnClickListener {

    final MarkMenuClickListener owner;
    final FavoriteStore.FavoriteInfo favoriteInfo;
    final Logger.MessageRef messageRef;

    RemoveFavoriteClickListener(MarkMenuClickListener owner, FavoriteStore.FavoriteInfo favoriteInfo, Logger.MessageRef messageRef) {
        this.owner = owner;
        this.favoriteInfo = favoriteInfo;
        this.messageRef = messageRef;
    }

    @Override
    public void onClick(View view) {
        BaseFragment dialog = new BaseFragment("Переписка", "Убрать из избранного?", 2, -1);

        // The callback keeps this listener, so its fields are read only when the dialog answers.
        DialogActivity.presentDialog(owner.fragment.getMainActivity(), dialog, new RemoveFavoriteCallback(this), false);
    }
}
