/*
 * Applies a preset tile's color when the tile is tapped. The tile's tag holds the "#RRGGBB" string
 * set by populateDefaultColors; onClick checks the view and the tag, then passes the string to
 * setCurrentColorFromHtml. It sends a ResultCallback wrapping this listener, which holds all three
 * numeric fields, all three bars, the hex field and the preview.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000036641.BaseActivity;

class ColorTileClickListener implements View.OnClickListener {

	final BaseActivity activity;
	final EditText redText;
	final EditText greenText;
	final EditText blueText;
	final SeekBar redBar;
	final SeekBar greenBar;
	final SeekBar blueBar;
	final EditText htmlText;
	final LinearLayout layout;

	ColorTileClickListener(final BaseActivity activity, final EditText red, 
			final EditText green, final EditText blue, 
			final SeekBar sbRed, final SeekBar sbGreen, final SeekBar sbBlue,
			final EditText rgb, final LinearLayout cl) {
		this.activity = activity;
		redText = red;
		greenText = green;
		blueText = blue;
		redBar = sbRed;
		greenBar = sbGreen;
		blueBar = sbBlue;
		htmlText = rgb;
		layout = cl;
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			Logger.warn("CPD", "color view is null");
			return;		
		}
		// A missing or empty tag is logged and ignored, leaving the current color unchanged.
		String color = (String)v.getTag();
		if (color == null || color.length() == 0) {
			Logger.warn("CPD", "color view tag is null/empty");
			return;		
		}
		ColorPickerDialog.setCurrentColorFromHtml(color, activity, 
				new ResultCallback(this));
	}
}
