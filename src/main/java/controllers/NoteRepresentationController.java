/*
 * Shows one stored note and saves changes to it: bind takes the views and wires the flag and
 * reminder spinners, initialize reads the note's row into info, title, text, flag and reminder,
 * and refresh copies those fields to the views. Flag and reminder choices, and pause when the
 * typed text differs from text, write the fields back through save. The saving flag and the edit
 * check stop handleMessage from reloading the note over a pending save or an unsaved edit. Callers
 * need bind before refresh does anything, and initialize before any save can happen.
 */
package controllers;

import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Calendar;

import app.about.DateFormatter;
import app.about.SettingsPresenter;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import callbacks.ElementClickListener;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import core.AppInfo;
import core.DbContract.NotesTable;
import notes.NoteInfo;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import util.StringUtils;
import logging.ElementSync;

/**
 * One note: its text (edited in place for a text note), its flag colour and its reminder, with
 * the row that cancels a reminder that has come. The note is a row of DbContract.NotesTable;
 * changes are saved through NotesController.saveNote (the server, then the table) when the
 * screen pauses or a flag or reminder is chosen. A reminder sets the app's alarm for the note.
 */
public class NoteRepresentationController {

	/** The reminder choices; the first only shows the state. */
	private static final String[] REMINDER_CHOICES = { "Напоминание", "Без напоминания", "Через 15 минут", "Через час",
			"Завтра в начале рабочего дня", "Выбрать дату и время…" };

	private final BaseActivity activity;
	private final int noteId;

	private EditTextWithKeyPrelistener textEdit;
	private ScrollView textScroll;
	private LinearLayout mainLayout;
	private TextView contentTypeText;
	private ImageView flagImage;
	private TextView flagText;
	private ImageView reminderImage;
	private TextView reminderText;
	private LinearLayout cancelAlarmLayout;
	private Spinner alarmSpinner;
	private Spinner flagSpinner;

	/** The note as stored; null when there is no such note. */
	private NoteInfo info;
	private String title = "";
	private String text = "";
	/**
	 * Also the flag spinner's position, since the spinner's items are indexed by flag value.
	 */
	private int flag = 0;
	/**
	 * Epoch seconds, the same unit refresh compares with now; 0 means no reminder.
	 */
	private int reminder = 0;
	/**
	 * True from a save request until its answer arrives; handleMessage ignores change messages
	 * meanwhile.
	 */
	private boolean saving = false;

	/** The note of that id (-1: none); the note's text names no elements, so the element listener hears nothing. */
	public NoteRepresentationController(BaseActivity activity, int noteId, ElementClickListener elementClickListener) {
		this.activity = activity;
		this.noteId = noteId;
	}

	/** Takes the screen's views. */
	public void bind(EditTextWithKeyPrelistener textEdit, ScrollView textScroll, LinearLayout mainLayout, TextView contentTypeText,
			LinearLayout flagLayout, ImageView flagImage, TextView flagText, ImageView flagDropdown,
			LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderDropdown,
			LinearLayout cancelAlarmLayout, ImageView cancelAlarmImg, TextView cancelAlarmBtn,
			RelativeLayout textLayout, Spinner alarmSpinner, Spinner flagSpinner) {
		this.textEdit = textEdit;
		this.textScroll = textScroll;
		this.mainLayout = mainLayout;
		this.contentTypeText = contentTypeText;
		this.flagImage = flagImage;
		this.flagText = flagText;
		this.reminderImage = reminderImage;
		this.reminderText = reminderText;
		this.cancelAlarmLayout = cancelAlarmLayout;
		this.alarmSpinner = alarmSpinner;
		this.flagSpinner = flagSpinner;

		ViewUtils.applyFont(textEdit, activity);
		ViewUtils.applyFont(flagText, activity);
		ViewUtils.applyFont(reminderText, activity);
		ViewUtils.applySecondaryFont(contentTypeText, activity);
		flagDropdown.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down"));
		reminderDropdown.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down"));
		cancelAlarmImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
		cancelAlarmBtn.setText("Отключить напоминание");

		// Six entries, indexes 0 to 5, so a spinner position and a flag value are the same number.
		String[] flags = new String[6];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = DateFormatter.flagName(i);
		}
		ArrayAdapter<String> flagAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, flags);
		flagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		flagSpinner.setAdapter(flagAdapter);
		ArrayAdapter<String> alarmAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, REMINDER_CHOICES);
		alarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmSpinner.setAdapter(alarmAdapter);
		// Both spinners stay hidden and open only through performClick from the rows and arrows
		// wired below.
		flagSpinner.setVisibility(View.INVISIBLE);
		alarmSpinner.setVisibility(View.INVISIBLE);

		View.OnClickListener openFlags = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteRepresentationController.this.flagSpinner.performClick();
			}
		};
		flagLayout.setOnClickListener(openFlags);
		flagDropdown.setOnClickListener(openFlags);
		View.OnClickListener openReminders = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteRepresentationController.this.alarmSpinner.performClick();
			}
		};
		reminderLayout.setOnClickListener(openReminders);
		reminderDropdown.setOnClickListener(openReminders);
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReminder(0);
			}
		};
		cancelAlarmLayout.setOnClickListener(cancel);
		cancelAlarmBtn.setOnClickListener(cancel);

		flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignoring position == flag keeps the selection made by refresh's
				// setSelection(flag), and the one that follows setAdapter, from saving again; with
				// no note nothing is saved.
				if (info != null && position != flag) {
					flag = position;
					save();
					refresh(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// Going back to entry 0 keeps the state label shown and lets the same choice
					// be picked again; the position-0 selection that follows fails the position >
					// 0 test.
					NoteRepresentationController.this.alarmSpinner.setSelection(0);
					onReminderChoice(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		textLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is disabled for notes that are not text, so no keyboard comes up for
				// them.
				if (NoteRepresentationController.this.textEdit.isEnabled()) {
					BaseActivity.showKeyboard(activity, NoteRepresentationController.this.textEdit);
				}
			}
		});
	}

	/** Reads the note from the table. */
	public void initialize() {
		info = null;
		Cursor c = AppInfo.query("SELECT * FROM " + NotesTable.NAME + " WHERE " + NotesTable.NT_ID + " = ?", String.valueOf(noteId));
		try {
			if (c.moveToFirst()) {
				// Column order matches NotesController.NoteRow: 2 to 4 type, format and subtype, 5
				// title, 6 text, 7 flag, 8 reminder.
				info = new NoteInfo(noteId, c.getInt(2), c.getInt(3), c.getInt(4));
				title = c.getString(5);
				text = c.getString(6);
				flag = c.getInt(7);
				reminder = c.getInt(8);
			}
		} finally {
			c.close();
		}
		if (info == null) {
			Toast.makeText(activity, "Заметка не найдена", Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the note; withText also puts the stored text in the field (over any edit). */
	public void refresh(boolean withText) {
		// Nothing to show until bind has run.
		if (textEdit == null) {
			return;
		}
		boolean editable = info != null && info.format == NoteInfo.FORMAT_TEXT;
		if (withText) {
			textEdit.setText(text);
		}
		textEdit.setEnabled(editable);
		contentTypeText.setText(info == null ? "Заметки нет" : "Формат: " + NoteInfo.formatName(info.format));
		flagImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + DateFormatter.getFlagIconName(flag, false)));
		flagText.setText(DateFormatter.flagName(flag));
		// Setting only on a difference keeps the listener quiet when the spinner already agrees.
		if (flagSpinner.getSelectedItemPosition() != flag) {
			flagSpinner.setSelection(flag);
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		reminderImage.setImageDrawable(ResourceUtils.loadDrawable(DateFormatter.reminderIcon(reminder > 0, false)));
		reminderText.setText(reminder > 0 ? "Напоминание " + StringUtils.formatDateTime(reminder, true, false) : "Без напоминания");
		// The cancel row is shown only for a reminder whose time has come: reminder 1000 with now
		// 1200 shows it, reminder 0 or 1500 hides it.
		cancelAlarmLayout.setVisibility(reminder > 0 && reminder <= now ? View.VISIBLE : View.GONE);
		mainLayout.setVisibility(info != null ? View.VISIBLE : View.GONE);
		textScroll.requestLayout();
		invalidateActionBar();
	}

	/** The screen's title: the note's title or its first line. */
	public void invalidateActionBar() {
		// Example: an empty title and text "  Buy milk\nand bread" trims to "Buy milk\nand bread",
		// nl is 8, and the title becomes "Buy milk"; anything longer than 30 characters is cut
		// with "…", and an empty result becomes "Заметка".
		String shown = title.length() > 0 ? title : text.trim();
		int nl = shown.indexOf('\n');
		activity.setActionBarTitle(StringUtils.truncateWithMarker(nl > 0 ? shown.substring(0, nl) : (shown.length() > 0 ? shown : "Заметка"), "…", 30));
		activity.refreshActionBar();
	}

	/** Message 3 about this note (type -10) reads it again, unless it is being edited. */
	public boolean handleMessage(Message msg) {
		// saveNote sends this message after storing the note but before its callback clears
		// saving, so a save's own message is skipped here. Returning false leaves the message to
		// other handlers.
		if (msg.what == ElementSync.MESSAGE_CHANGED && msg.arg1 == NoteInfo.ELEMENT_TYPE && msg.obj != null
				&& Element.isSame(msg.obj, ElementFactory.getElement(noteId, NoteInfo.ELEMENT_TYPE)) && !isEdited() && !saving) {
			initialize();
			refresh(true);
		}
		return false;
	}

	/** The screen leaves: an edited text is saved. */
	public void pause() {
		// Unchanged text is not sent again.
		if (isEdited()) {
			text = textEdit.getText().toString();
			save();
		}
	}

	public void resume() {
		refresh(false);
	}

	/** The window got the focus: an empty text note is ready to be typed. */
	public void onWindowFocus(boolean hasFocus) {
		if (hasFocus && textEdit != null && textEdit.isEnabled() && textEdit.length() == 0) {
			textEdit.requestFocus();
			BaseActivity.showKeyboard(activity, textEdit);
		}
	}

	private boolean isEdited() {
		// The stored text field is the baseline; it is updated only when an edit is taken for
		// saving.
		return info != null && textEdit != null && !textEdit.getText().toString().equals(text);
	}

	private void onReminderChoice(int choice) {
		Calendar cal = Calendar.getInstance();
		switch (choice) {
		case 1:
			setReminder(0);
			break;
		case 2:
			// Example: a current time of t seconds gives t + 900; the next case gives t + 3600.
			setReminder((int) (cal.getTimeInMillis() / 1000) + 15 * 60);
			break;
		case 3:
			setReminder((int) (cal.getTimeInMillis() / 1000) + 60 * 60);
			break;
		case 4:
			// Tomorrow at the work day's start hour, minutes and seconds zeroed; milliseconds are
			// left, but the division by 1000 drops them.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, SettingsPresenter.getWorkDayStart());
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			setReminder((int) (cal.getTimeInMillis() / 1000));
			break;
		// Choice 5, picking a date and time.
		default:
			pickReminder();
			break;
		}
	}

	/** Asks for a date, then a time, and sets the reminder to them. */
	private void pickReminder() {
		// The current reminder is passed as the picker's starting value, 0 when none is set.
		ViewUtils.pickDateTime(activity, reminder, this::setReminder);
	}

	/** Sets (0: clears) the reminder, its alarm, and saves the note. */
	private void setReminder(int time) {
		if (info == null) {
			return;
		}
		reminder = time;
		activity.scheduleAlarm(NoteInfo.ELEMENT_TYPE, noteId, 0, time);
		// Taking the typed text now sends it with the reminder, so the edit is not lost when the
		// field and text become equal again.
		if (isEdited()) {
			text = textEdit.getText().toString();
		}
		save();
		refresh(false);
	}

	private void save() {
		if (info == null) {
			return;
		}
		// Cleared in the callback on success and failure alike; on failure the fields keep the
		// unsaved values and only a toast tells the user.
		saving = true;
		NotesController.saveNote(noteId, title, text, flag, reminder, new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject note, String error) {
				saving = false;
				if (note == null) {
					Toast.makeText(activity, "Заметка не сохранена: " + error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
