/*
 * Builds the context menu for a contact row when the row's menu control is clicked. The view tag
 * is read as semicolon-separated user and group ids, which ElementFactory resolves to elements.
 * Each entry delegates to a small listener class that holds this object, to reach the fragment,
 * and the resolved elements. For the current user, the labels use self wording, own files replace
 * shared files, and the move and remove entries are left out.
 */
package app.marks.ui;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import contacts.Element;
import contacts.ElementFactory;
import account.AccountUtils;
import logging.CurrentUser;
import app.ui.ContextMenu;
import app.ui.ContextMenu.ContextMenuItem;
import app.ui.AppState;
import util.StringUtils;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

class UserMenuClickListener implements View.OnClickListener {
    final ContactListFragment fragment;

    UserMenuClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        final Object tag = view.getTag();
        if (tag == null) return;
        String text = tag.toString();
        StringUtils.LineReader reader = new StringUtils.LineReader(text);
        // A tag such as "42;7" means user 42 in group 7. -1 is the fallback passed for each token,
        // and a negative user id shows no menu at all.
        int userId = reader.nextToken(";", -1);
        int groupId = reader.nextToken(";", -1);
        if (userId < 0) return;
        final Element user = ElementFactory.getElement(userId, 2);
        // The group is resolved even from a fallback id, and is handed unchanged to the move and
        // remove listeners.
        final Element group = ElementFactory.getElement(groupId, -1);
        boolean self = userId == CurrentUser.getId();
        ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
        int id = self ? R.string.action_show_my_user_info : R.string.action_show_user_info;
        items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(id), new ShowUserInfoListener(this, user, userId)));
        id = self ? R.string.action_my_messages_name : R.string.action_messages_name;
        items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(id), new OpenUserMessagesListener(this, user)));
        // The forum entry needs both a resolved user and a forum for that user.
        boolean canShowForum = user != null ? user.hasForum() : false;
        if (canShowForum) {
            id = self ? R.string.action_show_my_user_forum : R.string.action_show_user_forum;
            items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(id), new OpenUserForumListener(this, user)));
        }
        id = self ? R.string.action_show_my_user_marks : R.string.action_show_user_marks;
        items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(id), new ShowUserMarksListener(this, user, userId)));
        boolean filesEnabled = AppState.isWebdavEnabled();
        // Shared files and the user's files are offered only for other users, and "Мои файлы" only
        // for oneself, in both cases only while WebDAV is enabled.
        boolean showCommonFiles = filesEnabled && userId != CurrentUser.getId();
        if (showCommonFiles) {
            ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем", new UserFilesListener(this, user));
            item.separatorBefore = false;
            item.separatorAfter = true;
            items.add(item);
            items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Файлы пользователя", new FilesOfUserListener(this, user)));
        }
        boolean showMyFiles = filesEnabled && userId == CurrentUser.getId();
        if (showMyFiles) {
            ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Мои файлы", new MyFilesListener(this, user));
            item.separatorBefore = false;
            item.separatorAfter = true;
            items.add(item);
        }
        // Move and remove share the same condition, so remove always follows move and takes the
        // separator before it.
        boolean separator = false;
        boolean showMove = userId != CurrentUser.getId() ;
        if (showMove) {
            ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", StringUtils.getString(R.string.action_move_user_to_group_name), new MoveUserToGroupListener(this, user, group));
            item.separatorBefore = false;
            item.separatorAfter = true;
            items.add(item);
            separator = true;
        }
        boolean showItem = userId != CurrentUser.getId();
        if (showItem) {
            ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_remove_user_from_contacts), new DeleteUserClickListener(this, user, group));
            item.separatorBefore = separator;
            item.separatorAfter = !separator;
            items.add(item);
        }
        if (AccountUtils.isCatalogueEnabled()) {
            ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new OpenCatalogueListener(this));
            item.separatorBefore = false;
            item.separatorAfter = true;
            items.add(item);
        }
        // The screen size and bar heights are passed so that ContextMenu can place the popup
        // beside the clicked view.
        BaseActivity hwa = fragment.getMainActivity();
        Point size = hwa.getScreenSize();
        int w = size.x;
        int h = size.y;
        ContextMenu.show(items, hwa, view, w, h, hwa.getStatusBarHeight(), hwa.getNavigationBarHeight(), false);
    }
}
