package app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import data.MarkStore;
import logging.ConstantsHelper;
import ru.talvovan.app_288000036641.BaseActivity;
import ui.ActionDispatcher;
import util.StringUtils;

/**
 * The reminder set on an object (a user, for category 2): a time and a text. It is kept in the
 * reminders' mark store (ConstantsHelper.resolve(3, 36)): the time in epoch seconds under the
 * object id and the text, with back-slash escapes, under "xmsg" and the id. Saving sets the
 * alarm that opens the reminder when its time comes; each change is announced with message 66,
 * arg1 36. The editor's views (the time and date with their buttons, the "in an hour" choice and
 * the text field) are optional.
 */
public class ReminderController {

	/** The subtype of the reminders' store, and the arg1 of the messages announcing a change. */
	private static final int SUBTYPE = 36;

	private final BaseActivity activity;
	private TextView captionView;
	private TextView timeView;
	private TextView dateView;
	private TextView defaultView;
	private EditText textField;

	private int objectId = 0;
	private int objectCatId = 0;
	/** The saved reminder (epoch seconds, 0 for none) and the time chosen in the editor. */
	private long savedTime = 0;
	private final Calendar chosen = Calendar.getInstance();
	private boolean timeChosen = false;
	private String text = "";

	public ReminderController(BaseActivity activity) {
		this.activity = activity;
	}

	/** Binds the editor's views; each may be null. */
	public void bindViews(TextView captionView, TextView timeView, ImageButton setTimeButton, TextView dateView,
			ImageButton setDateButton, TextView defaultView, ImageButton setDefaultButton, EditText textField) {
		this.captionView = captionView;
		this.timeView = timeView;
		this.dateView = dateView;
		this.defaultView = defaultView;
		this.textField = textField;
		View.OnClickListener pickTime = v -> pickTime();
		View.OnClickListener pickDate = v -> pickDate();
		View.OnClickListener inAnHour = v -> chooseInAnHour();
		for (View view : new View[] { setTimeButton, timeView }) {
			if (view != null) {
				view.setOnClickListener(pickTime);
			}
		}
		for (View view : new View[] { setDateButton, dateView }) {
			if (view != null) {
				view.setOnClickListener(pickDate);
			}
		}
		for (View view : new View[] { setDefaultButton, defaultView }) {
			if (view != null) {
				view.setOnClickListener(inAnHour);
			}
		}
		if (defaultView != null) {
			defaultView.setText("Через час");
		}
		showState();
	}

	/** Points the controller at an object (its id and category) and reads its reminder. */
	public void setTarget(int objectId, int objectCatId) {
		this.objectId = objectId;
		this.objectCatId = objectCatId;
		MarkStore.Entry store = MarkStore.get(ConstantsHelper.resolve(3, SUBTYPE));
		savedTime = StringUtils.parseLong(store.get(String.valueOf(objectId), ""), 0L);
		String savedText = StringUtils.unescape(store.get("xmsg" + objectId, ""));
		update(savedTime * 1000L, savedText);
	}

	/** Shows a reminder (time in milliseconds, 0 for none, and its text) as the editor's choice. */
	public void update(long timeMillis, String text) {
		this.text = text != null ? text : "";
		timeChosen = timeMillis > 0;
		if (timeChosen) {
			chosen.setTimeInMillis(timeMillis);
		} else {
			chosen.setTimeInMillis(System.currentTimeMillis());
		}
		showState();
	}

	/** True when the object has a saved reminder to delete. */
	public boolean canDelete() {
		return savedTime > 0;
	}

	/** The arg1 of the message 66 that announces a change of the reminders. */
	public int getRequestId() {
		return SUBTYPE;
	}

	/**
	 * Saves the chosen time and text. Returns false, with a hint, when no time in the future is
	 * chosen.
	 */
	public boolean save() {
		if (textField != null) {
			text = textField.getText().toString().trim();
		}
		long time = chosen.getTimeInMillis();
		if (!timeChosen || time <= System.currentTimeMillis()) {
			if (activity != null) {
				Toast.makeText(activity, "Выберите время напоминания в будущем", Toast.LENGTH_LONG).show();
			}
			return false;
		}
		write(time / 1000L, text);
		return true;
	}

	/** Deletes the object's reminder and its alarm. */
	public void delete() {
		write(0, "");
	}

	private void write(long seconds, String reminderText) {
		if (objectId <= 0) {
			Logger.warn("REMIND", String.format("no object for the reminder %d:%d", objectCatId, objectId));
			return;
		}
		MarkStore.Entry store = MarkStore.get(ConstantsHelper.resolve(3, SUBTYPE));
		store.put(String.valueOf(objectId), seconds > 0 ? String.valueOf(seconds) : "");
		store.put("xmsg" + objectId, seconds > 0 ? AttentionController.escape(reminderText) : "");
		savedTime = seconds;
		if (activity != null) {
			activity.scheduleAlarm(objectCatId, objectId, 0, seconds);
		}
		ActionDispatcher.dispatch(66, SUBTYPE, 0, null);
	}

	private void pickTime() {
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
				chosen.set(Calendar.MINUTE, minute);
				chosen.set(Calendar.SECOND, 0);
				timeChosen = true;
				keepTypedText();
				showState();
			}
		}, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
	}

	private void pickDate() {
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				chosen.set(year, month, dayOfMonth);
				timeChosen = true;
				keepTypedText();
				showState();
			}
		}, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void chooseInAnHour() {
		chosen.setTimeInMillis(System.currentTimeMillis() + 3600 * 1000L);
		chosen.set(Calendar.SECOND, 0);
		timeChosen = true;
		keepTypedText();
		showState();
	}

	private void keepTypedText() {
		if (textField != null) {
			text = textField.getText().toString();
		}
	}

	private void showState() {
		long seconds = chosen.getTimeInMillis() / 1000L;
		if (captionView != null) {
			captionView.setText(savedTime > 0 ? "Напоминание установлено" : "Новое напоминание");
		}
		if (timeView != null) {
			timeView.setText(timeChosen ? StringUtils.formatDate("HH:mm", seconds) : "--:--");
		}
		if (dateView != null) {
			dateView.setText(timeChosen ? StringUtils.formatDate("dd.MM.yyyy", seconds) : "--.--.----");
		}
		if (textField != null && !textField.getText().toString().equals(text)) {
			textField.setText(text);
		}
	}
}
