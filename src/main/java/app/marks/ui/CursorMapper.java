package app.marks.ui;

import android.database.Cursor;

/**
 * Turns the current row of a cursor into the object a list shows.
 */
public interface CursorMapper {

	/** The object for the cursor's current row, or null to skip the row. */
	Object map(Cursor cursor);
}
