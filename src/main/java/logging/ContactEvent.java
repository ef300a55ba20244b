package logging;

import android.os.Handler;

/**
 * The end of a request about the contacts, sent as message 15 to the handler that made it:
 * that handler and the error code (0 on success).
 */
public class ContactEvent {

	/** The message code under which the event reaches its handler. */
	public static final int MESSAGE = 15;

	private final Handler owner;

	/** 0 on success, -1 when the request failed. */
	public int errorCode = 0;

	public ContactEvent(Handler owner) {
		this.owner = owner;
	}

	/** The handler of the screen that made the request. */
	public Handler getOwner() {
		return owner;
	}
}
