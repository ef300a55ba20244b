package ui;

import java.util.HashMap;

import app.ui.Logger;

/**
 * Counts the background work a screen has running, by the screen's key: whole tasks
 * (beginTask/endTask) and single server requests (beginRequest/endRequest), each begin paired
 * with its end in a finally block.
 */
public class TaskTracker {

	private static final HashMap<String, Integer> tasks = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> requests = new HashMap<String, Integer>();

	/** A task of the screen starts. */
	public static void beginTask(String key) {
		change(tasks, "task", key, 1);
	}

	/** A task of the screen is over. */
	public static void endTask(String key) {
		change(tasks, "task", key, -1);
	}

	/** A request of the screen starts. */
	public static void beginRequest(String key) {
		change(requests, "request", key, 1);
	}

	/** A request of the screen is over. */
	public static void endRequest(String key) {
		change(requests, "request", key, -1);
	}

	private static synchronized void change(HashMap<String, Integer> counts, String what, String key, int step) {
		Integer old = counts.get(key);
		int count = (old == null ? 0 : old) + step;
		if (count > 0) {
			counts.put(key, count);
		} else {
			counts.remove(key);
		}
		Logger.debug("TASKS", String.format("%s %s %s -> %d running", key, what, step > 0 ? "begins" : "ends", Math.max(count, 0)));
	}
}
