/*
 * Robolectric tests that drive the app's screens against a local portal server: global search with
 * paging and history, channel management, the users catalogue, user and company registration, and
 * community creation, renaming and invitations. Each test builds activities through Robolectric,
 * follows the intent each screen starts with open(type, next(previous)), and fills fields, clicks
 * views and picks menu entries through static helpers that walk the view tree. Asynchronous loads
 * are awaited with Harness.waitFor on a condition. Results are checked on screen as joined visible
 * texts, and on the server through direct HTTP calls that carry the signed-in session token.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import account.AccountUtils;
import app.marks.ui.GlobalSearchFragment;
import stubs.PortalServer;

/** Jobs 18-25: global search, channels, the catalogue, user and company registration, communities. */
@RunWith(RobolectricTestRunner.class)
public class SearchRegisterTest {

	/**
	 * Set in setUp and stopped in tearDown; its base URL is the root of every direct HTTP call
	 * made by get and addCommunities.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets the server returned here, so data that a test needs on the server, such
		// as the 31 communities, is created again inside that test.
		server = Harness.startServer();
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including a failed one, so the server is always
		// stopped.
		server.stop();
	}

	/**
	 * Checks that the intent names the expected activity class before building it, so a wrong
	 * navigation fails here with both class names. If no activity was started, next returns null
	 * and this line throws a NullPointerException. setup() takes the activity through create,
	 * start and resume and makes it visible.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns and removes the oldest intent recorded as started by this activity, so successive
	 * calls yield started screens in order, and null once none are left.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The tests pass 0 for the contacts tab and 1 for the channels tab, as the views they look up
	 * afterwards show.
	 */
	private static ContactsMainMenuActivity launcher(int tab) {
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.contactsMainMenuTabs)).getTabAt(tab).select();
		return main;
	}

	/** Picks an entry of the screen's options menu by its caption. */
	private static void option(Activity a, String caption) {
		// RoboMenu is Robolectric's in-memory menu. The activity fills it through its own
		// onCreateOptionsMenu, so the captions compared are the ones the app builds, and the
		// matching item goes back to onOptionsItemSelected as a real tap would send it.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(caption)) {
				a.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached only when no item title equals the caption exactly; the test fails with the
		// caption named.
		fail("no option " + caption);
	}

	/** The visible texts under the view, each followed by '|'. */
	private static String text(View v) {
		// Depth-first: a TextView adds its text and a '|', then visible children are visited in
		// order. For example, a layout holding visible TextViews "A" and "B" and a gone TextView
		// "C" gives "A|B|".
		String t = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			// A child that is INVISIBLE or GONE is skipped with all its descendants; the root
			// itself is read whatever its own visibility.
			t += ((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE ? text(((ViewGroup) v).getChildAt(i)) : "";
		}
		return t;
	}

	/**
	 * Returns the first view, in depth-first pre-order, that satisfies the predicate, or null.
	 */
	private static View find(View v, Predicate<View> fits) {
		// The loop descends only while the current view does not match, so a matching parent wins
		// over its children. Unlike text, this also searches hidden children.
		for (int i = 0; !fits.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), fits);
			if (found != null) {
				return found;
			}
		}
		// The predicate is tested again here, so the root is returned when it matches, and null
		// when neither it nor any descendant fits.
		return fits.test(v) ? v : null;
	}

	/**
	 * Sets the text directly, with no focus change or key events; TextWatchers on the field still
	 * fire, as setText notifies them.
	 */
	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * performClick runs the view's click listener at once on the calling thread. The two overloads
	 * let a test click inside an activity or inside a fragment's page view.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** A row of a list of one_application_item_layout rows: its texts, or a click on it. */
	private static String row(ListView list, int position) {
		// Asks the adapter for a fresh view with no recycled one, so the row for any position can
		// be read even when the list has not laid it out on screen.
		return text(list.getAdapter().getView(position, null, list));
	}

	/** The texts of every row of the list, on screen or not. */
	private static String rows(ListView list) {
		// The guards make a null list, or one with no adapter yet, give an empty string, so
		// waitFor conditions built on rows stay false until the list is ready.
		String t = "";
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			t += row(list, i);
		}
		return t;
	}

	private static void clickRow(ListView list, int position) {
		// Clicks applicationItemClickLayout on a freshly created row rather than on the one on
		// screen. This reaches the app's listener because the adapter sets it in getView.
		list.getAdapter().getView(position, null, list).findViewById(R.id.applicationItemClickLayout).performClick();
	}

	/** Chooses an entry of a spinner once it has been loaded and shown. */
	@SuppressWarnings("unchecked")
	private static void choose(Activity a, int spinnerId, String entry) throws Exception {
		// Waits until the spinner is shown and its adapter holds the entry, because each level's
		// entries arrive only after the level above has been chosen.
		Spinner spinner = a.findViewById(spinnerId);
		Harness.waitFor(entry, () -> spinner.isShown() && ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(entry) >= 0);
		// the list's own first selection asks for the next level too: let that answer come first
		long settle = System.currentTimeMillis() + 400;
		// The deadline is taken once, before the lambda, so the condition turns true only after
		// 400 ms of wall-clock time.
		Harness.waitFor("settled " + entry, () -> System.currentTimeMillis() > settle);
		// Selecting by the entry's adapter position fires the spinner's selection listener. The
		// tests' region, then province, then city order relies on each choice loading the next
		// list.
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(entry));
	}

	/** GET (form null) or POST (urlencoded, or multipart with the boundary "b"). */
	private static String http(String url, String form) throws Exception {
		// Uses plain HttpURLConnection against the local server, outside the app's own networking.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			// A body that starts with "--b" is sent as multipart, matching the boundary "b"
			// declared in the header; any other body is sent urlencoded.
			c.setRequestProperty("Content-Type", form.startsWith("--b") ? "multipart/form-data; boundary=b" : "application/x-www-form-urlencoded");
			// With doOutput set, writing the body makes the request a POST; the call to
			// getInputStream below completes the request.
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// getInputStream throws an IOException for an HTTP error status, so a failing server call
		// reaches the caller as an exception.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter matches only at the start of the input, so next() returns the
			// whole body as one token. An empty body throws NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	/** The stand-in's answer to a GET of the signed-in user. */
	private String get(String path) {
		try {
			// Appends the session token with '&' when the path already has a query, and with '?'
			// otherwise. For example, "/element?type=4&id=1" gets "&session_id=..." and "/forums"
			// gets "?session_id=...".
			return http(server.getBaseUrl() + path + (path.contains("?") ? "&" : "?") + "session_id=" + app.ui.Logger.getTokenValue(), null);
		} catch (Exception e) {
			// Wrapping the checked exception lets get be called inside lambdas and expressions
			// that cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	/** Communities "prefix N" made by the signed-in user, for searches past one page. */
	private void addCommunities(String prefix, int count) throws Exception {
		// Posts count multipart forms, each with one "title" field, so the titles run from "prefix
		// 1" to "prefix count".
		for (int i = 1; i <= count; i++) {
			// The token comes from app.ui.Logger, so a user must be signed in first; the
			// communities are made under whichever session is active at the time.
			http(server.getBaseUrl() + "/org/add?session_id=" + app.ui.Logger.getTokenValue(),
					"--b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + prefix + " " + i + "\r\n--b--\r\n");
		}
	}

	/** What the browser does with the web view's page: posts its form and hands the page's message to the app. */
	private static void submitWebForm(Activity a, String form) throws Exception {
		// Takes the first WebView in the window's view tree, searched depth-first.
		WebView web = (WebView) find(a.getWindow().getDecorView(), v -> v instanceof WebView);
		// Posts the form to the last URL the app loaded into the web view, in place of the
		// browser's own submit, and reads the page that comes back.
		String page = http(shadowOf(web).getLastLoadedUrl(), form);
		// Captures the first double-quoted literal passed to postMessage, up to a closing quote
		// not preceded by a backslash. For postMessage("{\"ok\":1}"); group 1 is "{\"ok\":1}" with
		// its quotes. An empty literal "" does not match, because the pattern needs at least one
		// character before the closing quote.
		Matcher m = Pattern.compile("postMessage\\((\".*?[^\\\\]\")\\);").matcher(page);
		// The page itself is the failure message, so a page without the call shows what came back.
		assertTrue(page, m.find());
		// Fetches, through the shadow, the object the app registered with addJavascriptInterface
		// under the name "TalvovanApp".
		Object bridge = shadowOf(web).getJavascriptInterface("TalvovanApp");
		Method post = bridge.getClass().getMethod("postMessage", String.class);
		// Found by name through reflection; setAccessible lets the call go through even when the
		// interface's class is not public.
		post.setAccessible(true);
		// Parsing the literal as the only element of a JSON array undoes its escapes, so
		// "{\"ok\":1}" reaches the bridge as {"ok":1}.
		post.invoke(bridge, new JSONArray("[" + m.group(1) + "]").getString(0));
		// Returns only once the activity has called finish; callers then read its result code and
		// the account it saved.
		Harness.waitFor("page message", () -> a.isFinishing());
	}

	/** The admin's contacts tab, a group's menu, its catalogue entry (the account has the catalogue on). */
	private UsersCatalogActivity openCatalogue() throws Exception {
		// The catalogue entry belongs to the signed-in account, so the session must exist before
		// the launcher is built.
		Harness.signIn(server);
		// Blocks until AccountUtils reports the catalogue enabled, which the comment above ties to
		// the group menu's catalogue entry.
		Harness.waitFor("the account's settings from the server", AccountUtils::isCatalogueEnabled);
		ContactsMainMenuActivity main = launcher(0);
		ExpandableListView contacts = main.findViewById(R.id.contactsListView);
		// getChildCount counts laid-out child views, so this waits until the first group row is on
		// screen, not only present in the adapter.
		Harness.waitFor("contact groups", () -> contacts.getChildCount() > 0);
		// The first group's menu button opens a popup window. The view whose text starts with
		// "Справочник" is found in that popup, and its parent, which carries the listener, is
		// clicked.
		contacts.getChildAt(0).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
		((View) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Справочник")).getParent()).performClick();
		// open checks that the tap started UsersCatalogActivity.
		UsersCatalogActivity catalogue = open(UsersCatalogActivity.class, next(main));
		ExpandableListView groups = catalogue.findViewById(R.id.usersCatalogAvailableUsersListView);
		// Waits for the list to be shown with at least one group loaded from the server.
		Harness.waitFor("catalogue", () -> groups.isShown() && groups.getExpandableListAdapter().getGroupCount() > 0);
		return catalogue;
	}

	/**
	 * Finds the page by its fragment's searchType, not by position. The tests use 0 for the
	 * catalogue search and 3 for the marks search. It throws when no attached fragment has that
	 * type.
	 */
	private static View page(GlobalSearchActivity search, int searchType) {
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == searchType) {
				return f.getView();
			}
		}
		throw new AssertionError("no search page " + searchType);
	}

	/**
	 * Returns the results list right after the click. Loading is asynchronous, so callers wait on
	 * the adapter count.
	 */
	private static ListView search(View page, String word) {
		((TextView) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText(word);
		click(page, R.id.fragmentGlobalSearchBtnSearch);
		return page.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
	}

	// ------------------------------------------------------------------ the jobs

	/** Job 18: the catalogue's global search finds, loads the next page, keeps the query in its history. */
	@Test
	public void globalSearchFindsLoadsMoreAndKeepsHistory() throws Exception {
		UsersCatalogActivity catalogue = openCatalogue();
		// Together with the one matching community the server already holds, this gives 32 hits,
		// more than the first page shows.
		addCommunities("Клуб", 31);
		click(catalogue, R.id.usersCatalogGlobalSearchBtn);
		GlobalSearchActivity search = open(GlobalSearchActivity.class, next(catalogue));
		View page = page(search, 0);
		ListView results = search(page, "клуб");
		// 31 rows means 30 results plus the load-more row at position 30.
		Harness.waitFor("first page", () -> results.isShown() && results.getAdapter().getCount() == 31);
		assertEquals("Ещё|", row(results, 30));
		clickRow(results, 30);
		// After the second page the count is 32: the load-more row is gone and the last two
		// results take its place.
		Harness.waitFor("second page", () -> results.getAdapter().getCount() == 32);
		assertTrue(row(results, 31), row(results, 31).contains("Клуб 31"));
		assertTrue(row(results, 0), row(results, 0).contains("Клуб любителей бега"));
		clickRow(results, 0);
		// A tap on a result opens the element screen.
		assertEquals(OneElementActivity.class.getName(), next(search).getComponent().getClassName());
		((TextView) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("");
		// Emptying the query hides the results and shows the history list.
		ListView history = page.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
		// Two rows: a header and the one saved query, as the next assertion spells out.
		Harness.waitFor("history", () -> history.isShown() && history.getAdapter().getCount() == 2);
		assertEquals("История поисковых запросов:|клуб|", row(history, 0) + row(history, 1));
		// Tapping the saved query at position 1 runs it again and gives the same 31 rows.
		clickRow(history, 1);
		Harness.waitFor("the query again", () -> results.isShown() && results.getAdapter().getCount() == 31);
		// Back on the first page, never left, closes the screen at once
		search.onBackPressed();
		assertTrue(search.isFinishing());
	}

	/** Job 19: a user without channels adds one: a search with load more, open, a new one on the web form. */
	@Test
	public void manageChannelsSearchesOpensAndCreates() throws Exception {
		// The first account signs in only to create the 31 communities; the test then switches to
		// an account that has no channels yet.
		Harness.signIn(server);
		addCommunities("Клуб", 31);
		Harness.signIn(server, "sergey.novikov@example.ru", "password7");
		ContactsMainMenuActivity main = launcher(1);
		Harness.waitFor("no channels yet", () -> main.findViewById(R.id.forumsNoForumsAddForumText) != null
				&& main.findViewById(R.id.forumsNoForumsAddForumText).isShown());
		click(main, R.id.forumsNoForumsAddForumText);
		ManageForumsActivity channels = open(ManageForumsActivity.class, next(main));
		// With no channels, the manage screen shows its empty message.
		assertTrue(text(channels.getWindow().getDecorView()).contains("Нет доступных каналов"));
		type(channels, R.id.manageForumsSearchText, "клуб");
		click(channels, R.id.manageForumsBtnSearch);
		ListView found = channels.findViewById(R.id.manageForumsCurrentSearchListView);
		Harness.waitFor("first page", () -> found.isShown() && found.getAdapter().getCount() == 31);
		// Row 30 is the load-more row; the second click opens the first result.
		clickRow(found, 30);
		Harness.waitFor("second page", () -> found.getAdapter().getCount() == 32);
		clickRow(found, 0);
		assertEquals(OneElementActivity.class.getName(), next(channels).getComponent().getClassName());
		click(channels, R.id.manageForumsAddBtnLayout);
		// The web screen posts a title for the new community; the page's message finishes the
		// screen, and the toast then names the channel created.
		submitWebForm(open(WebAddTalvovanOrgCommunityActivity.class, next(channels)), "title=%D0%A8%D0%B0%D1%85%D0%BC%D0%B0%D1%82%D1%8B");
		assertEquals("Создано: Шахматы", ShadowToast.getTextOfLatestToast());
		// Checked on the server under the second account's session.
		assertTrue(get("/forums").contains("Шахматы"));
		// the new channel shows at once on the channels tab and on the manage screen, whose options lead there still
		Harness.waitFor("on the channels tab", () -> rows(main.findViewById(R.id.forumsListView)).contains("Шахматы"));
		type(channels, R.id.manageForumsSearchText, "");
		ListView mine = channels.findViewById(R.id.manageForumsAvailableForumsListView);
		assertTrue(rows(mine), mine.isShown() && rows(mine).contains("Шахматы"));
		// The launcher's option still leads to the manage screen after a channel exists.
		option(main, "Добавить канал");
		assertEquals(ManageForumsActivity.class.getName(), next(main).getComponent().getClassName());
	}

	/** Job 20: the catalogue: departments with their staff, the presence filter, a search. */
	@Test
	public void usersCatalogueShowsGroupsFiltersAndSearches() throws Exception {
		UsersCatalogActivity catalogue = openCatalogue();
		ExpandableListView groups = catalogue.findViewById(R.id.usersCatalogAvailableUsersListView);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Three department groups; the header text carries the group's member count.
		assertEquals(3, adapter.getGroupCount());
		assertEquals("Отдел продаж (3)|", text(adapter.getGroupView(0, true, null, groups)));
		// The signed-in user's own row is marked as such and shows department and presence.
		assertEquals("Иван Петров (вы)|Отдел продаж, в сети|", text(adapter.getChildView(0, 0, false, null, groups)));
		((CheckBox) find(catalogue.findViewById(R.id.usersCatalogFiltersCBLayout), v -> v instanceof CheckBox && ((CheckBox) v).getText().equals("В сети"))).setChecked(true);
		// With the presence filter on, each count includes only users shown as online: the first
		// group drops from 3 to 2 and the second shows 0.
		assertEquals("Отдел продаж (2)|Бухгалтерия (0)|", text(adapter.getGroupView(0, true, null, groups)) + text(adapter.getGroupView(1, true, null, groups)));
		type(catalogue, R.id.usersCatalogSearchText, "смир");
		click(catalogue, R.id.usersCatalogBtnSearch);
		ListView found = catalogue.findViewById(R.id.usersCatalogCurrentSearchListView);
		Harness.waitFor("found", () -> found.isShown() && found.getAdapter().getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Мария Смирнова|Отдел продаж, в сети|", text(row));
		// The row's menu puts the user in the contacts; a tap on the name opens the user.
		row.findViewById(R.id.ContactsUserMenuImgBtn).performClick();
		// The row's menu button opens a dialog that holds the add-to-contacts OK button.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogBtnOk));
		row.findViewById(R.id.ContactsUserName).performClick();
		assertEquals(OtherUserActivity.class.getName(), next(catalogue).getComponent().getClassName());
	}

	/** Job 21: the settings' account row: e-mail check, form (consent, field errors), the account saved. */
	@Test
	public void registerUserFromTheSettings() throws Exception {
		// No sign-in here: registration from the settings runs without a session.
		ContactsMainMenuActivity main = launcher(0);
		option(main, "Настройки");
		ApplicationSettingsActivity settings = open(ApplicationSettingsActivity.class, next(main));
		click(settings, R.id.appSettingsAccountLayout);
		RegisterUserActivity reg = open(RegisterUserActivity.class, next(settings));
		type(reg, R.id.registrationEmailEditText, "dmitry.popov@example.ru");
		click(reg, R.id.registrationEmailNextBtn);
		// An address that is already registered opens the second-step panel instead of the form.
		Harness.waitFor("taken", () -> reg.findViewById(R.id.registrationEmailSecondStepLayout).isShown());
		String told = textOf(reg, R.id.registrationEmailSecondStepText);
		assertTrue(told, told.startsWith("Пользователь с таким E-mail уже зарегистрирован на площадке Вектор-онлайн"));
		// Continuing returns to the e-mail entry, where a different address is tried.
		click(reg, R.id.registrationEmailSecondStepBtnContinueRegistration);
		type(reg, R.id.registrationEmailEditText, "anna.belova@example.ru");
		click(reg, R.id.registrationEmailNextBtn);
		Harness.waitFor("form", () -> reg.findViewById(R.id.registrationScrollView).isShown());
		assertEquals("anna.belova@example.ru", textOf(reg, R.id.registrationEmailValue));
		// Submitting without the consent box is refused with a toast.
		click(reg, R.id.registrationBtn);
		assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
		type(reg, R.id.registrationPasswordlValue, "secret77");
		type(reg, R.id.registrationRepeatPasswordValue, "secret78");
		type(reg, R.id.registrationLastNameValue, "Белова");
		// With consent given but mismatched passwords and no first name, two field errors show;
		// the last name was typed, so its error stays hidden.
		click(reg, R.id.registrationBtn);
		TextView mismatch = reg.findViewById(R.id.registrationWrongPasswordRepeatText);
		Harness.waitFor("field errors", () -> mismatch.isShown());
		assertEquals("Пароли не совпадают|Укажите имя", mismatch.getText() + "|" + ((TextView) reg.findViewById(R.id.registrationWrongFirstNameText)).getText());
		assertFalse(reg.findViewById(R.id.registrationWrongLastNameText).isShown());
		assertTrue(reg.findViewById(R.id.registrationFirstNameValue).isShown());
		// The region, district and city lists fill one after another, each after the choice above
		// it.
		choose(reg, R.id.registrationRegionSpinner, "Московская область");
		choose(reg, R.id.registrationProvinceSpinner, "Одинцовский район");
		choose(reg, R.id.registrationCitySpinner, "Звенигород");
		type(reg, R.id.registrationRepeatPasswordValue, "secret77");
		type(reg, R.id.registrationFirstNameValue, "Анна");
		click(reg, R.id.registrationBtn);
		// A valid form finishes the screen with RESULT_OK and saves the login.
		Harness.waitFor("registered", () -> reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("anna.belova@example.ru", AccountUtils.getString("login", ""));
		// the app signs in with the saved account, and the launcher's contacts tab loads in that session
		Harness.waitFor("the app's sign-in", app.ui.Logger::isActive);
		assertEquals("Анна Белова", AccountUtils.getString("name", ""));
		ExpandableListView contacts = main.findViewById(R.id.contactsListView);
		Harness.waitFor("the new user's contact group", () -> contacts.getExpandableListAdapter().getGroupCount() == 1);
	}

	/** A sign-in the server refuses (wrong password) leaves the app without a session, logged. */
	@Test
	public void refusedSignInLeavesNoSession() throws Exception {
		// Saving an account whose password the server refuses starts a sign-in attempt that the
		// app logs under the tag LOGGER.
		AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), true, "ivan.petrov@example.ru", "password2", 0, "", "");
		Harness.waitFor("the refusal", () -> ShadowLog.getLogsForTag("LOGGER").stream().anyMatch(l -> l.msg.contains("refused")));
		// The refusal leaves Logger inactive.
		assertFalse(app.ui.Logger.isActive());
	}

	/** Job 21, the web form: the main menu's registration page; the app keeps the account it reports. */
	@Test
	public void registerUserOnTheWebForm() throws Exception {
		ContactsMainMenuActivity main = launcher(0);
		option(main, "Регистрация на сайте");
		WebRegisterUserActivity web = open(WebRegisterUserActivity.class, next(main));
		// The posted fields carry an e-mail, a repeated password and a name; the app keeps the
		// login and password the page reports.
		submitWebForm(web, "reg%5Bemail%5D=oleg%40example.ru&reg%5Bpassword%5D=secret88&reg%5Bpassword2%5D=secret88&reg%5Bname%5D=Oleg&reg%5Bfamilia%5D=Lee");
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("oleg@example.ru/secret88", AccountUtils.getString("login", "") + "/" + AccountUtils.getString("password", ""));
	}

	/** Job 22: the main menu's company registration: refused without a session; place chain, form and logo reach the server. */
	@Test
	public void registerCompanyWithPlaceAndLogo() throws Exception {
		ContactsMainMenuActivity main = launcher(0);
		option(main, "Регистрация организации");
		RegisterCompanyActivity reg = open(RegisterCompanyActivity.class, next(main));
		type(reg, R.id.talvovanRegisterCompanyNameEditText, "ООО «Берёзка»");
		// Submitting before any sign-in is refused with an authorization-error toast.
		click(reg, R.id.talvovanRegisterCompanyOkText);
		Harness.waitFor("refused", () -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
		// The same screen submits after a sign-in, without being reopened.
		Harness.signIn(server);
		choose(reg, R.id.talvovanRegisterCompanyRegionSpinner, "Новосибирская область");
		choose(reg, R.id.talvovanRegisterCompanyProvinceSpinner, "Новосибирский район");
		choose(reg, R.id.talvovanRegisterCompanyCitySpinner, "Бердск");
		choose(reg, R.id.talvovanRegisterCompanyTypeSpinner, "Адвокат");
		type(reg, R.id.talvovanRegisterCompanyInnEditText, "5401234567");
		click(reg, R.id.talvovanRegisterCompanyLogoLoadText);
		// The logo button opens a popup whose content is a ListView of MenuItems; the gallery
		// entry is matched by its item id.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Granted before the click, so the screen starts the picker instead of asking for the
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_gallery_attach) {
				menu.performItemClick(null, i, i);
			}
		}
		// A 20 by 20 PNG in the cache directory stands as the picked image.
		File logo = new File(reg.getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(logo)) {
			android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// next(reg) is the picker intent started by the gallery entry; delivering RESULT_OK with
		// the file's Uri makes the screen show the logo preview.
		shadowOf(reg).receiveResult(next(reg), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(logo)));
		assertTrue(reg.findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout).isShown());
		click(reg, R.id.talvovanRegisterCompanyOkText);
		// Polls the server until the new company appears under type 1 and id 3.
		Harness.waitFor("company", () -> get("/element?type=1&id=3").contains("ООО «Берёзка»"));
		String company = get("/element?type=1&id=3");
		// The saved record must carry the uploaded logo's path, the INN that was typed, and the
		// place ids for the chosen region, district and city.
		assertTrue(company, company.contains("/files/1/avatar.png") && company.contains("\"inn\":\"5401234567\""));
		assertTrue(company, company.contains("\"country_id\":\"2\",\"region_id\":\"54\",\"region_part_id\":\"541\",\"city_id\":\"5412\""));
		// The screen finishes only after the server accepted the company.
		Harness.waitFor("registered", () -> reg.isFinishing());
		assertEquals("Организация зарегистрирована", ShadowToast.getTextOfLatestToast());
	}

	/** Job 23: the channels tab's menu: type, form (refused without a name), the done panel, the channel. */
	@Test
	public void createCommunityFromTheChannelsTab() throws Exception {
		Harness.signIn(server);
		ContactsMainMenuActivity main = launcher(1);
		option(main, "Новое сообщество");
		CreateTalvovanCommunityActivity create = open(CreateTalvovanCommunityActivity.class, next(main));
		// A community type is picked first, so the only missing field is the name.
		click(create, R.id.talvovanCreateCommnunityNewTypeText);
		click(create, R.id.talvovanCreateCommunityOkText);
		Harness.waitFor("refused", () -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
		type(create, R.id.talvovanCreateCommunityNameEditText, "Книжный клуб");
		click(create, R.id.talvovanCreateCommunityOkText);
		// A successful create shows the done panel with the new channel's link.
		View done = create.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
		Harness.waitFor("done", () -> done.isShown());
		assertTrue(text(done), text(done).contains("channels.example/100031"));
		// The new community is read back from the server under type 4 and id 4.
		assertTrue(get("/element?type=4&id=4").contains("\"name\":\"Книжный клуб\""));
		Harness.waitFor("on the channels tab", () -> rows(main.findViewById(R.id.forumsListView)).contains("Книжный клуб"));
		click(create, R.id.bizonbizonCreateCommunityDoneBtnEnd);
		// The done panel's end button opens the new community's element screen.
		assertEquals(OneElementActivity.class.getName(), next(create).getComponent().getClassName());
	}

	/** Job 24: the done panel's rename: refused names show on the button; a good one is kept and returned. */
	@Test
	public void renameCommunity() throws Exception {
		Harness.signIn(server);
		// Started directly with its extras, without going through the done panel.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeTalvovanCommunityNameActivity.class);
		intent.putExtra("community_initial_name", "100020");
		intent.putExtra("community_id", 1);
		ChangeTalvovanCommunityNameActivity rename = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, intent).setup().get();
		TextView button = rename.findViewById(R.id.talvovanChangeCommunityNameBtnChange);
		// Each pair holds a refused name and the text the button must show afterwards; each name
		// is refused for a different reason.
		String[][] refused = { { "admin", "Уникальное имя недоступно" }, { "sales", "Уникальное имя слишком короткое" }, { "kuznetsov", "Уникальное имя уже занято" } };
		for (String[] c : refused) {
			type(rename, R.id.talvovanChangeCommunityNameEditText, c[0]);
			button.performClick();
			// The expected text doubles as the wait's description.
			Harness.waitFor(c[1], () -> c[1].equals(button.getText().toString()));
		}
		type(rename, R.id.talvovanChangeCommunityNameEditText, "portal-news");
		button.performClick();
		Harness.waitFor("renamed", () -> "Имя сообщества успешно изменено!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(get("/element?type=4&id=1").contains("\"uniq_name\":\"portal-news\""));
		// Back returns the new name in the result intent.
		rename.onBackPressed();
		assertEquals("portal-news", shadowOf(rename).getResultIntent().getStringExtra("new_community_name"));
	}

	/** Job 25: invitations by e-mail, each row telling whether it went out; the invited user is told. */
	@Test
	public void inviteUsersToCommunity() throws Exception {
		Harness.signIn(server);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteUsersToTalvovanCommunityActivity.class);
		intent.putExtra("community_id_param", 3);
		InviteUsersToTalvovanCommunityActivity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
		// Each address is typed and then added as its own row before anything is sent.
		for (String who : new String[] { "elena.volkova@example.ru", "nobody@example.ru" }) {
			type(invite, R.id.talvovanInviteUsersUserInfo, who);
			click(invite, R.id.talvovanInviteUsersBtnAdd);
		}
		click(invite, R.id.talvovanInviteUsersBtnSend);
		View list = invite.findViewById(R.id.talvovanInviteUsersListView);
		// Waits for the negative status; the final check then expects both rows.
		Harness.waitFor("statuses", () -> text(list).contains("не отправлено"));
		// Rows keep the order in which they were added, each followed by its status.
		assertEquals("elena.volkova@example.ru|отправлено|nobody@example.ru|не отправлено|", text(list));
	}

	// ------------------------------------------------------------------ rules and error paths

	/** The catalogue's text searched at once, a type filter, no hits, marks found on the device. */
	@Test
	public void globalSearchFiltersAndMarks() throws Exception {
		Harness.signIn(server);
		// A mark is stored on the device before the search screen opens, so the marks page has
		// something to find.
		favorites.FavoriteStore.createMark(contacts.ElementFactory.getElement(2, 2), "Купить цветы к пятнице", 0, 0, null, null, false, null, null, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
		intent.putExtra("global_search_type", 0);
		intent.putExtra("global_search_string", "петров");
		// Started with a search type and string, the screen runs that search at once, without a
		// click.
		GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
		View page = page(search, 0);
		ListView results = page.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
		Harness.waitFor("the catalogue's text", () -> results.isShown() && results.getAdapter().getCount() == 1);
		assertEquals("Иван Петров|Отдел продаж, ООО «Ромашка»|", row(results, 0));
		CheckBox companies = page.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
		assertEquals("Организации", companies.getText().toString());
		// The second checkbox limits the search to organisations.
		companies.setChecked(true);
		search(page, "ов");
		Harness.waitFor("organisations", () -> results.getAdapter().getCount() == 2);
		// Only the first text of each row, the organisation's name, is compared.
		assertEquals("ООО «Ромашка»|АО «Вектор»|", row(results, 0).split("\\|")[0] + "|" + row(results, 1).split("\\|")[0] + "|");
		search(page, "жжж");
		// A query with no hits shows a toast and leaves the previous two results in place.
		Harness.waitFor("no hits", () -> "Нет данных".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, results.getAdapter().getCount());
		// Page 3 searches the marks stored on the device.
		ListView marks = search(page(search, 3), "цвет");
		Harness.waitFor("marks", () -> marks.isShown() && marks.getAdapter().getCount() == 1);
		assertTrue(text(marks.getAdapter().getView(0, null, marks)).contains("Купить цветы к пятнице"));
		// renamed from its menu: the row shows the new text once saved
		Harness.waitFor("row shown", () -> marks.getChildCount() == 1);
		marks.getChildAt(0).findViewById(R.id.oneMarkMenuBtn).performClick();
		View rename = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Переименовать"));
		// Climbs from the caption to the nearest ancestor with a click listener, the view that
		// reacts to the menu entry.
		while (!rename.hasOnClickListeners()) {
			rename = (View) rename.getParent();
		}
		rename.performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) find(dialog.getWindow().getDecorView(), v -> v instanceof android.widget.EditText)).setText("Купить цветы к субботе");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper, so the row shows the saved text before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text(marks.getChildAt(0)).contains("Купить цветы к субботе"));
	}
}
