package app.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.ui.Logger;
import app.ui.ViewUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;
import util.StringUtils;

/**
 * The downloaded files screen: the files the WebDAV screens saved in the download folder (see
 * {@link #getDownloadFolder()}), newest first. A tap opens a file in an app that shows its type,
 * a long tap deletes it, and a row above the list deletes them all.
 */
public class DownloadedFilesController {

	/** The folder in the app's files folder that downloads are saved in. */
	public static final String FOLDER = "webdav_downloads";

	/** arg1 of message 66 (a list changed) when the downloaded files changed. */
	public static final int ARG_DOWNLOADED_FILES = 141;

	private final BaseActivity activity;
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<File> adapter;

	private LinearLayout totalLayout;
	private LinearLayout listViewLayout;
	private LinearLayout deleteAllLayout;
	private ListView listView;
	private LinearLayout noItemsLayout;
	private LinearLayout noItemsCaptionLayout;

	public DownloadedFilesController(BaseActivity activity) {
		this.activity = activity;
	}

	/** The download folder, made when it isn't there. */
	public static File getDownloadFolder() {
		File folder = new File(ApplicationCustom.getAppContext().getFilesDir(), FOLDER);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Logger.warn("DOWNLOADS", "folder not made: " + folder);
		}
		return folder;
	}

	/** A file of the download folder of that name, "name (2).ext" and on when taken. */
	public static File freeFile(String name) {
		File folder = getDownloadFolder();
		File file = new File(folder, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 2; file.exists(); n++) {
			file = new File(folder, String.format("%s (%d)%s", base, n, ext));
		}
		return file;
	}

	/** Opens a local file in an app that shows its type; false when none can. */
	public static boolean openFile(BaseActivity activity, File file) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ROOT);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		try {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null ? mime : "*/*")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return BaseActivity.startActivityLogged(activity, intent, "downloads:open>" + file.getName());
		} catch (IllegalArgumentException | ActivityNotFoundException e) {
			Logger.logException(e);
			Toast.makeText(activity, "Нет приложения, чтобы открыть файл " + file.getName(), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/** Takes the screen's views: the list, the "delete all" row and the empty-list caption. */
	public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
			ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
		this.totalLayout = totalLayout;
		this.listViewLayout = listViewLayout;
		this.deleteAllLayout = deleteAllLayout;
		this.listView = listView;
		this.noItemsLayout = noItemsLayout;
		this.noItemsCaptionLayout = noItemsCaptionLayout;

		ViewUtils.applyFont(deleteAllCaption, activity);
		ViewUtils.applyFont(noItemsCaptionText, activity);
		deleteAllCaption.setText("Удалить все файлы");
		noItemsCaptionText.setText("Скачанных файлов нет");
		View.OnClickListener deleteAll = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(null);
			}
		};
		deleteAllLayout.setOnClickListener(deleteAll);
		deleteAllCaption.setOnClickListener(deleteAll);

		adapter = new ArrayAdapter<File>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				File file = getItem(position);
				TextView name = (TextView) row.findViewById(android.R.id.text1);
				TextView info = (TextView) row.findViewById(android.R.id.text2);
				name.setText(file.getName());
				info.setText(StringUtils.formatFileSize(file.length()) + ", " + StringUtils.formatDateTime(file.lastModified() / 1000, true, false));
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(activity, files.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(files.get(position));
				return true;
			}
		});
		reload();
	}

	public void onStart() {
		reload();
	}

	public void onResume() {
		reload();
	}

	/** Message 66 with ARG_DOWNLOADED_FILES: a file was downloaded, the list is read again. */
	public boolean handleMessage(Message msg) {
		if (msg.what == 66 && msg.arg1 == ARG_DOWNLOADED_FILES) {
			reload();
			return true;
		}
		return false;
	}

	/** Reads the download folder, newest first, and shows it. */
	private void reload() {
		if (listView == null) {
			return;
		}
		files.clear();
		File[] found = getDownloadFolder().listFiles();
		if (found != null) {
			for (File f : found) {
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		boolean empty = files.isEmpty();
		listViewLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
		deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
		noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		noItemsCaptionLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		totalLayout.requestLayout();
	}

	/** Asks, then deletes the file (null: all of them). */
	private void confirmDelete(final File file) {
		if (files.isEmpty()) {
			return;
		}
		String text = file != null ? String.format("Удалить файл \"%s\"?", file.getName()) : "Удалить все скачанные файлы?";
		DialogActivity.presentDialog(activity, new BaseFragment("Скачанные файлы", text, 2, -3), new BaseFragment.DialogResultListener() {
			@Override
			public void onResult(BaseFragment dialog, int result) {
				if (result != 2) {
					return;
				}
				for (File f : file != null ? Arrays.asList(file) : new ArrayList<File>(files)) {
					if (!f.delete()) {
						Logger.warn("DOWNLOADS", "not deleted: " + f);
					}
				}
				reload();
			}
		}, false);
	}
}
