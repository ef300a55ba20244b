package ru.talvovan.app_288000036641;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.PortalServer;

/**
 * Starts the app as README says: the stand-in server, then ApplicationCustom under Robolectric
 * with its "server" setting pointed at the stand-in, signed in by the app with the stand-in's first
 * user's saved login and password, then the launcher, once its contacts tab shows the server's
 * groups. Prints the screen's visible texts and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		PortalServer server = Harness.startServer();
		Harness.signIn(server);
		try (ActivityController<ContactsMainMenuActivity> c = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup()) {
			ExpandableListView contacts = c.get().findViewById(R.id.contactsListView);
			Harness.waitFor("the contact groups", () -> contacts.getExpandableListAdapter().getGroupCount() > 0 && contacts.getChildCount() > 1);
			shadowOf(Looper.getMainLooper()).idle();
			View root = c.get().getWindow().getDecorView();
			printTexts(root);
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to target/launcher.png; server " + server.getBaseUrl());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
