/*
 * Shows the contact list as an expandable list of contact groups, with a context menu for each
 * group and each user, and alarm and important-notification badges above the list.
 * invalidateContactsCache fills contactGroups from a ContactsCache, and initViews passes that list
 * to the ContactLayoutHelper adapter together with the click listeners. refreshContacts reloads
 * the groups and notifies the adapter, and handleMessage calls it or refreshVisibleItems when
 * broadcast messages arrive. Which groups are expanded is saved to preferences by
 * storeExpandedGroups on pause and stop, and reapplied by restoreExpandedGroups on start, resume
 * and posted refreshes. Group moves, group deletes and contact removals return ContactOperation
 * objects, which are held in static soft references so that handleMessage can recognise the
 * matching ContactEvent and show a toast when one fails.
 */
package app.marks.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.forum.adapter.ContactLayoutHelper;
import app.forum.adapter.TabBadge;

import contacts.BaseContact;
import contacts.ContactsCache;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;

import account.AccountUtils;
import core.AppInfo;
import core.DbContract;

import app.about.ElementTabsController;
import app.about.FontSettings;
import app.about.NotificationsRepresentationController;

import logging.ContactEvent;
import logging.ContactOperation;
import logging.ElementSync;
import app.ui.Logger;

import ui.ActionDispatcher;
import ui.AlarmBadgeHelper;
import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.BundleUtils;
import app.ui.ContextMenu;
import app.ui.ContextMenu.ContextMenuItem;
import app.ui.DialogFactory;
import app.ui.AppState;
import ui.GroupRenameDialog;
import app.ui.PositionUtils;
import app.ui.PrefsUtils;
import app.ui.ResourceUtils;
import app.ui.Logger;
import app.ui.ViewUtils;

import util.StringUtils;
import util.TextFormat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000036641.TalvovanNotificationsActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.UsersCatalogActivity;

/**
 * The fragment's own onClick reacts only to the optional contactlistButtonTest button; all other
 * clicks go to anonymous listeners or to the package-level listener classes.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * These four static soft references hold the last pending group delete, contact move, contact
	 * delete and group move, and handleMessage compares each incoming ContactEvent against their
	 * referents. They are static so that package-level callbacks such as DeleteGroupCallback can
	 * set them, and soft so that a collected operation simply stops matching.
	 */
	static SoftReference<ContactOperation> deletedGroupRef;
	/**
	 * Only one public-note dialog exists at a time; showPublicNoteToast dismisses the previous one
	 * first, and every dismiss path resets this field to null.
	 */
	private static Dialog liveMessageDialog;
	static SoftReference<ContactOperation> movedContactRef;
	static SoftReference<ContactOperation> deletedContactRef;
	private static SoftReference<ContactOperation> movedGroupRef;
    private ExpandableListView contactsListView;
    private String tabName;
    private ContactLayoutHelper contactsAdapter;
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    /**
     * Returned by AlarmBadgeHelper.bind and passed back on the next call, so the same badge object
     * is reused across updates.
     */
    private TabBadge alarmAnimator;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;
    /**
     * Created lazily by updateNotifications, which refreshes its container, text, tag and activity
     * on every call.
     */
    private TabBadge notificationsBlinker;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;
	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;
	private ContactsCache contactsCache;
    /**
     * The list is cleared and refilled in place and never reassigned, so the instance given to the
     * adapter in initViews stays the one being updated.
     */
    private ArrayList<Element> contactGroups = new ArrayList<Element>();
    /**
     * Makes initViews run once per inflated root; onCreateView resets it to false just before it
     * inflates a new root.
     */
    private boolean viewCreated = false;

	/**
	 * Builds and shows the context menu for a contact group, anchored at view. It returns false,
	 * and the long click is not consumed, when the anchor is null, the group id is -1000, or the
	 * group is not in contactGroups. Entries appear in this order: the linked-group actions, the
	 * move submenu, rename, add contact, delete, new group, and the catalogue.
	 */
	private boolean showContactMenu(final Element element, View view) {
		if (view == null)
			return false;
		// groups with id -1000 get no menu
		if (element.getId() == -1000) {
			return false;
		}
		// indexOf compares with equals, so a group object that is not in the current list gets no
		// menu.
		int elementIndex = contactGroups.indexOf(element);
		if (elementIndex < 0)
			return false;
		// Index 0 never moves. Moving to the start and moving up both require index > 1, so index
		// 2 gives true for both, while index 1 gives false for both and can only move down. The
		// down and end limits come from PositionUtils, based on the list size.
		boolean canMove = elementIndex != 0;
		final boolean startCanMove = elementIndex > 1;
		final boolean upperCanMove = elementIndex > 1;
		final boolean lowerCanMove = PositionUtils.canMoveDown(elementIndex, contactGroups.size());
		final boolean endCanMove = PositionUtils.canMoveToEnd(elementIndex, contactGroups.size());
		// When no direction is available the whole move submenu is left out.
		if (canMove) {
			if (!startCanMove && !upperCanMove && !lowerCanMove
					&& !endCanMove) {
				canMove = false;
			}
		}
		ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();
		boolean hasParentEntries = false;
		// Only a ContactGroup can carry a linked group. One whose forum id and id are both <= 0
		// counts as having none, so the info, channel, marks and files entries are skipped.
		Element parentGroup = (element instanceof Element.ContactGroup) ? ((Element.ContactGroup) element).linkedGroup : null;
		if (parentGroup != null && parentGroup.getForumId() <= 0 && parentGroup.getId() <= 0) {
			parentGroup = null;
		}
		final Element finalParent = parentGroup;
		if (finalParent != null) {
			// The linked group's title is put into each of the entry captions below.
			String pseudonym = ElementTabsController.getElementTitle(finalParent);
			menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s", pseudonym), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalParent == null) {
						return;
					}
					ru.talvovan.app_288000036641.BaseActivity.openInfo((ContactsMainMenuActivity) getActivity(), finalParent);
				}

			}));
			menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s", pseudonym), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalParent == null) {
						return;
					}
					ru.talvovan.app_288000036641.BaseActivity.openForum((ContactsMainMenuActivity) getActivity(), finalParent);
				}

			}));
			menuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", String.format("Пометки к %s", pseudonym), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalParent == null) {
						return;
					}
					ru.talvovan.app_288000036641.BaseActivity.openMarks((ContactsMainMenuActivity) getActivity(), finalParent, false);
				}

			}));
			// The files entry is added only while AppState reports WebDAV enabled; its separator
			// after it sets the linked-group block apart from the group actions.
			if (AppState.isWebdavEnabled()) {
				ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", pseudonym), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (finalParent == null) {
							return;
						}
						ru.talvovan.app_288000036641.BaseActivity.openFiles((ContactsMainMenuActivity) getActivity(), finalParent, 1, null, null);
					}

				});
				item.separatorAfter = true;
				item.separatorBefore = false;
				menuItems.add(item);
			}
			hasParentEntries = true;
		}
		// This flag is true only when no linked-group entries were added. The move and rename
		// items use it to choose between a separator before and a separator after, so that the two
		// blocks are divided exactly once.
		boolean showDialogEntryAdded = !hasParentEntries;
		if (canMove) {
			// These submenu entries are captured by the move item's click handler and shown as a
			// second ContextMenu; they are not added to menuItems.
			final ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
			if (startCanMove) {
				final boolean finalStartCanMove = startCanMove;
				items.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (element == null)
									return;
								if (!finalStartCanMove)
									return;
								// The returned operation is kept in movedGroupRef so that
								// handleMessage can report a failed move; a null result leaves the
								// previous reference in place. The other three move handlers work
								// the same way.
								ContactOperation op = ElementRequests.moveGroup(element, true, true, getHandler(), null);
								if (op != null) {
									movedGroupRef = new SoftReference<ContactOperation>(op);
								}
							}
						}));
			}
			if (upperCanMove) {
				final boolean finalUpperCanMove = upperCanMove;
				items.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (element == null)
									return;
								if (!finalUpperCanMove)
									return;
								ContactOperation op = ElementRequests.moveGroup(element, true, false, getHandler(), null);
								if (op != null) {
									movedGroupRef = new SoftReference<ContactOperation>(op);
								}
							}
						}));
			}
			if (lowerCanMove) {
				items.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (element == null)
									return;
								if (!lowerCanMove)
									return;
								ContactOperation op = ElementRequests.moveGroup(element, false, false, getHandler(), null);
								if (op != null) {
									movedGroupRef = new SoftReference<ContactOperation>(op);
								}
							}
						}));
			}
			if (endCanMove) {
				final boolean finalEndCanMove = endCanMove;
				items.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (element == null)
									return;
								if (!finalEndCanMove)
									return;
								ContactOperation op = ElementRequests.moveGroup(element, false, true, getHandler(), null);
								if (op != null) {
									movedGroupRef = new SoftReference<ContactOperation>(op);
								}
							}
						}));
			}

			final String caption = StringUtils.getString(R.string.action_move_contacts_group_in_list);
			final ContextMenuItem moveSubMenuItem = new ContextMenuItem("@drawable;vmg_empty", caption, false,
					false, true, false, false, false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (element == null) {
								return;
							}
							if (v == null) {
								return;
							}

							LinearLayout parentView = null;
							int viewId = v.getId();

							// A click can arrive on the item's outer layout or on one of its
							// children; in both cases the submenu is anchored to that outer
							// LinearLayout.
							parentView = viewId != R.id.contextMenuItemLayoutTotalLayout
									? (LinearLayout) v.getParent() : (LinearLayout) v;

							ru.talvovan.app_288000036641.BaseActivity hwa = getMainActivity();
							Point size = hwa.getScreenSize();
							int w = size.x;
							int h = size.y;
							ContextMenu.show(items, hwa, parentView, w, h, hwa.getStatusBarHeight(), hwa.getNavigationBarHeight(), true);
						}
					});
			// Trace for a group with a linked group: showDialogEntryAdded is false, so the
			// separator goes after the move item. Afterwards the flag is true, so the rename item
			// gets a separator before.
			moveSubMenuItem.separatorAfter = !showDialogEntryAdded;
			moveSubMenuItem.separatorBefore = showDialogEntryAdded;
			menuItems.add(moveSubMenuItem);
			showDialogEntryAdded = true;
		}
		{
			final ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_rename_contact_group_name),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (element == null)
								return;
							ru.talvovan.app_288000036641.BaseActivity hwa = getMainActivity();
							GroupRenameDialog.show(hwa, element, null);
						}
					});
			item.separatorBefore = showDialogEntryAdded;
			item.separatorAfter = !showDialogEntryAdded;
			menuItems.add(item);
		}
		{
			final ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_add_user_contact_to_group_name),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (element == null)
								return;
							ru.talvovan.app_288000036641.BaseActivity hwa = getMainActivity();
							// Adding a contact needs canAddContacts to pass and the host to be a
							// ContactsMainMenuActivity; otherwise the click does nothing.
							if (ru.talvovan.app_288000036641.BaseActivity.canAddContacts(hwa))
								if (hwa instanceof ContactsMainMenuActivity)
									((ContactsMainMenuActivity) hwa).addContactToGroup(false, element);
						}
					});
			item.separatorBefore = true;
			item.separatorAfter = false;
			menuItems.add(item);
		}
		{
			// DeleteGroupClickListener asks for confirmation, and DeleteGroupCallback sends the
			// request and stores it in deletedGroupRef.
			final ContextMenuItem deleteGroup = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_delete_contacts_group_name),
					new DeleteGroupClickListener(this, element));
			deleteGroup.separatorBefore = true;
			deleteGroup.separatorAfter = false;
			menuItems.add(deleteGroup);
		}
		{
			final ContextMenuItem addGroup = new ContextMenuItem("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
			});
			addGroup.separatorBefore = true;
			addGroup.separatorAfter = false;
			menuItems.add(addGroup);
		}
		// The entry appears only when the catalogue is enabled, but the block is checked again at
		// click time, so a block that is set while the menu is open still stops the activity from
		// starting.
		if (AccountUtils.isCatalogueEnabled()) {
			final ContextMenuItem catalogue = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted","Справочник и добавление контактов", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AccountUtils.isCatalogueBlocked()) {
						return;
					}
						Intent intent;
					intent = new Intent((ContactsMainMenuActivity)getActivity(), UsersCatalogActivity.class);
					ru.talvovan.app_288000036641.BaseActivity.startActivityLogged((ContactsMainMenuActivity)getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
				}
			});
			catalogue.separatorBefore = false;
			catalogue.separatorAfter = true;
			menuItems.add(catalogue);
		}
		// The screen size and the status bar and navigation bar heights are passed so that
		// ContextMenu can place the popup on screen.
		ru.talvovan.app_288000036641.BaseActivity hwa = getMainActivity();
		Point size = hwa.getScreenSize();
		int w = size.x;
		int h = size.y;
		ContextMenu.show(menuItems, hwa, view, w, h, hwa.getStatusBarHeight(), hwa.getNavigationBarHeight(), false);
		return true;
	}

	/**
	 * Also returned as the screen name by getScreenName.
	 */
	public static String getTabTag() {
		return "main:contacts";
	}

	/**
	 * Reloads contactGroups and notifies the adapter while keeping the scroll position. The
	 * position is the first visible index, and the offset is the top child's top minus the list's
	 * top padding: a child at -30 with padding 8 gives -38, and setSelectionFromTop later restores
	 * that same pixel offset. When nothing is laid out, savedPosition stays -1 and the scroll is
	 * left alone.
	 */
	private void refreshContacts(boolean postUpdate, String comment) {
		ExpandableListView lv = contactsListView;
		int savedPosition = -1;
		int savedOffset = 0;
		if (lv != null) {
			View topView = lv.getChildAt(0);
			if (topView != null) {
				savedPosition = lv.getFirstVisiblePosition();
				savedOffset = topView.getTop() - lv.getPaddingTop();
			}
		}
        // The cache is reloaded only once an adapter exists. initViews calls this method before
        // building the adapter, which is why it then calls invalidateContactsCache itself.
        if (contactsAdapter != null) {
			invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(comment, "(null)"));
            contactsAdapter.notifyDataSetChanged();
        }
        // With postUpdate, a second pass runs on the UI thread: it notifies the adapter again,
        // reapplies the saved expansion state and restores the scroll position. Without it, none
        // of these happen.
        if (postUpdate) {
        final int finalSavedPosition = savedPosition;
        final int finalSavedOffset = savedOffset;
        ru.talvovan.app_288000036641.BaseActivity.runOnUi(this, new Runnable() {
                @Override
                public void run() {
                	if (contactsAdapter != null) {
                	contactsAdapter.notifyDataSetChanged();
                	restoreExpandedGroups();
                	}
                	if (finalSavedPosition >= 0 && contactsListView != null) {
                	contactsListView.setSelectionFromTop(finalSavedPosition, finalSavedOffset);
                	}
                }
            });
        }
    }

	/**
	 * Creates the cache on first use, invalidates it with a trace comment, and then replaces the
	 * contents of contactGroups with the cache's groups.
	 */
	private void invalidateContactsCache(String comment) {
		Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(comment, "(null)")));
		if (contactsCache == null) {
			contactsCache = new ContactsCache();
		}
		contactsCache.invalidate("CLA.invalidateContactsCache>" + StringUtils.orDefault(comment, "(null)"));
		contactGroups.clear();
		contactGroups.addAll(contactsCache.getGroups());
	}

	/**
	 * The tab tag is stored under "tab_name"; initViews reads it back, and saveState and
	 * onRestoreState carry it across recreation.
	 */
	public static ContactListFragment newInstance(String tabTag) {
		Bundle args = new Bundle();
		args.putString("tab_name", tabTag);
		ContactListFragment fragment = new ContactListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onPreloader(boolean on) {
		if (preloaderLayout == null)
			return;
		if (preloaderImage == null)
			return;
		if (on) {
			AnimationManager.updateTarget(AnimationManager.PRELOADER, preloaderImage, true, "cla.load->show", this);
		} else {
			AnimationManager.updateTarget(AnimationManager.PRELOADER, preloaderImage, false, "cla.load->hide", this);
		}
		preloaderLayout.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	/**
	 * Redraws the list on the UI thread. With checkListItem false it always notifies the adapter.
	 * With true it scans only the visible positions and notifies only when one of them isSame as
	 * itemOrEmptyString: if rows 3 to 9 are visible and the changed user is at row 12, nothing is
	 * redrawn, and a null item never matches.
	 */
	private void refreshVisibleItems(final boolean checkListItem, final Object itemOrEmptyString) {
        ru.talvovan.app_288000036641.BaseActivity.runOnUi(this, new Runnable() {
			@Override
			public void run() {
				if (contactsListView != null) {
					int restart, end;
					boolean changedFound;
					restart = contactsListView.getFirstVisiblePosition();
					end = contactsListView.getLastVisiblePosition();
					if (checkListItem) {
						int i;
						i = restart;
						changedFound = false;
						while (i <= end) {
							Element item = (Element) contactsListView.getItemAtPosition(i);
							if (itemOrEmptyString != null) {
								if (Element.isSame(itemOrEmptyString, item)) {
									changedFound = true;
									break;
								}
							}
							++i;
						}
					} else {
						changedFound = true;
					}
                    if (changedFound && contactsAdapter != null) {
                    	contactsAdapter.notifyDataSetChanged();
                    }
                }
			}
        });
    }

	/**
	 * Reads the string written by storeExpandedGroups, for example "|5=true||7=false|". Only
	 * groups recorded as =false are collapsed; groups that are missing, including new ones, are
	 * expanded, and id -1000 is left untouched. With that example, group 7 collapses while groups
	 * 5 and a new group 9 expand.
	 */
	private void restoreExpandedGroups() {
		String expandedGroupsStr = PrefsUtils.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);
		Logger.debug("CLA", "restore:expand>" + expandedGroupsStr);
		contactsListView.expandGroup(0);
        if (contactsListView == null || contactsAdapter == null) {
        	Logger.debug("CLA", "restore:!!!no lv or adapter");
        	return;
        }
		int count = contactsAdapter.getGroupCount();
		Logger.debug("CLA", "restore:expand>count=" + count);
		Element group;
		int id;
		boolean expand;
		for (int i = 0; i < count; ++i) {
			group = (Element) contactsAdapter.getGroup(i);
			if (group == null)
				continue;
			id = group.getId();
			if (id == -1000)
				continue;
			expand = true;
			if (expandedGroupsStr.length() > 0) {
				// The bars on both sides make the match exact, so the entry "|17=false|" cannot
				// collapse group 7.
				if (expandedGroupsStr.contains(String.format("|%d=%s|", Integer.valueOf(id), String.valueOf(false))))
					expand = false;
			}
			if (expand) {
				Logger.debug("CLA", "restore:expand>group_" + i);
				contactsListView.expandGroup(i);
			} else {
				Logger.debug("CLA", "restore:collapse>group_" + i);
				contactsListView.collapseGroup(i);
			}
		}
	}

	/**
	 * Shows the user's public note (its text and formatted date) in a dialog when a contact row is
	 * long-clicked. Any open note dialog is dismissed first, even if this call shows nothing. It
	 * returns false, leaving the long click unconsumed, when the id is <= 0, the user is unknown,
	 * there is no message, the text is empty, or the formatted date is empty.
	 */
	private boolean showPublicNoteToast(int userId) {
		ru.talvovan.app_288000036641.BaseActivity.dismissDialog(liveMessageDialog);
		liveMessageDialog = null;
		if (userId <= 0)
			return false;
		BaseContact user = (BaseContact) ElementFactory.getElement(userId, 2);
		if (user == null)
			return false;
		if (!user.hasMessage())
			return false;
		String note = user.message.text;
		String time = StringUtils.formatDate(user.message.date);
		if (note == null || note.length() == 0)
			return false;
		if (time.length() == 0)
			return false;
		ru.talvovan.app_288000036641.BaseActivity hwa;
		View toastView;

		hwa = getMainActivity();
		toastView = (android.widget.LinearLayout) ru.talvovan.app_288000036641.BaseActivity.getInflater(hwa).inflate(R.layout.livemsg_toast_layout, null);
		liveMessageDialog = DialogFactory.createDialog(hwa, toastView);
		LinearLayout topLayout;
        // The title must be removed before the dialog is shown. The transparent window background
        // lets the nine-patch layers set below act as the visible frame.
        liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        liveMessageDialog.getWindow().setBackgroundDrawable(colorDrawable);

        topLayout = (android.widget.LinearLayout) toastView.findViewById(R.id.liveMsgToastTopLayout);
		BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(hwa, R.mipmap.login_top));
		// The same variable holds 15dp for the caption's bottom padding and is then reused for the
		// 10dp padding of the middle part.
		int dp15 = ViewUtils.dpToPx(15.0f, hwa);
		topLayout = (android.widget.LinearLayout) toastView.findViewById(R.id.liveMsgToastTopCaptionLayout);
		BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(hwa, R.mipmap.login_top_content));
		topLayout.setPadding(0, 0, 0, dp15);
		dp15 = ViewUtils.dpToPx(10.0f, hwa);
		topLayout = (android.widget.LinearLayout) toastView.findViewById(R.id.liveMsgToastMiddlePartLayout);
		BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(hwa, R.mipmap.login_bottom_content));
		topLayout.setPadding(dp15, 0, dp15, dp15);
		topLayout = (android.widget.LinearLayout) toastView.findViewById(R.id.liveMsgToastBottomLayout);
		BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(hwa, R.mipmap.login_bottom));
		TextView tv;
		tv = (android.widget.TextView) toastView.findViewById(R.id.liveMsgToastCaptionText);
		ViewUtils.applyFont(tv, hwa);
		tv.setText("Публичная заметка");
		tv = (android.widget.TextView) toastView.findViewById(R.id.liveMsgToastDateText);
		ViewUtils.applyFont(tv, hwa);
		tv.setText(time);
		ImageView imageView;
		imageView = (android.widget.ImageView) toastView.findViewById(R.id.liveMsgToastImg);
		// The drawable is copied through its constant state and mutated, so changes to this icon
		// do not affect other users of the same cached resource.
		imageView.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());

		tv = (android.widget.TextView) toastView.findViewById(R.id.liveMsgToastText);
		ViewUtils.applyFont(tv, hwa);
		tv.setText(note);
		
		// Lets a long note scroll inside its TextView instead of growing the dialog.
		tv.setMovementMethod(new ScrollingMovementMethod());

		// Both the OK button and the caption close button dismiss the dialog and clear the static
		// field.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ru.talvovan.app_288000036641.BaseActivity.dismissDialog(liveMessageDialog);
				liveMessageDialog = null;
			}

		};

		android.widget.ImageButton button;
		button = (android.widget.ImageButton) toastView.findViewById(R.id.liveMsgToastBtnOk);
		button.setOnClickListener(clickListener);
		button = (android.widget.ImageButton) toastView.findViewById(R.id.liveMsgToastCaptionBtnClose);
		button.setOnClickListener(clickListener);
		LinearLayout linearLayout = (android.widget.LinearLayout) toastView.findViewById(R.id.liveMsgToastBtnsLayout);
		linearLayout.setVisibility(View.GONE);
		// Closing by back or by an outside touch also clears the field, but only while it still
		// points at this dialog, so a newer dialog that replaced it is not lost.
		liveMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (liveMessageDialog == dialog) {
					ru.talvovan.app_288000036641.BaseActivity.dismissDialog(liveMessageDialog);
					liveMessageDialog = null;
				}
			}

		});
		liveMessageDialog.show();
		return true;
	}

	/**
	 * Toggles hiding offline contacts by flipping the item's checked state. The new value is
	 * applied and saved to contact_list_settings/hide_offline_contacts only when an adapter
	 * exists; initViews reads it back at startup.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_hide_offline:
	            boolean hide = item.isChecked();
				if (contactsAdapter != null) {
					contactsAdapter.setHideOffline(!hide);
					PrefsUtils.putBoolean("contact_list_settings", "hide_offline_contacts", !hide, true);
				}
	            item.setChecked(!hide);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		storeExpandedGroups();
	}

	/**
	 * Reads at most two rows from the notifications table. No rows gives "", one row gives the
	 * first line of its column-1 text (or "<без текста>" when that is null), and two or more give
	 * a generic message. Reading stops after the second row because only the count zero, one or
	 * many matters.
	 */
	public String getNotificationText() {
		Cursor cursor = null;
		int n = 0;
		String sampleNote = null;
		try {
			cursor = AppInfo.queryCursor(DbContract.NotificationsTable.getUri());
			if (cursor != null && cursor.getCount() > 0) {
				n = 0;
				if (cursor.moveToFirst())
					do {
						if (n == 0) {
							sampleNote = cursor.getString(1);
						}
						++n;
						if (n > 1)
							break;
					} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (n <= 0)
			return "";
		if (n == 1) {
			sampleNote = TextFormat.firstLine(sampleNote);
			return  StringUtils.orDefault(sampleNote, "<без текста>");
		}
		return "Есть важные уведомления";
	}

	/**
	 * Performs the one-time setup of an inflated root: tab name, data, the adapter and its
	 * listeners, the list view, the preloader and both badge areas. It returns early if setup was
	 * already done or there is no view.
	 */
	public void initViews(View onWhere, Bundle savedInstanceState) {
		if (viewCreated) {
			return;
		}
		if (onWhere == null) {
			return;
		}

		Bundle args = resolveArguments(savedInstanceState);
		if (args != null) {
			// tabName becomes "" when the bundle lacks the key.
			tabName = BundleUtils.getString(args, "tab_name", "");
		}
		refreshContacts(false, "CLA.onCreateView");
		invalidateContactsCache("CLA.onCreateView");
		
		// The adapter receives, in order: the user-row menu listener; a group-menu click that
		// needs an Element tag; a long click that passes the value read from the view to
		// showPublicNoteToast as a user id; and two clicks that open messages or user info for
		// that id. The two clicks ignore ids <= 0.
		contactsAdapter = new ContactLayoutHelper((ru.talvovan.app_288000036641.BaseActivity)getActivity(), contactGroups, new UserMenuClickListener(this), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == null) {
					return;
				}
				Object tag = v.getTag();
				if (tag == null)
					return;
				if (!(tag instanceof Element)){
					return;
				}
				Element ge = (Element) tag;
				showContactMenu(ge, v);
			}
		}, new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				boolean res = false;
				int pos = StringUtils.getViewPosition(v, -1);
			
				res = showPublicNoteToast(pos);
				return res;
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == null) {
					return;
				}
				int pos = StringUtils.getViewPosition(v, -1);
				if (pos > 0) {
				((ContactsMainMenuActivity)getActivity()).openUserMessages(pos, true);
			}
			}
			}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = StringUtils.getViewPosition(v, -1);
				if (pos > 0) {
				((ContactsMainMenuActivity)getActivity()).showUserInfo(pos, true);
			}
			}

		}, false, null, null, this);
		// The saved hide-offline preference is applied before the adapter is attached to the list.
		contactsAdapter.setHideOffline(PrefsUtils.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
		contactsListView = (ExpandableListView) onWhere.findViewById(R.id.contactsListView);
		// Removes the default expand arrow and the row dividers, so the adapter's layouts alone
		// draw group rows.
		contactsListView.setGroupIndicator(null);
		contactsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setDividerHeight(0);

		// A long press on a group row converts the flat position to a packed one and opens that
		// group's menu, anchored at the menu button inside the row. Child rows return false, so
		// default handling goes on.
		contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean res = false;
				long packedPosition = contactsListView.getExpandableListPosition(position);
				int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
				int groupIndex = ExpandableListView.getPackedPositionGroup(packedPosition);
				if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP && groupIndex >= 0 && groupIndex <= contactGroups.size()) {
					Element ge;
					ge = contactGroups.get(groupIndex);
					if (ge == null)
						return res;
					View iv = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
					res = showContactMenu(ge, iv);
				}
				return res;
			}
		});
		preloaderLayout = (LinearLayout) onWhere.findViewById(R.id.contactListActivityPreloaderLayout);

		preloaderImage = (ImageView) onWhere.findViewById(R.id.contactListActivityPreloaderImageView);
		preloaderLayout.setVisibility(View.GONE);
        ru.talvovan.app_288000036641.BaseActivity.setupLoadingImage(preloaderImage);

		alarmsLayout = (LinearLayout) onWhere.findViewById(R.id.contactlistAlarmsLayout);
		alarmImage = (ImageView) onWhere.findViewById(R.id.contactlistAlarmImage);
		alarmCaption = (TextView) onWhere.findViewById(R.id.contactlistAlarmCaption);
		alarmAnimationLayout = (RelativeLayout) onWhere.findViewById(R.id.contactlistAlarmAnimationLayout);
		alarmCountText = (TextView) onWhere.findViewById(R.id.contactlistAlarmAnimationCountText);
		ViewUtils.applyFont(alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        // Caption and count sizes derive from FontSettings: the count text is 5/6 of the secondary
        // size, so 18 gives 15, and the notifications caption below is 0.75 of the base size.
        ViewUtils.setTextSize(alarmCaption, FontSettings.getBaseTextSize() * 1.0f);

		ViewUtils.applyFont(alarmCountText, getMainActivity());
		alarmCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSize(alarmCountText, FontSettings.getSecondaryTextSize() * 5.0f / 6.0f);
		ViewUtils.applyTextColor(alarmCountText, getMainActivity());
		alarmCountText.setText("0");
		// Both badge areas start hidden with count "0"; updateAlarms and updateNotifications in
		// onResume decide whether to show them.
		alarmsLayout.setVisibility(View.GONE);
		notificationsLayout = (LinearLayout) onWhere.findViewById(R.id.contactlistTalvovanNotificationsLayout);
		notificationsImage = (ImageView) onWhere.findViewById(R.id.contactlistTalvovanNotificationsImage);
		notificationsCaption = (TextView) onWhere.findViewById(R.id.contactlistTalvovanNotificationsCaption);
		notificationsAnimationLayout = (RelativeLayout) onWhere.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
		notificationsCountText = (TextView) onWhere.findViewById(R.id.contactlistTalvovanNotificationsCountText);
		ViewUtils.applyFont(notificationsCaption, getMainActivity());
		notificationsCaption.setIncludeFontPadding(false);
		ViewUtils.setTextSize(notificationsCaption, FontSettings.getBaseTextSize() * 0.75f);
		ViewUtils.applyFont(notificationsCountText, getMainActivity());
		notificationsCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSize(notificationsCountText, FontSettings.getSecondaryTextSize() * 5.0f / 6.0f);
		ViewUtils.applyTextColor(notificationsCountText, getMainActivity());
		notificationsCountText.setText("0");
		notificationsLayout.setVisibility(View.GONE);

		// The test button is optional in the layout, so it is wired only when present.
		View v2 = (Button) onWhere.findViewById(R.id.contactlistButtonTest);
		if (v2 != null) {
			v2.setOnClickListener(this);
		}
		((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "contactListActivity_create");
		viewCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshContacts(true, "CLA.onResume");
		((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "contactListActivity_resume");
		restoreExpandedGroups();
		refreshVisibleItems(false, null);
		updateAlarms();
		updateNotifications();
	}

	/**
	 * Rebinds the alarm badge views through AlarmBadgeHelper and keeps the returned badge object
	 * for the next call; a click opens the alarms.
	 */
	public void updateAlarms() {
		alarmAnimator = AlarmBadgeHelper.bind(this, null, this.alarmsLayout, this.alarmImage, this.alarmCaption, alarmAnimator, this.alarmAnimationLayout, this.alarmCountText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlarmBadgeHelper.openAlarms(ContactListFragment.this);
					}
				});
	}

	/**
	 * Returns early until initViews has found all five notification views. A count above zero
	 * shows the layout and a blinking badge with the formatted count; if formatting yields "", the
	 * badge is hidden while the layout stays visible. A count of zero stops the animation and
	 * hides everything. Click listeners are attached again on each call.
	 */
	public void updateNotifications() {
		ru.talvovan.app_288000036641.BaseActivity hwa = getMainActivity();
		int notifCount = ru.talvovan.app_288000036641.BaseActivity.getTalvovanNotificationCount();
		if (this.notificationsLayout == null)
			return;
		if (this.notificationsImage == null)
			return;
		if (this.notificationsCaption == null)
			return;
		if (this.notificationsAnimationLayout == null)
			return;
		if (this.notificationsCountText == null)
			return;
		if (this.notificationsBlinker == null)
			this.notificationsBlinker = new TabBadge();
		this.notificationsBlinker.container = this.notificationsAnimationLayout;
		this.notificationsBlinker.countText = this.notificationsCountText;
		this.notificationsBlinker.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
		this.notificationsBlinker.activity = hwa;

		boolean gon = notifCount > 0;
		if (gon) {
			String s = StringUtils.formatCount(notifCount);
			notificationsCountText.setText(s);
			if (s.length() == 0) {
				AnimationManager.updateTarget(AnimationManager.BADGE, this.notificationsBlinker, false,
						"talvovanNotifCountBlinnk", this);
				this.notificationsAnimationLayout.setVisibility(View.GONE);
			} else {
				AnimationManager.updateTarget(AnimationManager.BADGE, this.notificationsBlinker, true, "talvovanNotifCountBlinnk",
						this);
			}
		} else {
			AnimationManager.updateTarget(AnimationManager.BADGE, this.notificationsBlinker, false, "talvovanNotifCountBlinnk",
					this);
			this.notificationsAnimationLayout.setVisibility(View.GONE);
		}
		notificationsCaption.setText(getNotificationText());
		notificationsImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_warning_yellow"));
		notificationsLayout.setVisibility(gon ? View.VISIBLE : View.GONE);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImportantNotifications();
			}
		};

		notificationsLayout.setOnClickListener(clickListener);
		notificationsImage.setOnClickListener(clickListener);
		notificationsCaption.setOnClickListener(clickListener);
		notificationsAnimationLayout.setOnClickListener(clickListener);
		notificationsCountText.setOnClickListener(clickListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity)getActivity()).logEvent(tabName, "contactListActivity_start");
		restoreExpandedGroups();
	}

	@Override
	public void onStop() {
		super.onStop();
		storeExpandedGroups();
	}
	
	/**
	 * Writes "|id=true|" or "|id=false|" for each group from index 1 on, skipping null groups and
	 * id -1000: groups 5 expanded and 7 collapsed give "|5=true||7=false|". Without a list or
	 * adapter it stores "", which makes restoreExpandedGroups expand every group.
	 */
	private void storeExpandedGroups() {
		StringBuilder expandedGroups = new StringBuilder("");
		if (contactsListView != null && contactsAdapter != null) {
			Element group;
			int id;
			int count = contactsAdapter.getGroupCount();
			for (int i = 1; i < count; ++i) {
				group = (Element) contactsAdapter.getGroup(i);
				if (group == null)
					continue;
				id = group.getId();
				if (id == -1000)
					continue;
				expandedGroups.append(String.format("|%d=%s|", Integer.valueOf(id), String.valueOf(contactsListView.isGroupExpanded(i))));
			}
		}
		String data = expandedGroups.toString();
		Logger.debug("CLA", "store:expand>" + data);
		PrefsUtils.putString("ini_section_contacts", "ini_expanded_groups_value", data, true);
	}

	/**
	 * Scans every notification row. With exactly one row, its column-0 id is passed so the
	 * activity can open that entry. With several rows startId ends at -1 and no id extra is added.
	 * With none, nothing is started.
	 */
	public void openImportantNotifications() {
		int startId = -1;
		boolean isSingleEntry = false;
		boolean haveEntry = false;
		Cursor cursor = null;
		try {
			cursor = AppInfo.queryCursor(DbContract.NotificationsTable.getUri());
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst())
					do {
						if (!haveEntry) {
							isSingleEntry = true;
							startId = cursor.getInt(0);
							haveEntry = true;
						} else {
							isSingleEntry = false;
							startId = -1;
						}
					} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!haveEntry)
			return;
		Intent intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
		BundleUtils.putString(intent, "talvovan_notification_type", "Важные");

		if (isSingleEntry) {
			if (startId >= 0) {
				BundleUtils.putInt(intent, "talvovan_notification_id", startId);
			}
		}
		ru.talvovan.app_288000036641.BaseActivity.startActivityLogged(this, intent, "cla:talvovan_notifications id=" + startId);
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null)
			return;
		// Failures while writing the tab name are ignored so that saving state never throws from
		// here.
		try {
			BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception ignored) {
		}
	}
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		if (savedInstanceState == null) return;
		// tabName is overwritten only when the key is actually found in the bundle.
		BundleUtils.BundleValue value = BundleUtils.find(savedInstanceState, "tab_name", tabName);
        if (value != null && value.found) {
            tabName = value.stringValue;
        }
	}
	@Override
	public String getScreenName() {
		return getTabTag();
	}
	@Override
	public String getLogName() {
		return "ContactListActivity";
	}
	@Override
	public String getInstanceId() {
		return "Актуализация данных";
	}
	/**
	 * Lets the base class handle the message first. This fragment returns true only for a
	 * ContactEvent that matches one of its tracked operations; every other message returns false
	 * after any refresh it triggers.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) return true;
		switch (msg.what) {
		case ContactsCache.MESSAGE_LOADED: {
                if (msg.obj == null || !(msg.obj instanceof int[])) {
                    return false;
                }
                // The message object must be an int array; any entry equal to -1 triggers a full
                // refresh with restored scroll, and the check stops at the first such entry.
                int[] errors = (int[]) msg.obj;
                for (int i = 0; i < errors.length; ++i) {
                    if (errors[i] == -1) {
                        refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
                        return false;
                    }
                }
                return false;
			}
		case ElementSync.MESSAGE_CHANGED:
			refreshVisibleItems(false, msg.obj);
			return false;
		case 9: {
			System.out.println("RM_USER_STATUS_CHANGED");
			Logger.debug("STATUSES", "RM_USER_STATUS_CHANGED");
			refreshVisibleItems(true, msg.obj);
			if (contactsAdapter != null) {
				// The status object goes to the adapter, and the adapter is then notified whether
				// or not the changed row was visible.
				contactsAdapter.updateUserStatus(msg.obj);
				contactsAdapter.notifyDataSetChanged();
			}
			return false;
		}
		case ContactEvent.MESSAGE: {
			// The event counts only if it was sent to this fragment's handler. It is compared with
			// equals against the moved contact, deleted contact, moved group and deleted group, in
			// that order. A match is consumed either way, but a toast appears only when errorCode
			// is non-zero.
			if (msg.obj instanceof ContactEvent && ((ContactEvent) msg.obj).getOwner() == getHandler()) {
                            ContactEvent event = (ContactEvent)msg.obj;

							boolean success = event.errorCode == 0;

							boolean moveContactOperation = movedContactRef != null && movedContactRef.get() != null && movedContactRef.get().equals(event);
                            if (moveContactOperation) {
								if (!success) {
									String state = success ? "перемещен" : "не перемещен";
                                Toast.makeText(getActivity(), String.format("Контакт %s", state), Toast.LENGTH_SHORT).show();
								}
								return true;
							}

							boolean deleteContactOperation = deletedContactRef != null && deletedContactRef.get() != null && deletedContactRef.get().equals(event);
                            if (deleteContactOperation) {
								if (!success) {
									String state = success ? "удален" : "не удален";
                                Toast.makeText(getActivity(), String.format("Контакт %s", state), Toast.LENGTH_SHORT).show();
								}
								return true;
							}
							
							boolean moveGroupOperation = movedGroupRef != null && movedGroupRef.get() != null && movedGroupRef.get().equals(event);
                            if (moveGroupOperation) {
								if (!success) {
									String state = success ? "перемещена" : "не перемещена";
                                Toast.makeText(getActivity(), String.format("Группа %s", state), Toast.LENGTH_SHORT).show();
								}
								return true;
							}

							boolean deleteGroupOperation = deletedGroupRef != null && deletedGroupRef.get() != null && deletedGroupRef.get().equals(event);
                            if (deleteGroupOperation) {
								if (!success) {
									String state = success ? "удалена" : "не удалена";
                                Toast.makeText(getActivity(), String.format("Группа %s", state), Toast.LENGTH_SHORT).show();
								}
								return true;
							}
			}
			return false;
		}
		case 56:
		case 64:
		case 67:
			refreshVisibleItems(false, null);
			if (msg.what == 64) {
				updateAlarms();
			}
			return false;
		case 60:
			updateAlarms();
			return false;
		case 63:
			System.out.println("contactlist changed");
			refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
			return false;
		case 65:
			refreshVisibleItems(false, null);
			updateAlarms();
			return false;
		case 66:
			if (msg.arg1 == 36 || msg.arg1 == 37) {
				refreshVisibleItems(false, null);
			}
			return false;
		case NotificationsRepresentationController.MSG_NOTIFICATIONS_CHANGED:
			updateNotifications();
			return false;
		case 86:
			refreshVisibleItems(false, msg.obj);
			return false;
		default:
			return false;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logTiming("CLA.onActivityCreated<", Logger.logTiming("CLA.onActivityCreated>", 0L));
	}	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contactlistButtonTest) {
			List<Element> elements = new ArrayList<Element>();
			Element el;
			el = ElementFactory.getElement(0, -1);
			el.update("gr 0 changed", "", 0);
			elements.add(el);
			el = ElementFactory.getElement(7, 2);
			el.update("user 7 changed", "", 0);
			elements.add(el);
			ActionDispatcher.dispatch(9, 0, 2, elements);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the hide-offline item.
        setHasOptionsMenu(true);
    }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        if (getRootView() == null) {
			View view = inflater.inflate(R.layout.activity_contactlist, container, false);
			viewCreated = false;
			setRootView(view);
			initViews(view, savedInstanceState);
		} else {
			invalidateView();
		}
		return getRootView();
	}
}
