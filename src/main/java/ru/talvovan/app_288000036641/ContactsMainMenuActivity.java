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
import java.util.Arrays;

import app.about.NotificationsRepresentationController;
import app.about.SettingsPresenter;
import app.marks.ui.AllMarksFragment;
import app.marks.ui.ContactListFragment;
import app.marks.ui.ForumsFragment;
import app.marks.ui.TalvovanHomepageFragment;
import app.ui.AddToContactsDialog;
import app.ui.PrefsUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementRequests;
import logging.CurrentUser;
import logging.ServerUrls;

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
		// the options depend on the shown tab (hide offline belongs to the contacts)
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				invalidateOptionsMenu();
			}
		});
		// the contacts tab shows a bar while there are notifications
		NotificationsRepresentationController.loadCount();
		if (savedInstanceState == null) {
			// The app starts on the tab chosen in the settings.
			pager.setCurrentItem(Math.max(Arrays.asList(TAB_NAMES).indexOf(SettingsPresenter.getStartTab()), 0), false);
		}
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
	 * the add-to-contacts dialog, or into a new group named there. Given a contact group, opens
	 * the search of users to find the contact for it.
	 */
	public void addContactToGroup(boolean move, final Element element) {
		if (element == null || !canAddContacts(this)) {
			return;
		}
		if (element instanceof Element.ContactGroup) {
			// From a group's menu: the contact to add is found in the search of users, started for the group.
			Intent intent = new Intent(this, GlobalSearchActivity.class);
			intent.putExtra("global_search_type", 0);
			intent.putExtra("GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toRef(element));
			startActivityLogged(this, intent, "cmma:add_contact_to_group " + Element.toRef(element));
			return;
		}
		addToContacts(this, element, null, move);
	}

	/**
	 * Asks for the contact group to put a user in (move: out of its group), the given group
	 * chosen first when there is one, then puts it there.
	 */
	public static void addToContacts(final BaseActivity host, final Element element, Element group, boolean move) {
		Element owner = element instanceof BaseContact ? ((BaseContact) element).parent : null;
		AddToContactsDialog.showAddToContactsDialog(host, element.getId(), owner, group, new AddToContactsDialog.AddToContactsCallback() {
			@Override
			public void onResult(int resultCode, Element.ContactGroup group, String groupName) {
				if (resultCode != 0 || !CurrentUser.isAuthorized()) {
					return;
				}
				if (group != null) {
					ElementRequests.addToGroup(element, group, host.getHandler(), null);
				} else if (groupName != null && groupName.length() > 0) {
					ElementRequests.addToNewGroup(element, groupName, host.getHandler(), null);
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
	private static final int OPTION_START_PAGE = 10105;
	private static final int OPTION_ATTENTION = 10106;
	private static final int OPTION_NEW_COMMUNITY = 10107;
	private static final int OPTION_REGISTER_COMPANY = 10108;
	private static final int OPTION_WEB_REGISTRATION = 10109;
	private static final int OPTION_CHARTS = 10110;
	private static final int OPTION_FORUMS_OWN_ORDER = 10120;
	private static final int OPTION_ADD_SERVICE = 10121;
	private static final int OPTION_ADD_CHANNEL = 10122;

	@Override
	public void addOptionIds(ArrayList<Integer> optionIds) {
		ViewPager2 pager = findViewById(R.id.contactsMainMenuPager);
		if (pager != null && pager.getCurrentItem() == 0) {
			// handled by the contacts tab (ContactListFragment.onOptionsItemSelected)
			optionIds.add(R.id.action_hide_offline);
		}
		if (pager != null && pager.getCurrentItem() == 1) {
			// the channels in the user's own order, moved from a channel's menu (ForumsFragment)
			optionIds.add(OPTION_FORUMS_OWN_ORDER);
			// the tab offers its add screen only while it is empty; this entry always
			optionIds.add(OPTION_ADD_CHANNEL);
		}
		if (pager != null && pager.getCurrentItem() == 3) {
			// the services tab offers its add screen only while it is empty; this entry always
			optionIds.add(OPTION_ADD_SERVICE);
		}
		if (pager != null && pager.getCurrentItem() == 4) {
			// the portal's start page, shown on the home page tab, is edited from there
			optionIds.add(OPTION_START_PAGE);
		}
		if (pager != null && pager.getCurrentItem() == 1) {
			// a community with its channel is created from the channels tab
			optionIds.add(OPTION_NEW_COMMUNITY);
		}
		optionIds.add(OPTION_ATTENTION);
		optionIds.add(OPTION_NOTES);
		optionIds.add(OPTION_DOWNLOADED_FILES);
		optionIds.add(OPTION_CHARTS);
		optionIds.add(OPTION_FONT);
		optionIds.add(OPTION_SETTINGS);
		optionIds.add(OPTION_REGISTER_COMPANY);
		optionIds.add(OPTION_WEB_REGISTRATION);
	}

	@Override
	public boolean isOptionVisible(int optionId) {
		return optionId == R.id.action_hide_offline || optionId == OPTION_FORUMS_OWN_ORDER || optionId == OPTION_ADD_CHANNEL || optionId == OPTION_ADD_SERVICE || optionId == OPTION_START_PAGE || optionId == OPTION_SETTINGS || optionId == OPTION_NOTES || optionId == OPTION_ATTENTION || optionId == OPTION_DOWNLOADED_FILES || optionId == OPTION_CHARTS || optionId == OPTION_FONT
				|| optionId == OPTION_NEW_COMMUNITY || optionId == OPTION_REGISTER_COMPANY || optionId == OPTION_WEB_REGISTRATION || super.isOptionVisible(optionId);
	}

	@Override
	public String getOptionCaption(int optionId) {
		switch (optionId) {
			case OPTION_SETTINGS:
				return "Настройки";
			case OPTION_NOTES:
				return "Заметки";
			case OPTION_ATTENTION:
				return getString(R.string.action_attention_on_name);
			case OPTION_DOWNLOADED_FILES:
				return "Загруженные файлы";
			case OPTION_CHARTS:
				return "Графики";
			case OPTION_FONT:
				return "Размер шрифта";
			case OPTION_START_PAGE:
				return "Стартовая страница";
			case OPTION_NEW_COMMUNITY:
				return "Новое сообщество";
			case OPTION_REGISTER_COMPANY:
				return "Регистрация организации";
			case OPTION_WEB_REGISTRATION:
				return "Регистрация на сайте";
			case R.id.action_hide_offline:
				return "Скрывать контакты не в сети";
			case OPTION_FORUMS_OWN_ORDER:
				return "Свой порядок каналов";
			case OPTION_ADD_SERVICE:
				return "Добавить сервис";
			case OPTION_ADD_CHANNEL:
				return "Добавить канал";
			default:
				return super.getOptionCaption(optionId);
		}
	}

	/** Hide offline is ticked while the contacts tab hides them. */
	@Override
	public OptionItem createOptionItem(int optionId) {
		if (optionId == R.id.action_hide_offline) {
			boolean hidden = PrefsUtils.getBoolean("contact_list_settings", "hide_offline_contacts", false, true);
			return buildOptionItem(optionId, true, false, false, hidden ? "vmg_menu_tick" : null);
		}
		if (optionId == OPTION_FORUMS_OWN_ORDER) {
			ForumsFragment forums = forumsFragment();
			return buildOptionItem(optionId, forums != null, false, false, forums != null && forums.isCustomSort() ? "vmg_menu_tick" : null);
		}
		return super.createOptionItem(optionId);
	}

	/** The channels tab's fragment, null before it was shown. */
	private ForumsFragment forumsFragment() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ForumsFragment) {
				return (ForumsFragment) fragment;
			}
		}
		return null;
	}

	@Override
	public boolean processOptionClick(int optionId) {
		switch (optionId) {
			case OPTION_SETTINGS:
				return startActivityLogged(this, new Intent(this, ApplicationSettingsActivity.class), "cmma:settings");
			case OPTION_NOTES:
				return startActivityLogged(this, new Intent(this, NotesActivity.class), "cmma:notes");
			case OPTION_ATTENTION:
				// every mark, with the colour and reminder filters and search
				return startActivityLogged(this, new Intent(this, AttentionOnActivity.class), "cmma:attention");
			case OPTION_DOWNLOADED_FILES:
				return startActivityLogged(this, new Intent(this, WebDavDownloadedFilesActivity.class), "cmma:downloaded_files");
			case OPTION_CHARTS:
				return startActivityLogged(this, new Intent(this, ChartsListActivity.class), "cmma:charts");
			case OPTION_ADD_SERVICE:
				openAddServiceScreen();
				return true;
			case OPTION_ADD_CHANNEL:
				openCreateForum();
				return true;
			case OPTION_FORUMS_OWN_ORDER: {
				ForumsFragment forums = forumsFragment();
				if (forums != null) {
					forums.setSortMode(!forums.isCustomSort());
				}
				return true;
			}
			case OPTION_START_PAGE:
				return startActivityLogged(this, new Intent(this, ActivityEditAdminStartpage.class), "cmma:start_page");
			case OPTION_NEW_COMMUNITY:
				return startActivityLogged(this, new Intent(this, CreateTalvovanCommunityActivity.class), "cmma:new_community");
			case OPTION_REGISTER_COMPANY:
				return startActivityLogged(this, new Intent(this, RegisterCompanyActivity.class), "cmma:register_company");
			case OPTION_WEB_REGISTRATION: {
				// the portal's registration page; it reports the new account to the app
				Intent intent = new Intent(this, WebRegisterUserActivity.class);
				intent.putExtra("web_app_title_param", "Регистрация");
				intent.putExtra("web_app_start_url_param", ServerUrls.resolve("https://reg.portal.example/register"));
				intent.putExtra("web_app_tag_for_log_param", "WEBREG");
				intent.putExtra("web_app_need_token_param", false);
				intent.putExtra("web_app_register_user_param", true);
				return startActivityLogged(this, intent, "cmma:web_registration");
			}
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
