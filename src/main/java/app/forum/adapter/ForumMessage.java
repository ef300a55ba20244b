package app.forum.adapter;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import util.StringUtils;

/**
 * A message of a chat or forum as a message list shows it: what the server sent, and what the
 * list worked out while showing it (the rendered text and quote, the measured lines and
 * widths), kept so the next bind is quick.
 */
public class ForumMessage {

	/** Delivery states: failed, sending, sent (the server has it), delivered. */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_DELIVERED = 2;

	/** A file attached to a message. */
	public static class MessageAttachment {

		public String name = "";
		public String url = "";
		public String infoUrl = "";
		public int size = 0;
		public String ext = "";
		public String deleteUrl = "";
	}

	// what the server sent

	public int chatId;
	public int msgId;
	/** The message's id on the server, -1 while the server doesn't have it. */
	public int serverId = -1;
	public int senderId = -1;
	/** The author of a forwarded message, null for the user's own. */
	public Element sender = null;
	/** When the forwarded message was first sent, epoch seconds. */
	public int originalDate = 0;
	public String text = "";
	/** When the message was sent, epoch seconds. */
	public int date = 0;
	public boolean outgoing = false;
	private int status = STATUS_SENT;
	private boolean blocked = false;
	private boolean pinned = false;
	private boolean special = false;
	private boolean warned = false;

	// what the list works out

	/** The date pattern for the message's times. */
	public String timeFormat = "dd.MM.yyyy";
	/** True for the first message of a day, shown under a date line. */
	public boolean showDate = false;
	/** True for the last message of a run from one sender: its bubble has a tail. */
	public boolean hasTail = false;
	public SpannableStringBuilder renderedText = null;
	public SpannableStringBuilder renderedQuote = null;
	public Element quoteSender = null;
	public Logger.MessageKey quoteKey = null;
	public int quoteDate = -1;
	public ArrayList<MessageAttachment> attachments = null;
	public ArrayList<String> imageUrls = null;
	public boolean hasImages = false;
	/** True when the message is only attachments. */
	public boolean textHidden = false;
	/** How many ids in the text could not be resolved at the last render. */
	public int unresolvedCount = 0;
	/** The text's line count at the current width, -1 until measured. */
	public int lineCount = -1;
	/** The width of a one-line text, -1 when not measured or not one line. */
	public float lineWidth = -1;
	public boolean moreVisible = false;
	public boolean expanded = false;
	public boolean forceSingleLine = false;
	public int contentWidth = -1;
	public int originalAuthorWidth = -1;
	private int textWidth = -1;

	public ForumMessage(int chatId, int msgId) {
		this.chatId = chatId;
		this.msgId = msgId;
	}

	/**
	 * A message as the server sends it: {"id", "server_id", "sender_id", "text", "date",
	 * "outgoing", "status" (-1 failed, 0 sending, 1 sent, 2 delivered), "blocked", "pinned",
	 * "special", "warned", "original_sender" (a user id), "original_date"}.
	 */
	public ForumMessage(int chatId, JSONObject json) {
		this(chatId, json.optInt("id", -1));
		serverId = json.optInt("server_id", msgId);
		senderId = json.optInt("sender_id", -1);
		text = json.optString("text", "");
		date = json.optInt("date", 0);
		outgoing = json.optBoolean("outgoing", false);
		status = json.optInt("status", STATUS_SENT);
		blocked = json.optBoolean("blocked", false);
		pinned = json.optBoolean("pinned", false);
		special = json.optBoolean("special", false);
		warned = json.optBoolean("warned", false);
		int original = json.optInt("original_sender", -1);
		if (original > 0) {
			sender = ElementFactory.getElement(original, 2);
			originalDate = json.optInt("original_date", date);
		}
	}

	public boolean isFailed() {
		return status == STATUS_FAILED;
	}

	public boolean isDelivered() {
		return status == STATUS_DELIVERED;
	}

	/** A failed message can be sent again. */
	public boolean isRetryable() {
		return isFailed();
	}

	/** True when the server blocked the message. */
	public boolean isBlocked() {
		return blocked;
	}

	public boolean isPinned() {
		return pinned;
	}

	public boolean isSpecial() {
		return special;
	}

	public boolean isWarned() {
		return warned;
	}

	/** True for a forwarded message, shown with its first author. */
	public boolean hasOriginalAuthor() {
		return sender != null;
	}

	/** 1 when the bubble is laid out around attachments only (no text), else 0. */
	public int getLayoutMode() {
		return textHidden ? 1 : 0;
	}

	/** The drawable spec of the message's delivery state. */
	public String getStatusIconName() {
		switch (status) {
			case STATUS_FAILED:
				return "@drawable;vmg_status_message_failed";
			case STATUS_SENDING:
				return "@drawable;vmg_status_message_sending";
			case STATUS_DELIVERED:
				return "@drawable;vmg_status_message_delivered";
			default:
				return serverId < 0 ? "@drawable;vmg_status_message_sending" : "@drawable;vmg_status_message_sent";
		}
	}

	/** The message's date (withDate, for the date line) or time of day. */
	public String getTimeText(boolean withDate) {
		return StringUtils.formatDate(withDate ? timeFormat : "HH:mm", date);
	}

	/** Sets the width the text is laid out in; a new width drops the measured lines. */
	public void setTextWidth(int width) {
		if (width != textWidth) {
			textWidth = width;
			lineCount = -1;
			lineWidth = -1;
		}
	}
}
