/*
 * Drives a screen that lists the user's forums (channels) and lets them search the server for
 * more. bindViews() receives every view and then runs setupViews(), which styles the views, fills
 * the forums list from the permission store and wires the click listeners. Clicking search runs a
 * SearchTask for the first page. Clicking a "load more" row runs a PagedSearchTask, and its items
 * reach onPageLoaded() only while its request tag is still in pendingRequestTags. Both adapters
 * share the click listeners and the iconCache/iconRequests maps, and handleMessage() uses those
 * maps to drop stale icons and redraw rows.
 */
package app.about;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import account.AccountUtils;
import app.forum.adapter.ApplicationItem;
import app.forum.adapter.ApplicationListAdapter;
import contacts.Element;
import logging.ConstantsHelper;
import logging.CurrentUser;
import logging.ServerUrls;
import logging.ElementSync;
import permissions.ApplicationPermissions;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.Logger;
import app.ui.ResourceUtils;
import ui.TaskTracker;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both the search button and the icon route here, as do the three views of the "create channel"
 * button. Views must be supplied through bindViews() before any other method touches them.
 */
public class ManageForumsScreen implements View.OnClickListener {
    /**
     * Used for fonts, resources and navigation, as the toast context in the tasks, and as the log
     * tag source for TaskTracker.
     */
    private BaseActivity activity;

    /**
     * May be null; notifyCreateChannelRequested() then does nothing.
     */
    private CreateChannelListener createChannelListener;

    private LinearLayout addButtonLayout          = null;
    private TextView     addButtonPlusText        = null;
    private TextView     addButtonCaptionText     = null;

    private ListView     forumsList               = null;
    private ListView     searchResultsList        = null;
    private EditText     searchEdit               = null;
    private ImageView    clearSearchButton        = null;
    private LinearLayout emptyStateLayout         = null;
    private TextView     emptyStateText           = null;
    private LinearLayout searchLayout             = null;
    private LinearLayout searchButtonLayout       = null;
    private ImageView    searchIcon               = null;
    private LinearLayout loadingLayout            = null;
    private ImageView    loadingIcon              = null;

    /**
     * The user's own forums, backing forumsAdapter. Only loadForums() results are put here.
     */
    private ArrayList<ApplicationItem> forums         = new ArrayList<ApplicationItem>();
    /**
     * Search hits backing searchResultsAdapter. A trailing item with isMoreItem set acts as the
     * "load more" row.
     */
    private ArrayList<ApplicationItem> searchResults  = new ArrayList<ApplicationItem>();

    private ApplicationListAdapter forumsAdapter         = null;
    private ApplicationListAdapter    searchResultsAdapter  = null;

    /**
     * Drawables keyed by a cache tag, shared by both adapters. handleMessage() removes an entry to
     * force a reload, and showSearchResults() empties it.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
    /**
     * Maps each element whose icon was requested to its key in iconCache, so that a message
     * carrying an Element can find the cached drawable to evict.
     */
    private HashMap<Element, String>    iconRequests = new HashMap<Element, String>();

    /**
     * Tags of page requests still in flight. A non-empty set blocks "load more" clicks, and a
     * response whose tag is missing is dropped.
     */
    private HashSet<String> pendingRequestTags = new HashSet<String>();

    /**
     * Implemented by the host to react to the "create new channel" button.
     */
    public interface CreateChannelListener {
        void onCreateChannelRequested();
    }

    public ManageForumsScreen(BaseActivity activity, CreateChannelListener createChannelListener) {
        this.activity = activity;
        this.createChannelListener = createChannelListener;
    }

    private void notifyCreateChannelRequested() {
        if (createChannelListener != null) createChannelListener.onCreateChannelRequested();
    }

    /**
     * Builds a tag from this object's toString() and the current time, then registers it in
     * pendingRequestTags. For example, if "X_100" is already pending, the loop yields
     * "X_100X_100".
     */
    private String nextRequestTag() {
        String base = String.format("%s_%d", this.toString(), System.currentTimeMillis());
        String result = base;
        // append the base tag until the tag is unique among pending requests
        while (pendingRequestTags.contains(result)) {
            result = String.format("%s%s", result, base);
        }
        // The tag stays registered until onPageLoaded() or a failed request removes it, or search() clears the set. A
        // pending tag blocks further "load more" clicks.
        pendingRequestTags.add(result);
        return result;
    }

    /**
     * Builds the first-page or paged query with the account's root group added.
     */
    public static String buildSearchQuery(String searchInfo, int offset) {
        return buildSearchParams(searchInfo, offset, true);
    }

    /**
     * Returns "" for a null or empty search word or an encoding failure, and callers treat "" as
     * "no search". For example, word "a b" with offset 30 gives
     * "&word=a+b&limit=30&offset=30&mode=subjects", followed by "&root_group=<id>" when a root
     * group exists. The string begins with "&", so it is appended to a search URL that already has
     * parameters.
     */
    public static String buildSearchParams(String searchInfo, int offset, boolean addRootGroup) {
        String result = "";
        if (searchInfo == null || searchInfo.length() == 0) return result;
        String params = "";
        // The page size sent as limit. SearchTask.SEARCH_THRESHHOLD uses the same value to decide
        // whether a first page gets a "load more" row.
        final int maxCount = 30;
        try {
            params = String.format("&word=%s&limit=%d&offset=%d", URLEncoder.encode(searchInfo, "utf-8"), maxCount, offset);
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.warn("MFRC", "getSearchParams error " + ex.getMessage());
            return result;
        }
        params = params + "&mode=subjects";
        if (addRootGroup) {
            Element rootGroup = AccountUtils.getRootGroup();
            if (rootGroup != null) params = String.format("%s&root_group=%s", params, rootGroup.getId());
        }

        result = params;
        return result;
    }

    /**
     * Called only from bindViews(). The add-button texts, both lists, searchLayout, the search
     * button views and searchEdit are dereferenced without null checks, so they must all be
     * supplied. Only loadingLayout, clearSearchButton and the empty-state views are optional.
     */
    private void setupViews() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        BaseActivity.setupLoadingImage(loadingIcon);

        addButtonPlusText.setIncludeFontPadding(false);
        addButtonCaptionText.setIncludeFontPadding(false);

        // The clear button only empties the text field. The resulting afterTextChanged() call
        // switches back to the forums list.
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEdit != null) searchEdit.setText("");
                }
            });
            clearSearchButton.setVisibility(View.GONE);
        }

        // The shared base text size. The "+" is drawn at 1.5 times this size, and the caption at
        // the size itself.
        float btnPlusFontSize = FontSettings.getTextSize();

        ViewUtils.applyFont(addButtonPlusText, activity);
        ViewUtils.applyFont(addButtonCaptionText, activity);

        ViewUtils.setTextSize(addButtonPlusText, 1.5f * btnPlusFontSize);
        ViewUtils.setTextSize(addButtonCaptionText, btnPlusFontSize);

        addButtonPlusText.setText("+");
        addButtonPlusText.setTypeface(addButtonPlusText.getTypeface(), Typeface.BOLD);
        addButtonCaptionText.setText(" Создать новый канал");

        // The background must be a GradientDrawable, or this cast fails. newDrawable().mutate()
        // gives this view its own copy, so recolouring it does not change other views that share
        // the same constant state.
        GradientDrawable bkgGr = (GradientDrawable) addButtonLayout.getBackground().getConstantState().newDrawable().mutate();
        int bkgColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
        bkgGr.setColor(bkgColor);
        BackgroundUtils.setBackground(addButtonLayout, bkgGr);

        addButtonLayout.setOnClickListener(this);
        addButtonPlusText.setOnClickListener(this);
        addButtonCaptionText.setOnClickListener(this);

        forumsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        forumsList.setDivider(null);
        forumsList.setScrollbarFadingEnabled(false);
        forumsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListStyler.apply(forumsList, activity, true);
        searchResultsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultsList.setDivider(null);
        searchResultsList.setScrollbarFadingEnabled(false);
        searchResultsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListStyler.apply(searchResultsList, activity, true);

        // Fills the forums list before the adapter is created, so the first layout already shows
        // the user's forums.
        forums.clear();
        ArrayList<ApplicationItem> tmpItems = loadForums();
        forums.addAll(tmpItems);

        // Each row view carries its ApplicationItem as its tag. A "load more" row starts the next
        // page at its stored offset and word, and any other row opens the forum.
        View.OnClickListener clItem = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag instanceof ApplicationItem) {
                        ApplicationItem item = (ApplicationItem) tag;
                        if (item.isMoreItem) {
                            // Ignores the click while any page request is pending, so the same
                            // page cannot be appended twice.
                            if (pendingRequestTags.size() > 0) return;

                            int offset = item.nextOffset;
                            String info = item.searchWord;
                            PagedSearchTask task = new PagedSearchTask("Поиск", String.format("offset=%d,word=%s", offset, info), activity, info, ManageForumsScreen.this, offset, nextRequestTag());
                            task.execute();
                        } else {
                            BaseActivity.openForum(activity, item.getId(), item.getType());
                        }
                    }
                }
            }
        };

        // Secondary action on a row: opens the item's info screen instead of the forum.
        View.OnClickListener clEditItem = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag instanceof ApplicationItem) {
                        ApplicationItem item = (ApplicationItem) tag;
                        BaseActivity.openInfo(activity, item.getId(), item.getType());
                    }
                }
            }
        };

        // Both adapters get the same listeners and icon maps, so an icon cached for one list can
        // serve the other.
        forumsAdapter = new ApplicationListAdapter(activity, forums, clItem, clEditItem, iconCache, iconRequests);
        forumsList.setAdapter(forumsAdapter);

        searchResultsAdapter = new ApplicationListAdapter(activity, searchResults, clItem, clEditItem, iconCache, iconRequests);
        searchResultsList.setAdapter(searchResultsAdapter);

        float emptyTextSize = FontSettings.getTextSize();

        ViewUtils.applyFont(emptyStateText, activity);
        ViewUtils.setTextSize(emptyStateText, emptyTextSize);

        // Pads the search bar on all sides by the empty-state text size in pixels.
        int emptyTextHeight = (int) emptyStateText.getTextSize();
        searchLayout.setPadding(emptyTextHeight, emptyTextHeight, emptyTextHeight, emptyTextHeight);
        searchLayout.setBackground(null);

        searchButtonLayout.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        BackgroundUtils.setBackground(searchEdit, null);
        searchEdit.setText("");
        searchEdit.setSingleLine(true);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            // Only an empty query changes the lists, returning to the forums list without
            // reloading it. Typed text does not search by itself, because a search starts only
            // from the search button or icon.
            @Override
            public void afterTextChanged(Editable editable) {
                String info = null;
                if (editable != null) info = editable.toString();
                boolean isEmpty = StringUtils.isEmpty(info);
                if (isEmpty) {
                    showResults(false, false, forums);
                }

                if (clearSearchButton != null) clearSearchButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });

        showResults(false, false, forums);
    }

    /**
     * Runs on success of a PagedSearchTask. A tag that is no longer pending means search() cleared
     * the set for a newer search, so the stale page is discarded.
     */
    public void onPageLoaded(final ArrayList<ApplicationItem> items, String tag) {
        if (!pendingRequestTags.remove(tag)) return;
        final ListView list = searchResultsList;
        if (list == null) return;

        // The trailing placeholder is replaced by the new page, which ends with its own
        // placeholder if more results remain. The list then keeps at most one "load more" row, at
        // the end.
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                int lastPos = searchResults.size() - 1;
                if (lastPos >= 0) {
                    // drop the previous "load more" placeholder
                    ApplicationItem lastItem = searchResults.get(lastPos);
                    if (lastItem != null) {
                        if (lastItem.isMoreItem) searchResults.remove(lastPos);
                    }
                }

                if (items != null) searchResults.addAll(items);
                if (searchResultsAdapter != null) searchResultsAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Returns false in every case, so the caller's own handling of the message is never
     * suppressed.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ElementSync.MESSAGE_CHANGED:
                notifyForumsChanged();
                break;
            // For message code 66, the forums list is rebuilt from the permission store only when
            // arg1 equals ConstantsHelper.FORUM_LIST.
            case 66:
                if (msg.arg1 == ConstantsHelper.FORUM_LIST) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            forums.clear();
                            ArrayList<ApplicationItem> tmpItems = loadForums();
                            forums.addAll(tmpItems);
                            if (forumsAdapter != null) forumsAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            // For message code 86, msg.obj names the icon to refresh. It is either the cache key
            // itself or an Element that is looked up in iconRequests. The drawable is then evicted
            // so the adapter loads it again.
            case 86:
                if (msg.obj != null) {
                    String drCacheTag = null;
                    if (msg.obj instanceof String) drCacheTag = (String) msg.obj;
                    else {
                        if (msg.obj instanceof Element && iconRequests != null) {
                            synchronized (iconRequests) {
                                drCacheTag = iconRequests.get((Element) msg.obj);
                            }

                        }
                    }

                    if (drCacheTag != null) {
                        if (iconCache != null && iconCache.containsKey(drCacheTag)) {
                            synchronized (iconCache) {
                                iconCache.remove(drCacheTag);
                            }
                        }
                    }

                    // Rebinds only the rows on screen by calling getView with each existing child
                    // as convertView. This refreshes icons without resetting the scroll position,
                    // and any failure is logged and ignored.
                    if (searchResultsList != null) {
                        try {
                            int firstScreenItem = searchResultsList.getFirstVisiblePosition();
                            int lastScreenItem = searchResultsList.getLastVisiblePosition();
                            for (int i = firstScreenItem; i <= lastScreenItem; i++) {
                                View listItem = searchResultsList.getChildAt(i - firstScreenItem);
                                searchResultsList.getAdapter().getView(i, listItem, searchResultsList);
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                            Logger.warn("MFRC",  "ManageForumsActivity repaintAllVisible exception");
                        }
                    }

                    // The forums list is refreshed with a full notifyDataSetChanged, posted to its
                    // message queue.
                    if (forumsList != null) {
                        forumsList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (forumsAdapter != null) forumsAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                }
                break;
        }
        return false;
    }

    /**
     * Does nothing unless both loading views exist. The preloader animation is started or stopped
     * with the layout's visibility.
     */
    public void setLoading(boolean value) {
        if (loadingLayout != null && loadingIcon != null) {
            if (value) {
                AnimationManager.updateTarget(AnimationManager.PRELOADER, loadingIcon, true, "mfrc.load->show", activity);
            } else {
                AnimationManager.updateTarget(AnimationManager.PRELOADER, loadingIcon, false, "mfrc.load->hide", activity);
            }
            loadingLayout.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.manageForumsBtnSearch:
            case R.id.manageForumsImgSearch:
                // Searches with whatever text is currently in the field. A null or empty text
                // falls back to the forums list inside search().
                search(searchEdit != null ? searchEdit.getText().toString() : null);
                break;
            case R.id.manageForumsAddBtnLayout:
            case R.id.manageForumsAddBtnPlusText:
            case R.id.manageForumsAddBtnCaptionText:
                notifyCreateChannelRequested();
                break;
        }
    }

    /**
     * The only way views reach this object. The call also performs all one-time setup, so it
     * should be made once, after inflation.
     */
    public void bindViews(LinearLayout addButtonLayout,
                         TextView addButtonPlusText,
                         TextView addButtonCaptionText,
                         ListView forumsList,
                         ListView searchResultsList,
                         EditText searchEdit,
                         ImageView clearSearchButton,
                         LinearLayout emptyStateLayout,
                         TextView emptyStateText,
                         LinearLayout searchLayout,
                         LinearLayout searchButtonLayout,
                         ImageView searchIcon,
                         LinearLayout loadingLayout,
                         ImageView loadingIcon) {
        this.addButtonLayout = addButtonLayout;
        this.addButtonPlusText = addButtonPlusText;
        this.addButtonCaptionText = addButtonCaptionText;
        this.forumsList = forumsList;
        this.searchResultsList = searchResultsList;
        this.searchEdit = searchEdit;
        this.clearSearchButton = clearSearchButton;
        this.emptyStateLayout = emptyStateLayout;
        this.emptyStateText = emptyStateText;
        this.searchLayout = searchLayout;
        this.searchButtonLayout = searchButtonLayout;
        this.searchIcon = searchIcon;
        this.loadingLayout = loadingLayout;
        this.loadingIcon = loadingIcon;

        setupViews();
    }

    /**
     * Returns a new list with one item per element from ApplicationPermissions.getForums(), in the
     * set's iteration order. A null or empty set yields an empty list.
     */
    public ArrayList<ApplicationItem> loadForums() {
        ArrayList<ApplicationItem> result = new ArrayList<ApplicationItem>();
        HashSet<Element> elements = ApplicationPermissions.getForums();
        if (elements != null && elements.size() > 0) {
            for (Element e : elements) {
                ApplicationItem item = new ApplicationItem(e);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Only redraws the existing forums list and does not reload it from the permission store,
     * unlike the code-66 path.
     */
    public void notifyForumsChanged() {
        if (forumsList != null) {
            forumsList.post(new Runnable() {
                @Override
                public void run() {
                    if (forumsAdapter != null) forumsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Clearing pendingRequestTags first makes any page still in flight for an earlier search be
     * ignored in onPageLoaded().
     */
    public void search(String info) {
        pendingRequestTags.clear();
        String params = buildSearchQuery(info, 0);
        // An empty query string means there is no usable search word, so the reloaded forums list
        // is shown instead.
        if (params.length() == 0) {
            showResults(false, true, loadForums());
            return;
        }

        String solr = "";
        solr = ServerUrls.resolve(UrlUtils.getSearchUrl());
        solr = solr + params;
        Logger.debug("MFRC", "solr=" + solr);
        // The full URL is built here, while PagedSearchTask builds its own inside doInBackground.
        SearchTask task = new SearchTask(solr, "Поиск", "search params=" + params, activity, info, this);
        task.execute();
    }

    /**
     * The text is set even when the state is not empty. Lists are only hidden here, because
     * showResults() has already chosen which list to show.
     */
    public void setEmptyState(boolean isEmpty, String errorText) {
        if (emptyStateLayout != null && emptyStateText != null) {
            emptyStateText.setText(errorText);
            emptyStateLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (isEmpty) {
                if (forumsList != null) forumsList.setVisibility(View.GONE);
                if (searchResultsList != null) searchResultsList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The search flag chooses which list is visible. With force set, the items replace that list's
     * contents on the UI thread, and the search list is also scrolled to the top. In search mode,
     * emptiness comes from items. In forums mode, emptiness is read from the forums field, before
     * any forced replacement runs.
     */
    public void showResults(final boolean search, boolean force, final ArrayList<ApplicationItem> items) {
        if (forumsList != null && searchResultsList != null) {
            boolean isEmpty = false;
            String errorText = "";
            if (search) {
                isEmpty = (items.size() == 0);
                forumsList.setVisibility(View.GONE);
                searchResultsList.setVisibility(View.VISIBLE);

                if (force) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            searchResults.clear();
                            searchResults.addAll(items);
                            if (searchResultsAdapter != null) searchResultsAdapter.notifyDataSetChanged();
                            searchResultsList.setSelection(0);
                        }
                    });

                }

                errorText = "Не найдено ни одного канала";
            } else {
                isEmpty = (forums.size() == 0);
                searchResultsList.setVisibility(View.GONE);
                forumsList.setVisibility(View.VISIBLE);

                if (force) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            forums.clear();
                            forums.addAll(items);
                            if (forumsAdapter != null) forumsAdapter.notifyDataSetChanged();
                        }
                    });
                }
                errorText = "Нет доступных каналов";
            }
            setEmptyState(isEmpty, errorText);
        }
    }

    /**
     * Called with a new first page. The icon maps are emptied so icons from the previous result
     * set are not reused, and null becomes an empty list so that "nothing found" is shown.
     */
    public void showSearchResults(final ArrayList<ApplicationItem> items) {
        iconCache.clear();
        iconRequests.clear();
        showResults(true, true, items == null ? new ArrayList<ApplicationItem>() : items);
    }

    /**
     * Fetches one further page of search results on a background thread and hands it to the owner,
     * keyed by the tag registered when the click started it.
     */
    public static class PagedSearchTask extends BaseTask {
        private String errorMessage = "";
        private String title = "";
        /**
         * Free text used only in log messages. requestQuery holds the actual search word.
         */
        private String query = "";
        private String requestQuery = "";
        private ArrayList<ApplicationItem> results = new ArrayList<ApplicationItem>();
        private int offset = 0;
        private String forumId = null;
        private String tag = null;

        private BaseActivity activity;
        private ManageForumsScreen owner;

        public PagedSearchTask(String title, String query, BaseActivity activity, String requestQuery, ManageForumsScreen owner, int offset, String tag) {
            this.title  = title;
            this.query = query;
            this.activity = activity;
            this.requestQuery = requestQuery;
            this.owner = owner;
            // forumId holds the activity's trace tag and is passed to TaskTracker.beginTask()/end().
            if (this.owner != null && this.owner.activity !=null) forumId = this.owner.activity.getLogTag();
            this.offset = offset;
            this.tag = tag;
        }

        @Override
        public boolean isActive() {
            // Both doInBackground() and onPostExecute() stop when the activity is gone, so no
            // request, callback or toast happens after it dies.
            return (BaseActivity.isAlive(this.activity));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isActive()) return null;

            // Paired with endTask() in the finally block, so the tracker is released on success,
            // on a bad response code and on an IOException.
            TaskTracker.beginTask(forumId);
            String url = "";
            try {
                url = UrlUtils.getSearchUrl();
                url = ServerUrls.resolve(url);
                // A word that builds no query adds nothing here, so the bare search URL is
                // requested.
                url = url + ManageForumsScreen.buildSearchQuery(requestQuery, offset);
                URL urlConnection = new URL(url);

                HttpURLConnection conn = (HttpURLConnection) urlConnection.openConnection();
                UserAgentHelper.applyUserAgent(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                // Any code other than 200 becomes an error message that is shown as a toast, and
                // the connection is closed through Logger.
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    String text = StringUtils.readStream(is);
                    errorMessage = parseResponse(text);
                    if (errorMessage != null && errorMessage.length() > 0) Logger.warn("MFRC", String.format("parse error=%s url=%s text=%s", errorMessage, url, text));
                } else {
                    errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn("MFRC", String.format("responseCode error=%s url=%s search_info=%s", errorMessage, url, query));
                    Logger.closeConnection(conn);
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error("MFRC", String.format("exception sending %s url=%s", query, url), e);
                errorMessage = "Ошибка поиска" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            } finally {
                TaskTracker.endTask(forumId);
            }

            return null;
        }

        /**
         * A failure removes the tag directly so that "load more" can be clicked again. On success,
         * onPageLoaded() removes it.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isActive()) return;

            if (errorMessage.length() == 0) {
                if (owner != null) owner.onPageLoaded(results, tag);
            } else {
                if (owner != null) owner.pendingRequestTags.remove(tag);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Fills results and returns "" on success, or otherwise returns the error text to show. A
         * non-empty "error" field, a missing "data" array, a "numfound" of zero or less, and a
         * malformed body each yield an error.
         */
        public String parseResponse(String text) {
            String error = "";
            try {
                results.clear();
                JSONObject response = new JSONObject(text);
                error = JsonUtils.getString(response, "error", "");
                if (error.length() > 0) return error;

                JSONArray data = JsonUtils.getArray(response, "data", null);
                int numFound = JsonUtils.getInt(response, "numfound", 0);

                if (data != null && numFound > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        Object dataItem = data.get(i);
                        if (dataItem instanceof JSONObject) {
                            JSONObject item = (JSONObject) dataItem;

                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");

                            String id = JsonUtils.getString(item, "id", "");
                            String count = JsonUtils.getString(item, "numFound", "");
                            String forumId = JsonUtils.getString(item, "forum", "");
                            int forum;
                            int participant;

                            // A non-empty "forum" field gives the forum number directly, with a
                            // fixed participant of 9. Otherwise both numbers come from parsing the
                            // "id" key. Items for which either number is negative are skipped.
                            if (forumId.length() > 0) {
                                forum = StringUtils.parseInt(forumId, -1);
                                participant = 9;
                            } else {
                                Logger.MessageKey messageKey = Element.parseKey(id);
                                forum = messageKey.second;
                                participant = messageKey.first;
                            }

                            StringUtils.parseInt(count, -1);
                            if (forum >= 0 && participant >= 0) {
                                ApplicationItem prItem = new ApplicationItem(null, forum, participant, name, subname, avatar);
                                results.add(prItem);
                            }
                        }
                    }

                    // The next page starts after the rows kept so far. For example, offset 30 with
                    // 28 kept items gives 58, and with numfound 100 a placeholder with nextOffset
                    // 58 is appended.
                    int newOffset = offset + results.size();
                    if (numFound > newOffset) {
                        // "load more" placeholder for the next page
                        ApplicationItem prItem = new ApplicationItem(null, -1, -1, "", "", "");
                        prItem.isMoreItem = true;
                        prItem.nextOffset = newOffset;
                        prItem.searchWord = requestQuery;
                        results.add(prItem);
                    }

                    return "";
                } else error = "Нет данных";
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.error("MFRC","error parseResponse()=" + text, ex);
                error = "Неправильный формат ответа";
            }
            return error;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }
    }

    /**
     * Runs the first page of a search against a URL prepared by search(), and hands the parsed
     * rows to the owner's showSearchResults().
     */
    public static class SearchTask extends BaseTask {
        private String errorMessage = "";
        private String url = "";
        private String title = "";
        private String requestQuery = "";
        /**
         * The raw search word, stored in the "load more" placeholder so later pages repeat the
         * same query.
         */
        private String searchInfo = "";
        private ArrayList<ApplicationItem> results = new ArrayList<ApplicationItem>();
        private String forumId = null;

        private BaseActivity activity;
        private ManageForumsScreen owner;

        public SearchTask(String url, String title, String requestQuery, BaseActivity activity, String searchInfo, ManageForumsScreen owner) {
            this.url  = url;
            this.title  = title;
            this.requestQuery = requestQuery;
            this.activity = activity;
            this.searchInfo = searchInfo;
            this.owner = owner;
            if (this.owner != null && this.owner.activity !=null) forumId = this.owner.activity.getLogTag();
        }

        @Override
        public boolean isActive() {
            return (BaseActivity.isAlive(this.activity));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isActive()) return null;

            TaskTracker.beginTask(forumId);
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlConnection.openConnection();
                UserAgentHelper.applyUserAgent(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    String text = StringUtils.readStream(is);
                    errorMessage = parseResponse(text);
                    if (errorMessage != null && errorMessage.length() > 0) Logger.warn("MFRC", String.format("parse error=%s url=%s text=%s", errorMessage, url, text));
                } else {
                    errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn("MFRC", String.format("responseCode error=%s url=%s search_info=%s", errorMessage, url, requestQuery));
                    Logger.closeConnection(conn);
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error("MFRC", String.format("exception sending %s url=%s", requestQuery, url), e);
                errorMessage = "Ошибка поиска" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            } finally {
                TaskTracker.endTask(forumId);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success the whole search list is replaced, while errors only show a toast and
            // leave the current list as it is.
            if (!isActive()) return;

            if (errorMessage.length() == 0) {
                if (owner != null) owner.showSearchResults(results);
            } else Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }

        /**
         * Parses the response in the same way as PagedSearchTask.parseResponse(), except for how
         * the "load more" row is decided.
         */
        public String parseResponse(String text) {
            String error = "";
            try {
                results.clear();
                JSONObject response = new JSONObject(text);
                error = JsonUtils.getString(response, "error", "");
                if (error.length() > 0) return error;

                JSONArray data = JsonUtils.getArray(response, "data", null);
                int numFound = JsonUtils.getInt(response, "numfound", 0);

                if (data != null && numFound > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        Object dataItem = data.get(i);
                        if (dataItem instanceof JSONObject) {
                            JSONObject item = (JSONObject) dataItem;

                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");

                            String id = JsonUtils.getString(item, "id", "");
                            String count = JsonUtils.getString(item, "numFound", "");
                            String forumId = JsonUtils.getString(item, "forum", "");
                            int forum;
                            int participant;

                            if (forumId.length() > 0) {
                                forum = StringUtils.parseInt(forumId, -1);
                                participant = 9;
                            } else {
                                Logger.MessageKey messageKey = Element.parseKey(id);
                                forum = messageKey.second;
                                participant = messageKey.first;
                            }

                            StringUtils.parseInt(count, -1);
                            if (forum >= 0 && participant >= 0) {
                                ApplicationItem prItem = new ApplicationItem(null, forum, participant, name, subname, avatar);
                                results.add(prItem);
                            }
                        }
                    }

                    // A first page gets a "load more" row only when numfound exceeds the page
                    // size. For example, numfound 45 with 30 kept items gives a placeholder whose
                    // nextOffset is 30.
                    if (numFound > ManageForumsScreen.SearchTask.SEARCH_THRESHHOLD) {
                        // "load more" placeholder for the next page
                        ApplicationItem prItem = new ApplicationItem(null, -1, -1, "", "", "");
                        prItem.isMoreItem = true;
                        prItem.nextOffset = results.size();
                        prItem.searchWord = searchInfo;
                        results.add(prItem);
                    }

                    return "";
                } else error = "Нет данных";
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.error("MFRC","error parseResponse()=" + text, ex);
                error = "Неправильный формат ответа";
            }
            return error;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        /**
         * Equal to the limit sent by buildSearchParams().
         */
        private static final int SEARCH_THRESHHOLD = 30;
    }

}
