package permissions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import apps.ApplicationData;
import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.ApplicationCustom;
import store.ApplicationStore;

/**
 * What the user may do with channels, forums and services: which channels the user is
 * subscribed to (kept in the "subscriptions" preferences, key "type:id", value whether the
 * subscription notifies), which services the user has added and which elements open as an
 * application.
 */
public class ApplicationPermissions {

	/** The channels the user is subscribed to, and whether each subscription notifies. */
	public static HashMap<Element, Boolean> subscriptions = null;

	/** True when the user is subscribed to the channel. */
	public static boolean isSubscribed(Element forum) {
		if (subscriptions == null) {
			reloadSubscriptions();
		}
		return forum != null && subscriptions.containsKey(forum);
	}

	/** Reads the subscriptions again; loads the forums from the server when that was never done. */
	public static synchronized void reloadSubscriptions() {
		HashMap<Element, Boolean> map = new HashMap<Element, Boolean>();
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			Logger.MessageKey key = Element.parseKey(entry.getKey());
			if (Element.isValidKey(key)) {
				map.put(ElementFactory.getElement(key.second, key.first), Boolean.TRUE.equals(entry.getValue()));
			}
		}
		subscriptions = map;
		ApplicationStore.ensureLoaded();
	}

	/** Keeps these as the user's subscriptions (the server's list). */
	public static synchronized void setSubscriptions(Map<Element, Boolean> map) {
		SharedPreferences.Editor editor = prefs().edit().clear();
		for (Map.Entry<Element, Boolean> entry : map.entrySet()) {
			editor.putBoolean(Element.toRef(entry.getKey()), entry.getValue());
		}
		editor.apply();
		subscriptions = new HashMap<Element, Boolean>(map);
	}

	/** Notes a subscription made or dropped. */
	public static synchronized void setSubscribed(Element forum, boolean subscribed) {
		if (subscriptions == null) {
			reloadSubscriptions();
		}
		if (subscribed) {
			subscriptions.put(forum, true);
			prefs().edit().putBoolean(Element.toRef(forum), true).apply();
		} else {
			subscriptions.remove(forum);
			prefs().edit().remove(Element.toRef(forum)).apply();
		}
	}

	/** The user's channels and forums. */
	public static HashSet<Element> getForums() {
		synchronized (ApplicationStore.forums) {
			return new HashSet<Element>(ApplicationStore.forums);
		}
	}

	/** True when the element opens as an application: the server gave it an "app_url". */
	public static boolean hasApplication(Element e) {
		return e != null && e.getString("app_url", "").length() > 0;
	}

	/** True when the user has added the element's service. */
	public static boolean isServiceEnabled(Element e) {
		return ApplicationData.find(e) != null;
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("subscriptions", Context.MODE_PRIVATE);
	}
}
