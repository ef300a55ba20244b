package controllers;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import app.about.DateFormatter;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import callbacks.DisplaySizeProvider;
import callbacks.ElementClickListener;
import contacts.ElementFactory;
import contacts.ElementRequests;
import core.AppInfo;
import core.DbContract.NotesTable;
import notes.NoteInfo;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.NotesActivity;
import ui.ActionDispatcher;
import util.StringUtils;
import logging.ElementSync;

/**
 * The notes screen: the user's notes by desktop (a note's tab), the desktops as a row of tabs
 * ("Все заметки" first). On a narrow display the list shows the chosen desktop; on a wide one the
 * desktops are pages side by side with dots under them. A tap opens a note, the first row of a
 * desktop makes a new note there. The notes live in DbContract.NotesTable and on the server:
 * GET /notes gives {"notes": [note, ...]}, POST /notes/create with tab gives {"note": note},
 * POST /notes/save with id, title, text, flag and reminder gives {"note": note}. A note is
 * {"id", "tab", "type", "format", "subtype", "title", "text", "flag", "reminder",
 * "date_create", "date_modify"} (dates epoch seconds). A change is told with message 3
 * (arg1 -10, obj the note's element).
 */
public class NotesController {

	/** Opens a note that is there. */
	public interface NoteOpenListener {
		void onOpenNote(NoteInfo note);
	}

	/** Opens a note by id (a note just made). */
	public interface NoteIdListener {
		void onOpenNoteId(int noteId);
	}

	/** A row of a desktop: a note, or (id -1) the row that makes a new one. */
	static class NoteRow {
		final int id;
		final String tab;
		final int type;
		final int format;
		final int subtype;
		final String title;
		final String text;
		final int flag;
		final int reminder;
		final int modified;

		NoteRow(Cursor c) {
			id = c.getInt(0);
			tab = c.getString(1);
			type = c.getInt(2);
			format = c.getInt(3);
			subtype = c.getInt(4);
			title = c.getString(5);
			text = c.getString(6);
			flag = c.getInt(7);
			reminder = c.getInt(8);
			modified = c.getInt(10);
		}

		NoteRow(String tab) {
			id = -1;
			this.tab = tab;
			type = format = subtype = flag = reminder = modified = 0;
			title = "Новая заметка";
			text = "";
		}
	}

	private final BaseActivity activity;
	private final DisplaySizeProvider displaySizeProvider;
	private final NoteOpenListener noteOpenListener;
	private final NoteIdListener noteIdListener;

	/** The desktops, "" (all notes) first, and the rows of each. */
	private final ArrayList<String> desktops = new ArrayList<String>();
	private final ArrayList<ArrayList<NoteRow>> desktopRows = new ArrayList<ArrayList<NoteRow>>();
	private final ArrayList<NoteRow> currentRows = new ArrayList<NoteRow>();
	private int current = 0;

	private LinearLayout tabsLayout;
	private HorizontalScrollView tabsScroll;
	private ListView listView;
	private ViewPager2 pager;
	private LinearLayout dotsLayout;
	private NoteRowAdapter listAdapter;
	private PagesAdapter pagesAdapter;
	private boolean wide = false;
	private boolean loading = false;

	/** The element click listener has nothing to hear here: the rows are notes, which open by the note listeners. */
	public NotesController(BaseActivity activity, DisplaySizeProvider displaySizeProvider, NoteOpenListener noteOpenListener,
			NoteIdListener noteIdListener, ElementClickListener elementClickListener) {
		this.activity = activity;
		this.displaySizeProvider = displaySizeProvider;
		this.noteOpenListener = noteOpenListener;
		this.noteIdListener = noteIdListener;
	}

	/**
	 * Takes the screen's views. The old tab host and the tags row aren't used by the desktops and
	 * are hidden.
	 */
	public void init(TabHost tabHost, LinearLayout tabsLayout, HorizontalScrollView tabsScroll, ListView listView,
			HorizontalScrollView tagsScroll, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dotsLayout) {
		this.tabsLayout = tabsLayout;
		this.tabsScroll = tabsScroll;
		this.listView = listView;
		this.pager = pager;
		this.dotsLayout = dotsLayout;
		tabHost.setVisibility(View.GONE);
		tagsScroll.setVisibility(View.GONE);
		desktopLayout.setVisibility(View.VISIBLE);

		listAdapter = new NoteRowAdapter(currentRows);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRow(currentRows.get(position));
			}
		});
		pagesAdapter = new PagesAdapter();
		pager.setAdapter(pagesAdapter);
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				if (wide && position != current) {
					select(position);
				}
			}
		});
		reload();
	}

	/** The screen came back: the notes are read again, from the device and then the server. */
	public void resume() {
		reload();
		fetch();
	}

	/** The display turned: the desktops are laid out for its width. */
	public void onConfigChanged(Configuration newConfig) {
		applyMode();
	}

	/** A note changed (message 3 for type -10): the desktops are read again. */
	public boolean dispatchMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED && msg.arg1 == NoteInfo.ELEMENT_TYPE) {
			reload();
		}
		return false;
	}

	// ---------------------------------------------------------------- the desktops

	/** Reads the notes from the table into the desktops and shows them. */
	private void reload() {
		if (listView == null) {
			return;
		}
		String selected = current < desktops.size() ? desktops.get(current) : "";
		desktops.clear();
		desktopRows.clear();
		desktops.add("");
		desktopRows.add(new ArrayList<NoteRow>());
		Cursor c = AppInfo.query("SELECT * FROM " + NotesTable.NAME + " ORDER BY " + NotesTable.NT_DATE_MODIFY + " DESC");
		try {
			while (c.moveToNext()) {
				NoteRow row = new NoteRow(c);
				desktopRows.get(0).add(row);
				int d = desktops.indexOf(row.tab);
				if (d < 0) {
					desktops.add(row.tab);
					desktopRows.add(new ArrayList<NoteRow>());
					d = desktops.size() - 1;
				}
				desktopRows.get(d).add(row);
			}
		} finally {
			c.close();
		}
		for (int d = 0; d < desktops.size(); d++) {
			desktopRows.get(d).add(0, new NoteRow(desktops.get(d)));
		}
		current = Math.max(desktops.indexOf(selected), 0);
		buildTabs();
		pagesAdapter.notifyDataSetChanged();
		applyMode();
	}

	/** The caption of a desktop. */
	private String caption(int d) {
		String tab = desktops.get(d);
		return tab.length() == 0 || tab.equals(NotesActivity.getAllNotesTabName()) ? "Все заметки" : tab;
	}

	private void buildTabs() {
		tabsLayout.removeAllViews();
		int pad = ViewUtils.dpToPx(10, activity);
		for (int d = 0; d < desktops.size(); d++) {
			final int index = d;
			TextView tab = new TextView(activity);
			ViewUtils.applyFont(tab, activity);
			tab.setText(String.format("%s (%d)", caption(d), desktopRows.get(d).size() - 1));
			tab.setPadding(pad, pad, pad, pad);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			tabsLayout.addView(tab);
		}
		markTabs();
	}

	private void markTabs() {
		for (int d = 0; d < tabsLayout.getChildCount(); d++) {
			TextView tab = (TextView) tabsLayout.getChildAt(d);
			tab.setTextColor(d == current ? 0xFF002880 : 0xFF8A8A8A);
			tab.setTypeface(android.graphics.Typeface.create(tab.getTypeface(), d == current ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
		}
		for (int d = 0; d < dotsLayout.getChildCount(); d++) {
			dotsLayout.getChildAt(d).setAlpha(d == current ? 1f : 0.3f);
		}
	}

	private void select(int index) {
		current = index;
		currentRows.clear();
		currentRows.addAll(desktopRows.get(index));
		listAdapter.notifyDataSetChanged();
		if (wide && pager.getCurrentItem() != index) {
			pager.setCurrentItem(index, true);
		}
		markTabs();
		View tab = tabsLayout.getChildAt(index);
		if (tab != null) {
			tabsScroll.smoothScrollTo(Math.max(tab.getLeft() - tab.getWidth(), 0), 0);
		}
	}

	/** A wide display (wider than high) shows the desktops as pages, a narrow one as a list. */
	private void applyMode() {
		Point size = displaySizeProvider != null ? displaySizeProvider.getDisplaySize() : null;
		wide = size != null && size.x > size.y && desktops.size() > 1;
		listView.setVisibility(wide ? View.GONE : View.VISIBLE);
		pager.setVisibility(wide ? View.VISIBLE : View.GONE);
		dotsLayout.setVisibility(wide ? View.VISIBLE : View.GONE);
		dotsLayout.removeAllViews();
		if (wide) {
			int dot = ViewUtils.dpToPx(8, activity);
			for (int d = 0; d < desktops.size(); d++) {
				TextView v = new TextView(activity);
				v.setText("●");
				v.setTextSize(10);
				v.setPadding(dot / 2, 0, dot / 2, 0);
				dotsLayout.addView(v);
			}
		}
		select(current);
	}

	private void openRow(NoteRow row) {
		if (row.id < 0) {
			createNote(row.tab);
		} else if (noteOpenListener != null) {
			noteOpenListener.onOpenNote(new NoteInfo(row.id, row.type, row.format, row.subtype));
		}
	}

	/** Makes a new note on the server in the desktop and opens it. */
	private void createNote(String tab) {
		ElementRequests.send("/notes/create", ElementRequests.params("tab", tab), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				JSONObject note = answer != null ? answer.optJSONObject("note") : null;
				if (note == null) {
					Toast.makeText(activity, "Заметка не создана: " + (answer == null ? error : "нет ответа"), Toast.LENGTH_LONG).show();
					return;
				}
				int id = storeNote(note);
				reload();
				if (noteIdListener != null) {
					noteIdListener.onOpenNoteId(id);
				}
			}
		});
	}

	/** Reads the notes from the server into the table. */
	private void fetch() {
		if (loading) {
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean stored = false;
				try {
					JSONArray list = ElementRequests.request("GET", "/notes", null).optJSONArray("notes");
					if (list != null) {
						storeAll(list);
						stored = true;
					}
				} catch (Exception e) {
					Logger.error("NOTES", "notes not loaded", e);
				}
				final boolean changed = stored;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (changed && BaseActivity.isAlive(activity)) {
							reload();
						}
					}
				});
			}
		}, "notes").start();
	}

	// ---------------------------------------------------------------- the notes' table

	/** Replaces the notes of the table by the server's list. */
	static void storeAll(JSONArray list) throws Exception {
		SQLiteDatabase db = AppInfo.getDatabase();
		db.beginTransaction();
		try {
			HashSet<String> ids = new HashSet<String>();
			for (int i = 0; i < list.length(); i++) {
				ids.add(String.valueOf(storeNote(list.getJSONObject(i))));
			}
			Cursor c = db.rawQuery("SELECT " + NotesTable.NT_ID + " FROM " + NotesTable.NAME, null);
			try {
				while (c.moveToNext()) {
					if (!ids.contains(c.getString(0))) {
						db.delete(NotesTable.NAME, NotesTable.NT_ID + " = ?", new String[] { c.getString(0) });
					}
				}
			} finally {
				c.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes a note the server sent into the table (an update of a stored note keeps its earlier
	 * version in the archive) and returns its id.
	 */
	static int storeNote(JSONObject note) {
		int id = note.optInt("id", -1);
		ContentValues cv = new ContentValues();
		cv.put(NotesTable.NT_TAB, note.optString("tab", ""));
		cv.put(NotesTable.NT_TYPE, note.optInt("type", 0));
		cv.put(NotesTable.NT_FORMAT, note.optInt("format", NoteInfo.FORMAT_TEXT));
		cv.put(NotesTable.NT_SUBTYPE, note.optInt("subtype", 0));
		cv.put(NotesTable.NT_TITLE, note.optString("title", ""));
		cv.put(NotesTable.NT_TEXT, note.optString("text", ""));
		cv.put(NotesTable.NT_FLAG, note.optInt("flag", 0));
		cv.put(NotesTable.NT_REMINDER, note.optInt("reminder", 0));
		cv.put(NotesTable.NT_DATE_CREATE, note.optInt("date_create", 0));
		cv.put(NotesTable.NT_DATE_MODIFY, note.optInt("date_modify", 0));
		SQLiteDatabase db = AppInfo.getDatabase();
		if (db.update(NotesTable.NAME, cv, NotesTable.NT_ID + " = ?", new String[] { String.valueOf(id) }) == 0) {
			cv.put(NotesTable.NT_ID, id);
			db.insert(NotesTable.NAME, null, cv);
		}
		return id;
	}

	/**
	 * Saves a note's title, text, flag and reminder on the server and then in the table; done
	 * gets null or the error, on the UI thread. Message 3 tells the change.
	 */
	public static void saveNote(final int id, String title, String text, int flag, int reminder, final ElementRequests.Result done) {
		ElementRequests.send("/notes/save", ElementRequests.params("id", id, "title", title, "text", text, "flag", flag, "reminder", reminder),
				new ElementRequests.Result() {
					@Override
					public void onResult(JSONObject answer, String error) {
						JSONObject note = answer != null ? answer.optJSONObject("note") : null;
						if (note != null) {
							storeNote(note);
							ActionDispatcher.dispatch(ElementSync.MESSAGE_CHANGED, NoteInfo.ELEMENT_TYPE, 0, ElementFactory.getElement(id, NoteInfo.ELEMENT_TYPE));
						}
						if (done != null) {
							done.onResult(note, note != null ? null : (answer == null ? error : "нет ответа"));
						}
					}
				});
	}

	// ---------------------------------------------------------------- views

	/** The rows of one desktop: the note's title (or its first line), its date, flag and reminder. */
	private class NoteRowAdapter extends ArrayAdapter<NoteRow> {

		NoteRowAdapter(ArrayList<NoteRow> rows) {
			super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			NoteRow row = getItem(position);
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			TextView info = (TextView) view.findViewById(android.R.id.text2);
			ViewUtils.applyFont(title, activity);
			ViewUtils.applySecondaryFont(info, activity);
			if (row.id < 0) {
				title.setText("+ " + row.title);
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				info.setText("");
				return view;
			}
			String first = row.text.trim();
			int nl = first.indexOf('\n');
			title.setText(row.title.length() > 0 ? row.title : (nl > 0 ? first.substring(0, nl) : first.length() > 0 ? first : "<без названия>"));
			title.setCompoundDrawablesWithIntrinsicBounds(row.flag > 0 ? ResourceUtils.loadDrawable("@drawable;" + DateFormatter.getFlagIconName(row.flag, true)) : null,
					null, null, null);
			StringBuilder sb = new StringBuilder(StringUtils.formatDateTime(row.modified, true, false));
			if (!NoteInfo.isSupported(row.format, row.subtype) || row.format != NoteInfo.FORMAT_TEXT) {
				sb.append(", ").append(NoteInfo.formatName(row.format));
			}
			if (row.reminder > 0) {
				sb.append(", напоминание ").append(StringUtils.formatDateTime(row.reminder, true, false));
			}
			info.setText(sb.toString());
			return view;
		}
	}

	/** Holds one desktop's list on a page. */
	private static class PageHolder extends RecyclerView.ViewHolder {
		final ListView list;

		PageHolder(ListView list) {
			super(list);
			this.list = list;
		}
	}

	/** The desktops as pages, for a wide display. */
	private class PagesAdapter extends RecyclerView.Adapter<PageHolder> {

		@NonNull
		@Override
		public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			ListView list = new ListView(activity);
			list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return new PageHolder(list);
		}

		@Override
		public void onBindViewHolder(@NonNull PageHolder holder, int position) {
			final ArrayList<NoteRow> rows = desktopRows.get(position);
			holder.list.setAdapter(new NoteRowAdapter(rows));
			holder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					openRow(rows.get(pos));
				}
			});
		}

		@Override
		public int getItemCount() {
			return desktopRows.size();
		}
	}
}
