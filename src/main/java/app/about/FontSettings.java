package app.about;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import app.ui.ViewUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The app's text style source and the controller of the font size pages.
 * <p>
 * The static getters give the fonts, colours and text sizes (in sp) the screens use. The sizes
 * and line spacings are user settings kept in the "font_settings" preferences; the font size
 * pages (FontAdjustmentActivity, one instance of this class each) change them: contacts (user,
 * organisation and group names), messages (text, date, line spacing) and marks (text, line
 * spacing).
 */
public class FontSettings {

	/** Preferences file of the font settings. */
	public static final String PREFS = "font_settings";

	public static final String KEY_CONTACTS_USER_SIZE = "contacts_user_size";
	public static final String KEY_CONTACTS_ORG_SIZE = "contacts_org_size";
	public static final String KEY_CONTACTS_GROUP_SIZE = "contacts_group_size";
	public static final String KEY_MESSAGES_TEXT_SIZE = "messages_text_size";
	public static final String KEY_MESSAGES_DATE_SIZE = "messages_date_size";
	public static final String KEY_MESSAGES_LINE_SPACING = "messages_line_spacing";
	public static final String KEY_MARKS_TEXT_SIZE = "marks_text_size";
	public static final String KEY_MARKS_LINE_SPACING = "marks_line_spacing";

	/** Page types, as the "font_adjustment_type" extra gives them. */
	public static final int TYPE_CONTACTS = 0;
	public static final int TYPE_MESSAGES = 1;
	public static final int TYPE_MARKS = 2;

	/** Limits of a text size in sp and of an extra line spacing in dp. */
	private static final float MIN_SIZE = 8f;
	private static final float MAX_SIZE = 40f;
	private static final float MAX_SPACING = 20f;

	// ---------------------------------------------------------------- static style source

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static float read(String key, float defaultValue) {
		return prefs().getFloat(key, defaultValue);
	}

	/** Default value of each setting. */
	private static float defaultOf(String key) {
		if (KEY_CONTACTS_USER_SIZE.equals(key)) {
			return 18f;
		}
		if (KEY_CONTACTS_ORG_SIZE.equals(key)) {
			return 14f;
		}
		if (KEY_MESSAGES_DATE_SIZE.equals(key)) {
			return 12f;
		}
		if (KEY_MESSAGES_LINE_SPACING.equals(key) || KEY_MARKS_LINE_SPACING.equals(key)) {
			return 0f;
		}
		return ViewUtils.defaultTextSize;
	}

	private static float read(String key) {
		return read(key, defaultOf(key));
	}

	/** The main text size: message texts and, after them, the app's dialogs and forms. */
	public static float getTextSize() {
		return read(KEY_MESSAGES_TEXT_SIZE);
	}

	/** Size of dates and times beside messages and marks. */
	public static float getDateSize() {
		return read(KEY_MESSAGES_DATE_SIZE);
	}

	/** Size of user names: contact rows, message authors, user lists. */
	public static float getPrimaryTextSize() {
		return read(KEY_CONTACTS_USER_SIZE);
	}

	/** Size of the second line of a row (a user's organisation) and of count badges. */
	public static float getSecondaryTextSize() {
		return read(KEY_CONTACTS_ORG_SIZE);
	}

	/** Size of contact group rows and of the rows shown among them (alarms, notifications). */
	public static float getBaseTextSize() {
		return read(KEY_CONTACTS_GROUP_SIZE);
	}

	/** Size of mark texts. */
	public static float getMarkFontSize() {
		return read(KEY_MARKS_TEXT_SIZE);
	}

	/** Extra line spacing of message texts, in dp. */
	public static float getMessageLineSpacing() {
		return read(KEY_MESSAGES_LINE_SPACING);
	}

	/** Extra line spacing of mark texts, in dp. */
	public static float getMarkLineSpacing() {
		return read(KEY_MARKS_LINE_SPACING);
	}

	/** The main text size against the default one, e.g. 1.25 for 20 sp. */
	public static float getFontScale() {
		return getTextSize() / ViewUtils.defaultTextSize;
	}

	/** The app's regular font. */
	public static Typeface getTypeface() {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/** Font of titles (action bar names); callers may add bold. */
	public static Typeface getTitleFont() {
		return Typeface.create("sans-serif-medium", Typeface.NORMAL);
	}

	/** Font of subtitles under a title. */
	public static Typeface getSubtitleFont() {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/** Colour of the name in an action bar. */
	public static int getUserNameColor() {
		return Color.WHITE;
	}

	/** Colour of the status line under the name in an action bar. */
	public static int getUserExStatusColor() {
		return Color.parseColor("#DDE1F5");
	}

	// ---------------------------------------------------------------- font size page controller

	/** Told when the page is done (saved or left). */
	public interface CloseListener {
		void onClose();
	}

	private final BaseActivity activity;
	private final int type;
	private final CloseListener closeListener;

	/** The values being edited, by key; saved only by the save button. */
	private final HashMap<String, Float> values = new HashMap<String, Float>();
	private boolean changed = false;

	private TextView userName;
	private TextView orgName;
	private TextView groupName;
	private ImageView groupImage;
	private TextView messagesText;
	private TextView messagesDate;
	private TextView marksText;
	private final HashMap<String, EditText> edits = new HashMap<String, EditText>();

	/** Guards the edit watchers while the edits are filled from the values. */
	private boolean filling = false;

	public FontSettings(BaseActivity activity, int type, CloseListener closeListener) {
		this.activity = activity;
		this.type = type;
		this.closeListener = closeListener;
		load();
	}

	/** Title of the page. */
	public String getTitle() {
		if (type == TYPE_MESSAGES) {
			return "Шрифт сообщений";
		}
		if (type == TYPE_MARKS) {
			return "Шрифт пометок";
		}
		return "Шрифт контактов";
	}

	/**
	 * Connects the page's views; views of the other pages come as null. Each size has a decrease
	 * and an increase button and an edit with its value; the texts show the result. The page's
	 * layouts keep the look the layout gives them.
	 */
	public void bind(LinearLayout contactsRow, TextView userName, TextView orgName, TextView groupName, ImageView groupImage,
			Button userDec, Button userInc, Button orgDec, Button orgInc, Button groupDec, Button groupInc,
			LinearLayout messagesPreview, LinearLayout msgLayout, TextView messagesText, TextView messagesDate,
			Button textDec, Button textInc, Button dateDec, Button dateInc, Button spacingDec, Button spacingInc,
			LinearLayout marksLayout, TextView marksText,
			Button saveButton, Button cancelButton,
			EditText userSize, EditText orgSize, EditText groupSize,
			EditText messagesTextSize, EditText messagesDateSize, EditText messagesSpacing,
			EditText marksTextSize, EditText marksSpacing) {
		this.userName = userName;
		this.orgName = orgName;
		this.groupName = groupName;
		this.groupImage = groupImage;
		this.messagesText = messagesText;
		this.messagesDate = messagesDate;
		this.marksText = marksText;

		// The text size and line spacing controls are shared by the messages and marks pages.
		String textKey = type == TYPE_MARKS ? KEY_MARKS_TEXT_SIZE : KEY_MESSAGES_TEXT_SIZE;
		String spacingKey = type == TYPE_MARKS ? KEY_MARKS_LINE_SPACING : KEY_MESSAGES_LINE_SPACING;

		bindStep(userDec, userInc, KEY_CONTACTS_USER_SIZE);
		bindStep(orgDec, orgInc, KEY_CONTACTS_ORG_SIZE);
		bindStep(groupDec, groupInc, KEY_CONTACTS_GROUP_SIZE);
		bindStep(textDec, textInc, textKey);
		bindStep(dateDec, dateInc, KEY_MESSAGES_DATE_SIZE);
		bindStep(spacingDec, spacingInc, spacingKey);

		bindEdit(userSize, KEY_CONTACTS_USER_SIZE);
		bindEdit(orgSize, KEY_CONTACTS_ORG_SIZE);
		bindEdit(groupSize, KEY_CONTACTS_GROUP_SIZE);
		bindEdit(messagesTextSize, KEY_MESSAGES_TEXT_SIZE);
		bindEdit(messagesDateSize, KEY_MESSAGES_DATE_SIZE);
		bindEdit(messagesSpacing, KEY_MESSAGES_LINE_SPACING);
		bindEdit(marksTextSize, KEY_MARKS_TEXT_SIZE);
		bindEdit(marksSpacing, KEY_MARKS_LINE_SPACING);

		if (saveButton != null) {
			ViewUtils.applyBaseStyle(saveButton);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
					close();
				}
			});
		}
		if (cancelButton != null) {
			ViewUtils.applyBaseStyle(cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
		}
		refresh();
	}

	/** Reads the saved values again and shows them; runs each time the page comes up. */
	public void start() {
		load();
		refresh();
	}

	/**
	 * True while leaving would lose changes: the user is then asked whether to save them, and the
	 * page closes after the answer.
	 */
	public boolean isBusy() {
		if (!changed) {
			return false;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					save();
				}
				close();
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle(getTitle())
				.setMessage("Сохранить изменения?")
				.setPositiveButton("Да", answer)
				.setNegativeButton("Нет", answer)
				.show();
		return true;
	}

	private void load() {
		String[] keys = { KEY_CONTACTS_USER_SIZE, KEY_CONTACTS_ORG_SIZE, KEY_CONTACTS_GROUP_SIZE,
				KEY_MESSAGES_TEXT_SIZE, KEY_MESSAGES_DATE_SIZE, KEY_MESSAGES_LINE_SPACING,
				KEY_MARKS_TEXT_SIZE, KEY_MARKS_LINE_SPACING };
		for (String key : keys) {
			values.put(key, read(key));
		}
		changed = false;
	}

	private void save() {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, Float> e : values.entrySet()) {
			editor.putFloat(e.getKey(), e.getValue());
		}
		editor.apply();
		changed = false;
	}

	private void close() {
		changed = false;
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	private static boolean isSpacing(String key) {
		return KEY_MESSAGES_LINE_SPACING.equals(key) || KEY_MARKS_LINE_SPACING.equals(key);
	}

	/** Sets a value within its limits: sizes 8..40 sp, spacings 0..20 dp. */
	private void setValue(String key, float value) {
		float min = isSpacing(key) ? 0f : MIN_SIZE;
		float max = isSpacing(key) ? MAX_SPACING : MAX_SIZE;
		value = Math.max(min, Math.min(max, value));
		Float old = values.get(key);
		if (old == null || old != value) {
			values.put(key, value);
			changed = true;
		}
	}

	private void bindStep(Button dec, Button inc, final String key) {
		if (dec != null) {
			ViewUtils.applyBaseStyle(dec);
			dec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setValue(key, values.get(key) - 1f);
					refresh();
				}
			});
		}
		if (inc != null) {
			ViewUtils.applyBaseStyle(inc);
			inc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setValue(key, values.get(key) + 1f);
					refresh();
				}
			});
		}
	}

	/** A typed value is taken when it parses; the edit is rewritten only by refresh. */
	private void bindEdit(EditText edit, final String key) {
		if (edit == null) {
			return;
		}
		ViewUtils.applyBaseStyle(edit);
		edits.put(key, edit);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (filling) {
					return;
				}
				try {
					setValue(key, Float.parseFloat(s.toString().trim().replace(',', '.')));
					refreshPreview();
				} catch (NumberFormatException e) {
					// Half-typed text is left until it parses.
				}
			}
		});
	}

	/** Shows the values in the edits and the previews. */
	private void refresh() {
		filling = true;
		for (Map.Entry<String, EditText> e : edits.entrySet()) {
			float v = values.get(e.getKey());
			e.getValue().setText(v == (int) v ? String.valueOf((int) v) : String.valueOf(v));
		}
		filling = false;
		refreshPreview();
	}

	private void refreshPreview() {
		preview(userName, KEY_CONTACTS_USER_SIZE, null);
		preview(orgName, KEY_CONTACTS_ORG_SIZE, null);
		preview(groupName, KEY_CONTACTS_GROUP_SIZE, null);
		preview(messagesText, KEY_MESSAGES_TEXT_SIZE, KEY_MESSAGES_LINE_SPACING);
		preview(messagesDate, KEY_MESSAGES_DATE_SIZE, null);
		preview(marksText, KEY_MARKS_TEXT_SIZE, KEY_MARKS_LINE_SPACING);
		if (groupImage != null && groupName != null) {
			// The group icon follows the group name's height.
			int side = (int) (groupName.getTextSize() * 1.5f);
			ViewUtils.setSize(groupImage, side, side);
		}
	}

	private void preview(TextView tv, String sizeKey, String spacingKey) {
		if (tv == null) {
			return;
		}
		ViewUtils.setTextSize(tv, values.get(sizeKey));
		if (spacingKey != null) {
			float extra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, values.get(spacingKey),
					tv.getResources().getDisplayMetrics());
			ViewUtils.setLineSpacing(tv, extra);
		}
	}
}
