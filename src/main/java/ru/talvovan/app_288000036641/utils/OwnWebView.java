package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.AppLog;
import app.ui.UrlUtils;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import util.StringUtils;

/**
 * The app's web view. Pages of the app's own server stay in the view, and with auto-token on
 * they get the user's "auth_token" parameter; other addresses open in the browser. Before
 * either, a UrlProcessedListener may take the address over.
 */
public class OwnWebView extends WebView {

	/** Tells the app's own addresses from foreign ones. */
	public interface OurUrlChecker {

		/** By default an address is the app's own when it starts with the server address. */
		default boolean isOurUrl(String url) {
			String base = UrlUtils.getBaseUrl();
			return url != null && base.length() > 0 && url.startsWith(base);
		}
	}

	/** Gets every address first; true means it was handled and the view does not open it. */
	public interface UrlProcessedListener {
		boolean processUrl(String strLink);
	}

	/** The screen that shows the view; foreign addresses are opened from it. */
	public BaseActivity hostActivity = null;

	private OurUrlChecker urlChecker = new OurUrlChecker() {};
	private UrlProcessedListener urlProcessedListener = null;
	private boolean needToAutoAddToken = false;

	public OwnWebView(Context context) {
		super(context);
	}

	public OwnWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Turns on scripts and page storage and routes the page's navigation through this view. */
	public void setup() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl().toString());
			}
		});
	}

	public void setOurUrlCheckerInterface(OurUrlChecker checker) {
		urlChecker = (checker != null) ? checker : new OurUrlChecker() {};
	}

	public void setUrlProcessedInterface(UrlProcessedListener listener) {
		urlProcessedListener = listener;
	}

	/** When true, own addresses are loaded with the user's auth_token parameter. */
	public void setNeedToAutoAddToken(boolean need) {
		needToAutoAddToken = need;
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(withToken(url));
	}

	/** The address with the auth token added, when that applies and it has none yet. */
	private String withToken(String url) {
		if (!needToAutoAddToken || url == null || url.contains("auth_token=") || !urlChecker.isOurUrl(url)) {
			return url;
		}
		String token = Logger.getTokenValue();
		if (token == null || token.length() == 0) {
			return url;
		}
		return StringUtils.setParam(url, "auth_token", token);
	}

	/**
	 * True when the address was handled outside the normal load: by the listener, by a reload
	 * with the token, or by the browser.
	 */
	private boolean handleUrl(String url) {
		if (urlProcessedListener != null && urlProcessedListener.processUrl(url)) {
			return true;
		}
		if (urlChecker.isOurUrl(url)) {
			String tokenUrl = withToken(url);
			if (!tokenUrl.equals(url)) {
				super.loadUrl(tokenUrl);
				return true;
			}
			return false;
		}
		Context ctx = (hostActivity != null) ? hostActivity : getContext();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (hostActivity == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			ctx.startActivity(intent);
		} catch (Exception e) {
			AppLog.warn("OWNWEB", String.format("no viewer for url=%s e=%s", url, e.getMessage()));
		}
		return true;
	}
}
