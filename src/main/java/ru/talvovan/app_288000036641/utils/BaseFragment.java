package ru.talvovan.app_288000036641.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Describes one dialog for DialogActivity.presentDialog: title, message and its buttons. A button
 * is an id; the id comes back to the listener when the button is pressed, and -1 comes back when
 * the dialog is closed without a button. Known ids get default captions: 2 "Да", -3 "Нет",
 * -1 "Отмена", 0 "ОК". The "don't ask again" box, when enabled, stores its flag under the
 * preference section and key given here.
 */
public class BaseFragment {

	/** Receives the pressed button's id, or -1 when the dialog was closed. */
	public interface DialogResultListener {
		void onResult(BaseFragment dialog, int result);
	}

	public String title;
	public String message;

	/** Button captions by id, in the order the buttons were given. */
	private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<>();

	private boolean showDoNotShowAgain = false;
	private String prefName = "";
	private String prefKey = "";

	public BaseFragment(String title, String message, int... buttonIds) {
		this.title = title;
		this.message = message;
		for (int id : buttonIds) {
			buttons.put(id, defaultCaption(id));
		}
	}

	/** The buttons by id, in the order given. */
	public HashMap<Integer, String> getButtons() {
		return buttons;
	}

	/** Replaces the caption of a button, adding the button when it is not there yet. */
	public void setButtonText(int id, String text) {
		buttons.put(id, text);
	}

	/** Whether the dialog shows the "don't ask again" box. */
	public boolean isShowDoNotShowAgain() {
		return showDoNotShowAgain;
	}

	public void setDontAskAgainEnabled(boolean enabled) {
		showDoNotShowAgain = enabled;
	}

	/** The preference section of the "don't ask again" flag. */
	public String getPrefName() {
		return prefName;
	}

	public void setPrefsSection(String section) {
		prefName = section;
	}

	/** The preference key of the "don't ask again" flag. */
	public String getPrefKey() {
		return prefKey;
	}

	public void setPrefsKey(String key) {
		prefKey = key;
	}

	/** The background colour of a button: green to confirm, red to refuse, grey otherwise. */
	public static int buttonColor(Integer id) {
		if (id == null) {
			return Color.parseColor("#9E9E9E");
		}
		switch (id) {
			case 2:
			case 0:
				return Color.parseColor("#00B300");
			case -3:
				return Color.parseColor("#D32F2F");
			default:
				return Color.parseColor("#9E9E9E");
		}
	}

	private static String defaultCaption(int id) {
		switch (id) {
			case 2:
				return "Да";
			case -3:
				return "Нет";
			case -1:
				return "Отмена";
			case 0:
				return "ОК";
			default:
				return String.valueOf(id);
		}
	}
}
