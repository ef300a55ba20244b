package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import data.MarkStore;
import logging.ConstantsHelper;
import ru.talvovan.app_288000036641.BaseActivity;
import ui.ActionDispatcher;

/**
 * The attention flag set on an object (a user, for subtype 37): a level (1 simple, 2 important,
 * 3 "do not forget", 0 none) and a text. It is kept in the mark store of its subtype
 * (ConstantsHelper.resolve(3, subtype)) as "level;text" under the object id, the text with
 * back-slash escapes; each change is announced with message 66, arg1 the subtype. The editor's
 * views (a text field and three level choices with their pictures) are optional.
 */
public class AttentionController {

	private final BaseActivity activity;
	private EditText textField;
	private RadioButton simpleButton;
	private RadioButton importantButton;
	private RadioButton doNotForgetButton;

	private int subtype = 0;
	private int objectId = 0;
	private int level = 0;
	private String text = "";

	public AttentionController(BaseActivity activity) {
		this.activity = activity;
	}

	/** The picture of a level: green, yellow or red; none for 0. */
	public static String iconResource(int level) {
		switch (level) {
			case 1:
				return "@drawable;vmg_atton_green";
			case 2:
				return "@drawable;vmg_atton_yellow";
			case 3:
				return "@drawable;vmg_atton_red";
			default:
				return "@drawable;vmg_empty";
		}
	}

	/**
	 * Binds the editor's views; each may be null. A tap on a level's picture chooses that level,
	 * and the three choices exclude each other.
	 */
	public void bindViews(EditText textField, RadioButton simpleButton, RadioButton importantButton, RadioButton doNotForgetButton,
			ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
		this.textField = textField;
		this.simpleButton = simpleButton;
		this.importantButton = importantButton;
		this.doNotForgetButton = doNotForgetButton;
		final RadioButton[] buttons = { simpleButton, importantButton, doNotForgetButton };
		ImageView[] images = { simpleImage, importantImage, doNotForgetImage };
		for (int i = 0; i < buttons.length; i++) {
			final RadioButton button = buttons[i];
			if (button != null) {
				ViewUtils.applyBaseStyle(button);
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton b, boolean isChecked) {
						if (isChecked) {
							for (RadioButton other : buttons) {
								if (other != null && other != button) {
									other.setChecked(false);
								}
							}
						}
					}
				});
			}
			if (images[i] != null && button != null) {
				images[i].setOnClickListener(v -> button.setChecked(true));
			}
		}
		showState();
	}

	/**
	 * Takes the flag of an object as it is (subtype, object id, level, text) and shows it in the
	 * views; with store it is also saved.
	 */
	public void saveAttention(int subtype, int objectId, int level, String text, boolean store) {
		this.subtype = subtype;
		this.objectId = objectId;
		this.level = level > 0 ? level : 0;
		this.text = this.level > 0 && text != null ? text : "";
		showState();
		if (store) {
			write();
		}
	}

	/** Saves the level and text chosen in the views. */
	public void onSet() {
		int chosen = 0;
		if (simpleButton != null && simpleButton.isChecked()) {
			chosen = 1;
		} else if (importantButton != null && importantButton.isChecked()) {
			chosen = 2;
		} else if (doNotForgetButton != null && doNotForgetButton.isChecked()) {
			chosen = 3;
		}
		String chosenText = textField != null ? textField.getText().toString().trim() : text;
		// Text without a chosen level still flags the object, as a simple one.
		if (chosen == 0 && chosenText.length() > 0) {
			chosen = 1;
		}
		saveAttention(subtype, objectId, chosen, chosenText, true);
	}

	/** Drops what was changed in the views: they show the saved flag again. */
	public void onCancel() {
		showState();
	}

	/** Removes the flag. */
	public void remove() {
		saveAttention(subtype, objectId, 0, "", true);
	}

	/** Shows a picture scaled to a share of its size. */
	public void setIcon(ImageView image, String iconSpec, float scale) {
		if (image == null) {
			return;
		}
		Drawable d = ResourceUtils.loadDrawable(iconSpec);
		image.setImageDrawable(d);
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			ViewUtils.setSize(image, (int) (d.getIntrinsicWidth() * scale), (int) (d.getIntrinsicHeight() * scale));
		}
	}

	private void showState() {
		if (textField != null) {
			textField.setText(text);
		}
		if (simpleButton != null) {
			simpleButton.setChecked(level == 1);
		}
		if (importantButton != null) {
			importantButton.setChecked(level == 2);
		}
		if (doNotForgetButton != null) {
			doNotForgetButton.setChecked(level == 3);
		}
	}

	private void write() {
		if (objectId <= 0) {
			Logger.warn("ATTON", String.format("no object to flag subtype=%d", subtype));
			return;
		}
		MarkStore.Entry store = MarkStore.get(ConstantsHelper.resolve(3, subtype));
		store.put(String.valueOf(objectId), level > 0 ? level + ";" + escape(text) : "");
		Logger.info("ATTON", String.format("%s subtype=%d object=%d level=%d", activity != null ? activity.getDebugTag() : "-", subtype, objectId, level));
		ActionDispatcher.dispatch(66, subtype, 0, null);
	}

	/** The back-slash escaping that StringUtils.unescape undoes. */
	static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}
