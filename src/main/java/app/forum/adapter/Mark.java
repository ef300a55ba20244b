package app.forum.adapter;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.AppLog;

/**
 * Marks the stretch of a long operation, such as a server request run in the background, with
 * its title: begin and end bracket it on one thread and the log shows what ran and for how long.
 * A screen that goes away clears the marks begun under its name.
 */
public class Mark {

	private static class Open {
		final String title;
		final Thread thread;
		final long start;

		Open(String title) {
			this.title = title;
			this.thread = Thread.currentThread();
			this.start = System.currentTimeMillis();
		}
	}

	private static final ArrayList<Open> open = new ArrayList<>();

	/** Starts a mark with this title on the calling thread. */
	public static void begin(String title) {
		synchronized (open) {
			open.add(new Open(title));
		}
		AppLog.debug("MARK", "begin " + title);
	}

	/** Ends the latest mark begun on the calling thread. */
	public static void end() {
		Open last = null;
		synchronized (open) {
			for (int i = open.size() - 1; i >= 0; i--) {
				if (open.get(i).thread == Thread.currentThread()) {
					last = open.remove(i);
					break;
				}
			}
		}
		if (last != null) {
			AppLog.debug("MARK", String.format("end %s, %d ms", last.title, System.currentTimeMillis() - last.start));
		}
	}

	/** Drops every open mark with this title, whatever thread began it. */
	public static void clear(String title) {
		synchronized (open) {
			Iterator<Open> it = open.iterator();
			while (it.hasNext()) {
				Open m = it.next();
				if (m.title != null && m.title.equals(title)) {
					it.remove();
					AppLog.debug("MARK", "cleared " + title);
				}
			}
		}
	}
}
