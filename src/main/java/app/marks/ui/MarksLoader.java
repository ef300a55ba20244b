package app.marks.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.AppLog;
import core.AppInfo;
import core.DbContract.MarksTable;

/**
 * Loads the rows of a marks select in the background, page by page, and hands each page to a
 * handler as a list of mapped objects: message 15221 for the first page and 15222 for each
 * further one, arg1 the request id that load returned, arg2 0 for the first page and 1 for the
 * pages that continue it. With a start folder (startId >= 0) the folder's contents are listed;
 * otherwise the rows whose search column contains the text, or the top level for no text.
 */
public class MarksLoader {

	/** One worker, so loads run one after another. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static int lastRequestId = 0;

	private String text;
	private final String query;
	private final String column;
	private final Handler handler;
	private final int limit;
	private final int startId;
	private final CursorMapper mapper;
	/** The request whose pages are still wanted, -1 after cancel. */
	private volatile int activeRequest = -1;

	public MarksLoader(String text, String query, String column, Handler handler, int limit, int startId, CursorMapper mapper) {
		this.text = text;
		this.query = query;
		this.column = column;
		this.handler = handler;
		this.limit = limit;
		this.startId = startId;
		this.mapper = mapper;
	}

	/** Sets the text the next load searches for. */
	public void updateText(String text) {
		this.text = text;
	}

	/** Stops delivering the pages of the running load. */
	public void cancel() {
		activeRequest = -1;
	}

	/** Starts loading and returns the request id its messages carry. */
	public int load() {
		final int requestId;
		synchronized (MarksLoader.class) {
			requestId = ++lastRequestId;
		}
		activeRequest = requestId;
		final String searchText = text;
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				loadPages(requestId, searchText);
			}
		});
		return requestId;
	}

	private void loadPages(int requestId, String searchText) {
		String where;
		String arg;
		if (startId >= 0) {
			where = MarksTable.MRK_FOLDER_ID + " = ?";
			arg = String.valueOf(startId);
		} else if (searchText != null && searchText.length() > 0) {
			// SQLite's LIKE ignores the case of Latin letters only, so the text is matched here
			loadFound(requestId, searchText.toLowerCase(Locale.ROOT));
			return;
		} else {
			where = MarksTable.MRK_FOLDER_ID + " = ?";
			arg = "-1";
		}
		String sql = "SELECT * FROM (" + query + ") WHERE " + where + " LIMIT ? OFFSET ?";
		int offset = 0;
		boolean first = true;
		while (activeRequest == requestId) {
			ArrayList<Object> page = new ArrayList<>();
			int rows = 0;
			Cursor c = null;
			try {
				c = AppInfo.query(sql, arg, String.valueOf(limit), String.valueOf(offset));
				while (c.moveToNext()) {
					rows++;
					Object item = mapper.map(c);
					if (item != null) {
						page.add(item);
					}
				}
			} catch (Exception e) {
				AppLog.error("MarksLoader", "load failed", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (activeRequest != requestId) {
				return;
			}
			if (handler != null && (first || rows > 0)) {
				handler.sendMessage(Message.obtain(handler, first ? 15221 : 15222, requestId, first ? 0 : 1, page));
			}
			if (rows < limit) {
				return;
			}
			first = false;
			offset += rows;
		}
	}

	/** The rows whose search column holds the text (lower case), in any case, page by page. */
	private void loadFound(int requestId, String lowerText) {
		ArrayList<Object> page = new ArrayList<>();
		boolean first = true;
		Cursor c = null;
		try {
			c = AppInfo.query(query);
			int col = c.getColumnIndex(column);
			while (activeRequest == requestId && c.moveToNext()) {
				String value = c.getString(col);
				if (value == null || !value.toLowerCase(Locale.ROOT).contains(lowerText)) {
					continue;
				}
				Object item = mapper.map(c);
				if (item != null) {
					page.add(item);
				}
				if (page.size() == limit) {
					send(requestId, first, page);
					first = false;
					page = new ArrayList<>();
				}
			}
		} catch (Exception e) {
			AppLog.error("MarksLoader", "search failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (first || !page.isEmpty()) {
			send(requestId, first, page);
		}
	}

	private void send(int requestId, boolean first, ArrayList<Object> page) {
		if (activeRequest == requestId && handler != null) {
			handler.sendMessage(Message.obtain(handler, first ? 15221 : 15222, requestId, first ? 0 : 1, page));
		}
	}
}
