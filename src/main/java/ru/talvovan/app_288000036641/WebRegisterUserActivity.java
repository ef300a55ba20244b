/*
 * Handles the web registration reply. The auth handler parses the JSON response and rejects it
 * unless it has a non-negative error_code, an empty error_text, a data object and a non-empty
 * email. If the reply passes, it saves the account through saveAccount, sets RESULT_OK and
 * finishes the activity. When data carries no password, only the email is stored with an empty
 * password.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;

import app.about.AppUrlController;

import util.StringUtils;

import app.ui.JsonUtils;
import app.ui.Logger;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {

    // The response may carry the password, so only its length goes to the log.
    private static String redactResponse(String response) {
        // For example, a 42-character response is logged as "(42 chars)".
        return response == null ? "(null)" : String.format("(%d chars)", response.length());
    }

    @Override
    public AppUrlController.AuthMessageHandler createAuthHandler() {
        // The handler returns true only after an account has been saved and the activity finished,
        // and every validation failure or exception returns false.
        return new AppUrlController.AuthMessageHandler() {

            @Override
            public boolean handle(final String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    final int errorCode = JsonUtils.getInt(o, "error_code", -1);

                    // A missing error_code reads as the default -1, so it is rejected along with
                    // any other negative code.
                    if (errorCode < 0) {
                        Logger.warn("WRUA",
                                String.format("no error_code webReg.response = \"%s\"",
                                        redactResponse(response)));
                        return false;
                    }

                    final String errorText = JsonUtils.getString(o, "error_text", "");

                    // Any non-empty error_text rejects the response, even when error_code is
                    // valid.
                    if (errorText.length() > 0) {
                        Logger.warn("WRUA",
                                String.format("no error_text webReg.response = \"%s\"",
                                        redactResponse(response)));
                        return false;
                    }

                    final JSONObject data = JsonUtils.getObject(o, "data", null);

                    if (data == null) {
                        Logger.warn("WRUA",
                                String.format("no data webReg.response = \"%s\"",
                                        redactResponse(response)));
                        return false;
                    }

                    // Missing email or pwd fields default to empty strings, so they are treated
                    // the same as empty values.
                    final String email = JsonUtils.getString(data, "email", "");
                    final String password = JsonUtils.getString(data, "pwd", "");

                    if (email.length() == 0) {
                        Logger.warn("WRUA",
                                String.format("no email webReg.response = \"%s\"",
                                        redactResponse(response)));
                        return false;
                    }

                    // In this branch only the email is stored, with an empty password, and the
                    // result is still RESULT_OK.
                    if (password.length() == 0) {
                        logEvent("webReg.storeEmailAndExit");

                        final String f_email = StringUtils.normalize(
                                email);

                        final String f_pwd = "";

                        saveAccount(true, f_email, f_pwd, 0, "", "");
                        Logger.info("WRUA",
                                String.format("webReg.email_store registration completed! " +
                                                "email=%s pwd_length=%d", f_email,
                                        f_pwd.length()));

                        // The result Intent carries no extras, so the caller sees only RESULT_OK.
                        Intent data1 = new Intent();
                        setResult(RESULT_OK, data1);
                        finish();
                        return true;
                    }

                    logEvent("webReg.storeLoginPasswordAndExit");

                    // Both values are normalized before saving, and the log records only the email
                    // and the normalized password's length.
                    final String f_email = StringUtils.normalize(email);
                    final String f_pwd = StringUtils.normalize(password);

                    saveAccount(true, f_email, f_pwd, 0, "", "");
                    Logger.info("WRUA",
                            String.format("webReg.login/pwd_store registration completed! " +
                                            "email=%s pwd_length=%d", f_email,
                                    f_pwd.length()));

                    Intent data2 = new Intent();
                    setResult(RESULT_OK, data2);
                    finish();
                    return true;
                } catch (Exception ex) {
                    Logger.logException(ex);

                    Logger.error("WRUA",
                            String.format("!!! except webReg.register_user = \"%s\"",
                                    redactResponse(response)), ex);

                    return false;
                }
            }
        };
    }

    @Override
    public boolean isRegistration() {
        // Marks this activity as the registration flow for the base class.
        return true;
    }

    @Override
    public String getDebugTag() {
        // The parent's debug tag is prefixed with this class name.
        return String.format("WebRegisterUserActivity>%s", super.getDebugTag());
    }
}
