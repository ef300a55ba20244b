package notes;

import android.database.Cursor;

import contacts.Element;
import contacts.ElementFactory;
import core.AppInfo;
import core.DbContract.NotesTable;

/**
 * A note (an element of type -10, kept in DbContract.NotesTable) as the notes screens open it:
 * its id, type, format and subtype, with its title and element.
 */
public class NoteInfo {

	/** The element type of notes. */
	public static final int ELEMENT_TYPE = -10;

	/** Plain text, shown and edited in the app. */
	public static final int FORMAT_TEXT = 0;
	/** A link: the note's text is an address, opened outside the app. */
	public static final int FORMAT_LINK = 1;
	/** Formatted (HTML) text. */
	public static final int FORMAT_HTML = 2;
	/** An attached file. */
	public static final int FORMAT_FILE = 3;

	public final int noteId;
	public final int type;
	public final int format;
	public final int subtype;
	/** The note's title, "" when the note isn't stored. */
	public final String title;
	/** The note's element. */
	public final Element element;

	public NoteInfo(int noteId, int type, int format, int subtype) {
		this.noteId = noteId;
		this.type = type;
		this.format = format;
		this.subtype = subtype;
		this.title = readColumn(noteId, NotesTable.NT_TITLE);
		this.element = ElementFactory.getElement(noteId, ELEMENT_TYPE);
		// The note's element carries its kind, read back by the archive screen (NoteArchiveActivity).
		if (this.element instanceof Element.ElementRecord) {
			Element.ElementRecord rec = (Element.ElementRecord) this.element;
			rec.recordType = type;
			rec.recordFormat = format;
			rec.recordSubtype = subtype;
		}
	}

	/** One line about the note, for logs. */
	public String describe() {
		return String.format("note=%d;type=%d;format=%d;subtype=%d;title=%s", noteId, type, format, subtype, title);
	}

	/** True for the formats the app can show: text and links. */
	public static boolean isSupported(int format, int subtype) {
		return format == FORMAT_TEXT || format == FORMAT_LINK;
	}

	/** True when the note is a link to open outside the app. */
	public static boolean isLinkable(int format, int subtype) {
		return format == FORMAT_LINK;
	}

	/** The name of a format, for messages to the user. */
	public static String formatName(int format) {
		switch (format) {
		case FORMAT_TEXT:
			return "текст";
		case FORMAT_LINK:
			return "ссылка";
		case FORMAT_HTML:
			return "HTML";
		case FORMAT_FILE:
			return "файл";
		default:
			return "#" + format;
		}
	}

	/** The address a link note holds (its text), "" when the note isn't stored. */
	public static String noteLink(int noteId) {
		return readColumn(noteId, NotesTable.NT_TEXT).trim();
	}

	private static String readColumn(int noteId, String column) {
		Cursor c = AppInfo.query("SELECT " + column + " FROM " + NotesTable.NAME + " WHERE " + NotesTable.NT_ID + " = ?",
				String.valueOf(noteId));
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}
}
