package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.talvovan.app_288000036641.ApplicationCustom;
import ui.ActionDispatcher;

/**
 * Pictures by address, kept in memory. A local picture (a file path, a file://, content:// or
 * localbuf:// address) is read at once; a picture on the net (http, https) is fetched in the
 * background, and when it has come, message 86 is dispatched with the address as obj, so the
 * screens that asked for it can ask again. Pictures saved for sending (saveUpload) live under
 * localbuf://.
 */
public class BitmapLoader {

	/** The message dispatched when a fetched picture has come. */
	private static final int MSG_BITMAP_LOADED = 86;

	/** Folder of localbuf:// pictures in the app's files. */
	private static final String LOCALBUF_DIR = "localbuf";

	/** Pictures by address, within an eighth of the memory the app may use. */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/** Addresses being fetched. */
	private static final HashSet<String> fetching = new HashSet<String>();

	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);

	/**
	 * The picture at the address: from memory, read from a local source, or null while a picture
	 * on the net is being fetched (message 86 tells when it has come) or when there is none.
	 */
	public static Bitmap loadCached(Context ctx, String address) {
		if (address == null || address.length() == 0) {
			return null;
		}
		Bitmap b = cache.get(address);
		if (b != null) {
			return b;
		}
		if (address.startsWith("http://") || address.startsWith("https://")) {
			fetch(address);
			return null;
		}
		b = readLocal(ctx != null ? ctx : ApplicationCustom.getAppContext(), address);
		if (b != null) {
			cache.put(address, b);
		}
		return b;
	}

	private static Bitmap readLocal(Context ctx, String address) {
		try {
			if (address.startsWith("localbuf://")) {
				return BitmapFactory.decodeFile(localFile(ctx, address).getPath());
			}
			if (address.startsWith("content://") || address.startsWith("file://")) {
				InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(address));
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			return new File(address).isFile() ? BitmapFactory.decodeFile(address) : null;
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	private static void fetch(final String address) {
		synchronized (fetching) {
			if (!fetching.add(address)) {
				return;
			}
		}
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(address).openConnection();
					UserAgentHelper.applyUserAgent(conn);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						try {
							b = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					}
				} catch (Exception e) {
					Logger.logException(e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				synchronized (fetching) {
					fetching.remove(address);
				}
				if (b != null) {
					cache.put(address, b);
					ActionDispatcher.dispatch(MSG_BITMAP_LOADED, 0, 0, address);
				}
			}
		});
	}

	/** The file behind a localbuf:// address. */
	private static File localFile(Context ctx, String address) {
		return new File(new File(ctx.getFilesDir(), LOCALBUF_DIR), address.substring("localbuf://".length()));
	}

	/**
	 * Keeps the bytes of a picture to be sent with a message or mark and gives its localbuf://
	 * address, e.g. localbuf://MARKS/12_345_6_0.jpg for section MARKS, message 12:345, mark 6,
	 * picture 0 of type image/jpeg.
	 */
	public static String saveUpload(String section, int msgSerId, int msgNumId, int markId, int index, String mimeType, byte[] data) throws java.io.IOException {
		String ext = mimeType != null && mimeType.toLowerCase().contains("png") ? "png" : "jpg";
		String address = String.format("localbuf://%s/%d_%d_%d_%d.%s", section, msgSerId, msgNumId, markId, index, ext);
		File file = localFile(ApplicationCustom.getAppContext(), address);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		cache.remove(address);
		return address;
	}
}
