/*
 * Handles the answer of the remove-from-favorites dialog, and only answer 2 acts. A favorite
 * linked to a mark with a usable key has its mark copy removed through the fragment's user
 * element, with any failure logged. Otherwise the message's access entry is updated and the
 * favorite is removed directly.
 */
package app.marks.ui;

import contacts.Element;
import contacts.ElementFactory;

import app.store.AccessChecker;
import favorites.FavoriteStore;

import ru.talvovan.app_288000036641.utils.BaseFragment;

class RemoveFavoriteCallback implements BaseFragment.DialogResultListener {

    final RemoveFavoriteClickListener listener;

    RemoveFavoriteCallback(RemoveFavoriteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(BaseFragment dialog, int idAnswer) {

        // Any other answer leaves everything unchanged.
        if (idAnswer != 2) return;

        // Same key rule as the menu's mark items: at least one positive half.
        if (listener.favoriteInfo != null && listener.favoriteInfo.key != null && (listener.favoriteInfo.key.first > 0 || listener.favoriteInfo.key.second > 0)) {
            try {

                Element pinnedMessagesAdapter = ElementFactory.getElement(listener.owner.fragment.userId, 2);

                FavoriteStore.removeMarkCopy(pinnedMessagesAdapter, listener.favoriteInfo.key.first, listener.favoriteInfo.key.second, listener.messageRef.ownerId, listener.messageRef.messageId, "msgs_with_user");
            }
            catch (Exception ex) {
                app.ui.Logger.logException(ex);
                app.ui.Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
            return;
        }

        if (listener.messageRef == null) return;

        AccessChecker.update(AccessChecker.USER_MESSAGES, listener.messageRef.ownerId, listener.messageRef.messageId, 0);

        FavoriteStore.removeFavorite(listener.messageRef.ownerId, listener.messageRef.messageId, "msgs_with_user");
    }
}
