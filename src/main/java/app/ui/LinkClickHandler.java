/*
 * Routes a tapped link either straight to a handler or through a two-item popup menu. showLinkMenu
 * first tries WebDAV resolution, then works out a copyable alias for the link (resolver alias,
 * chat image URL or activity alias) and leaves opening to showLinkMenuOpenOnly, a thin wrapper
 * over openUrl. openUrl checks, in order, the default URL, locally handled links, chat image keys,
 * app, repost, forum-info, local buffer, mail and phone links and unique-name links, then WebDAV,
 * and finally a theme match or a browser. Every path of showLinkMenu returns true, and openUrl
 * returns false only for a null activity or URL.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.about.ThemeColors;
import app.ui.Logger.MessageKey;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ImgViewerActivity;
import ru.talvovan.app_288000036641.WebAppUrlActivity;
import app.util.ChatTitles;
import util.StringUtils;
import util.UrlHelper;
import util.UrlParams;
import ui.ActionDispatcher;

/**
 * Handles user-initiated link/URL clicks.
 */
public class LinkClickHandler {

	/**
	 * Shows a popup menu for a clicked link with Open and Copy actions.
	 * Resolves WebDAV targets and alternative URLs before showing.
	 */
	public static boolean showLinkMenu(final String urlGet, final BaseActivity activity, View events_view, final int x, final int y) {
		// A missing view, activity or URL counts as a consumed click: nothing is shown and true is
		// returned, unlike openUrl, which returns false for a null activity or URL.
		if(events_view == null || activity == null || urlGet == null) return true;

		// WebDAV links skip the menu entirely. A negative target index means no single setting
		// matched, so the file is opened against all settings; otherwise the URL is resolved for
		// that one setting index, and a null result falls through to the normal menu logic below.
		if(AppState.isWebdavEnabled()) {
			AppState.WebdavTarget target = AppState.resolveWebdav(urlGet);
			if(target.found) {
				String clean_disk_url = target.url;
				if(target.index < 0) {
					Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", clean_disk_url));
					PermissionHelper.openWebdavFile(clean_disk_url, AppState.getSession(), events_view,x,y,true);
					return true;
				}
				String path = AppState.resolveUrl(clean_disk_url, target.index);
				if(path != null) {
					Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", path, target.index));
					PermissionHelper.openWebdavSetting(path, target.index, AppState.getSession(), events_view, x, y, true);
					return true;
				}
			}
		}
		
		// The default URL gets no menu and goes straight to showLinkMenuOpenOnly, where openUrl
		// only logs an event for it because isButtonPressed is false.
		boolean show_menu = !urlGet.equals(StringUtils.getDefaultUrl());
		
		// isUrlClickBlock stays true until some resolver supplies a copyable alias; each later
		// resolver runs only while it is still true.
		boolean isUrlClickBlock = show_menu;
		String urlGetAlias = urlGet;
		
		if(show_menu) {
			// The LinkResolver alias is used only if it is non-null and non-empty; an empty string
			// keeps the link blocked, so the next resolvers are tried.
			String urlGetAliasTmp = LinkResolver.resolveUrl(urlGet);
			if(urlGetAliasTmp != null && urlGetAliasTmp.length()>0) {
				urlGetAlias = urlGetAliasTmp;
				isUrlClickBlock = false;
			}
		}
		
		// alt for links
		if(isUrlClickBlock) {
			// For a chat image key, the copyable link becomes the img_url_<index> parameter of the
			// referenced message, e.g. index 2 reads img_url_2, with an empty string if that
			// parameter is absent. If the message cannot be found by its key, ChatTitles supplies
			// a fallback URL instead.
			String imgI = ChatTitles.extractKey(urlGet);
			if(imgI != null) {
				final MessageKey key = ChatTitles.parseKey(imgI);
				int ind = ChatTitles.parseIndex(imgI);
				String msg = activity.getMessageByKey(key);
				if(msg != null) {
					urlGetAlias = UrlParams.getParam(msg, "img_url_" + String.valueOf(ind),"");
				} else {
					urlGetAlias = ChatTitles.fallbackUrl(urlGet);
				}
				isUrlClickBlock = false;
			}
		}
		
		if(isUrlClickBlock) {
			// Last-resort alias lookup; unlike the LinkResolver step, any non-null result is
			// accepted, even an empty string.
			String urlGetAliasTmp = BaseActivity.resolveAlias(urlGet);
			if(urlGetAliasTmp != null) {
				urlGetAlias = urlGetAliasTmp;
				isUrlClickBlock = false;
			}
		}
		
		// Repost links and local buffer links are never offered in the menu; clearing show_menu
		// sends them directly to showLinkMenuOpenOnly below.
		if( urlGet.startsWith("TalvovanRepostPrefix") ) {
			isUrlClickBlock = false;
			show_menu = false;
		}
		
		if( urlGet.startsWith("localbuf://") ) {
			isUrlClickBlock = false;
			show_menu = false;
		}
		
		// With no alias found, the text the menu copies is the raw URL itself.
		if(	!(urlGet.startsWith("mailto:") ||
				urlGet.startsWith("tel:")) && isUrlClickBlock) {
				urlGetAlias = urlGet;
		}
		
		// Inside openUrl the default URL only logs an event, a repost link opens its forum screen
		// and a local buffer link is swallowed.
		if(!show_menu) {
			showLinkMenuOpenOnly(urlGet, activity, null, -1, -1, false);
			return true;
		}
		
		ArrayList<ContextMenu.ContextMenuItem> menu_items = new ArrayList<ContextMenu.ContextMenuItem>();
			
		if(show_menu) {
			// The Open item takes the same call as a menu-less click, so opening behaves the same
			// whether or not the menu was shown.
			menu_items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Открыть",
				new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						showLinkMenuOpenOnly(urlGet, activity, null, -1, -1, false);
					}
				}
				));
					
			// Captured in a final local so the Copy listener uses the alias resolved above rather
			// than the raw URL whenever one was found.
			final String linkText = urlGetAlias;
			menu_items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку",
				new View.OnClickListener(){
					@Override
					public void onClick(View view) {
							
						// copyText signals success with a non-negative result; a negative value
						// shows the failure toast instead.
						boolean isCopied = StringUtils.copyText(activity, linkText, "some_url")>=0 ? true : false;
						Toast toast = Toast.makeText(activity, isCopied ?
								"Ссылка скопирована в буфер обмена" :
								"Не удалось скопировать ссылку в буфер обмена"
								, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				));
		}
			
		Point screenSize = activity.getScreenSize();
		
		ContextMenu.show(menu_items, activity, events_view,
			screenSize.x, screenSize.y, 0, 0, false,
			new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					ActionDispatcher.dispatch(184);
				}
			},
			new ContextMenu.PositionCallback() {
				@Override
				public ContextMenu.Placement computePosition(View anchor, int menuW, int menuH, int screenW, int screenH) {
					// The menu opens at the tap point unless it would run past the right or bottom
					// edge, in which case it is shifted back to end at that edge: with x 900, menu
					// width 300 and screen width 1080, 1200 exceeds 1080, so posX becomes 780. A
					// menu larger than the screen gets a negative coordinate.
					int posX = x + menuW > screenW ? screenW - menuW : x;
					int posY = y + menuH > screenH ? screenH - menuH : y;
					ContextMenu.Placement p = new ContextMenu.Placement();
					p.gravity = 0;
					p.x = posX;
					p.y = posY;
					return p;
				}
			});
		
		return true;
	}

	/**
	 * Opens a URL in the appropriate viewer: image viewer for image URLs,
	 * simple browser for regular URLs, or app URL handler for TalvovanAppUrl prefix.
	 * Also handles WebDAV resolution before opening.
	 */
	public static boolean showLinkMenuOpenOnly(String urlGet, final BaseActivity activity, View events_view, final int x, final int y, boolean isButtonPressed) {
		// Always passes no app title and forceAppMode false, so a URL that reaches the final step
		// opens through an ACTION_VIEW intent rather than the in-app web view.
		return openUrl(urlGet, activity, events_view, x, y, isButtonPressed, null, false);
	}

	/**
	 * isButtonPressed changes the routing: when true, the default-URL check and every scheme and
	 * prefix handler are skipped, and only WebDAV resolution runs, so a non-WebDAV URL opens
	 * nothing. appTitle and forceAppMode matter only for the final browser step.
	 */
	public static boolean openUrl(String urlGet, final BaseActivity activity, View events_view, final int x, final int y, boolean isButtonPressed, String appTitle, boolean forceAppMode) {
		
		// Builds a reason listing which input was null, e.g. "act=null url=null" when both are,
		// before returning false.
		if(activity == null || urlGet == null)
		{
			StringBuilder sb = new StringBuilder("");
			if(activity == null) {
				sb.append("act=null ");
			}
			if(urlGet == null) {
				sb.append("url=null ");
			}
			Logger.error("UCPC", String.format("! no click, reason > %s", sb.toString().trim() ));
			return false;
		}
		
		if(!isButtonPressed && urlGet.equals(StringUtils.getDefaultUrl())) {
			BaseActivity.logEvent("defSendLogInnerUrl");
			return true;
		}
			
		Logger.debug("UCPC", String.format("clicked -> %s", urlGet));
		
		if(!isButtonPressed) {
			// Links that LinkResolver handles itself stop here, before any intent is built.
			if (LinkResolver.isHandledLocally(urlGet)) {
				return true;
			}
		}

		if(!isButtonPressed) {
			// A chat image key opens the image viewer on the whole gallery of the referenced
			// message: img_count URLs and types are copied into the intent extras, and ind selects
			// the starting picture. A missing img_count gives -1, so the loop adds no URLs.
			String imgI = ChatTitles.extractKey(urlGet);
			if(imgI != null) {
				final MessageKey key = ChatTitles.parseKey(imgI);
				int ind = ChatTitles.parseIndex(imgI);
				String msg = activity.getMessageByKey(key);
				if(msg != null) {
					int img_count = UrlParams.getIntParam(msg, "img_count", -1);
					Intent intent = new Intent(activity, ImgViewerActivity.class);
					
					BundleUtils.putInt(intent, "img_count_param", img_count);
					BundleUtils.putInt(intent, "img_index_param", ind);
					
					for(int i = 0; i < img_count; ++i) {
						BundleUtils.putString(intent, "img_url_prefix_" + String.valueOf(i),
								UrlParams.getParam(msg, "img_url_" + String.valueOf(i), ""));
						// Each image type defaults to "url" when the message has no
						// img_url_type_<i> parameter.
						String img_type = UrlParams.getParam(msg, "img_url_type_"+String.valueOf(i), "url");
						BundleUtils.putString(intent, "img_url_type_"+String.valueOf(i), img_type);
					}
					
					BaseActivity.startActivityLogged(activity, intent,
							String.format("%s:imgView -> %s", "UCPC", urlGet));
					return true;
				}
				else {
					// If the message is not available, the key is swapped for a fallback URL,
					// which continues through the checks below instead of returning.
					urlGet = ChatTitles.fallbackUrl(urlGet);
				}
			}
			
			if(urlGet.startsWith("TalvovanAppUrlPrefix")) {
				BaseActivity.openAppUrl(urlGet, activity);
				return true;
			}
			
			if( urlGet.startsWith("TalvovanRepostPrefix") ) {
				// The text after the repost prefix is read as type:id->serial:number. A token that
				// fails to parse becomes -1, and since all four must be non-negative, no forum
				// screen opens, yet the click still counts as handled.
				StringUtils.LineReader ue = new StringUtils.LineReader(urlGet);
				ue.skipPrefix("TalvovanRepostPrefix:");
				int elementType = ue.nextToken(":", -1);
				int elementId = ue.nextToken("->", -1);
				int msgSerId = ue.nextToken(":", -1);
				int msgNumId = ue.readInt(-1);
				
				if(elementType >= 0 && elementId >= 0 && msgSerId >= 0 && msgNumId >= 0) {
					Intent intent = BaseActivity.createForumIntent(activity, elementId, elementType, false, "", msgSerId, msgNumId);
					// createForumIntent may return null, in which case nothing is started.
					if (intent != null) {
						BaseActivity.startActivityLogged(activity, intent,
								String.format("%s:repost_url -> %s", "UCPC", urlGet));
					}
				}
				
				return true;
			}
			
			// Forum-info links carry type:id after their prefix; values that fail to parse reach
			// openInfo as -1.
			if(urlGet.startsWith("TalvovanRepostForumInfoPrefix")) {
				StringUtils.LineReader ue = new StringUtils.LineReader(urlGet);
				ue.skipPrefix("TalvovanRepostForumInfoPrefix:");
				int elementType = ue.nextToken(":", -1);
				int elementId = ue.readInt(-1);
				BaseActivity.openInfo(activity, elementId, elementType);
				return true;
			}
			
			// Local buffer links are consumed without any action.
			if(urlGet.startsWith("localbuf://")) {
				return true;
			}
			
			if(urlGet.startsWith("mailto:")) {
				// ACTION_SENDTO with the mailto URI hands the address to an app that can compose
				// mail.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlGet));
				BaseActivity.startActivityLogged(activity, intent,
						String.format("%s:mailto -> %s", "UCPC", urlGet));
				return true;
			}
			
			if( urlGet.startsWith("tel:")) {
				
				Logger.info("UCPC",
						String.format("click link phone =\"%s\"", urlGet));
				
				// Dialing needs the CALL_PHONE runtime permission. Without it, the number is
				// stored in the activity's pendingPhoneNumber, permission is requested with
				// REQUEST_CALL_PHONE, and no call is placed on this path; with it, ACTION_CALL
				// dials at once.
				if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// Здесь, изначально не предоставлено разрешение манипулировать телефоном
					activity.pendingPhoneNumber = urlGet;
					ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE}, BaseActivity.REQUEST_CALL_PHONE);
				} else {
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(urlGet));
					BaseActivity.startActivityLogged(activity, intent,
							String.format("%s:phone_link -> %s", "UCPC", urlGet));
				}
				return true;
			}
			
			// The second name check runs only when the first fails, so at most one query parameter
			// form is chosen.
			boolean isMinitel = StringUtils.isMinitelUrl(urlGet);
			boolean isTalvovanUniq = isMinitel ? false : StringUtils.isTalvovanUniqUrl(urlGet);
			
			if(isMinitel || isTalvovanUniq) {
				// The first character of the URL is dropped, and the rest is URL-encoded as UTF-8
				// and sent as a single query parameter to ElementLookupTask. If encoding throws,
				// the postfix stays empty and only a warning is logged; either way the click is
				// consumed.
				String uniqname = urlGet.substring(1);
				String urlPostfix = "";
				try {
					if(isMinitel) {
						urlPostfix = "&minitel=" + URLEncoder.encode(uniqname, "utf8");
					} else {
						urlPostfix = "&talvovan_uniqname=" + URLEncoder.encode(uniqname, "utf8");
					}
				} catch(Exception ex) {
					Logger.logException(ex);
					Logger.warn("UCPC","talvovan id error for " + urlGet);
				}
				if(urlPostfix.length() > 0) {
					new ElementLookupTask(activity, urlPostfix).execute();
				} else {
					Logger.warn("UCPC", "url postfix empty for " + urlGet);
				}
				return true;
			}
		}

		// This is the only handler that button presses reach. It repeats the WebDAV step of
		// showLinkMenu but forwards the caller's anchor, coordinates and isButtonPressed, and an
		// unresolved path falls through.
		if(AppState.isWebdavEnabled()) {
			AppState.WebdavTarget target = AppState.resolveWebdav(urlGet);
			if(target.found) {
				String clean_disk_url = target.url;
				if(target.index < 0) {
					Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", clean_disk_url));
					PermissionHelper.openWebdavFile(clean_disk_url, AppState.getSession(), events_view,x,y, isButtonPressed);
					return true;
				}
				String path = AppState.resolveUrl(clean_disk_url, target.index);
				if(path != null) {
					Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", path, target.index));
					PermissionHelper.openWebdavSetting(path, target.index, AppState.getSession(), events_view, x, y, isButtonPressed);
					return true;
				}
			}
		}
		
		if(!isButtonPressed) {
			// The normalized URL is first offered to ThemeColors.tryOpen; a negative id means it
			// was not opened there, and only then is an intent built.
			String try_themeurl = StringUtils.normalizeUrl(urlGet);
			int id = ThemeColors.tryOpen(try_themeurl, activity, true,
				appTitle,
				forceAppMode, false);
			if(id < 0) {
				
				final String urlValue = UrlHelper.normalize(StringUtils.toParamUrl(try_themeurl));
				Intent intent = null;
				String msg = null;
				// App mode opens the URL inside WebAppUrlActivity with auth_token and run_mode=app
				// set as parameters and appTitle or a fixed default as the title; otherwise the
				// system picks a handler for ACTION_VIEW.
				if(forceAppMode) {
					String modeValue = "app";
					String url = StringUtils.toParamUrl(urlValue);
					url = StringUtils.setParam(url, "auth_token", Logger.getTokenValue());
					url = StringUtils.setParam(url, "run_mode", modeValue);
					intent = new Intent(activity, WebAppUrlActivity.class);
					BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(appTitle, "Приложение"));
					BundleUtils.putString(intent, "web_app_start_url_param", url);
					BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", false);
					msg = String.format("%s:homepage_url_click=%s", "UCPC", url);
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
					msg = String.format("%s:external_url -> %s", "UCPC", urlValue);
				}
				BaseActivity.startActivityLogged(activity, intent, msg);
			}
		}

		// Button presses not resolved by WebDAV, and URLs opened by the theme step, also end here
		// with true.
		return true;
	}
}
