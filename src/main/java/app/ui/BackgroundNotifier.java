package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import contacts.Element;
import logging.ElementSync;
import ui.ActionDispatcher;

/**
 * Tells the rest of the app about changes of the app's own state, such as leaving the foreground,
 * and keeps the element update subscriptions of the visible screens: a subscribed element is
 * loaded again when its data is stale, and a subscribed listener hears of the updates of its
 * element that the message bus carries.
 */
public class BackgroundNotifier {

	/**
	 * A screen's wish to hear of the updates of one type of an element (element null: of any
	 * element), kept while the screen is hidden and subscribed again when it shows.
	 */
	public static class PendingRequest {

		public final Element element;
		public final int requestType;
		/** When the request was made (0: not known). */
		public final long since;
		/** The id of the request (-1: none). */
		public final int id;

		public PendingRequest(Element element, int requestType, long since, int id) {
			this.element = element;
			this.requestType = requestType;
			this.since = since;
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PendingRequest)) {
				return false;
			}
			PendingRequest other = (PendingRequest) o;
			return requestType == other.requestType && id == other.id && keyOf(element, 0).equals(keyOf(other.element, 0));
		}

		@Override
		public int hashCode() {
			return keyOf(element, requestType).hashCode() * 31 + id;
		}
	}

	/** Hears of the updates of an element. */
	public interface UpdateListener {
		/** The element (obj of the bus message) changed; type is the message's type. */
		void onUpdate(Element element, int type);
	}

	/** A listener waiting for the updates of one type of an element (element null: of any element). */
	public static class PendingTask {

		private final Element element;
		public final int type;
		public final UpdateListener listener;

		public PendingTask(Element element, int type, UpdateListener listener) {
			this.element = element;
			this.type = type;
			this.listener = listener;
		}

		public Element getElement() {
			return element;
		}
	}

	/** How many visible screens subscribe to each element and type ("ref#type"). */
	private static final HashMap<String, Integer> subscriptions = new HashMap<String, Integer>();

	/** The listeners subscribed with subscribeCallback. */
	private static final ArrayList<PendingTask> callbacks = new ArrayList<PendingTask>();

	/** The bus handler that hands updates to the listeners; made on the first callback. */
	private static Handler busHandler = null;

	/** Logs one event of the app's state. */
	public static void notify(String event) {
		AppLog.info("BGN", event);
	}

	/**
	 * A screen shows and wants the updates of this type of the element: the first subscriber
	 * loads a stale element again (ElementSync announces the change on the bus).
	 */
	public static void subscribe(Element element, int requestType) {
		String key = keyOf(element, requestType);
		int count;
		synchronized (subscriptions) {
			Integer old = subscriptions.get(key);
			count = old == null ? 1 : old + 1;
			subscriptions.put(key, count);
		}
		if (count == 1 && element != null) {
			ElementSync.touch(element);
		}
	}

	/** Undoes one subscribe of the element and type; id is the request's id (-1: any). */
	public static void unsubscribe(Element element, int requestType, int id) {
		String key = keyOf(element, requestType);
		synchronized (subscriptions) {
			Integer old = subscriptions.get(key);
			if (old == null || old <= 1) {
				subscriptions.remove(key);
			} else {
				subscriptions.put(key, old - 1);
			}
		}
	}

	/** The listener hears of each bus message of this type about the element until unsubscribed. */
	public static void subscribeCallback(Element element, int type, UpdateListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (callbacks) {
			for (PendingTask task : callbacks) {
				if (task.listener == listener && task.type == type && task.element == element) {
					return;
				}
			}
			callbacks.add(new PendingTask(element, type, listener));
			if (busHandler == null) {
				busHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						deliver(msg);
						return false;
					}
				});
				ActionDispatcher.addHandler(busHandler);
			}
		}
		if (element != null) {
			ElementSync.touch(element);
		}
	}

	/** Undoes subscribeCallback for the element, type and listener. */
	public static void unsubscribeCallback(Element element, int type, UpdateListener listener) {
		synchronized (callbacks) {
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				PendingTask task = callbacks.get(i);
				if (task.listener == listener && task.type == type && task.element == element) {
					callbacks.remove(i);
				}
			}
		}
	}

	/** Hands a bus message about an element to the listeners of its type and element. */
	private static void deliver(Message msg) {
		if (!(msg.obj instanceof Element)) {
			return;
		}
		Element changed = (Element) msg.obj;
		ArrayList<PendingTask> targets = new ArrayList<PendingTask>();
		synchronized (callbacks) {
			for (PendingTask task : callbacks) {
				if (task.type == msg.what && (task.element == null || keyOf(task.element, 0).equals(keyOf(changed, 0)))) {
					targets.add(task);
				}
			}
		}
		for (PendingTask task : targets) {
			task.listener.onUpdate(changed, msg.what);
		}
	}

	/** The key of an element and type in the subscriptions. */
	private static String keyOf(Element element, int type) {
		return (element == null ? "*" : Element.toRef(element)) + "#" + type;
	}
}
