/*
 * Lets the user build a list of e-mails or ids and send them as invitations to the community whose
 * id comes in the launching intent. Entries are added from the input field, shown by
 * InvitedUsersAdapter and removed through the adapter's row click listener. The Send button builds
 * form parameters and starts SendInvitesTask, which posts them as multipart data, parses the reply
 * into a per-user "true"/"false" map and hands it to applyInviteResults. That method rewrites
 * inviteResults, the status map the adapter shares with the list. The list's height is re-clamped
 * after layout changes through scheduleListResize.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.about.FontSettings;

import adapters.InvitedUsersAdapter;

import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.Logger;
import app.forum.adapter.Mark;
import app.ui.MultipartWriter;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import logging.ServerUrls;
import logging.CurrentUser;

import util.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout totalLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;
    private EditText userInfoInput;
    private Button sendButton;
    private Button closeButton;
    private ImageView addButton;
    private TextView captionText;
    private ListView invitesListView;
    private InvitedUsersAdapter listAdapter;
    /**
     * Stays -1 when the intent lacks the extra; it is then sent as "to" and shown in the log tag.
     */
    private int communityId = -1;
    private float dialogWidth = 0.0f;
    private float screenWidth = 0.0f;
    private ArrayList<LinearLayout> rowLayouts = new ArrayList();
    /**
     * Exact trimmed strings the user entered; the adapter reads this same list, so it is changed
     * in place and the adapter is notified afterwards.
     */
    private ArrayList<String> invitedUsers = new ArrayList();
    /**
     * Maps each entry of invitedUsers to "true" or "false" after a send; it is emptied when a new
     * send starts.
     */
    private HashMap<String, String> inviteResults = new HashMap();
    /**
     * Cached result of computeListMaxHeight; a negative value means it must be recomputed.
     */
    private int listMaxHeight = -1;

    /**
     * Posts the invite parameters off the UI thread and passes the parsed result map back to the
     * activity only if it is still alive. Transport failures travel as a message that
     * onPostExecute puts under a special key.
     */
    public static class SendInvitesTask extends BaseTask {
        private InviteUsersToTalvovanCommunityActivity activity;
        private String errorMessage = "", statusMessage = "";
        private String progressMessage = "";
        private String requestUrl = "";
        private String failedLabel = "";
        private HashMap<String, String> requestParams = new HashMap();
        private HashMap<String, String> results = new HashMap();

        @Override
        public boolean isActive() {
            return BaseActivity.isAlive(this.activity);
        }

        /**
         * Reduces the server reply to one of three shapes: {"error": text} when "error" is
         * non-empty, a uid-to-"true"/"false" map when "users" is present, or an empty map. For
         * example, {"users":{"a@x":{"result":"TRUE"},"7":{"result":"no"}}} gives a@x=true and
         * 7=false.
         */
        public static HashMap<String, String> parseInviteResponse(String json) {
            HashMap<String, String> hashMap = new HashMap();
            try {
                JSONObject root = new JSONObject(json);
                String error = JsonUtils.getString(root, "error", "");
                if (error.length() > 0) {
                    hashMap.put("error", error);
                } else if (root.has("users")) {
                    JSONObject users = JsonUtils.getObject(root, "users", null);
                    if (users != null) {
                        Iterator<String> it = users.keys();
                        while (it.hasNext()) {
                            String uid = it.next();
                            if (uid != null) {
                                JSONObject user = JsonUtils.getObject(users, uid, null);
                                if (user != null) {
                                    String result = JsonUtils.getString(user, "result", "");
                                    String status = "false";
                                    // The comparison ignores case; any other value, or a missing
                                    // "result", counts as "false".
                                    if (result.toLowerCase().equals("true")) {
                                        status = "true";
                                    }
                                    hashMap.put(uid, status.toLowerCase());
                                }
                            }
                        }
                    }
                } else {
                    // A reply with neither field yields an empty map, so applyInviteResults later
                    // marks every entry "false".
                    Logger.warn("IUTBCA", "error format parseResponse()=" + json);
                }
            } catch (Exception exception) {
                Logger.logException(exception);
                Logger.error("IUTBCA", "error except parseResponse()=" + json, exception);
            }
            // If parsing throws, the entries collected before the failure are still returned.
            return hashMap;
        }

        public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity, String requestUrl, String progressMessage, String failedLabel, HashMap<String, String> requestParams) {
            this.activity = activity;
            this.requestUrl = requestUrl;
            this.progressMessage = progressMessage;
            this.failedLabel = failedLabel;
            this.requestParams = requestParams;
        }

        @Override
        protected void onPreExecute() {
            this.errorMessage = "";
            this.statusMessage = "";
        }

        @Override
        protected Void doInBackground(Void... pArr) {
            // The progress mark is opened only for a non-empty message.
            if (!(this.progressMessage == null || this.progressMessage.length() <= 0)) {
                Mark.begin(this.progressMessage);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);

                // The current time in milliseconds makes the boundary differ between requests.
                String boundary = String.format("----bimv%siutbca%d", "1.11.77.3", System.currentTimeMillis());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                MultipartWriter.writeStart(out, boundary);

                // every field after the first one is written with a separator
                boolean append = false;
                // Pairs with a null key or value are skipped, and the separator flag is set only
                // after a field has actually been written.
                for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        MultipartWriter.writeField(out, boundary, key, StringUtils.encode(value), append);
                        append = true;
                    }
                }

                MultipartWriter.writeEnd(out, boundary);
                out.close();

                int responseCode = connection.getResponseCode();
                // Only status 200 with a non-empty body is parsed; every other outcome leaves
                // results empty and sets errorMessage.
                if (responseCode == 200) {
                    String response = StringUtils.readStream(connection.getInputStream());
                    if (response.length() != 0) {
                        this.results = parseInviteResponse(response);
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", new Object[]{this.failedLabel, this.requestUrl}));
                        Logger.closeConnection(connection);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", new Object[]{this.failedLabel, Integer.valueOf(responseCode), this.requestUrl}));
                    Logger.closeConnection(connection);
                }
            } catch (Exception exception) {
                Logger.logException(exception);
                Logger.error("IUTBCA", String.format("exception inviting users to community %s url=%s", new Object[]{this.failedLabel, StringUtils.orDefault(this.requestUrl, "null")}), exception);
                // Any exception, including a failure to connect or read, ends here, and the user
                // sees the message as a toast.
                errorMessage = "Ошибка отправки" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                Mark.end();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r8) {
            // If the activity has finished, the result is dropped.
            if (isActive()) {
                if (this.errorMessage.length() > 0) {
                    // applyInviteResults checks this key first, so an error leaves the previous
                    // statuses untouched.
                    this.results.put("own_post_error_key", this.errorMessage);
                }
                this.activity.applyInviteResults(this.results);
            }
        }
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Пригласить в сообщество");
        refreshActionBar();
    }

    /**
     * Sets the list's height to its content height, clamped between 100dp and
     * computeListMaxHeight. The maximum is applied last, so it wins when it is below 100dp. For
     * example, content of 40px at density 3 becomes 300px, unless the maximum is smaller.
     */
    public void resizeInvitesList() {
        if (this.invitesListView != null) {
            int minHeight = ViewUtils.dpToPx(100.0f, this);
            int height = BaseActivity.getListContentHeight(this.invitesListView);
            int i = computeListMaxHeight();
            if (height < minHeight) {
                height = minHeight;
            }
            if (height >= i) {
                height = i;
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.invitesListView.getLayoutParams();
            layoutParams.height = height;
            this.invitesListView.setLayoutParams(layoutParams);
            this.invitesListView.requestLayout();
        }
    }

    /**
     * Posting to the list view delays the resize until after the pending layout pass, so the
     * content height already includes rows just added.
     */
    public void scheduleListResize() {
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                if (invitesListView != null) {
                    invitesListView.post(new Runnable() {
                        @Override
                        public void run() {
                            resizeInvitesList();
                        }
                    });
                }
            }
        });
    }

    // Height left for the list: window height minus a margin and the other blocks of the screen.
    public int computeListMaxHeight() {
        // The value is computed once and reused until onConfigurationChanged resets it to -1.
        if (this.listMaxHeight < 0) {
            Point point = ScreenUtils.getWindowSize(this);
            this.listMaxHeight = point.y;
            // The margin is 40dp in landscape (width greater than height) and 60dp otherwise.
            // Example: a 1920px-high portrait window at density 3 loses 180px, and a layout top of
            // 200 plus blocks of 150, 120 and 100 leaves 1170.
            this.listMaxHeight -= ViewUtils.dpToPx(point.x > point.y ? 40 : 60, this);
            if (this.totalLayout != null) {
                Rect rect = new Rect();
                // The layout's top is subtracted only while it is on screen; otherwise this step
                // is skipped.
                if (this.totalLayout.getGlobalVisibleRect(rect)) {
                    this.listMaxHeight -= rect.top;
                }
            }
            if (this.enterLayout != null) {
                // The view is measured with unspecified specs, so its natural height is subtracted
                // even before the first layout pass.
                this.enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                this.enterLayout.getMeasuredHeight();
                this.listMaxHeight -= this.enterLayout.getMeasuredHeight();
            }
            if (this.buttonsLayout != null) {
                this.buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                this.buttonsLayout.getMeasuredHeight();
                this.listMaxHeight -= this.buttonsLayout.getMeasuredHeight();
            }
            TextView textView = this.captionText;
            if (textView != null) {
                textView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                this.captionText.getMeasuredHeight();
                this.listMaxHeight -= this.captionText.getMeasuredHeight();
            }
        }
        return this.listMaxHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users_to_talvovan_community);
        Intent intent = getIntent();
        if (intent != null) {
            this.communityId = BundleUtils.getInt(intent, "community_id_param", -1);
        }
        // The base text size drives the caption's text size below.
        this.screenWidth = FontSettings.getBaseTextSize();
        this.dialogWidth = this.screenWidth * 0.75f;
        this.sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.applyFont(this.sendButton);
        this.closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.applyFont(this.closeButton);
        this.addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
        ViewUtils.applyFont(this.addButton);
        this.addButton.setOnClickListener(this);
        this.userInfoInput = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
        ViewUtils.applyFont(this.userInfoInput);
        this.totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
        this.buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
        this.enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);
        this.captionText = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
        ViewUtils.applyTextSize(this.captionText, this, this.screenWidth);
        this.captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
        this.captionText.setTextColor(Color.parseColor("#000000"));
        styleButton(this.sendButton, "#00B300");
        styleButton(this.closeButton, "#BFBFBF");

        // The delete callback reads the entry from the clicked view's tag and removes it from both
        // the list and the status map.
        this.listAdapter = new InvitedUsersAdapter(this, this.invitedUsers, this.inviteResults, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    String target = (String) v.getTag();
                    if (target != null) {
                        BaseActivity.runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                // The status is removed only if the entry was still in the list,
                                // so a second click on the same row does nothing.
                                if (InviteUsersToTalvovanCommunityActivity.this.invitedUsers.remove(target)) {
                                    InviteUsersToTalvovanCommunityActivity.this.inviteResults.remove(target);
                                    if (InviteUsersToTalvovanCommunityActivity.this.listAdapter != null) {
                                        InviteUsersToTalvovanCommunityActivity.this.listAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        this.invitesListView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        // Transcript mode 0 keeps the list from auto-scrolling when rows are added.
        this.invitesListView.setTranscriptMode(0);
        this.invitesListView.setScrollbarFadingEnabled(false);
        this.invitesListView.setDivider(null);
        ListStyler.apply(this.invitesListView, this, true);
        this.invitesListView.setAdapter(this.listAdapter);
        // The first resize runs after the first layout, once the surrounding blocks have real
        // sizes.
        scheduleListResize();
    }

    public void styleButton(Button button, String str) {
        if (button != null && str != null) {
            button.setAllCaps(false);
            Drawable S = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
            if (S != null) {
                BackgroundUtils.setBackground(button, S);
                // mutate() gives this button its own copy, so recoloring does not change other
                // buttons that use the same drawable resource.
                Drawable newDrawable = button.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) newDrawable).setColor(Color.parseColor(str));
                BackgroundUtils.setBackground(button, newDrawable);
            }

            // Gravity 17 centers the text, and -2 is WRAP_CONTENT for both dimensions.
            button.setGravity(17);
            button.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            button.setTextColor(Color.parseColor("#FFFFFF"));
            button.setIncludeFontPadding(false);
            int margin = ViewUtils.dpToPx(10.0f, this);
            button.setPadding(margin, 0, margin, 0);
            button.setOnClickListener(this);
        }
    }

    public void applyInviteResults(HashMap<String, String> hashMap) {
        // A transport error only shows a long toast; the list statuses keep their previous values.
        String str2 = hashMap.get("own_post_error_key");
        if (str2 != null) {
            Toast.makeText(this, str2, 1).show();
            return;
        }
        int i;
        String str3 = hashMap.get("error");
        if (str3 != null) {
            i = 1;
        } else {
            i = 0;
        }
        // A server-level error marks every entry "false" in the loop below.
        if (i != 0) {
            Logger.warn("IUTBCA", "inviting users to community total error = " + str3);
        }
        final HashMap hashMap2 = new HashMap();
        for (int i2 = 0; i2 < this.invitedUsers.size(); i2++) {
            str2 = this.invitedUsers.get(i2);
            // Entries are matched by their exact string. With list ["a@x","15"] and reply
            // {a@x=true}, "15" is marked "false" because it is missing from the reply.
            if (i == 0 && (str3 = hashMap.get(str2)) != null && str3.equals("true")) {
                hashMap2.put(str2, "true");
            } else {
                hashMap2.put(str2, "false");
            }
        }

        // The new map replaces the shared status map on the UI thread, and only then is the
        // adapter notified.
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                inviteResults.clear();
                inviteResults.putAll(hashMap2);
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Always sets "to" and "from"; "users" is the comma-joined list and is added only when the
     * list is non-empty. For example, ["a@x","15"] gives "a@x,15".
     */
    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("to", String.valueOf(this.communityId));
        hashMap.put("from", String.valueOf(CurrentUser.getId()));
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < this.invitedUsers.size(); i++) {
            if (i > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(this.invitedUsers.get(i));
        }
        if (stringBuilder.length() > 0) {
            hashMap.put("users", stringBuilder.toString());
        }
        return hashMap;
    }

    /**
     * Returns false for blank input, an entry already present, or a missing adapter. On success
     * the add is queued on the UI thread, followed by a list resize.
     */
    public boolean addInvitee(String str) {
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        final String trim = str.trim();
        // The duplicate check compares exact strings and is case-sensitive, so "A@x" and "a@x" are
        // both kept.
        if (this.invitedUsers.contains(trim)) {
            return false;
        }
        if (this.listAdapter == null) {
            return false;
        }
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                invitedUsers.add(trim);
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        scheduleListResize();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.talvovanInviteUsersBtnAdd: {
                    if (this.userInfoInput != null) {
                        // The input field is cleared only when the entry was accepted, so a
                        // rejected value stays editable.
                        if (addInvitee(this.userInfoInput.getText().toString())) {
                            this.userInfoInput.setText("");
                        }
                        return;
                    }
                    return;
                }
                case R.id.talvovanInviteUsersBtnClose: {
                    finish();
                    return;
                }
                case R.id.talvovanInviteUsersBtnSend: {
                    // The invite endpoint is resolved through ServerUrls into a full address
                    // before use.
                    String link = CreateTalvovanCommunityActivity.getEndpoint(2);
                    String msg;
                    if (link != null && link.length() != 0) {
                        link = ServerUrls.resolve(link);
                        HashMap<String, String> params = buildInviteParams();
                        // Only "users" can be missing, so three or more parameters means at least
                        // one invitee.
                        if (params.size() >= 3) {
                            // Clearing the old statuses first means no row shows a result while
                            // the request is pending.
                            this.inviteResults.clear();
                            BaseActivity.runOnUi(this, new Runnable() {
                                @Override
                                public void run() {
                                    if (listAdapter != null) {
                                        listAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // The task holds this activity and delivers its result through
                            // applyInviteResults.
                            new SendInvitesTask(this, link, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), params).execute(new Void[0]);
                            return;
                        }
                        msg = "Не хватает параметров";
                    } else {
                        msg = "Нет ссылки для приглашения";
                    }
                    Toast.makeText(this, msg, 1).show();
                    return;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Window size and block heights change on rotation, so the cached maximum is dropped
        // before resizing.
        this.listMaxHeight = -1;
        scheduleListResize();
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // On regaining focus the views have been laid out, so the maximum and the list height are
        // recomputed.
        if (z) {
            scheduleListResize();
        }
    }

    @Override
    public String getLogTag() {
        // Adds the community id to the log tag so log lines can be told apart per community.
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", new Object[]{Integer.valueOf(this.communityId)});
    }
}
