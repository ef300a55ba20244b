/*
 * Run from the text field's message queue by FocusOnShowListener, this runnable reads the
 * listener's activity and field at run time and passes both to BaseActivity.showKeyboard.
 */
package app.ui;

import ru.talvovan.app_288000036641.BaseActivity;

// a class to show keybord
class FocusRunnable implements java.lang.Runnable
{
    final FocusOnShowListener listener;

    FocusRunnable(FocusOnShowListener showListener)
    {
        listener = showListener;
    }

    @Override
    public void run()
    {
        FocusOnShowListener owner = listener;
        BaseActivity a = owner.activity;
        BaseActivity.showKeyboard(a, owner.textField);
    }
}
