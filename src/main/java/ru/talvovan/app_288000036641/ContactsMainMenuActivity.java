package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import app.marks.ui.AllMarksFragment;
import app.marks.ui.ContactListFragment;
import app.marks.ui.ForumsFragment;
import app.marks.ui.TalvovanHomepageFragment;
import app.ui.AddToContactsDialog;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementRequests;
import logging.CurrentUser;

/**
 * The launcher: the main tabs (contacts, channels, marks, services, home page), each a fragment
 * in a pager under the tab bar.
 */
public class ContactsMainMenuActivity extends BaseActivity {

	/** Tab names in their order; each fragment gets its own as "tab_name". */
	public static final String[] TAB_NAMES = { "main:contacts", "main:forums", "main:all_marks", "main:services", "main:brandhomepage" };
	private static final int[] TAB_TITLES = { R.string.tab_contacts, R.string.tab_forums, R.string.tab_all_marks, R.string.tab_services, R.string.tab_homepage };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_main_menu);
		TabLayout tabs = findViewById(R.id.contactsMainMenuTabs);
		ViewPager2 pager = findViewById(R.id.contactsMainMenuPager);
		pager.setAdapter(new FragmentStateAdapter(this) {
			@NonNull
			@Override
			public Fragment createFragment(int position) {
				return createTabFragment(TAB_NAMES[position]);
			}

			@Override
			public int getItemCount() {
				return TAB_NAMES.length;
			}
		});
		new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
	}

	/** The fragment of one tab, given its tab name as "tab_name". */
	protected Fragment createTabFragment(String tabName) {
		switch (tabName) {
			case "main:contacts":
				return ContactListFragment.newInstance(tabName);
			case "main:forums":
				return ForumsFragment.newInstance(tabName, false);
			case "main:all_marks":
				return AllMarksFragment.newInstance(tabName, false);
			case "main:services":
				return ServicesListFragment.newInstance(tabName);
			default:
				return TalvovanHomepageFragment.newInstance(tabName);
		}
	}

	/** Counts an event of one tab ("tab>event"). */
	public void logEvent(String tabName, String event) {
		BaseActivity.logEvent(String.format("%s>%s", tabName, event));
	}

	/** Opens the screen that adds a service to the services tab. */
	public void openAddServiceScreen() {
		startActivityLogged(this, new Intent(this, AddApplicationActivity.class), "cmma:add_service");
	}

	/** Opens the screen that finds and adds a channel. */
	public void openCreateForum() {
		startActivityLogged(this, new Intent(this, ManageForumsActivity.class), "cmma:add_channel");
	}

	/** Opens the channel (forum) of an element; without an element, the screen that adds one. */
	public void openChannel(int id, int type, boolean fromDefault) {
		if (id < 0) {
			openCreateForum();
			return;
		}
		startActivityLogged(this, createForumIntent(this, id, type, fromDefault, ""), String.format("cmma:channel %d:%d", type, id));
	}

	/** Opens the messages with a user. */
	public void openUserMessages(int userId, boolean fromDefault) {
		openUserPage(userId, R.string.action_messages_with_user, fromDefault, "cmma:user_messages");
	}

	/** Opens a user's information. */
	public void showUserInfo(int userId, boolean fromDefault) {
		openUserPage(userId, R.string.action_other_user_info, fromDefault, "cmma:user_info");
	}

	/** Opens a user's marks. */
	public void showUserMarks(int userId, boolean fromDefault) {
		openUserPage(userId, R.string.action_marks_with_user, fromDefault, "cmma:user_marks");
	}

	/** Opens a user's forum; forumId is the forum of the user's channel. */
	public void openUserForum(int userId, int forumId, boolean fromDefault) {
		if (userId <= 0) {
			return;
		}
		Intent intent = userIntent(userId, R.string.action_forum_with_user, fromDefault);
		intent.putExtra("user_forum_id", forumId);
		startActivityLogged(this, intent, String.format("cmma:user_forum u=%d f=%d", userId, forumId));
	}

	private void openUserPage(int userId, int page, boolean fromDefault, String tag) {
		if (userId > 0) {
			startActivityLogged(this, userIntent(userId, page, fromDefault), String.format("%s u=%d", tag, userId));
		}
	}

	/** OtherUserActivity on one of its pages, given by the caption of the page's tab. */
	private Intent userIntent(int userId, int page, boolean fromDefault) {
		Intent intent = new Intent(this, OtherUserActivity.class);
		intent.putExtra("bundle_param_element", Element.buildKey(2, userId));
		intent.putExtra("user_activity", getString(page));
		intent.putExtra("from_default", fromDefault);
		return intent;
	}

	/**
	 * Puts a contact into one of the user's contact groups (move: into another group), chosen in
	 * the add-to-contacts dialog, or into a new group named there.
	 */
	public void addContactToGroup(boolean move, final Element element) {
		if (element == null || !canAddContacts(this)) {
			return;
		}
		Element owner = element instanceof BaseContact ? ((BaseContact) element).parent : null;
		AddToContactsDialog.showAddToContactsDialog(this, element.getId(), owner, null, new AddToContactsDialog.AddToContactsCallback() {
			@Override
			public void onResult(int resultCode, Element.ContactGroup group, String groupName) {
				if (resultCode != 0 || !CurrentUser.isAuthorized()) {
					return;
				}
				if (group != null) {
					ElementRequests.addToGroup(element, group, getHandler(), null);
				} else if (groupName != null && groupName.length() > 0) {
					ElementRequests.addToNewGroup(element, groupName, getHandler(), null);
				}
			}
		}, move ? 1 : 0);
	}

	//----------------------------------------------------------------------------------------------
	// Options of the main screen: the screens no tab leads to.

	private static final int OPTION_SETTINGS = 10101;
	private static final int OPTION_NOTES = 10102;
	private static final int OPTION_DOWNLOADED_FILES = 10103;
	private static final int OPTION_FONT = 10104;

	@Override
	public void addOptionIds(ArrayList<Integer> optionIds) {
		optionIds.add(OPTION_NOTES);
		optionIds.add(OPTION_DOWNLOADED_FILES);
		optionIds.add(OPTION_FONT);
		optionIds.add(OPTION_SETTINGS);
	}

	@Override
	public boolean isOptionVisible(int optionId) {
		return optionId == OPTION_SETTINGS || optionId == OPTION_NOTES || optionId == OPTION_DOWNLOADED_FILES || optionId == OPTION_FONT
				|| super.isOptionVisible(optionId);
	}

	@Override
	public String getOptionCaption(int optionId) {
		switch (optionId) {
			case OPTION_SETTINGS:
				return "Настройки";
			case OPTION_NOTES:
				return "Заметки";
			case OPTION_DOWNLOADED_FILES:
				return "Загруженные файлы";
			case OPTION_FONT:
				return "Размер шрифта";
			default:
				return super.getOptionCaption(optionId);
		}
	}

	@Override
	public boolean processOptionClick(int optionId) {
		switch (optionId) {
			case OPTION_SETTINGS:
				return startActivityLogged(this, new Intent(this, ApplicationSettingsActivity.class), "cmma:settings");
			case OPTION_NOTES:
				return startActivityLogged(this, new Intent(this, NotesActivity.class), "cmma:notes");
			case OPTION_DOWNLOADED_FILES:
				return startActivityLogged(this, new Intent(this, WebDavDownloadedFilesActivity.class), "cmma:downloaded_files");
			case OPTION_FONT: {
				// The font of the shown tab: 0 contacts, 1 messages (channels), 2 marks.
				ViewPager2 pager = findViewById(R.id.contactsMainMenuPager);
				String tab = pager != null ? TAB_NAMES[pager.getCurrentItem()] : TAB_NAMES[0];
				int type = "main:all_marks".equals(tab) ? 2 : "main:forums".equals(tab) ? 1 : 0;
				Intent intent = new Intent(this, FontAdjustmentActivity.class);
				intent.putExtra("font_adjustment_type", type);
				return startActivityLogged(this, intent, "cmma:font type=" + type);
			}
			default:
				return super.processOptionClick(optionId);
		}
	}
}
