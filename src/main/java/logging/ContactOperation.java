package logging;

import android.os.Handler;

import org.json.JSONObject;

import java.util.Map;

import app.ui.AppLog;
import contacts.ContactsCache;
import contacts.ElementRequests;

/**
 * A request that changes the user's contacts (a group moved, a user added...). It runs in the
 * background; at the end it is itself the {@link ContactEvent} its handler gets, the contacts
 * are reloaded after a success, and onDone runs.
 */
public class ContactOperation extends ContactEvent {

	private final String path;
	private final Map<String, String> params;
	private final Runnable onDone;

	public ContactOperation(Handler owner, String path, Map<String, String> params, Runnable onDone) {
		super(owner);
		this.path = path;
		this.params = params;
		this.onDone = onDone;
	}

	/** Sends the request. */
	public void start() {
		ElementRequests.send(path, params, new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				errorCode = answer != null ? 0 : -1;
				if (answer == null) {
					AppLog.warn("CONTACTS", ContactOperation.this + ": " + error);
				}
				if (answer != null) {
					ContactsCache.reload();
				}
				Handler owner = getOwner();
				if (owner != null) {
					owner.obtainMessage(MESSAGE, ContactOperation.this).sendToTarget();
				}
				if (onDone != null) {
					onDone.run();
				}
			}
		});
	}

	@Override
	public String toString() {
		return String.format("ContactOperation %s %s error=%d", path, params, errorCode);
	}
}
