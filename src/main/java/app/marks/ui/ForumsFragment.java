/*
 * Shows the user's forums and channels in a list, rebuilding it from the stores and the current
 * user's children each time reloadForums runs, and sorting it with one of three comparators. The
 * shared items list holds ForumListAdapter.ItemWrapper entries around Element objects or, in feed
 * mode, ForumItem objects; the adapter, the move and menu code and SubscribeDialogCallback all
 * read or edit it. Messages reaching handleMessage trigger reloads or redraws, and background
 * results come back as messages 154 and 155. setupViews fills items before it builds the adapter,
 * and onCreate loads the saved sort mode that non-feed sorts use.
 */
package app.marks.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ui.ActionDispatcher;
import app.ui.AppState;
import app.ui.AuthTokenStore;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContextMenu;
import app.ui.ContextMenu.ContextMenuItem;
import app.ui.ForumLookup;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.Logger;
import app.ui.PositionUtils;
import app.ui.PrefsUtils;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import app.forum.adapter.ForumListAdapter;
import app.about.FontSettings;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementKinds;
import contacts.ForumItem;
import account.AccountUtils;
import core.AppInfo;

import permissions.ApplicationPermissions;
import store.ApplicationStore;
import store.FeedMarkRepository;
import data.ForumSorter;
import logging.AnimationFlags;
import logging.ServerUrls;
import logging.CurrentUser;
import logging.ElementSync;
import util.ParamUtils;
import util.StringUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.R;

public class ForumsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Rows shown by the list. After a reload each entry is an ItemWrapper around an Element, or
     * around a ForumItem in feed mode, so every reader here unwraps both raw elements and
     * wrappers. It is edited by reloadForums, moveForum, setSortMode and SubscribeDialogCallback.
     */
    ArrayList<Object> items = new ArrayList<Object>();
    private ListView forumList;
    private RelativeLayout noForumsLayout;
    /**
     * Stays null until setupViews builds it. The refresh paths check it for null, so messages that
     * arrive before the view exists redraw nothing.
     */
    ForumListAdapter forumAdapter = null;
    // 1 = manual (custom) order, 0 = automatic order
    private int sortMode = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Set from the NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS argument. The next fetching reload
     * consumes it once and scrolls to the first unread row instead of restoring the old scroll
     * position.
     */
    private boolean scrollToUnread = false;
    /**
     * Stops setupViews from running twice on the same root view; onCreateView clears it before
     * each fresh inflate.
     */
    private boolean viewCreated = false;
    private String tabName;

    static {
        // Creates the shared ChangePositionTask instance when the class loads, so run() finds a
        // non-null instance to lock on.
        ChangePositionTask.getInstance();
    }

    private void showMainMenu() {
        ContactsMainMenuActivity mainMenuActivity = (ContactsMainMenuActivity) getMainActivity();
        mainMenuActivity.openCreateForum();
    }

    /**
     * A forum is listable unless it is null, has type 9, or is already subscribed.
     * ForumOrderComparator sorts listable forums after the other ones.
     */
    public static boolean isListable(Element forum) {
        if(forum == null) return false;

        if(forum.getType() == 9) return false;

        return !ApplicationPermissions.isSubscribed(forum);
    }

    /**
     * Negative ids or types return null without asking ElementFactory, so the -1 defaults from tag
     * parsing produce no element.
     */
    private Element getForum(int id, int type) {
        if(id < 0 || type < 0) return null;
        else
            return ElementFactory.getElement(id, type);
    }

    /**
     * Redraws the whole adapter only when the given item is one of the rows now on screen. A
     * change to an off-screen row shows up when that row is bound again.
     */
    private void repaintItem(Object item) {
        try {
            int firstVisiblePosition = forumList.getFirstVisiblePosition();
            int lastVisiblePosition = forumList.getLastVisiblePosition();
            boolean found = false;
            // Walks the visible adapter positions and stops at the first row that Element.isSame
            // matches with the item.
            for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++) {
                Element el = (Element) forumList.getItemAtPosition(j);
                if(item != null && Element.isSame(item, el)) {
                    found = true;
                } else found = false;
                if(found) break;
            }
            if(found) {
                if(forumAdapter != null) forumAdapter.notifyDataSetChanged();
            }

        }
        catch (Exception e) {
            // Any failure is logged and no redraw happens.
            Logger.logException(e);
            Logger.warn("FA", "ForumsActivity repaintAll error");
        }
    }

    /**
     * Posts notifyDataSetChanged through BaseActivity.runOnUi. Change messages use it to redraw
     * every row without rebuilding items.
     */
    private void notifyAdapter(boolean needScroll, final Object eventInfo) {
        BaseActivity.runOnUi(this, new Runnable() {
            public void run() {
                if(forumAdapter != null) forumAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Moves one forum within items while the list is in manual order: one step up or down, or to
     * the start or end when toGlobal is set. Each refusal logs a warning and shows a toast, and
     * the list edit itself runs in a posted runnable. Example: with five rows and the forum at
     * index 2, isUp alone targets 1, isUp with toGlobal targets 0, and a downward toGlobal move
     * targets 4.
     */
    private void moveForum(Element forum, boolean isUp, boolean toGlobal) {
        String errorMessage = "Перемещение невозможно - не задан канал!";
        try {
            // Moves are refused in automatic order, because the next sort with
            // ForumOrderComparator would put the rows back.
            if(sortMode != 1) {
                errorMessage = "Нельзя перемещать каналы при данной сортировке!";
                Logger.warn("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", this.sortMode));
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            if(forum == null) {
                Logger.warn("FA", "tryToChangeForumOrder forum=null");
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // failures while searching and moving show no message
            errorMessage = null;

            int currentPosition = -1;
            Object currentItem = null;
            // Finds the row by unwrapping each entry and comparing with equals. currentItem keeps
            // the entry itself, so the later remove() takes out that exact object.
            for (int j = 0; j < items.size(); j++) {
                Object item = items.get(j);
                if(item == null) continue;
                Element et = null;
                if (item instanceof Element) {
                    et = (Element) item;
                } else if (item instanceof ForumListAdapter.ItemWrapper) {
                    Object data = ((ForumListAdapter.ItemWrapper) item).data;
                    if (data != null && data instanceof Element) {
                        et = (Element) data;
                    }
                }
                if (et != null && et.equals(forum)) {
                    currentPosition = j;
                    currentItem = item;
                    break;
                }
            }
            if(currentPosition < 0) {
                errorMessage = "Перемещение невозможно - не задан канал!";
                Logger.warn("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", forum.toString()));
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // toGlobal overrides the single step with the first or last index.
            int newPosition = isUp ? currentPosition - 1 : currentPosition + 1;
            if(toGlobal) {
                newPosition = isUp ? 0 : items.size() - 1;
            }

            // Rejects a step past either end. For example, moving up from index 0 gives -1.
            if (newPosition < 0 || newPosition > items.size() - 1) {
                errorMessage = "Перемещение невозможно - позиция за пределами списка!";
                Logger.warn("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", currentPosition, newPosition, forum.toString()));
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            Element secondItem = null;
            // The row being passed must be an Element or wrap one; otherwise the move is refused.
            Object replaceItem = items.get(newPosition);
            if(replaceItem != null) {
                if (replaceItem instanceof Element) {
                    secondItem = (Element) replaceItem;
                } else if (replaceItem instanceof ForumListAdapter.ItemWrapper) {
                    Object data = ((ForumListAdapter.ItemWrapper) replaceItem).data;
                    if (data != null && data instanceof Element) {
                        secondItem = (Element) data;
                    }
                }
            }
            if(secondItem == null) {
                errorMessage = "Перемещение невозможно - не задана новая позиция!";
                Logger.warn("FA", String.format("tryToChangeForumOrder forum at %d is null", newPosition));
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // A move is refused when it would cross the boundary between pinned and unpinned
            // forums.
            boolean firstPinned = ApplicationStore.isPinned(forum);
            boolean secondPinned = ApplicationStore.isPinned(secondItem);
            if(firstPinned != secondPinned) {
                errorMessage = "Нельзя перемещать каналы с разной закрепленностью!";
                Logger.warn("FA", String.format("tryToChangeForumOrder mixed states - %s", String.format("%d:%d pinned=%s -> %d:%d pinned=%s",
                        forum.getType(), forum.getId(), firstPinned,
                        secondItem.getType(), secondItem.getId(), secondPinned
                )));
                Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // Moving to the last index appends the item instead of inserting it at an index.
            boolean toEnd = (newPosition == items.size() - 1);
            Object move = currentItem;
            // Positions are saved once the reordering below is applied: savePositions posts its
            // save after it.
            ForumSorter.savePositions(items);

            final boolean movedToEnd = toEnd;
            final int movedTo = newPosition;
            final Object movedItem = move;

            // Removes the object and inserts it again inside the runnable. Example: a downward
            // step from index 2 to 3 shifts the next row to index 2 when the forum is removed, and
            // inserting at 3 puts the forum right after that row.
            BaseActivity.runOnUi(this, new Runnable() {
                public void run() {
                    items.remove(movedItem);
                    if (movedToEnd) {
                        items.add(movedItem);
                    } else {
                        items.add(movedTo, movedItem);
                    }
                    if (forumAdapter != null) forumAdapter.notifyDataSetChanged();
                }
            });

        } catch (final Throwable e) {
            // A throwable raised while errorMessage still holds text also shows a toast. The
            // throwable is always rethrown.
            if(errorMessage != null && errorMessage.length() > 0) Toast.makeText(getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
            throw e;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Finds the popup button in the forum's on-screen row by matching its tag, which has the form
     * "id;type". Returns null when the row is scrolled out of view or the list is not set up.
     * ListView children cover only the visible rows, so position i maps to child i -
     * startPosition. Example: with the first visible position at 10, position 12 reads child 2.
     */
    public View findForumPopupButton(Element forum) {
        View foundButton = null;
        if (forum == null) return foundButton;
        if (this.items.size() == 0) return foundButton;
        if (this.forumAdapter == null) return foundButton;
        if (this.forumList == null) return foundButton;
        int startPosition = this.forumList.getFirstVisiblePosition();
        int endPosition = this.forumList.getLastVisiblePosition();
        if(startPosition < 0 || endPosition < 0) return foundButton;
        String tag = String.format("%d;%d", forum.getId(), forum.getType());
        for (int i = startPosition; i <= endPosition; i++) {
            View childView = this.forumList.getChildAt(i - startPosition);
            if(childView == null) continue;
            try {
                View pupBtn = childView.findViewById(R.id.forumOneItemPopupMenuBtn);
                if (pupBtn != null) {
                    Object tagValue = pupBtn.getTag();
                    if (tagValue != null && tagValue instanceof String) {
                        if(((String) tagValue).equals(tag)) {
                            foundButton = pupBtn;
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
        return foundButton;
    }

    /**
     * Every resume reloads with fetch set, so changes made while the fragment was hidden reach the
     * adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity) getMainActivity()).logEvent(tabName, "forumsActivity_resume");
        reloadForums(true);

        // In feed mode, collects a key for each row in items: the ForumItem key, or the Element
        // reference string. These keys go to ForumLookup. Rows that give no key are left out.
        if (Logger.isFeedMode()){
            AuthTokenStore.setActive(true);
            ArrayList<String> parsedMinitels = new ArrayList<String>();
            for(int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                String mtl = null;
                if(o != null) {
                    if (o instanceof ForumListAdapter.ItemWrapper) {
                        o = ((ForumListAdapter.ItemWrapper) o).data;
                    }
                    if(o instanceof ForumItem) {
                        mtl = ((ForumItem) o).getKey();
                    } else if (o instanceof Element) {
                        mtl = Element.toRef((Element) o);
                    }
                }
                if(mtl != null) parsedMinitels.add(mtl);
            }
            ForumLookup.updateKeys(parsedMinitels);
        }
    }

    /**
     * Returns the index of the first row whose forum has a positive unread count in
     * ApplicationStore, or 0 when no row has one, so the scroll falls back to the top. Rows that
     * are not Elements after unwrapping are skipped.
     */
    public int findFirstUnreadPosition() {
        if(items == null || items.size() == 0) return 0;
        for (int j = 0; j < items.size(); j++) {
            Object item = items.get(j);
            if(item == null) continue;
            Element forum = null;
            if (!(item instanceof Element)) {
                if (item instanceof ForumListAdapter.ItemWrapper) {
                    item = ((ForumListAdapter.ItemWrapper) item).data;
                    if(item != null && item instanceof Element) {
                        forum = (Element) item;
                    }
                }
            } else forum = (Element) item;

            if(forum != null) {
                int unreadCount = ApplicationStore.getUnreadCount(forum);
                if(unreadCount > 0) {
                    return j;
                }
            }
        }
        return 0;
    }

    /**
     * Sets up the views once per root view. It fills items, creates the adapter over items with
     * the row and popup handlers, styles the empty-state captions and the list, and then reads the
     * arguments.
     */
    public void setupViews(View viewRoot, Bundle savedInstanceState) {

        if (viewCreated) return;
        if(viewRoot == null) return;

        // Fills items without notifying or scrolling, because the adapter that would be notified
        // is created just below.
        reloadForums(false);

        // The first listener opens the tapped forum's channel. The second parses the popup
        // button's tag and opens the forum's context menu.
        forumAdapter = new ForumListAdapter(getMainActivity(), items, new View.OnClickListener() {
            public void onClick(View view) {
                openForumChannel(view);
            }
        }, new View.OnClickListener() {
            public void onClick(View view1) {
                if (view1 == null || view1.getTag() == null) return;
                String fe = view1.getTag().toString();
                StringUtils.LineReader lr = new StringUtils.LineReader(fe);
                // A missing token reads as -1. A zero or negative id or type ends the click
                // without a menu.
                int id = lr.nextToken(";", -1);
                int type = lr.nextToken(";", -1);
                if (id <= 0 || type <= 0) {
                    return;
                }
                Element forum = getForum(id, type);
                if (forum == null) return;
                showForumMenu(view1, forum, false, null, false);
            }
        }, this);

        RelativeLayout bgLayout = (RelativeLayout) viewRoot.findViewById(R.id.forumsListBgLayout);
        bgLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(getMainActivity(), "bg clicked", Toast.LENGTH_LONG).show();
            }
        });

        noForumsLayout = (RelativeLayout) viewRoot.findViewById(R.id.forumsNoForumsLayout);
        noForumsLayout.setVisibility(View.GONE);

        LinearLayout caption1Layout = (LinearLayout) viewRoot.findViewById(R.id.forumsNoForumsCaptionViewLayout);
        TextView caption1TextView = (TextView) viewRoot.findViewById(R.id.forumsNoForumsCaptionView);
        float scale = FontSettings.getFontScale();
        ViewUtils.applyTheme(caption1TextView, getMainActivity());
        ViewUtils.applyScale(caption1TextView, scale);
        // Padding follows the scaled text size. With a 40 px text size, the caption gets 40 px on
        // every side.
        int padding = (int) caption1TextView.getTextSize();
        caption1Layout.setPadding(padding, padding, padding, padding);
        caption1Layout.setBackground(null);

        LinearLayout caption2Layout = (LinearLayout) viewRoot.findViewById(R.id.forumsNoForumsAddForumLayout);
        TextView caption2TextView = (TextView) viewRoot.findViewById(R.id.forumsNoForumsAddForumText);
        ViewUtils.applyTheme(caption2TextView, getMainActivity());
        ViewUtils.applyScale(caption2TextView, scale);
        caption2TextView.setIncludeFontPadding(false);
        // Half the text size. With 40 px text, the add-forum button gets 20 px above and below and
        // 40 px left and right.
        int captionTextMargin = (int) (caption2TextView.getTextSize() * 0.5f);

        caption2Layout.setPadding(captionTextMargin * 2, captionTextMargin, captionTextMargin * 2, captionTextMargin);
        View.OnClickListener tapListener = new View.OnClickListener() {
            public void onClick(View view) {
                showMainMenu();
            }
        };
        // The layout and its text share one listener, so a tap anywhere on the button opens forum
        // creation.
        caption2Layout.setOnClickListener(tapListener);
        caption2TextView.setOnClickListener(tapListener);

        forumList = (ListView) viewRoot.findViewById(R.id.forumsListView);
        forumList.setDivider(null);
        forumList.setDividerHeight(0);
        forumList.setScrollbarFadingEnabled(false);
        forumList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        // With transcript mode disabled the list does not jump to the bottom when data changes;
        // reloadForums sets the scroll position itself.
        forumList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        ListStyler.apply(forumList, getMainActivity(), true);
        forumList.setAdapter(forumAdapter);

        LinearLayout listHeader = (LinearLayout) viewRoot.findViewById(R.id.forumsListTopHeader);
        if(listHeader != null) {
            listHeader.setOnClickListener(this);
        }
        listHeader.setVisibility(View.GONE);

        // When resolveArguments returns null, the scroll flag and the tab name keep their current
        // values.
        Bundle args = resolveArguments(savedInstanceState);
        if(args != null) {
            scrollToUnread = BundleUtils.getString(args, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", "").length() > 0;

            tabName = BundleUtils.getString(args, "tab_name", "");
        }
        ((ContactsMainMenuActivity) getMainActivity()).logEvent(tabName, "forumsActivity_create");
        viewCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getMainActivity()).logEvent(tabName, "forumsActivity_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean isCustomSort() {
        return sortMode == 1;
    }

    /**
     * Stores only the tab name, with an empty string in place of null. Any failure is ignored.
     */
    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) return;
        try {
            BundleUtils.putString(bundle, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception e) {
        }
    }

    /**
     * Each key overwrites its field only when BundleUtils.find reports it present, so a missing
     * key keeps the current value.
     */
    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        if (bundle == null) return;
        BundleUtils.BundleValue bv = null;
        bv = BundleUtils.find(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToUnread ? String.valueOf(true) : "");
        if(bv != null && bv.found) {
            scrollToUnread = bv.stringValue.length() > 0;
        }
        bv = BundleUtils.find(bundle, "tab_name", tabName);
        if(bv != null && bv.found) {
            tabName = bv.stringValue;
        }
    }

    public void scrollToFirstUnread() {
        Logger.info("FA", "scrollToFirstForumWithImportantUnread");
        int p = findFirstUnreadPosition();
        Logger.info("FA", "scrollToFirstForumWithImportantUnread pos=" + p);
        scrollTo(p, 0);
    }

    /**
     * On Lollipop or later, applies the saved pixel offset of the top row as well. Otherwise it
     * only selects the row, which then sits flush with the top.
     */
    public void scrollTo(int position, int offset) {
        if(forumList != null) {
            if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                forumList.setSelectionFromTop(position, offset);
            } else {
                forumList.setSelection(position);
            }
        }
    }

    @Override
    public String getScreenName() {
        return getScreenKey();
    }

    public static String getScreenKey() {
        return "main:forums";
    }

    /**
     * Switches between manual and automatic order, stores the choice in preferences, and resorts
     * items in place through runOnUi. It does nothing in feed mode or when the mode is unchanged.
     * ForumSorter.prepare runs before the sort, as in reloadForums.
     */
    public void setSortMode(boolean isCustom) {
        if(Logger.isFeedMode()) return;
        int oldMode = sortMode;
        sortMode = isCustom ? 1 : 0;
        if(sortMode != oldMode) {
            PrefsUtils.putInt("forums_list", "forums_sorting_mode_ini_value", isCustom ? 1 : 0, true);
            updateEmptyState(items);
            BaseActivity.runOnUi(this, new Runnable() {
                public void run() {
                    ForumSorter.prepare(items);
                    java.util.Collections.sort(items, sortMode == 1 ? new ForumSorter.PositionComparator() : new ForumOrderComparator());
                    if(forumAdapter != null) forumAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shared runnable that asks the server which actions one forum offers and posts the answer as
     * message 154. run() reads forum and revision under the instance lock, makes the request, and
     * checks revision again before it dispatches.
     */
    private static class ChangePositionTask implements Runnable {
        private static ChangePositionTask instance = null;
        /**
         * Creates the instance lazily, without locking. The static initializer of ForumsFragment
         * is the first caller.
         */
        public static ChangePositionTask getInstance() {
            if(ChangePositionTask.instance == null) {
                ChangePositionTask.instance = new ChangePositionTask();
            }
            return ChangePositionTask.instance;
        }
        public Element forum = null;
        /**
         * When the response arrives, a result whose snapshot is older than this counter is
         * dropped.
         */
        public int revision = 0;

        @Override
        public void run() {
            if(ChangePositionTask.instance == null) return;
            Element forum = null;
            int revision = 0;
            synchronized(ChangePositionTask.instance) {
                revision = ChangePositionTask.instance.revision;
                forum = ChangePositionTask.instance.forum;
            }
            if(forum == null) return;

            // The forum's reference string replaces __MINITEL__ in the URL template before
            // ServerUrls resolves it.
            String urlString = ServerUrls.resolve(UrlUtils.getChangePositionUrl().replace("__MINITEL__", Element.toRef(forum)));

            if(StringUtils.isEmpty(urlString)) return;

            // The defaults stay in place when the request or parsing fails, and a result built
            // from them is still dispatched.
            boolean entityExists = false;
            String tabName = null;
            boolean animate = false;
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                // A non-200 code or an empty body closes the connection and keeps the defaults.
                if (responseCode != 200) {
                    Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, urlString));
                    Logger.closeConnection(connection);
                } else {
                    String result = StringUtils.readStream(connection.getInputStream());
                    if (result == null || result.length() == 0) {
                        Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", urlString));
                        Logger.closeConnection(connection);
                    } else {
                        try {
                            JSONObject json = JsonUtils.parse(result);
                            // Only the "actions" object is read; when it is missing, the defaults
                            // stay.
                            if(json != null) json = JsonUtils.getObject(json, "actions", null);
                            if(json != null) {
                                // A non-empty "leave" marks the entity as existing and becomes the
                                // title. A non-empty "join" replaces the title and also sets
                                // animate. Example: {"leave":"L","join":"J"} gives exists true,
                                // title J, animate true; {"leave":"L"} alone gives exists true,
                                // title L, animate false.
                                String leaveActionName = JsonUtils.getString(json, "leave", null);
                                if(leaveActionName != null && leaveActionName.length() > 0) {
                                    entityExists = true;
                                }
                                else leaveActionName = null;
                                tabName = leaveActionName;
                                String joinActionName = JsonUtils.getString(json, "join", null);
                                if(joinActionName != null && joinActionName.length() > 0) {
                                    animate = true;
                                    entityExists = true;
                                    tabName = joinActionName;
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                            Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s",
                                    StringUtils.orDefault(result, "(empty)"), e.getMessage()));

                        }
                    }
                }

            } catch (Exception ex) {
            }
            // The revision check and the dispatch both run while holding the instance lock.
            if(ChangePositionTask.instance != null) {
                synchronized(ChangePositionTask.instance) {
                    // a newer request supersedes this result
                    if(revision < ChangePositionTask.instance.revision) return;
                    ActionDispatcher.dispatch(154, 0, 0, new ChangePositionResult(forum, entityExists, tabName, animate));
                }
            }
        }
    }

    /**
     * Sends a join or subscribe request for one forum and reports the outcome as message 155,
     * which handleMessage shows as a toast. onPreExecute clears the outcome, doInBackground
     * requests and parses it, and onPostExecute dispatches whatever outcome is left. A failed
     * request sends a null message, which the handler skips.
     */
    public class EntryActionTask extends BaseTask {
        private Element forum = null;
        private boolean joiningRequested = false;
        private boolean exists = false;
        private boolean subscribingRequested = false;
        private String result = null;

        public EntryActionTask(Element forum, boolean join, boolean subscribe) {
            this.forum = forum;
            joiningRequested = join;
            subscribingRequested = subscribe;
        }

        @Override
        protected void onPreExecute() {
            exists = false;
            result = null;
        }

        /**
         * Takes the boolean "result" as the success flag and maps the "notice" text, compared in
         * lower case, to a fixed user message. A missing notice, or one not in the known list,
         * replaces the message with an unknown-response text and forces exists to false. Example:
         * "Joined Successfully" lowers to a known value, so the joined message is used and the
         * server's flag is kept.
         */
        private void parseResponse(String response) {
            try {
                JSONObject json = JsonUtils.parse(response);
                boolean success = false;
                if (json != null) {
                    exists = JsonUtils.getBoolean(json, "result", false);
                    result = JsonUtils.getString(json, "notice", null);
                    success = true;
                    if(StringUtils.isEmpty(result)) {
                        result = "Неизвестный формат ответа";
                        success = false;
                    } else {
                        String value = result.toLowerCase();
                        if(value.equals("already member")) {
                            value = "Вы уже там состоите";
                        } else if(value.equals("request already sent")) {
                            value = "Запрос уже отправлен на рассмотрение";
                        } else if(value.equals("request sent")) {
                            value = "Запрос успешно отправлен";
                        } else if(value.equals("joined successfully")) {
                            value = "Вступление прошло успешно";
                        } else if(value.equals("left successfully")) {
                            value = "Выход прошел успешно";
                        } else if(value.equals("subscribed successfully")) {
                            value = "Подписка на канал прошла успешно";
                        } else if(value.equals("unsubscribed successfully")) {
                            value = "Отписка от канала прошла успешно";
                        } else if(value.equals("user not found")) {
                            value = "Пользователь не найден";
                        }  else if(value.equals("group not found")) {
                            value = "Группа не найдена";
                        }  else if(value.equals("parent group not found")) {
                            value = "Родительская группа не найдена";
                        }  else if(value.equals("group invitation required")) {
                            value = "Необходимо приглашение в группу";
                        }  else if(value.equals("parent group invitation required")) {
                            value = "Необходимо приглашение в родительскую группу";
                        }  else if(value.equals("event not found")) {
                            value = "Мероприятие не найдено";
                        }  else if(value.equals("channel not found")) {
                            value = "Канал не найден";
                        }  else if(value.equals("access denied")) {
                            value = "Действие запрещено";
                        } else {
                            value = "Неизвестный типа ответа от сервера";
                            success = false;
                        }
                        result = value;
                    }
                }
                // Also reached when JsonUtils.parse returns null; result then stays null.
                if(!success) {
                    exists = false;
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s"
                            , StringUtils.orDefault(response, "(empty)")));
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s",
                        StringUtils.orDefault(response, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (forum == null) return null;

            // The template gets the forum reference plus 1 or 0 for each flag. Example: join
            // without subscribe fills __JOIN_VALUE__ with 1 and __SUBSCRIBE_VALUE__ with 0.
            String urlString = ServerUrls.resolve(UrlUtils.getEntryActionUrl().replace("__MINITEL__", Element.toRef(forum))
                    .replace("__JOIN_VALUE__", joiningRequested ? "1" : "0")
                    .replace("__SUBSCRIBE_VALUE__", subscribingRequested ? "1" : "0"));

            if (StringUtils.isEmpty(urlString)) return null;

            // Network and stream failures are swallowed, so the outcome stays as onPreExecute
            // cleared it.
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                if (responseCode != 200) {
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, urlString));
                    Logger.closeConnection(connection);
                    return null;
                }

                String response = StringUtils.readStream(connection.getInputStream());
                if (response == null || response.length() == 0) {
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>no response, url=%s", urlString));
                    Logger.closeConnection(connection);
                    return null;
                }

                parseResponse(response);

            } catch (Exception ex) {
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // this.result is the field, not the Void parameter with the same name.
            ActionDispatcher.dispatch(155, 0, 0, new EntryActionResult(forum, exists, this.result));
        }

    }

    /**
     * Payload of message 154. highlight carries the entity-exists flag, and tabTitle carries the
     * leave or join action text.
     */
    public static class ChangePositionResult {
        public Element forum = null;
        public boolean highlight = false;
        public String tabTitle = null;
        public boolean animate = false;

        public ChangePositionResult(Element forum, boolean highlight, String tabTitle, boolean animate) {
            this.forum = forum;
            this.highlight = highlight;
            this.tabTitle = tabTitle;
            this.animate = animate;
        }
    }

    /**
     * Payload of message 155. success mirrors the server's "result" flag, and message holds the
     * translated notice.
     */
    public static class EntryActionResult {
        public Element forum = null;
        public boolean success = false;
        public String message = null;

        public EntryActionResult(Element forum, boolean success, String message) {
            this.forum = forum;
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Builds and shows the context menu for one forum, anchored on view; it shows nothing when
     * either one is null. Entries come in a fixed order, and each is added only when its condition
     * holds. Several click handlers check their condition again when tapped. Any exception while
     * building or showing the menu is swallowed.
     */
    public void showForumMenu(View view, final Element forum, boolean exists, String tabTitle, boolean animate) {

        if (forum == null) return;
        if (view == null) return;

        try {
            final int type = forum.getType();
            final int id = forum.getId();

            int currentPosition = -1;
            for (int j = 0; j < items.size(); j++) {
                Object item = items.get(j);
                if(item == null) continue;
                Element et = null;
                if (item instanceof Element) {
                    et = (Element) item;
                } else if (item instanceof ForumListAdapter.ItemWrapper) {
                    Object data = ((ForumListAdapter.ItemWrapper) item).data;
                    if (data != null && data instanceof Element) {
                        et = (Element) data;
                    }
                }
                if (et != null && et.equals(forum)) {
                    currentPosition = j;
                    break;
                }
            }

            // The move submenu needs manual order and the forum present in items. It is then
            // offered only when PositionUtils allows at least one direction.
            boolean needOrderMenu = (sortMode == 1 && items.size() > 0 && currentPosition >= 0);
            boolean canMoveTop = false;
            boolean canMoveUp = false;
            boolean canMoveDown = false;
            boolean canMoveBottom = false;

            if(needOrderMenu) {
                final int listSize = items.size();
                canMoveTop = PositionUtils.canMoveToStart(currentPosition, listSize);
                canMoveUp = PositionUtils.canMoveUp(currentPosition, listSize);
                canMoveDown = PositionUtils.canMoveDown(currentPosition, listSize);
                canMoveBottom = PositionUtils.canMoveToEnd(currentPosition, listSize);
                needOrderMenu = (canMoveTop || canMoveUp || canMoveDown || canMoveBottom);
            }

            ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();

            String text= ApplicationStore.isPinned(forum) ? StringUtils.getString(this, R.string.action_forum_set_pinned_false) : StringUtils.getString(this, R.string.action_forum_set_pinned_true);
            menuItems.add(new ContextMenuItem(
                    "@drawable;vmg_empty;vmg_pin_white",
                    text, new View.OnClickListener() {
                public void onClick(View view) {
                    // Reads the pinned state again when tapped, so the entry toggles the current
                    // value and not the value it was labelled with.
                    boolean newValue = !ApplicationStore.isPinned(forum);
                    ApplicationStore.setPinned(forum, newValue);
                    repaintItem(forum);
                }
            }
            ));

            if (needOrderMenu) {
                final ArrayList<ContextMenuItem> moveItems = new ArrayList<ContextMenuItem>();

                if(canMoveTop) {
                    moveItems.add(new ContextMenuItem("@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_move_item_to_list_start),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(forum, true, true);
                                }
                            }));
                }
                if(canMoveUp) {
                    moveItems.add(new ContextMenuItem("@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_move_item_in_list_higher),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(forum, true, false);
                                }
                            }));
                }
                if(canMoveDown) {
                    moveItems.add(new ContextMenuItem("@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_move_item_in_list_lower),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(forum, false, false);
                                }
                            }));
                }
                if(canMoveBottom) {
                    moveItems.add(new ContextMenuItem("@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_move_item_to_list_end),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(forum, false, true);
                                }
                            }));
                }

                // A click opens moveItems as a second context menu anchored on the row. Its final
                // argument is true, where the main menu passes false.
                menuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_move_in_list),
                                false, false, true, false, false, false, new View.OnClickListener() {
                            public void onClick(View view) {
                                if (view == null) return;
                                // the submenu is anchored to the whole menu row
                                LinearLayout layout = (LinearLayout) (view.getId() != R.id.contextMenuItemLayoutTotalLayout
                                        ? view.getParent() : view);

                                BaseActivity activity = getMainActivity();
                                Point screenSize = activity.getScreenSize();
                                ContextMenu.show(moveItems, activity, layout, screenSize.x, screenSize.y, activity.getStatusBarHeight(), activity.getNavigationBarHeight(), true);
                            }
                        }));
            }

            // Mark-all-read is offered only when the two-argument unread count is positive.
            int unreadCount = ApplicationStore.getUnreadCount(forum, true);
            if (unreadCount > 0) {
                menuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_mark_all_readed), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedMarkRepository.markAllRead(forum);
                        repaintItem(forum);
                    }
                }));
            }

            // Forums of type 4 get a join or leave entry, depending on whether the current user
            // has joined. With no current user, the entry offers joining.
            if (forum.getType() == 4) {
                Element user = CurrentUser.getCurrent();
                boolean joined = false;
                if (user != null) {
                    joined = user.isJoined(type, id);
                }

                final boolean checkForEnter = !joined;
                final String buttonText = joined ? "Покинуть" : "Вступить";

                menuItems.add(new ContextMenuItem("@drawable;vmg_empty", buttonText, new JoinLeaveClickListener(this, forum, buttonText, checkForEnter)));
            }

            // The label follows the subscription state at the time the menu is built.
            String forumSubscribeActionText = ApplicationPermissions.isSubscribed(forum) ? StringUtils.getString(this, R.string.action_forum_unsubscribe_channel) : StringUtils.getString(this, R.string.action_forum_subscribe_channel);

            menuItems.add(new ContextMenuItem("@drawable;vmg_empty", forumSubscribeActionText, new SubscribeClickListener(this, forum)));

            if (ApplicationPermissions.hasApplication(forum)) {
                menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
                        StringUtils.getString(R.string.action_forum_open_application), new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!ApplicationPermissions.hasApplication(forum)) return;
                        BaseActivity.openApplication(forum, getMainActivity());
                    }
                }));
            }

            // A messages entry appears only for type 2 with a positive id.
            if (id > 0 && type == 2) {
                menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages",
                        StringUtils.getString(R.string.action_forum_open_messages), new View.OnClickListener() {
                    public void onClick(View view) {
                        if (id > 0 && type == 2) {
                            ((ContactsMainMenuActivity) getMainActivity()).openUserMessages(id, true);
                        }
                    }
                }));
            }

            if (forum.hasForum()) {
                menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white",
                        StringUtils.getString(R.string.action_forum_open_forum), new View.OnClickListener() {
                    public void onClick(View view) {
                        if (id >= 0 && type >= 0) {
                            ((ContactsMainMenuActivity) getMainActivity()).openChannel(id, type, true);
                        }
                    }
                }));
            }

            {
                // Files shared with another user need WebDAV enabled, a positive id, type 2, and
                // an id different from the current user's.
                boolean fActive = AppState.isWebdavEnabled() && id > 0 && type == 2 && id != CurrentUser.getId();
                if (fActive) {
                    menuItems.add(new ContextMenuItem(
                            "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                            "Общие файлы с пользователем", new View.OnClickListener() {
                        public void onClick(View view) {
                            if (BaseActivity.hasFilesAccess(id, type)) {
                                if (type == 2 && id != CurrentUser
                                        .getId()) {
                                    final int category = 2;
                                    BaseActivity.openFiles((ContactsMainMenuActivity)
                                            getMainActivity(), id, type, category, null, null);
                                }
                            }
                        }
                    }));
                }
            }
            {
                boolean hasAccess = BaseActivity.hasFilesAccess(id, type);
                // This parses as (hasAccess && type == 2) ? id == own id : hasAccess. So type 2
                // needs access and the current user's own id, and other types need access alone.
                // Example: type 2 with access and another user's id gives false.
                boolean fActive = hasAccess && type == 2 ? id == CurrentUser.getId() : hasAccess;
                if (fActive) {
                    String title = "Файлы отдела";
                    // Category 7 for type 2 and 1 otherwise. The title depends on the type and,
                    // for organizations, on the account role.
                    final int category = type == 2 ? 7 : 1;


                    if (type == 2) title = "Мои файлы";
                    else if (ElementKinds.isOrganization(type, id)) {
                        title = AccountUtils.isMember() || AccountUtils.isGuest() ? "Файлы " +
                                "сообщества" : "Файлы организации";
                    }

                    menuItems.add(new ContextMenuItem(
                            "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                            title, new View.OnClickListener() {
                        public void onClick(View view) {
                            if (BaseActivity.hasFilesAccess(id, type)) {
                                BaseActivity.openFiles((ContactsMainMenuActivity)
                                        getMainActivity(), id, type, category, null, null);
                            }
                        }
                    }));
                }
            }

            menuItems.add(new ContextMenuItem(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    StringUtils.getString(R.string.action_forum_open_marks), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (id >= 0 && type >= 0)
                        BaseActivity.openMarks(getMainActivity(), id, type, false);
                }
            }));

            menuItems.add(new ContextMenuItem(
                    "@drawable;vmg_empty;vmg_context_menu_info",
                    StringUtils.getString(R.string.action_forum_open_info), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (id >= 0 && type >= 0)
                        BaseActivity.openInfo(getMainActivity(), id, type);
                }
            }));

            BaseActivity activity = getMainActivity();
            Point screenSize = activity.getScreenSize();
            // The menu is placed using the screen size and the status and navigation bar heights.
            ContextMenu.show(menuItems, activity, view, screenSize.x, screenSize.y, activity.getStatusBarHeight(), activity.getNavigationBarHeight(), false);
        } catch (Exception activityNotAttached) {
        }
    }

    @Override
    public String getLogName() {
        return "ForumsActivity";
    }

    /**
     * Lets the base class claim a message first, then maps message codes to reloads or redraws.
     * Returning true consumes the message. That happens for 76, 141 and 191, and for 155 when it
     * carries an EntryActionResult. The other branches return false so other handlers still see
     * the message.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if(super.handleMessage(msg)) return true;

        switch(msg.what) {
            case 76:
            case 141:
            case 191:
                reloadForums(true);
                return true;

            case ApplicationStore.MESSAGE_FORUMS:
            case 99:
                reloadForums(true);
                return false;

            case ElementSync.MESSAGE_CHANGED:
                // A change to the current user causes a full reload, because the list includes
                // that user's children. Any other change only redraws.
                if(msg.obj != null && Element.isSame(msg.obj, CurrentUser.getCurrent())) {
                    reloadForums(true);
                    return false;
                }
                notifyAdapter(true, msg.obj);
                return false;

            case 86:
                notifyAdapter(true, msg.obj);
                return false;

            case 155:
                if(!(msg.obj instanceof EntryActionResult)) return false;
                EntryActionResult earResult = (EntryActionResult) msg.obj;
                if(earResult.forum == null) return true;
                if(StringUtils.isEmpty(earResult.message)) return true;
                Toast.makeText(getMainActivity(), earResult.message, Toast.LENGTH_LONG).show();
                return true;

            case 154:
                if(!(msg.obj instanceof ChangePositionResult)) return false;
                ChangePositionResult cpResult = (ChangePositionResult) msg.obj;
                if(cpResult.forum == null) return false;
                // When the forum's row is off screen, findForumPopupButton returns null and
                // showForumMenu returns without a menu.
                showForumMenu(findForumPopupButton(cpResult.forum), cpResult.forum, cpResult.highlight, cpResult.tabTitle, cpResult.animate);
                return false;

            case 64:
            case 65:
            case 67:
            case 192: {
                notifyAdapter(false, null);
                return false;
            }

            case 66: {
                // reload only for animated repaints, or the forced one while manually sorted
                int animateOn = msg.arg1;
                boolean animate = animateOn == AnimationFlags.ANIMATE_ON || (animateOn == 337 && sortMode == 1);
                if(!animate) return false;
                reloadForums(true);
                return false;
            }

            case 185: {
                if(!Logger.isFeedMode()) return false;
                reloadForums(true);
                return false;
            }

            default:
                return false;
        }
    }

    /**
     * Shows either the list or the empty-state layout; a null list counts as empty.
     */
    private void updateEmptyState(ArrayList<Object> items) {
        boolean noForums = items == null || items.size() == 0;
        if(forumList != null) forumList.setVisibility(noForums ? View.GONE : View.VISIBLE);
        if(noForumsLayout != null) noForumsLayout.setVisibility(noForums ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds items through runOnUi. It collects forums into a set, sorts them, and wraps each
     * one in an ItemWrapper. With fetch set, it replaces items, redraws, and restores or changes
     * the scroll position; with fetch set but no adapter, items is left unchanged. Without fetch,
     * it only fills items, as setupViews needs.
     */
    private void reloadForums(final boolean fetch) {
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {

                int scrollPosition = -1;
                int offset = 0;
                // Records the first visible row and its pixel offset below the list padding, so
                // the rebuilt list can return there. -1 means there is nothing to restore.
                if(forumList != null){
                    View v = forumList.getChildAt(0);
                    if(v != null){
                        scrollPosition = forumList.getFirstVisiblePosition();
                        offset = v.getTop() - forumList.getPaddingTop();
                    }
                }

                // The set drops equal entries, so a forum that comes from several sources appears
                // once.
                HashSet<Object> elements = new HashSet<Object>();
                boolean sortForums = true;

                // Feed mode lists only the token store's ForumItems and orders them by unread
                // count, ignoring sortMode.
                if(Logger.isFeedMode()) {
                    sortForums = false;
                    ArrayList<ForumItem> items = AuthTokenStore.getForumItems();
                    if(items != null) elements.addAll(items);
                } else {
                    if(ApplicationStore.forums != null) elements.addAll(ApplicationStore.forums);
                    ApplicationPermissions.reloadSubscriptions();
                    // A non-empty subscription map adds its keys, an empty one adds the default
                    // forums, and a null map adds neither.
                    if(ApplicationPermissions.subscriptions != null) {
                        if(ApplicationPermissions.subscriptions.size() > 0) elements.addAll(ApplicationPermissions.subscriptions.keySet());
                        else elements.addAll(AccountUtils.defaultForums);
                    }
                    Element am = CurrentUser.getCurrent();
                    if (am != null) {
                        // Keeps only children of types 1, 4 and 10 that are neither null nor
                        // hidden. Each type 10 child, hidden or not, is replaced by the element
                        // with the same id and type 4. Example: child id 7 of type 10 adds element
                        // 7 of type 4 and is itself removed.
                        HashSet<Element> cm = am.getChildren().getElements();
                        Iterator<Element> cmi = cm.iterator();
                        Integer[] allowedForums = new Integer[] { 1, 4, 10};
                        List<Integer> allowedForumsList = new ArrayList<Integer>(Arrays.asList(allowedForums));
                        while(cmi.hasNext()) {
                            Element el = cmi.next();
                            boolean removeEl = el == null;
                            if(!removeEl) {
                                removeEl = !allowedForumsList.contains(el.getType());
                                if(!removeEl) {
                                    if(el.getType() == 10) {
                                        // replaced by the same id with type 4
                                        Element vfe = el;
                                        vfe = ElementFactory.getElement(vfe.getId(), 4);
                                        elements.add(vfe);
                                        removeEl = true;
                                    }
                                    else if(el.isHidden()) {
                                        removeEl = true;
                                    }
                                }
                            }
                            // Removing through the iterator is required while iterating the set.
                            if(removeEl) cmi.remove();
                        }
                        elements.addAll(cm);
                    }
                }

                ArrayList<Object> temp = new ArrayList<Object>();
                temp.addAll(elements);

                Comparator<Object> comparator = null;
                if(sortForums) {
                    ForumSorter.prepare(temp);
                    comparator = (sortMode == 1 ? new ForumSorter.PositionComparator() : new ForumOrderComparator());
                } else {
                    comparator = new UnreadOrderComparator();
                }
                java.util.Collections.sort(temp, comparator);

                // Empty-state visibility follows the new contents even when fetch is false.
                updateEmptyState(temp);

                ArrayList<Object> prepared = new ArrayList<Object>();
                for (int j = 0; j < temp.size(); j++) {
                    ForumListAdapter.ItemWrapper iw = new ForumListAdapter.ItemWrapper(temp.get(j), null);
                    prepared.add(iw);
                }
                if (fetch) {
                    if (forumAdapter != null) {
                        items.clear();
                        items.addAll(prepared);
                        forumAdapter.notifyDataSetChanged();
                    }

                    // The first fetching reload consumes the scroll-to-unread request; later
                    // reloads restore the recorded position.
                    if(scrollToUnread) {
                        scrollToUnread = false;
                        scrollToFirstUnread();
                    } else {
                        if (scrollPosition >= 0) scrollTo(scrollPosition, offset);
                    }
                } else {
                    items.clear();
                    items.addAll(prepared);
                }
            }
        });
    }

    /**
     * Opens the channel of the tapped row, whose tag is "id;type", only when its EL_CONTENT
     * parameters enable the feed. Otherwise, or when the tag is invalid, it shows an unavailable
     * toast. Missing content is parsed as the string "null".
     */
    private void openForumChannel(View view) {
        if (view == null) return;
        if (view.getTag() == null) return;

        String item = view.getTag().toString();

        StringUtils.LineReader lr = new StringUtils.LineReader(item);
        int id = lr.nextToken(";", -1);
        int type = lr.nextToken(";", -1);
        if (id >= 0 && type >= 0) {
            String content = AppInfo.Lookup.get(id, type).getString("EL_CONTENT");
            content = StringUtils.orDefault(content, "null");
            HashMap<String, String> map = ParamUtils.parse(content);
            boolean userChannel = type == 2;
            String feedEnabled = userChannel ? "0" : "1";

            // feed_enabled defaults to "0" for type 2 and to "1" otherwise. So a type 2 element
            // without the key shows the toast, while a type 4 one opens.
            feedEnabled = StringUtils.orDefault(map.get("feed_enabled"), feedEnabled);
            if(feedEnabled.equals("1")) {
                ((ContactsMainMenuActivity) getMainActivity()).openChannel(id, type, true);
                return;
            }
        }
        Toast.makeText(getMainActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The list header opens the channel screen with id -1 and type 0.
            case R.id.forumsListTopHeader:
                ((ContactsMainMenuActivity)getMainActivity()).openChannel(-1, 0, true);
            default:
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the stored sort mode; the default is 0 when none was saved.
        this.sortMode = PrefsUtils.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
    }

    /**
     * Puts the tab name and the scroll flag into the arguments and presets sortMode from
     * preferences; onCreate reads it again.
     */
    public static ForumsFragment newInstance(String tabName, boolean scrollToFirstForumWithImportantUnread) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        // any non-empty value turns scrolling on
        args.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToFirstForumWithImportantUnread ? String.valueOf(true) : "");
        ForumsFragment fragment = new ForumsFragment();
        fragment.sortMode = PrefsUtils.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTiming("FA.onActivityCreated<", Logger.logTiming("FA.onActivityCreated>", 0L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept while the fragment lives. The first call sets it up, later
        // calls only invalidate it, so items and the adapter carry over.
        if(getRootView() == null) {
            View viewRoot = inflater.inflate(R.layout.activity_forums_list, container, false);
            viewCreated = false;
            setRootView(viewRoot);
            setupViews(viewRoot, savedInstanceState);
        } else {
            invalidateView();
        }
        return getRootView();
    }

    /**
     * Feed-mode order. Entries without a ForumItem go last, forums with unread items come before
     * those without, and a higher unread count comes first. Fully read forums are sorted by title.
     * Example: counts 5 and 2 give 2 - 5 = -3, so the forum with 5 comes first.
     */
    public static final class UnreadOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            ForumItem element1 = null;
            if (lhs != null) {
                if (!(lhs instanceof ForumItem)) {
                    if (lhs instanceof ForumListAdapter.ItemWrapper) {
                        Object data = ((ForumListAdapter.ItemWrapper) lhs).data;
                        if (data != null && data instanceof ForumItem) {
                            element1 = (ForumItem) data;
                        }
                    }
                } else {
                    element1 = (ForumItem) lhs;
                }
            }

            ForumItem element2 = null;
            if (rhs != null) {
                if (!(rhs instanceof ForumItem)) {
                    if (rhs instanceof ForumListAdapter.ItemWrapper) {
                        Object data = ((ForumListAdapter.ItemWrapper) rhs).data;
                        if (data != null && data instanceof ForumItem) {
                            element2 = (ForumItem) data;
                        }
                    }
                } else {
                    element2 = (ForumItem) rhs;
                }
            }

            if (element1 == null && element2 == null) {
                return 0;
            }
            if (element2 == null) {
                return -1;
            }
            if (element1 == null) {
                return 1;
            }

            int unread1 = element1.getUnreadCount();
            int unread2 = element2.getUnreadCount();
            // This step decides only when one forum is unread and the other is read. Two unread
            // forums fall through to the count difference.
            if (unread1 > 0) {
                if (unread2 <= 0) return -1;
            } else if (unread2 > 0) return 1;

            if(unread1 == unread2 && unread2 == 0) return element1.getTitle().compareTo(element2.getTitle());

            return unread2 - unread1;
        }
    }

    /**
     * Automatic order for the normal list. Null entries go last. For owners and members, top
     * elements come first. Then pinned comes before unpinned, non-listable (subscribed or type 9)
     * before listable, and unread before read. Last, the higher stored position comes first.
     * Example: positions 3 and 7 give 7 - 3 = 4, so the element at 7 comes first.
     */
    public static final class ForumOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            Element element1 = null;
            if (lhs != null) {
                if (!(lhs instanceof Element)) {
                    if (lhs instanceof ForumListAdapter.ItemWrapper) {
                        Object data = ((ForumListAdapter.ItemWrapper) lhs).data;
                        if (data != null && data instanceof Element) {
                            element1 = (Element) data;
                        }
                    }
                } else {
                    element1 = (Element) lhs;
                }
            }

            Element element2 = null;
            if (rhs != null) {
                if (!(rhs instanceof Element)) {
                    if (rhs instanceof ForumListAdapter.ItemWrapper) {
                        Object data = ((ForumListAdapter.ItemWrapper) rhs).data;
                        if (data != null && data instanceof Element) {
                            element2 = (Element) data;
                        }
                    }
                } else {
                    element2 = (Element) rhs;
                }
            }

            if (element1 == null && element2 == null) {
                return 0;
            }
            if (element2 == null) {
                return -1;
            }
            if (element1 == null) {
                return 1;
            }

            if(AccountUtils.isOwner() || AccountUtils.isMember()) {
                if (ElementKinds.isTop(element1)) return -1;
                if (ElementKinds.isTop(element2)) return 1;
            }

            boolean isPinned1 = ApplicationStore.isPinned(element1);
            boolean isPinned2 = ApplicationStore.isPinned(element2);
            if(isPinned1 != isPinned2) return isPinned1 ? -1 : 1;

            boolean isListable1 = ForumsFragment.isListable(element1);
            boolean isListable2 = ForumsFragment.isListable(element2);
            if(isListable1 != isListable2) return isListable1 ? 1 : -1;

            int unread1 = ApplicationStore.getUnreadCount(element1);
            int unread2 = ApplicationStore.getUnreadCount(element2);
            if (unread1 > 0 && unread2 == 0) return -1;
            if (unread2 > 0 && unread1 == 0) return 1;

            return ApplicationStore.getOrderEntry(element2).position - ApplicationStore.getOrderEntry(element1).position;
        }
    }

}
