/*
 * Reads the table names from sqlite_master, then reads every row of the table picked in the
 * spinner into the rows list behind the list view, and shows that table's name and row count. Both
 * lists are filled in place, so the adapters built over them in onCreate pick up changes once
 * notifyDataSetChanged runs.
 */
package ru.talvovan.app_288000036641;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.Logger;
import core.AppInfo;

/**
 * Developer screen (opened from the font test): a plain viewer of the app's SQLite database.
 * The spinner lists its tables; the rows of the chosen one are shown one item each, as
 * "column: value" lines.
 */
public class AndroidDatabaseManager extends BaseActivity {

	private final ArrayList<String> tables = new ArrayList<String>();
	private final ArrayList<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> rowsAdapter;
	private TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android_database_manager);
		Spinner tableSpinner = (Spinner) findViewById(R.id.databaseManagerTableSpinner);
		countText = (TextView) findViewById(R.id.databaseManagerCountText);
		ListView rowsList = (ListView) findViewById(R.id.databaseManagerRowsList);

		// This must run before the spinner's adapter is built, so the spinner starts with every
		// table name and its positions index into tables.
		readTables();
		ArrayAdapter<String> tablesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tables);
		tablesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableSpinner.setAdapter(tablesAdapter);
		rowsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		rowsList.setAdapter(rowsAdapter);
		tableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showTable(tables.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The first table is shown at once; with no tables the list stays empty and the count text
		// is never set.
		if (!tables.isEmpty()) {
			showTable(tables.get(0));
		}
	}

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		setActionBarTitle("База данных");
		refreshActionBar();
	}

	/** The names of the database's tables. */
	private void readTables() {
		Cursor c = AppInfo.query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
		try {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		} finally {
			c.close();
		}
	}

	/** Reads every row of the table into the list. */
	private void showTable(String table) {
		// The list is cleared first, so a failing read leaves only the rows read before the
		// failure.
		rows.clear();
		Cursor c = null;
		try {
			// The name is wrapped in double quotes with inner quotes doubled, so a name with
			// spaces, quotes or keywords still reads as one identifier.
			c = AppInfo.getDatabase().query("\"" + table.replace("\"", "\"\"") + "\"", null, null, null, null, null, null);
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (i > 0) {
						row.append('\n');
					}
					row.append(c.getColumnName(i)).append(": ");
					// Blob columns show as "<blob>" because getString throws on them;
					// String.valueOf turns a NULL column into "null".
					row.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : String.valueOf(c.getString(i)));
				}
				rows.add(row.toString());
			}
			countText.setText(String.format("%s: %d строк", table, rows.size()));
		} catch (Exception e) {
			Logger.logException(e);
			countText.setText(String.format("%s: ошибка чтения: %s", table, e.getMessage()));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// This runs after the finally block on success and failure alike, so the list always
		// matches rows.
		rowsAdapter.notifyDataSetChanged();
	}

	@Override
	public String getDebugTag() {
		return "AndroidDatabaseManager";
	}
}
