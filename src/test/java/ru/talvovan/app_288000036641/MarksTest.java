/*
 * Tests marks, reminders and attention levels under Robolectric by driving the app's screens and
 * then reading the MARKS table directly through column(). Each test starts from an emptied
 * database and a signed-in account on a newly started portal server. Screens are built from the
 * intents the previous screen recorded as started, and popups and dialogs are driven through the
 * ones shown last. Alarms are checked and fired through ShadowAlarmManager. idle() runs queued
 * main-thread work without moving the clock, while Harness.waitFor polls for background work.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.forum.adapter.ForumMessage;
import app.marks.ui.MessagesFragment;
import app.marks.ui.SearchMark;
import app.store.AccessChecker;
import app.ui.Logger;
import app.ui.ReminderFormatter;
import contacts.Element;
import contacts.ElementFactory;
import core.AppInfo;
import favorites.FavoriteStore;
import stubs.PortalServer;

/** Marks, reminders and attention (jobs 14 to 17), from the launcher through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {

	/**
	 * Started in setUp and stopped in tearDown.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// the database stays open from test to test: each starts without marks
		AppInfo.clearDatabase();
		// Same setup as the launcher tests: the INI points at the server, then the admin signs in.
		server = Harness.startServer();
		Harness.signIn(server);
	}

	@After
	public void tearDown() {
		server.stop();
		// Emptied again so no marks are left for whatever runs next.
		AppInfo.clearDatabase();
	}

	private static void idle() {
		// Runs only tasks that are already due. Unlike waitFor it neither waits nor checks a
		// condition, so it suits steps that finish on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view showing the text in the popup shown last, or its nearest clickable parent. */
	private static void clickInPopup(String text) {
		// The popup's content is searched whether its views are visible or not.
		View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
		// Climbs to the first ancestor with a click listener; the assertion fails the test if none
		// was found.
		while (v != null && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	private static View find(View root, String text) {
		// Matches the whole text, depth first, and ignores visibility, so a hidden view can be
		// returned.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		View found = null;
		for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found = find(((ViewGroup) root).getChildAt(i), text);
		}
		return found;
	}

	private static void answerDialog(int buttonId) {
		// Clicks by view id in the dialog shown last, then runs the queued work.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		idle();
	}

	/** A column of the mark's row in the database. */
	private static String column(int markId, String column) {
		// The column text goes into the SQL as written, so callers may pass an expression, as the
		// channel test does. The mark id is a bound argument.
		Cursor c = AppInfo.query("SELECT " + column + " FROM MARKS WHERE MRK_ID = ?", String.valueOf(markId));
		try {
			// Fails when the mark has no row. A deleted mark still has one, with its state column
			// changed.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** The user's screen on a page (BaseActivity.openUserProfile: 0 messages, 3 marks, 4 reminders). */
	private OtherUserActivity openUserPage(int userId, int page) {
		// A launcher is built only to start the user's screen from it; the started intent carries
		// the user and the page.
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		BaseActivity.openUserProfile(main, userId, page);
		OtherUserActivity user = Robolectric.buildActivity(OtherUserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return user;
	}

	/** A tap on the first row of a marks list opens the mark editor. */
	private static MarkEditActivity openFirstMark(BaseActivity host, ListView list) {
		// Clicks the content part of the first laid-out row, not its menu button.
		list.getChildAt(0).findViewById(R.id.oneMarkContentLayout).performClick();
		Intent edit = shadowOf(host).getNextStartedActivity();
		assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
		// visible() also attaches the editor's window.
		MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().visible().get();
		idle();
		return editor;
	}

	private static int listed(ListView list) {
		// Gives -1 until the list has an adapter, so a wait for 0 cannot pass before the first
		// load.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static SearchMark first(ListView list) {
		// Item 0 of the adapter, which exists even when no row is laid out.
		return (SearchMark) list.getAdapter().getItem(0);
	}

	/** Job 14: a mark made on a user's marks page, edited (text, flag, picture), found by a word and deleted. */
	@Test
	public void createEditSaveAndDeleteAMark() throws Exception {
		// Page 3 is the marks page of user 2.
		OtherUserActivity user = openUserPage(2, 3);
		((EditText) user.findViewById(R.id.otherUserMarksMarkText)).setText("Позвонить насчёт отчёта");
		// The flag button opens a popup, and red is chosen in it before sending.
		user.findViewById(R.id.otherUserMarksBtnFlag).performClick();
		clickInPopup("Красный");
		user.findViewById(R.id.otherUserMarksBtnSend).performClick();
		ListView list = user.findViewById(R.id.otherUserMarksListView);
		Harness.waitFor("mark listed", () -> list.getChildCount() == 1);
		// The row's database id, used for every column check below.
		int id = first(list).incrementId;
		assertEquals("Позвонить насчёт отчёта", column(id, "MRK_TEXT"));
		// The red flag is stored as 4.
		assertEquals("4", column(id, "MRK_FLAG"));
		// renamed from its row's menu: the row shows the new text once saved
		list.getChildAt(0).findViewById(R.id.oneMarkMenuBtn).performClick();
		// The row's menu offers editing the text in a dialog.
		clickInPopup("Изменить текст");
		// The dialog's field is found by its current text.
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) find(rename.getWindow().getDecorView(), "Позвонить насчёт отчёта")).setText("Позвонить насчёт отчёта!");
		((android.app.AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The row is redrawn with the new text without reopening the page.
		assertEquals("Позвонить насчёт отчёта!", ((TextView) list.getChildAt(0).findViewById(R.id.oneMarkTextView)).getText().toString());

		MarkEditActivity editor = openFirstMark(user, list);
		EditText text = editor.findViewById(R.id.activityMarkEditMarkText);
		// The editor opens with the renamed text.
		assertEquals("Позвонить насчёт отчёта!", text.getText().toString());
		text.setText("Позвонить в пятницу");
		Spinner flags = editor.findViewById(R.id.activityMarkEditFlagSpinner);
		flags.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Flag spinner position 2 is stored as flag 5, as checked after the save.
		flags.setSelection(2);
		idle();
		// a picture from the gallery
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		// A 40 by 30 PNG written to the cache directory is the picture the gallery returns.
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Granted first; the next started activity must then be the content picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		editor.findViewById(R.id.activityMarkEditAddImgBtn).performClick();
		clickInPopup(editor.getString(R.string.action_gallery_attach));
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker's result is delivered back to the editor with the file's URI.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
		editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
		// Saving finishes the editor at once.
		assertTrue(editor.isFinishing());
		String saved = column(id, "MRK_TEXT");
		// The stored text ends with the new words and holds an [img] tag for the picture.
		assertTrue(saved, saved.endsWith("Позвонить в пятницу") && saved.contains("[img]"));
		assertEquals("5", column(id, "MRK_FLAG"));

		// the marks searched for a word: the mark found opens with the word found in its text
		shadowOf(user).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Before this line, the editor's result was handed back to the user's page. Here the
		// page's menu is opened.
		user.findViewById(R.id.otherUserMarksMenuImg).performClick();
		clickInPopup("Фильтры");
		// Switches from the filters to the search field.
		user.findViewById(R.id.otherUserMarksSearchBtnFromFilters).performClick();
		((EditText) user.findViewById(R.id.otherUserMarksSearchText)).setText("пятниц");
		// Waits for one match in the adapter and one laid-out row. The query "пятниц" matches part
		// of a word.
		Harness.waitFor("mark found", () -> listed(list) == 1 && first(list).text.contains("пятницу") && list.getChildCount() == 1);
		editor = openFirstMark(user, list);
		TextView matches = editor.findViewById(R.id.markEditSearchNavigationText);
		// Moves the clock on by 200 ms, running tasks posted with a delay up to then, before the
		// match counter is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// One match of one.
		assertEquals("1 из 1", matches.getText().toString());
		// the word edited away leaves no match to step to; back closes the search, not the editor
		EditText markText = editor.findViewById(R.id.activityMarkEditMarkText);
		// The field's text is kept so it can be restored.
		String found = markText.getText().toString();
		markText.setText(found.replace("пятницу", "субботу"));
		// With the word gone, the match navigation is hidden.
		assertEquals(View.GONE, editor.findViewById(R.id.markEditSearchNavigationLayout).getVisibility());
		// The text is restored before leaving the search.
		markText.setText(found);
		editor.onBackPressed();
		idle();
		// Back closed only the search bar.
		assertFalse(editor.isFinishing());
		assertEquals(View.GONE, editor.findViewById(R.id.markEditSearchLayout).getVisibility());
		// The picture is still attached: one child in the attachments layout.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.activityMarkEditAttachmentsLayout)).getChildCount());
		// deleted after confirmation
		editor.findViewById(R.id.activityMarkEditBtnDelete).performClick();
		// Before this line, delete was pressed. Here the confirmation dialog is answered.
		answerDialog(2);
		assertTrue(editor.isFinishing());
		// Deletion sets the state to -1 and leaves the row in place.
		assertEquals("-1", column(id, "MRK_STATE"));
	}

	/** Job 15: a reminder set on a user's reminders page sets an alarm; when it rings the reminder opens. */
	@Test
	public void aReminderSetOnAUserRingsAndOpensTheReminder() throws Exception {
		// Page 4 is the reminders page.
		OtherUserActivity user = openUserPage(2, 4);
		// The caption starts the single reminder screen.
		user.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
		Intent open = shadowOf(user).getNextStartedActivity();
		OneReminderActivity reminder = Robolectric.buildActivity(OneReminderActivity.class, open).setup().get();
		// the text typed first stays when the time is chosen after it
		((EditText) reminder.findViewById(R.id.oneReminderText)).setText("Отправить договор");
		// The default time is chosen after the text is typed.
		reminder.findViewById(R.id.oneReminderSetDefault).performClick();
		reminder.findViewById(R.id.oneReminderBtnSave).performClick();
		assertTrue(reminder.isFinishing());
		idle();
		// The user's page shows the saved text once its queued work runs.
		assertEquals("Отправить договор", ((TextView) user.findViewById(R.id.otherUserReminderLayoutRealReminderText)).getText().toString());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// The default time is about an hour ahead: the trigger minus now must be within 120 000 ms
		// of 3 600 000 ms.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3600 * 1000L) < 120 * 1000L);
		// Fires the alarm's PendingIntent by hand.
		alarm.operation.send();
		idle();
		// The activity is started from the application, not from the user's screen.
		Intent rings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OneReminderActivity.class.getName(), rings.getComponent().getClassName());
		OneReminderActivity shown = Robolectric.buildActivity(OneReminderActivity.class, rings).setup().get();
		// The ringing reminder shows its caption and the saved text.
		assertEquals("Напоминание установлено", ((TextView) shown.findViewById(R.id.oneReminderCaption)).getText().toString());
		assertEquals("Отправить договор", ((EditText) shown.findViewById(R.id.oneReminderText)).getText().toString());
	}

	/** Job 17: one object's attention level and text, set from the user's reminders page. */
	@Test
	public void attentionLevelSetOnAUserIsShownOnTheReminderTab() throws Exception {
		// The reminders page of user 3.
		OtherUserActivity user = openUserPage(3, 4);
		user.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
		OneAttOnActivity att = Robolectric.buildActivity(OneAttOnActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
		// Picks the important level before typing the text.
		att.findViewById(R.id.oneAttOnActImportantImg).performClick();
		((EditText) att.findViewById(R.id.oneAttOnActText)).setText("Сверить счета");
		att.findViewById(R.id.oneAttOnActBtnSet).performClick();
		assertTrue(att.isFinishing());
		idle();
		assertEquals("Сверить счета", ((TextView) user.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
		// The attention icon becomes visible.
		assertEquals(View.VISIBLE, user.findViewById(R.id.otherUserRemindersAttentionOnImg).getVisibility());
	}

	/** Job 16: the marks of a channel; a favourite message taken out of the favourites with its mark copy. */
	@Test
	public void marksOfAChannelAndAFavouriteTakenOutWithItsMark() throws Exception {
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		// Opens the marks of the channel passed as (1, 4).
		BaseActivity.openMarks(main, 1, 4, false);
		OneElementActivity channel = Robolectric.buildActivity(OneElementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		((EditText) channel.findViewById(R.id.otherUserMarksMarkText)).setText("Прочитать новости");
		channel.findViewById(R.id.otherUserMarksBtnSend).performClick();
		ListView list = channel.findViewById(R.id.otherUserMarksListView);
		Harness.waitFor("channel mark listed", () -> list.getChildCount() == 1);
		// The expression joins type, id and text into one string, "4:1 Прочитать новости" for the
		// channel passed as (1, 4).
		assertEquals("4:1 Прочитать новости", column(first(list).incrementId, "MRK_ELEMENT_TYPE || ':' || MRK_ELEMENT_ID || ' ' || MRK_TEXT"));

		// a message with Maria kept in the favourites with its mark copy
		OtherUserActivity user = openUserPage(2, 0);
		// Page 0 is the messages page, and its current fragment holds the loaded messages.
		MessagesFragment messages = (MessagesFragment) user.tabs.currentFragment();
		Harness.waitFor("messages", () -> !messages.messages.isEmpty());
		ForumMessage m = messages.messages.get(0);
		messages.getView().findViewById(R.id.msgContextMenuImg).performClick();
		idle();
		clickInPopup("Добавить в избранное");
		// The message is now a favourite in the user messages list.
		assertTrue(AccessChecker.isMessageFavorite(AccessChecker.USER_MESSAGES, m.chatId, m.msgId));
		// The favourites entry for the message leads to its mark copy; key.second is the copy's
		// mark id.
		int copy = FavoriteStore.find(new FavoriteStore.MarkLinkInfo(m.chatId, m.msgId, FavoriteStore.LIST_USER_MESSAGES)).key.second;
		// The copy holds the message's text.
		assertEquals(m.text, column(copy, "MRK_TEXT"));
		// the flag of the message's mark copy
		messages.getView().findViewById(R.id.msgMarkFlagImgRight).performClick();
		// The copy's flag menu: item 4 is stored as flag 4.
		PopupMenu flags = ShadowPopupMenu.getLatestPopupMenu();
		// The item is chosen by calling the popup's listener directly.
		shadowOf(flags).getOnMenuItemClickListener().onMenuItemClick(flags.getMenu().findItem(4));
		assertEquals("4", column(copy, "MRK_FLAG"));
		messages.getView().findViewById(R.id.msgContextMenuImg).performClick();
		idle();
		clickInPopup("Удалить из избранного");
		answerDialog(2);
		assertFalse(AccessChecker.isMessageFavorite(AccessChecker.USER_MESSAGES, m.chatId, m.msgId));
		// Taking the message out of the favourites deletes the copy, which gets state -1.
		assertEquals("-1", column(copy, "MRK_STATE"));
		// the list drawn again, its rows reused: the message's row shows no flag of the mark gone
		ListView rows = (ListView) ((ViewGroup) messages.getView()).getChildAt(1);
		((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
		// Before this line, the adapter redrew the list, reusing row views. Here the redraw runs.
		idle();
		// A reused row must not keep the flag of the deleted copy.
		assertEquals(View.GONE, messages.getView().findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility());
	}

	/** Job 17: the attention list from the main menu, its colour and reminder filters and its search. */
	@Test
	public void attentionListFiltersByFlagAndReminderAndSearches() throws Exception {
		// Seconds since the epoch, the unit of createMark's reminder argument.
		int now = (int) (System.currentTimeMillis() / 1000L);
		// A daily schedule that starts tomorrow at 9:00. date_begin is (now + 86400) seconds
		// converted to milliseconds.
		String daily = "date_begin=" + (now + 86400) * 1000L + "&day=1&hours_start=9&minutes_start=0&type=0";
		// Мария's mark: flag 4, with a one-shot reminder a minute in the past.
		FavoriteStore.createMark(ElementFactory.getElement(2, 2), "Позвонить Марии", 4, now - 60, null, null, false, null, null, null);
		// Алексей's mark: flag 3, with the daily schedule and no one-shot time.
		FavoriteStore.createMark(ElementFactory.getElement(3, 2), "Счёт от Алексея", 3, 0, null, daily, false, null, null, null);
		// The channel's mark: flag 4, with no reminder.
		FavoriteStore.createMark(ElementFactory.getElement(1, 4), "Новости к собранию", 4, 0, null, null, false, null, null, null);
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		// A RoboMenu filled by the activity's own menu code, so the entry can be found by its
		// title.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Selects the item titled Внимание.
			if (menu.getItem(i).getTitle().toString().equals("Внимание")) {
				main.onOptionsItemSelected(menu.getItem(i));
			}
		}
		AttentionOnActivity screen = Robolectric.buildActivity(AttentionOnActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = screen.findViewById(R.id.otherUserMarksListView);
		// All three marks are listed before any filter.
		Harness.waitFor("all marks", () -> listed(list) == 3);
		Spinner flags = screen.findViewById(R.id.otherUserMarksColorFilter);
		Spinner reminders = screen.findViewById(R.id.otherUserMarksReminderFilter);
		// Position 6 keeps the two flag-4 marks, which the wait calls red.
		flags.setSelection(6);
		Harness.waitFor("red flags", () -> listed(list) == 2);
		// Reminder position 2 leaves Мария's mark, whose reminder time has already passed.
		reminders.setSelection(2);
		Harness.waitFor("red with a reminder", () -> listed(list) == 1 && first(list).text.equals("Позвонить Марии"));
		// Position 1, without a reminder, leaves the channel's mark.
		reminders.setSelection(1);
		Harness.waitFor("red without a reminder", () -> listed(list) == 1 && first(list).text.equals("Новости к собранию"));
		// Flag position 5 picks Алексей's flag 3, and with the without-reminder filter nothing is
		// left.
		flags.setSelection(5);
		Harness.waitFor("no yellow without a reminder", () -> listed(list) == 0);
		// His periodic schedule counts as a reminder.
		reminders.setSelection(2);
		Harness.waitFor("yellow, periodic", () -> listed(list) == 1 && first(list).text.equals("Счёт от Алексея"));
		reminders.setSelection(0);
		flags.setSelection(0);
		Harness.waitFor("all again", () -> listed(list) == 3);
		// search in any case of the letters; the mark found keeps its periodic reminder when saved
		screen.findViewById(R.id.otherUserMarksSearchBtnFromFilters).performClick();
		// Before this line, the panel was switched from the filters to search.
		EditText search = screen.findViewById(R.id.otherUserMarksSearchText);
		search.setText("отпуск");
		Harness.waitFor("nothing found", () -> listed(list) == 0);
		// An empty result shows the nothing-found caption.
		assertEquals("Ничего не найдено", ((TextView) screen.findViewById(R.id.otherUserMarksNoMarksCaptionText)).getText().toString());
		// The lower-case query finds "Счёт", so search ignores letter case.
		search.setText("счёт");
		Harness.waitFor("found", () -> listed(list) == 1 && first(list).text.equals("Счёт от Алексея") && list.getChildCount() == 1);
		int id = first(list).incrementId;
		MarkEditActivity editor = openFirstMark(screen, list);
		((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("Счёт от Алексея оплачен");
		editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
		assertEquals("Счёт от Алексея оплачен", column(id, "MRK_TEXT"));
		// The schedule string is kept exactly as created.
		assertEquals(daily, column(id, "MRK_PERIODIC"));
	}

	private static Dialog openReminderDialog(MarkEditActivity editor) {
		// Sends only a touch up to the alarm spinner. The dialog shown last is returned, or null
		// if none was shown.
		editor.findViewById(R.id.activityMarkEditAlarmSpinner).dispatchTouchEvent(
				MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Job 15: the mark reminder dialog: exact-alarm right, a time in the past, "in N minutes", periodic. */
	@Test
	public void reminderDialogRefusesThePastSetsInNMinutesAndPeriodic() throws Exception {
		OtherUserActivity user = openUserPage(2, 3);
		((EditText) user.findViewById(R.id.otherUserMarksMarkText)).setText("Планёрка");
		user.findViewById(R.id.otherUserMarksBtnSend).performClick();
		ListView list = user.findViewById(R.id.otherUserMarksListView);
		Harness.waitFor("mark listed", () -> list.getChildCount() == 1);
		int id = first(list).incrementId;
		// The editor of the one new mark.
		MarkEditActivity editor = openFirstMark(user, list);

		// without the right to exact alarms the system screen that grants it opens instead
		assertNull(openReminderDialog(editor));
		// Instead of the dialog, the system screen that grants exact alarms is started.
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(editor).getNextStartedActivity().getAction());
		// Grants the right in the shadow, so the dialog opens the next time.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		Dialog dialog = openReminderDialog(editor);
		((EditText) dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("00:00");
		// 00:00 today has already passed, so the dialog refuses with a toast.
		dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
		assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
		((Spinner) dialog.findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(2);
		// Choosing remind position 2 sets the reminder at once, without OK.
		idle();
		// MRK_REMINDER is in seconds: now plus 600, checked within 120 s.
		long inTen = System.currentTimeMillis() / 1000L + 600;
		assertTrue(Math.abs(Long.parseLong(column(id, "MRK_REMINDER")) - inTen) < 120);

		dialog = openReminderDialog(editor);
		// Opens the periodic part of the dialog.
		dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText).performClick();
		// The weekday spinner starts at today's name in Russian.
		assertEquals(Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ru")),
				((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner)).getSelectedItem());
		((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("09:30");
		// The start date is set to tomorrow in the date picker.
		dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// an end date picked and then switched off is not kept
		dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
		// The end date is switched on and picked, then switched off before OK.
		dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg).performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
		dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
		idle();
		// The periodic schedule replaces the one-shot reminder, which is stored as 0.
		assertEquals("0", column(id, "MRK_REMINDER"));
		// The stored schedule is a key=value string that ReminderFormatter parses into a map.
		HashMap<String, String> schedule = ReminderFormatter.parse(column(id, "MRK_PERIODIC"));
		assertEquals("0", schedule.get("type"));
		assertEquals("9", schedule.get("hours_start"));
		assertEquals("30", schedule.get("minutes_start"));
		assertNull(schedule.get("date_end"));

		// it rings at its first time, opens the mark and is set again for its next time
		Calendar at = (Calendar) tomorrow.clone();
		// First ring: tomorrow at 9:30:00.000 local time.
		at.set(Calendar.HOUR_OF_DAY, 9);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is set for exactly that time.
		assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
		alarm.operation.send();
		idle();
		assertEquals(MarkEditActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Moves on by the schedule's day field to the next ring.
		at.add(Calendar.DAY_OF_YEAR, Integer.parseInt(schedule.get("day")));
		// peek leaves the alarm queued; the alarm set again must be at that next time.
		assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	/** Job 15: a mark's reminder set in its editor sets an alarm at that time; when it rings the mark's editor opens. */
	@Test
	public void aMarkReminderRingsAndOpensTheMarkEditor() throws Exception {
		OtherUserActivity user = openUserPage(2, 3);
		((EditText) user.findViewById(R.id.otherUserMarksMarkText)).setText("Сдать отчёт");
		user.findViewById(R.id.otherUserMarksBtnSend).performClick();
		ListView list = user.findViewById(R.id.otherUserMarksListView);
		Harness.waitFor("mark listed", () -> list.getChildCount() == 1);
		int id = first(list).incrementId;
		MarkEditActivity editor = openFirstMark(user, list);
		// Granted before the dialog is opened, so the dialog appears at once.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		((Spinner) openReminderDialog(editor).findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(2);
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// The row's seconds times 1000 equal the alarm's trigger in milliseconds.
		assertEquals(Long.parseLong(column(id, "MRK_REMINDER")) * 1000L, alarm.getTriggerAtMs());
		alarm.operation.send();
		idle();
		Intent rings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MarkEditActivity.class.getName(), rings.getComponent().getClassName());
		MarkEditActivity shown = Robolectric.buildActivity(MarkEditActivity.class, rings).setup().get();
		// The editor opens on the ringing mark's text.
		assertEquals("Сдать отчёт", ((EditText) shown.findViewById(R.id.activityMarkEditMarkText)).getText().toString());
	}

	private static String dialogMessage() {
		// The message text of the app's own dialog layout, shown last.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)).getText().toString();
	}

	/** Job 14: the star of a mark copy takes its message out of the favourites and back. */
	@Test
	public void theStarOfAFavouriteMarkCopyTakesItsMessageOutAndBack() throws Exception {
		// Message 1 of chat 2, the key the favourite checks below also use.
		Logger.MessageKey message = new Logger.MessageKey(2, 1);
		// A mark copy of a favourite message, made directly in the store.
		FavoriteStore.createMark(ElementFactory.getElement(2, 2), "Отчёт по продажам", 0, 0, null, null, true, message, null,
				FavoriteStore.LIST_USER_MESSAGES);
		OtherUserActivity user = openUserPage(2, 3);
		ListView list = user.findViewById(R.id.otherUserMarksListView);
		Harness.waitFor("mark copy listed", () -> list.getChildCount() == 1);
		MarkEditActivity editor = openFirstMark(user, list);
		View star = editor.findViewById(R.id.activityMarkEditFavoriteImg);
		star.performClick();
		// The first press on the star asks to take the message out of the favourites.
		assertEquals("Убрать привязанное сообщение из избранных?", dialogMessage());
		answerDialog(2);
		assertFalse(AccessChecker.isMessageFavorite(AccessChecker.USER_MESSAGES, 2, 1));
		star.performClick();
		assertEquals("Восстановить привязку к избранному?", dialogMessage());
		answerDialog(2);
		assertTrue(AccessChecker.isMessageFavorite(AccessChecker.USER_MESSAGES, 2, 1));
		// taken out, the copy opens again unstarred: back asks nothing and a save keeps the message out
		star.performClick();
		answerDialog(2);
		// Finished while unstarred, then opened again from the list.
		editor.finish();
		editor = openFirstMark(user, list);
		// Back finishes the editor without asking anything.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		editor = openFirstMark(user, list);
		((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("Отчёт по продажам за май");
		editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
		// Saving an edited text keeps the message out of the favourites.
		assertFalse(AccessChecker.isMessageFavorite(AccessChecker.USER_MESSAGES, 2, 1));
	}

	/** Job 14: a channel's marks opened for the mark of a reminder past the first page of the list. */
	@Test
	public void marksOpenedForAReminderFindItsMarkPastTheFirstPage() throws Exception {
		Element channel = ElementFactory.getElement(1, 4);
		// 55 plain marks, created before the one the reminder points to.
		for (int i = 0; i < 55; i++) {
			FavoriteStore.createMark(channel, "Пометка " + i, 0, 0, null, null, false, null, null, null);
		}
		// The 56th mark, with a reminder an hour ahead; its id is the mark to open.
		int id = FavoriteStore.createMark(channel, "Продлить подписку", 0, (int) (System.currentTimeMillis() / 1000L) + 3600,
				null, null, false, null, null, null);
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		BaseActivity.openMarks(main, 1, 4, true);
		// The extras carry "0" and the mark's id as text, naming the mark the screen should open.
		Intent open = shadowOf(main).getNextStartedActivity().putExtra("start_mark_ser_id", "0").putExtra("start_mark_num_id", String.valueOf(id));
		ActivityController<OneElementActivity> screen = Robolectric.buildActivity(OneElementActivity.class, open).setup().visible();
		ListView list = screen.get().findViewById(R.id.otherUserMarksListView);
		// All 56 marks are loaded.
		Harness.waitFor("all marks", () -> listed(list) == 56);
		// The screen itself started the editor for the named mark.
		Intent edit = shadowOf(screen.get()).getNextStartedActivity();
		assertNotNull("no editor opened", edit);
		MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
		assertEquals("Продлить подписку", ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).getText().toString());
		// scrolled back to the top, the list stays there when it is loaded again
		list.setSelection(0);
		// Before this line, the list was scrolled back to the top. Here the scroll is applied.
		idle();
		// Pause and resume load the list again.
		screen.pause().resume();
		Harness.waitFor("loaded again", () -> listed(list) == 56 && list.getChildCount() > 0);
		// The reload must not jump back to the mark.
		assertEquals(0, list.getFirstVisiblePosition());
	}
}
