package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Builds the app's custom dialogs around a ready view.
 */
public class DialogFactory {

	/**
	 * A dialog whose content is the given view. The view is set only when the dialog is first
	 * shown, so callers may still request window features (such as no title) after this call.
	 */
	public static Dialog createDialog(Context context, final View content) {
		return new Dialog(context) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(content);
			}
		};
	}
}
