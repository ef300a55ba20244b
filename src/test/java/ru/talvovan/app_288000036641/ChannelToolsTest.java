/*
 * Robolectric tests that drive the app's real screens against a stub portal server: each test
 * signs in, works the views (clicks, typed text, dialogs, popup menus), waits for loads with
 * Harness.waitFor and then checks both what the screen shows and what the server now holds through
 * call(). setUp starts a new server before every test and tearDown stops it, so no test sees
 * another's data. find, withText and waitForText search the window's view tree, and openChannel,
 * messageMenu, openStartPageEditor and toast build the shared steps on them.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000036641.SettingsToolsTest.call;
import static ru.talvovan.app_288000036641.SettingsToolsTest.chooseOption;
import static ru.talvovan.app_288000036641.SettingsToolsTest.next;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.ui.ConfigReader;
import stubs.PortalServer;

/** A channel's feed and what it leads to, the start page editor, notifications and services. */
@RunWith(RobolectricTestRunner.class)
public class ChannelToolsTest {

	/**
	 * The stub server of the current test, replaced in setUp before each test.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Every test needs a running server before Harness.signIn, so it starts here rather than
		// in the tests.
		server = Harness.startServer();
	}

	@After
	public void tearDown() {
		// Runs even after a test has stopped the server itself, as
		// anEditWhileThePageFailedToLoadIsAskedAboutOnBack does to make the page load fail.
		server.stop();
	}

	/** The first view under root (in drawing order) that passes the test. */
	static View find(View root, Predicate<View> test) {
		// Depth-first, parent before children: a matching ViewGroup is returned before any
		// matching view inside it.
		if (test.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			// Children are tried in index order and the search returns the first hit, so of two
			// matching rows the upper one in the tree wins.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		// Callers that click the result directly, such as the colour tile lookup, fail with a
		// NullPointerException when nothing matches.
		return null;
	}

	static View withText(View root, String text) {
		// An exact match on the whole text, so a message row is only found with its full shown
		// text, for example "Запуск портала\nПортал открыт для всех." with subject and body joined
		// by a newline.
		return find(root, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
	}

	static View waitForText(BaseActivity a, String text) throws InterruptedException {
		// The decor view is taken once; the same root is measured again on every poll below.
		View root = a.getWindow().getDecorView();
		Harness.waitFor(text, () -> {
			// Each poll measures and lays out the whole tree at a fixed 1080x1920, because a
			// ListView creates its rows only during layout; without this, rows that arrive from
			// the server would never be in the tree to be found.
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			return withText(root, text) != null;
		});
		// The wait only stops polling, so the view is looked up once more to hand it back to the
		// caller.
		return withText(root, text);
	}

	/** The channel "Новости портала" (4:1) on its feed, as the channels list opens it. */
	private OneElementActivity openChannel() throws InterruptedException {
		// The main menu is set up first and serves as the Context for the forum intent below.
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		// Opens the channel's feed directly, as tapping it in the channels list would.
		OneElementActivity channel = Robolectric.buildActivity(OneElementActivity.class, BaseActivity.createForumIntent(main, 1, 4, false, "")).setup().get();
		// The feed counts as ready once the write-message action appears in the laid-out tree.
		waitForText(channel, "Написать сообщение");
		return channel;
	}

	/** Chooses an entry of the menu of the feed's message that starts with this text. */
	private static void messageMenu(OneElementActivity channel, String message, String entry) throws InterruptedException {
		// The text view of the message is found first; the loop then climbs until it reaches the
		// row holding the context-menu image, assuming the text sits inside such a row.
		View row = waitForText(channel, message);
		while (row.findViewById(R.id.msgContextMenuImg) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.msgContextMenuImg).performClick();
		// The click just above opened this popup, so the latest one Robolectric recorded is the
		// message's menu.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (entry.equals(String.valueOf(item.getTitle()))) {
				// Calls the popup's listener with the item, as a tap on that entry would, and
				// stops at the first title that matches.
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				return;
			}
		}
		// Reached only when no entry title equals the wanted text.
		fail("no entry " + entry);
	}

	private ActivityEditAdminStartpage openStartPageEditor() throws InterruptedException {
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).setCurrentItem(4, false);
		chooseOption(main, "Стартовая страница");
		// The editor activity that choice starts.
		ActivityEditAdminStartpage editor = next(main, ActivityEditAdminStartpage.class);
		EditText name = editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
		// The name field filled with the stub page's name marks the load as done; edits made
		// before it would be overwritten by the loaded values.
		Harness.waitFor("page loaded", () -> "Деловой портал".equals(name.getText().toString()));
		return editor;
	}

	/**
	 * Any toast ends the wait, including one from earlier in the test, so tests that had a toast
	 * before reset ShadowToast first, as channelPublishesMaterialAndOpensItsFeedAtIt does.
	 */
	private static String toast(String what) throws InterruptedException {
		Harness.waitFor(what, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startPageEditorSavesTheNameAndANewLinkAfterConfirmation() throws Exception {
		Harness.signIn(server);
		ActivityEditAdminStartpage editor = openStartPageEditor();
		((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Портал компании");
		// The button appends a link row; the new one is the last child of the links layout, and
		// its fields are found by their tags.
		editor.findViewById(R.id.activityEditAdminStartpageAddLinkBtnText).performClick();
		ViewGroup links = editor.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
		View row = links.getChildAt(links.getChildCount() - 1);
		((EditText) row.findViewWithTag("title")).setText("Задачи");
		((EditText) row.findViewWithTag("url")).setText("https://tasks.example/");
		((android.widget.Spinner) editor.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner)).setSelection(2);
		// With unsaved edits, back asks the save question instead of leaving.
		editor.onBackPressed();
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals("Сохранить изменения?", String.valueOf(((TextView) question.findViewById(R.id.globalDialogMsgText)).getText()));
		// The button clicked here leads to the save, as the toast and the finishing editor that
		// follow show.
		question.findViewById(2).performClick();
		assertEquals("Стартовая страница сохранена", toast("saved"));
		assertTrue(editor.isFinishing());
		// The server's stored page must hold both the new name and the new link.
		String page = call(server, "GET", "/portal/startpage", null);
		assertTrue(page, page.contains("\"page_name\":\"Портал компании\"") && page.contains("\"url\":\"https://tasks.example/\""));
		// The app starts on the page's tab while the user has chosen none of their own.
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		// Start tab spinner selection 2 from the editor becomes pager page 2 in a freshly built
		// main menu.
		assertEquals(2, ((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).getCurrentItem());
	}

	@Test
	public void anEditWhileThePageFailedToLoadIsAskedAboutOnBack() throws Exception {
		Harness.signIn(server);
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).setCurrentItem(4, false);
		server.stop(); // the editor's page does not come
		chooseOption(main, "Стартовая страница");
		ActivityEditAdminStartpage editor = next(main, ActivityEditAdminStartpage.class);
		// The edit is made only after the failure toast, so it comes after the failed load has
		// been handled and still counts as a change.
		Harness.waitFor("the failed load", () -> "Не удалось загрузить стартовую страницу".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Портал компании");
		editor.onBackPressed();
		// Even with no page loaded, an edited field keeps back from finishing at once.
		assertFalse("back left without asking", editor.isFinishing());
		assertEquals("Сохранить изменения?", String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText()));
		ShadowDialog.getLatestDialog().findViewById(-3).performClick(); // leaves without saving
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aRefusedSaveShowsTheErrorDialogWhoseLinkSendsTheReport() throws Exception {
		// Signs in with another account, whose save the stub server refuses.
		Harness.signIn(server, "maria.smirnova@example.ru", "password2");
		ActivityEditAdminStartpage editor = openStartPageEditor();
		((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditInfoEdit)).setText("Новый текст");
		editor.onBackPressed();
		// Confirms the save question, which starts the refused request.
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		// The error dialog joins the app's failure text and the server's reason after a colon.
		Harness.waitFor("error dialog", () -> String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText())
				.equals("Стартовая страница не сохранена: Действие запрещено"));
		Dialog error = ShadowDialog.getLatestDialog();
		TextView send = error.findViewById(R.id.globalDialogSendLogs);
		// The send-logs link is shown on this error dialog and stays shown after a sent report.
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		assertEquals("Отправка отчета завершена", toast("report sent"));
		assertEquals(View.VISIBLE, send.getVisibility());
		String reports = call(server, "GET", "/logs", null);
		// The stored report holds the dialog's title and message; the quotes appear escaped
		// because the report text is itself a string inside the server's JSON.
		assertTrue(reports, reports.contains("error_dlg:\\\"Стартовая страница\\\" -> \\\"Стартовая страница не сохранена: Действие запрещено\\\""));
		// The click on view 0 closes only the error dialog, leaving the editor open with its
		// unsaved edit.
		error.findViewById(0).performClick();
		assertFalse(error.isShowing());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void colourPickerTakesATileAndGivesTheStartPageItsFontColour() throws Exception {
		Harness.signIn(server);
		ActivityEditAdminStartpage editor = openStartPageEditor();
		TextView colour = editor.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
		// A page without a font colour set shows black in "#RRGGBB" form.
		assertEquals("#000000", colour.getText().toString());
		colour.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Each tile in the default colours layout carries its colour as a tag, which is how the
		// red tile is found.
		find(picker.findViewById(R.id.colorPickerDialogDefColorsLayout), v -> "#FF0000".equals(v.getTag())).performClick();
		// The picker's HTML field holds the hex digits without the leading '#'.
		assertEquals("FF0000", ((EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
		((EditText) picker.findViewById(R.id.colorPickerDialogGreenEdit)).setText("128");
		// Typing a component recomputes the HTML field: red 255, green 128, blue 0 give FF, 80 and
		// 00, so "FF0000" becomes "FF8000".
		assertEquals("FF8000", ((EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
		picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
		assertFalse(picker.isShowing());
		// OK writes the picked colour back to the editor with the '#' added.
		assertEquals("#FF8000", colour.getText().toString());
	}

	@Test
	public void colourPickerRefusesAComponentOutOfRangeAndCancelKeepsTheColour() throws Exception {
		Harness.signIn(server);
		ActivityEditAdminStartpage editor = openStartPageEditor();
		TextView colour = editor.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
		colour.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(R.id.colorPickerDialogRedEdit)).setText("300");
		// 300 lies outside 0..255, so a toast comes at once and the colour is left unchanged.
		assertEquals("Неправильное значение оттенка красного!", ShadowToast.getTextOfLatestToast());
		assertEquals("000000", ((EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
		((android.widget.SeekBar) picker.findViewById(R.id.colorPickerDialogBlueSeekBar)).setProgress(255);
		// Moving the seek bar writes its value into the matching text field.
		assertEquals("255", ((EditText) picker.findViewById(R.id.colorPickerDialogBlueEdit)).getText().toString());
		picker.findViewById(R.id.colorPickerDialogBtnCancel).performClick();
		// Cancel drops the blue change, leaving the editor's colour as it was.
		assertEquals("#000000", colour.getText().toString());
	}

	@Test
	public void notificationsBarOpensTheCategoriesAndAReadOneLeavesTheServer() throws Exception {
		Harness.signIn(server);
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		View bar = main.findViewById(R.id.contactlistTalvovanNotificationsLayout);
		// The bar is hidden until the notifications have loaded and some of them need showing.
		Harness.waitFor("notifications bar", () -> bar.getVisibility() == View.VISIBLE);
		assertEquals("Есть важные уведомления", String.valueOf(((TextView) main.findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText()));
		bar.performClick();
		TalvovanNotificationsActivity list = next(main, TalvovanNotificationsActivity.class);
		TabLayout tabs = list.findViewById(R.id.talvovanNotificationsTabLayout);
		// One tab per category; the third shows its unread count in brackets.
		Harness.waitFor("tabs", () -> tabs.getTabCount() == 3);
		assertEquals("Система (1)", String.valueOf(tabs.getTabAt(2).getText()));
		tabs.getTabAt(2).select();
		ViewPager2 pager = list.findViewById(R.id.talvovanNotificationsViewPager);
		assertEquals(2, pager.getCurrentItem());
		waitForText(list, "Пароль меняли более года назад.");
		// isShown limits the search to the page on screen, since the pager can keep other pages'
		// views in the tree with a button of the same text.
		find(pager, v -> v instanceof TextView && "Прочитано".equals(((TextView) v).getText().toString()) && v.isShown()).performClick();
		// Reading the only notification of a category removes its tab, leaving two of three.
		Harness.waitFor("read", () -> tabs.getTabCount() == 2);
		assertFalse(call(server, "GET", "/notifications", null).contains("Пароль меняли"));
		// The app's own count drops to the two notifications left on the server.
		assertEquals(2, BaseActivity.getTalvovanNotificationCount());
	}

	@Test
	public void newMessagesInAFeedChannelPostANotificationThatOpensIt() throws Exception {
		Harness.signIn(server);
		// Opens the app's config file in append mode so the feed_mode line is added to what is
		// there, then reloads it so ConfigReader sees the new value.
		try (java.io.FileWriter ini = new java.io.FileWriter(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), ConfigReader.FILE_NAME), true)) {
			ini.write("feed_mode=1\n");
		}
		ConfigReader.load();
		ActivityController<ContactsMainMenuActivity> main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
		((TabLayout) main.get().findViewById(R.id.contactsMainMenuTabs)).getTabAt(1).select();
		waitForText(main.get(), "Новости портала");
		// The resume is what the test expects to fill the unread counts; this first pass sets the
		// baseline of messages already there.
		main.pause().resume();
		Harness.waitFor("unread counts", () -> store.ApplicationStore.unreadCounts.size() > 0);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Messages that were already there post no notification.
		assertEquals(0, shadowOf(manager).size());
		// Silent hours around now, set in the settings: the notification comes without sound or vibration.
		chooseOption(main.get(), "Настройки");
		ApplicationSettingsActivity settings = next(main.get(), ApplicationSettingsActivity.class);
		settings.findViewById(R.id.appSettingSilentModeCheckBox).performClick();
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Silent hours are set as minutes of the day from now: start is now plus 1410 minutes,
		// that is 30 minutes ago one day on, and end is now plus 30; at 10:00, minute 600 gives
		// 2010 (hour 33 % 24 = 9, so 09:30) and 630 (10:30).
		int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
		for (int[] time : new int[][] { { R.id.appSettingsSilentModeStart, minute + 1410 }, { R.id.appSettingsSilentModeEnd, minute + 30 } }) {
			settings.findViewById(time[0]).performClick();
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(time[1] / 60 % 24, time[1] % 60);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Maria posts in "Новости портала"; the channels list, shown again, finds it unread.
		String token = ElementScreenTest.post(server.getBaseUrl() + "/local/login", "login=maria.smirnova@example.ru&password=password2").getString("token");
		// Posts a new material into the channel as that account, so it is unread for the signed-in
		// user.
		ElementScreenTest.post(server.getBaseUrl() + "/forum/material/add?user_id=2&session_id=" + token, "element_type=4&element_id=1&author=user&title="
				+ URLEncoder.encode("Обед", "UTF-8") + "&text=" + URLEncoder.encode("В 13:00", "UTF-8"));
		// The second resume refreshes the unread counts and finds the new message.
		main.pause().resume();
		Harness.waitFor("notification", () -> shadowOf(manager).size() == 1);
		Notification news = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Новости портала", shadowOf(news).getContentTitle());
		// Within silent hours the notification goes to a channel of low importance, which plays no
		// sound.
		assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(news.getChannelId()).getImportance());
		// The tap runs NotificationResponseActivity with the saved intent, which starts the
		// channel's feed.
		Intent tap = shadowOf(news.contentIntent).getSavedIntent();
		Robolectric.buildActivity(NotificationResponseActivity.class, tap).setup();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OneElementActivity.class.getName(), open.getComponent().getClassName());
		// On that channel's feed the same notification opens nothing more.
		Robolectric.buildActivity(OneElementActivity.class, open).setup();
		// With that feed already open, the same tap starts no further activity.
		Robolectric.buildActivity(NotificationResponseActivity.class, tap).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void messageMenuShowsTheChangeHistoryNewestFirst() throws Exception {
		Harness.signIn(server);
		// Saves a change to the channel's first message through the server, giving it a history of
		// two versions.
		call(server, "POST", "/forum/message/save?element_type=4&element_id=1&action=1&ser=1&num=1&subject="
				+ URLEncoder.encode("Запуск портала", "UTF-8") + "&text=" + URLEncoder.encode("Портал открыт для всех.", "UTF-8"), null);
		OneElementActivity channel = openChannel();
		// The row text is subject and body joined by a newline.
		messageMenu(channel, "Запуск портала\nПортал открыт для всех.", "История изменений");
		ForumOneMsgChangesActivity history = next(channel, ForumOneMsgChangesActivity.class);
		ListView changes = history.findViewById(R.id.forumMsgChangesListView);
		Harness.waitFor("changes", () -> changes.getAdapter().getCount() == 2);
		assertEquals("История изменений: Запуск портала", history.getScreenTitle());
		waitForText(history, "Портал открыт для всех.");
		// The first row of the list is the newest version; its second line is the text and its
		// first ends with a comma and the author's name.
		View newest = changes.getChildAt(0);
		assertEquals("Портал открыт для всех.", String.valueOf(((TextView) newest.findViewById(android.R.id.text2)).getText()));
		assertTrue(String.valueOf(((TextView) newest.findViewById(android.R.id.text1)).getText()).endsWith(", Иван Петров"));
	}

	@Test
	public void servicesTabAddsAServiceAfterConfirmation() throws Exception {
		// Signs in with a third account, whose services tab offers the add-service text.
		Harness.signIn(server, "alexey.kuznetsov@example.ru", "password3");
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).setCurrentItem(3, false);
		Harness.waitFor("services tab", () -> main.findViewById(R.id.servicesNoServicesAddServiceText) != null);
		// The add text is read and looked up again through waitForText so that the view returned
		// is laid out before it is clicked.
		waitForText(main, String.valueOf(((TextView) main.findViewById(R.id.servicesNoServicesAddServiceText)).getText())).performClick();
		AddApplicationActivity add = next(main, AddApplicationActivity.class);
		assertNotNull("the title in the bar", withText(add.getWindow().getDecorView(), "Добавить сервис"));
		ListView available = add.findViewById(R.id.addApplicationAvailableAppsListView);
		View poll = waitForText(add, "Опросы");
		int offered = available.getAdapter().getCount();
		// The text sits inside the row that holds the click listener, so the loop climbs to it.
		while (!poll.hasOnClickListeners()) {
			poll = (View) poll.getParent();
		}
		poll.performClick();
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		assertEquals("Сервис \"Опросы\" добавлен", toast("added"));
		// An added service leaves the list of available ones, so the count drops by one.
		assertEquals(offered - 1, available.getAdapter().getCount());
		assertTrue(call(server, "GET", "/services", null).contains("Опросы"));
	}

	@Test
	public void channelPublishesMaterialAndOpensItsFeedAtIt() throws Exception {
		Harness.signIn(server);
		OneElementActivity channel = openChannel();
		waitForText(channel, "Опубликовать материал").performClick();
		AddTalvovanMaterialActivity form = next(channel, AddTalvovanMaterialActivity.class);
		form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText).performClick();
		// Saving without a title is refused with a toast before anything is sent.
		assertEquals("Задайте заголовок", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Итоги квартала");
		((EditText) form.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Выручка <b>выросла</b>.");
		form.findViewById(R.id.activityAddTalvovanMaterialTypeArticle).performClick();
		form.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox).performClick();
		// The main photo button starts a picker; its result is faked below with a 20x20 PNG
		// written to the cache directory.
		form.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText).performClick();
		File photo = new File(form.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Clears the earlier title toast so that toast() waits for the publication's own.
		ShadowToast.reset();
		form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText).performClick();
		assertEquals("Материал опубликован", toast("published"));
		assertTrue(form.isFinishing());
		// After publishing, a feed opens whose intent carries the new material's ser and num, used
		// below to read it back.
		OneElementActivity feed = next(form, OneElementActivity.class);
		waitForText(feed, "Итоги квартала\nВыручка <b>выросла</b>.");
		// The material as the message editor reads it back: its kind, options and main photo apart from the attachments.
		String material = call(server, "GET", "/forum/message?element_type=4&element_id=1&ser=" + feed.getIntent().getIntExtra("forum_msg_ser_id", -1)
				+ "&num=" + feed.getIntent().getIntExtra("forum_msg_num_id", -1), null);
		// The stored material keeps the main photo as a link of its own, with an empty attachment
		// list, the article kind and comments closed.
		assertTrue(material, material.contains("\"attachments\":[],\"kind\":\"article\",\"subscribers_only\":false,\"close_comments\":true,\"main_photo\":\"http"));
	}

	@Test
	public void channelTakesANewMessageAndTheAuthorChangesIt() throws Exception {
		Harness.signIn(server);
		OneElementActivity channel = openChannel();
		waitForText(channel, "Написать сообщение").performClick();
		OneForumMessageActivity writer = next(channel, OneForumMessageActivity.class);
		assertEquals("Канал «Новости портала»", String.valueOf(((TextView) writer.findViewById(R.id.oneForumMessageCaption)).getText()));
		writer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
		// An empty text is refused with a toast and the writer stays open.
		assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
		((EditText) writer.findViewById(R.id.oneForumMessageText)).setText("Кто идёт на собрание?");
		writer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
		// The writer finishes once the server has taken the message.
		Harness.waitFor("sent", writer::isFinishing);
		// The channel is opened anew so its feed includes the sent message.
		OneElementActivity again = openChannel();
		messageMenu(again, "Кто идёт на собрание?", "Изменить");
		OneForumMessageActivity editor = next(again, OneForumMessageActivity.class);
		EditText text = editor.findViewById(R.id.oneForumMessageText);
		// The edit waits for the loaded text, or the load would overwrite it.
		Harness.waitFor("loaded", () -> text.getText().toString().equals("Кто идёт на собрание?"));
		text.setText("Кто идёт на собрание в пятницу?");
		editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
		Harness.waitFor("saved", editor::isFinishing);
		String feed = call(server, "GET", "/forum/messages?element_type=4&element_id=1", null);
		// The feed holds the changed text, and the old text no longer appears as a whole quoted
		// value.
		assertTrue(feed, feed.contains("Кто идёт на собрание в пятницу?") && !feed.contains("\"Кто идёт на собрание?\""));
	}
}
