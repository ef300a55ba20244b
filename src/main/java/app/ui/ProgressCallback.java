package app.ui;

import android.widget.EditText;

/**
 * After a slider moved one colour component, shows the new value in that component's decimal
 * field, the hex field and the colour preview.
 */
class ProgressCallback implements ColorPickerDialog.ColorChangeListener {

	final ColorSeekBarListener owner;
	final int component;
	final EditText componentText;

	ProgressCallback(final ColorSeekBarListener owner, final int component, final EditText componentText) {
		this.owner = owner;
		this.component = component;
		this.componentText = componentText;
	}

	@Override
	public void onColorChanged() {
		ColorPickerDialog.invalidateCurrentColorText(component, componentText, owner.htmlText, owner.layout);
	}
}
