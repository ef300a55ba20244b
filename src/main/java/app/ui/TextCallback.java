package app.ui;

/**
 * After a decimal field changed one colour component, moves that component's slider and updates
 * the hex field and the colour preview.
 */
class TextCallback implements ColorPickerDialog.ColorChangeListener {

	final ComponentTextWatcher owner;

	TextCallback(final ComponentTextWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void onColorChanged() {
		ColorPickerDialog.invalidateCurrentColorSlider(owner.mode, owner.bar, owner.text, owner.layout);
	}
}
