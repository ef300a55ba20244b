/*
 * Lets the user pick a new unique name for a community whose id and current name arrive in the
 * launching Intent. Submitting, from the button or the keyboard's Done action, builds a request
 * URL with the id and the URL-encoded name and runs ChangeNameTask, which POSTs to that URL off
 * the main thread. The task parses the JSON reply into a status, a unique name and an error text.
 * Back on the main thread it either recolors the save button with a translated server error, shows
 * a toast, or stores the accepted name. That stored name is returned to the caller on back or
 * close.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.about.FontSettings;

import logging.CurrentUser;
import logging.ServerUrls;

import util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.JsonUtils;
import app.ui.Logger;
import app.forum.adapter.Mark;
import app.ui.ResourceUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG_FOR_LOG = "CBCNA";

    private static final String EXTRA_EDITED_NAME = "new_community_name";

    // maps known server error texts to messages for the user
    public static String translateServerError(String sourceText) {
        String strResult = null;
        String strText = sourceText != null ? sourceText.toLowerCase() : null;
        if (strText != null && strText.length() != 0) {
            if (strText.contains("the unique name is too short")) {
                strResult = "Уникальное имя слишком короткое";
            } else if (strText.contains("the unique name is too long")) {
                strResult = "Уникальное имя слишком длинное";
            } else if (strText.contains("invalid unique name")) {
                strResult = "Недопустимые символы в уникальном имени";
            } else if (strText.contains("the unique name is not available")) {
                strResult = "Уникальное имя недоступно";
            } else if (strText.contains("the unique name is already in use")) {
                strResult = "Уникальное имя уже занято";
            } else {
                Logger.warn(TAG_FOR_LOG, String.format("getErrorFromServerText > %s", strText));
            }
        }
        return strResult != null ? strResult : "Неизвестная ошибка";
    }

    /**
     * Written on the background thread by doInBackground and read on the main thread by
     * onPostExecute; the three result strings start empty so onPostExecute can test them with
     * length() without null checks.
     */
    public static class ChangeNameTask extends BaseTask {

        private ChangeTalvovanCommunityNameActivity activity;
        private String url;
        private String progressMessage;
        /**
         * Used only in log messages, since the community id and name already travel inside the
         * URL.
         */
        private String requestParams;

        private String errorMessage = "";
        private String serverError = "";
        private String uniqueName = "";

        public ChangeNameTask(ChangeTalvovanCommunityNameActivity a, String u, String pm, String rp) {
            activity = a;
            url = u;
            progressMessage = pm;
            requestParams = rp;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            serverError = "";
        }

        /**
         * Returns a map with keys status, unique_name and error. If the text is not valid JSON,
         * the exception is logged and the map may be empty, which doInBackground reports as an
         * unknown response format.
         */
        public static HashMap<String, String> parseResponse(String responseText) {
            HashMap<String, String> result = new HashMap<>();
            try {
                JSONObject responseJson = new JSONObject(responseText);

                String status = JsonUtils.getString(responseJson, "status",  "");
                result.put("status", status);

                String uniqueName = JsonUtils.getString(responseJson, "unique_name", "");
                result.put("unique_name", uniqueName);

                String errorText = JsonUtils.getString(responseJson, "error", "");
                result.put("error", errorText);

            } catch (Exception e) {
                Logger.logException(e);
                Logger.error(
                        TAG_FOR_LOG, "error parseResponse()="+responseText, e);
            }
            return result;
        }

        @Override
        public boolean isActive() {
            // Lets onPostExecute skip all UI work once the activity is no longer alive.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The progress mark is opened only for a non-empty message, while Mark.end in the
            // finally block runs on every path.
            if (progressMessage != null && progressMessage.length() > 0) {
                Mark.begin(progressMessage);
            }
            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn;
                conn = (HttpURLConnection) urlObj.openConnection();

                UserAgentHelper.applyUserAgent(conn);

                // The request is a POST with no body written; all parameters are in the URL.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                String response = null;
                int responseCode = conn.getResponseCode();

                // Only HTTP 200 is parsed; any other code sets the connection-error message and
                // logs the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    response = StringUtils.readStream(is);
                    if (response.length() != 0) {

                        HashMap<String, String> parsed = parseResponse(response);
                        String status = parsed.get("status");
                        if (status != null && status.length() > 0) {
                            // Only the exact string "true" counts as success; any other non-empty
                            // status is read as a failure carrying an error text.
                            if (status.equals("true")) {
                                uniqueName = parsed.get("unique_name");
                                // A success reply without a name is turned into an error, so
                                // onPostExecute never reports success with an empty name.
                                if (uniqueName.length() == 0) {
                                    errorMessage = "Не задано уникальное имя";
                                    Logger.warn(TAG_FOR_LOG,
                                            String.format("error changing name %s no unique_name url=%s text=%s",
                                                    requestParams,
                                                    url,
                                                    response
                                            ));
                                }
                            } else {
                                errorMessage = parsed.get("error");
                                if (errorMessage.length() == 0) {
                                    errorMessage = "Не задан текст ошибки";
                                    Logger.warn(TAG_FOR_LOG,
                                            String.format("error changing name %s no error url=%s text=%s",
                                                    requestParams,
                                                    url,
                                                    response
                                            ));
                                } else {
                                    // Only a non-empty server error text is copied to serverError,
                                    // which routes it to the save button instead of a toast; e.g.
                                    // {"status":"false","error":"Invalid unique name"} ends up as
                                    // the invalid-characters label on the button.
                                    serverError = errorMessage;
                                    Logger.warn(TAG_FOR_LOG,
                                            String.format("error changing name %s error=%s url=%s",
                                                    requestParams,
                                                    serverError,
                                                    url
                                            ));
                                }
                            }
                        } else {
                            errorMessage = "Неизвестный формат ответа";
                            Logger.warn(TAG_FOR_LOG,
                                    String.format("error changing name %s unknown format url=%s text=%s",
                                            requestParams,
                                            url,
                                            response
                                    ));
                        }
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn(TAG_FOR_LOG,
                                String.format("error changing name %s - response is empty, url=%s",
                                        requestParams,
                                        url
                                ));
                        Logger.closeConnection(conn);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(TAG_FOR_LOG, String.format("error changing name %s code=%d url=%s",
                            requestParams, responseCode, url));
                    Logger.closeConnection(conn);
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(
                        TAG_FOR_LOG,
                        String.format("exception changing name %s url=%s",
                                requestParams,
                                StringUtils.orDefault(url, "null")
                        ), e);
                // Network and I/O failures arrive here; the extra detail text comes from
                // CurrentUser and may add nothing.
                errorMessage = "Ошибка отправки"
                        + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            } finally {
                Mark.end();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isActive()) { return; }
            // Priority is server error, then any other error, then success. serverError is checked
            // first because every server error also fills errorMessage and would otherwise be
            // shown as a toast.
            if (serverError.length() > 0) {
                activity.updateSaveButton("#933E00",
                        translateServerError(serverError));
            } else if (errorMessage.length() > 0) {
                Toast.makeText(activity,
                        errorMessage,
                        Toast.LENGTH_LONG
                ).show();
            } else if (uniqueName.length() > 0) {
                // Storing the name here is what returnResult later hands back to the caller.
                activity.newCommunityName = uniqueName;
                activity.updateSaveButton("#00B300",
                        "Изменить уникальное имя");
                Toast.makeText(activity,
                        "Имя сообщества успешно изменено!",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * The name and id come from the Intent in onCreate; newCommunityName stays null until a change
     * succeeds.
     */
    private String initialName = null;
    private int communityId = -1;
    public String newCommunityName = null;

    /**
     * Does nothing until saveButton is set or when either argument is null. Color strings go
     * through Color.parseColor, so they must be in a form like "#00B300".
     */
    public void updateSaveButton(String strBackgroundColor, String strText) {
        if (saveButton != null) {
            if (strBackgroundColor != null && strText != null) {
                saveButton.setAllCaps(false);
                // The rounded background is set first so its constant state can be cloned. The
                // clone is mutated so that recoloring it does not change other drawables loaded
                // from the same resource.
                final Drawable drawBack = ResourceUtils.getDrawable(
                        this, R.drawable.create_talvovan_community_btn_more_rounded);
                if (drawBack != null) {
                    BackgroundUtils.setBackground(saveButton, drawBack);
                    final Drawable background = saveButton.getBackground();
                    Drawable bg = background.getConstantState().newDrawable();
                    bg = bg.mutate();
                    ((GradientDrawable)bg).setColor(Color.parseColor(strBackgroundColor));
                    BackgroundUtils.setBackground(saveButton, bg);
                }
                saveButton.setGravity(Gravity.CENTER);
                saveButton.setText(strText);
                saveButton.setTextColor(Color.parseColor("#FFFFFF"));
                saveButton.setIncludeFontPadding(false);
            }
        }
    }

    public void styleTextView(TextView tv) {
        if (tv == null) { return; }
        // Applies the font size read in onCreate, so this must run after textSize is set.
        ViewUtils.applyTextSize(tv, this, textSize);
        tv.setTextColor(Color.parseColor("#000000"));
    }

    private EditText nameEditText;
    private Button saveButton;

    private float textSize = 0;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Изменить уникальное имя");
        refreshActionBar();
    }

    /**
     * A null URL means buildRequestUrl already showed a toast, so no request is sent.
     */
    public void submitName() {
        String strUrl = buildRequestUrl();
        if (strUrl == null) { return; }
        (new ChangeNameTask(this,
                strUrl,
                "Изменение имени сообщества",
                "community="+String.valueOf(communityId)
        )).execute();
    }

    public String buildRequestUrl() {
        // Returns null, after a toast, when there is no endpoint template or the trimmed name is
        // empty or cannot be encoded.
        String idsBalancer = CreateTalvovanCommunityActivity.getEndpoint(1);

        if (idsBalancer == null || idsBalancer.length() == 0) {
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }

        String encodedName = null;
        if (nameEditText != null) {
            Editable editable = nameEditText.getEditableText();
            if (editable != null) {
                String strName = editable.toString().trim();
                if (strName.length() != 0) {
                    try {
                        // URLEncoder turns a space into "+" and escapes other unsafe characters,
                        // so the name can be placed into the URL template.
                        encodedName = java.net.URLEncoder.encode(strName, "utf-8");
                    } catch (Exception e) {
                        encodedName = null;
                    }
                }
            }
        }

        if (encodedName == null) {
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
            return null;
        }

        // fill the community id and the encoded name into the request template
        String strUrl = ServerUrls.resolve(idsBalancer);
        // Example: community 42 and input " my-club " give "my-club", and the placeholders become
        // 42 and my-club. Each placeholder is replaced everywhere it appears.
        strUrl = strUrl.replace("__COMMUNITY_ID__", String.valueOf(communityId));
        strUrl = strUrl.replace("__NAME__", encodedName);

        return strUrl;
    }

    public void returnResult() {
        Intent resultIntent = new Intent();
        // The result is OK even when nothing changed. The name extra is added only when a new name
        // was accepted and differs from the starting name.
        setResult(RESULT_OK, resultIntent);

        if (newCommunityName != null) {
            if (!newCommunityName.equals(initialName)) {
                BundleUtils.putString(
                        resultIntent,
                        EXTRA_EDITED_NAME, newCommunityName);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // The result must be set before the activity finishes, which is why it precedes the super
        // call.
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);

        // The multiplication by 1.0f keeps the setting as a float for the text-size calls below.
        textSize = 1.0f * FontSettings.getTextSize();

        // Fields are reset so that every creation of the activity starts from the Intent values
        // alone.
        initialName = null;
        communityId = -1;
        newCommunityName = null;

        Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getInt(intent,
                    "community_id", -1);
            initialName = BundleUtils.getString(intent,
                    "community_initial_name", "");
        }

        // A negative id means the Intent had no usable community_id; the activity is then asked to
        // finish.
        if (communityId < 0 || initialName == null) {
            Logger.warn("CBCNA",
                    "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
        }

        TextView tv = null;
        tv = (TextView)findViewById(R.id.talvovanChangeCommunityNameRulesText);
        styleTextView(tv);
        tv.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. "
                + "Не менее 8 латинских букв, цифр и дефиса \"-\"");

        tv = (TextView)findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        styleTextView(tv);
        tv.setText("Адрес страницы:");

        tv = (TextView)findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        styleTextView(tv);
        tv.setTextColor(Color.parseColor("#9D9D9D"));
        tv.setText("https://community-site.example/");

        nameEditText = (EditText)findViewById(R.id.talvovanChangeCommunityNameEditText);
        ViewUtils.applyTextSize(nameEditText, this, textSize);
        BackgroundUtils.setBackground(nameEditText, null);

        // The initial name is set before the TextWatcher is added, so filling the field does not
        // trigger the button reset. The cursor is placed at the end.
        nameEditText.setText(initialName);
        nameEditText.setSelection(initialName.length());
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard submits just like the button; other actions are left
                // to the default handling.
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    submitName();
                    return true;
                }
                return false;
            }
        });
        nameEditText.requestFocus();
        nameEditText.setFocusable(true);
        nameEditText.setClickable(true);
        nameEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseActivity.showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            // Any edit restores the green default button, clearing a server error shown on it.
            public void afterTextChanged(Editable arg0) {
                updateSaveButton("#00B300",
                        "Изменить уникальное имя");
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        saveButton = (Button)findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        saveButton.setOnClickListener(this);
        ViewUtils.applyTextSize(saveButton, this, textSize);
        // Sets the initial green label once saveButton exists, since earlier calls would have been
        // skipped by its null check.
        updateSaveButton("#00B300",
                "Изменить уникальное имя");
    }

    @Override
    public void onClick(View clicked) {
        // Only the change button is handled; clicks from other views do nothing.
        if (clicked == null) { return; }
        int id = clicked.getId();
        if (id == R.id.talvovanChangeCommunityNameBtnChange) {
            submitName();
        }
    }

    @Override
    public void closeActivity() {
        // Closing through this path also passes back the changed name before finishing.
        returnResult();
        finish();
    }

    @Override
    public String getDebugTag() {
        // Example:
        // "ChangeTalvovanCommunityNameActivity>communityId=42;initialCommunityName=(null)" when no
        // starting name is set.
        return String.format(
                "ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
                communityId,
                StringUtils.orDefault(
                        initialName,
                        "(null)")
        );
    }
}
