package app.forum.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.about.FontSettings;
import app.marks.ui.ElementFragment;
import app.marks.ui.ElementInfoFragment;
import app.marks.ui.InfoFragment;
import app.marks.ui.MessagesFragment;
import app.marks.ui.OneElementMessagesFragment;
import app.marks.ui.OtherUserMarksFragment;
import app.marks.ui.OtherUserMarksFragment2;
import app.marks.ui.OtherUserMessagesFragment;
import app.marks.ui.OtherUserPublicFilesFragment;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * The pages of an element's screen in its pager, by page key: "messages_tab" (the messages with
 * a user; an element's own messages), "feed_tab" (the element's channel), "public_files_tab",
 * "marks_tab", "info_tab" and, for a user, "reminders_tab" (the reminder and attention flag).
 * Each page is made from the TabParams of its key: those added last with addTab, else those the
 * screen was opened with. A page made ahead of the pager (to hand it
 * a state before it shows) is the one the pager then shows. Also builds the tab views, with the
 * page's icon and a hidden count badge.
 */
public class MessageTabs extends FragmentStateAdapter {

	/** Every page key, in the order their item ids are given. */
	private static final List<String> ALL_KEYS = Arrays.asList("messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab",
			"reminders_tab");

	/**
	 * What a page is opened with. Every page has the element's key and its page key (tabName);
	 * the others belong to one page: the messages (search text, message to scroll to), the feed
	 * (message and its root to scroll to, search), the marks (reminder to open, search, folder,
	 * mark to start at) and the public files (folder mode, element browsed, addresses). Ids
	 * missing are -1, texts "".
	 */
	public static class TabParams {
		/** The element's key ("type:id"). */
		public String key = "";
		/** The page key. */
		public String tabName = "";
		/** The name of the page the screen starts on. */
		public String startFragment = "";
		/** Opened from a push notification. */
		public boolean fromPush = false;

		/** Messages: the text to search for, and the message to scroll to. */
		public String searchText = "";
		public boolean scrollOnStart = false;
		public int scrollSerId = -1;
		public int scrollNumId = -1;
		/** Messages and feed: the message to scroll to was given by its mark. */
		public boolean scrollFromMark = false;

		/** Feed: the message and its root message to scroll to, and the text to search for. */
		public int forumSerId = -1;
		public int forumNumId = -1;
		public int forumRootSerId = -1;
		public int forumRootNumId = -1;
		public String forumSearch = "";

		/** Marks: open the reminder ("true"), the text to search for, the folder and the mark to start at. */
		public String tryOpenReminder = "";
		public String searchString = "";
		public int folderId = -1;
		public int incrementId = -1;
		public int serId = -1;
		public int numId = -1;

		/** Public files: the folder mode, the element whose files are browsed and the addresses. */
		public int userFoldersMode = 1;
		public Element elementInfo = null;
		public String startUrl = null;
		public String currentUrl = null;
		public String topParentUrl = null;

		public TabParams() {
		}

		public TabParams(boolean fromPush, String key, String startFragment, String tryOpenReminder, String searchString, int folderId,
				int forumSerId, int forumNumId, int forumRootSerId, int forumRootNumId, String forumSearch) {
			this.fromPush = fromPush;
			this.key = key;
			this.startFragment = startFragment;
			this.tryOpenReminder = tryOpenReminder;
			this.searchString = searchString;
			this.folderId = folderId;
			this.forumSerId = forumSerId;
			this.forumNumId = forumNumId;
			this.forumRootSerId = forumRootSerId;
			this.forumRootNumId = forumRootNumId;
			this.forumSearch = forumSearch;
		}
	}

	private final BaseActivity activity;
	private final FragmentManager fragmentManager;
	/** The screen shows a user (contact): the user's pages, not an element's. */
	private final boolean isContact;
	private final boolean publicFiles;
	private boolean feed;
	private final HashMap<Integer, TabParams> pageStates;
	private final ArrayList<String> pageKeys;
	/** TabParams given later, by page key; they win over pageStates. */
	private final HashMap<String, TabParams> addedParams = new HashMap<>();
	/** The page made last for each key. */
	private final HashMap<String, Fragment> fragments = new HashMap<>();
	/** The height of the tab strip: larger on a tablet. */
	public int tabHeight;

	public MessageTabs(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isContact, boolean publicFiles,
			boolean feed, boolean notTablet, HashMap<Integer, TabParams> pageStates, ArrayList<String> pageKeys) {
		super(fragmentManager, lifecycle);
		this.fragmentManager = fragmentManager;
		this.activity = activity;
		this.isContact = isContact;
		this.publicFiles = publicFiles;
		this.feed = feed;
		this.pageStates = pageStates != null ? pageStates : new HashMap<Integer, TabParams>();
		this.pageKeys = pageKeys != null ? pageKeys : new ArrayList<String>();
		this.tabHeight = ViewUtils.dpToPx(notTablet ? 48f : 60f, activity);
	}

	@Override
	public int getItemCount() {
		return pageKeys.size();
	}

	/** Pages are told apart by key, so a page keeps its id when the feed comes or goes. */
	@Override
	public long getItemId(int position) {
		return position >= 0 && position < pageKeys.size() ? ALL_KEYS.indexOf(pageKeys.get(position)) : -1;
	}

	@Override
	public boolean containsItem(long itemId) {
		return itemId >= 0 && itemId < ALL_KEYS.size() && pageKeys.contains(ALL_KEYS.get((int) itemId));
	}

	/** The TabParams a page is made with: added ones first, then the screen's. */
	private TabParams paramsFor(String key) {
		TabParams p = addedParams.get(key);
		if (p != null) {
			return p;
		}
		for (TabParams s : pageStates.values()) {
			if (s != null && key.equals(s.tabName)) {
				return s;
			}
		}
		p = new TabParams();
		p.tabName = key;
		return p;
	}

	/** Gives a page the TabParams it is to be made with next. */
	public void addTab(TabParams params) {
		if (params != null && params.tabName != null) {
			addedParams.put(params.tabName, params);
		}
	}

	/**
	 * The page made for this position, or null when none has been made yet. A page the pager
	 * restored itself (after the screen was made anew) is found by the tag the pager gives it,
	 * "f" and the item id, and taken as the page made.
	 */
	public Fragment findFragment(int position) {
		if (position < 0 || position >= pageKeys.size()) {
			return null;
		}
		Fragment shown = fragmentManager.findFragmentByTag("f" + getItemId(position));
		if (shown != null) {
			fragments.put(pageKeys.get(position), shown);
			return shown;
		}
		return fragments.get(pageKeys.get(position));
	}

	/**
	 * The page for the position. A page made earlier and not yet shown is handed out again, so
	 * the pager shows the page a state was given to.
	 */
	@Override
	public Fragment createFragment(int position) {
		String key = pageKeys.get(position);
		Fragment made = fragments.get(key);
		if (made != null && !made.isAdded()) {
			return made;
		}
		TabParams params = paramsFor(key);
		Fragment f;
		switch (key) {
			case "messages_tab":
				if (isContact) {
					f = MessagesFragment.newInstance(params);
				} else {
					f = new OneElementMessagesFragment();
					Bundle args = new Bundle();
					args.putString("bundle_param_element", params.key);
					f.setArguments(args);
				}
				break;
			case "feed_tab":
				f = ElementFragment.newInstance(params);
				break;
			case "public_files_tab":
				f = OtherUserPublicFilesFragment.newInstance(params, params.userFoldersMode);
				break;
			case "marks_tab":
				f = isContact ? OtherUserMarksFragment2.newInstance(params) : OtherUserMarksFragment.newInstance(params);
				break;
			case "reminders_tab": {
				// a user's reminder and attention flag
				f = new OtherUserMessagesFragment();
				Bundle args = new Bundle();
				args.putString("bundle_param_element", params.key);
				f.setArguments(args);
				break;
			}
			default:
				f = isContact ? InfoFragment.newInstance(params) : ElementInfoFragment.newInstance(params);
				break;
		}
		fragments.put(key, f);
		return f;
	}

	/**
	 * The view of a tab: the page's icon (dimmed when the page is off) and a hidden count badge.
	 * otherContact picks the shared files icon for the files page of another user.
	 */
	public View createTabView(String key, boolean otherContact, boolean enabled) {
		String icon;
		switch (key != null ? key : "") {
			case "messages_tab":
				icon = "vmg_new_messages";
				break;
			case "feed_tab":
				icon = "vmg_forums_white";
				break;
			case "public_files_tab":
				icon = otherContact ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
				break;
			case "marks_tab":
				icon = "vmg_flag_important";
				break;
			case "info_tab":
				icon = "vmg_tabs_info";
				break;
			case "reminders_tab":
				icon = "vmg_alarm";
				break;
			default:
				icon = "vmg_empty";
				break;
		}
		View win = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
		int padding = ViewUtils.dpToPx(3.75f, activity);
		RelativeLayout layout = (RelativeLayout) win.findViewById(R.id.tabWithNumberLayout);
		layout.setPadding(0, padding, 0, padding);
		ImageView image = (ImageView) win.findViewById(R.id.tabWithNumberIndicatorImg);
		Drawable d = ResourceUtils.loadDrawable("@drawable;vmg_empty;" + icon);
		image.setImageDrawable(d != null && d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ViewUtils.setSize(image, tabHeight - 2 * padding, tabHeight - 2 * padding);
		image.setAlpha(enabled ? 1.0f : 0.3f);
		RelativeLayout badge = (RelativeLayout) win.findViewById(R.id.tabWithNumberRelativeLayout);
		TextView count = (TextView) win.findViewById(R.id.tabWithNumberCountText);
		ViewUtils.applyFont(count, activity);
		ViewUtils.setTextSize(count, FontSettings.getBaseTextSize() * 17.0f / 24.0f);
		badge.setVisibility(View.GONE);
		View alarm = win.findViewById(R.id.tabWithNumberAlarmImg);
		if (alarm != null) {
			alarm.setVisibility(View.GONE);
		}
		LinearLayout res = new LinearLayout(activity);
		res.setGravity(android.view.Gravity.CENTER);
		res.addView(win);
		return res;
	}

	/** The element has, or no longer has, its channel. */
	public void setFeedEnabled(boolean enabled) {
		feed = enabled;
	}

	/** The pages to show, in order. */
	public void setTabs(ArrayList<String> keys) {
		if (keys != null && keys != pageKeys) {
			pageKeys.clear();
			pageKeys.addAll(keys);
		}
	}

	/** The pager shows the pages as they are now. */
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Forgets the pages that are gone (the feed without a channel, the files without them), so
	 * a page that comes back is made anew.
	 */
	public void applyState() {
		for (String key : new ArrayList<>(fragments.keySet())) {
			boolean gone = !pageKeys.contains(key) || (key.equals("feed_tab") && !feed)
					|| (key.equals("public_files_tab") && !publicFiles);
			if (gone) {
				fragments.remove(key);
				addedParams.remove(key);
			}
		}
	}
}
