/*
 * Builds and shows a code-entry dialog whose one live instance sits in a static field, dismissing
 * the previous one first. The OK button passes the entered text to a PasswordValidator and acts on
 * the result: 1 shows an error line, 2 reports 0 to the ConfirmCallback and closes, and any other
 * value leaves the dialog open. Cancel reports 1 and closes, and any other way of closing reports
 * 1 through the dismiss listener. OK and cancel detach that listener before dismissing, so each of
 * those paths gives one result. Editing the field hides the error, and the keyboard is requested
 * after show().
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.FontSettings;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class PasswordCheckDialog
{
    /**
     * Holds the dialog currently open. It is cleared by OK on result 2, by cancel, or by the
     * dismiss listener while it still points at that dialog.
     */
    private static Dialog passwordDialog = null;

    /**
     * Refreshed from FontSettings on every show. It sizes the caption directly and, through
     * getSmallTextSize, the error line and the input field.
     */
    private static float textSize;

    public static void showPasswordDialog(final BaseActivity activity,
                        final PasswordValidator pv, final ConfirmCallback callback)
    {
        Dialog localDialog = passwordDialog;
        BaseActivity.dismissDialog(localDialog);
        localDialog = passwordDialog = null;

        // get layout
        LayoutInflater inf = BaseActivity.getInflater(activity);
        final RelativeLayout relLay = (RelativeLayout)inf.inflate(R.layout.check_pwd_dialog_layout, null);

        // create dialog
        passwordDialog = DialogFactory.createDialog(activity, relLay);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the nine-patch backgrounds set below are
        // drawn around the content.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = FontSettings.getTextSize();

        // layout components
        NinePatchDrawable back;
        LinearLayout llay;

        // top level part
        llay = (LinearLayout)relLay.findViewById(R.id.checkPwdDialogTopPart);
        back = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
        BackgroundUtils.setBackground(llay, back);

        // caption area
        final int LAY_PAD = ViewUtils.dpToPx(15.0f, activity);
        llay = (LinearLayout)relLay.findViewById(R.id.checkPwdDialogCaptionLayout);
        back = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        BackgroundUtils.setBackground(llay, back);
        llay.setPadding(0, 0, 0, LAY_PAD);

        // caption
        TextView cap = (TextView)relLay.findViewById(R.id.checkPwdDialogCaptionText);
        ViewUtils.applyFont(cap, activity);
        ViewUtils.setTextSize(cap, textSize);
        cap.setText("Проверка");

        // action text
        View actionText = relLay.findViewById(R.id.checkPwdDialogActionText);
        ViewUtils.applyFont(actionText);

        // textSize is truncated to int before the smaller size is derived, so 17.9 is passed on as
        // 17.
        int errorTextSize = ViewUtils.getSmallTextSize((int)textSize);

        // error caption
        final LinearLayout errorLayout = (LinearLayout)relLay.findViewById(R.id.checkPwdDialogErrorLayout);
        final TextView errorCaption = (TextView)relLay.findViewById(R.id.checkPwdDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, (float)errorTextSize);
        errorCaption.setText("Введите код");
        // The error line starts hidden and appears only when the validator returns 1.
        errorLayout.setVisibility(View.GONE);

        // entered password edit text
        final EditText pwdEdit = (EditText)relLay.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewUtils.applyFont(pwdEdit, activity);
        ViewUtils.setTextSize(pwdEdit, (float)errorTextSize);

        // text watcher
        pwdEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit hides the error line and clears its caption, so a stale error never
                // stays visible while the user retypes.
                showError(false, errorLayout, errorCaption, "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
            }
        });


        // middle part
        final int MID_PAD = ViewUtils.dpToPx(10.0f, activity);
        llay = (LinearLayout)relLay.findViewById(R.id.checkPwdDialogMiddlePart);
        back = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        BackgroundUtils.setBackground(llay, back);
        llay.setPadding(MID_PAD, 0, MID_PAD, 0);

        // bottom level part
        llay = (LinearLayout)relLay.findViewById(R.id.checkPwdDialogBottomPart);
        back = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        BackgroundUtils.setBackground(llay, back);

        // OK button
        ImageButton btn;
        btn = (ImageButton)relLay.findViewById(R.id.checkPwdDialogBtnOk);
        View.OnClickListener ls = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a validator, OK does nothing and the dialog stays open.
                if (pv == null)
                return;

                // If reading the field throws, password stays null and the validator receives
                // null.
                String password = null;
                try
                {
                    password = pwdEdit.getText().toString();
                }
                catch (Exception e)
                {
                }
                int res = pv.validate(password);

                boolean finish = false;
                // Case 0 only hides the error. Values other than 0, 1 and 2 match no case and
                // change nothing, while finish stays false.
                switch (res)
                {
                    case 0:
                        showError(false, errorLayout, errorCaption, "");
                        finish = false;
                        break;
                    case 1:
                        showError(true, errorLayout, errorCaption, "Неправильный код");
                        finish = false;
                        break;
                    case 2:
                        showError(false, errorLayout, errorCaption, "");
                        finish = true;
                        break;
                }

                if (finish)
                {
                    // callback
                    if (callback != null)
                        callback.onResult(0);

                    // The callback has already run with 0, so the keyboard is hidden and the
                    // dialog closed only after the caller has seen the result.
                    BaseActivity a = activity;
                    BaseActivity.hideKeyboard(a, pwdEdit);

                    Dialog dlg = passwordDialog;
                    // Removing the dismiss listener first stops onDismiss from also reporting 1
                    // after the 0 just sent.
                    if (dlg != null)
                        dlg.setOnDismissListener(null);
                    BaseActivity.dismissDialog(dlg);
                    dlg = passwordDialog = null;
                }
            }
        };
        btn.setOnClickListener(ls);

        // cancel button
        btn = (ImageButton)relLay.findViewById(R.id.checkPwdDialogBtnCancel);
        ls = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel does not consult the validator. It clears any error and reports 1
                // regardless of what was typed.
                showError(false, errorLayout, errorCaption, "");

                // callback
                if (callback != null)
                    callback.onResult(1);

                BaseActivity a = activity;
                BaseActivity.hideKeyboard(a, pwdEdit);

                Dialog dlg = passwordDialog;
                // As on OK, the dismiss listener is detached so this close does not report a
                // second result of 1.
                if (dlg != null)
                    dlg.setOnDismissListener(null);
                BaseActivity.dismissDialog(dlg);
                dlg = passwordDialog = null;
            }
        };
        btn.setOnClickListener(ls);

        // dialog on dismiss
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            // Runs when the dialog closes other than by OK or cancel, reports 1 (cancel) and clears
            // the holder while it still holds this dialog.
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // callback
                if (callback != null)
                    callback.onResult(1);

                BaseActivity a = activity;
                BaseActivity.hideKeyboard(a, pwdEdit);

                // A later showPasswordDialog call may already have stored a new dialog in the
                // holder. Comparing identities keeps that newer one from being cleared.
                if (passwordDialog == dialog)
                    passwordDialog = null;
            }
        });

        // show dialog
        passwordDialog.show();

        // append to event loop
        pwdEdit.post(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs from pwdEdit's queue after show() has returned, so the keyboard
                // request comes once the dialog has been put on screen.
                BaseActivity a = activity;
                BaseActivity.showKeyboard(a, pwdEdit);
            }
        });
    }

    /**
     * If any argument is null, including the caption, nothing changes. Otherwise the caption is
     * set before the visibility, so show = false with "" leaves an empty, hidden error line.
     */
    public static void showError(boolean show, LinearLayout llay, TextView text, String caption)
    {
        if (llay == null || text == null || caption == null)
            return;

        text.setText(caption);
        llay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 is sent only after the validator returns 2. 1 comes from cancel or from any other
     * dismissal.
     */
    public interface ConfirmCallback
    {
        // res: 0 - yes, 1 - no (cancel)
        void onResult(int res);
    }

    /**
     * This may be called with null when the field text cannot be read. A return of 0 also hides
     * the error, while values outside 0 to 2 change nothing.
     */
    public interface PasswordValidator
    {
        // return: 1 - wrong password (error shown), 2 - close dialog and confirm, other - keep dialog open
        int validate(String pwdEntered);
    }
}
