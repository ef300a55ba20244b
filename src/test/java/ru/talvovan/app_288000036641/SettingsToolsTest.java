/*
 * Drives the settings screen and the screens reached from it under Robolectric, against a
 * PortalServer that is started and signed into before each test and stopped after it. Screens are
 * reached through chooseOption, which picks a menu caption, and next, which builds the activity
 * from the intent the previous screen started. call sends raw HTTP to the same server with the
 * session's ids appended, both to prepare server state (a published app version) and to read back
 * what the app sent (logs, black list). Results that arrive asynchronously are awaited with
 * Harness.waitFor instead of being asserted at once.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.AccountUtils;
import app.about.FontSettings;
import app.ui.Logger;
import app.ui.ViewUtils;
import stubs.PortalServer;

/** The settings screen and the screens it leads to: about, tech info, developer tools, fonts, black list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

	/**
	 * One server per test, created in setUp and stopped in tearDown.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		// Signing in needs the running server, so it follows startServer.
		Harness.signIn(server);
	}

	@After
	public void tearDown() {
		// JUnit runs @After even when the test failed, so the server is stopped either way.
		server.stop();
	}

	/** Chooses the option with this caption in the screen's own options menu. */
	static void chooseOption(BaseActivity activity, String caption) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so only options
		// that screen builds can be found.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// getTitle returns a CharSequence, so it is turned into a String before comparing; a
			// null title becomes "null" instead of throwing.
			if (caption.equals(String.valueOf(item.getTitle()))) {
				// Only the first item with a matching caption is selected.
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		// Reached only when no item matched, so the failure names the missing caption.
		fail("no option " + caption);
	}

	/** Builds the screen the activity started last, with the intent it started it with. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call yields a
		// later intent, or null when none is left.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		// Comparing the component's class name makes a wrong screen fail here with both names, not
		// later at a cast.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the screen returned is ready for clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A request to the stand-in (the signed-in session added), its answer as text. */
	static String call(PortalServer server, String method, String path, byte[] body) throws Exception {
		// The session parameters extend an existing query: "/app/version?package=x" gets
		// "&user_id=…", while "/logs" gets "?user_id=…".
		String sep = path.contains("?") ? "&" : "?";
		// The ids are read from the current sign-in, so call only works after Harness.signIn.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path + sep + "user_id=" + AccountUtils.getSuffix()
				+ "&session_id=" + Logger.getTokenValue()).openConnection();
		c.setRequestMethod(method);
		// A null body sends no output, as the GET calls here do; any body turns output on before
		// the stream is opened.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// HttpURLConnection throws from getInputStream on error statuses, so a failed request
		// fails the test, except inside the black-list wait, which catches it.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// "\A" matches only at the start of input, so next returns the whole body as one
			// token; an empty body gives "".
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	private ApplicationSettingsActivity openSettings() {
		// Settings are opened through the launcher's "Настройки" option, not built directly.
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		chooseOption(main, "Настройки");
		return next(main, ApplicationSettingsActivity.class);
	}

	private static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	private static String toast(String what) throws InterruptedException {
		// Toasts come after background work, so this waits until any toast exists; tests call
		// ShadowToast.reset between steps so an earlier toast is not taken as the answer.
		Harness.waitFor(what, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aboutShowsTitleVersionCopiesItAndUpdatesThroughTheStore() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Publishes 99.0 for this package, newer than the installed 1.0 asserted below, so the
		// about screen offers the store upgrade.
		call(server, "POST", "/app/version?package=" + pkg + "&version=99.0", new byte[] { 1 });
		ApplicationSettingsActivity settings = openSettings();
		settings.findViewById(R.id.appSettingsAboutText).performClick();
		AboutApplicationActivity about = next(settings, AboutApplicationActivity.class);
		assertEquals("Коммуникатор\nОмега", text(about, R.id.aboutAppInfoName));
		assertEquals("Версия\n1.0", text(about, R.id.aboutAppInfoVersion));
		// The long click copies "Версия.1.0", the label and number joined by a dot rather than the
		// newline shown on screen.
		about.findViewById(R.id.aboutAppInfoVersion).performLongClick();
		ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Версия.1.0", String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));
		View store = about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
		// The store button appears only after the version check answers, so it is awaited before
		// asserting that the direct-update layout stays hidden.
		Harness.waitFor("store button", () -> store.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
		store.performClick();
		Intent market = shadowOf(about).getNextStartedActivity();
		assertEquals("com.android.vending", market.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=" + pkg, market.getDataString());
	}

	@Test
	public void aboutUpdatesDirectlyFromTheAccountsAddressInsteadOfTheStore() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// This time the published version carries a code and an APK body.
		call(server, "POST", "/app/version?package=" + pkg + "&version=2.0&code=2", "APK".getBytes("UTF-8"));
		// Signing in again is what makes the account's update address available, which is awaited
		// next.
		Harness.signIn(server);
		Harness.waitFor("the account's update address", () -> AccountUtils.getUpdateUrl().length() > 0);
		AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
		about.findViewById(R.id.aboutAppInfoUpgradeText).performClick();
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals("Появилась новая версия приложения. Установить?", String.valueOf(((TextView) question.findViewById(R.id.globalDialogMsgText)).getText()));
		question.findViewById(2).performClick();
		// peekNextStartedActivity leaves the intent queued, so polling does not lose it; it is
		// only accepted once its type is the package-archive type.
		Harness.waitFor("installer", () -> {
			Intent i = shadowOf(about).peekNextStartedActivity();
			return i != null && "application/vnd.android.package-archive".equals(i.getType());
		});
		// Consumes the installer intent so the developer screen's later check only sees a new one.
		shadowOf(about).getNextStartedActivity();
		// the developer screen's update button, shown once an update ran, installs it again
		FontTestActivity fonts = Robolectric.buildActivity(FontTestActivity.class).setup().get();
		assertEquals(View.VISIBLE, fonts.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
		fonts.findViewById(R.id.activityFontTestUpdate).performClick();
		Harness.waitFor("installer again", () -> {
			Intent i = shadowOf(fonts).peekNextStartedActivity();
			return i != null && "application/vnd.android.package-archive".equals(i.getType());
		});
	}

	@Test
	public void settingsKeepTheStartTabWhichTheAppThenStartsOn() throws Exception {
		ApplicationSettingsActivity settings = openSettings();
		Spinner start = settings.findViewById(R.id.appSettingsStartPageSpinner);
		// Choosing item 1 saves the start tab "main:forums", which the launcher built at the end
		// opens on as pager item 1.
		start.setSelection(1);
		Harness.waitFor("saved", () -> "main:forums".equals(app.about.SettingsPresenter.getStartTab()));
		// Turning silent mode on enables the start-time field; isSilent takes minutes since
		// midnight, so 23 * 60 = 1380 (23:00) must fall in the quiet period and 12 * 60 = 720
		// (noon) outside it.
		settings.findViewById(R.id.appSettingSilentModeCheckBox).performClick();
		assertTrue(settings.findViewById(R.id.appSettingsSilentModeStart).isEnabled());
		assertTrue(app.about.SettingsPresenter.isSilent(23 * 60));
		assertFalse(app.about.SettingsPresenter.isSilent(12 * 60));
		assertEquals("Учётная запись: ivan.petrov@example.ru", text(settings, R.id.appSettingsAccountText));
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		assertEquals(1, ((ViewPager2) main.findViewById(R.id.contactsMainMenuPager)).getCurrentItem());
	}

	@Test
	public void fontPageStepsASizeWithinItsLimitsAndSavesIt() throws Exception {
		ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		chooseOption(main, "Размер шрифта");
		FontAdjustmentActivity page = next(main, FontAdjustmentActivity.class);
		assertEquals("Шрифт контактов", page.getScreenTitle());
		page.findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
		assertEquals("19", text(page, R.id.fontAdjustContactUserSizeValue));
		((EditText) page.findViewById(R.id.fontAdjustContactOrgSizeValue)).setText("3");
		page.findViewById(R.id.fontAdjustContactOrgSizeIncBtn).performClick();
		assertEquals("9", text(page, R.id.fontAdjustContactOrgSizeValue));
		page.findViewById(R.id.fontAdjustContactSave).performClick();
		// Saving finishes the page and stores both sizes in FontSettings.
		assertTrue(page.isFinishing());
		assertEquals(19f, FontSettings.getPrimaryTextSize(), 0.01f);
		assertEquals(9f, FontSettings.getSecondaryTextSize(), 0.01f);
		// Group rows take the group size; the messages' page's line spacing spaces the texts of a channel's feed.
		main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
		android.widget.ExpandableListView groups = main.findViewById(R.id.contactsListView);
		Harness.waitFor("groups", () -> groups.getChildCount() > 0);
		// The group size is read from the finished page's field, still readable through the same
		// object, and converted from sp to px to match the first group row's text size.
		float groupSize = Float.parseFloat(text(page, R.id.fontAdjustContactGroupSizeValue));
		assertEquals(ViewUtils.spToPx(groupSize, main), ((TextView) ((ViewGroup) groups.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01f);
		((TabLayout) main.findViewById(R.id.contactsMainMenuTabs)).getTabAt(1).select();
		chooseOption(main, "Размер шрифта");
		page = next(main, FontAdjustmentActivity.class);
		// Two steps of the messages' line spacing must show as 2 dp extra spacing on the channel's
		// message texts.
		page.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn).performClick();
		page.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn).performClick();
		page.findViewById(R.id.fontAdjustMessagesSave).performClick();
		View row = ChannelToolsTest.waitForText(main, "Новости портала");
		// Climbs from the caption text to the nearest ancestor with a click listener, the row that
		// opens the channel.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		OneElementActivity channel = next(main, OneElementActivity.class);
		// Messages load asynchronously, so the first msgText view is awaited before measuring it.
		Harness.waitFor("messages", () -> ChannelToolsTest.find(channel.getWindow().getDecorView(), v -> v.getId() == R.id.msgText) != null);
		assertEquals(ViewUtils.dpToPx(2f, channel), ((TextView) ChannelToolsTest.find(channel.getWindow().getDecorView(), v -> v.getId() == R.id.msgText)).getLineSpacingExtra(), 0.01f);
	}

	@Test
	public void developerScreenOpensOnlyWithTheAccountsCodeAndLeadsToItsTools() throws Exception {
		ApplicationSettingsActivity settings = openSettings();
		settings.findViewById(R.id.appSettingsTechText).performClick();
		TechInfoActivity tech = next(settings, TechInfoActivity.class);
		tech.findViewById(R.id.activityTechInfoFontTest).performClick();
		Dialog check = ShadowDialog.getLatestDialog();
		((EditText) check.findViewById(R.id.checkPwdDialogPwdEdit)).setText("12345");
		check.findViewById(R.id.checkPwdDialogBtnOk).performClick();
		assertEquals(View.VISIBLE, check.findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
		assertEquals("Неправильный код", String.valueOf(((TextView) check.findViewById(R.id.checkPwdDialogErrorCaption)).getText()));
		assertTrue(check.isShowing());
		assertNull(shadowOf(tech).getNextStartedActivity());
		((EditText) check.findViewById(R.id.checkPwdDialogPwdEdit)).setText(AccountUtils.getPrefix() + AccountUtils.getSuffix());
		check.findViewById(R.id.checkPwdDialogBtnOk).performClick();
		assertFalse(check.isShowing());
		FontTestActivity fonts = next(tech, FontTestActivity.class);
		fonts.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
		fonts.findViewById(R.id.activityFontTestINI).performClick();
		IniContentsActivity ini = next(fonts, IniContentsActivity.class);
		// The INI page must list the running server's address as its server= line.
		assertTrue(text(ini, R.id.iniContentsText).contains("server=" + server.getBaseUrl()));
		// Each tool is opened from the same fonts screen; next consumes each intent in turn.
		fonts.findViewById(R.id.activityFontTestShowDB).performClick();
		AndroidDatabaseManager db = next(fonts, AndroidDatabaseManager.class);
		assertTrue(((Spinner) db.findViewById(R.id.databaseManagerTableSpinner)).getCount() > 0);
		// The count text is passed as the failure message so a mismatch shows what was displayed.
		assertTrue(text(db, R.id.databaseManagerCountText), text(db, R.id.databaseManagerCountText).matches(".+: \\d+ строк"));
		fonts.findViewById(R.id.activityFontTestVMG).performClick();
		VMGDemoActivity vmg = next(fonts, VMGDemoActivity.class);
		assertTrue(((ListView) vmg.findViewById(R.id.vmgDemoListView)).getAdapter().getCount() > 0);
		vmg.findViewById(R.id.vmgDemoBtnInc).performClick();
		assertEquals("110%", text(vmg, R.id.vmgDemoCurrValue));
	}

	@Test
	public void techInfoShowsTheServerSendsTheLogAndAScreenshotAndClearsTheIni() throws Exception {
		TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
		assertEquals("Сервер: " + server.getBaseUrl(), text(tech, R.id.activityTechInfoServerText));
		tech.findViewById(R.id.activityTechInfoSendLog).performClick();
		assertEquals("Отправка журнала завершена", toast("log sent"));
		ShadowToast.reset();
		tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
		assertEquals("Снимок экрана отправлен", toast("screenshot sent"));
		// The server's report list must hold both kinds just sent, and the log must contain the
		// tech-info screen's entry.
		String reports = call(server, "GET", "/logs", null);
		assertTrue(reports, reports.contains("\"kind\":\"log\"") && reports.contains("\"kind\":\"screenshot\""));
		assertTrue(reports, reports.contains("TechInfoActivity>tech_info"));
		ShadowToast.reset();
		tech.findViewById(R.id.activityTechInfoClearIni).performClick();
		assertEquals("Настройки INI сброшены", toast("ini cleared"));
		// After clearing the INI, the server line no longer shows this server's address.
		assertFalse(text(tech, R.id.activityTechInfoServerText).contains(server.getBaseUrl()));
	}

	@Test
	public void blacklistShowsTheBlockedUserAndIsClearedAfterConfirmation() throws Exception {
		ApplicationSettingsActivity settings = openSettings();
		settings.findViewById(R.id.appSettingsBlackListText).performClick();
		BlacklistActivity list = next(settings, BlacklistActivity.class);
		ListView users = list.findViewById(R.id.activityBlacklistUsersListView);
		Harness.waitFor("list", () -> users.getAdapter().getCount() == 1);
		// Measuring and laying out makes the ListView create its row views; otherwise
		// getChildAt(0) returns null.
		users.measure(0, 0);
		users.layout(0, 0, 1000, 1000);
		assertEquals("Сергей Новиков", String.valueOf(((TextView) users.getChildAt(0).findViewById(R.id.blacklistUserNameText)).getText()));
		list.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		// The empty-list layout shows at once, while the server's list is only emptied later and
		// so is awaited.
		assertEquals(View.VISIBLE, list.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
		Harness.waitFor("server list empty", () -> {
			try {
				return call(server, "GET", "/blacklist/list", null).contains("\"users\":[]");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
