/*
 * Shows a login and password dialog, with one live instance held in a static field that is
 * replaced on each call. OK checks that both fields are non-empty, shows a toast and stays open
 * when one is empty, and otherwise reports error 0. Cancel reports error 1 with null values.
 * Either button then hides the keyboard and closes the dialog. The dismiss listener clears the
 * holder, notifies the activity, and reports error 1 only when no button has reported yet. The
 * keyboard is opened through FocusOnShowListener shortly after the dialog shows.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

public class WebdavCredentialsDialog
{
    /**
     * Holds the open credentials dialog. The button handler and the dismiss listener both close
     * and clear whatever it holds.
     */
    private static Dialog credentialsDialog = null;

    public static void dismissDialog()
    {
        BaseActivity.dismissDialog(credentialsDialog);
        credentialsDialog = null;
    }

    public static void showCredentialsDialog(final BaseActivity activity,
                                      final CredentialsCallback callback)
    {
        // Any previous dialog is closed before the null check, so even a call with a null activity
        // closes the old one.
        dismissDialog();

        if (activity == null)
            return;

        // get layout
        BaseActivity a = activity;
        View relLay = BaseActivity.getInflater(a)
            .inflate(R.layout.webdav_enter_credentials_dialog_layout, null);

        // create dialog
        Dialog dialog = DialogFactory.createDialog(a, relLay);
        // Stored before the listeners are attached, since the button handlers close whatever this
        // field holds when they run.
        credentialsDialog = dialog;
        // Touching outside the dialog closes it through the dismiss path, which reports error 1
        // with nulls.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout llay; // variables

        // top level layout
        llay = (LinearLayout)relLay.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        BackgroundUtils.setBackground(llay,
            (NinePatchDrawable)ResourceUtils.getDrawable(a, R.mipmap.login_top));

        // caption layout
        final int LAY_PAD = ViewUtils.dpToPx(15.0f, a);
        llay = (LinearLayout)relLay.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        BackgroundUtils.setBackground(llay,
            (NinePatchDrawable)ResourceUtils.getDrawable(a, R.mipmap.login_top_content));
        llay.setPadding(0, 0, 0, LAY_PAD);

        // caption text view
        TextView txt = (TextView)relLay.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        ViewUtils.applyFont(txt);

        // login edit text
        final EditText loginText = (EditText)relLay.findViewById(R.id.webdavEnterCredentialsLoginText);
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(loginText);

        // pass edit text
        final EditText passwordText = (EditText)relLay.findViewById(R.id.webdavEnterCredentialsPasswordText);
        passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(passwordText);

        // middle level layout
        final int MID_PAD = ViewUtils.dpToPx(10.0f, a);
        llay = (LinearLayout)relLay.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        BackgroundUtils.setBackground(llay,
            (NinePatchDrawable)ResourceUtils.getDrawable(a, R.mipmap.login_bottom_content));
        llay.setPadding(MID_PAD, 0, MID_PAD, 0);

        // bottom level layout
        llay = (LinearLayout)relLay.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        BackgroundUtils.setBackground(llay,
                (NinePatchDrawable)ResourceUtils.getDrawable(a , R.mipmap.login_bottom));

        // buttons
        ImageView btnOk = (ImageView)relLay.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // The shared click listener treats only a view tagged "ok" as OK. Cancel has no tag, so it
        // takes the error = 1 path.
        btnOk.setTag("ok");
        ImageView btnCancel = (ImageView)relLay.findViewById(R.id.webdavEnterCredentialsBtnCancel);


        // set once the buttons have reported a result
        final boolean[] resultSent = new boolean[1];

        // button click listener
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == null)
                    return;

                // error becomes 0 only for OK with both fields non-empty. For example, login
                // "user" with an empty password shows a toast and returns, leaving the dialog open
                // and nothing reported.
                int error = 1;
                String login = null;
                String password = null;
                String caption = (String)v.getTag();
                if (caption != null && caption.equals("ok")) {
                    error = 0;
                }

                if (error == 0) {
                    error = 1;
                    login = loginText.getText().toString();
                    if (StringUtils.isEmpty(login)) {
                        String toast = "Логин не может быть пустым";
                        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                        // Returning here keeps the dialog open and leaves resultSent false, so a
                        // later dismissal still reports 1.
                        return;
                    } else {
                        password = passwordText.getText().toString();
                        if (StringUtils.isEmpty(password)) {
                            String toast = "Пароль не может быть пустым";
                            Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            error = 0;
                        }
                    }
                }

                // resultSent is set before the callback and the dismiss below, so the dismiss
                // listener that this close triggers does not send a second result.
                resultSent[0] = true;
                if (callback != null)
                    callback.onResult(error, login, password);

                // --- correct exit processing ---
                BaseActivity a = activity;
                BaseActivity.hideKeyboard(a, loginText);
                BaseActivity.hideKeyboard(a, passwordText);
                // Closing through the holder runs the dismiss listener, which calls
                // onDialogDismissed and finds resultSent already true.
                BaseActivity.dismissDialog(credentialsDialog);
                credentialsDialog = null;
            }
        };

        // button click listeners
        btnOk.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        // open keyboard when ready to input text
        dialog.setOnShowListener(new FocusOnShowListener(loginText, activity));

        // dismiss listener issuing result with error (invoked by the next one)
        final DialogInterface.OnDismissListener resultListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onDialogDismissed runs on every dismissal, whether it comes from a button, an
                // outside touch or a replacement.
                BaseActivity a = activity;
                a.onDialogDismissed();
                if (callback != null && !resultSent[0])
                    callback.onResult(1, null, null);
            }
        };

        // reset local holder on dismiss
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This is the only dismiss listener in effect; it clears the holder when it still
                // refers to this dialog, then issues the result.
                if (credentialsDialog == dialog) {
                    BaseActivity.dismissDialog(credentialsDialog);
                    credentialsDialog = null;
                }
                // The holder is cleared first, then the activity notice and any pending error
                // result are issued.
                resultListener.onDismiss(dialog);
            }
        });

        // set transparent window background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show dialog
        dialog.show();
    }

    // callback interface
    public interface CredentialsCallback
    {
        /**
         * error 0 always comes with non-empty login and password. error 1 comes with both values
         * null, whether from cancel or from a dismissal.
         */
        void onResult(int error, String login, String password);
    }
}
