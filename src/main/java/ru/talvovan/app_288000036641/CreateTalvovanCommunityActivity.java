/*
 * Runs a three-step screen for creating a community: choose a type, fill in a form, then see the
 * result with follow-up actions. switchStep shows exactly one of three scroll views and resets or
 * checks the shared communityId and communityName fields as it goes. The OK button gathers the
 * form into a string map and starts CreateCommunityTask, which posts it as a multipart request
 * with an optional scaled logo. On success the task writes the created id and short name back into
 * the activity and moves it to the final step. Camera and gallery results come back through
 * onActivityResult, which fills logoUri and logoPath and shows a preview.
 */
package ru.talvovan.app_288000036641;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.about.FontSettings;

import util.StringUtils;

import contacts.Element;

import account.AccountUtils;

import logging.ServerUrls;
import logging.CurrentUser;
import store.ApplicationStore;

import permissions.ApplicationPermissions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.ui.BaseTask;
import app.ui.BackgroundUtils;
import app.ui.BundleUtils;
import app.ui.JsonUtils;
import app.ui.LinkMovement;
import app.ui.Logger;
import app.ui.MultipartWriter;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import support.TempFileUtils;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import app.ui.IntentAttachmentParser;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000036641.utils.CameraUtils;

public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "CBCA";
    /**
     * Request code for the gallery chooser; requestCodeToType maps it to action 1 when the result
     * is RESULT_OK.
     */
    public static final int GET_FROM_GALLERY = 50;
    public static final int REQUEST_PERMISSIONS_GALLERY_ATTACH = 20;
    /**
     * Used both as the camera request code and as the argument to CameraUtils.createImageFile and
     * IntentAttachmentParser.parse, so the capture and its later parsing share one key.
     */
    public static final int REQUEST_PERMISSIONS_CAMERA_ATTACH = 5556;
    /**
     * Request code for the rename screen; onActivityResult handles it first and returns before any
     * image handling.
     */
    public static final int REQUEST_CREATE_COMMUNITY = 51;
    /**
     * Step values accepted by switchStep; any value other than FORM or END is treated like
     * CHOOSE_TYPE.
     */
    public static final int SWITCH_STEP_TO_CHOOSE_TYPE=0;
    public static final int SWITCH_STEP_TO_FORM=1;
    public static final int SWITCH_STEP_TO_END=2;
    /**
     * Type values chosen on the first step; requestCodeToType also returns IN_COMMUNITY (1) and
     * NEW_COMMUNITY (2) as action codes for gallery and camera results.
     */
    public static final int CHOOSE_TYPE_UNKNOWN=-1;
    public static final int CHOOSE_TYPE_IN_ORG=0;
    public static final int CHOOSE_TYPE_IN_COMMUNITY=1;
    public static final int CHOOSE_TYPE_NEW_COMMUNITY=2;
    private ScrollView chooseTypeScrollView;
    private ScrollView formScrollView;
    private ScrollView doneScrollView;
    private TextView doneUrlText;
    /**
     * Short name of the created community; switchStep clears it to null when entering the form or
     * the choose step, and showCreatedCommunity overwrites it.
     */
    public String communityName = "";
    /**
     * Id of the created community; -1 means none yet, and the END step refuses to show while it is
     * negative.
     */
    public int communityId = -1;

    private TextView doneChangeNameCaption;
    private Button doneChangeNameButton;
    private TextView doneInviteCaption;
    private Button doneInviteButton;
    private Button doneEndButton;

    private TextView orgTypeText;
    private TextView communityTypeText;
    private TextView newTypeText;
    private LinearLayout orgTypeLayout;
    private LinearLayout communityTypeLayout;
    private LinearLayout newTypeLayout;
    /**
     * Negative until getSpinnerTextSize first computes and caches the value.
     */
    private float spinnerTextSize = -1;
    private LinearLayout parentLayout;
    private LinearLayout innerOrgLayout;

    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout siteLayout;

    private Spinner parentSpinner;
    private TextView parentTextView;
    private TextView innerOrgTitleTextView;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView logoTextView;
    private TextView participantsTextView;
    private TextView participantsEmptyTextView;

    private EditText nameEditText;
    private EditText descriptionEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText siteEditText;
    private TextView logoLoadText;
    private TextView okText;
    private TextView cancelText;

    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView logoPreviewDeleteText;

    /**
     * Backing list of communityAdapter; loadParentCommunities clears and refills this same
     * instance so the adapter sees the new items.
     */
    private ArrayList<Element> communities = new ArrayList<Element>();
    /**
     * Form labels whose widths updateLabelWidths sets to one common value so the input fields line
     * up.
     */
    private ArrayList<TextView> labelViews = new ArrayList<TextView>();

    private float scaledTextSize = 0;
    private float baseTextSize = 0;

    private CheckBox participantsClosedCheckBox;
    private RadioButton participantsFreeRadio;
    private RadioButton participantsConfirmRadio;
    private RadioGroup participantsRadioGroup;

    private CommunitySpinnerAdapter communityAdapter;

    /**
     * Set together with logoUri when a preview decodes, and cleared together by resetForm and the
     * preview delete button; both are passed to the task as the logo.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    /**
     * Background task that posts the form to the server; onPreExecute clears results,
     * doInBackground fills either errorMessage or createdId and createdMinitel, and onPostExecute
     * applies them to the activity if it is still alive.
     */
    public static class CreateCommunityTask extends BaseTask {
        private String errorMessage = "";
        private CreateTalvovanCommunityActivity activity;
        private String communityTitle;
        private HashMap<String, String> formParams;
        private Uri picture;
        private String pictureUrl;
        private String actionTitle;
        private int createdId = -1;
        private String createdMinitel = null;
        /**
         * Passed to TempFileUtils.deleteFile before the request when not empty.
         */
        private String tempUrl;

        /**
         * The second argument, named communityTitle, is used as the request URL; the activity
         * passes the resolved endpoint there and passes its two title strings as tempUrl and
         * actionTitle.
         */
        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String communityTitle, Uri picture, String pictureUrl, HashMap<String, String> formParams, String tempUrl, String actionTitle) {
            this.activity = activity;
            this.communityTitle = communityTitle;
            this.picture = picture;
            this.pictureUrl = pictureUrl;
            this.formParams = formParams;
            this.tempUrl = tempUrl;
            this.actionTitle = actionTitle;
        }

        @Override
        public boolean isActive() {
            // Results are applied only while BaseActivity.isAlive reports the activity alive, so a
            // finished screen is not touched.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (tempUrl != null && tempUrl.length() > 0) {
                TempFileUtils.deleteFile(tempUrl);
            }

            try {
                // Opens a POST connection to the URL held in communityTitle, with caching off and
                // a multipart body.
                HttpURLConnection conOrg=(HttpURLConnection) new URL(communityTitle).openConnection();
                UserAgentHelper.applyUserAgent(conOrg);
                conOrg.setDoOutput(true);
                conOrg.setRequestMethod("POST");
                conOrg.setRequestProperty("charset", "utf-8");
                conOrg.setUseCaches(false);
                // The boundary combines fixed text with the current time in milliseconds, so each
                // request gets a different boundary.
                String attachmentBoundary = String.format("----bimv%scbca%d", "1.11.77.3", System.currentTimeMillis());
                conOrg.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ attachmentBoundary);
                DataOutputStream streamOrg = new DataOutputStream(conOrg.getOutputStream());
                // A null or empty map ends the task with a message before any part is written.
                if (formParams == null || formParams.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }
                MultipartWriter.writeStart(streamOrg, attachmentBoundary);
                int requestAdded = 0;
                // False only for the first written part and true for every later one, including
                // the logo part.
                boolean addAmp = false;
                Set<Map.Entry<String, String>> entries = formParams.entrySet();
                for (Map.Entry<String, String> param : entries) {
                    String key = param.getKey();
                    String value = param.getValue();
                    // Null keys or values are skipped; if every entry is skipped, requestAdded
                    // stays 0 and the request is abandoned below.
                    if (key == null || value == null) {
                        continue;
                    }
                    // Each value goes through StringUtils.encode before being written as a form
                    // field.
                    String encoded = StringUtils.encode(value);
                    MultipartWriter.writeField(streamOrg, attachmentBoundary, key, encoded, addAmp);
                    requestAdded++;
                    addAmp = true;
                }
                if (requestAdded==0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                boolean pictureAdded = false;
                // The logo is sent only when both the content Uri and its path are present; the
                // path decides the format and is also passed to MultipartWriter.writeFile.
                if (picture != null && pictureUrl != null) {
                    try {
                        ContentResolver cr = activity.getContentResolver();
                        if (cr != null) {
                            InputStream inImage = cr.openInputStream(picture);
                            Bitmap.CompressFormat photoFormat = Bitmap.CompressFormat.JPEG;
                            String photoExtension = "jpg";
                            // A path containing "png" in any case gives PNG and an avatar.png
                            // filename; every other path gives JPEG and avatar.jpg.
                            if (pictureUrl.toLowerCase().contains("png")) {
                                photoFormat = Bitmap.CompressFormat.PNG;
                                photoExtension = "png";
                            }
                            // The image stream is rescaled with a limit of 1600 before upload; a
                            // null result skips the photo part without failing the request.
                            inImage = ScreenUtils.scaleImageStream(inImage, 1600, photoFormat);
                            if (inImage != null) {
                                String fileDescriptor = "Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"";
                                String avatarName = String.format("avatar.%s", photoExtension);
                                fileDescriptor = String.format(fileDescriptor, avatarName);
                                MultipartWriter.writeFile(streamOrg, attachmentBoundary, fileDescriptor, pictureUrl, inImage, addAmp);
                                pictureAdded = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                        Logger.warn(TAG, "!!! error when adding logo to post request -> " + e.getMessage());
                    }
                }

                // The closing boundary must be written before getResponseCode, which sends the
                // request and waits for the reply.
                MultipartWriter.writeEnd(streamOrg, attachmentBoundary);
                int messageHttpResponseCode = conOrg.getResponseCode();
                // Only HTTP 200 is treated as an answer; every other code sets a connection error
                // and closes the connection.
                if(messageHttpResponseCode == 200) {
                    String responseMessage = StringUtils.readStream(conOrg.getInputStream());
                    if (responseMessage == null || responseMessage.length() == 0) {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn(TAG, String.format("error %s, empty response, url=%s", actionTitle, communityTitle));
                        Logger.closeConnection(conOrg);
                        return null;
                    }
                    // parseCreateResponse puts an "error" entry and the community fields in the
                    // map; a non-empty error is turned into a user message by translateError.
                    HashMap<String, String> response = parseCreateResponse(responseMessage);
                    conOrg.disconnect();
                    String error = response.get("error");
                    if (error != null && error.length() > 0) {
                        errorMessage = translateError(error);
                        Logger.warn(TAG, String.format("error %s, url=%s, error in response=%s, response=%s", actionTitle, communityTitle, error, responseMessage));
                        return null;
                    }

                    String newCommunityId = response.get("id");
                    createdMinitel = response.get("minitel");
                    // A missing or non-numeric id gives -1, which fails the format check below.
                    createdId = StringUtils.parseInt(newCommunityId, -1);
                    // A photo id is checked only when a photo part was written; a missing one is
                    // just logged and creation still counts as success.
                    if (pictureAdded) {
                        String createdPictureId = response.get("photo_id");
                        int pictureId = StringUtils.parseInt(createdPictureId, -1);
                        if (pictureId <= 0) {
                            Logger.warn(TAG, String.format("error %s, photo for id=%d < 0, not loaded, url=%s", actionTitle, createdId, communityTitle));
                        }
                    }
                    // Success needs a non-negative id and a non-empty short name; errorMessage
                    // then stays empty, which onPostExecute reads as success.
                    if (createdId < 0 || createdMinitel.length() <= 0) {
                        errorMessage = "Неизвестный формат ответа";
                        Logger.warn(TAG, String.format("error %s, url=%s, wrong response format=%s", actionTitle, communityTitle, responseMessage));
                        return null;
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(TAG, String.format("error code=%d url=%s", messageHttpResponseCode, communityTitle));
                    Logger.closeConnection(conOrg);
                    return null;
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(TAG, String.format("exception sending %s url=%s", actionTitle, communityTitle), e);
                // The IOException message gets an extra detail part from CurrentUser.detailText
                // appended.
                errorMessage = "Ошибка отправки" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs after every path, including the early returns inside the try.
                TempFileUtils.cleanup();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Clears earlier results so each execution starts with no error and no created
            // community.
            errorMessage = "";
            createdId = -1;
            createdMinitel = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActive()) {
                // An empty errorMessage means doInBackground reached the end of the success path.
                if (errorMessage.length() == 0) {
                    activity.communityName = createdMinitel;
                    activity.communityId = createdId;
                    // switchStep to END only shows the done view when the id is non-negative and
                    // the name non-empty, which the success check in doInBackground has already
                    // ensured.
                    activity.switchStep(SWITCH_STEP_TO_END, CHOOSE_TYPE_UNKNOWN);;
                    // the user's channels load again: the channels tab shows the new one
                    ApplicationStore.load();
                } else {
                    // Every failure, including empty responses and server errors, is shown as a
                    // long toast and the form stays open.
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Spinner adapter over Element items that shows each item's name in simple_spinner_item views
     * on a white background with the given text size.
     */
    public static class CommunitySpinnerAdapter extends ArrayAdapter {
        private float textSize;
        private Context context;

        public CommunitySpinnerAdapter(Context context, int textViewResourceId, ArrayList<Element> objects, float textSize) {
            super(context, textViewResourceId, objects);
            this.textSize = textSize;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Element community = (Element)getItem(position);
            // A null item returns convertView unchanged, which may itself be null.
            if (community == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView)convertView;
            convertView.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null);
            textView.setSingleLine(false);
            textView.setText(community.getName());
            int padding = ViewUtils.dpToPx(5, getContext());
            ViewUtils.applyFont(textView, getContext());
            textView.setPadding(0, padding, textView.getPaddingRight(), padding);
            ViewUtils.setTextSize(textView, textSize);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Element community = (Element)getItem(position);
            if (community == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView)convertView;
            textView.setText(community.getName());
            convertView.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null);
            ViewUtils.applyFont(textView, getContext());
            ViewUtils.setTextSize(textView, textSize);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be selected.
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // In org mode the form is the first step, so back leaves the screen; otherwise back from
        // the form returns to the type choice and clears the community fields.
        if (formScrollView.getVisibility() == View.VISIBLE && !AccountUtils.isOrgMode()) {
            switchStep(SWITCH_STEP_TO_CHOOSE_TYPE, CHOOSE_TYPE_UNKNOWN);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                // talvovanCreateCommnunityNewTypeText has no case in getTypeForViewId, so it arrives
                // as CHOOSE_TYPE_UNKNOWN. The form then opens without a parent list.
                switchStep(SWITCH_STEP_TO_FORM, getTypeForViewId(view.getId()));
                break;
            case R.id.talvovanCreateCommunityCancelText:
                finish();
                break;
            case R.id.talvovanCreateCommunityLogoLoadText:
                // Opens a menu above the logo link offering camera or gallery as the logo source.
                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                // force the popup menu to show item icons
                try {
                    // Finds the PopupMenu private field mPopup and calls setForceShowIcon(true) on
                    // its value by reflection; if any step throws, the error is logged and the
                    // menu is shown without forced icons.
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.styleMenu(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        int menuActiveId = item.getItemId();
                        switch (menuActiveId) {
                            case R.id.action_camera_attach:
                                openCamera();
                                break;
                            case R.id.action_gallery_attach:
                                if (Logger.isSdkAtLeast(16)) {
                                    // The gallery opens at once if READ_EXTERNAL_STORAGE is
                                    // granted; otherwise permission is requested and
                                    // onRequestPermissionsResult opens it after a grant.
                                    if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        Logger.debug("OUMF", "need get permissions");
                                        ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSIONS_GALLERY_ATTACH);
                                    } else {
                                        openGallery();
                                    }
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            case R.id.talvovanCreateCommunityOkText:
                // The endpoint is always taken for CHOOSE_TYPE_IN_ORG, whichever type was chosen
                // on the first step; a null or empty endpoint shows a toast and sends nothing.
                String urlOrg = getEndpoint(CHOOSE_TYPE_IN_ORG);
                if (urlOrg == null || urlOrg.length()==0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    break;
                }
                String fullUrlOrg = ServerUrls.resolve(urlOrg);
                // The map holds only non-null trimmed values; for example an empty description
                // still sends "description" when its text is an empty string.
                HashMap<String, String> requestParams = buildCreateParams();
                new CreateCommunityTask(this, fullUrlOrg, logoUri, logoPath, requestParams, "Создание сообщества", "create community").execute();
                break;
            // Same logo reset as in resetForm: hides and empties the preview, shows the load link
            // again and forgets the chosen image.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(null);
                    }
                }
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.VISIBLE);
                }
                logoPath = null;
                logoUri = null;
                break;
            case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                // Opens the forum view of the new community only when an id above 0 is known; the
                // screen finishes either way.
                if (communityId > 0) {
                    Intent intent = BaseActivity.createForumIntent(this, communityId, 4, false, "");
                    if (intent != null) {
                        BaseActivity.startActivityLogged(this, intent, "cbca:created>" + communityId);
                    }
                }
                finish();
                break;
            case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                Intent inviteIntent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                // The invite screen receives the community id only; it is -1 if no community was
                // created.
                BundleUtils.putInt(inviteIntent, "community_id_param", communityId);
                BaseActivity.startActivityLogged(this, inviteIntent, "cbca:btn_invite");
                break;
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                Intent changeIntent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(changeIntent, "community_initial_name", communityName);
                BundleUtils.putInt(changeIntent, "community_id", communityId);
                // The rename screen reports back under REQUEST_CREATE_COMMUNITY, and
                // onActivityResult shows the new name from "new_community_name".
                BaseActivity.startActivityForResultLogged(this, changeIntent, REQUEST_CREATE_COMMUNITY, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Label widths depend on the screen width, so they are recomputed after rotation or
        // resizing.
        updateLabelWidths();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission state is read again here instead of using grantResults; other request
        // codes go to the base class.
        if (requestCode == REQUEST_PERMISSIONS_GALLERY_ATTACH && Logger.isSdkAtLeast(16)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_talvovan_community);
        // Two sizes are kept: baseTextSize for the type choices and the done step, and
        // scaledTextSize for the form, currently equal to the base size.
        baseTextSize = FontSettings.getTextSize();
        scaledTextSize = baseTextSize * 1;

        chooseTypeScrollView = (ScrollView)findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        formScrollView = (ScrollView)findViewById(R.id.talvovanCreateCommunityScrollView);
        formScrollView.setScrollbarFadingEnabled(false);
        doneScrollView = (ScrollView)findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);

        doneScrollView.setScrollbarFadingEnabled(false);
        doneUrlText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.applyBaseStyle(doneUrlText);
        doneChangeNameCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.applyBaseStyle(doneChangeNameCaption);
        doneInviteCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.applyBaseStyle(doneInviteCaption);
        doneChangeNameButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.applyBaseStyle(doneChangeNameButton);
        doneInviteButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.applyBaseStyle(doneInviteButton);
        doneEndButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.applyBaseStyle(doneEndButton);

        doneChangeNameButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        // All three steps start hidden; switchStep at the end of onCreate shows the right one.
        chooseTypeScrollView.setVisibility(View.GONE);
        formScrollView.setVisibility(View.GONE);
        doneScrollView.setVisibility(View.GONE);

        orgTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityNewType);
        // Each type-choice block gets a tinted copy of its background with the primary color.
        tintLayout(orgTypeLayout);
        tintLayout(communityTypeLayout);
        tintLayout(newTypeLayout);

        orgTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.applyBaseStyle(orgTypeText);
        communityTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.applyBaseStyle(communityTypeText);
        newTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.applyBaseStyle(newTypeText);

        orgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        parentLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityParentLayout);
        parentLayout.setVisibility(View.GONE);
        innerOrgLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);
        phoneLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner)findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.applyBaseStyle(parentTextView);
        innerOrgTitleTextView = (TextView)findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.applyBaseStyle(innerOrgTitleTextView);
        nameTextView = (TextView)findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.applyBaseStyle(nameTextView);
        descriptionTextView = (TextView)findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.applyBaseStyle(descriptionTextView);
        phoneTextView = (TextView)findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.applyBaseStyle(phoneTextView);
        emailTextView = (TextView)findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.applyBaseStyle(emailTextView);
        siteTextView = (TextView)findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.applyBaseStyle(siteTextView);
        logoTextView = (TextView)findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        innerOrgTitleTextView.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));

        // Only these labels take part in the common width; innerOrgTitleTextView is styled below
        // but keeps its own width.
        labelViews.add(parentTextView);
        labelViews.add(nameTextView);
        labelViews.add(descriptionTextView);
        labelViews.add(phoneTextView);
        labelViews.add(emailTextView);
        labelViews.add(siteTextView);
        labelViews.add(logoTextView);
        labelViews.add(participantsTextView);
        labelViews.add(participantsEmptyTextView);

        for (int k=0; k<labelViews.size(); k++) {
            styleLabel(labelViews.get(k), scaledTextSize);
        }
        styleLabel(innerOrgTitleTextView, scaledTextSize);

        styleLabelWithColor(orgTypeText, baseTextSize, "#FFFFFF");
        styleLabelWithColor(communityTypeText, baseTextSize, "#FFFFFF");
        styleLabelWithColor(newTypeText, baseTextSize, "#FFFFFF");
        // Parent and name labels get a green color after styleLabel has set every label to black.
        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));

        nameEditText = (EditText)findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText)findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = (EditText)findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = (EditText)findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = (EditText)findViewById(R.id.talvovanCreateCommunitSiteEditText);

        ViewUtils.applyTextSize(nameEditText, this, scaledTextSize);
        ViewUtils.applyTextSize(descriptionEditText, this, scaledTextSize);
        ViewUtils.applyTextSize(phoneEditText, this, scaledTextSize);
        ViewUtils.applyTextSize(emailEditText, this, scaledTextSize);
        ViewUtils.applyTextSize(siteEditText, this, scaledTextSize);

        logoLoadText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleLabel(logoLoadText, scaledTextSize);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = (TextView)findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView)findViewById(R.id.talvovanCreateCommunityCancelText);

        styleTextButton(okText, "#00B300");
        styleTextButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = (ImageView)findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleLabel(logoPreviewDeleteText, scaledTextSize);

        participantsClosedCheckBox = (CheckBox)findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Org and company modes use other captions for the closed-community checkbox and the
        // free-entry radio button.
        if (AccountUtils.isOrgMode() || AccountUtils.isCompanyMode()) {
            participantsClosedCheckBox.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_caption));
        } else {
            participantsClosedCheckBox.setText(StringUtils.getString(this, R.string.create_community_participants_caption));
        }
        participantsFreeRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (AccountUtils.isOrgMode() || AccountUtils.isCompanyMode()) {
            participantsFreeRadio.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            participantsFreeRadio.setText(StringUtils.getString(this, R.string.create_community_participants_free_caption));
        }
        participantsConfirmRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = (RadioGroup)findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        // The checkbox starts cleared and the radio buttons enabled, matching the state resetForm
        // restores.
        participantsClosedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);
        ViewUtils.applyFont(participantsClosedCheckBox, this);
        ViewUtils.setTextSize(participantsClosedCheckBox, scaledTextSize);
        ViewUtils.applyFont(participantsFreeRadio, this);
        ViewUtils.setTextSize(participantsFreeRadio, scaledTextSize);
        ViewUtils.applyFont(participantsConfirmRadio, this);
        ViewUtils.setTextSize(participantsConfirmRadio, scaledTextSize);

        // Checking "closed" disables the radio buttons and selects confirmation; clearing it
        // enables them again but keeps the current choice.
        participantsClosedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setParticipantsEnabled(!isChecked);
                if (isChecked) {
                    if (participantsConfirmRadio != null) {
                        participantsConfirmRadio.setChecked(true);
                    }
                }
            }
        });

        // Widths are set before the first step is shown, and applyStyles fills the done-step texts
        // ahead of time.
        updateLabelWidths();
        applyStyles();
        // Org mode skips the type choice and opens the form for an in-org community.
        if (AccountUtils.isOrgMode()) {
            switchStep(SWITCH_STEP_TO_FORM, CHOOSE_TYPE_IN_ORG);
        } else {
            switchStep(SWITCH_STEP_TO_CHOOSE_TYPE, CHOOSE_TYPE_UNKNOWN);
        }
    }

    /**
     * Styles a button as a colored rounded shape with white text; expandedWeight gives it weight 1
     * in a LinearLayout and bigHeight uses -30 pixel top and bottom padding.
     */
    public void styleButton(Button button, String colorHex, boolean expandedWeight, boolean bigHeight) {
        if (button == null || colorHex == null) {
            return;
        }
        ViewUtils.applyFont(button, this);
        ViewUtils.setTextSize(button, scaledTextSize);
        button.setAllCaps(false);
        // bigHeight selects create_talvovan_community_btn_rounded; otherwise
        // create_talvovan_community_btn_more_rounded is used.
        Drawable drawOrg = ResourceUtils.getDrawable(this, bigHeight ? R.drawable.create_talvovan_community_btn_rounded : R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawOrg != null) {
            BackgroundUtils.setBackground(button, drawOrg);
            // The background is copied and mutated before tinting so the color change stays on
            // this button and does not reach other users of the same drawable state.
            Drawable draw = button.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable shape = (GradientDrawable)draw;
            shape.setColor(Color.parseColor(colorHex));
            BackgroundUtils.setBackground(button, draw);
        }
        if (bigHeight) {
            button.setPadding(0, -30, 0, -30);
        }
        button.setGravity(Gravity.CENTER);
        if (expandedWeight) {
            LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            weightedParams.weight = 1;
            button.setLayoutParams(weightedParams);
        }
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        return;
    }

    /**
     * Sets sizes, colors and fixed texts for the done step; the link text and rename caption are
     * filled later by showCreatedCommunity.
     */
    public void applyStyles() {
        if (doneUrlText != null) {
            styleLabel(doneUrlText, baseTextSize);
        }

        if (doneChangeNameCaption != null) {
            styleLabel(doneChangeNameCaption, baseTextSize);
        }

        if (doneInviteCaption != null) {
            styleLabel(doneInviteCaption, baseTextSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }

        if (doneChangeNameButton != null) {
            ViewUtils.applyTextSize(doneChangeNameButton, this, baseTextSize);
            doneChangeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneChangeNameButton.setText("Выбрать");
            doneChangeNameButton.setAllCaps(false);
        }

        if (doneInviteButton != null) {
            ViewUtils.applyTextSize(doneInviteButton, this, baseTextSize);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }

        if (doneEndButton != null) {
            ViewUtils.applyTextSize(doneEndButton, this, baseTextSize);
            // styleButton applies the green rounded background and then sets the text size again
            // from scaledTextSize.
            styleButton(doneEndButton, "#00B300", false, false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    private void openCamera() {
        Logger.debug(TAG, "before openCamera");
        File photo = null;
        // A file is created first so the camera can write the full-size photo there through
        // EXTRA_OUTPUT.
        photo = CameraUtils.createImageFile(REQUEST_PERMISSIONS_CAMERA_ATTACH);
        if (photo == null) {
            Logger.error(TAG, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uriForFile = CameraUtils.getFileUri(photo);
        if (uriForFile == null) {
            Logger.error(TAG, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // on API 30+ the camera activity is assumed to exist without resolving it
        boolean intentIsEnabled;
        // Below API 30 the intent is checked with resolveActivity and a missing camera app shows a
        // toast instead of starting.
        if (Logger.isSdkAtLeast(30)) {
            intentIsEnabled = true;
        } else {
            intentIsEnabled = (intent.resolveActivity(getPackageManager()) != null);
        }
        try {
            if (intentIsEnabled) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                // startActivityForResultLogged returns false when the start failed, which also
                // shows the toast.
                if (!BaseActivity.startActivityForResultLogged(this, intent, REQUEST_PERMISSIONS_CAMERA_ATTACH, "cbca:openCamera")) {
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            } else {
                Logger.error(TAG, "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.logException(e);
            Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        Logger.debug(TAG, "before openGallery");
        // Builds a chooser over ACTION_GET_CONTENT for images, with an ACTION_PICK from the media
        // store offered as an extra initial choice.
        Intent getMediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getMediaIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getMediaIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        BaseActivity.startActivityForResultLogged(this, chooserIntent, CreateTalvovanCommunityActivity.GET_FROM_GALLERY, "cbca:openGallery");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The rename result is handled apart from image results; an empty or missing new name
        // leaves the done step unchanged.
        if (requestCode == REQUEST_CREATE_COMMUNITY) {
            if (data != null && resultCode == RESULT_OK) {
                String name = BundleUtils.getString(data, "new_community_name", "");
                if (name.length() > 0) {
                    showCreatedCommunity(name);
                }
            }
            return;
        }
        // Any non-OK result or unknown request code gives -1 and is ignored; gallery gives 1 and
        // camera gives 2.
        int action = requestCodeToType(requestCode, resultCode);
        if (action <= 0) {
            return;
        }
        HashMap<Object, String> attachments = new HashMap<Object, String>();
        boolean useCamera = action == 2;
        // The parser fills a map from content Uri to file path; the camera flag and request code
        // let it find the photo written through EXTRA_OUTPUT.
        int attachmentsResult = IntentAttachmentParser.parse(this, attachments, data, useCamera, REQUEST_PERMISSIONS_CAMERA_ATTACH);
        if (attachmentsResult < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first entry of the map is used as the logo.
        Object oFileUri = attachments.keySet().iterator().next();
        Uri uri = (Uri)oFileUri;
        String filePath = attachments.get(uri);
        if (uri == null || filePath == null) {
            return;
        }
        // Any failure in decoding or scaling leaves the earlier logo choice and preview unchanged.
        try {
            InputStream imageStream = getContentResolver().openInputStream(uri);
            Bitmap preview;
            try {
                preview = BitmapFactory.decodeStream(imageStream);
            } finally {
                if (imageStream != null) {
                    imageStream.close();
                }
            }
            // The preview is scaled down to fit the longer side of the preview size, keeping the
            // aspect ratio; for example 4000x3000 with a limit of 800 gives 800x600 by integer
            // division.
            int maxSize = Math.max(ResourceUtils.getPreviewSize().width, ResourceUtils.getPreviewSize().height);
            int height = preview.getHeight();
            int width = preview.getWidth();
            int realMaxSize = Math.max(height, width);
            if (realMaxSize > maxSize) {
                int origW = width;
                int origH = height;
                if (width > height) {
                    width = maxSize;
                    height = (origH * width) / origW;
                } else {
                    height = maxSize;
                    width = (origW * height) / origH;
                }
                preview = Bitmap.createScaledBitmap(preview, width, height, true);
            }
            if (preview != null) {
                BitmapDrawable previewDrawable = new BitmapDrawable(getResources(), preview);
                // The path and Uri are stored only after a preview bitmap exists, so the task
                // never gets a logo that could not be shown.
                logoPath = filePath;
                logoUri = uri;
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.GONE);
                }
                if (logoPreviewLayout != null) {
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(previewDrawable);
                    }
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Measures a label with WRAP_CONTENT passed as both measure specs and returns the measured
     * width, or 0 for a null view.
     */
    public int measureWidth(TextView textView) {
        if (textView == null) {
            return 0;
        }
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return textView.getMeasuredWidth();
    }

    /**
     * Only changes views that already have layout params.
     */
    public void setViewWidth(TextView textView, int w) {
        if (textView == null) {
            return;
        }
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params != null) {
            params.width=w;
            textView.setLayoutParams(params);
        }
    }

    /**
     * Returns the widest label width, capped at maxWidth; the loop stops early once the cap is
     * reached, and if every label measures 0 the cap itself is returned.
     */
    public int computeLabelWidth(int maxWidth) {
        int maxLabelWidth=0;
        for (int k=0; k<labelViews.size(); k++) {
            int width = measureWidth(labelViews.get(k));
            if (width > maxLabelWidth) {
                maxLabelWidth = width;
            }
            if (maxLabelWidth >= maxWidth) {
                return maxWidth;
            }
        }
        if (maxLabelWidth > 0) {
            return maxLabelWidth;
        }
        return maxWidth;
    }

    public void updateLabelWidths() {
        int w = getScreenSize().x;
        int pad = ViewUtils.dpToPx(10, this);
        // The cap is 9/24 of the screen width minus 20dp; for example a 1080 pixel screen at 3x
        // density gives 405 - 60 = 345, so labels of 200 and 280 pixels both get 280.
        int labelWidth = computeLabelWidth(w*9/24 - 2 * pad);
        for (int k=0; k<labelViews.size(); k++) {
            setViewWidth(labelViews.get(k), labelWidth);
        }
    }

    /**
     * Skips the put when the map, key or value is null, so absent fields are left out of the
     * request.
     */
    public void putIfNotNull(HashMap<String, String> targetMap, String key, String value) {
        if (targetMap == null) {
            return;
        }
        if (key == null || value == null) {
            return;
        }
        targetMap.put(key, value);
    }

    /**
     * Returns null for a null view, a null Editable or any exception; otherwise the text after
     * StringUtils.normalize.
     */
    public String getTrimmedText(EditText editText) {
        if (editText == null) {
            return null;
        }
        try {
            Editable etText = editText.getEditableText();
            if (etText == null) {
                return null;
            }
            String text = etText.toString();
            return StringUtils.normalize(text);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Org and company modes always use the current account as parent; otherwise the spinner choice
     * counts only while the parent block is visible, and -1 means no parent.
     */
    public int getParentId() {
        if (AccountUtils.isOrgMode() || AccountUtils.isCompanyMode()) {
            return CurrentUser.getAccountId();
        }
        if (parentLayout != null && parentLayout.getVisibility() == View.VISIBLE) {
            if (parentSpinner != null && parentSpinner.getSelectedItem() != null) {
                Element value = (Element)parentSpinner.getSelectedItem();
                if (value != null) {
                    return value.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Maps a type-choice view id to its type constant; any other id gives CHOOSE_TYPE_UNKNOWN.
     */
    public int getTypeForViewId(int viewId) {
        switch(viewId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return CHOOSE_TYPE_IN_ORG;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return CHOOSE_TYPE_IN_COMMUNITY;
            default:
                return CHOOSE_TYPE_UNKNOWN;
        }
    }

    /**
     * Returns the relative endpoint for a type, or null for CHOOSE_TYPE_UNKNOWN and any other
     * value.
     */
    public static String getEndpoint(int type) {
        switch (type) {
            case CHOOSE_TYPE_IN_ORG:
                return UrlUtils.getOrgEndpoint();
            case CHOOSE_TYPE_IN_COMMUNITY:
                return UrlUtils.getCommunityEndpoint();
            case CHOOSE_TYPE_NEW_COMMUNITY:
                return UrlUtils.getNewCommunityEndpoint();
        }
        return null;
    }

    /**
     * Turns the server JSON into a flat map; if the JSON cannot be parsed, the error is logged and
     * the map may be empty or only partly filled.
     */
    public static HashMap<String, String> parseCreateResponse(String json) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject jobj = new JSONObject(json);
            String error = "";
            // "error" is read first and "errors" only when it is absent; a string is used as is,
            // while a non-empty array or an object is stored as its JSON text.
            Object oError = JsonUtils.optValue(jobj, "error", null);
            if (oError == null) {
                oError = JsonUtils.optValue(jobj, "errors", null);
            }
            if (oError != null) {
                if (oError instanceof String) {
                    error = StringUtils.orDefault((String)oError, "");
                } else if (oError instanceof JSONArray) {
                    JSONArray array = (JSONArray)oError;
                    if (array.length() > 0) {
                        error = ((JSONArray) oError).toString();
                    }
                } else if (oError instanceof JSONObject) {
                    error = ((JSONObject) oError).toString();
                }
            }
            // "error" is always stored, as an empty string when no error was found, so callers can
            // test its length.
            result.put("error", error);
            // Id, short name and photo id come from the "company" object, and become empty strings
            // when it is missing; for example {"errors":["empty title"]} gives error ["empty
            // title"] and an empty id.
            JSONObject jCommunity = JsonUtils.getObject(jobj, "company", null);
            if (jCommunity!=null) {
                result.put("id", JsonUtils.getString(jCommunity, "id", ""));
                result.put("minitel", JsonUtils.getString(jCommunity, "minitel", ""));
                result.put("photo_id", JsonUtils.getString(jCommunity, "photo_id", ""));
            } else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        } catch (Exception e) {
            Logger.error(TAG, "error parseResponse()=" + json, e);
        }
        return result;
    }

    /**
     * Matches lowercase substrings in order, so a JSON error text also matches; the "empty title"
     * example above becomes the "no title" message. Unmatched text is logged and mapped to the
     * generic message.
     */
    public static String translateError(String errorText) {
        if (errorText == null || errorText.length() == 0) {
            return "Неизвестная ошибка";
        }
        String tLow = errorText.toLowerCase();
        if (tLow.contains("invalid user")) {
            return "Неверно задан пользователь";
        } else if (tLow.contains("empty title")) {
            return "Не задано название";
        } else if (tLow.contains("failed to create community or organization")) {
            return "Не удалось создать сообщество";
        } else {
            Logger.warn(TAG, String.format("invalidateErrorText > %s", tLow));
            return "Неизвестная ошибка";
        }
    }

    /**
     * Enables or disables each child of the radio group one by one.
     */
    public void setParticipantsEnabled(boolean enabled) {
        if (participantsRadioGroup == null) {
            return;
        }
        for (int k=0; k<participantsRadioGroup.getChildCount(); k++) {
            View v = participantsRadioGroup.getChildAt(k);
            v.setEnabled(enabled);
        }
    }

    /**
     * Shows one step and updates the shared state; the END branch returns early so the done view
     * stays visible, while the other two branches fall through to hide it.
     */
    public void switchStep(int stepTo, int chooseType) {
        if (stepTo == SWITCH_STEP_TO_FORM) {
            // The reset hides the parent block, and loadParentCommunities shows it again only when
            // it finds at least one candidate.
            resetForm();
            // Org mode shows the inner-org text and hides phone, email and site, which
            // buildCreateParams also leaves out in that mode.
            if (AccountUtils.isOrgMode()) {
                if(parentLayout != null) {
                    parentLayout.setVisibility(View.GONE);
                }
                if(innerOrgLayout != null) {
                    innerOrgLayout.setVisibility(View.VISIBLE);
                }
                setFieldsVisible(false);
            } else {
                if(innerOrgLayout != null) {
                    innerOrgLayout.setVisibility(View.GONE);
                }
                setFieldsVisible(true);
                // In-org loads the user's child items and in-community loads subscriptions;
                // CHOOSE_TYPE_UNKNOWN loads nothing, so no parent_id is sent.
                if (chooseType == CHOOSE_TYPE_IN_ORG) {
                    loadParentCommunities(true);
                } else if (chooseType == CHOOSE_TYPE_IN_COMMUNITY) {
                    loadParentCommunities(false);
                }
            }
            // Entering the form forgets any earlier created community.
            communityId = -1;
            communityName = null;
            chooseTypeScrollView.setVisibility(View.GONE);
            formScrollView.setVisibility(View.VISIBLE);
        } else if (stepTo == SWITCH_STEP_TO_END) {
            // The done step needs a known id and short name; otherwise nothing changes.
            if (communityId < 0 || communityName == null || communityName.length() <= 0) {
                return;
            }
            chooseTypeScrollView.setVisibility(View.GONE);
            formScrollView.setVisibility(View.GONE);
            showCreatedCommunity(communityName);
            doneScrollView.setVisibility(View.VISIBLE);
            return;
        } else {
            communityId = -1;
            communityName = null;
            chooseTypeScrollView.setVisibility(View.VISIBLE);
            formScrollView.setVisibility(View.GONE);
        }
        doneScrollView.setVisibility(View.GONE);
    }

    /**
     * Clears every field, restores the closed and free settings, and drops the chosen logo so a
     * new form starts empty.
     */
    public void resetForm() {
        if (parentLayout != null) {
            parentLayout.setVisibility(View.GONE);
        }
        if (nameEditText != null) {
            nameEditText.setText("");
        }
        if (descriptionEditText != null) {
            descriptionEditText.setText("");
        }
        if (phoneEditText != null) {
            phoneEditText.setText("");
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (siteEditText != null) {
            siteEditText.setText("");
        }
        if (participantsClosedCheckBox != null) {
            // Clearing the checkbox fires its listener, which enables the radio buttons again if
            // it had been checked.
            participantsClosedCheckBox.setChecked(false);
        }
        if (participantsFreeRadio != null) {
            participantsFreeRadio.setChecked(true);
        }
        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null) {
                logoPreviewImage.setImageDrawable(null);
            }
        }
        if (logoLoadText != null) {
            logoLoadText.setVisibility(View.VISIBLE);
        }
        logoPath = null;
        logoUri = null;
    }

    /**
     * Turns a TextView into a colored rounded button with 10dp top and bottom padding and weight
     * 1, so OK and cancel share the row equally.
     */
    public void styleTextButton(TextView text, String colorHex) {
        if (text == null || colorHex == null) {
            return;
        }

        styleLabel(text, scaledTextSize);
        Drawable drawOrg = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawOrg != null) {
            BackgroundUtils.setBackground(text, drawOrg);
            // The background is copied and mutated before tinting, as in styleButton, so the two
            // text buttons can take different colors.
            Drawable draw = text.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable shape = (GradientDrawable)draw;
            shape.setColor(Color.parseColor(colorHex));
            BackgroundUtils.setBackground(text, draw);
        }
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightedParams.weight = 1;
        int padding = ViewUtils.dpToPx(10, this);
        text.setPadding(0, padding, 0, padding);
        text.setLayoutParams(weightedParams);
        text.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Defaults to false when the checkbox is missing.
     */
    public boolean isClosedCommunity() {
        if (participantsClosedCheckBox != null) {
            return participantsClosedCheckBox.isChecked();
        }
        return false;
    }

    public boolean isFreeAccess() {
        if (participantsFreeRadio != null) {
            return participantsFreeRadio.isChecked();
        }
        return false;
    }

    /**
     * Builds the request map from the form; for example, outside org mode with "closed" cleared
     * and the free radio set, it holds title, full_name, description, phones, emails, website,
     * is_company=0, closed_community=0 and free_access=1.
     */
    public HashMap<String, String> buildCreateParams() {
        HashMap<String, String> formParams = new HashMap<String, String>();
        // The name is sent twice, under title and under full_name.
        putIfNotNull(formParams, "title", getTrimmedText(nameEditText));
        putIfNotNull(formParams, "full_name", getTrimmedText(nameEditText));
        putIfNotNull(formParams, "description", getTrimmedText(descriptionEditText));
        if (!AccountUtils.isOrgMode() && !AccountUtils.isCompanyMode()) {
            putIfNotNull(formParams, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(formParams, "emails", getTrimmedText(emailEditText));
            putIfNotNull(formParams, "website", getTrimmedText(siteEditText));
        }
        putIfNotNull(formParams, "is_company", "0");

        // parent_id is added only when getParentId gives a value of 0 or more.
        int parentId = getParentId();
        if (parentId >= 0) {
            putIfNotNull(formParams, "parent_id", String.valueOf(parentId));
        }
        // A closed community leaves free_access out; only an open community sends the radio
        // choice.
        if (isClosedCommunity()) {
            putIfNotNull(formParams, "closed_community", "1");
        } else {
            putIfNotNull(formParams, "closed_community", "0");
            putIfNotNull(formParams, "free_access", isFreeAccess() ? "1" : "0");
        }
        return formParams;
    }

    /**
     * Maps an activity result to the action code used by onActivityResult: 1 for gallery, 2 for
     * camera, and -1 for a non-OK result or any other request.
     */
    public int requestCodeToType(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK) {
            return CHOOSE_TYPE_UNKNOWN;
        }
        if (requestCode == GET_FROM_GALLERY) {
            return CHOOSE_TYPE_IN_COMMUNITY;
        }
        if (requestCode == REQUEST_PERMISSIONS_CAMERA_ATTACH) {
            return CHOOSE_TYPE_NEW_COMMUNITY;
        }
        return CHOOSE_TYPE_UNKNOWN;
    }

    /**
     * Fills the parent spinner with candidates: with forInnerOrg, the current user's children of
     * type 1; otherwise subscription keys whose type is neither 1 nor 2. Duplicates are skipped in
     * both cases.
     */
    public void loadParentCommunities(boolean forInnerOrg) {
        ArrayList<Element> addableCommunities = new ArrayList<Element>();
        if (forInnerOrg) {
            if (CurrentUser.getCurrent() != null && CurrentUser.getCurrent().getChildren() != null) {
                for(Element contact:CurrentUser.getCurrent().getChildren().getElements()) {
                    if (contact==null) {
                        continue;
                    }
                    if(contact.getType()== 1) {
                        if (!addableCommunities.contains(contact)) {
                            addableCommunities.add(contact);
                        }
                    }
                }
            }
        } else {
            if (ApplicationPermissions.subscriptions != null) {
                // The subscription keys are copied into a HashSet first, so the loop walks a
                // snapshot and the spinner order follows the set's order.
                Set<Element> set = new HashSet<Element>(ApplicationPermissions.subscriptions.keySet());
                for (Element c : set) {
                    if (c == null) {
                        continue;
                    }
                    if (c.getType() == 1 || c.getType() == 2) {
                        continue;
                    }
                    if (!addableCommunities.contains(c)) {
                        addableCommunities.add(c);
                    }
                }
            }
        }

        // The adapter is created once and then refreshed with notifyDataSetChanged, because it
        // keeps a reference to the communities list.
        if (communityAdapter == null) {
            communities.clear();
            communities.addAll(addableCommunities);
            communityAdapter = new CommunitySpinnerAdapter(this, android.R.layout.simple_spinner_item, communities, getSpinnerTextSize());
            parentSpinner.setAdapter(communityAdapter);
        } else {
            communities.clear();
            communities.addAll(addableCommunities);
            communityAdapter.notifyDataSetChanged();
        }
        // With candidates, the block is shown and the first one is chosen; with none, the block
        // stays hidden and getParentId returns -1.
        if (communities != null && communities.size() > 0) {
            if(parentLayout != null) {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if(parentSpinner != null) {
                parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * Fills the done step for a short name: a clickable link built from the fixed host and the
     * name, and a rename caption with the name in bold. Null or empty input changes nothing.
     */
    public void showCreatedCommunity(String minitel) {
        if (minitel==null || minitel.length() == 0) {
            return;
        }
        // Stores the name so a later rename through the done buttons starts from it.
        communityName = minitel;
        String urlPref = String.format("https://%s/%s", "channels.example", minitel);
        String labelPref = String.format("%s/%s", "channels.example", communityName);
        if (doneUrlText != null) {
            String urlHtml = "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>";
            urlHtml = String.format(urlHtml, urlPref, labelPref);
            doneUrlText.setText(Html.fromHtml(urlHtml));
            // LinkMovement makes the link in the HTML text react to taps.
            doneUrlText.setMovementMethod(LinkMovement.getInstance(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }
        if (doneChangeNameCaption != null) {
            String changeNameHtml = "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:";
            changeNameHtml = String.format(changeNameHtml, communityName);
            doneChangeNameCaption.setText(Html.fromHtml(changeNameHtml));
        }
    }

    /**
     * Computed on first use as 0.85 of the font setting and cached; for example a size of 20 gives
     * 17.
     */
    public float getSpinnerTextSize() {
        if (spinnerTextSize < 0) {
            spinnerTextSize = FontSettings.getTextSize() * 0.85f;
        }
        return spinnerTextSize;
    }

    /**
     * Sets the text size and a black color; other colors must be set after this call.
     */
    public void styleLabel(TextView textView, float textSize) {
        if (textView == null) {
            return;
        }
        ViewUtils.applyTextSize(textView, this, textSize);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Calls styleLabel and then overrides its black color with the given one.
     */
    public void styleLabelWithColor(TextView textView, float textSize, String colorHex) {
        styleLabel(textView, textSize);
        textView.setTextColor(Color.parseColor(colorHex));
    }

    /**
     * Replaces a layout's background with a mutated copy tinted with the primary color and sets
     * 11.5dp top and bottom padding.
     */
    public void tintLayout(LinearLayout layout) {
        if (layout == null) {
            return;
        }
        try {
            Drawable draw = layout.getBackground().getConstantState().newDrawable().mutate();
            int primaryColor = ResourceUtils.getColor(this, R.color.colorPrimary);
            GradientDrawable shape = (GradientDrawable)draw;
            shape.setColor(primaryColor);
            BackgroundUtils.setBackground(layout, draw);
            int padding = ViewUtils.dpToPx(11.5f, this);
            layout.setPadding(layout.getPaddingLeft(), padding, layout.getPaddingRight(), padding);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shows or hides the phone, email and site rows together.
     */
    public void setFieldsVisible(boolean visible) {
        if (phoneLayout != null) {
            phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null) {
            emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null) {
            siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The action bar title is set again each time the bar is rebuilt.
        setActionBarTitle("Создать новый канал");
        refreshActionBar();
    }

    @Override
    public String getDebugTag() {
        // A null community name is shown as "(null)".
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s", communityId, StringUtils.orDefault(communityName, "(null)"));
    }
}
