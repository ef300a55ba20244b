/*
 * Exercises the notes, file-storage, web-page, chart and download screens end to end under
 * Robolectric, against a local portal server started and signed into before each test. Each test
 * starts from the launcher, reaches a screen through its options menu, intents or listeners, and
 * checks both the views and the server's or disk's state. Storage tests also start a real WebDAV
 * server process over a temp folder and append its address to the app's INI. The helpers share one
 * pattern: act on a view, then wait for a condition that the app's background work makes true.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import android.webkit.*;

import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;

import app.about.DateFormatter;
import app.about.DownloadedFilesController;
import app.ui.AppState;
import app.ui.ConfigReader;
import app.ui.Logger;
import app.ui.PermissionHelper;

import ru.talvovan.app_288000036641.utils.OwnWebView;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class NotesWebFilesTest {

	/**
	 * The portal server for the current test; started fresh in setUp and stopped in tearDown.
	 */
	private PortalServer server;

	/**
	 * Order matters: the server must be up before signing in, and the FileProvider cache must be
	 * emptied before any test builds a content URI.
	 */
	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		Harness.signIn(server);
		// FileProvider keeps the first test's files folder in a static cache
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The static map is read with a null receiver. Clearing it forces the provider to resolve
		// its roots again against this test's application folders.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Stops the portal server every time, and the WebDAV process only when the test called
	 * startDav. waitFor blocks until that process has exited.
	 */
	@After
	public void tearDown() throws Exception {
		server.stop();
		if (dav != null) {
			dav.destroy();
			dav.waitFor();
		}
	}

	/**
	 * Null unless startDav ran in this test, which is how tearDown knows whether there is a
	 * process to kill.
	 */
	private Process dav;
	/**
	 * The folder of user 2 on disk; tests check copies, moves and uploads by reading files here
	 * directly rather than through the app.
	 */
	private File davRoot;

	/** Starts Debian's lighttpd (mod_webdav, login ivan/secret) over users/2/{report.txt, docs/} as the INI's "webdav". */
	private void startDav() throws Exception {
		// Layout: dir/root is the served document root, while the user file, config and log sit
		// beside it so they are not served.
		File dir = Files.createTempDirectory("dav").toFile();
		davRoot = new File(dir, "root/users/2"); // the files of user 2
		new File(davRoot, "docs").mkdirs();
		write(new File(davRoot, "report.txt"), "отчёт");
		write(new File(dir, "users.txt"), "ivan:secret\n");
		int port;
		// Binding to port 0 lets the OS choose a free port; the socket is closed before the server
		// process binds that same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Written with single quotes to avoid escaping in Java, then turned into double quotes on
		// write. The last empty element gives the file a final newline.
		String conf = String.join("\n", "server.document-root = '" + dir + "/root'", "server.bind = '127.0.0.1'", "server.port = " + port,
				"server.modules = ('mod_webdav', 'mod_auth', 'mod_authn_file')", "webdav.activate = 'enable'", "webdav.is-readonly = 'disable'",
				"auth.backend = 'plain'", "auth.backend.plain.userfile = '" + dir + "/users.txt'",
				"auth.require = ('/' => ('method' => 'basic', 'realm' => 'files', 'require' => 'valid-user'))", "");
		write(new File(dir, "lighttpd.conf"), conf.replace('\'', '"'));
		// -D keeps the server in the foreground so the Process handle tracks it; its output and
		// errors go to dir/log.
		dav = new ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", dir + "/lighttpd.conf").redirectErrorStream(true)
				.redirectOutput(new File(dir, "log")).start();
		// Polls every 50 ms for up to 10 seconds, failing at once if the process has died rather
		// than waiting out the deadline.
		for (long end = System.currentTimeMillis() + 10000; !canConnect(port); Thread.sleep(50)) {
			assertTrue("lighttpd did not start", System.currentTimeMillis() < end && dav.isAlive());
		}
		// Opened in append mode so the INI's existing entries stay; ConfigReader.load then
		// re-reads the file so the new webdav address takes effect.
		try (FileWriter ini = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), ConfigReader.FILE_NAME), true)) {
			ini.write("webdav=http://127.0.0.1:" + port + "\n");
		}
		ConfigReader.load();
	}

	/**
	 * True once something accepts a TCP connection on the port; the probe socket is closed
	 * straight away.
	 */
	private static boolean canConnect(int port) {
		try (Socket probe = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Chooses the option with this caption in the screen's options menu. */
	private static void chooseOption(Activity activity, String caption) {
		// A fresh menu is built on each call. Titles must match exactly, and only the first match
		// is selected.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (caption.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no option " + caption);
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so each started screen can be
	 * taken only once. setup() runs the screen through create, start and resume.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ContactsMainMenuActivity launcher() {
		return Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
	}

	/** The text of a TextView of a screen or a view. */
	private static String text(Object in, int id) {
		// Works on both screens and views, such as a list row; the view found must be a TextView
		// or the cast fails.
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The texts of a layout's children, or of a list's rows (their first line), each ended by "|". */
	private static String texts(ViewGroup group) {
		if (group instanceof ListView) {
			shadowOf((ListView) group).populateItems();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			sb.append(v instanceof TextView ? ((TextView) v).getText() : text(v, android.R.id.text1)).append('|');
		}
		return sb.toString();
	}

	/** The stand-in's note (GET /notes as the signed-in user). */
	private JSONObject serverNote(int index) {
		// The user id is fixed at 1. The \A delimiter makes next() return the whole body. Failures
		// become AssertionError so this can run inside waitFor lambdas without throws clauses.
		try (Scanner in = new Scanner(new URL(server.getBaseUrl() + "/notes?user_id=1&session_id=" + Logger.getTokenValue()).openStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("notes").getJSONObject(index);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher's "Заметки", then a desktop tab, its notes once the server's are in. */
	private NotesActivity openNotes(int desktop) throws Exception {
		// The four tabs are waited for because the desktops come from the server; tapping one
		// before then would hit a missing child.
		ContactsMainMenuActivity main = launcher();
		chooseOption(main, "Заметки");
		NotesActivity notes = next(main, NotesActivity.class);
		LinearLayout tabs = notes.findViewById(R.id.noteDesktopsTabsLayout);
		Harness.waitFor("the desktops", () -> tabs.getChildCount() == 4);
		tabs.getChildAt(desktop).performClick();
		return notes;
	}

	private static void tapRow(ListView list, int position) {
		// Rows are populated first so getChildAt returns a real row; the position is also passed
		// as the row id.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The note "План на неделю", opened from its desktop. */
	private ActivityController<OneNoteActivity> openPlan() throws Exception {
		// Row 0 of a desktop is the new-note entry, so the plan is row 1 of desktop 1. The
		// controller is returned so tests can pause the screen to save edits.
		NotesActivity notes = openNotes(1);
		tapRow(notes.findViewById(R.id.notesDesktopListView), 1);
		return Robolectric.buildActivity(OneNoteActivity.class, shadowOf(notes).getNextStartedActivity()).setup();
	}

	@Test
	public void notesByDesktopOpenANoteOrItsLink() throws Exception {
		// The tab counts add up: 4 notes in all, split 1, 1 and 2 over the three named desktops.
		NotesActivity notes = openNotes(0);
		LinearLayout tabs = notes.findViewById(R.id.noteDesktopsTabsLayout);
		assertEquals("Все заметки (4)|Работа (1)|Личное (1)|Ссылки (2)|", texts(tabs));
		ListView list = notes.findViewById(R.id.notesDesktopListView);
		tabs.getChildAt(1).performClick();
		assertEquals("+ Новая заметка|План на неделю|", texts(list));
		tapRow(list, 1);
		assertEquals("Отчёт, встреча с клиентом, счёт.", text(next(notes, OneNoteActivity.class), R.id.oneNoteViewText));
		tabs.getChildAt(3).performClick();
		for (int d = 0; d < 4; d++) { // only the current desktop's tab is bold
			assertEquals("tab " + d, d == 3 ? Typeface.BOLD : Typeface.NORMAL, ((TextView) tabs.getChildAt(d)).getTypeface().getStyle());
		}
		tapRow(list, 1);
		// A link note opens no note screen; it starts an intent whose data is the note's address.
		assertEquals("https://portal.example/news", shadowOf(notes).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNewNoteInADesktopAndAFormatTheAppCannotShow() throws Exception {
		// On the links desktop, row 2 holds an HTML note. It must only show a toast and start
		// nothing, so the later intent check sees the new note's start alone.
		NotesActivity notes = openNotes(3);
		ListView list = notes.findViewById(R.id.notesDesktopListView);
		tapRow(list, 2);
		assertEquals("Формат HTML не поддерживается", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(notes).getNextStartedActivity());
		// Row 0 creates a note on the server. With the four existing notes at indexes 0 to 3, the
		// new one is index 4, and the links tab count goes from 2 to 3.
		tapRow(list, 0);
		Harness.waitFor("the new note", () -> shadowOf(notes).peekNextStartedActivity() != null);
		assertEquals("Ссылки", serverNote(4).getString("tab"));
		assertEquals(serverNote(4).getInt("id"), shadowOf(notes).getNextStartedActivity().getIntExtra("note_id", -1));
		assertTrue(texts(notes.findViewById(R.id.noteDesktopsTabsLayout)).contains("|Ссылки (3)|"));
	}

	@Test
	public void viewAndEditANoteItsFlagAndReminder() throws Exception {
		// Spinner positions map to server values: flag position 2 is stored as flag 2. Alarm
		// position 3 sets a reminder one hour ahead, checked to within 60 seconds.
		ActivityController<OneNoteActivity> c = openPlan();
		OneNoteActivity one = c.get();
		assertEquals("План на неделю", String.valueOf(one.getTitle()));
		((Spinner) one.findViewById(R.id.activityOneNoteFlagSpinner)).setSelection(2);
		Harness.waitFor("the flag", () -> serverNote(0).optInt("flag") == 2);
		assertEquals(DateFormatter.flagName(2), text(one, R.id.oneNoteActivityFlagText));
		((Spinner) one.findViewById(R.id.activityOneNoteAlarmSpinner)).setSelection(3);
		// Server reminder times are in seconds, so the current milliseconds are divided by 1000
		// before adding 3600.
		long hour = System.currentTimeMillis() / 1000 + 3600;
		Harness.waitFor("the reminder", () -> Math.abs(serverNote(0).optLong("reminder") - hour) < 60);
		assertTrue(text(one, R.id.oneNoteActivityReminderText).startsWith("Напоминание "));
		// when it rings the note opens
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
				.getNextScheduledAlarm();
		assertTrue(Math.abs(alarm.getTriggerAtMs() / 1000 - hour) < 60);
		// Firing the alarm's PendingIntent and idling the main looper lets the app start the note
		// screen from the application context.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		OneNoteActivity rings = Robolectric.buildActivity(OneNoteActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		Harness.waitFor("the note", () -> "План на неделю".equals(String.valueOf(rings.getTitle())));
		((TextView) one.findViewById(R.id.oneNoteViewText)).setText("Отчёт отправлен.");
		// Pausing is what saves the edited text; the server's copy changes only after this.
		c.pause();
		Harness.waitFor("the text", () -> serverNote(0).optString("text").equals("Отчёт отправлен."));
	}

	@Test
	public void aNotesChangeHistory() throws Exception {
		// The text is saved first so the history has an earlier version to list. Its row starts
		// collapsed and expands on the drop button.
		ActivityController<OneNoteActivity> c = openPlan();
		((TextView) c.get().findViewById(R.id.oneNoteViewText)).setText("Отчёт готов.");
		c.pause();
		Harness.waitFor("the text", () -> serverNote(0).optString("text").equals("Отчёт готов."));
		chooseOption(c.get(), "История изменений");
		NoteArchiveActivity archive = next(c.get(), NoteArchiveActivity.class);
		ListView list = archive.findViewById(R.id.noteArchiveListView);
		Harness.waitFor("the earlier version", () -> list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("Текст: Отчёт, встреча с клиентом, счёт.", text(row, R.id.noteArchiveItemText));
		assertEquals(View.GONE, row.findViewById(R.id.noteArchiveItemContentLayout).getVisibility());
		row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.noteArchiveItemContentLayout).getVisibility());
	}

	/** Signs in to the storage in the login dialog the 401 brought up. */
	private static void enterLogin(String login, String password) throws Exception {
		// The dialog is the latest one shown. An empty login presses Cancel, which is how tests
		// refuse to sign in.
		Harness.waitFor("the login", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText(login);
		((TextView) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
		dialog.findViewById(login.length() > 0 ? R.id.webdavEnterCredentialsBtnOk : R.id.webdavEnterCredentialsBtnCancel).performClick();
	}

	/** Long-taps a row and chooses an entry of its popup menu. */
	private static void rowMenu(ListView list, int position, String entry) {
		// The long-click listener is called directly with the populated row, then the popup it
		// opened is searched by entry title.
		shadowOf(list).populateItems();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		choosePopup(entry);
	}

	private static void choosePopup(String entry) {
		// Uses the most recently created popup, so it must be called right after the action that
		// opens it.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			if (entry.equals(String.valueOf(popup.getMenu().getItem(i).getTitle()))) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
				return;
			}
		}
		fail("no entry " + entry);
	}

	@Test
	public void aUsersPublicFilesFoldersAndCopy() throws Exception {
		// The files page lists folders first in brackets. Copy marks report.txt, the test enters
		// docs, and the second button of the copy bar pastes there while the source stays.
		startDav();
		ContactsMainMenuActivity main = launcher();
		BaseActivity.openFiles(main, 2, 2, 3, null, null);
		OtherUserActivity user = next(main, OtherUserActivity.class);
		enterLogin("ivan", "secret");
		View page = user.tabs.currentFragment().getView(); // the files page
		ListView list = page.findViewById(R.id.webdavPublicFilesListView);
		Harness.waitFor("the folder", () -> list.getAdapter().getCount() == 2);
		assertEquals("Файлы \"Мария Смирнова\"", text(page, R.id.webdavPublicFilesCurrentTabCaptionText));
		assertEquals("[docs]|report.txt|", texts(list));

		rowMenu(list, 1, "Копировать");
		tapRow(list, 0);
		Harness.waitFor("docs", () -> page.findViewById(R.id.webdavPublicFilesNoItemsCaptionText).isShown());
		assertEquals("Папка пуста", text(page, R.id.webdavPublicFilesNoItemsCaptionText));
		((LinearLayout) page.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout)).getChildAt(1).performClick();
		Harness.waitFor("the copy", () -> list.getAdapter().getCount() == 1);
		assertEquals("отчёт", read(new File(davRoot, "docs/report.txt")));
		assertTrue(new File(davRoot, "report.txt").exists());

		// After going back up, tapping the file downloads it into the download folder and then
		// opens it with a view intent.
		page.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
		Harness.waitFor("back up", () -> list.getAdapter().getCount() == 2);
		tapRow(list, 1);
		File downloaded = new File(DownloadedFilesController.getDownloadFolder(), "report.txt");
		Harness.waitFor("the download", () -> downloaded.exists());
		assertEquals("отчёт", read(downloaded));
		assertEquals(Intent.ACTION_VIEW, shadowOf(user).getNextStartedActivity().getAction()); // shown

		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "план.txt");
		write(picked, "план");
		page.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
		choosePopup("Загрузить файл");
		// The file picker is answered by hand: the started-for-result intent gets back RESULT_OK
		// with the picked file's URI, which the app uploads to the current folder.
		shadowOf(user).receiveResult(shadowOf(user).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Harness.waitFor("the upload", () -> new File(davRoot, "план.txt").exists() && list.getAdapter().getCount() == 3);
	}

	@Test
	public void publicFilesLoginRefusedMoveOverAFileAndUpload() throws Exception {
		startDav();
		// Pre-filling docs/report.txt means the later move lands on a taken name, which brings up
		// the confirmation dialog.
		write(new File(davRoot, "docs/report.txt"), "старый");
		ContactsMainMenuActivity main = launcher();
		PermissionHelper.openWebdavFile("/users/2", AppState.getSession(), main.getWindow().getDecorView(), 0, 0, true);
		WebDavPublicFilesActivity files = next(main, WebDavPublicFilesActivity.class);
		// Cancelling the login shows the refusal caption. Changing the account from the menu asks
		// again, and the right login then loads the folder.
		enterLogin("", "");
		Harness.waitFor("the refusal", () -> files.findViewById(R.id.webdavPublicFilesNoFilesCaptionText).isShown());
		assertEquals("Нужны логин и пароль сервера файлов", text(files, R.id.webdavPublicFilesNoFilesCaptionText));
		files.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
		choosePopup("Сменить учетную запись");
		enterLogin("ivan", "secret");
		ListView list = files.findViewById(R.id.webdavPublicFilesListView);
		Harness.waitFor("the folder", () -> list.getAdapter().getCount() == 2);

		rowMenu(list, 1, "Переместить");
		tapRow(list, 0);
		Harness.waitFor("docs", () -> list.getAdapter().getCount() == 1);
		((LinearLayout) files.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout)).getChildAt(1).performClick();
		Harness.waitFor("the name taken", () -> ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationDoAnywayText) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationDoAnywayText).performClick();
		// Confirming "do anyway" overwrites the target: the source is gone and docs holds the
		// moved text, not the pre-filled one.
		Harness.waitFor("the move", () -> !new File(davRoot, "report.txt").exists());
		assertEquals("отчёт", read(new File(davRoot, "docs/report.txt")));

		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "план.txt");
		write(picked, "план");
		files.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
		choosePopup("Загрузить файл");
		shadowOf(files).receiveResult(shadowOf(files).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Harness.waitFor("the upload", () -> new File(davRoot, "docs/план.txt").exists() && list.getAdapter().getCount() == 2);
		// The upload into docs lists after report.txt, giving two rows.
		assertEquals("report.txt|план.txt|", texts(list));
	}

	@Test
	public void aWebAppPageWithTheTokenTitleAndBack() throws Exception {
		ContactsMainMenuActivity main = launcher();
		((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).setCurrentItem(3, false);
		Harness.waitFor("the services", () -> main.findViewById(R.id.servicesView) != null && ((ListView) main.findViewById(R.id.servicesView)).getCount() > 0);
		ListView services = main.findViewById(R.id.servicesView);
		shadowOf(services).populateItems();
		services.getChildAt(0).findViewById(R.id.serviceItemMainLayout).performClick(); // "Календарь"
		WebAppUrlActivity web = next(main, WebAppUrlActivity.class);
		OwnWebView view = web.findViewById(R.id.webAppUrlWebView);
		String app = server.getBaseUrl() + "/apps/1", token = "auth_token=" + Logger.getTokenValue();
		assertEquals(app + "?" + token, shadowOf(view).getLastLoadedUrl());
		assertEquals("Календарь", text(web, R.id.AppBarUserName));
		Object page = shadowOf(view).getJavascriptInterface("TalvovanApp"); // the page asks to sign in
		Method post = page.getClass().getMethod("postMessage", String.class);
		post.setAccessible(true);
		// The page's JavaScript bridge is called by reflection as a page would. An auth action
		// reloads its origin with the token appended.
		post.invoke(page, "{\"action\": \"auth\", \"origin\": \"" + app + "/week\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app + "/week?" + token, shadowOf(view).getLastLoadedUrl());
		// Two history entries let the first back press go back in the view without finishing; with
		// one page left, the second press finishes the screen.
		shadowOf(view).pushEntryToHistory(app); // the engine's history of the two pages
		shadowOf(view).pushEntryToHistory(app + "/week");
		web.onBackPressed();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}

	/** A tap on a link of the page: true when the view did not open it itself. */
	private static boolean tapLink(OwnWebView view, String url) {
		// Asks the view's client as the engine would for a link tap; the result is whether the
		// client handled the load itself.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
	}

	/** The web engine's request of a page (the main frame). */
	private static WebResourceRequest request(String url) {
		// A main-frame GET with a user gesture and no headers, enough for the clients' loading and
		// error handlers.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
		};
	}

	@Test
	public void theChartsListAndOneChart() throws Exception {
		ContactsMainMenuActivity main = launcher();
		chooseOption(main, "Графики");
		ChartsListActivity charts = next(main, ChartsListActivity.class);
		OwnWebView view = charts.findViewById(R.id.activityChartsListWebView);
		String list = server.getBaseUrl() + "/charts", token = "auth_token=" + Logger.getTokenValue();
		// The chart list loads with an empty tag, date 0 and the token. A link under the list
		// address opens the chart screen, while a foreign link opens an outside viewer.
		assertEquals(list + "?tag=&date=0&" + token, shadowOf(view).getLastLoadedUrl());
		assertTrue(tapLink(view, list + "/1"));
		OneChartActivity chart = next(charts, OneChartActivity.class);
		assertEquals(list + "/1?" + token, shadowOf((OwnWebView) chart.findViewById(R.id.activityChartsListWebView)).getLastLoadedUrl());
		assertTrue(tapLink(view, "https://example.org/stats"));
		assertEquals("https://example.org/stats", shadowOf(charts).getNextStartedActivity().getDataString());
	}

	@Test
	public void downloadedFilesOpenAndDeleteAll() throws Exception {
		File folder = DownloadedFilesController.getDownloadFolder();
		// The PDF is 2048 zero bytes. The text file's modification time is set a minute ahead so
		// it lists first, giving the order checked below.
		Files.write(new File(folder, "счёт.pdf").toPath(), new byte[2048]);
		write(new File(folder, "отчёт.txt"), "отчёт");
		new File(folder, "отчёт.txt").setLastModified(System.currentTimeMillis() + 60000);
		ContactsMainMenuActivity main = launcher();
		chooseOption(main, "Загруженные файлы");
		WebDavDownloadedFilesActivity downloads = next(main, WebDavDownloadedFilesActivity.class);
		ListView list = downloads.findViewById(R.id.webdavDownloadedFilesListView);
		assertEquals("отчёт.txt|счёт.pdf|", texts(list));
		tapRow(list, 1);
		Intent open = shadowOf(downloads).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		// Opening goes through the app's FileProvider under the downloads path, with the file name
		// URI-encoded.
		assertEquals("content://ru.talvovan.app_288000036641.fileprovider/downloads/" + Uri.encode("счёт.pdf"), open.getDataString());

		downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption).performClick();
		// Clicking the dialog's view with id 2 must empty the folder on disk and swap the list for
		// the empty caption.
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		assertEquals(0, folder.listFiles().length);
		assertTrue(downloads.findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText).isShown());
		assertFalse(list.isShown());
	}

	@Test
	public void anAppPageThatFailsForeignLinksAndAFileThePageOffers() throws Exception {
		ContactsMainMenuActivity main = launcher();
		BaseActivity.openAppUrl(server.getBaseUrl() + "/apps/9", main);
		WebAppUrlActivity web = next(main, WebAppUrlActivity.class);
		assertEquals("Приложение", String.valueOf(web.getTitle()));
		OwnWebView view = web.findViewById(R.id.webAppUrlWebView);
		String start = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A host-lookup error on the start page shows the error layout with the error's
		// description.
		client.onReceivedError(view, request(start), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
		assertTrue(web.findViewById(R.id.webAppUrlWebErrorLayout).isShown());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", text(web, R.id.webAppUrlWebErrorText));
		// Loading a blank page first makes the retry observable: it must load the start URL again.
		view.loadUrl("about:blank");
		web.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
		assertEquals(start, shadowOf(view).getLastLoadedUrl());
		// Page start and finish hide the error layout. A foreign link then loads inside the view
		// without the token and starts no activity.
		client.onPageStarted(view, start, null);
		client.onPageFinished(view, start);
		assertFalse(web.findViewById(R.id.webAppUrlWebErrorLayout).isShown());
		assertTrue(tapLink(view, "https://example.org/help"));
		assertEquals("in the app, without the token", "https://example.org/help", shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(web).getNextStartedActivity());

		// The download listener saves the file under the name from the Content-Disposition header,
		// shows a caption, and tapping that caption opens the downloaded-files screen.
		shadowOf(view).getDownloadListener().onDownloadStart(server.getBaseUrl() + "/avatar/2/2.png", "", "attachment; filename=\"photo.png\"", "image/png", 0);
		Harness.waitFor("the page's file", () -> text(web, R.id.webAppUrlGoToDownloadsText).startsWith("Загружен «photo.png»"));
		assertTrue(new File(DownloadedFilesController.getDownloadFolder(), "photo.png").length() > 0);
		web.findViewById(R.id.webAppUrlGoToDownloadsLayout).performClick();
		assertEquals(WebDavDownloadedFilesActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}
}
