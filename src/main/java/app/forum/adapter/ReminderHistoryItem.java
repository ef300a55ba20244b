package app.forum.adapter;

/**
 * One row of the history of a user's attention flag and reminder.
 */
public class ReminderHistoryItem {

	/** 0: a reminder change; 1: an attention flag change. */
	public final int type;
	/** When it changed, formatted. */
	public final String date;
	/** What was set ("" when nothing for this user). */
	public final String text;
	/** The flag's level, -1 when none. */
	public final int priority;
	/** True when the flag or reminder was removed. */
	public final boolean isClear;

	public ReminderHistoryItem(int type, String date, String text, int priority, boolean isClear) {
		this.type = type;
		this.date = date;
		this.text = text;
		this.priority = priority;
		this.isClear = isClear;
	}
}
