package app.about;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.UserAgentHelper;
import common.LogReporter;
import contacts.BaseContact;
import contacts.Element;
import logging.ServerUrls;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000036641.utils.OwnWebView;
import ui.ActionDispatcher;

/**
 * A web application's page in the app's web view, for the web page screen and the start page
 * tab. The page is loaded from its start address, with the user's auth token when the page
 * needs it (own addresses only: the server's, and those listed in ownUrls; with openInApp every
 * address stays in the view). The page talks to the app through the script object
 * "TalvovanApp": postMessage(text) goes to the AuthMessageHandler, which answers a sign-in
 * request with message 195 (obj: the address to load, with the token) or 193 (no token: the
 * user must sign in). A page that fails shows the error views (retry, network settings, send
 * the log), or a dialog with showErrorAsDialog. Files the page offers are downloaded to the
 * downloaded files' folder and a bar leads to them. With an element, the screen's
 * bar shows its avatar, name and status, and the menu offers its pages (10026 messages for a
 * user, 10027 channel, 10028 marks, 10029 information).
 */
public class AppUrlController implements View.OnClickListener {

	/** Takes a message the page posted; true when it was handled. */
	public interface AuthMessageHandler {
		boolean handle(String messageValue);
	}

	/** The avatar shown in the screen's bar. */
	public interface IconProvider {
		Drawable getIcon();
	}

	/** The name and status line shown in the screen's bar. */
	public interface TitleProvider {
		String getTitle();

		String getSubtitle();
	}

	/** The request code of the file chooser. */
	private static final int REQUEST_FILE_CHOOSER = 4711;

	private String startUrl;
	private String ownUrls;
	private final String logTag;
	private final boolean needToken;
	private final boolean showErrorAsDialog;
	private String title;
	private final String elementName;
	private final String elementAvatarUrl;
	private Element element;
	private final AuthMessageHandler authHandler;
	private final IconProvider iconProvider;
	private final TitleProvider titleProvider;
	private final boolean statusLikeInActivity;
	private final boolean openInApp;

	private BaseActivity activity;
	private Object host;
	private OwnWebView web;
	private ScrollView errorLayout;
	private TextView errorCaption;
	private TextView errorText;
	private ImageView progressImage;
	private SwipeRefreshLayout swipe;
	private LinearLayout downloadsLayout;
	private TextView downloadsText;

	private ImageView barPhoto;
	private TextView barName;
	private TextView barStatus;

	private boolean autoLoad = false;
	private boolean loaded = false;
	private boolean pageFailed = false;
	private ValueCallback<Uri[]> pendingChooser = null;

	public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog, String title,
			String elementName, String elementAvatarUrl, Element element, AuthMessageHandler authHandler, IconProvider iconProvider,
			TitleProvider titleProvider, boolean statusLikeInActivity, boolean openInApp) {
		this.startUrl = startUrl != null ? startUrl : "";
		this.ownUrls = ownUrls != null ? ownUrls : "";
		this.logTag = logTag;
		this.needToken = needToken;
		this.showErrorAsDialog = showErrorAsDialog;
		this.title = title != null ? title : "";
		this.elementName = elementName;
		this.elementAvatarUrl = elementAvatarUrl;
		this.element = element;
		this.authHandler = authHandler;
		this.iconProvider = iconProvider;
		this.titleProvider = titleProvider;
		this.statusLikeInActivity = statusLikeInActivity;
		this.openInApp = openInApp;
	}

	/**
	 * Takes the views; the download bar, its close button and the reload button may be null.
	 * host is the activity or fragment that gets the file chooser's result; clearCache starts
	 * from an empty page cache.
	 */
	public void init(BaseActivity activity, OwnWebView web, ScrollView errorLayout, ImageView errorImage, TextView errorCaption,
			TextView errorText, Button retryButton, Button netSettingsButton, Button sendLogButton, ImageView progressImage,
			SwipeRefreshLayout swipe, LinearLayout downloadsLayout, TextView downloadsText, ImageView downloadsClose,
			boolean clearCache, Object host, Button reloadButton) {
		this.activity = activity;
		this.host = host;
		this.web = web;
		this.errorLayout = errorLayout;
		this.errorCaption = errorCaption;
		this.errorText = errorText;
		this.progressImage = progressImage;
		this.swipe = swipe;
		this.downloadsLayout = downloadsLayout;
		this.downloadsText = downloadsText;

		if (errorImage != null) {
			errorImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_warning_yellow"));
		}
		if (retryButton != null) {
			retryButton.setOnClickListener(v -> reload(!loaded));
		}
		if (reloadButton != null) {
			reloadButton.setOnClickListener(v -> reload(false));
		}
		if (netSettingsButton != null) {
			netSettingsButton.setOnClickListener(v -> BaseActivity.startActivityLogged(activity,
					new Intent(Settings.ACTION_WIRELESS_SETTINGS), logTag + ":net_settings"));
		}
		if (sendLogButton != null) {
			sendLogButton.setOnClickListener(v -> sendOwnLog());
		}
		if (swipe != null) {
			swipe.setOnRefreshListener(() -> reload(false));
		}
		if (downloadsLayout != null) {
			downloadsLayout.setVisibility(View.GONE);
			downloadsLayout.setOnClickListener(v -> BaseActivity.startActivityLogged(activity,
					new Intent(activity, WebDavDownloadedFilesActivity.class), logTag + ":downloads"));
		}
		if (downloadsClose != null) {
			downloadsClose.setOnClickListener(v -> downloadsLayout.setVisibility(View.GONE));
		}
		if (web != null) {
			setupWebView(clearCache);
		}
	}

	private void setupWebView(boolean clearCache) {
		web.hostActivity = activity;
		web.setup();
		web.setNeedToAutoAddToken(needToken);
		final OwnWebView.OurUrlChecker ours = new OwnWebView.OurUrlChecker() {
			@Override
			public boolean isOurUrl(String url) {
				return OwnWebView.OurUrlChecker.super.isOurUrl(url) || isOwnUrl(url);
			}
		};
		web.setOurUrlCheckerInterface(ours);
		if (openInApp) {
			// every address stays in the view, but only the app's own get the user's token
			web.setUrlProcessedInterface(url -> {
				if (ours.isOurUrl(url)) {
					return false;
				}
				web.loadUrl(url);
				return true;
			});
		}
		if (clearCache) {
			web.clearCache(true);
		}
		final WebViewClient navigation = web.getWebViewClient();
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return navigation.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageFailed = false;
				showProgress(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				showProgress(false);
				if (!pageFailed) {
					loaded = true;
					showError(null);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (request.isForMainFrame()) {
					pageFailed = true;
					showError(String.valueOf(error.getDescription()));
				}
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (title.length() == 0 && element == null && pageTitle != null && BaseActivity.isAlive(activity)) {
					activity.setActionBarTitle(pageTitle);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				if (pendingChooser != null) {
					pendingChooser.onReceiveValue(null);
				}
				pendingChooser = callback;
				Intent intent = params.createIntent();
				try {
					if (host instanceof Fragment) {
						((Fragment) host).startActivityForResult(intent, REQUEST_FILE_CHOOSER);
					} else {
						activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
					}
				} catch (Exception e) {
					Logger.warn(logTag, "no file chooser: " + e.getMessage());
					pendingChooser = null;
					return false;
				}
				return true;
			}
		});
		web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
				download(url, URLUtil.guessFileName(url, contentDisposition, mimeType)));
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void postMessage(final String message) {
				if (activity != null) {
					activity.runOnUiThread(() -> {
						if (authHandler == null || !authHandler.handle(message)) {
							Logger.info(logTag, "page message not handled");
						}
					});
				}
			}
		}, "TalvovanApp");
	}

	/** True for an address that starts with one of ownUrls (separated by ';', ',' or spaces). */
	private boolean isOwnUrl(String url) {
		if (url == null) {
			return false;
		}
		for (String own : ownUrls.split("[;,\\s]+")) {
			if (own.length() > 0 && url.startsWith(ServerUrls.mapHost(own))) {
				return true;
			}
		}
		return false;
	}

	/** Loads the start page. */
	public void start() {
		reload(true);
	}

	/**
	 * Sets the page to show: its start address, own addresses, title and element. With auto-load
	 * the page is loaded at once when nothing has been loaded yet.
	 */
	public void loadUrl(String url, String ownUrls, String title, Element element) {
		this.startUrl = url != null ? url : "";
		this.ownUrls = ownUrls != null ? ownUrls : "";
		this.title = title != null ? title : "";
		this.element = element;
		if (autoLoad && !loaded && web != null && web.getUrl() == null) {
			reload(true);
		}
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	/** Loads the start page again (fromStart) or reloads the page shown. */
	public void reload(boolean fromStart) {
		if (web == null) {
			return;
		}
		if (fromStart || web.getUrl() == null) {
			if (startUrl.length() == 0) {
				showProgress(false);
				return;
			}
			String url = ServerUrls.mapHost(startUrl);
			Logger.info(logTag, "load " + url);
			web.loadUrl(url);
		} else {
			web.reload();
		}
	}

	/** The address shown, "" before any. */
	public String getCurrentUrl() {
		String url = web != null ? web.getUrl() : null;
		return url != null ? url : "";
	}

	/** Goes back a page in the view; false when there is no page to go back to. */
	public boolean onBackPressed() {
		if (web != null && web.canGoBack()) {
			showError(null);
			web.goBack();
			return true;
		}
		return false;
	}

	/**
	 * The page's sign-in answers: 195 loads the address given (it carries the token), 193 tells
	 * that the user must sign in first. Other messages are not this controller's.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 195:
				if (web != null && msg.obj instanceof String) {
					web.loadUrl((String) msg.obj);
				}
				return true;
			case 193:
				showError("Для работы с приложением войдите в свою учетную запись");
				return true;
			default:
				return false;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_FILE_CHOOSER || pendingChooser == null) {
			return;
		}
		pendingChooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		pendingChooser = null;
	}

	/** Downloads need no permission (they go into the app's own folder): nothing to do. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/** Back on screen: the bar shows the element's current state. */
	public void onResume() {
		invalidateActionBar();
	}

	/**
	 * Downloads a file the page offers (with the page's cookies) into the downloaded files'
	 * folder, shows the bar that leads there and tells the change (message 66).
	 */
	private void download(final String url, String fileName) {
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		final File file = DownloadedFilesController.freeFile(fileName);
		showDownload("Загружается «%s». Перейти к загрузкам", file);
		new Thread(() -> {
			boolean done = false;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try {
					UserAgentHelper.applyUserAgent(conn);
					String cookies = CookieManager.getInstance().getCookie(url);
					if (cookies != null) {
						conn.setRequestProperty("Cookie", cookies);
					}
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
							out.write(buffer, 0, n);
						}
					}
					done = true;
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				Logger.logException(e);
				file.delete();
			}
			final boolean saved = done;
			activity.runOnUiThread(() -> {
				if (saved) {
					ActionDispatcher.dispatch(66, DownloadedFilesController.ARG_DOWNLOADED_FILES, 0, file.getName());
					showDownload("Загружен «%s». Перейти к загрузкам", file);
				} else if (BaseActivity.isAlive(activity)) {
					if (downloadsLayout != null) {
						downloadsLayout.setVisibility(View.GONE);
					}
					Toast.makeText(activity, "Файл не загружен: " + file.getName(), Toast.LENGTH_LONG).show();
				}
			});
		}, "page-download").start();
	}

	private void showDownload(String text, File file) {
		if (downloadsLayout != null && BaseActivity.isAlive(activity)) {
			if (downloadsText != null) {
				downloadsText.setText(String.format(text, file.getName()));
			}
			downloadsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showProgress(boolean on) {
		if (progressImage != null) {
			progressImage.setVisibility(on ? View.VISIBLE : View.GONE);
		}
		if (!on && swipe != null) {
			swipe.setRefreshing(false);
		}
	}

	/** Shows the error (null hides it): as the error views, or as a dialog with showErrorAsDialog. */
	private void showError(String error) {
		if (error == null) {
			if (errorLayout != null) {
				errorLayout.setVisibility(View.GONE);
			}
			if (swipe != null) {
				swipe.setVisibility(View.VISIBLE);
			}
			return;
		}
		Logger.warn(logTag, String.format("page error %s url=%s", error, getCurrentUrl()));
		if (showErrorAsDialog && BaseActivity.isAlive(activity)) {
			new AlertDialog.Builder(activity).setTitle("Страница недоступна").setMessage(error)
					.setPositiveButton("Повторить", (d, w) -> reload(!loaded))
					.setNegativeButton("Закрыть", null).show();
			return;
		}
		if (errorCaption != null) {
			errorCaption.setText("Страница недоступна");
		}
		if (errorText != null) {
			errorText.setText(error);
		}
		if (errorLayout != null) {
			errorLayout.setVisibility(View.VISIBLE);
		}
		if (swipe != null) {
			swipe.setVisibility(View.GONE);
		}
	}

	/** Sends the app's log, with the page's address as where it was sent from. */
	public boolean sendOwnLog() {
		if (!BaseActivity.isAlive(activity)) {
			return false;
		}
		LogReporter.send(activity, String.format("%s>%s", logTag, getCurrentUrl()), "отчета", false,
				() -> activity.showPreloader(true), () -> activity.showPreloader(false));
		return true;
	}

	/** True when the bar shows an element. */
	public boolean isAvailable() {
		return element != null;
	}

	/** Takes the views of the screen's bar that shows the element (any may be null). */
	public void bindActionBar(View actionBar, ImageView photo, ImageView status, ImageView draft, ImageView alarm, ImageView typing,
			LinearLayout clickableLayout, LinearLayout leftLayout, LinearLayout rightLayout, TextView name, TextView exStatus) {
		this.barPhoto = photo;
		this.barName = name;
		this.barStatus = exStatus;
		for (View v : new View[] { status, draft, alarm, typing }) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		for (View v : new View[] { clickableLayout, leftLayout, rightLayout, photo }) {
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	/** Fills the bar: the element's avatar, name and status, or the page's title. */
	public void invalidateActionBar() {
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		if (element == null) {
			if (title.length() > 0) {
				activity.setActionBarTitle(title);
			}
			return;
		}
		// an element the starter gave no name for (a service row passes only its title) shows the title
		String name = titleProvider != null && element.getName().trim().length() > 0 ? titleProvider.getTitle() : null;
		if (name == null || name.length() == 0) {
			name = elementName != null && elementName.length() > 0 ? elementName : title;
		}
		if (barName != null) {
			barName.setText(name);
		} else {
			activity.setActionBarTitle(name);
		}
		if (barStatus != null) {
			String status = statusLikeInActivity && titleProvider != null ? titleProvider.getSubtitle() : null;
			barStatus.setText(status != null ? status : "");
			barStatus.setVisibility(status != null && status.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (barPhoto != null) {
			Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
			if (icon == null && elementAvatarUrl != null) {
				icon = ResourceUtils.loadDrawable(elementAvatarUrl);
			}
			barPhoto.setImageDrawable(icon);
		}
	}

	/** A tap on the bar opens the element's information. */
	@Override
	public void onClick(View v) {
		if (element != null && BaseActivity.isAlive(activity)) {
			BaseActivity.openInfo(activity, element);
		}
	}

	/** The element's pages in the menu: 10026 messages (a user only), 10027 channel, 10028 marks, 10029 information. */
	public boolean isOptionShown(int id) {
		if (element == null) {
			return false;
		}
		switch (id) {
			case 10026:
				return element instanceof BaseContact;
			case 10027:
				return element.isFeedEnabled();
			case 10028:
			case 10029:
				return true;
			default:
				return false;
		}
	}

	public String getCaption(int id) {
		switch (id) {
			case 10026:
				return "Сообщения";
			case 10027:
				return "Канал";
			case 10028:
				return "Пометки";
			case 10029:
				return "Информация";
			default:
				return null;
		}
	}

	/** Opens the element's page for a menu item; false for an item that is not this controller's. */
	public boolean processOption(int id) {
		if (!isOptionShown(id) || !BaseActivity.isAlive(activity)) {
			return false;
		}
		switch (id) {
			case 10026:
				BaseActivity.openElement(activity, element);
				return true;
			case 10027:
				BaseActivity.openForum(activity, element);
				return true;
			case 10028:
				BaseActivity.openMarks(activity, element, false);
				return true;
			case 10029:
				BaseActivity.openInfo(activity, element);
				return true;
			default:
				return false;
		}
	}
}
