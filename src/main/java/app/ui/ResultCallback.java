package app.ui;

/**
 * After a colour tile was picked, pushes the new colour into every field, slider and the preview.
 */
class ResultCallback implements ColorPickerDialog.ColorChangeListener {

	final ColorTileClickListener owner;

	ResultCallback(final ColorTileClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onColorChanged() {
		ColorPickerDialog.refreshAllViews(owner.redText, owner.greenText, owner.blueText,
				owner.redBar, owner.greenBar, owner.blueBar, owner.htmlText, owner.layout);
	}
}
