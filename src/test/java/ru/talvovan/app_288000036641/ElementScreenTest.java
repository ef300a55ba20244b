package ru.talvovan.app_288000036641;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import app.marks.ui.ElementFragment;
import app.marks.ui.ElementInfoFragment;
import app.marks.ui.InfoFragment;
import app.marks.ui.MessagesFragment;
import stubs.PortalServer;

/**
 * The screen of one element, reached from the launcher's lists: a user's pages (conversation,
 * info) and a channel's (feed, info), the conversation's quotes, files and links, and where a
 * link leads.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementScreenTest {

	private PortalServer server;
	private ActivityController<ContactsMainMenuActivity> launcher;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		Harness.signIn(server);
	}

	@After
	public void tearDown() {
		if (launcher != null) {
			launcher.close();
		}
		server.stop();
	}

	// ---------------------------------------------------------------- helpers

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The visible texts of a view, each followed by "|". */
	private static String screen(View root) {
		StringBuilder out = new StringBuilder();
		texts(root, out);
		return out.toString();
	}

	private static String screen(Activity a) {
		return screen(a.getWindow().getDecorView());
	}

	/** The visible text view whose text starts with the text. */
	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView t = find(((ViewGroup) view).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Taps the view, or the nearest view around it that listens to taps, as a finger does. */
	private static void tap(View v) {
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		assertNotNull("nothing to tap", v);
		v.performClick();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static JSONObject post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Maria (user 2), from her own client, writes to the signed-in user. */
	private void mariaWrites(String text) throws Exception {
		String token = post(server.getBaseUrl() + "/local/login", "login=maria.smirnova@example.ru&password=password2").getString("token");
		JSONObject sent = post(server.getBaseUrl() + "/messages/send?user_id=2&session_id=" + token, "user=1&text=" + URLEncoder.encode(text, "UTF-8"));
		assertTrue(sent.toString(), sent.has("message"));
	}

	/** The launcher, its contacts tab, a tap on Maria's row: her screen, on the conversation. */
	private OtherUserActivity openMaria(String waitFor) throws Exception {
		launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
		View root = launcher.get().getWindow().getDecorView();
		Harness.waitFor("Maria's row", () -> find(root, "Мария Смирнова") != null);
		tap(find(root, "Мария Смирнова"));
		OtherUserActivity a = Robolectric.buildActivity(OtherUserActivity.class, nextStarted()).setup().get();
		Harness.waitFor("the conversation", () -> screen(a).contains(waitFor));
		return a;
	}

	/** Touches the middle of the linked words in the text view: down, then up. */
	private static void tapLink(TextView tv, String words) {
		int at = tv.getText().toString().indexOf(words);
		assertTrue(tv.getText().toString(), at >= 0);
		Layout layout = tv.getLayout();
		int mid = at + words.length() / 2;
		int line = layout.getLineForOffset(mid);
		float x = layout.getPrimaryHorizontal(mid) + tv.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tv.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	// ---------------------------------------------------------------- jobs

	/** Job 10: a user's screen: header, pages as tabs, the menu's page switch, back through the pages. */
	@Test
	public void userScreenFromTheContactsShowsHeaderTabsMenuAndGoesBackThroughItsPages() throws Exception {
		OtherUserActivity a = openMaria("Привет! Отчёт по продажам готов.");
		assertEquals("Мария Смирнова", ((TextView) a.findViewById(R.id.AppBarUserName)).getText().toString());
		assertEquals("На работе", ((TextView) a.findViewById(R.id.AppBarUserExStatus)).getText().toString());
		// messages, channel (she has none: dimmed), marks, info, reminders
		TabLayout tabs = a.findViewById(R.id.otherUserPagerTabLayout);
		assertEquals(5, tabs.getTabCount());
		assertTrue(a.tabs.currentFragment() instanceof MessagesFragment);

		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem pages = menu.findItem(10022);
		assertEquals("Сообщения", pages.getTitle().toString());
		MenuItem info = pages.getSubMenu().findItem(10019);
		assertEquals("Информация", info.getTitle().toString());
		assertTrue(pages.getSubMenu().findItem(10014).isChecked());
		assertNull("no channel page for a user without one", pages.getSubMenu().findItem(10015));
		a.onOptionsItemSelected(info);
		Harness.waitFor("the info page", () -> a.tabs.currentFragment() instanceof InfoFragment);
		tap(tabs.getTabAt(2).getCustomView());
		Harness.waitFor("the marks page", () -> a.tabs.isMarksTabActive());
		assertEquals("the underline under the marks tab, after the dimmed channel tab", 2, tabs.getSelectedTabPosition());

		a.onBackPressed();
		assertTrue(a.tabs.currentFragment() instanceof InfoFragment);
		a.onBackPressed();
		assertTrue(a.tabs.currentFragment() instanceof MessagesFragment);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** A message sent while the conversation reloads (the screen shown again) stays in the list once both have answered. */
	@Test
	public void aMessageSentWhileTheConversationReloadsStaysInTheList() throws Exception {
		OtherUserActivity a = openMaria("Привет! Отчёт по продажам готов.");
		View page = a.tabs.currentFragment().getView();
		a.tabs.currentFragment().onResume(); // shown again: the list reloads
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10); // until its answer is in, not yet taken: then send
		}
		TextView send = find(page, "Отправить");
		((TextView) ((ViewGroup) send.getParent()).getChildAt(0)).setText("Уже отправляю");
		tap(send);
		Harness.waitFor("the message sent", () -> screen(page).contains("|Уже отправляю|"));
	}

	/** Job 11: a message with a quote, a file and links, as the conversation shows it; its file opens. */
	@Test
	public void conversationShowsQuoteFileAndLinksAndOpensTheFile() throws Exception {
		mariaWrites("Смотри [quote msgid=2:1;sender=2:2;date=1700000000]Отчёт готов.[/quote]Вот [b]отчёт[/b] и сайт https://example.org/page"
				+ "[files_json]{\"files\":[{\"file_name\":\"report.pdf\",\"file_url\":\"/files/report.pdf\",\"file_size\":2048,\"file_ext\":\"pdf\"}]}[/files_json]");
		// a quote and a user the app does not hold yet: fetched, then named, the row drawn again with its quote cached
		mariaWrites("[quote msgid=2:1;sender=2:2;date=1700000000]Отчёт готов.[/quote]Спроси [user=7]");
		OtherUserActivity a = openMaria("report.pdf");
		Harness.waitFor("the name", () -> screen(a).contains("Сергей Новиков"));
		String seen = screen(a.tabs.currentFragment().getView());
		assertTrue(seen, seen.contains("|Мария Смирнова|14.11.2023|Отчёт готов.|Спроси Сергей Новиков|"));
		assertTrue(seen, seen.contains("Мария Смирнова|14.11.2023|Отчёт готов.|Смотри Вот отчёт и сайт https://example.org/page|report.pdf|(2.0 КБ)|"));
		assertFalse(seen, seen.contains("[quote") || seen.contains("files_json") || seen.contains("[b]"));
		TextView text = find(a.getWindow().getDecorView(), "Смотри");
		assertEquals(1, ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.URLSpan.class).length);

		tap(find(a.getWindow().getDecorView(), "report.pdf"));
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(server.getBaseUrl() + "/files/report.pdf", open.getDataString());
	}

	/** Job 12: a message's links: a unique name found on the server, a web page, a picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void linksOfAMessageOpenTheElementFoundOnTheServerTheWebPageAndThePicture() throws Exception {
		mariaWrites("Наш [url=@runners]клуб бега[/url], сайт https://example.org/run и фото [img]/files/run.png[/img]");
		OtherUserActivity a = openMaria("Наш клуб бега");
		TextView text = find(a.getWindow().getDecorView(), "Наш клуб бега");

		tapLink(text, "клуб бега");
		Harness.waitFor("the lookup", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent club = nextStarted();
		assertEquals(OneElementActivity.class.getName(), club.getComponent().getClassName());
		assertEquals("4:2", club.getStringExtra("bundle_param_element"));

		tapLink(text, "example.org");
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://example.org/run", page.getDataString());

		tapLink(text, "\uFFFC");
		Intent picture = nextStarted();
		assertEquals(ImgViewerActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals(1, picture.getIntExtra("img_count_param", 0));
		assertEquals("/files/run.png", picture.getStringExtra("img_url_prefix_0"));
		Robolectric.buildActivity(ImgViewerActivity.class, picture).setup();
	}

	/** Job 13 (and 10 for an element): a channel from the channels tab, its feed and its info page. */
	@Test
	public void channelFromTheChannelsTabShowsItsFeedAndItsInfoPage() throws Exception {
		launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
		((TabLayout) launcher.get().findViewById(R.id.contactsMainMenuTabs)).getTabAt(1).select();
		View root = launcher.get().getWindow().getDecorView();
		Harness.waitFor("the channels", () -> find(root, "Новости портала") != null);
		tap(find(root, "Новости портала"));
		OneElementActivity a = Robolectric.buildActivity(OneElementActivity.class, nextStarted()).setup().get();
		Harness.waitFor("the feed", () -> screen(a).contains("Опрос про столовую будет?"));
		assertTrue(a.elementController.currentFragment() instanceof ElementFragment);
		assertEquals("Новости портала", ((TextView) a.findViewById(R.id.AppBarUserName)).getText().toString());

		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		Menu pages = menu.findItem(10033).getSubMenu();
		assertTrue(pages.findItem(10028).isChecked());
		assertNull("an element has no messages page", pages.findItem(10027));
		assertEquals("Информация", pages.findItem(10031).getTitle().toString());
		assertTrue("every page but the one shown can be chosen", pages.findItem(10031).isEnabled() && !pages.findItem(10028).isEnabled());

		// messages (none for a channel), feed with its unread count, marks, info
		TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
		assertEquals(4, tabs.getTabCount());
		assertEquals("1|", screen(tabs.getTabAt(1).getCustomView()));
		tap(tabs.getTabAt(3).getCustomView());
		Harness.waitFor("the info page", () -> a.elementController.currentFragment() instanceof ElementInfoFragment);
		View info = a.elementController.currentFragment().getView();
		assertEquals("Новости портала|Что нового на портале|Участников: 6|Открыть канал|", screen(info));
		tap(find(info, "Открыть канал"));
		Harness.waitFor("back on the feed", () -> a.elementController.currentFragment() instanceof ElementFragment);
	}

	// ---------------------------------------------------------------- rules

	/** A quote without a message id, a quote ending in files, a message of files only. */
	@Test
	public void quotesAndFileBlocksAreReadAtTheirEdges() throws Exception {
		mariaWrites("[quote sender=2:2;date=1700000000]Без ссылки на сообщение[/quote]Ответ на цитату");
		String files = "[files_json]{\"files\":[{\"file_name\":\"a.txt\",\"file_url\":\"/files/a.txt\"},{\"file_name\":\"\",\"file_url\":\"/files/b\"}]}[/files_json]";
		mariaWrites("[quote msgid=2:1;date=1700000000]Два файла" + files.replace("\"\",", "\"c.txt\",") + "[/quote]" + files);
		OtherUserActivity a = openMaria("a.txt");
		String seen = screen(a.tabs.currentFragment().getView());
		assertTrue(seen, seen.contains("Мария Смирнова|14.11.2023|Без ссылки на сообщение|Ответ на цитату|"));
		// the quote's files become a word; a file without a name is left out; no text of its own
		assertTrue(seen, seen.contains("|14.11.2023|Два файла\nФайлы|a.txt|"));
		assertFalse(seen, seen.contains("files_json") || seen.contains("/files/b"));
	}

	/** Links that find nothing, name a user, an element page or a web page of the server. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void linksToUnknownNamesUsersAndServerPagesLeadWhereTheyShould() throws Exception {
		String base = server.getBaseUrl();
		mariaWrites("[url=@nobody]Никто[/url] [url=@popov]Попов[/url] [url=" + base + "/element/1:1]Ромашка[/url] [url=" + base + "/apps/1]Календарь[/url]");
		OtherUserActivity a = openMaria("Никто");
		TextView text = find(a.getWindow().getDecorView(), "Никто");

		tapLink(text, "Никто");
		Harness.waitFor("the failed lookup", () -> "Не удалось определить элемент".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted());

		tapLink(text, "Попов");
		Harness.waitFor("the lookup", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent user = nextStarted();
		assertEquals(OtherUserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("2:5", user.getStringExtra("bundle_param_element"));

		tapLink(text, "Ромашка");
		Intent element = nextStarted();
		assertEquals(OneElementActivity.class.getName(), element.getComponent().getClassName());
		assertEquals("1:1", element.getStringExtra("bundle_param_element"));

		tapLink(text, "Календарь");
		Intent page = nextStarted();
		assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("web_app_start_url_param"), page.getStringExtra("web_app_start_url_param").startsWith(base + "/apps/1"));
	}

	/** A user's info page: the department's name as loaded, the elements the user is in, the fifth behind a toggle. */
	@Test
	public void userInfoListsWhatTheUserIsInAndOpensIt() throws Exception {
		OtherUserActivity a = openMaria("Привет! Отчёт по продажам готов.");
		a.tabs.launchFragment(a.getString(R.string.action_other_user_info), null, false);
		Harness.waitFor("the info page", () -> a.tabs.currentFragment() instanceof InfoFragment
				&& screen(a.tabs.currentFragment().getView()).contains("Отдел: Отдел продаж|"));
		View info = a.tabs.currentFragment().getView();
		Harness.waitFor("the names", () -> screen(info).contains("|Отделы и каналы|Клуб любителей бега|Пробежки по выходным|Новости портала|"
				+ "Что нового на портале|ООО «Ромашка»|Оптовая торговля цветами|Отдел продаж|Продажи и работа с клиентами|"));
		assertFalse(screen(info).contains("Ромашка: объявления"));
		tap(info.findViewWithTag("hidden"));
		assertTrue(screen(info).endsWith("|Ромашка: объявления|Объявления для сотрудников|"));
		tap(find(info, "ООО «Ромашка»"));
		assertEquals("1:1", nextStarted().getStringExtra("bundle_param_element"));
	}

	/** Made anew (a turn of the device), the screen keeps its page, and the controller knows the page shown. */
	@Test
	public void screenMadeAnewKeepsItsPageAndKnowsThePageShown() throws Exception {
		launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
		BaseActivity.openUserProfile(launcher.get(), 2, 2);
		ActivityController<OtherUserActivity> c = Robolectric.buildActivity(OtherUserActivity.class, nextStarted()).setup();
		Harness.waitFor("the info page", () -> c.get().tabs.currentFragment() instanceof InfoFragment);
		c.recreate();
		Harness.waitFor("the info page again", () -> c.get().tabs.currentFragment() instanceof InfoFragment);
		assertTrue(c.get().tabs.currentFragment().isAdded());
		assertTrue(screen(c.get().tabs.currentFragment().getView()).startsWith("Мария Смирнова|На работе|"));
	}
}
