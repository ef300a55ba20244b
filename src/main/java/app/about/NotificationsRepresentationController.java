package app.about;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Stack;

import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.ViewUtils;
import callbacks.ElementClickListener;
import contacts.ElementRequests;
import core.AppInfo;
import core.DbContract.NotificationsTable;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.TalvovanNotificationsActivity;
import ui.ActionDispatcher;
import util.StringUtils;

/**
 * The important notifications screen: one notification a page in a vertical pager, grouped by
 * category (the notification's type); the tabs are the categories, and a tab moves to the first
 * page of its category. A notification is marked read from its page, which takes it off the
 * device. The notifications are the rows of DbContract.NotificationsTable, read again from the
 * server on load: GET /notifications gives {"notifications": [{"id": N, "text": "...",
 * "type": "...", "date": epoch seconds}]}; POST /notifications/read with id marks one read.
 * Message 78 tells the screens that the notifications changed.
 */
public class NotificationsRepresentationController {

	/** Gives the fragment manager that holds the pages. */
	public interface FragmentManagerProvider {
		FragmentManager getFragmentManager();
	}

	/** Gives the width of the screen, which the pages' margins follow. */
	public interface ScreenWidthProvider {
		int getWidth();
	}

	/** The message that tells the notifications changed. */
	public static final int MSG_NOTIFICATIONS_CHANGED = 78;

	/** One notification (a row of the table). */
	static class Notification {
		final int id;
		final String text;
		final String type;
		final int date;

		Notification(int id, String text, String type, int date) {
			this.id = id;
			this.text = text;
			this.type = type;
			this.date = date;
		}
	}

	private final BaseActivity activity;
	private String type;
	private final Stack<String> history;
	private final int containerId;
	private final FragmentManagerProvider fragmentManagerProvider;
	private final ScreenWidthProvider screenWidthProvider;

	private final ArrayList<Notification> notifications = new ArrayList<Notification>();
	private final ArrayList<String> categories = new ArrayList<String>();

	private LinearLayout emptyLayout;
	private TextView emptyText;
	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;
	private TextView countText;
	private ViewPager2 pager;
	private TabLayout tabLayout;
	private PagesAdapter adapter;

	/** True while the tabs follow the pager, so that selecting a tab moves no page. */
	private boolean syncingTabs = false;
	/** True while the last page change came from going back, which keeps it out of the history. */
	private boolean goingBack = false;
	private int shownId = -1;
	private boolean loading = false;

	/**
	 * type: the category to open on ("" for the first); history: the notifications seen before,
	 * as StringUtils.joinStack wrote their ids; containerId: the screen's container under the
	 * pager, which shows where the page stands ("3 из 7"). The notifications name no elements,
	 * so the element click listener has nothing to receive here.
	 */
	public NotificationsRepresentationController(BaseActivity activity, String type, String history, int containerId,
			ElementClickListener elementClickListener, FragmentManagerProvider fragmentManagerProvider, ScreenWidthProvider screenWidthProvider) {
		this.activity = activity;
		this.type = type == null ? "" : type;
		this.history = StringUtils.parseStack(history);
		this.containerId = containerId;
		this.fragmentManagerProvider = fragmentManagerProvider;
		this.screenWidthProvider = screenWidthProvider;
	}

	/**
	 * Takes the screen's views: the empty-screen caption, the preloader and the count (each may
	 * be null), the pager and the category tabs.
	 */
	public void init(LinearLayout emptyLayout, TextView emptyText, LinearLayout preloaderLayout, ImageView preloaderImage, TextView countText,
			ViewPager2 pager, TabLayout tabLayout) {
		this.emptyLayout = emptyLayout;
		this.emptyText = emptyText;
		this.preloaderLayout = preloaderLayout;
		this.preloaderImage = preloaderImage;
		this.countText = countText;
		this.pager = pager;
		this.tabLayout = tabLayout;
		adapter = new PagesAdapter(fragmentManagerProvider.getFragmentManager(), activity);
		pager.setAdapter(adapter);
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				onPageShown(position);
			}
		});
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (!syncingTabs) {
					showCategory(String.valueOf(tab.getTag()));
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				if (!syncingTabs) {
					showCategory(String.valueOf(tab.getTag()));
				}
			}
		});
		if (preloaderImage != null) {
			BaseActivity.setupLoadingImage(preloaderImage);
		}
	}

	/** Shows the notifications the device has and fetches them again from the server. */
	public void load() {
		refresh();
		int startId = -1;
		if (!history.isEmpty()) {
			// saveState puts the page shown on top of the pages seen before it
			startId = StringUtils.parseInt(history.pop(), -1);
		}
		if (startId < 0) {
			startId = BundleUtils.getInt(activity.getIntent(), "talvovan_notification_id", -1);
		}
		if (indexOf(startId) >= 0) {
			// the first page, shown by refresh, was never seen: it stays out of the history
			shownId = -1;
			showNotification(startId);
		}
		fetch();
	}

	/** The screen was started again: it moves to the category (and notification) asked for. */
	public void onNewIntent(Intent intent) {
		String newType = BundleUtils.getString(intent, "talvovan_notification_type", "");
		int id = BundleUtils.getInt(intent, "talvovan_notification_id", -1);
		refresh();
		if (id >= 0) {
			showNotification(id);
		} else if (newType.length() > 0) {
			type = newType;
			showCategory(newType);
		}
	}

	/** Message 78: the notifications changed. */
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_NOTIFICATIONS_CHANGED) {
			refresh();
		}
		return false;
	}

	/** Reads the notifications from the table and redraws the tabs and pages. */
	public void refresh() {
		notifications.clear();
		categories.clear();
		ArrayList<Notification> rows = new ArrayList<Notification>();
		Cursor c = AppInfo.query("SELECT " + NotificationsTable.NTF_ID + ", " + NotificationsTable.NTF_TEXT + ", " + NotificationsTable.NTF_TYPE
				+ ", " + NotificationsTable.NTF_DATE + " FROM " + NotificationsTable.NAME + " ORDER BY " + NotificationsTable.NTF_DATE + " DESC");
		try {
			while (c.moveToNext()) {
				Notification n = new Notification(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3));
				rows.add(n);
				if (!categories.contains(n.type)) {
					categories.add(n.type);
				}
			}
		} finally {
			c.close();
		}
		if (type.length() > 0 && categories.remove(type)) {
			categories.add(0, type);
		}
		for (String category : categories) {
			for (Notification n : rows) {
				if (n.type.equals(category)) {
					notifications.add(n);
				}
			}
		}
		BaseActivity.setTalvovanNotificationCount(notifications.size());
		if (pager == null) {
			return;
		}
		syncingTabs = true;
		tabLayout.removeAllTabs();
		for (String category : categories) {
			tabLayout.addTab(tabLayout.newTab().setText(String.format("%s (%d)", category.length() > 0 ? category : "Прочие", count(category)))
					.setTag(category), false);
		}
		syncingTabs = false;
		tabLayout.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
		if (emptyLayout != null) {
			emptyLayout.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (emptyText != null) {
			emptyText.setText("Уведомлений нет");
		}
		if (countText != null) {
			countText.setText(StringUtils.formatCount(notifications.size()));
		}
		int index = indexOf(shownId);
		if (index >= 0) {
			pager.setCurrentItem(index, false);
			onPageShown(index);
		} else if (!notifications.isEmpty()) {
			pager.setCurrentItem(0, false);
			onPageShown(0);
		}
	}

	/** Writes the category and the history, the page shown on top, for the screen's saved state. */
	public void saveState(Bundle bundle) {
		Stack<String> pages = new Stack<String>();
		pages.addAll(history);
		if (shownId >= 0) {
			pages.push(String.valueOf(shownId));
		}
		BundleUtils.putString(bundle, "talvovan_notification_type", type);
		BundleUtils.putString(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", StringUtils.joinStack(pages));
	}

	/** The screen's size changed: the pages are laid out again. */
	public void onConfigurationChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** The state for the log. */
	public String getInfo() {
		return String.format("type=%s;count=%d;shown=%d;history=%d", type, notifications.size(), shownId, history.size());
	}

	/** Back goes to the notification seen before; false when there is none. */
	public boolean handleBackPress() {
		while (!history.isEmpty()) {
			int index = indexOf(StringUtils.parseInt(history.pop(), -1));
			if (index >= 0 && pager != null && index != pager.getCurrentItem()) {
				goingBack = true;
				pager.setCurrentItem(index, true);
				return true;
			}
		}
		return false;
	}

	/** Marks the notification read on the server and takes it off the device. */
	public void markRead(final int id) {
		ElementRequests.send("/notifications/read", ElementRequests.params("id", id), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				if (answer == null) {
					Toast.makeText(activity, "Уведомление не отмечено: " + error, Toast.LENGTH_LONG).show();
					return;
				}
				AppInfo.getDatabase().delete(NotificationsTable.NAME, NotificationsTable.NTF_ID + " = ?", new String[] { String.valueOf(id) });
				ActionDispatcher.dispatch(MSG_NOTIFICATIONS_CHANGED);
			}
		});
	}

	/** Reads the notifications from the server into the table. */
	private void fetch() {
		if (loading) {
			return;
		}
		loading = true;
		showPreloader(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean changed = download();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						showPreloader(false);
						if (changed) {
							ActionDispatcher.dispatch(MSG_NOTIFICATIONS_CHANGED);
							refresh();
						}
					}
				});
			}
		}, "notifications").start();
	}

	/**
	 * Reads the notifications from the server into the table in the background, then sets their
	 * count and tells the screens (message 78): the main screen does it when it starts, so that
	 * its contacts tab shows the notifications bar.
	 */
	public static void loadCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!download()) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + NotificationsTable.NAME);
						try {
							BaseActivity.setTalvovanNotificationCount(c.moveToFirst() ? c.getInt(0) : 0);
						} finally {
							c.close();
						}
						ActionDispatcher.dispatch(MSG_NOTIFICATIONS_CHANGED);
					}
				});
			}
		}, "notifications-count").start();
	}

	/** Replaces the table's rows with the server's notifications (on the calling thread); true when stored. */
	private static boolean download() {
		try {
			JSONArray list = ElementRequests.request("GET", "/notifications", null).optJSONArray("notifications");
			if (list == null) {
				return false;
			}
			SQLiteDatabase db = AppInfo.getDatabase();
			db.beginTransaction();
			try {
				db.delete(NotificationsTable.NAME, null, null);
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put(NotificationsTable.NTF_ID, item.getInt("id"));
					cv.put(NotificationsTable.NTF_TEXT, item.optString("text", ""));
					cv.put(NotificationsTable.NTF_TYPE, item.optString("type", ""));
					cv.put(NotificationsTable.NTF_DATE, item.optInt("date", 0));
					db.insertWithOnConflict(NotificationsTable.NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
				return true;
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Logger.error("NOTIF", "notifications not loaded", e);
			return false;
		}
	}

	private void showPreloader(boolean visible) {
		if (preloaderLayout != null) {
			preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private int count(String category) {
		int n = 0;
		for (Notification item : notifications) {
			if (item.type.equals(category)) {
				n++;
			}
		}
		return n;
	}

	private int indexOf(int id) {
		for (int i = 0; i < notifications.size(); i++) {
			if (notifications.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	private Notification find(int id) {
		int index = indexOf(id);
		return index >= 0 ? notifications.get(index) : null;
	}

	private void showNotification(int id) {
		int index = indexOf(id);
		if (index >= 0 && pager != null) {
			pager.setCurrentItem(index, false);
			onPageShown(index);
		}
	}

	/** Moves to the first notification of the category. */
	private void showCategory(String category) {
		type = category;
		for (int i = 0; i < notifications.size(); i++) {
			if (notifications.get(i).type.equals(category)) {
				if (pager.getCurrentItem() != i) {
					pager.setCurrentItem(i, true);
				}
				return;
			}
		}
	}

	/** A page came up: it joins the history and its category's tab is selected. */
	private void onPageShown(int position) {
		if (position < 0 || position >= notifications.size()) {
			return;
		}
		Notification n = notifications.get(position);
		if (shownId >= 0 && shownId != n.id && !goingBack) {
			history.remove(String.valueOf(shownId));
			history.push(String.valueOf(shownId));
		}
		goingBack = false;
		shownId = n.id;
		showPosition(position);
		type = n.type;
		int tab = categories.indexOf(n.type);
		if (tab >= 0 && tabLayout.getSelectedTabPosition() != tab) {
			syncingTabs = true;
			tabLayout.selectTab(tabLayout.getTabAt(tab));
			syncingTabs = false;
		}
	}

	/** Shows "N из M" in the screen's container under the pager, once the screen has its views. */
	private void showPosition(int position) {
		View container = activity.findViewById(containerId);
		if (!(container instanceof ViewGroup)) {
			return;
		}
		TextView text = (TextView) container.findViewWithTag("notification_position");
		if (text == null) {
			text = new TextView(activity);
			text.setTag("notification_position");
			text.setGravity(Gravity.CENTER);
			ViewUtils.applyFont(text, activity);
			((ViewGroup) container).addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		text.setText(String.format("%d из %d", position + 1, notifications.size()));
	}

	/** The view of one notification's page. */
	View createPage(LayoutInflater inflater, int id) {
		final Notification n = find(id);
		int width = screenWidthProvider != null ? screenWidthProvider.getWidth() : 0;
		int margin = Math.max(width / 20, ViewUtils.dpToPx(10, activity));
		ScrollView scroll = new ScrollView(activity);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(margin, margin, margin, margin);
		scroll.addView(page);
		TextView head = new TextView(activity);
		ViewUtils.applyCaptionFont(head, activity);
		TextView text = new TextView(activity);
		ViewUtils.applyFont(text, activity);
		text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		page.addView(head);
		page.addView(text);
		if (n == null) {
			head.setText("Уведомление прочитано");
			return scroll;
		}
		head.setText(String.format("%s, %s", n.type.length() > 0 ? n.type : "Уведомление", StringUtils.formatDateTime(n.date, true, false)));
		text.setText(n.text);
		text.setPadding(0, margin / 2, 0, margin);
		TextView read = new TextView(activity);
		ViewUtils.applyFont(read, activity);
		read.setText("Прочитано");
		read.setGravity(Gravity.CENTER);
		read.setTextColor(0xFFFFFFFF);
		read.setBackgroundColor(0xFF00B955);
		read.setPadding(margin, margin / 2, margin, margin / 2);
		read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markRead(n.id);
			}
		});
		page.addView(read, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	/** The pages: one fragment for each notification, known by the notification's id. */
	private class PagesAdapter extends FragmentStateAdapter {

		PagesAdapter(FragmentManager fragmentManager, BaseActivity activity) {
			super(fragmentManager, activity.getLifecycle());
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			return PageFragment.newInstance(notifications.get(position).id);
		}

		@Override
		public int getItemCount() {
			return notifications.size();
		}

		@Override
		public long getItemId(int position) {
			return notifications.get(position).id;
		}

		@Override
		public boolean containsItem(long itemId) {
			return indexOf((int) itemId) >= 0;
		}
	}

	/** The page of one notification; the screen's controller draws it. */
	public static class PageFragment extends Fragment {

		static PageFragment newInstance(int id) {
			PageFragment f = new PageFragment();
			Bundle args = new Bundle();
			args.putInt("talvovan_notification_id", id);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int id = getArguments() != null ? getArguments().getInt("talvovan_notification_id", -1) : -1;
			TalvovanNotificationsActivity host = (TalvovanNotificationsActivity) getActivity();
			if (host == null || host.representationController == null) {
				return new View(inflater.getContext());
			}
			return host.representationController.createPage(inflater, id);
		}
	}
}
