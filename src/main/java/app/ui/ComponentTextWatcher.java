/*
 * Feeds a decimal value typed into one numeric field into the shared color component chosen by
 * mode. onTextChanged records the full text, and afterTextChanged parses it and calls
 * setCurrentColorComponent with a TextCallback wrapping this watcher. The update is skipped when
 * updatingFields shows the change came from code rewriting the field.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import util.StringUtils;
import ru.talvovan.app_288000036641.BaseActivity;

class ComponentTextWatcher implements TextWatcher {

	final int mode;
	final BaseActivity activity;
	final SeekBar bar;
	final EditText text;
	final LinearLayout layout;
	private String lastText;

	ComponentTextWatcher(final int mode, final BaseActivity activity, final SeekBar sb,
			final EditText et, final LinearLayout cl) {
		this.mode = mode;
		this.activity = activity;
		bar = sb;
		text = et;
		layout = cl;
		lastText = "";
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the latest full text is kept; start, before and count are not needed, because the
		// whole value is parsed again.
		lastText = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (ColorPickerDialog.updatingFields) {
			return;
		}
		// Text such as "300" fails the 0..255 range check and shows a warning toast; a -1 result
		// is rejected the same way.
		ColorPickerDialog.setCurrentColorComponent(StringUtils.parseInt(lastText, -1), mode, 
				activity, new TextCallback(this));
	}
}
