/*
 * Shows one WebDAV folder as a list and drives every storage request behind it. Each action goes
 * through run(), which counts requests in flight, shows the preloader, calls a Job's work() on a
 * new thread and its done() back on the UI thread. A 401 from any job goes to askCredentials,
 * which stores the login and runs the same job again. Navigation state is currentUrl plus the
 * pagesHistory stack that open() pushes and back pops, with topParentUrl bounding goUp. bindViews
 * has to run before any request, because run() and the view updates use the views it stores.
 */
package app.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import app.marks.ui.OtherUserPublicFilesFragment;
import app.ui.AppState;
import app.ui.CopyMoveConfirmDialog;
import app.ui.Logger;
import app.ui.PermissionHelper;
import app.ui.ResourceUtils;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import app.ui.WebdavCredentialsDialog;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.WebDavDownloadedFilesActivity;
import ui.ActionDispatcher;
import util.StringUtils;
import logging.ElementSync;

/**
 * A folder of the WebDAV storage (the app's public files, or a user's, a department's or the
 * organisation's): its folders and files, the way back up, copying and moving between folders,
 * renaming, deleting, making a folder, uploading a picked file and downloading a file into the
 * download folder (see DownloadedFilesController). The storage is spoken to in WebDAV over
 * HTTP(S): PROPFIND (Depth 1) lists a folder, MKCOL makes one, COPY and MOVE (Destination,
 * Overwrite) copy, move and rename, DELETE deletes, PUT uploads and GET downloads. A 401 asks
 * for the storage's login and password, kept for its address in the "webdav_credentials"
 * preferences and sent as Basic authorization.
 */
public class PublicFilesPresenter {

	/** The address the folder list started at, the folder shown, and the folders left on the way. */
	public String startUrl;
	/**
	 * The folder listed by load(); a listing's done() drops its answer when this has changed while
	 * the request was out.
	 */
	public String currentUrl;
	/**
	 * open() pushes the folder being left; onBackPressed pops entries and skips null or empty
	 * ones.
	 */
	public Stack<String> pagesHistory;
	/** The folder above which going up stops. */
	public String topParentUrl;
	/** The user's folders shown (see OtherUserPublicFilesFragment), and the element they belong to. */
	public int userFoldersMode;
	/**
	 * Below zero means no element, and handleMessage then ignores change messages.
	 */
	public int infoElementId;
	public int infoElementType;
	/** The storage setting (AppState.getSettings()) the addresses are in, when one is. */
	public boolean hasSettingIndex;
	public int settingIndex;

	/** One entry of a folder. */
	static class Item {
		/**
		 * Absolute address, resolved in parse() against the folder's address, so a relative href
		 * still gives a full URL.
		 */
		String url;
		String name;
		/**
		 * True when the PROPFIND response holds a DAV: collection element.
		 */
		boolean folder;
		/**
		 * Byte count taken from getcontentlength.
		 */
		long size;
		/**
		 * Milliseconds since the epoch, or 0 when the date is missing or can't be parsed; the row
		 * then shows no date.
		 */
		long modified;
	}

	private final BaseActivity activity;
	/**
	 * Caption prefix; refreshViews adds the path below startUrl after it.
	 */
	private String title;
	/**
	 * Folders made one by one with MKCOL, in list order, when the start folder answers 404; null
	 * turns that off.
	 */
	private ArrayList<String> pathList;

	/**
	 * The adapter's backing list, cleared and refilled in place so the adapter keeps seeing the
	 * same object.
	 */
	private final ArrayList<Item> items = new ArrayList<Item>();
	private ArrayAdapter<Item> adapter;

	/**
	 * Views handed over by bindViews; they stay null before it, which refreshViews and showError
	 * check through listView.
	 */
	private LinearLayout listViewLayout;
	private LinearLayout upFolderLayout;
	private LinearLayout copyMoveLayout;
	private ListView listView;
	private LinearLayout noItemsLayout;
	private TextView noItemsCaptionText;
	private TextView captionText;
	private LinearLayout noFilesLayout;
	private TextView noFilesCaptionText;
	private RelativeLayout uploadLayout;
	private LinearLayout preloaderLayout;

	/** The entry waiting to be copied or moved into the folder shown, and whether it moves. */
	private Item pendingItem = null;
	private boolean pendingMove = false;
	/**
	 * Jobs in flight; it only changes on the UI thread, and the preloader stays visible while it
	 * is above zero.
	 */
	private int requests = 0;
	/**
	 * Set by the first listing answer, so onResume lists again only after something has been
	 * shown.
	 */
	private boolean loaded = false;
	private boolean paused = false;

	public PublicFilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> pagesHistory,
			String topParentUrl, ArrayList<String> pathList, int infoElementId, int infoElementType, int userFoldersMode) {
		this.activity = activity;
		this.title = title != null ? title : AppState.getTitle();
		this.startUrl = startUrl;
		this.currentUrl = currentUrl != null && currentUrl.length() > 0 ? currentUrl : startUrl;
		this.pagesHistory = pagesHistory != null ? pagesHistory : new Stack<String>();
		this.topParentUrl = topParentUrl != null && topParentUrl.length() > 0 ? topParentUrl : startUrl;
		this.pathList = pathList;
		this.infoElementId = infoElementId;
		this.infoElementType = infoElementType;
		this.userFoldersMode = userFoldersMode;
		// The setting lookup runs on startUrl only; credentials later use serverOf on each request
		// address.
		AppState.WebdavTarget target = AppState.resolveWebdav(startUrl);
		hasSettingIndex = target.found && target.index >= 0;
		settingIndex = hasSettingIndex ? target.index : -1;
	}

	/** Takes the views of the folder screen, sets them up and lists the folder. */
	public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyMoveLayout,
			ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText,
			TextView captionText, ImageView menuButton, LinearLayout noFilesLayout, LinearLayout noFilesCaptionLayout,
			TextView noFilesCaptionText, RelativeLayout uploadLayout, ImageView uploadImage, LinearLayout preloaderLayout,
			ImageView preloaderImage) {
		this.listViewLayout = listViewLayout;
		this.upFolderLayout = upFolderLayout;
		this.copyMoveLayout = copyMoveLayout;
		this.listView = listView;
		this.noItemsLayout = noItemsLayout;
		this.noItemsCaptionText = noItemsCaptionText;
		this.captionText = captionText;
		this.noFilesLayout = noFilesLayout;
		this.noFilesCaptionText = noFilesCaptionText;
		this.uploadLayout = uploadLayout;
		this.preloaderLayout = preloaderLayout;

		for (TextView tv : new TextView[] { noItemsCaptionText, captionText, noFilesCaptionText }) {
			ViewUtils.applyFont(tv, activity);
		}
		// Both caption layouts are shown for good, and the inner layouts' visibility then decides
		// what appears.
		noItemsCaptionLayout.setVisibility(View.VISIBLE);
		noFilesCaptionLayout.setVisibility(View.VISIBLE);
		BaseActivity.setupLoadingImage(preloaderImage);
		preloaderLayout.setVisibility(View.GONE);

		TextView up = new TextView(activity);
		ViewUtils.applyFont(up, activity);
		up.setText(".. (наверх)");
		int pad = ViewUtils.dpToPx(10, activity);
		up.setPadding(pad, pad, pad, pad);
		// Cleared first so a second bindViews doesn't stack a second "up" row.
		upFolderLayout.removeAllViews();
		upFolderLayout.addView(up);
		upFolderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});

		// Uses the two-line platform row and fills both lines itself. Folders get brackets and a
		// folder label; files get their formatted size, and then the date when one is known. The
		// date is given in seconds: 5000 ms becomes 5.
		adapter = new ArrayAdapter<Item>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Item item = getItem(position);
				TextView name = (TextView) row.findViewById(android.R.id.text1);
				TextView info = (TextView) row.findViewById(android.R.id.text2);
				name.setText(item.folder ? "[" + item.name + "]" : item.name);
				String when = item.modified > 0 ? StringUtils.formatDateTime(item.modified / 1000, true, false) : "";
				info.setText(item.folder ? "Папка" : StringUtils.formatFileSize(item.size) + (when.length() > 0 ? ", " + when : ""));
				return row;
			}
		};
		listView.setAdapter(adapter);
		// Tapping a folder opens it and pushes history; tapping a file downloads it and then opens
		// it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item item = items.get(position);
				if (item.folder) {
					open(item.url);
				} else {
					download(item, true);
				}
			}
		});
		// Returning true consumes the long press, so the normal click doesn't also fire.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(view, items.get(position));
				return true;
			}
		});

		menuButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderMenu(v);
			}
		});
		uploadImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_upload"));
		// One listener shared by the frame and its image, so a tap on either picks a file.
		View.OnClickListener upload = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickUpload();
			}
		};
		uploadLayout.setOnClickListener(upload);
		uploadImage.setOnClickListener(upload);
		totalLayout.requestLayout();
		// Listing starts only once every view is stored, since run() and the views it updates need
		// them.
		load();
	}

	// ---------------------------------------------------------------- screen events

	/** A change of the element the files belong to (message 3) redraws the caption. */
	public boolean handleMessage(Message msg) {
		// Redraws only when the message names the element these files belong to. It returns false
		// so the message still goes on to other handlers.
		if (msg.what == ElementSync.MESSAGE_CHANGED && infoElementId >= 0 && msg.obj != null
				&& contacts.Element.isSame(msg.obj, contacts.ElementFactory.getElement(infoElementId, infoElementType))) {
			refreshViews();
		}
		return false;
	}

	/** Back: a copy or move waiting is dropped, else the folder left last comes back. */
	public boolean onBackPressed() {
		// A waiting copy or move is cancelled before any folder change, so the first back only
		// hides the bar.
		if (pendingItem != null) {
			pendingItem = null;
			refreshViews();
			return true;
		}
		// Returns false once the stack is empty, so the caller's own back handling runs. Popping
		// doesn't push currentUrl, so forward isn't kept.
		while (!pagesHistory.isEmpty()) {
			String url = pagesHistory.pop();
			if (url != null && url.length() > 0) {
				currentUrl = url;
				load();
				return true;
			}
		}
		return false;
	}

	/** The fragment's back: handled like the screen's back. */
	public boolean handleBackPressed() {
		return onBackPressed();
	}

	public void onConfigurationChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onStart() {
	}

	/** Coming back the folder is listed again, as it may have changed meanwhile. */
	public void onResume() {
		// A resume with no listing yet doesn't start a second load, because bindViews already
		// started one.
		if (paused && loaded) {
			load();
		}
		paused = false;
	}

	public void onPause() {
		paused = true;
		// Open dialogs are closed so they don't outlive the paused screen.
		CopyMoveConfirmDialog.dismiss();
		WebdavCredentialsDialog.dismissDialog();
	}

	public void onStop() {
		paused = true;
	}

	/**
	 * Shows other folders: those of the mode (and element, when given) the tab now shows, or the
	 * given addresses (null: built from the mode).
	 */
	public void updateItem(int mode, String newStartUrl, String newCurrentUrl, String newTopParentUrl, contacts.Element element) {
		// A null element keeps the previous id and type, and a negative mode keeps the previous
		// mode.
		if (element != null) {
			infoElementId = element.getId();
			infoElementType = element.getType();
		}
		if (mode >= 0) {
			userFoldersMode = mode;
		}
		// With no start address given, the path list is rebuilt and its last folder becomes the
		// start. For example, [".../a/", ".../a/b/"] gives ".../a/b/". When the list is empty, the
		// old startUrl stays.
		if (newStartUrl == null || newStartUrl.length() == 0) {
			pathList = OtherUserPublicFilesFragment.buildPathList(infoElementId, infoElementType, userFoldersMode);
			newStartUrl = pathList != null && !pathList.isEmpty() ? pathList.get(pathList.size() - 1) : startUrl;
		}
		startUrl = newStartUrl;
		currentUrl = newCurrentUrl != null && newCurrentUrl.length() > 0 ? newCurrentUrl : startUrl;
		topParentUrl = newTopParentUrl != null && newTopParentUrl.length() > 0 ? newTopParentUrl : startUrl;
		title = OtherUserPublicFilesFragment.buildTitle(infoElementId, infoElementType, userFoldersMode);
		// History and a waiting copy or move belong to the old folders, so both are dropped before
		// listing.
		pagesHistory.clear();
		pendingItem = null;
		load();
	}

	/** Uploads a picked file into the folder shown. */
	public void uploadFile(Uri uri) {
		if (uri == null || currentUrl == null) {
			return;
		}
		// Uploaded with overwrite false, so an existing file of that name leads to the 412 dialog
		// in upload().
		upload(uri, AddTalvovanMaterialController.displayName(activity, uri), false);
	}

	// ---------------------------------------------------------------- navigation

	private void open(String url) {
		// The folder being left is pushed first, so back returns to it.
		if (currentUrl != null) {
			pagesHistory.push(currentUrl);
		}
		currentUrl = url;
		load();
	}

	private void goUp() {
		// Goes through open(), so back after going up returns to the child folder.
		String parent = parentOf(currentUrl);
		if (parent != null && !isAbove(parent)) {
			open(parent);
		}
	}

	/** True when the address lies above the top folder. */
	private boolean isAbove(String url) {
		return topParentUrl != null && slash(topParentUrl).startsWith(slash(url)) && !slash(topParentUrl).equals(slash(url));
	}

	private static String slash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	private static String parentOf(String url) {
		if (url == null) {
			return null;
		}
		String u = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		int cut = u.lastIndexOf('/');
		return cut > u.indexOf("://") + 2 ? u.substring(0, cut + 1) : null;
	}

	private static String child(String folderUrl, String name) {
		try {
			// URLEncoder does form encoding, where a space becomes '+', so '+' is turned into %20
			// for a path segment: "my file.txt" becomes "my%20file.txt". If encoding throws, the
			// raw name is appended.
			return slash(folderUrl) + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return slash(folderUrl) + name;
		}
	}

	// ---------------------------------------------------------------- listing

	private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";

	/** Lists the folder shown; a missing start folder of a user is made first. */
	private void load() {
		if (currentUrl == null) {
			showError("Папка не задана");
			return;
		}
		// Captured so done() can tell whether the user has moved on since the request went out.
		final String url = currentUrl;
		run(new Job() {
			@Override
			public Response work() throws Exception {
				Response r = propfind(url);
				// Only the start folder triggers this, and only when a path list exists. Each
				// MKCOL's answer is ignored, so folders that already exist cost one failed request
				// each before the second PROPFIND.
				if (r.code == 404 && pathList != null && url.equals(startUrl)) {
					for (String folder : pathList) {
						send("MKCOL", slash(folder), null, null);
					}
					r = propfind(url);
				}
				return r;
			}

			@Override
			public void done(Response r) {
				// A stale answer is dropped whole, including the loaded flag and any error
				// display.
				if (!url.equals(currentUrl)) {
					return;
				}
				loaded = true;
				// 207 Multi-Status is the normal PROPFIND answer; 200 is accepted as well.
				if (r.code == 207 || r.code == 200) {
					try {
						items.clear();
						items.addAll(parse(url, r.body));
						refreshViews();
					} catch (Exception e) {
						Logger.logException(e);
						showError("Не удалось прочитать список файлов");
					}
				} else if (r.code == 404) {
					showError("Папка не найдена");
				} else {
					showError("Ошибка сервера файлов: " + r.code);
				}
			}
		});
	}

	private Response propfind(String url) throws IOException {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		// Depth 1 returns the folder itself and its direct children, not deeper levels.
		headers.put("Depth", "1");
		headers.put("Content-Type", "application/xml; charset=utf-8");
		return send("PROPFIND", slash(url), headers, PROPFIND_BODY.getBytes("UTF-8"));
	}

	/** The entries of a PROPFIND answer, the folder itself left out; folders first, then by name. */
	static ArrayList<Item> parse(String folderUrl, byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing lets the DAV: lookups match whatever prefix the server picks for
		// that namespace.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
		ArrayList<Item> result = new ArrayList<Item>();
		// The folder's own entry is recognised by path, with slashes normalised, because servers
		// may send hrefs absolute or relative and with or without a trailing slash.
		String self = slash(new URL(folderUrl).getPath());
		// The HTTP date format, with Locale.US so English day and month names parse on any device
		// locale.
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		for (int i = 0; i < responses.getLength(); i++) {
			Element response = (Element) responses.item(i);
			String href = text(response, "href");
			URL url = new URL(new URL(folderUrl), href);
			if (slash(url.getPath()).equals(self)) {
				continue;
			}
			Item item = new Item();
			item.url = url.toString();
			item.folder = response.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
			String path = url.getPath().endsWith("/") ? url.getPath().substring(0, url.getPath().length() - 1) : url.getPath();
			String name = text(response, "displayname");
			// Without a displayname, the last path segment is decoded: "/dav/a/my%20file.txt"
			// gives "my file.txt".
			item.name = name.length() > 0 ? name : UrlUtils.decode(path.substring(path.lastIndexOf('/') + 1));
			item.size = StringUtils.parseLong(text(response, "getcontentlength"), 0);
			try {
				String modified = text(response, "getlastmodified");
				// A missing or malformed date doesn't fail the listing; it leaves modified at 0.
				item.modified = modified.length() > 0 ? http.parse(modified).getTime() : 0;
			} catch (Exception e) {
				item.modified = 0;
			}
			result.add(item);
		}
		// Folders first, then names compared without regard to case.
		Collections.sort(result, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				if (a.folder != b.folder) {
					return a.folder ? -1 : 1;
				}
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return result;
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("DAV:", name);
		// getElementsByTagNameNS searches all descendants, so this takes the first match inside
		// the response. It gives "" rather than null when the element is absent, so callers can
		// test length directly.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	// ---------------------------------------------------------------- views

	private void refreshViews() {
		// Before bindViews there is nothing to draw.
		if (listView == null) {
			return;
		}
		String path = currentUrl != null && startUrl != null && currentUrl.startsWith(startUrl) ? UrlUtils.decode(currentUrl.substring(startUrl.length())) : "";
		captionText.setText(title + (path.length() > 0 && !path.equals("/") ? ": " + path : ""));
		noFilesLayout.setVisibility(View.GONE);
		boolean empty = items.isEmpty();
		listViewLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		noItemsCaptionText.setText("Папка пуста");
		String parent = parentOf(currentUrl);
		// The "up" row shows only when a parent exists, it isn't above the top folder, and the
		// folder shown isn't the top folder itself.
		upFolderLayout.setVisibility(parent != null && !isAbove(parent) && !slash(currentUrl).equals(slash(topParentUrl)) ? View.VISIBLE : View.GONE);
		uploadLayout.setVisibility(View.VISIBLE);
		showCopyMoveBar();
		adapter.notifyDataSetChanged();
	}

	/**
	 * An error empties the list, hides the list and upload areas, and shows the text in the
	 * no-files area instead.
	 */
	private void showError(String text) {
		if (listView == null) {
			return;
		}
		items.clear();
		adapter.notifyDataSetChanged();
		captionText.setText(title);
		listViewLayout.setVisibility(View.GONE);
		noItemsLayout.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);
		noFilesLayout.setVisibility(View.VISIBLE);
		noFilesCaptionText.setText(text);
	}

	/** The bar of a copy or move waiting: what waits, "paste here" and "cancel". */
	private void showCopyMoveBar() {
		// Rebuilt on every refresh; clearing first keeps the bar from growing duplicates.
		copyMoveLayout.removeAllViews();
		copyMoveLayout.setVisibility(pendingItem != null ? View.VISIBLE : View.GONE);
		if (pendingItem == null) {
			return;
		}
		int pad = ViewUtils.dpToPx(8, activity);
		TextView what = new TextView(activity);
		what.setText((pendingMove ? "Перемещение: " : "Копирование: ") + pendingItem.name);
		TextView paste = new TextView(activity);
		paste.setText("Вставить сюда");
		paste.setTextColor(0xFF00B955);
		TextView cancel = new TextView(activity);
		cancel.setText("Отмена");
		for (TextView tv : new TextView[] { what, paste, cancel }) {
			ViewUtils.applyFont(tv, activity);
			tv.setPadding(pad, pad, pad, pad);
		}
		paste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The waiting entry is cleared before the request, so the refresh after report()
				// hides the bar. The target is the folder shown at tap time plus the entry's name.
				Item item = pendingItem;
				boolean move = pendingMove;
				pendingItem = null;
				copyOrMove(item, move, child(currentUrl, item.name), false);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingItem = null;
				refreshViews();
			}
		});
		// Weight 1 with zero width lets the label take whatever room the two buttons leave.
		copyMoveLayout.addView(what, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		copyMoveLayout.addView(paste);
		copyMoveLayout.addView(cancel);
	}

	private void showFolderMenu(View anchor) {
		PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenu().add(0, 1, 0, "Новая папка");
		popup.getMenu().add(0, 2, 0, "Загрузить файл");
		popup.getMenu().add(0, 3, 0, "Обновить");
		popup.getMenu().add(0, 4, 0, "Сменить учетную запись");
		popup.getMenu().add(0, 5, 0, "Скачанные файлы");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				switch (item.getItemId()) {
				case 1:
					askName("Новая папка", "", new NameListener() {
						@Override
						public void onName(String name) {
							makeFolder(name);
						}
					});
					break;
				case 2:
					pickUpload();
					break;
				case 3:
					load();
					break;
				case 4:
					askCredentials(null);
					break;
				// Item 5 falls to default and opens the downloaded-files screen.
				default:
					BaseActivity.startActivityLogged(activity, new Intent(activity, WebDavDownloadedFilesActivity.class), "webdav:downloads");
					break;
				}
				return true;
			}
		});
		popup.show();
	}

	private void showItemMenu(View anchor, final Item item) {
		PopupMenu popup = new PopupMenu(activity, anchor);
		// Download is offered for files only; folders can still be copied, moved, renamed and
		// deleted.
		if (!item.folder) {
			popup.getMenu().add(0, 1, 0, "Скачать");
		}
		popup.getMenu().add(0, 2, 0, "Копировать");
		popup.getMenu().add(0, 3, 0, "Переместить");
		popup.getMenu().add(0, 4, 0, "Переименовать");
		popup.getMenu().add(0, 5, 0, "Удалить");
		popup.getMenu().add(0, 6, 0, "Копировать ссылку");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case 1:
					download(item, false);
					break;
				case 2:
				case 3:
					// Only marks the entry; the COPY or MOVE goes out when "paste" is tapped,
					// usually after opening another folder.
					pendingItem = item;
					pendingMove = menuItem.getItemId() == 3;
					refreshViews();
					Toast.makeText(activity, "Откройте папку и нажмите \"Вставить сюда\"", Toast.LENGTH_LONG).show();
					break;
				case 4:
					askName("Новое имя", item.name, new NameListener() {
						@Override
						public void onName(String name) {
							// Renaming is a MOVE to a sibling address in the same parent, without
							// overwrite, so an existing name leads to the 412 dialog.
							copyOrMove(item, true, child(parentOf(item.url), name), false);
						}
					});
					break;
				case 5:
					confirmDelete(item);
					break;
				default:
					AppState.WebdavTarget target = AppState.resolveWebdav(item.url);
					// An address inside a setting is copied as the app's scheme plus the
					// setting-relative path with its leading slash removed; other addresses are
					// copied as they are.
					StringUtils.copyText(activity, target.found ? AppState.WEBDAV_SCHEME + target.url.replaceFirst("^/", "") : item.url, "webdav_link");
					break;
				}
				return true;
			}
		});
		popup.show();
	}

	/** Hears a name the user typed. */
	private interface NameListener {
		void onName(String name);
	}

	private void askName(String caption, String name, final NameListener listener) {
		final EditText edit = new EditText(activity);
		edit.setText(name);
		edit.setSelection(edit.getText().length());
		new AlertDialog.Builder(activity).setTitle(caption).setView(edit)
				.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed. An empty name, or one holding '/', would not be a
						// single path segment, so it is refused and the dialog closes without
						// calling the listener.
						String text = edit.getText().toString().trim();
						BaseActivity.hideKeyboard(activity, edit);
						if (text.length() == 0 || text.contains("/")) {
							Toast.makeText(activity, "Недопустимое имя", Toast.LENGTH_LONG).show();
							return;
						}
						listener.onName(text);
					}
				}).setNegativeButton("Отмена", null).show();
	}

	private void confirmDelete(final Item item) {
		new AlertDialog.Builder(activity).setTitle("Удаление")
				.setMessage(String.format(item.folder ? "Удалить папку \"%s\" со всем содержимым?" : "Удалить файл \"%s\"?", item.name))
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DELETE goes to the entry's own address; for a folder the confirmation
						// text warns that its contents go too.
						change("DELETE", item.url, null, "Удалено: " + item.name);
					}
				}).setNegativeButton("Нет", null).show();
	}

	// ---------------------------------------------------------------- changes

	private void makeFolder(String name) {
		// MKCOL gets a trailing slash, the form of a folder address.
		change("MKCOL", slash(child(currentUrl, name)), null, "Папка создана: " + name);
	}

	/**
	 * Copies or moves (renames) an entry to an address; when something is there already the
	 * user chooses to overwrite it, to give another name, or to leave it.
	 */
	private void copyOrMove(final Item item, final boolean move, final String destination, final boolean overwrite) {
		// Folder destinations get a trailing slash, matching how folder addresses are written
		// everywhere else here.
		final String target = item.folder ? slash(destination) : destination;
		final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Destination", target);
		// With Overwrite F, a WebDAV server answers 412 when the destination exists, which is what
		// drives the dialog below.
		headers.put("Overwrite", overwrite ? "T" : "F");
		if (item.folder) {
			// Depth infinity copies or moves a folder with everything below it.
			headers.put("Depth", "infinity");
		}
		run(new Job() {
			@Override
			public Response work() throws Exception {
				return send(move ? "MOVE" : "COPY", item.url, headers, null);
			}

			@Override
			public void done(Response r) {
				// Option 0 repeats the request with Overwrite T. Option 1 asks for a new name in
				// the same destination folder and retries without overwrite. Any other option does
				// nothing, which leaves the entry as it was.
				if (r.code == 412) {
					CopyMoveConfirmDialog.showCopyMoveConfirmation(activity, move ? "Перемещение" : "Копирование",
							String.format("\"%s\" уже есть в этой папке", item.name), new CopyMoveConfirmDialog.ConfirmListener() {
								@Override
								public void onOptionSelected(int option) {
									if (option == 0) {
										copyOrMove(item, move, destination, true);
									} else if (option == 1) {
										askName("Новое имя", item.name, new NameListener() {
											@Override
											public void onName(String name) {
												copyOrMove(item, move, child(parentOf(destination), name), false);
											}
										});
									}
								}
							});
					return;
				}
				report(r, (move ? "Перемещено: " : "Скопировано: ") + item.name);
			}
		});
	}

	/** A change without a body; the folder is listed again after it. */
	private void change(final String method, final String url, final Map<String, String> headers, final String doneText) {
		run(new Job() {
			@Override
			public Response work() throws Exception {
				return send(method, url, headers, null);
			}

			@Override
			public void done(Response r) {
				report(r, doneText);
			}
		});
	}

	/**
	 * Any 2xx counts as success. The folder is listed again either way, so the screen shows the
	 * server's real state after a failure too.
	 */
	private void report(Response r, String doneText) {
		if (r.code >= 200 && r.code < 300) {
			Toast.makeText(activity, doneText, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Ошибка сервера файлов: " + r.code, Toast.LENGTH_LONG).show();
		}
		load();
	}

	private void pickUpload() {
		// Any openable document type is offered; the pick comes back to the activity under
		// REQUEST_PICK_FILE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
		BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, "Выберите файл"), PermissionHelper.REQUEST_PICK_FILE, "webdav:pick");
	}

	/** PUT of the file; an existing file of that name is only replaced after asking. */
	private void upload(final Uri uri, final String name, final boolean overwrite) {
		// The target folder is whichever one is shown when upload() is called, not when the file
		// was picked.
		final String url = child(currentUrl, name);
		run(new Job() {
			@Override
			public Response work() throws Exception {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try {
					UserAgentHelper.applyUserAgent(conn);
					conn.setRequestMethod("PUT");
					String auth = authorization(url);
					if (auth != null) {
						conn.setRequestProperty("Authorization", auth);
					}
					if (!overwrite) {
						// If-None-Match "*" makes the PUT conditional on nothing existing there,
						// so an existing file answers 412 instead of being replaced.
						conn.setRequestProperty("If-None-Match", "*");
					}
					conn.setDoOutput(true);
					// Chunked streaming with size 0 uses the default chunk size, so the file's
					// length needn't be known and the body isn't held in memory first.
					conn.setChunkedStreamingMode(0);
					try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = conn.getOutputStream()) {
						copy(in, out);
					}
					// Only the status matters for an upload, so no answer body is read.
					return new Response(conn.getResponseCode(), new byte[0]);
				} finally {
					conn.disconnect();
				}
			}

			@Override
			public void done(Response r) {
				if (r.code == 412) {
					CopyMoveConfirmDialog.showCopyMoveConfirmation(activity, "Загрузка", String.format("Файл \"%s\" уже есть в этой папке", name),
							new CopyMoveConfirmDialog.ConfirmListener() {
								@Override
								public void onOptionSelected(int option) {
									if (option == 0) {
										upload(uri, name, true);
									} else if (option == 1) {
										askName("Новое имя", name, new NameListener() {
											@Override
											public void onName(String newName) {
												upload(uri, newName, false);
											}
										});
									}
								}
							});
					return;
				}
				report(r, "Файл загружен: " + name);
			}
		});
	}

	/** GET of the file into the download folder; open shows it afterwards. */
	private void download(final Item item, final boolean open) {
		// The local file is chosen from the entry's name before the request goes out.
		final File file = DownloadedFilesController.freeFile(item.name);
		run(new Job() {
			@Override
			public Response work() throws Exception {
				HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
				try {
					UserAgentHelper.applyUserAgent(conn);
					String auth = authorization(item.url);
					if (auth != null) {
						conn.setRequestProperty("Authorization", auth);
					}
					// Only a 200 writes the file; any other status leaves it unwritten and done()
					// reports the code.
					int code = conn.getResponseCode();
					if (code == 200) {
						try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
							copy(in, out);
						}
					}
					return new Response(code, new byte[0]);
				} finally {
					conn.disconnect();
				}
			}

			@Override
			public void done(Response r) {
				if (r.code != 200) {
					Toast.makeText(activity, "Файл не скачан: ошибка " + r.code, Toast.LENGTH_LONG).show();
					return;
				}
				// Announces the new file by name once it is written, then confirms to the user.
				ActionDispatcher.dispatch(66, DownloadedFilesController.ARG_DOWNLOADED_FILES, 0, file.getName());
				Toast.makeText(activity, "Файл скачан: " + file.getName(), Toast.LENGTH_SHORT).show();
				if (open) {
					DownloadedFilesController.openFile(activity, file);
				}
			}
		});
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Stops when read gives -1 at end of stream; a blocking stream with a non-empty buffer
		// returns at least one byte otherwise.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	// ---------------------------------------------------------------- requests

	/** A request's answer: its status and body. */
	static class Response {
		/**
		 * -1 stands for a request that threw, as set in run().
		 */
		final int code;
		final byte[] body;

		Response(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}
	}

	/** A request of the storage: work runs in the background, done on the UI thread. */
	private abstract static class Job {
		/**
		 * Runs on the background thread; throwing here is reported as no connection.
		 */
		abstract Response work() throws Exception;

		/**
		 * Runs on the UI thread, and never for a 401 or a -1 code, which run() handles itself.
		 */
		abstract void done(Response r);
	}

	/** Runs the job with the preloader shown; a 401 asks for the login and runs it again. */
	private void run(final Job job) {
		// Incremented on the UI thread before the thread starts, and decremented on it after, so
		// overlapping jobs keep the preloader up until the last one ends.
		requests++;
		preloaderLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response r;
				try {
					r = job.work();
				} catch (Exception e) {
					Logger.error("WEBDAV", "request failed", e);
					// Any exception, from network to parsing inside work(), becomes code -1.
					r = new Response(-1, new byte[0]);
				}
				final Response result = r;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requests--;
						preloaderLayout.setVisibility(requests > 0 ? View.VISIBLE : View.GONE);
						// The counter is settled before this check, so a closed activity still
						// leaves the count right while its result is dropped.
						if (!BaseActivity.isAlive(activity)) {
							return;
						}
						// A 401 never reaches done(). The same job object runs again once a login
						// is given, so its captured arguments are reused.
						if (result.code == 401) {
							askCredentials(job);
						} else if (result.code < 0) {
							showError("Нет связи с сервером файлов");
						} else {
							job.done(result);
						}
					}
				});
			}
		}, "webdav").start();
	}

	/** Asks for the storage's login and password; the job (if any) then runs again. */
	private void askCredentials(final Job retry) {
		WebdavCredentialsDialog.showCredentialsDialog(activity, new WebdavCredentialsDialog.CredentialsCallback() {
			@Override
			public void onResult(int error, String login, String password) {
				// A cancelled or failed dialog shows an error only when a job was waiting; the
				// folder-menu entry passes null and just closes.
				if (error != 0) {
					if (retry != null) {
						showError("Нужны логин и пароль сервера файлов");
					}
					return;
				}
				// Stored under serverOf(startUrl) + "#login" and "#password". authorization()
				// looks up serverOf of each request address, so a request on another storage finds
				// other keys.
				credentials().edit().putString(serverOf(startUrl) + "#login", login).putString(serverOf(startUrl) + "#password", password).apply();
				if (retry != null) {
					run(retry);
				} else {
					load();
				}
			}
		});
	}

	/** The storage an address is on: its setting when it is in one, else its scheme, host and port. */
	private static String serverOf(String url) {
		if (url == null) {
			return "";
		}
		AppState.WebdavTarget target = AppState.resolveWebdav(url);
		// An address inside a setting is keyed by that setting's stored value, so every address
		// under it shares one login.
		if (target.found && target.index >= 0) {
			return AppState.getSettings().get(target.index);
		}
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + u.getAuthority();
		} catch (Exception e) {
			return url;
		}
	}

	/** The Basic authorization kept for the storage of an address, null when none is. */
	private static String authorization(String url) {
		String server = serverOf(url);
		String login = credentials().getString(server + "#login", null);
		String password = credentials().getString(server + "#password", null);
		if (login == null || password == null) {
			return null;
		}
		try {
			// Basic authorization is base64 of "login:password" in UTF-8; NO_WRAP keeps a line
			// break out of the header value.
			return "Basic " + Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	private static SharedPreferences credentials() {
		return ApplicationCustom.getAppContext().getSharedPreferences("webdav_credentials", Context.MODE_PRIVATE);
	}

	/**
	 * Sends a WebDAV request with HttpURLConnection. PROPFIND, MKCOL, COPY and MOVE are not among
	 * the methods HttpURLConnection accepts, so its method field is set directly; where the
	 * runtime refuses that (a JVM that doesn't open java.net), the request goes over a plain
	 * socket instead.
	 */
	static Response send(String method, String url, Map<String, String> headers, byte[] body) throws IOException {
		// Read before connecting, so the socket path gets the same header.
		String auth = authorization(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// When the method can't be set, the socket carries the request, and the unused
			// connection is still disconnected in finally.
			if (!setMethod(conn, method)) {
				return sendBySocket(method, url, auth, headers, body);
			}
			UserAgentHelper.applyUserAgent(conn);
			if (auth != null) {
				conn.setRequestProperty("Authorization", auth);
			}
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				// A fixed length sends Content-Length and streams the body without buffering it
				// again.
				conn.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			int code = conn.getResponseCode();
			// Error statuses have their body on the error stream, which may be null; the null
			// check below covers that.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				try {
					copy(in, data);
				} finally {
					in.close();
				}
			}
			return new Response(code, data.toByteArray());
		} finally {
			conn.disconnect();
		}
	}

	/** Sets the request's method; false when the runtime allows neither the setter nor the field. */
	private static boolean setMethod(HttpURLConnection conn, String method) {
		try {
			// Standard methods such as GET, PUT and DELETE pass here; WebDAV ones make the setter
			// throw ProtocolException.
			conn.setRequestMethod(method);
			return true;
		} catch (ProtocolException e) {
			// not one of the methods the setter knows
		}
		try {
			// The method is written straight into HttpURLConnection's own field. When the concrete
			// class wraps another connection in a "delegate" field, the inner one gets the same
			// method so the request sent carries it.
			Field field = HttpURLConnection.class.getDeclaredField("method");
			field.setAccessible(true);
			field.set(conn, method);
			try {
				Field delegate = conn.getClass().getDeclaredField("delegate");
				delegate.setAccessible(true);
				Object inner = delegate.get(conn);
				if (inner instanceof HttpURLConnection) {
					field.set(inner, method);
				}
			} catch (NoSuchFieldException e) {
				// a connection without a delegate carries the method itself
			}
			return true;
		} catch (Exception e) {
			// Any refusal of the reflective write ends here and sends the caller to the socket
			// path.
			Logger.debug("WEBDAV", "method field refused: " + e);
			return false;
		}
	}

	/** The same request written over a socket (HTTP/1.1, one request a connection). */
	private static Response sendBySocket(String method, String address, String auth, Map<String, String> headers, byte[] body) throws IOException {
		URL url = new URL(address);
		boolean https = "https".equalsIgnoreCase(url.getProtocol());
		// Without an explicit port, the URL's default port for its scheme is used: 443 for https,
		// 80 for http.
		int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
		Socket socket;
		if (https) {
			SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
			SSLParameters params = ssl.getSSLParameters();
			// The "HTTPS" endpoint identification makes the TLS handshake check the host name
			// against the server certificate.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			socket = ssl;
		} else {
			socket = new Socket(url.getHost(), port);
		}
		try {
			// A read stalled for 30 seconds throws, and run() turns that into the no-connection
			// error.
			socket.setSoTimeout(30000);
			StringBuilder request = new StringBuilder();
			// getFile gives the path with any query, and "/" stands in when both are empty.
			request.append(method).append(' ').append(url.getFile().length() > 0 ? url.getFile() : "/").append(" HTTP/1.1\r\n");
			// The Host header carries the port only when the URL names one.
			request.append("Host: ").append(url.getHost()).append(url.getPort() > 0 ? ":" + url.getPort() : "").append("\r\n");
			// Asking the server to close lets a body with neither length nor chunking be read
			// until end of stream.
			request.append("Connection: close\r\n");
			if (auth != null) {
				request.append("Authorization: ").append(auth).append("\r\n");
			}
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					request.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
				}
			}
			// Content-Length is always sent, 0 without a body, and the empty line then ends the
			// headers.
			request.append("Content-Length: ").append(body != null ? body.length : 0).append("\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			if (body != null) {
				out.write(body);
			}
			out.flush();

			InputStream in = new BufferedInputStream(socket.getInputStream());
			String status = readLine(in);
			String[] parts = status.split(" ");
			// "HTTP/1.1 207 Multi-Status" splits so that parts[1] is "207"; a status line with no
			// space gives -1.
			int code = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
			long length = -1;
			boolean chunked = false;
			// Headers are read up to the empty line; lines without a colon are skipped, and names
			// are lowercased for comparison.
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value = line.substring(colon + 1).trim();
				if (name.equals("content-length")) {
					length = Long.parseLong(value);
				} else if (name.equals("transfer-encoding") && value.toLowerCase(Locale.ROOT).contains("chunked")) {
					chunked = true;
				}
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (chunked) {
				// Each chunk starts with a hex size line, and anything after ';' is dropped: "1a"
				// means 26 bytes. The CRLF after the data is consumed by readLine(), and size 0
				// ends the loop, with any trailer left unread before the socket closes.
				for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					readFully(in, data, size);
					readLine(in);
				}
			} else if (length >= 0) {
				// With a Content-Length, exactly that many bytes are read; otherwise reading runs
				// until the server closes.
				readFully(in, data, length);
			} else {
				copy(in, data);
			}
			return new Response(code, data.toByteArray());
		} finally {
			socket.close();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads byte by byte, drops '\r' and stops at '\n' or end of stream. Each byte becomes one
		// char, so non-ASCII header bytes come out as single characters.
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		// Gives "" at end of stream, which also ends the header loop.
		return sb.toString();
	}

	private static void readFully(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buffer = new byte[8192];
		while (count > 0) {
			// Reads no more than what remains: a count of 10000 takes 8192 bytes, then 1808.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (n < 0) {
				// The stream ending before count bytes throws, so a truncated answer is not passed
				// on as complete.
				throw new IOException("answer cut short");
			}
			out.write(buffer, 0, n);
			count -= n;
		}
	}
}
