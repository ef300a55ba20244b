/*
 * An expandable list adapter for contact groups and their users, built on a snapshot that rebuild
 * takes from the caller's groups list. rebuild fills shownGroups and the users map; it runs in the
 * constructor and again on each notifyDataSetChanged, so the list always reads the snapshot and
 * never the live groups. usersOf collects a group's children, sorts them by name and filters them.
 * Group rows are built in code, while user rows are inflated from a layout. Both kinds of row get
 * tags and listeners on each bind, so the caller's click handlers can tell which group or user was
 * tapped.
 */
package app.forum.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.about.FontSettings;
import app.ui.AnimationManager;
import app.ui.ResourceUtils;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * The contacts tab's list: the user's contact groups, each with its users. The groups list is
 * the caller's and is read on every notifyDataSetChanged; the users of a group are taken from
 * the group's children, sorted by name, without the offline ones while hideOffline is on.
 * User rows use contactlist_user_layout; the menu button carries "userId;groupId" in its tag,
 * the other parts of the row the user id.
 */
public class ContactLayoutHelper extends BaseExpandableListAdapter {

	private final BaseActivity activity;
	private final ArrayList<Element> groups;
	private final View.OnClickListener userMenuListener;
	private final View.OnClickListener groupMenuListener;
	private final View.OnLongClickListener userLongClickListener;
	private final View.OnClickListener userClickListener;
	private final View.OnClickListener userInfoListener;
	/** Groups without a user to show are listed too. */
	private final boolean showEmptyGroups;
	/** Avatars by user key; null keeps none. */
	private final HashMap<String, Drawable> avatarCache;
	/** The user whose row is highlighted; null for none. */
	private final Element selectedUser;
	/** The screen the rows' animations belong to. */
	private final Object owner;

	private boolean hideOffline = false;
	/** The groups shown and their users, rebuilt by notifyDataSetChanged. */
	private final ArrayList<Element> shownGroups = new ArrayList<>();
	/**
	 * The shown users per shown group, keyed by the same group objects held in shownGroups; a
	 * group with no entry counts as having 0 users.
	 */
	private final HashMap<Element, ArrayList<BaseContact>> users = new HashMap<>();

	public ContactLayoutHelper(BaseActivity activity, ArrayList<Element> groups, View.OnClickListener userMenuListener,
			View.OnClickListener groupMenuListener, View.OnLongClickListener userLongClickListener,
			View.OnClickListener userClickListener, View.OnClickListener userInfoListener, boolean showEmptyGroups,
			HashMap<String, Drawable> avatarCache, Element selectedUser, Object owner) {
		this.activity = activity;
		this.groups = groups;
		this.userMenuListener = userMenuListener;
		this.groupMenuListener = groupMenuListener;
		this.userLongClickListener = userLongClickListener;
		this.userClickListener = userClickListener;
		this.userInfoListener = userInfoListener;
		this.showEmptyGroups = showEmptyGroups;
		this.avatarCache = avatarCache;
		this.selectedUser = selectedUser;
		this.owner = owner;
		// The snapshot is built here so the counts are ready before the list first asks for them.
		rebuild();
	}

	/**
	 * Sets the margins of a regular user row: the name and the company line sit 2dp apart,
	 * 5dp from the row's edges. Does nothing without all three views.
	 */
	public static void applyMargins(LinearLayout infoLayout, TextView name, TextView company) {
		if (infoLayout == null || name == null || company == null) {
			return;
		}
		// Both values are converted from dp for the row's screen density.
		int gap = ViewUtils.dpToPx(2f, infoLayout.getContext());
		int edge = ViewUtils.dpToPx(5f, infoLayout.getContext());
		// The casts assume that name and company sit directly in a LinearLayout; the name gets the
		// 5dp edge above it and the 2dp gap below, and the company line gets the 5dp edge below
		// it.
		LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) name.getLayoutParams();
		nameParams.setMargins(0, edge, 0, gap);
		name.setLayoutParams(nameParams);
		LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) company.getLayoutParams();
		companyParams.setMargins(0, 0, 0, edge);
		company.setLayoutParams(companyParams);
	}

	/** Offline users are left out while hide is on. */
	public void setHideOffline(boolean hide) {
		// Only a real change rebuilds, so setting the same value again costs nothing.
		if (hideOffline != hide) {
			hideOffline = hide;
			notifyDataSetChanged();
		}
	}

	/** A user's status changed (obj: the user): the groups holding the user sort and filter again. */
	public void updateUserStatus(Object obj) {
		if (!(obj instanceof BaseContact)) {
			return;
		}
		// Only groups already shown and of type ContactGroup are refreshed, and only their entry
		// in users is replaced; a group dropped for being empty comes back only at the next
		// rebuild. The list is not notified here, so the new order shows once it redraws or is
		// notified.
		for (Element group : shownGroups) {
			if (group instanceof Element.ContactGroup && ((Element.ContactGroup) group).containsUser(((BaseContact) obj).getId())) {
				users.put(group, usersOf(group));
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The snapshot must be rebuilt before super notifies, because the list asks for counts and
		// rows right after the notification.
		rebuild();
		super.notifyDataSetChanged();
	}

	private void rebuild() {
		shownGroups.clear();
		users.clear();
		for (Element group : groups) {
			// Null, deleted and hidden groups never appear, whatever the other flags say.
			if (group == null || group.isDeleted() || group.isHidden()) {
				continue;
			}
			ArrayList<BaseContact> list = usersOf(group);
			// A group with no users to show is dropped only while hideOffline is on and
			// showEmptyGroups is off. For example, with hideOffline off, a group of three offline
			// users still lists all three.
			if (list.size() > 0 || showEmptyGroups || !hideOffline) {
				shownGroups.add(group);
				users.put(group, list);
			}
		}
	}

	private ArrayList<BaseContact> usersOf(Element group) {
		List<Element> children = new ArrayList<>();
		group.getChildren().collectElements(children);
		// Sorting works on a copy of the children and happens before filtering, so the group's own
		// children are left in their order.
		Collections.sort(children, Element.getNameComparator());
		ArrayList<BaseContact> list = new ArrayList<>();
		for (Element e : children) {
			// Only non-deleted BaseContact children are kept; while hideOffline is on, each must
			// also be live.
			if (e instanceof BaseContact && !e.isDeleted() && (!hideOffline || ((BaseContact) e).isLive())) {
				list.add((BaseContact) e);
			}
		}
		return list;
	}

	@Override
	public int getGroupCount() {
		return shownGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range position gives a null group, users.get(null) finds nothing, and the
		// count is 0.
		ArrayList<BaseContact> list = users.get(getGroup(groupPosition));
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Out-of-range positions give null rather than throwing, and the callers below turn that
		// null into 0, -1 or an empty title.
		return groupPosition >= 0 && groupPosition < shownGroups.size() ? shownGroups.get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<BaseContact> list = users.get(getGroup(groupPosition));
		return list != null && childPosition >= 0 && childPosition < list.size() ? list.get(childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		Element group = (Element) getGroup(groupPosition);
		return group != null ? group.getId() : -1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Element user = (Element) getChild(groupPosition, childPosition);
		return user != null ? user.getId() : -1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/** A group row: its name with the count of its users, and the group menu button. */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Element group = (Element) getGroup(groupPosition);
		// Any LinearLayout handed back is taken as a row built by the branch below: child 0 is the
		// name, and child 1 is a layout holding the menu image.
		LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
		TextView name;
		ImageView menu;
		if (row == null) {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			int pad = ViewUtils.dpToPx(8f, activity);
			row.setPadding(pad, pad, pad, pad);
			name = new TextView(activity);
			// A width of 0 with weight 1 lets the name fill all the space the menu button does not
			// take.
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			LinearLayout menuLayout = new LinearLayout(activity);
			menuLayout.setId(R.id.contactListGroupLayoutMenuImgBtnLayout);
			menu = new ImageView(activity);
			menuLayout.addView(menu);
			row.addView(menuLayout);
		} else {
			name = (TextView) row.getChildAt(0);
			menu = (ImageView) ((LinearLayout) row.getChildAt(1)).getChildAt(0);
		}
		// Colour, font, size and bold are set again on every bind, so a recycled row always
		// matches the current font settings.
		row.setBackgroundColor(Color.parseColor("#DDE3EA"));
		ViewUtils.applyFont(name, activity);
		ViewUtils.setTextSize(name, FontSettings.getBaseTextSize());
		name.setTypeface(name.getTypeface(), Typeface.BOLD);
		String title = group != null ? TextFormatUtils.getDisplayName(group) : "";
		// The count is of the users shown after filtering; for example, "Friends" with 3 shown
		// users reads "Friends (3)".
		name.setText(String.format("%s (%d)", title, getChildrenCount(groupPosition)));
		menu.setImageDrawable(ResourceUtils.loadDrawable(isExpanded ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
		View menuLayout = row.getChildAt(1);
		// Unlike user rows, the group menu is tagged with the group Element itself, which may be
		// null.
		menuLayout.setTag(group);
		menuLayout.setOnClickListener(groupMenuListener);
		return row;
	}

	/** A user row: avatar, name, status line and the user menu button. */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Element group = (Element) getGroup(groupPosition);
		BaseContact user = (BaseContact) getChild(groupPosition, childPosition);
		// A recycled view is kept only if it holds ContactsUserName, which marks it as inflated
		// from the user layout; anything else is inflated anew.
		View v = convertView != null && convertView.findViewById(R.id.ContactsUserName) != null ? convertView
				: BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
		// Without a user, the view is returned as it is and is not bound.
		if (user == null) {
			return v;
		}
		Integer userId = Integer.valueOf(user.getId());
		TextView name = (TextView) v.findViewById(R.id.ContactsUserName);
		TextView company = (TextView) v.findViewById(R.id.ContactsUserCompany);
		ImageView photo = (ImageView) v.findViewById(R.id.ContactsUserPhoto);
		ImageView status = (ImageView) v.findViewById(R.id.ContactsUserStatus);
		ImageView typing = (ImageView) v.findViewById(R.id.ContactsUserTypingAnimationImg);
		ImageView alarm = (ImageView) v.findViewById(R.id.ContactsUserAlarmAnimationImg);
		View unreadLayout = v.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
		TextView unreadText = (TextView) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
		View inContacts = v.findViewById(R.id.ContactsUserInContactsStatusLayout);
		View menuLayout = v.findViewById(R.id.ContactsUserMenuImgBtnLayout);
		View menuButton = v.findViewById(R.id.ContactsUserMenuImgBtn);
		LinearLayout info = (LinearLayout) v.findViewById(R.id.contactListUserInfoLayout);
		View divider = v.findViewById(R.id.contactListUserInfoDivider);

		String textColor = Element.getTextColor(user);
		ViewUtils.applyFont(name, activity);
		ViewUtils.setTextSize(name, FontSettings.getPrimaryTextSize());
		name.setText(TextFormatUtils.getDisplayName(user));
		name.setTextColor(Color.parseColor(textColor));
		ViewUtils.applyFont(company, activity);
		ViewUtils.setTextSize(company, FontSettings.getSecondaryTextSize());
		// The second line shows the user's status text, in the same colour as the name.
		company.setText(user.getStatus().text);
		company.setTextColor(Color.parseColor(textColor));
		applyMargins(info, name, company);

		Drawable avatar = null;
		String avatarKey = Element.toRef(user);
		// The cache is read and written under its own lock. With no cache, the avatar is loaded on
		// every bind.
		if (avatarCache != null) {
			synchronized (avatarCache) {
				avatar = avatarCache.get(avatarKey);
			}
		}
		if (avatar == null) {
			Element.LoadResult result = Element.loadAvatar(avatarKey, true, true, null, user.getAvatarUrl(), user.getAvatarFile(), user.getKeyId());
			avatar = result.drawable;
			// A loaded avatar is stored only when its result says it is cacheable; otherwise the
			// next bind loads it again.
			if (result.cacheable && avatarCache != null) {
				synchronized (avatarCache) {
					avatarCache.put(avatarKey, avatar);
				}
			}
		}
		photo.setImageDrawable(avatar);

		// These views may be missing from the layout, so each is null-checked; the live icon shows
		// only for a live user.
		if (status != null) {
			status.setImageDrawable(ResourceUtils.loadDrawable(user.isLive() ? "@drawable;vmg_live" : "@drawable;vmg_empty"));
			status.setVisibility(user.isLive() ? View.VISIBLE : View.GONE);
		}
		if (typing != null) {
			boolean isTyping = user.isTyping();
			// The animation key is per user and per screen; for example, user 42 gives
			// "contactTyping42", so a recycled row updates that user's animation.
			AnimationManager.updateTarget(AnimationManager.TYPING, typing, isTyping, "contactTyping" + userId, owner);
			typing.setVisibility(isTyping ? View.VISIBLE : View.GONE);
		}
		if (alarm != null) {
			boolean hasAlarm = user.countByKind(Element.COUNTER_ALARMS) > 0;
			AnimationManager.updateTarget(AnimationManager.ALARM, alarm, hasAlarm, "contactAlarm" + userId, owner);
			alarm.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
		}
		int unread = user.countByKind(Element.COUNTER_MESSAGES);
		if (unreadLayout != null && unreadText != null) {
			// The badge shows only for a positive count; for example, 5 unread reads "5", and 0
			// hides the badge.
			unreadText.setText(unread > 0 ? String.valueOf(unread) : "");
			unreadLayout.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		}
		if (inContacts != null) {
			inContacts.setVisibility(View.GONE);
		}
		if (divider != null) {
			// The divider is hidden under the last user of each group.
			divider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		}

		// For example, user 42 in group 7 gives "42;7", and a missing group gives "42;-1". Both
		// the menu layout and its button carry this tag, so either can be tapped.
		String menuTag = String.format("%d;%d", user.getId(), group != null ? group.getId() : -1);
		menuLayout.setTag(menuTag);
		menuLayout.setOnClickListener(userMenuListener);
		menuButton.setTag(menuTag);
		menuButton.setOnClickListener(userMenuListener);
		// The photo opens the user's info, while the info block, name and status line take taps
		// and long presses; all of them are tagged with the boxed user id.
		photo.setTag(userId);
		photo.setOnClickListener(userInfoListener);
		for (View part : new View[] { info, name, company }) {
			part.setTag(userId);
			part.setOnClickListener(userClickListener);
			part.setOnLongClickListener(userLongClickListener);
		}
		// The selection is matched by id, not by object.
		boolean selected = selectedUser != null && selectedUser.getId() == user.getId();
		v.setBackgroundColor(Color.parseColor(selected ? "#E3ECF7" : "#F3F4F7"));
		return v;
	}
}
