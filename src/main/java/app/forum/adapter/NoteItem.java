package app.forum.adapter;

/**
 * One earlier version of a note in its change history: when it was written, its title and text.
 */
public class NoteItem {

	/** When the version was written, epoch seconds. */
	public final int date;
	public final String caption;
	public final String text;

	public NoteItem(int date, String caption, String text) {
		this.date = date;
		this.caption = caption;
		this.text = text;
	}

	/** The date as "dd.MM.yyyy HH:mm", "" when unknown. */
	public String getDate() {
		return ReminderUtils.formatDate(date, true);
	}
}
