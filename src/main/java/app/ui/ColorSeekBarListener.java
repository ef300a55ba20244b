/*
 * Turns seek bar movement into updates of one shared color component. onProgressChanged ignores
 * events raised while ColorPickerDialog.updatingFields is set, finds the component index for the
 * bar, and passes the progress to setCurrentColorComponent. It sends a ProgressCallback built from
 * this listener, the index and the matching numeric field. The remaining text fields and the
 * preview are kept as fields for that callback.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import util.StringUtils;
import ru.talvovan.app_288000036641.BaseActivity;

class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final EditText redText;
	final EditText greenText;
	final EditText blueText;
	final BaseActivity activity;
	final EditText htmlText;
	final LinearLayout layout;

	ColorSeekBarListener(final EditText red, 
			final EditText green, final EditText blue, 
			final BaseActivity activity, final EditText rgb, final LinearLayout cl) {
		redText = red;
		greenText = green;
		blueText = blue;
		this.activity = activity; 
		htmlText = rgb;
		layout = cl;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (ColorPickerDialog.updatingFields) {
			return;
		}
		if (seekBar == null) {
			return;
		}
		// A negative index, including the -1 default, stops processing; the bars are tagged "0" to
		// "2" when the dialog is built.
		int idx = StringUtils.getViewPosition(seekBar, -1);
		if (idx < 0) {
			return;
		}
		// An index above 2 leaves et null, and setCurrentColorComponent then rejects that
		// component before the callback is used.
		EditText et = null;
		switch (idx) {
		case 0: et = redText; break;
		case 1: et = greenText; break;
		case 2: et = blueText; break;
		}
		
		ColorPickerDialog.setCurrentColorComponent(progress, idx, activity, new ProgressCallback(this, idx, et));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
