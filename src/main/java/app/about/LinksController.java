package app.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.BitmapLoader;
import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.WebAppUrlActivity;

/**
 * The links of the start page (the home page tab when it shows the portal's own links): the
 * portal's logo, its info text and its links, each a title with its address under it while the
 * addresses are shown. The start page is what the portal's admin set in the start page editor;
 * GET /portal/startpage gives it (see {@link #readStartPage()}), and the last answer is kept in
 * the "startpage" preferences so the links show at once.
 */
public class LinksController {

	/** Preferences file of the start page. */
	public static final String PREFS = "startpage";

	/** The number of links shown. */
	public int linkCount = 0;

	private BaseActivity activity;
	private LinearLayout linksLayout;
	private ScrollView scrollView;
	private LinearLayout innerLayout;
	private LinearLayout urlsLayout;
	private ImageView logoView;
	private TextView infoText;
	private boolean shown = false;
	private boolean loading = false;

	// ---------------------------------------------------------------- the start page

	/**
	 * The start page as last read: {"info": "...", "page_name": "...", "android": bool,
	 * "ios": bool, "use_home_page": bool, "home_page_type": 0 links | 1 address | 2 service,
	 * "home_page_url": "...", "home_page_app": "type:id", "start_tab": "...",
	 * "background": "address", "font_color": "#RRGGBB", "links": [{"title", "url"}]}.
	 */
	public static JSONObject getStartPage() {
		try {
			return new JSONObject(prefs().getString("json", "{}"));
		} catch (Exception e) {
			Logger.logException(e);
			return new JSONObject();
		}
	}

	/** Keeps the start page the server gave. */
	public static void storeStartPage(JSONObject page) {
		prefs().edit().putString("json", page.toString()).apply();
	}

	/** Reads the start page from the server (on the calling thread) and keeps it; null on a failure. */
	public static JSONObject readStartPage() {
		try {
			JSONObject answer = ElementRequests.request("GET", "/portal/startpage", null);
			JSONObject page = answer.optJSONObject("startpage");
			if (page != null) {
				storeStartPage(page);
			}
			return page;
		} catch (Exception e) {
			Logger.error("LINKS", "start page not loaded", e);
			return null;
		}
	}

	private static android.content.SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------- the links

	/** Takes the views: the links block, its scroll, the inner column and the rows' layout. */
	public void init(BaseActivity activity, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout, LinearLayout urlsLayout) {
		this.activity = activity;
		this.linksLayout = linksLayout;
		this.scrollView = scrollView;
		this.innerLayout = innerLayout;
		this.urlsLayout = urlsLayout;
		logoView = new ImageView(activity);
		logoView.setAdjustViewBounds(true);
		logoView.setMaxHeight(ViewUtils.dpToPx(120, activity));
		logoView.setVisibility(View.GONE);
		infoText = new TextView(activity);
		infoText.setGravity(Gravity.CENTER);
		ViewUtils.applyFont(infoText, activity);
		int pad = ViewUtils.dpToPx(10, activity);
		infoText.setPadding(pad, pad, pad, pad);
		innerLayout.addView(logoView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		innerLayout.addView(infoText, 1);
		show(getStartPage());
	}

	/** Drops the shown links and reads them again: the kept ones at once, then the server's. */
	public void clear() {
		if (urlsLayout == null) {
			return;
		}
		urlsLayout.removeAllViews();
		linkCount = 0;
		show(getStartPage());
		if (loading) {
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject page = readStartPage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (page != null && BaseActivity.isAlive(activity)) {
							show(page);
						}
					}
				});
			}
		}, "startpage").start();
	}

	/** Shows the portal's logo over the links; null hides it. */
	public void setLogo(Bitmap logo) {
		if (logoView == null) {
			return;
		}
		logoView.setImageBitmap(logo);
		logoView.setVisibility(logo != null ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the links' addresses under their titles. */
	public void setShown(boolean shown) {
		this.shown = shown;
		if (urlsLayout == null) {
			return;
		}
		for (int i = 0; i < urlsLayout.getChildCount(); i++) {
			View address = urlsLayout.getChildAt(i).findViewWithTag("link_url");
			if (address != null) {
				address.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Draws the start page's info, colours and links. */
	private void show(JSONObject page) {
		urlsLayout.removeAllViews();
		int color = Color.BLACK;
		try {
			String fontColor = page.optString("font_color", "");
			if (fontColor.length() > 0) {
				color = Color.parseColor(fontColor);
			}
		} catch (IllegalArgumentException e) {
			Logger.warn("LINKS", "bad font colour " + page.optString("font_color"));
		}
		String info = page.optString("info", "");
		infoText.setText(info);
		infoText.setTextColor(color);
		infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		String background = page.optString("background", "");
		Bitmap bg = background.length() > 0 ? BitmapLoader.loadCached(activity, background) : null;
		if (bg != null) {
			linksLayout.setBackground(new android.graphics.drawable.BitmapDrawable(activity.getResources(), bg));
		}
		JSONArray links = page.optJSONArray("links");
		int pad = ViewUtils.dpToPx(10, activity);
		for (int i = 0; links != null && i < links.length(); i++) {
			JSONObject link = links.optJSONObject(i);
			if (link == null || link.optString("url", "").length() == 0) {
				continue;
			}
			final String title = link.optString("title", "");
			final String url = link.optString("url", "");
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			TextView titleView = new TextView(activity);
			ViewUtils.applyCaptionFont(titleView, activity);
			titleView.setText(title.length() > 0 ? title : url);
			titleView.setTextColor(color);
			TextView urlView = new TextView(activity);
			ViewUtils.applySecondaryFont(urlView, activity);
			urlView.setText(url);
			urlView.setTag("link_url");
			urlView.setVisibility(shown ? View.VISIBLE : View.GONE);
			row.addView(titleView);
			row.addView(urlView);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(title, url);
				}
			});
			urlsLayout.addView(row);
		}
		linkCount = urlsLayout.getChildCount();
		scrollView.requestLayout();
	}

	/** A link on the portal (a path or an app link) opens in the app; any other in the web view. */
	private void openLink(String title, String url) {
		if (url.startsWith("/") || url.startsWith("TalvovanAppUrlPrefix")) {
			BaseActivity.openAppUrl(url, activity);
			return;
		}
		Intent intent = new Intent(activity, WebAppUrlActivity.class);
		intent.putExtra("web_app_title_param", title);
		intent.putExtra("web_app_start_url_param", url);
		intent.putExtra("web_app_own_urls_param", "");
		BaseActivity.startActivityLogged(activity, intent, "links:open>" + url);
	}
}
