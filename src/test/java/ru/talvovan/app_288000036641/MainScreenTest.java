/*
 * Drives the launcher activity under Robolectric against a local portal server that is started and
 * signed into before each test, then checks both what the screen shows and what the server stores.
 * Screen state is read by walking visible TextViews down from the decor view. Menus and dialogs
 * are driven through the popup or dialog Robolectric recorded last. Server state is fetched with
 * plain GET requests that carry the current user's id and session token. Most actions are followed
 * by Harness.waitFor, which idles the main looper and polls a condition, so background loads
 * finish before anything is asserted.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.AccountUtils;
import app.ui.ConfigReader;
import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import logging.CurrentUser;
import stubs.PortalServer;

/** The launcher's tabs (contacts, channels, marks, services, home page) and the menus of the contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MainScreenTest {

	/**
	 * A new server for each test, from setUp; get() builds its request URLs from this server's
	 * base URL.
	 */
	private PortalServer server;
	/**
	 * Null until a test calls launch(). Each relaunch replaces it, so tearDown closes only the
	 * latest controller.
	 */
	private ActivityController<ContactsMainMenuActivity> launcher;

	@Before
	public void setUp() throws Exception {
		// Must come before the sign-in: startServer writes the INI and reloads the config that the
		// sign-in then uses.
		server = Harness.startServer();
		// Signs in as the server's first user, so every test starts from that account unless it
		// signs in again itself.
		Harness.signIn(server);
	}

	@After
	public void tearDown() {
		// Tests that never call launch() leave this null.
		if (launcher != null) {
			launcher.close();
		}
		// The launcher is closed first, so its teardown still runs while the server is up.
		server.stop();
	}

	/** The visible texts under the view. */
	private static List<String> texts(View view) {
		// Walks depth first in child order, so texts come out in layout order. A view that is not
		// VISIBLE adds neither its own text nor any text below it, so gone subtrees such as
		// collapsed rows drop out whole. Empty texts are skipped.
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		// The visibility check in the loop condition stops descent into a hidden group. Each
		// child's texts are appended whole before the next child is visited.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	private List<String> screen() {
		// Starts from the activity window's decor view, so toolbar and tab captions are included.
		// Dialogs and popups are separate windows and do not appear here.
		return texts(launcher.get().getWindow().getDecorView());
	}

	/** The visible view whose text starts with the given one, or null. */
	private static View find(View view, String text) {
		// Hidden subtrees are never searched, and the first match in depth-first order wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return view;
		}
		// Matches by prefix, so a caption such as "Коллеги (" finds the header "Коллеги (3)".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the view or its nearest parent that listens to clicks. */
	private static void tap(View v) {
		// Climbs from a text view to the row or button that holds the listener. The caller must
		// pass a non-null view that has such an ancestor; climbing past the top of the hierarchy
		// ends in an exception.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private void launch() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// layouts and fragments exist when it returns.
		launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
	}

	private void tab(int position) throws Exception {
		((TabLayout) launcher.get().findViewById(R.id.contactsMainMenuTabs)).getTabAt(position).select();
		// A condition that is already true makes waitFor idle the main looper once and return,
		// which runs the work queued by the tab change.
		Harness.waitFor("tab " + position, () -> true);
	}

	private static void option(Activity activity, int id) {
		// Rebuilds the options menu first, so items that depend on the current tab or state are
		// present before the lookup.
		activity.invalidateOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull("option " + id, menu.findItem(id));
		// Dispatches the item as the options panel would, so the activity's own menu handling
		// runs.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** Presses the entry of the open popup menu (ContextMenu). */
	private static void pickMenu(String caption) throws Exception {
		// Takes the popup shown last. After a submenu entry, the next call sees the submenu, which
		// is how two calls in a row walk a path such as move group, then down.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no menu open", popup != null && popup.isShowing());
		tap(find(popup.getContentView(), caption));
		// Idles once so the chosen entry's work runs before the caller inspects the result.
		Harness.waitFor("menu done", () -> true);
	}

	private static void answer(String caption) {
		// Presses the button whose caption starts with the text, in the dialog shown last.
		tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), caption));
	}

	/** The server's answer to a GET of the signed-in user. */
	private JSONObject get(String path, String query) {
		// The query argument must start with "&" because it is appended after the session id;
		// channelAction, for example, passes "&minitel=4:3".
		String url = server.getBaseUrl() + path + "?user_id=" + CurrentUser.getId() + "&session_id=" + Logger.getTokenValue() + query;
		// The delimiter \A matches only at the start of input, so next() returns the whole body as
		// one token.
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		} catch (Exception e) {
			// Wrapped as unchecked so the method can be called from the BooleanSupplier lambdas
			// that waitFor takes.
			throw new RuntimeException(e);
		}
	}

	/** The user's contact groups on the server: name, then its users' ids. */
	private List<List<Object>> serverGroups() {
		// Keeps the server's group order, which the tests compare with the order on screen.
		JSONArray groups = get("/contacts", "").optJSONArray("groups");
		List<List<Object>> out = new ArrayList<List<Object>>();
		for (int i = 0; i < groups.length(); i++) {
			// The group's name comes first, then its user ids in the server's order, as in
			// List.of("Друзья", 6, 2).
			List<Object> group = new ArrayList<Object>(List.of(groups.optJSONObject(i).optString("name")));
			for (int j = 0; j < groups.optJSONObject(i).optJSONArray("users").length(); j++) {
				group.add(groups.optJSONObject(i).optJSONArray("users").optInt(j));
			}
			out.add(group);
		}
		return out;
	}

	private List<Object> serverGroupNames() {
		// Keeps only the first element of each group, its name.
		return serverGroups().stream().map(g -> g.get(0)).collect(Collectors.toList());
	}

	private ExpandableListView contacts() throws Exception {
		// Returns only after the "Коллеги" header with its count is shown, that is, after the
		// contacts have loaded.
		Harness.waitFor("contact groups", () -> screen().toString().contains("Коллеги ("));
		return launcher.get().findViewById(R.id.contactsListView);
	}

	/** The names of the groups the contacts list holds. */
	private List<Object> shownGroups() {
		ExpandableListAdapter adapter = ((ExpandableListView) launcher.get().findViewById(R.id.contactsListView)).getExpandableListAdapter();
		// Reads names from the adapter rather than from views. Collapsed or scrolled-away groups
		// therefore still count, and the count suffix shown on headers is absent.
		return IntStream.range(0, adapter.getGroupCount()).mapToObj(i -> ((Element) adapter.getGroup(i)).getName()).collect(Collectors.toList());
	}

	/** The contacts list's row (group or user) that shows the text. */
	private View row(String text) {
		ExpandableListView list = launcher.get().findViewById(R.id.contactsListView);
		// Fails if the text is not visible in the list. When a user is in two groups, the first
		// row in layout order is taken.
		View v = find(list, text);
		// Climbs to the list's direct child, the whole row, because the menu button is looked up
		// inside it.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Finds the header text "name (" and clicks the child at index 1 of that text's parent.
	 */
	private void openGroupMenu(String group) {
		((ViewGroup) find(launcher.get().findViewById(R.id.contactsListView), group + " (").getParent()).getChildAt(1).performClick();
	}

	private void openUserMenu(View row) {
		// Opens the user's popup menu, which pickMenu then reads.
		row.findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
	}

	/** Adds lines to the app's INI (written by Harness.startServer) and reads it again. */
	private static void ini(String lines) throws Exception {
		// Opens in append mode so the server line written by startServer is kept; the reload makes
		// the new keys visible to the app.
		try (FileWriter ini = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), ConfigReader.FILE_NAME), true)) {
			ini.write(lines);
		}
		ConfigReader.load();
	}

	@Test
	public void contactsTabShowsTheGroupsKeepsCollapsedOnesAndHidesOffline() throws Exception {
		launch();
		ExpandableListView list = contacts();
		// Users of both groups and the "На работе" text are on screen together, so both groups
		// start expanded.
		assertTrue(screen().toString(), screen().containsAll(List.of("Коллеги (3)", "Алексей Кузнецов", "Мария Смирнова", "Ольга Соколова", "На работе")));
		// "Друзья" collapsed stays so on the next start.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		// Flat positions count every visible row: if group 0 is expanded with three child rows,
		// group 1's header is at flat position 4. Subtracting the first visible position turns
		// that into an index among the list's child views. Clicking an expanded header collapses
		// it.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// A full destroy and then a new activity, so the collapsed state has to come from stored
		// settings rather than the old instance.
		launcher.pause().stop().destroy();
		launch();
		list = contacts();
		// Group 1 stays collapsed while group 0 is still expanded, so only the clicked group's
		// state was kept.
		assertFalse(list.isGroupExpanded(1));
		assertTrue(list.isGroupExpanded(0));
		// Hide offline, an option of the contacts tab, leaves the online users.
		option(launcher.get(), R.id.action_hide_offline);
		// The wait also needs an online user to stay shown, which proves the list was redrawn and
		// not just emptied.
		Harness.waitFor("offline hidden", () -> !screen().contains("Алексей Кузнецов") && screen().contains("Мария Смирнова"));
		// The option toggles, so calling it a second time brings offline users back.
		option(launcher.get(), R.id.action_hide_offline);
		Harness.waitFor("offline shown", () -> screen().contains("Алексей Кузнецов"));
	}

	@Test
	public void anotherSignInLoadsItsOwnContacts() throws Exception {
		launch();
		contacts();
		// The first user's screen is destroyed before the second sign-in. The new screen must then
		// show only her own group, not the first user's.
		launcher.pause().stop().destroy();
		Harness.signIn(server, "maria.smirnova@example.ru", "password2");
		launch();
		Harness.waitFor("her groups", () -> shownGroups().equals(List.of("Команда")));
	}

	@Test
	public void groupMenuMovesAndRenamesTheGroupOnTheServer() throws Exception {
		launch();
		contacts();
		openGroupMenu("Друзья");
		pickMenu("Переместить группу");
		// The first pick opens the move submenu; the second moves the group one place down, from
		// second to last.
		pickMenu("Ниже");
		// Checked on the server, so the move was sent and not only drawn.
		Harness.waitFor("group moved", () -> serverGroupNames().equals(List.of("Коллеги", "Отдел продаж", "Друзья")));
		openGroupMenu("Друзья");
		pickMenu("Переименовать группу");
		// The rename field is found by its prefilled text, the group's current name.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), "Друзья")).setText("Спорт");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The renamed group keeps its place in the reloaded list.
		Harness.waitFor("group renamed", () -> shownGroups().equals(List.of("Коллеги", "Отдел продаж", "Спорт")));
		// Screen and server must agree on both names and order.
		assertEquals(shownGroups(), serverGroupNames());
	}

	@Test
	public void contactAndGroupMenusOpenTheirScreens() throws Exception {
		// An account with the users catalogue, and a file storage.
		Harness.waitFor("the account's settings from the server", AccountUtils::isCatalogueEnabled);
		// Before this line, the wait holds until the account settings from the server enable the
		// catalogue, which the last entry below opens. Here a file storage address is added to the
		// INI, and the shared-files entry is checked with it set.
		ini("webdav=http://127.0.0.1:1/dav\n");
		launch();
		contacts();
		// Each pair is a menu caption and the expected user_activity extra. A null extra means the
		// entry opens the users catalogue instead of the user's screen, with no element extra.
		String[][] entries = { { "Информация", "О пользователе" }, { "Сообщения", "Переписка" }, { "Пометки", "Пометки к пользователю" },
				{ "Общие файлы с пользователем", "Общие файлы" }, { "Справочник", null } };
		for (String[] entry : entries) {
			// The menu is opened again on each pass because picking an entry closes it.
			openUserMenu(row("Мария Смирнова"));
			pickMenu(entry[0]);
			Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
			assertEquals(entry[0], (entry[1] != null ? OtherUserActivity.class : UsersCatalogActivity.class).getName(), intent.getComponent().getClassName());
			// "2:2" is the element string the user screen receives for Мария's row.
			assertEquals(entry[1] != null ? "2:2" : null, intent.getStringExtra("bundle_param_element"));
			assertEquals(entry[1], intent.getStringExtra("user_activity"));
		}
		// A user with a channel of his own: the menu's "Канал" opens it.
		openUserMenu(row("Алексей Кузнецов"));
		pickMenu("Канал");
		// The channel screen is built from the started intent and runs its own load from the
		// server.
		ActivityController<OtherUserActivity> channel = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
		Harness.waitFor("his channel", () -> texts(channel.get().getWindow().getDecorView()).toString().contains("Акты сверки жду до двадцать пятого числа."));
		channel.close();
		// The group's menu offers adding a contact, which starts a global search.
		openGroupMenu("Друзья");
		pickMenu("Добавить контакт в группу");
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(GlobalSearchActivity.class.getName(), intent.getComponent().getClassName());
		// The search receives the group's element string as its default element.
		assertEquals("-1:3", intent.getStringExtra("GLOBAL_SEARCH_DEFAULT_ELEMENT"));
		// The user picked in that search is offered that group, and goes into it.
		ActivityController<GlobalSearchActivity> search = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup();
		((TextView) search.get().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("смирнова");
		// The query is lower case while the name is capitalised, so the search ignores letter
		// case.
		search.get().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
		ListView found = search.get().findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
		// Waits until the result list is shown with exactly one match.
		Harness.waitFor("found", () -> found.isShown() && found.getAdapter().getCount() == 1);
		// The adapter builds a fresh row view here. Its click listener is set when the row is
		// built, so clicking it picks the user just as a laid-out row would.
		found.getAdapter().getView(0, null, found).findViewById(R.id.applicationItemClickLayout).performClick();
		// Idles once so the add-to-contacts dialog is shown.
		Harness.waitFor("the group offered", () -> true);
		ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogBtnOk).performClick();
		// Group 1 is Друзья; the picked user, id 2, is appended after the existing 6.
		Harness.waitFor("added to the group", () -> serverGroups().get(1).equals(List.of("Друзья", 6, 2)));
		search.close();
	}

	@Test
	public void deletingAGroupOrAUserAsksFirstAndReportsARefusal() throws Exception {
		launch();
		contacts();
		openGroupMenu("Друзья");
		pickMenu("Удалить группу");
		// The dialog must ask before anything is removed.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Удалить группу из контактов?"));
		answer("Да");
		// Only the two remaining groups are listed.
		Harness.waitFor("group deleted", () -> shownGroups().equals(List.of("Коллеги", "Отдел продаж")));
		openUserMenu(row("Ольга Соколова"));
		pickMenu("Удалить из контактов");
		answer("Да");
		Harness.waitFor("user removed", () -> !screen().contains("Ольга Соколова"));
		// Ольга, id 4, is gone from Коллеги, which keeps 2 and 3; Отдел продаж holds 2.
		assertEquals(List.of(List.of("Коллеги", 2, 3), List.of("Отдел продаж", 2)), serverGroups());
		// A department's group holds the department's staff: the server refuses, the user is told.
		ExpandableListView list = launcher.get().findViewById(R.id.contactsListView);
		// Child 0 of group 1 is reached by position because the same user is also under Коллеги,
		// where row() would find her first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		openUserMenu(list.getChildAt(flat - list.getFirstVisiblePosition()));
		pickMenu("Удалить из контактов");
		answer("Да");
		// The refusal shows as a toast, and the server keeps the user in the group.
		Harness.waitFor("refusal shown", () -> "Контакт не удален".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("Отдел продаж", 2), serverGroups().get(1));
		// A removal answered while the contacts load (held here after their answer came) is shown by the load after it.
		synchronized (ElementFactory.class) {
			// The enclosing block holds the monitor of ElementFactory's class, so any thread
			// synchronizing on it waits. The contacts load started by this removal is held that
			// way after its answer has come.
			openUserMenu(row("Мария Смирнова"));
			pickMenu("Удалить из контактов");
			answer("Да");
			// Polls all threads for one that is BLOCKED with ContactsCache in its stack, which
			// proves a load is stuck behind the held monitor.
			Harness.waitFor("a load with the older answer", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
					t -> t.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("ContactsCache")));
			openUserMenu(row("Алексей Кузнецов"));
			pickMenu("Удалить из контактов");
			answer("Да");
			// The second removal completes on the server while the first load is still held,
			// leaving Коллеги empty.
			Harness.waitFor("removed on the server", () -> serverGroups().get(0).equals(List.of("Коллеги")));
			// Keeps idling for 300 ms so the second removal's answer is taken before the monitor
			// is released.
			long answered = System.currentTimeMillis() + 300;
			Harness.waitFor("its answer taken", () -> System.currentTimeMillis() > answered);
		}
		// After the release the held load finishes with its older answer. The check passes only if
		// the later load decides what is shown.
		Harness.waitFor("both removed", () -> !screen().contains("Алексей Кузнецов"));
	}

	@Test
	public void aContactMovesToAnotherGroupAndAUserIsAddedToANewOne() throws Exception {
		launch();
		contacts();
		// The dialog's first choice takes the contact out of the contacts, and closes.
		openUserMenu(row("Алексей Кузнецов"));
		// The move dialog opens from the user's row menu.
		pickMenu("Перенести в другую группу");
		// OK with the dialog's default choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
		// The dialog closes at once, before the server answers.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Алексей, id 3, leaves Коллеги, which keeps 2 and 4.
		Harness.waitFor("contact removed", () -> serverGroups().get(0).equals(List.of("Коллеги", 2, 4)));
		openUserMenu(row("Ольга Соколова"));
		pickMenu("Перенести в другую группу");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Selects the other-group action with the group taken from the list, before the spinner
		// pick.
		dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
		dialog.findViewById(R.id.moveFromContactsDialogRbFromList).performClick();
		((Spinner) dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner)).setSelection(1); // Друзья, the first by name
		dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
		// Ольга, id 4, joins Друзья after 6 and leaves Коллеги.
		Harness.waitFor("contact moved", () -> serverGroups().get(1).equals(List.of("Друзья", 6, 4)));
		assertEquals(List.of("Коллеги", 2), serverGroups().get(0));
		// A user not in the contacts: his page offers to add him, here into a new group.
		BaseActivity.openInfo(launcher.get(), 5, 2);
		// Before this line, user 5's info screen, not in any of the admin's groups, was requested.
		// Here the screen is built from the started intent.
		Activity user = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
		// Waits until the element cache holds the user's name, loaded from the server.
		Harness.waitFor("user loaded", () -> "Дмитрий Попов".equals(ElementFactory.getElement(5, 2).getName()));
		// Item 10007 of the user screen's menu opens the add-to-contacts dialog.
		option(user, 10007);
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.addToContactsDialogRbOther).performClick();
		EditText name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
		name.setText("Коллеги");
		dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
		// A name already used by a group is refused with an error in the open dialog.
		assertTrue(texts(dialog).contains("Это название уже занято"));
		name.setText("Вектор");
		dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
		// The new group is added fourth, at index 3, holding only user 5.
		Harness.waitFor("user added", () -> serverGroups().get(3).equals(List.of("Вектор", 5)));
	}

	/** A user without contact groups adds a user to the contacts: into the new group the dialog offers. */
	@Test
	public void aUserWithoutContactGroupsAddsAUserToTheGroupOffered() throws Exception {
		// Signing in as Ольга replaces the admin from setUp. Her account has no groups before this
		// test.
		Harness.signIn(server, "olga.sokolova@example.ru", "password4");
		launch();
		BaseActivity.openInfo(launcher.get(), 5, 2);
		Activity user = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
		Harness.waitFor("user loaded", () -> "Дмитрий Попов".equals(ElementFactory.getElement(5, 2).getName()));
		option(user, 10007);
		// Idles once so the dialog is shown.
		Harness.waitFor("the dialog", () -> true);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// No group to choose from: the list is off, and OK takes the name offered.
		assertFalse("the group list is on", dialog.findViewById(R.id.addToContactsDialogGroupSpinner).isEnabled());
		// Pressed with no group chosen, since the list is disabled.
		dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
		// The missing-group error must not appear.
		assertFalse(texts(dialog).toString(), texts(dialog).contains("Необходимо выбрать группу"));
		// The offered name becomes her only group, holding user 5.
		Harness.waitFor("user added", () -> serverGroups().equals(List.of(List.of("Дирекция", 5))));
	}

	/** The titles of the channels list. */
	private List<String> channels() {
		ListView list = launcher.get().findViewById(R.id.forumsListView);
		// Reads the list's child views, so only rows laid out on screen are counted. A null list,
		// before the tab's fragment exists, reads as empty.
		return IntStream.range(0, list == null ? 0 : list.getChildCount())
				.mapToObj(i -> ((TextView) list.getChildAt(i).findViewById(R.id.serviceItemNameText)).getText().toString()).collect(Collectors.toList());
	}

	private void openChannelMenu(String title) {
		ListView list = launcher.get().findViewById(R.id.forumsListView);
		// The title's index among laid-out rows is also the child's index. A missing title gives
		// -1 and a null child.
		list.getChildAt(channels().indexOf(title)).findViewById(R.id.serviceItemMenuLayout).performClick();
	}

	/** What the server offers the user about a channel: "join" or "leave". */
	private String channelAction(String key) {
		// Takes the first key of the actions object, so it assumes the server offers one action
		// per channel.
		return get("/forum/position", "&minitel=" + key).optJSONObject("actions").keys().next();
	}

	@Test
	public void channelsTabJoinsLeavesSubscribesAndReorders() throws Exception {
		launch();
		tab(1);
		// Checked as a set of four, because the order is tested later.
		Harness.waitFor("channels", () -> channels().size() == 4 && channels().containsAll(List.of("Ромашка: объявления", "Новости портала", "Отдел продаж", "ООО «Ромашка»")));
		// Leave a channel, keeping the subscription, then join it again.
		openChannelMenu("Ромашка: объявления");
		// Leaving is confirmed in the join-action dialog.
		pickMenu("Покинуть");
		ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
		Harness.waitFor("left", () -> "Выход прошел успешно".equals(ShadowToast.getTextOfLatestToast()));
		// Checked on the server: the channel now offers join.
		assertEquals("join", channelAction("4:3"));
		// Waits until the current user no longer counts channel 4:3 as joined and the rebuilt list
		// still shows it, since leaving keeps the subscription.
		Harness.waitFor("channels reloaded", () -> !CurrentUser.getCurrent().isJoined(4, 3) && channels().contains("Ромашка: объявления"));
		openChannelMenu("Ромашка: объявления");
		pickMenu("Вступить");
		ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
		Harness.waitFor("joined", () -> "Вступление прошло успешно".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("leave", channelAction("4:3"));
		// The department's channel: its staff are in it already.
		openChannelMenu("Отдел продаж");
		// Joining the department's channel is attempted.
		pickMenu("Вступить");
		ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
		// Already a member as department staff: the toast says so and the server still offers
		// leave for 4:11.
		Harness.waitFor("member", () -> "Вы уже там состоите".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("leave", channelAction("4:11"));
		openChannelMenu("Новости портала");
		pickMenu("Отписаться от канала");
		answer("Да");
		// Unsubscribing is confirmed in a Yes/No dialog and reported by a toast.
		Harness.waitFor("unsubscribed", () -> "Каналы: Подписка отменена".equals(ShadowToast.getTextOfLatestToast()));
		// In the user's own order a channel moved to the top stays there on the next start.
		option(launcher.get(), 10120);
		// Before this line, item 10120 switched the list to the user's own order. Here one idle
		// lets the list redraw.
		Harness.waitFor("own order", () -> true);
		// The fourth and last row.
		String last = channels().get(3);
		openChannelMenu(last);
		pickMenu("Переместить в списке");
		pickMenu("В начало списка");
		// Captured before the restart; the wait below compares it with the list a fresh activity
		// loads.
		List<String> order = channels();
		assertEquals(last, order.get(0));
		launcher.pause().stop().destroy();
		launch();
		tab(1);
		Harness.waitFor("order kept", () -> channels().equals(order));
	}

	@Test
	public void servicesTabOpensAServiceItsSettingsAndAddsOne() throws Exception {
		launch();
		tab(3);
		// The services fragment's root; the rows below are searched inside it.
		View services = launcher.get().findViewById(R.id.servicesView);
		// each row shows its service as loaded: name and description
		Harness.waitFor("services", () -> texts(services).containsAll(List.of("Календарь", "Встречи и события", "Задачи", "Поручения и сроки")));
		// A long press on a row opens its menu; lifting the finger opens no service.
		View row = ((View) find(services, "Календарь").getParent().getParent()).findViewById(R.id.serviceItemMainLayout);
		// Before this line, the row's main layout was taken by climbing two parents from the name
		// text, since that layout handles the touches.
		long down = SystemClock.uptimeMillis();
		// A press in the middle of the row.
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		// Advances the main looper clock past the long-press timeout, so the pending long-press
		// callback runs and opens the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The lift after a long press must not count as a click.
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		Harness.waitFor("finger lifted", () -> true);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no menu", menu != null && menu.isShowing());
		// No activity was started by the lift.
		assertNull(shadowOf(launcher.get()).getNextStartedActivity());
		// A plain tap on the name then opens the service.
		tap(find(services, "Календарь"));
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(WebAppUrlActivity.class.getName(), intent.getComponent().getClassName());
		// The start URL is the server's base URL plus the service's path.
		assertEquals(server.getBaseUrl() + "/apps/1", intent.getStringExtra("web_app_start_url_param"));
		// Its settings: the service's own page.
		((View) find(services, "Календарь").getParent().getParent()).findViewById(R.id.serviceItemIconImage).performClick();
		// Before this line, the row's icon was tapped. It opens the service's own element screen.
		intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(OneElementActivity.class.getName(), intent.getComponent().getClassName());
		// "8:1" is the element string that screen receives.
		assertEquals("8:1", intent.getStringExtra("bundle_param_element"));
		// A service added from the catalogue of services.
		option(launcher.get(), 10121);
		// Before this line, item 10121 started the screen of services that can be added. Here that
		// screen is built.
		Activity add = Robolectric.buildActivity(AddApplicationActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
		Harness.waitFor("available services", () -> find(add.getWindow().getDecorView(), "Опросы") != null);
		tap(find(add.getWindow().getDecorView(), "Опросы"));
		// The addition is confirmed in a Yes/No dialog.
		answer("Да");
		Harness.waitFor("service added", () -> texts(services).contains("Опросы"));
		// The server's list of services contains it as well.
		assertTrue(get("/services", "").toString().contains("Опросы"));
	}

	private String homePageLoaded() {
		WebView web = launcher.get().findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
		// Empty when the web view is absent or hidden, or has loaded nothing.
		return web == null || !web.isShown() || shadowOf(web).getLastLoadedUrl() == null ? "" : shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void homePageTabShowsThePortalsPageOrTheUsersOwnService() throws Exception {
		// The INI's home page, which the test expects a signed-in user not to be given.
		ini("home_url=" + server.getBaseUrl() + "/apps/2\n");
		launch();
		tab(4);
		// A signed-in user sees the portal's links, or its own page once its admin chose one; the INI's page is for the others.
		Harness.waitFor("portal links", () -> texts(launcher.get().findViewById(R.id.fragmentTalvovanHomepageLinksLayout)).containsAll(List.of("Новости портала", "Календарь")));
		// Portal links are shown and no page is loaded.
		assertEquals("", homePageLoaded());
		// Posts the portal's start page settings straight to the server: home page type 1 with the
		// /apps/3 URL.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/portal/startpage/save?user_id=1&session_id=" + Logger.getTokenValue()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("use_home_page=true&home_page_type=1&home_page_url=" + server.getBaseUrl() + "/apps/3").getBytes("UTF-8"));
		// The request is sent when the response code is read; 200 means it was accepted.
		assertEquals(200, c.getResponseCode());
		launcher.pause().stop().destroy();
		launch();
		tab(4);
		// The page loads with an auth token appended to its URL.
		Harness.waitFor("brand page", () -> homePageLoaded().startsWith(server.getBaseUrl() + "/apps/3?auth_token="));
		// The user's own home page, a service chosen in the settings, goes before it.
		SettingsToolsTest.chooseOption(launcher.get(), "Настройки");
		// Uses SettingsToolsTest's helpers to pick the menu entry and build the activity it
		// started.
		Activity settings = SettingsToolsTest.next(launcher.get(), ApplicationSettingsActivity.class);
		// Turning the home page on makes the spinner offer the user's services.
		settings.findViewById(R.id.appSettingsHomePageCheckBox).performClick();
		Spinner home = settings.findViewById(R.id.appSettingsHomePageSpinner);
		Harness.waitFor("services offered", () -> IntStream.range(0, home.getCount()).anyMatch(i -> "Календарь".equals(home.getItemAtPosition(i))));
		// Selects Календарь by its index.
		home.setSelection(IntStream.range(0, home.getCount()).filter(i -> "Календарь".equals(home.getItemAtPosition(i))).findFirst().getAsInt());
		Harness.waitFor("chosen", () -> true);
		// Pause and resume make the launcher apply the new setting.
		launcher.pause().resume();
		// The user's own service, /apps/1, now wins over the portal's /apps/3.
		Harness.waitFor("service page", () -> homePageLoaded().startsWith(server.getBaseUrl() + "/apps/1?auth_token="));
	}

	@Test
	public void allMarksTabListsTheMarksFiltersThemByFlagAndOpensOne() throws Exception {
		launch();
		contacts();
		// Two marks made on a contact's marks page, one with a red flag.
		openUserMenu(row("Мария Смирнова"));
		// Opens the marks page of Мария's screen from her contact menu.
		pickMenu("Пометки");
		Activity user = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
		Harness.waitFor("marks page", () -> user.findViewById(R.id.otherUserMarksMarkText) != null);
		((EditText) user.findViewById(R.id.otherUserMarksMarkText)).setText("Позвонить насчёт отчёта");
		user.findViewById(R.id.otherUserMarksBtnFlag).performClick();
		// Red is picked in the flag popup before the first mark is sent.
		pickMenu("Красный");
		user.findViewById(R.id.otherUserMarksBtnSend).performClick();
		((EditText) user.findViewById(R.id.otherUserMarksMarkText)).setText("Купить цветы");
		user.findViewById(R.id.otherUserMarksBtnSend).performClick();
		// Both marks are listed on her page.
		Harness.waitFor("marks made", () -> ((ListView) user.findViewById(R.id.otherUserMarksListView)).getChildCount() == 2);

		tab(2);
		ListView marks = launcher.get().findViewById(R.id.allMarksFragmentTotalMarksListView);
		// Both marks appear on the launcher's marks tab.
		Harness.waitFor("all marks", () -> texts(marks).containsAll(List.of("Позвонить насчёт отчёта", "Купить цветы")));
		// The line spacing saved on the marks' font page spaces the mark texts of the list.
		SettingsToolsTest.chooseOption(launcher.get(), "Размер шрифта");
		// The font page is started from the options menu and then built.
		Activity font = SettingsToolsTest.next(launcher.get(), FontAdjustmentActivity.class);
		// Presses the line-spacing increase once, then saves.
		font.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn).performClick();
		font.findViewById(R.id.fontAdjustMarksSave).performClick();
		Spinner flags = launcher.get().findViewById(R.id.allMarksFragmentColorFilter);
		// Selects the flag filter entry named Красный by its index.
		flags.setSelection(IntStream.range(0, flags.getCount()).filter(i -> flags.getItemAtPosition(i).equals("Красный")).findFirst().getAsInt());
		Harness.waitFor("red marks", () -> texts(marks).contains("Позвонить насчёт отчёта") && !texts(marks).contains("Купить цветы"));
		// After one increment, the mark's text has 1 dp of extra line spacing in pixels, compared
		// within 0.01.
		assertEquals(app.ui.ViewUtils.dpToPx(1f, launcher.get()), ((TextView) find(marks, "Позвонить насчёт отчёта")).getLineSpacingExtra(), 0.01f);
		tap(find(marks, "Позвонить насчёт отчёта"));
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(MarkEditActivity.class.getName(), intent.getComponent().getClassName());
		// The editor receives the mark's text as an extra.
		assertEquals("Позвонить насчёт отчёта", intent.getStringExtra("mark_text"));
	}
}
