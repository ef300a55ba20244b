/*
 * Shows the user's services as a list. In feed mode the rows are forum items from AuthTokenStore;
 * otherwise they are the ApplicationItem entries from ApplicationData, sorted by
 * ServiceComparator. onCreateView inflates the root once and calls setupViews, which builds the
 * empty-state views and an adapter wired with row-click, move, remove and info listeners, all
 * working on the shared items list. onResume and handleMessage reload that list or redraw the
 * adapter. Moves and removals are written to ApplicationData or ElementRepresentationController
 * first, and items is changed later in a runnable posted to the list view.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.about.FontSettings;

import app.forum.adapter.ServiceListAdapter;

import app.marks.ui.BaseFragment;

import app.ui.AuthTokenStore;
import app.ui.BundleUtils;
import ui.ElementRepresentationController;
import app.ui.ListStyler;
import app.ui.Logger;
import app.ui.ViewUtils;

import contacts.Element;
import contacts.ElementFactory;
import contacts.ForumItem;

import apps.ApplicationData;
import apps.ApplicationData.ApplicationItem;

import logging.ConstantsHelper;
import logging.ElementSync;
import app.ui.Logger;

import ru.talvovan.app_288000036641.utils.BaseFragment.DialogResultListener;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ServicesListFragment extends BaseFragment implements OnClickListener {

    /**
     * Rows shown by the adapter. It is filled in place with clear and addAll rather than
     * reassigned, so the reference handed to the adapter in setupViews stays the one that
     * loadServices and the listeners update.
     */
    private List<Object> items = new ArrayList<>();

    private ListView servicesList;
    private RelativeLayout emptyLayout;
    private ServiceListAdapter adapter;
    private String tabName;
    /**
     * Guards setupViews against running twice on the same root view; onCreateView resets it to
     * false only when it inflates a new root.
     */
    private boolean viewCreated = false;

    private void openAddService() {
        ((ContactsMainMenuActivity)getActivity()).openAddServiceScreen();
    }

    /**
     * Builds a fresh list and then swaps it into items. When setupViews calls this, the adapter
     * does not exist yet, so refresh is false there; the adapter null check covers the same case.
     */
    private void loadServices(final boolean refresh) {
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                List<Object> list = new ArrayList<>();
                // In feed mode, forum items are used in the order the store returns them, without
                // sorting or saving.
                if (Logger.isFeedMode()) {
                    ArrayList<ForumItem> contacts = AuthTokenStore.getForumItems();
                    if (contacts != null) {
                        list.addAll(contacts);
                    }
                } else {
                    final HashSet<Object> applications = ApplicationData.getApplications();
                    if (applications != null && applications.size() > 0) {
                        for (Object o : applications) {
                            // Entries of any other type in the set are skipped without logging.
                            if (!(o instanceof ApplicationItem))
                                continue;
                            ApplicationItem item = (ApplicationItem) o;
                            // A missing title is only logged; the item is still listed.
                            if (item.title == null || item.title.length() == 0) {
                                Logger.warn("Services", String.format("no name of app for %d:%d", item.elementId, item.forumId));
                            }
                            list.add(item);
                            Logger.debug("Services", "added app -> " + item.toString());
                        }
                    }
                    // Runs before the sort, so the list passed here is in HashSet iteration order,
                    // which is unspecified.
                    ApplicationData.saveApplications(list);
                    Collections.sort(list, new ServiceComparator());
                }

                items.clear();
                items.addAll(list);

                // Runs whether or not refresh is set, so the empty-state visibility always matches
                // the new contents.
                updateEmptyState();

                if (refresh) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public static String getPageTag() {
        return "main:services";
    }

    private void updateEmptyState() {
        // With zero items the empty layout becomes visible and the list is hidden; with one or
        // more, the reverse happens.
        final boolean hasItems = items != null && items.size() > 0;
        if (emptyLayout != null) {
            emptyLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
        if (servicesList != null) {
            servicesList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The tab name is stored under "tab_name". setupViews reads it back through resolveArguments,
     * and saveState and onRestoreState carry it across recreation.
     */
    public static ServicesListFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        ServicesListFragment f = new ServicesListFragment();
        f.setArguments(args);
        return f;
    }

    public void setupViews(View view, Bundle savedInstanceState) {
        if (viewCreated)
            return;
        if (view == null)
            return;

        Bundle bundle = resolveArguments(savedInstanceState);
        if (bundle != null) {
            // Falls back to an empty string when the key is absent, so tabName is non-null after a
            // bundle is found.
            tabName = BundleUtils.getString(bundle, "tab_name", "");
        }
        servicesList = (ListView) view.findViewById(R.id.servicesView);
        servicesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListStyler.apply(servicesList, getMainActivity(), true);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.noServicesLayout);
        LinearLayout en = (LinearLayout)view.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView t = (TextView)view.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.applyFont(t, getMainActivity());
        final float fontScale = FontSettings.getFontScale();
        ViewUtils.applyScale(t, fontScale);
        t.setIncludeFontPadding(false);
        ViewUtils.applyTextColor(t, getMainActivity());
        // The padding is derived from the caption's scaled text size in pixels; for example, 42 px
        // text gives 42 px padding on each side.
        int margins = (int)t.getTextSize();
        en.setPadding(margins, margins, margins, margins);
        en.setBackground(null);

        LinearLayout addLayout = (LinearLayout)view.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView addServiceTv = (TextView)view.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.applyFont(addServiceTv, getMainActivity());
        ViewUtils.applyScale(addServiceTv, fontScale);
        addServiceTv.setIncludeFontPadding(false);
        // Vertical padding is half the text size and horizontal padding is twice that; for
        // example, 40 px text gives margins 20, so the padding is 40, 20, 40, 20.
        margins = (int)(0.5f * addServiceTv.getTextSize());
        addLayout.setPadding(2*margins, margins, 2*margins, margins);

        final OnClickListener addClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddService();
            }
        };
        addLayout.setOnClickListener(addClickListener);
        addServiceTv.setOnClickListener(addClickListener);


        // Kept hidden until loadServices decides visibility through updateEmptyState.
        emptyLayout.setVisibility(View.GONE);

        loadServices(false);
        adapter = new ServiceListAdapter(getMainActivity(), items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row view carries its item as the tag; the tag's type selects the launch
                // path below.
                Object o = v.getTag();
                if (o == null)
                    return;
                if (o instanceof ApplicationItem) {
                    ApplicationItem item = (ApplicationItem) o;
                    // A preset launch action takes precedence over the start URL.
                    BaseActivity.LaunchAction action = item.action;
                    if (action != null) {
                        action.launch(getMainActivity());
                        return;
                    }

                    final String title = item.title;
                    final String startUrl = item.startUrl;
                    final String ownUrls = item.ownUrls;
                    // Formats as elementId:forumId; for example, element 12 in forum 5 gives
                    // "12:5".
                    String elementIds = String.format("%d:%d", item.elementId, item.forumId);

                    // Without a start URL, the user gets a long toast naming the ids instead of a
                    // launch.
                    if (startUrl != null && startUrl.length() > 0) {
                        Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                        BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                        BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                        BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                        BaseActivity.startActivityLogged(ServicesListFragment.this, intent, "sf:start_app");
                    } else {
                        Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.elementId, item.forumId), Toast.LENGTH_LONG)
                                .show();
                        Logger.warn("Services", "! no startUrl for " + item.toString());
                    }
                } else if (o instanceof ForumItem) {
                    ForumItem item = (ForumItem)o;
                    final String title = item.getTitle();
                    final String startUrl = item.getStartUrl();
                    String elementIds = String.format("%d:%d", item.getElementId(), item.getForumId());
                    if (startUrl != null && startUrl.length() > 0) {
                        Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                        BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                        // Forum items have no own-URL list, so an empty string is passed.
                        BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault("", ""));
                        BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                        BaseActivity.startActivityLogged(ServicesListFragment.this, intent, "sf:start_app");
                    } else {
                        Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.getElementId(), item.getForumId()), Toast.LENGTH_LONG)
                                .show();
                        Logger.warn("Services", "! no startUrl for " + item.toString());
                    }
                }
            }
        }, new ServiceListAdapter.OnMoveListener() {
            @Override
            public void onMove(final ApplicationItem item, int direction) {
                // Reordering is ignored in feed mode.
                if (Logger.isFeedMode())
                    return;

                if (items != null && item != null) {
                    // Direction 0 moves one step up; any other value moves one step down. For
                    // example, index 3 with direction 0 targets 2. An item that is not found stays
                    // at -1, and the bounds check below rejects it. The bounds check also rejects
                    // moving the first row up or the last row down.
                    int indexOf = items.indexOf(item);
                    if (indexOf >= 0) {
                        if (direction == 0) {
                            --indexOf;
                        } else {
                            ++indexOf;
                        }
                    }
                    final ArrayList<Object> copy = new ArrayList<Object>();
                    copy.addAll(items);
                    if (indexOf >= 0 && indexOf < copy.size()) {
                        // A move onto the last index appends. For example, in four rows, moving
                        // index 2 down targets 3: the item is removed and then added at the end.
                        boolean moveToTheEnd = indexOf == copy.size() - 1;
                        copy.remove(item);
                        if (moveToTheEnd) {
                            copy.add(item);
                        } else {
                            copy.add(indexOf, item);
                        }

                        // The new order is saved from the copy before the visible list changes.
                        ApplicationData.saveOrder(copy);

                        if (servicesList != null && adapter != null) {
                            // The swap into items runs in a later pass of the UI queue, not inside
                            // the adapter callback. If the list view or adapter is null, the order
                            // is saved but the screen is not updated.
                            servicesList.post(new Runnable() {
                                @Override
                                public void run() {
                                    // now do actual move
                                    items.clear();
                                    items.addAll(copy);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }, new ServiceListAdapter.OnRemoveListener() {
            @Override
            public void onRemove(final ApplicationItem item, int direction) {
                if (Logger.isFeedMode())
                    return;
                if (item == null)
                    return;

                // Only direction 0 leads to a removal; other directions do nothing.
                if (direction == 0/*delete*/) {
                    ru.talvovan.app_288000036641.utils.BaseFragment d;
                    DialogResultListener listener;
                    // Items with element id -3 are removed through ApplicationData. All other
                    // items are removed through ElementRepresentationController. Both paths show
                    // the same confirmation text.
                    if (item.elementId == -3) {
                        d = new ru.talvovan.app_288000036641.utils.BaseFragment(
                                "Сервисы",
                                "Удалить сервис?",
                                2, -1);
                        listener = new DialogResultListener() {
                            @Override
                            public void onResult(ru.talvovan.app_288000036641.utils.BaseFragment arg0, int which) {
                                // Removal proceeds only when the dialog result is 2.
                                if (which == 2) {
                                    if (servicesList != null && adapter != null) {
                                        servicesList.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // now do actual remove
                                                ApplicationData.removeApplication(item);
                                                items.remove(item);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                    } else {
                        d = new ru.talvovan.app_288000036641.utils.BaseFragment(
                                "Сервисы",
                                "Удалить сервис?",
                                2, -1);
                        listener = new DialogResultListener() {
                            @Override
                            public void onResult(ru.talvovan.app_288000036641.utils.BaseFragment arg0, int which) {
                                if (which == 2) {
                                    // The element is looked up at confirmation time. Unlike the -3
                                    // branch, removeElement runs even when the list update could
                                    // not be posted.
                                    final Element e = ElementFactory.getElement(item.forumId, item.elementId);
                                    if (servicesList != null && adapter != null) {
                                        servicesList.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // now do actual remove
                                                items.remove(item);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                    ElementRepresentationController.removeElement(e, getMainActivity(), false, "Сервисы", true);
                                }
                            }
                        };
                    }
                    // The result reaches the listener chosen above, which performs the removal.
                    DialogActivity.presentDialog(getMainActivity(), d, listener, false);
                }
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view == null)
                    return;
                Object tag = view.getTag();
                if (tag == null)
                    return;
                // The -1 defaults mean an unknown tag type opens nothing. Items with a negative
                // id, such as element -3, also open nothing.
                int forumId = -1;
                int elementId = -1;
                if (tag instanceof ApplicationItem) {
                    ApplicationItem item = (ApplicationItem)tag;
                    forumId = item.forumId;
                    elementId = item.elementId;
                } else if (tag instanceof ForumItem) {
                    ForumItem item = (ForumItem)tag;
                    forumId = item.getForumId();
                    elementId = item.getElementId();
                }
                if (forumId >= 0 && elementId >= 0) {
                    BaseActivity.openInfo(getMainActivity(), forumId, elementId);
                }
            }
        }, this);
        servicesList.setDivider(null);
        servicesList.setAdapter(adapter);

        ((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "services_create");
        // Set only after the adapter is attached, so a later onCreateView with the same root skips
        // all of this wiring.
        viewCreated = true;
    }

    /**
     * Redraws the current rows without reloading items; handleMessage uses it for display-only
     * changes.
     */
    public void refreshAdapter() {
        BaseActivity.runOnUi(getMainActivity(), new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "services_resume");
        // Reloads on every resume with refresh true, so the adapter sees any changes made while
        // the fragment was away.
        loadServices(true);

        if (Logger.isFeedMode()) {
            AuthTokenStore.setActive(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "services_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle state) {
        // A null tab name is saved as an empty string. Any failure while writing is swallowed,
        // leaving the state without the key.
        if (state == null)
            return;
        try {
            BundleUtils.putString(state, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState == null)
            return;
        // tabName changes only when the key is found; otherwise the current value is kept.
        BundleUtils.BundleValue value = BundleUtils.find(savedInstanceState, "tab_name", tabName);
        if (value != null) {
            if (value.found) {
                tabName = value.stringValue;
            }
        }
    }

    @Override
    public String getScreenName() {
        return getPageTag();
    }

    @Override
    public String getLogName() {
        return "ServicesFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first. Every path after it returns false, so the message
        // is never reported as consumed here.
        boolean handled = super.handleMessage(msg);
        if (handled)
            return true;

        switch (msg.what) {
            // A change notification triggers a full reload.
            case ElementSync.MESSAGE_CHANGED:
                loadServices(true);
                return false;
            case 66: {
                // Message 66 reloads only when arg1 is ConstantsHelper.ARG_SERVICES or 333; other
                // arguments are ignored.
                if (msg.arg1 != ConstantsHelper.ARG_SERVICES && msg.arg1 != 333) {
                    return false;
                }
                loadServices(true);
                return false;
            }
            // These codes only redraw the existing rows and do not reload them.
            case 86:
            case 64:
            case 65:
            case 67:
            case 192:
                refreshAdapter();
                return false;
            case 185: {
                // Message 185 reloads only in feed mode.
                if (!Logger.isFeedMode())
                    return false;
                loadServices(true);
                return false;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The timing call records the start and returns a value that the second call uses as its
        // start time.
        long time = Logger.logTiming("SF.onActivityCreated>", 0);
        Logger.logTiming("SF.onActivityCreated<", time);
    }

    @Override
    public void onClick(View v) {
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept across view recreation. setupViews runs only when a new root is
        // inflated; otherwise the existing root is invalidated and returned.
        if (getRootView() == null) {
            View rootView = inflater.inflate(R.layout.fragment_services_list, container, false);
            viewCreated = false;
            setRootView(rootView);
            setupViews(rootView, savedInstanceState);
        } else {
            invalidateView();
        }

        return getRootView();
    }

    /**
     * Orders null after non-null values. Two ApplicationItems are ordered by priority descending,
     * then sortPosition ascending, then sort key ignoring case. Any other pair compares equal, and
     * because Collections.sort is stable, such items keep their relative order.
     */
    public static final class ServiceComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            else if (rhs == null) {
                return -1;
            }
            else if (lhs == null) {
                return +1;
            }
            else if (lhs instanceof ApplicationItem && rhs instanceof ApplicationItem) {
                ApplicationItem l = (ApplicationItem)lhs;
                ApplicationItem r = (ApplicationItem)rhs;
                int diff = l.priority - r.priority;
                if (diff != 0) {
                    // Negated so that higher priority sorts first; for example, priority 5 against
                    // 2 gives diff 3, which returns -3 and puts the priority-5 item first.
                    return -diff;// desc
                }
                diff = l.sortPosition - r.sortPosition;
                if (diff != 0) {
                    return diff;// ascend
                }
                // The last tie-breaker uses case-insensitive order, so "mail" and "Mail" compare
                // equal.
                return l.getSortKey().compareToIgnoreCase(r.getSortKey());// ascend
            }
            return 0;
        }
    }
}
