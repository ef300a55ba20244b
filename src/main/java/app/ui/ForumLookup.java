package app.ui;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.NotificationResponseActivity;
import store.ApplicationStore;
import ui.ActionDispatcher;

/**
 * In feed mode, asks the server how many messages are unread in the listed forums (named by
 * their keys) and keeps the answer as their unread counts; a change ends with message 96, and a
 * count that grew posts the notification of the forum's new messages.
 */
public class ForumLookup {

	/**
	 * Sends the forums' keys: POST /forums/lookup with keys = "type:id,type:id,..." answers
	 * {"unread": {"type:id": n, ...}}.
	 */
	public static void updateKeys(ArrayList<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return;
		}
		StringBuilder joined = new StringBuilder();
		for (String key : keys) {
			if (joined.length() > 0) {
				joined.append(',');
			}
			joined.append(key);
		}
		ElementRequests.send("/forums/lookup", ElementRequests.params("keys", joined), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				JSONObject unread = answer == null ? null : answer.optJSONObject("unread");
				if (unread == null) {
					AppLog.warn("FORUMS", "lookup failed: " + error);
					return;
				}
				boolean changed = false;
				Iterator<String> it = unread.keys();
				while (it.hasNext()) {
					String key = it.next();
					Logger.MessageKey k = Element.parseKey(key);
					if (!Element.isValidKey(k)) {
						continue;
					}
					Element forum = ElementFactory.getElement(k.second, k.first);
					int count = unread.optInt(key, 0);
					Integer old;
					synchronized (ApplicationStore.unreadCounts) {
						old = ApplicationStore.unreadCounts.put(forum, count);
						changed |= old == null || old.intValue() != count;
					}
					if (old != null && count > old) {
						NotificationResponseActivity.notifyNews(ApplicationCustom.getAppContext(), forum, count);
					}
				}
				if (changed) {
					ActionDispatcher.dispatch(ApplicationStore.MESSAGE_FORUMS);
				}
			}
		});
	}
}
