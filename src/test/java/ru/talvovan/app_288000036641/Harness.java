package ru.talvovan.app_288000036641;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import account.AccountUtils;
import app.ui.ConfigReader;
import app.ui.Logger;
import stubs.PortalServer;

/** What the tests share: the stand-in server behind the app's "server" setting, and waiting. */
public final class Harness {

	private Harness() {
	}

	/** Starts the stand-in on a free port and points the app's INI "server" value at it. */
	public static PortalServer startServer() throws Exception {
		PortalServer server = new PortalServer(0);
		try (FileWriter ini = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), ConfigReader.FILE_NAME))) {
			ini.write("server=" + server.getBaseUrl() + "\n");
		}
		ConfigReader.load();
		return server;
	}

	/**
	 * Signs in as a user the stand-in knows, the way a user's account reaches the app: saves the
	 * login and password as the registration does and waits until the app has signed in with them.
	 */
	public static void signIn(PortalServer server, String login, String password) throws Exception {
		AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), true, login, password, 0, "", "");
		waitFor("the app's sign-in as " + login, Logger::isActive);
	}

	/** Signs in as the stand-in's first user, the portal's admin. */
	public static void signIn(PortalServer server) throws Exception {
		signIn(server, "ivan.petrov@example.ru", "password1");
	}

	/** Runs the main looper until the condition holds (background requests included), or fails. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
