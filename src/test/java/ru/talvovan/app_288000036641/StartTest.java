/*
 * Checks the app's start under Robolectric: the custom application and crash handler are in place
 * and the start is logged before any screen opens, the launcher's five tabs drive its pager, and
 * the foreground flag follows the launcher's lifecycle without counting a recreation as leaving.
 */
package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;

import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.ui.AppLog;
import app.ui.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String log() throws Exception {
		// Rereads the whole log each time, so later checks see entries written since the last
		// read.
		return new String(Files.readAllBytes(AppLog.getLogFile().toPath()), "UTF-8");
	}

	@Test
	public void applicationStartsAndLauncherShowsTheMainTabs() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		String log = log();
		assertTrue(log, log.contains("app start"));
		// The first start is numbered #1.
		assertTrue(log, log.contains("app_start #1"));
		try (ActivityController<ContactsMainMenuActivity> c = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup()) {
			TabLayout tabs = c.get().findViewById(R.id.contactsMainMenuTabs);
			assertEquals(5, tabs.getTabCount());
			assertEquals("Контакты", String.valueOf(tabs.getTabAt(0).getText()));
			tabs.getTabAt(3).select();
			// Idling the main looper lets the tab selection reach the pager before its item is
			// read.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, ((ViewPager2) c.get().findViewById(R.id.contactsMainMenuPager)).getCurrentItem());
		}
	}

	@Test
	public void leavingTheForegroundCountsScreensButNotARotation() throws Exception {
		// No activity has been created yet in this test, so the app is not in the foreground.
		assertFalse(ApplicationCustom.isForeground());
		ActivityController<ContactsMainMenuActivity> c = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
		assertTrue(ApplicationCustom.isForeground());
		// A recreation such as a rotation keeps the app in the foreground and logs no "app->bg".
		c.recreate();
		assertTrue(ApplicationCustom.isForeground());
		assertFalse(log().contains("app->bg"));
		c.pause().stop();
		assertFalse(ApplicationCustom.isForeground());
		assertTrue(log().contains("app->bg"));
		c.destroy();
	}
}
