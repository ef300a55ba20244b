/*
 * When a dialog is shown, this listener posts a FocusRunnable on the stored text field with a 300
 * ms delay, and that runnable then asks BaseActivity to open the keyboard for the field.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000036641.BaseActivity;

// a class to issue to show keybord on dialog show
class FocusOnShowListener implements DialogInterface.OnShowListener
{
    final EditText textField;
    final BaseActivity activity;

    FocusOnShowListener(EditText text, BaseActivity hostActivity)
    {
        textField = text;
        activity = hostActivity;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        textField.postDelayed(new FocusRunnable(this), 300);
    }
}
