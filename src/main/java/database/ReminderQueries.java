package database;

import core.DbContract.HistoryTable;
import core.DbContract.MarksTable;
import core.DbContract.NotesArchiveTable;

/**
 * The selects the screens run on the app's database (core.AppInfo.query). Callers read the
 * rows by column index, so each select below states its column order. The values here are ids
 * and flags (ints), written into the SQL as numbers.
 */
public class ReminderQueries {

	/** Selects of marks and mark folders. */
	public static class MarkQuery {

		/**
		 * The columns of a mark list row, in this order: 0 MRK_ID, 1 MRK_SER, 2 MRK_NUM,
		 * 3 MRK_DATE_CREATE, 4 MRK_ELEMENT_ID, 5 MRK_ELEMENT_TYPE, 6 MRK_STATE, 7 MRK_IS_FOLDER,
		 * 8 MRK_REMINDER, 9 MRK_PERIODIC, 10 MRK_DATE_MODIFY, 11 MRK_FLAG, 12 MRK_FOLDER_ID,
		 * 13 MRK_TEXT, 14 MRK_POSITION, 15 MRK_FAVORITE.
		 */
		public static final String LIST_COLUMNS = MarksTable.MRK_ID + ", " + MarksTable.MRK_SER + ", "
				+ MarksTable.MRK_NUM + ", " + MarksTable.MRK_DATE_CREATE + ", " + MarksTable.MRK_ELEMENT_ID + ", "
				+ MarksTable.MRK_ELEMENT_TYPE + ", " + MarksTable.MRK_STATE + ", " + MarksTable.MRK_IS_FOLDER + ", "
				+ MarksTable.MRK_REMINDER + ", " + MarksTable.MRK_PERIODIC + ", " + MarksTable.MRK_DATE_MODIFY + ", "
				+ MarksTable.MRK_FLAG + ", " + MarksTable.MRK_FOLDER_ID + ", " + MarksTable.MRK_TEXT + ", "
				+ MarksTable.MRK_POSITION + ", " + MarksTable.MRK_FAVORITE;

		/**
		 * The given columns of one mark row, deleted or not, by its MRK_ID. With "*" the columns
		 * come in DbContract.MarksTable's order (0 MRK_SER, 1 MRK_NUM ... 13 MRK_TEXT).
		 */
		public static String select(String columns, int markId) {
			return "SELECT " + columns + " FROM " + MarksTable.NAME + " WHERE " + MarksTable.MRK_ID + " = " + markId;
		}

		/**
		 * The live marks (and, with withFolders, the folders) in LIST_COLUMNS order, folders
		 * first, then by position and newest change. Each filter given as -1 is left out:
		 * the element (type and id), the flag colour, and the reminder (0: marks without one,
		 * 1: marks with a time or a periodic reminder).
		 */
		public static String build(int elementType, int elementId, int flag, int reminder, boolean withFolders) {
			StringBuilder sql = new StringBuilder("SELECT ").append(LIST_COLUMNS).append(" FROM ")
					.append(MarksTable.NAME).append(" WHERE ").append(MarksTable.MRK_STATE).append(" >= 0");
			if (elementType != -1) {
				sql.append(" AND ").append(MarksTable.MRK_ELEMENT_TYPE).append(" = ").append(elementType);
			}
			if (elementId != -1) {
				sql.append(" AND ").append(MarksTable.MRK_ELEMENT_ID).append(" = ").append(elementId);
			}
			if (flag != -1) {
				sql.append(" AND ").append(MarksTable.MRK_FLAG).append(" = ").append(flag);
			}
			String hasReminder = "(" + MarksTable.MRK_REMINDER + " > 0 OR IFNULL(" + MarksTable.MRK_PERIODIC + ", '') <> '')";
			if (reminder == 0) {
				sql.append(" AND NOT ").append(hasReminder);
			} else if (reminder == 1) {
				sql.append(" AND ").append(hasReminder);
			}
			if (!withFolders) {
				sql.append(" AND ").append(MarksTable.MRK_IS_FOLDER).append(" = 0");
			}
			sql.append(" ORDER BY ").append(MarksTable.MRK_IS_FOLDER).append(" DESC, ")
					.append(MarksTable.MRK_POSITION).append(", ").append(MarksTable.MRK_DATE_MODIFY).append(" DESC");
			return sql.toString();
		}
	}

	/** Selects of the attention flag and reminder history (DbContract.HistoryTable). */
	public static class History {

		/**
		 * The changes of the two subjects that concern the object, oldest first, in the table's
		 * order: 0 HIS_ID, 1 HIS_SUBJECT, 2 HIS_TIME, 3 HIS_VALUES, 4 HIS_PARTICIPANTS.
		 */
		public static String select(int objectId, int reminderSubject, int attentionSubject) {
			return "SELECT * FROM " + HistoryTable.NAME + " WHERE " + HistoryTable.HIS_SUBJECT + " IN ("
					+ reminderSubject + ", " + attentionSubject + ") AND " + HistoryTable.HIS_PARTICIPANTS
					+ " LIKE '%<" + objectId + ">%' ORDER BY " + HistoryTable.HIS_TIME + ", " + HistoryTable.HIS_ID;
		}
	}

	/** Selects of the notes' archive. */
	public static class NoteQueries {

		/**
		 * The earlier versions of a note, newest first, in the table's order: 0 NA_ID, 1 NA_DATE,
		 * 2 NA_NOTE_ID, 3 NA_TYPE, 4 NA_FORMAT, 5 NA_SUBTYPE, 6 NA_TITLE, 7 NA_TAB, 8 NA_TEXT.
		 */
		public String buildNoteSelection(int noteId) {
			return "SELECT * FROM " + NotesArchiveTable.NAME + " WHERE " + NotesArchiveTable.NA_NOTE_ID + " = "
					+ noteId + " ORDER BY " + NotesArchiveTable.NA_DATE + " DESC, " + NotesArchiveTable.NA_ID + " DESC";
		}
	}

	/** The notes' selects. */
	public static final NoteQueries noteQueries = new NoteQueries();
}
