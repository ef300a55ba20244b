/*
 * Drives the directory screen: bind stores the views and shows the catalogue cached on the device,
 * start fetches a fresh one once, and a search replaces the group lists while search mode is on.
 * All three lists are fed from plain fields and redrawn by refreshViews, which picks one list from
 * searchMode and serverLoaded and applies the two check-box filters again on every pass. Every
 * server call goes through request, which counts pending calls to drive the preloader and drops
 * answers once the activity is gone. bind must run before start, because request and refreshViews
 * use the views it stores.
 */
package controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import account.AccountUtils;
import app.forum.adapter.ContactItem;
import app.forum.adapter.ContactListAdapter;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import logging.CurrentUser;
import logging.ElementSync;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.GlobalSearchActivity;

/**
 * The users' directory: the groups of the organisation (departments) with their users, a search
 * among all users, and filters (online, in the contacts) over what is shown. The catalogue of a
 * group is read from the server: GET /catalog?group=TYPE:ID ("" for the root) gives
 * {"groups": [{"type", "id", "name", ..., "users": [user, ...]}]}; the last answer is kept in the
 * "catalog" preferences and shown (the "from DB" list) until a fresh one arrives.
 * GET /catalog/search?word=W gives {"users": [user, ...]}. A user is an element
 * {"type": 2, "id", "name", "avatar", "parent", "props"}. A tap on a user opens the user.
 */
public class UserCatalogRepresentationController {

	/** What the screen hears from the directory; nothing so far. */
	public interface Listener {
	}

	/** One group of the catalogue with its users. */
	private static class Group {
		/**
		 * The group's own element; readGroups sets it as the parent of each user added to users,
		 * and info reads that parent for the department line.
		 */
		final Element element;
		/**
		 * Every user of the group as read, unfiltered; the adapter filters them on each access.
		 */
		final ArrayList<Element> users = new ArrayList<Element>();

		Group(Element element) {
			this.element = element;
		}
	}

	private final BaseActivity activity;
	private final Listener listener;
	private final Element defaultGroup;
	private final Element scrollTo;
	private final int groupsToShow;

	/**
	 * Groups from the latest server answer; once it arrives serverLoaded is set and this list is
	 * shown instead of storedGroups.
	 */
	private final ArrayList<Group> serverGroups = new ArrayList<Group>();
	/**
	 * Groups read from the preferences copy during bind, shown only until the server answer
	 * arrives.
	 */
	private final ArrayList<Group> storedGroups = new ArrayList<Group>();
	/**
	 * The search answer as received; foundShown is its filtered subset and foundItems the rows
	 * built from it, both rebuilt by refreshViews so a filter change applies without a new
	 * request.
	 */
	private final ArrayList<Element> found = new ArrayList<Element>();
	private final ArrayList<Element> foundShown = new ArrayList<Element>();
	private final ArrayList<ContactItem> foundItems = new ArrayList<ContactItem>();
	private GroupsAdapter serverAdapter;
	private GroupsAdapter storedAdapter;
	private ContactListAdapter foundAdapter;

	private LinearLayout nothingLayout;
	private TextView nothingCaption;
	private ExpandableListView serverList;
	private ExpandableListView storedList;
	private ListView searchList;
	private EditText searchText;
	private ImageView clearImage;
	private LinearLayout preloaderLayout;
	private CheckBox onlineFilter;
	private CheckBox contactsFilter;

	private boolean searchMode = false;
	private boolean serverLoaded = false;
	private boolean started = false;
	/**
	 * Number of requests still pending; the preloader stays up while it is above zero, and the
	 * empty caption is held back.
	 */
	private int requests = 0;
	/**
	 * Raised by each search; an answer whose captured number no longer matches is dropped.
	 * Example: searching "a" then "ab" gives 1 then 2, so a late answer for "a" carries 1 and is
	 * ignored.
	 */
	private int searchSeq = 0;

	/**
	 * defaultGroup: the group to show (null: the account's root group); scrollTo: a user to show
	 * on opening; groupsToShow: how many groups are open at the start (-1: the one holding
	 * scrollTo, else the first).
	 */
	public UserCatalogRepresentationController(BaseActivity activity, Listener listener, Element defaultGroup, Element scrollTo, int groupsToShow) {
		this.activity = activity;
		this.listener = listener;
		// With no group given, the account's root group is used, so groupKey gives "" only if that
		// is null too.
		this.defaultGroup = defaultGroup != null ? defaultGroup : AccountUtils.getRootGroup();
		this.scrollTo = scrollTo;
		this.groupsToShow = groupsToShow;
	}

	/** Takes the screen's views and shows the catalogue kept on the device. */
	public void bind(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView serverList, ExpandableListView storedList,
			ListView searchList, ImageView globalSearchButton, EditText searchText, ImageView clearImage, LinearLayout searchButton,
			ImageView searchImage, LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filtersLayout,
			LinearLayout preloaderLayout, ImageView preloaderImage) {
		this.nothingLayout = nothingLayout;
		this.nothingCaption = nothingCaption;
		this.serverList = serverList;
		this.storedList = storedList;
		this.searchList = searchList;
		this.searchText = searchText;
		this.clearImage = clearImage;
		this.preloaderLayout = preloaderLayout;

		// Each adapter holds the list object itself, so clearing and refilling serverGroups in
		// loadCatalog shows up after notifyDataSetChanged without a new adapter.
		serverAdapter = new GroupsAdapter(serverGroups);
		storedAdapter = new GroupsAdapter(storedGroups);
		serverList.setAdapter(serverAdapter);
		storedList.setAdapter(storedAdapter);
		ExpandableListView.OnChildClickListener childClick = new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The adapter's children are the filtered users, so the position maps to the user
				// in the shown row, not to the unfiltered list.
				Object user = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				openUser((Element) user);
				return true;
			}
		};
		serverList.setOnChildClickListener(childClick);
		storedList.setOnChildClickListener(childClick);

		// A found user's row: a tap opens the user, its menu button puts the user in the contacts.
		foundAdapter = new ContactListAdapter(activity, foundItems, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's tag holds its ContactItem; the element is rebuilt from its id and type
				// through ElementFactory.
				ContactItem item = (ContactItem) v.getTag();
				if (BaseActivity.canAddContacts(activity)) {
					ContactsMainMenuActivity.addToContacts(activity, ElementFactory.getElement(item.userId, item.userType), null, false);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactItem item = (ContactItem) v.getTag();
				openUser(ElementFactory.getElement(item.userId, item.userType));
			}
		}, null, null);
		searchList.setAdapter(foundAdapter);

		searchImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_search"));
		clearImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_app_close"));
		globalSearchButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_search_global"));
		searchText.setHint("Поиск по справочнику");
		ViewUtils.bindSearchBar(activity, searchText, clearImage, new Runnable() {
			@Override
			public void run() {
				startSearch();
			}
		}, new Runnable() {
			@Override
			public void run() {
				searchMode = false;
				refreshViews();
			}
		}, searchButton, searchImage);
		globalSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GlobalSearchActivity.class);
				intent.putExtra("global_search_type", 0);
				// Passes the current search text and, when set, the group's reference, so the
				// global search starts from the same query.
				intent.putExtra("global_search_string", UserCatalogRepresentationController.this.searchText.getText().toString().trim());
				if (defaultGroup != null) {
					intent.putExtra("GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toRef(defaultGroup));
				}
				BaseActivity.startActivityLogged(activity, intent, "uca:global_search");
			}
		});

		onlineFilter = addFilter(filtersLayout, "В сети");
		contactsFilter = addFilter(filtersLayout, "В контактах");
		filtersScroll.setVisibility(View.VISIBLE);
		nothingCaptionLayout.setVisibility(View.VISIBLE);
		BaseActivity.setupLoadingImage(preloaderImage);
		preloaderLayout.setVisibility(View.GONE);
		// The cached catalogue is shown at once; the server one replaces it only after start.
		readGroups(stored(), storedGroups);
		refreshViews();
	}

	private CheckBox addFilter(LinearLayout filtersLayout, String caption) {
		CheckBox box = new CheckBox(activity);
		box.setText(caption);
		ViewUtils.applyFont(box, activity);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshViews();
			}
		});
		filtersLayout.addView(box);
		return box;
	}

	/** Loads the catalogue from the server when the screen starts. */
	public void start() {
		// The started flag keeps the catalogue from being fetched again when start is called more
		// than once.
		if (!started) {
			started = true;
			loadCatalog();
		}
	}

	public void stop() {
		BaseActivity.hideKeyboard(activity, searchText);
	}

	public void onResumeController() {
		refreshViews();
	}

	public void onPauseController() {
		BaseActivity.hideKeyboard(activity, searchText);
	}

	/** Coming back into view the users' states are redrawn. */
	public void setUserVisible(boolean visible) {
		// Before bind, serverAdapter is null and there are no views to redraw.
		if (visible && serverAdapter != null) {
			refreshViews();
		}
	}

	/** Changes of elements (3), of the contacts (63) or a loaded avatar (86) redraw the lists. */
	public boolean handleMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED || msg.what == 63 || msg.what == 86) {
			refreshViews();
		}
		// Returns false whatever the message, so it is never reported as handled.
		return false;
	}

	private void openUser(Element user) {
		if (user != null) {
			BaseActivity.openInfo(activity, user);
		}
	}

	private String groupKey() {
		return defaultGroup != null ? Element.toRef(defaultGroup) : "";
	}

	private void loadCatalog() {
		request("/catalog", ElementRequests.params("group", groupKey()), new Done() {
			@Override
			public void done(JSONObject answer) {
				serverGroups.clear();
				readGroups(answer, serverGroups);
				serverLoaded = true;
				// The raw answer is cached under the same key that stored reads, so the next bind
				// shows this catalogue before the network answers.
				prefs().edit().putString(groupKey(), answer.toString()).apply();
				refreshViews();
				// Runs after refreshViews, so the list is visible and filled when its groups are
				// expanded.
				expandAtStart(serverList, serverGroups);
			}
		});
	}

	private void startSearch() {
		String word = searchText.getText().toString().trim();
		BaseActivity.hideKeyboard(activity, searchText);
		// An empty or blank query leaves search mode and sends nothing.
		if (word.length() == 0) {
			searchMode = false;
			refreshViews();
			return;
		}
		searchMode = true;
		found.clear();
		refreshViews();
		final int seq = ++searchSeq;
		request("/catalog/search", ElementRequests.params("word", word, "group", groupKey()), new Done() {
			@Override
			public void done(JSONObject answer) {
				// A newer search has started since this one; applying this answer would overwrite
				// the newer results.
				if (seq != searchSeq) {
					return;
				}
				found.clear();
				JSONArray users = answer.optJSONArray("users");
				for (int i = 0; users != null && i < users.length(); i++) {
					Element user = ElementFactory.fromJson(users.optJSONObject(i));
					if (user != null) {
						found.add(user);
					}
				}
				refreshViews();
			}
		});
	}

	/** What to do with a successful answer, on the UI thread. */
	private interface Done {
		void done(JSONObject answer);
	}

	private void request(final String path, final java.util.Map<String, String> params, final Done done) {
		requests++;
		preloaderLayout.setVisibility(View.VISIBLE);
		ElementRequests.get(path, params, new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				// The count is lowered before the isAlive check, so it stays balanced even when
				// the answer is dropped. Example: with two requests pending, one returns, requests
				// goes to 1 and the preloader stays visible.
				requests--;
				preloaderLayout.setVisibility(requests > 0 ? View.VISIBLE : View.GONE);
				if (!BaseActivity.isAlive(activity)) {
					return;
				}
				if (answer != null) {
					done.done(answer);
				} else {
					Logger.warn("CATALOG", path + ": " + error);
					android.widget.Toast.makeText(activity, "Не удалось загрузить справочник", android.widget.Toast.LENGTH_LONG).show();
					// On failure the lists are redrawn, so the empty caption can appear now that
					// requests may be zero.
					refreshViews();
				}
			}
		});
	}

	private static void readGroups(JSONObject answer, ArrayList<Group> into) {
		JSONArray groups = answer != null ? answer.optJSONArray("groups") : null;
		// A null answer or a missing "groups" array yields no groups; an entry whose element can't
		// be built is skipped together with its users.
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject json = groups.optJSONObject(i);
			Element element = ElementFactory.fromJson(json);
			if (element == null) {
				continue;
			}
			Group group = new Group(element);
			JSONArray users = json.optJSONArray("users");
			for (int k = 0; users != null && k < users.length(); k++) {
				Element user = ElementFactory.fromJson(users.optJSONObject(k));
				if (user != null) {
					// Each user is linked to its group, so info can name the department.
					user.parent = element;
					group.users.add(user);
				}
			}
			into.add(group);
		}
	}

	/** The catalogue last read from the server for this group, null when there is none. */
	private JSONObject stored() {
		try {
			String text = prefs().getString(groupKey(), "");
			// No cached text gives null, and a cached text that fails to parse is logged and also
			// gives null, so readGroups then adds nothing.
			return text.length() > 0 ? new JSONObject(text) : null;
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	/** Opens the first groups (or the one of the user to show) and moves to that user. */
	private void expandAtStart(ExpandableListView list, ArrayList<Group> groups) {
		for (int g = 0; g < groups.size(); g++) {
			// u is the position of scrollTo among the unfiltered users; it is -1 when the user is
			// absent or there is no scrollTo.
			int u = scrollTo != null ? groups.get(g).users.indexOf(scrollTo) : -1;
			// Example: groupsToShow 2 opens groups 0 and 1 plus any group holding scrollTo;
			// groupsToShow -1 with no scrollTo opens only group 0; groupsToShow 0 with no scrollTo
			// opens none.
			if (g < groupsToShow || u >= 0 || (groupsToShow < 0 && scrollTo == null && g == 0)) {
				list.expandGroup(g);
			}
			if (u >= 0) {
				// The child position is taken from the filtered list, because the adapter's
				// children are filtered.
				list.setSelectedChild(g, filtered(groups.get(g).users).indexOf(scrollTo), true);
			}
		}
	}

	/** The users that pass the filters. */
	private ArrayList<Element> filtered(ArrayList<Element> users) {
		ArrayList<Element> result = new ArrayList<Element>();
		for (Element user : users) {
			// A user that isn't a BaseContact counts as neither online nor a contact, so it is
			// hidden as soon as either filter is checked.
			boolean live = user instanceof BaseContact && ((BaseContact) user).isLive();
			boolean contact = user instanceof BaseContact && ((BaseContact) user).isInContacts();
			// A null box (before bind) or an unchecked one lets every user through that filter; a
			// user is kept only when both filters pass.
			if ((onlineFilter == null || !onlineFilter.isChecked() || live) && (contactsFilter == null || !contactsFilter.isChecked() || contact)) {
				result.add(user);
			}
		}
		return result;
	}

	/** The list the state calls for, or the caption that nothing is there. */
	private void refreshViews() {
		// Calls before bind are ignored, since the views are not set yet.
		if (serverAdapter == null) {
			return;
		}
		foundShown.clear();
		foundShown.addAll(filtered(found));
		foundItems.clear();
		for (Element user : foundShown) {
			foundItems.add(new ContactItem(user, info(user)));
		}
		boolean showServer = !searchMode && serverLoaded;
		boolean showStored = !searchMode && !serverLoaded;
		// Emptiness is judged on the list the current mode shows: the filtered search results,
		// else the server groups once loaded, else the cached ones. Group lists are judged by
		// group count only, so groups whose users are all filtered out still count as something to
		// show.
		boolean empty = searchMode ? foundShown.isEmpty() : (serverLoaded ? serverGroups.isEmpty() : storedGroups.isEmpty());
		serverList.setVisibility(showServer && !empty ? View.VISIBLE : View.GONE);
		storedList.setVisibility(showStored && !empty ? View.VISIBLE : View.GONE);
		searchList.setVisibility(searchMode && !empty ? View.VISIBLE : View.GONE);
		// The caption waits for every pending request, so it doesn't show while an answer is still
		// coming.
		nothingLayout.setVisibility(empty && requests == 0 ? View.VISIBLE : View.GONE);
		nothingCaption.setText(searchMode ? "Никого не найдено" : "Справочник пуст");
		// All three adapters are told, because the filters affect each of them.
		serverAdapter.notifyDataSetChanged();
		storedAdapter.notifyDataSetChanged();
		foundAdapter.notifyDataSetChanged();
	}

	/** A user's row: the name, and the department and state under it. */
	private void bindUser(View row, Element user) {
		TextView name = (TextView) row.findViewById(android.R.id.text1);
		// Marks the row of the signed-in user by comparing ids.
		name.setText(TextFormatUtils.getDisplayName(user) + (user.getId() == CurrentUser.getId() ? " (вы)" : ""));
		((TextView) row.findViewById(android.R.id.text2)).setText(info(user));
	}

	/** The department and state of a user, as the line under the name shows them. */
	private static String info(Element user) {
		StringBuilder sb = new StringBuilder();
		if (user.parent != null) {
			sb.append(user.parent.getName());
		}
		if (user instanceof BaseContact && ((BaseContact) user).isLive()) {
			// Example: a parent named "Sales" and an online user give the name, a comma and the
			// online mark; with no parent only the mark; with neither, an empty string.
			sb.append(sb.length() > 0 ? ", " : "").append("в сети");
		}
		return sb.toString();
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("catalog", Context.MODE_PRIVATE);
	}

	/** Groups and their (filtered) users. */
	private class GroupsAdapter extends BaseExpandableListAdapter {

		private final ArrayList<Group> groups;

		GroupsAdapter(ArrayList<Group> groups) {
			this.groups = groups;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts only the users passing the filters, so the header count and the children
			// follow the check boxes.
			return filtered(groups.get(groupPosition).users).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition).element;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return filtered(groups.get(groupPosition).users).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions and hasStableIds is false, since rows shift whenever the filters
			// or the lists change.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: BaseActivity.getInflater(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			ViewUtils.applyCaptionFont(text, activity);
			Group group = groups.get(groupPosition);
			// The header shows the group name and its filtered user count, for example "Sales (4)"
			// when four users pass.
			text.setText(String.format("%s (%d)", group.element.getName(), getChildrenCount(groupPosition)));
			return row;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: BaseActivity.getInflater(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
			bindUser(row, (Element) getChild(groupPosition, childPosition));
			return row;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
