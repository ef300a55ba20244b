package ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's message bus. A dispatched message (what, arg1, arg2, obj) reaches the handler of
 * every live screen, and every task registered for its "what" runs on the main thread.
 * Dispatching is safe from any thread.
 */
public class ActionDispatcher {

	/** Handlers of the screens, added when a screen is created and removed when it ends. */
	private static final ArrayList<WeakReference<Handler>> handlers = new ArrayList<>();

	/** Tasks to run for a message type. */
	private static final HashMap<Integer, ArrayList<Runnable>> tasks = new HashMap<>();

	private static Handler mainHandler = null;

	/** Lets a screen's handler receive the dispatched messages. */
	public static void addHandler(Handler handler) {
		if (handler == null) {
			return;
		}
		synchronized (handlers) {
			removeHandler(handler);
			handlers.add(new WeakReference<Handler>(handler));
		}
	}

	/** Stops delivering messages to the handler; references to collected handlers go too. */
	public static void removeHandler(Handler handler) {
		synchronized (handlers) {
			Iterator<WeakReference<Handler>> it = handlers.iterator();
			while (it.hasNext()) {
				Handler h = it.next().get();
				if (h == null || h == handler) {
					it.remove();
				}
			}
		}
	}

	/** Runs the task on the main thread each time a message of this type is dispatched. */
	public static void register(int what, Runnable task) {
		if (task == null) {
			return;
		}
		synchronized (tasks) {
			ArrayList<Runnable> list = tasks.get(what);
			if (list == null) {
				list = new ArrayList<>();
				tasks.put(what, list);
			}
			if (!list.contains(task)) {
				list.add(task);
			}
		}
	}

	/** Undoes register for this type and task. */
	public static void unregister(int what, Runnable task) {
		synchronized (tasks) {
			ArrayList<Runnable> list = tasks.get(what);
			if (list != null) {
				list.remove(task);
				if (list.isEmpty()) {
					tasks.remove(what);
				}
			}
		}
	}

	/** Dispatches a message that carries only its type. */
	public static void dispatch(int what) {
		dispatch(what, 0, 0, null);
	}

	/** Sends the message to every live screen handler and runs the tasks registered for it. */
	public static void dispatch(int what, int arg1, int arg2, Object obj) {
		ArrayList<Handler> targets = new ArrayList<>();
		synchronized (handlers) {
			Iterator<WeakReference<Handler>> it = handlers.iterator();
			while (it.hasNext()) {
				Handler h = it.next().get();
				if (h == null) {
					it.remove();
				} else {
					targets.add(h);
				}
			}
		}
		for (Handler h : targets) {
			h.sendMessage(Message.obtain(h, what, arg1, arg2, obj));
		}

		ArrayList<Runnable> toRun = null;
		synchronized (tasks) {
			ArrayList<Runnable> list = tasks.get(what);
			if (list != null) {
				toRun = new ArrayList<>(list);
			}
		}
		if (toRun != null) {
			Handler main = getMainHandler();
			for (Runnable r : toRun) {
				main.post(r);
			}
		}
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
