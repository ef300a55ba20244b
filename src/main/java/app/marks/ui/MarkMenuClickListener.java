/*
 * Builds and shows a context menu for a tapped message row whose tag is a Logger.MessageRef. It
 * looks up the message's favorite record in FavoriteStore and asks the fragment for the message's
 * position in its list. From those two facts it picks the items to offer: opening the mark, flag
 * and reminder for linked favorites, moving up or down by position, and either removing from or
 * adding to favorites. Each item's handler calls back into the same MessagesFragment. Removal goes
 * through RemoveFavoriteClickListener, which reaches the fragment through this listener.
 */
package app.marks.ui;

import android.graphics.Point;
import android.view.View;

import app.about.DateFormatter;
import app.ui.ContextMenu;

import favorites.FavoriteStore;

import app.ui.Logger;

import ru.talvovan.app_288000036641.BaseActivity;

import java.util.ArrayList;
import java.util.List;

// обработчик нажатия на сообщение из избранного: показывает для него контекстное меню
class MarkMenuClickListener implements View.OnClickListener {

    /**
     * Fragment that owns the message list; every menu action calls into it, and
     * RemoveFavoriteClickListener and RemoveFavoriteCallback reach it through this field.
     */
    final MessagesFragment fragment;
    final BaseActivity activity;

    MarkMenuClickListener(MessagesFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        Object obj = view.getTag();
        // Taps on views whose tag is not a MessageRef get no menu.
        if (obj == null || !(obj instanceof Logger.MessageRef)) return;

        Logger.MessageRef mr = (Logger.MessageRef) obj;
        // The lookup is keyed by owner id, message id and the "msgs_with_user" source; a null
        // result means the message has no favorite record, which later selects the
        // add-to-favorites item.
        FavoriteStore.FavoriteInfo fi = FavoriteStore.find(new FavoriteStore.MarkLinkInfo(new Logger.MessageKey(mr.ownerId, mr.messageId), "msgs_with_user"));

        // Mark items need an active favorite that is linked and has a key with at least one
        // positive half; a null key or a key of (0, 0) hides all three.
        final boolean removeFromMarksActive = fi != null && fi.active && fi.linked && fi.key != null && (fi.key.first > 0 || fi.key.second > 0);

        // Worked cases for the two flags below: with idx = 0 only moving down is offered, with idx
        // = size - 1 only moving up, and with a one-item list neither; a negative idx disables
        // both.
        int idx = fragment.indexOfMessage(mr.ownerId, mr.messageId);
        int adapterCnt = fragment.messages.size();
        final boolean moveUpActive = idx > 0;
        final boolean moveDownActive = idx >= 0 && idx < adapterCnt - 1;

        ArrayList<ContextMenu.ContextMenuItem> component = new ArrayList<>();
        ContextMenu.ContextMenuItem item;
        if (removeFromMarksActive) {
            item = new ContextMenu.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "К пометке",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // fi is captured when the menu is built, so the item acts on that
                            // favorite record rather than doing a fresh lookup.
                            fragment.openMark(fi.key);
                        }
                    }
            );
            component.add(item);

            // The flag icon shows the flag currently stored for this mark key, so the item
            // previews the present state.
            String icon = String.format("@drawable;vmg_empty;%s", DateFormatter.getFlagIconName(FavoriteStore.getFlag(fi.key), false));
            item = new ContextMenu.ContextMenuItem(
                    icon,
                    "Установить флажок",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The outer tapped row view, not the menu item's v, is handed to
                            // showFlagMenu.
                            fragment.showFlagMenu(view, fi);
                        }
                    }
            );
            component.add(item);

            // Filled clock when the mark already has a reminder, empty clock otherwise.
            String resid = FavoriteStore.hasReminder(fi.key) ? "vmg_clock_color" : "vmg_clock_empty";
            icon = String.format("@drawable;vmg_empty;%s", resid);
            item= new ContextMenu.ContextMenuItem(
                    icon,
                    "Установить напоминание",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.showReminderDialog(fi);
                        }
                    }
            );
            component.add(item);
        }

        // добавляем команду перемещения сообщения вверх
        if (moveUpActive) {
            // moveMessage gets a null list here; the first boolean is true for this upward item
            // and false for the downward one below.
            List<String> empty = null;
            item = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.moveMessage(empty, mr, true, false);
                }
            });
            component.add(item);
        }

        // добавляем команду перемещения сообщения вниз
        if (moveDownActive) {
            List<String> empty = null;
            item = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.moveMessage(empty, mr, false, false);
                }
            });
            component.add(item);
        }

        // добавляем удаление из избранного, а сообщению не из избранного - добавление в него
        if (fi != null && fi.active) {
            // Any active favorite, linked or not, gets removal, which asks for confirmation first;
            // an inactive or missing record gets the add item instead.
            item = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new RemoveFavoriteClickListener(this, fi, mr));
        } else {
            item = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard", "Добавить в избранное", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.addFavorite(mr);
                }
            });
        }
        component.add(item);

        // отображаем контекстное меню
        BaseActivity baseActivity = fragment.getMainActivity();
        // Screen size caps the menu's width and height, and the status and navigation bar heights
        // are passed alongside for placement.
        Point maxContextMenuWidthHeight = baseActivity.getScreenSize();
        ContextMenu.show(component, baseActivity, view, maxContextMenuWidthHeight.x, maxContextMenuWidthHeight.y, baseActivity.getStatusBarHeight(), baseActivity.getNavigationBarHeight(), false);
    }
}
