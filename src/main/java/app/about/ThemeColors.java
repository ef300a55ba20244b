package app.about;

import android.content.Intent;

import app.ui.UrlUtils;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * A pair of theme colours (an icon's foreground over its background), and the opening of the
 * app's own themed pages: addresses on the app's server show inside the app.
 */
public class ThemeColors {

	public final int foreground;
	public final int background;

	public ThemeColors(int foreground, int background) {
		this.foreground = foreground;
		this.background = background;
	}

	/**
	 * Opens an address of the app's own server (UrlUtils.getBaseUrl) in WebAppUrlActivity with
	 * the given title. Returns 1 when it was opened, 0 when it is such an address but open was
	 * false, and -1 for any other address, which the caller then opens itself. appMode asks for
	 * the page's app mode (run_mode=app); backIsArrow shows a back arrow instead of closing.
	 */
	public static int tryOpen(String url, BaseActivity activity, boolean open, String title, boolean appMode, boolean backIsArrow) {
		String base = UrlUtils.getBaseUrl();
		if (url == null || base == null || base.length() == 0 || !url.startsWith(base)) {
			return -1;
		}
		if (!open) {
			return 0;
		}
		String target = url;
		if (appMode && !target.contains("run_mode=")) {
			int hash = target.indexOf('#');
			String head = hash >= 0 ? target.substring(0, hash) : target;
			String fragment = hash >= 0 ? target.substring(hash) : "";
			target = head + (head.contains("?") ? "&" : "?") + "run_mode=app" + fragment;
		}
		Intent intent = new Intent().setClassName(activity, "ru.talvovan.app_288000036641.WebAppUrlActivity");
		intent.putExtra("web_app_title_param", title != null && title.length() > 0 ? title : "Приложение");
		intent.putExtra("web_app_start_url_param", target);
		intent.putExtra("web_app_back_is_arrow_param", backIsArrow);
		activity.startActivity(intent);
		return 1;
	}
}
