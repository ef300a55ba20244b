/*
 * Runs the company registration screen. The user fills a form that holds a chain of geographic
 * drop-downs, a company type, identifiers, contacts and an optional logo taken with the camera or
 * picked from the gallery. The form is posted to the server as a multipart request. onCreate
 * builds and styles the views, fills the country and type lists from built-in option markup, and
 * registers one error view per server field key. Picking a country starts a GeoItemsTask whose
 * listener fills the region spinner, and each later selection starts the next task the same way.
 * Pressing OK collects the form into a map and runs RegisterCompanyTask. That task then finishes
 * the screen, shows per-field errors through showErrors, or shows a toast. The name lists and
 * name-to-id maps behind each spinner, logoUri/logoPath, and errorTags/errorViews are shared
 * across these steps.
 */
package ru.talvovan.app_288000036641;

import android.Manifest;
import android.content.ContentResolver;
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
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.BackgroundUtils;
import app.ui.BaseTask;
import app.ui.IntentAttachmentParser;
import app.ui.JsonUtils;
import app.ui.Logger;
import app.forum.adapter.Mark;
import app.ui.MultipartWriter;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import app.about.FontSettings;

import contacts.ElementFactory;

import logging.CurrentUser;

import util.StringUtils;
import util.OptionsParser;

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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000036641.utils.CameraUtils;

/**
 * Handles clicks on the cancel, logo-load, logo-delete and OK views through onClick. The spinners
 * and the popup menu use their own anonymous listeners instead.
 */
public class RegisterCompanyActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Sends the registration in the background and reports the outcome on the main thread. Fields
     * set in doInBackground (errorMessage, success, fieldErrors) are read only in onPostExecute,
     * after the background step has returned.
     */
    public static class RegisterCompanyTask extends BaseTask
    {
        private RegisterCompanyActivity activity;
        private String url;
        /**
         * An empty string means no transport or format error happened. Any other value wins over
         * every other outcome in onPostExecute and is shown as a toast. parseResponse can also set
         * it, with a translated server "error" text.
         */
        private String errorMessage = "";
        private String title = "";
        private String tag;


        /**
         * The file part is written only when both of these are non-null. The activity always sets
         * them together and clears them together.
         */
        private Uri logoUri = null;
        private String logoPath = null;

        /**
         * Set to true by parseResponse only when the response's "company" value is not "false". It
         * starts as false for every run because onPreExecute resets it.
         */
        private boolean success = false;
        private String lastStatus = null;

        private HashMap<String,String> params = null;
        /**
         * Maps server field key to translated message. onPostExecute passes it to showErrors,
         * which matches each key against the tags registered in onCreate.
         */
        private HashMap<String,String> fieldErrors = new HashMap<>();

        /**
         * title is passed to Mark.begin. tag appears only inside log messages. The activity
         * reference is kept so the task can read its ContentResolver and update its UI afterwards.
         */
        public RegisterCompanyTask(RegisterCompanyActivity activity, String url, Uri logoUri, String logoPath, HashMap<String,String> params, String title, String tag)
        {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoPath = logoPath;
            this.params = params;
            this.title = title;
            this.tag = tag;
        }

        @Override
        public boolean isActive()
        {
            // doInBackground and onPostExecute both check this, so a screen closed mid-request
            // gets no toast and is not finished again.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // Clears the result fields before the request, so onPostExecute sees only the outcome
            // of this run.
            errorMessage = "";
            fieldErrors.clear();
            success = false;
            lastStatus = null;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Skips the request when the screen is already gone. This return happens before
            // Mark.begin.
            if (!isActive()) return null;

            // Mark.begin is called only for a non-empty title. The finally block below calls
            // Mark.end on every path that got past the isActive check.
            if ((title != null) && (title.length() > 0)) Mark.begin(title);


            HttpURLConnection conn = null;
            DataOutputStream totalOutputStream = null;
            try
            {
                // The same connection carries the multipart body and the response. It is
                // disconnected in finally whatever happens.
                conn = (HttpURLConnection) (new URL(url)).openConnection();
                UserAgentHelper.applyUserAgent(conn);

                // setDoOutput together with POST lets the body be streamed through
                // getOutputStream. Disabling caches keeps every submit going to the server.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                // The boundary includes the current time in milliseconds, so it changes from
                // request to request. The same string must go into the Content-Type header and
                // into every writeStart/writeField/writeFile/writeEnd call, or the server cannot
                // split the parts.
                final String boundary = String.format("----bimv%sregorg%d", "1.11.77.3", System.currentTimeMillis());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                totalOutputStream = new DataOutputStream(conn.getOutputStream());
                //write params
                boolean first = false;
                // addedCount counts the fields actually written. The flag first is passed as false
                // to the first written part and as true to every later one, including the logo
                // part.
                int addedCount = 0;
                // A null or empty map stops the request with a message before any part or closing
                // boundary is written. collectFormData always adds is_company and is_department,
                // so this branch only fires for other callers.
                if ((params != null) && (params.size() > 0))
                {
                    MultipartWriter.writeStart(totalOutputStream, boundary);

                    // write data param
                    if (params != null)
                    {
                        // Entries with a null key or value are skipped. Since params is a HashMap,
                        // the order of the fields in the body follows hash order, not the order of
                        // the form.
                        for (Map.Entry<String, String> pair : params.entrySet())
                        {
                            String key = pair.getKey();
                            String value = pair.getValue();
                            if ((key == null) || (value == null)) continue;

                            MultipartWriter.writeField(totalOutputStream,
                                    boundary,
                                    key,
                                    StringUtils.encode(value),
                                    first);
                            first = true;
                            addedCount++;
                        }
                        // Reached when every entry had a null key or value. The task aborts with a
                        // message instead of sending a body that has only the opening delimiter.
                        if (addedCount == 0)
                        {
                            errorMessage = "Пустые значения в информационных полях - отмена отправки";
                            return null;
                        }
                    }
                }
                else
                {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                // The logo is optional. Any failure inside this block is logged and the request
                // goes on without the file part.
                if ((logoUri != null) && (logoPath != null))
                {
                    try
                    {
                        ContentResolver cr = activity.getContentResolver();
                        if (cr != null)
                        {
                            InputStream is = cr.openInputStream(logoUri);
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            String extension = "jpg";
                            // The image format is picked from the lowercased path. For example,
                            // "/storage/IMG_1.PNG" contains "png", so the image is sent as PNG
                            // with extension "png". Every other path, such as "photo.jpeg", falls
                            // back to JPEG and "jpg".
                            if (logoPath.toLowerCase().contains("png"))
                            {
                                format= Bitmap.CompressFormat.PNG;
                                extension = "png";
                            }
                            is = ScreenUtils.scaleImageStream(is, 1600, format);
                            if (is != null)
                            {
                                // The server receives the file under form field "photo" with the
                                // fixed name "avatar.jpg" or "avatar.png". The real path is passed
                                // to writeFile separately.
                                String fileInfo = String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", String.format("avatar.%s", extension));
                                MultipartWriter.writeFile(totalOutputStream,
                                        boundary,
                                        fileInfo,
                                        logoPath,
                                        is,
                                        first);
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        Logger.logException(e1);
                        Logger.warn("RCA", String.format("!!! error when adding logo to post request -> %s", e1.getMessage()));
                    }
                }

                // The closing boundary goes after the fields and the optional file. Every early
                // return above happens before it, so a cut-off body is never followed by a
                // response read.
                MultipartWriter.writeEnd(totalOutputStream, boundary);

                // getResponseCode completes the request. Any code other than 200 is reported as a
                // connection error, and the response body is not read.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("RCA", String.format("error for %s, code=%d url=%s", tag, responseCode, url));
                    Logger.closeConnection(conn);
                    return null;
                }

                // An empty or null body is treated as a failure of its own, separate from a body
                // that is not valid JSON.
                String responseString = StringUtils.readStream(conn.getInputStream());
                if ((responseString == null) || (responseString.length() == 0))
                {
                    errorMessage = "Не удалось получить ответ";
                    Logger.warn("RCA", String.format("error %s, empty response, url=%s", tag, url));
                    Logger.closeConnection(conn);
                    return null;
                }
                // parseResponse returns false only when the body cannot be parsed as JSON.
                // Refusals from the server still return true and are reported through success,
                // errorMessage and fieldErrors.
                if (!parseResponse(responseString))
                {
                    errorMessage = "Неправильный формат ответа";
                    Logger.warn("RCA", String.format("error %s, url=%s, params=%s, wrong format answer=%s", tag, url, params.toString(), responseString));
                    Logger.closeConnection(conn);
                    return null;
                }
            }
            catch (IOException e)
            {
                Logger.logException(e);
                Logger.error("RCA", String.format("ioexception for %s, url=%s", tag, url), e);
                errorMessage = "Ошибка отправки" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
                return null;
            }
            finally
            {
                // Runs after every return inside the try block, including the early error returns.
                // A failure while closing the stream is ignored so that disconnect and Mark.end
                // still run.
                if (totalOutputStream != null)
                {
                    try
                    {
                        totalOutputStream.close();
                    }
                    catch (IOException e2)
                    {
                    }
                }
                if (conn != null) conn.disconnect();
                Mark.end();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res)
        {
            // If the activity is no longer alive, no toast is shown and finish is not called.
            if (!isActive()) return;

            // Priority order: a transport, format or server "error" message comes first. Next
            // comes success, which shows a toast and closes the screen. Then per-field errors are
            // shown in the form, and if none of these apply, a generic failure toast.
            if (errorMessage.length() == 0)
            {
                if (success)
                {
                    Toast.makeText(activity, "Организация зарегистрирована", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
                else if (fieldErrors.size() > 0) activity.showErrors(fieldErrors);
                else Toast.makeText(activity, "Не удалось зарегистрировать организацию", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Example: {"company":"false","errors":{"inn":"invalid inn"}} leaves success false and
         * puts inn mapped to the Russian "wrong INN" text. {"company":"false","error":"creation
         * failed"} instead sets errorMessage, which onPostExecute shows as a toast. A response
         * with no "company" key reads as "", which is not "false", so it counts as success.
         */
        private boolean parseResponse(String responseString)
        {
            success = false;
            fieldErrors.clear();

            try
            {
                JSONObject jo = new JSONObject(responseString);
                String obj = JsonUtils.getString(jo, "company", "");
                // The comparison ignores case, so "False" and "FALSE" also mean refusal. Any other
                // value, including an id or "true", marks success.
                if (!obj.toLowerCase().equals("false"))
                {
                    success = true;
                }
                else
                {
                    String error = JsonUtils.getString(jo,"error", "");
                    // A non-empty top-level "error" takes precedence, and the "errors" object is
                    // then not read at all.
                    if (error.length() > 0)
                    {
                        errorMessage = translateError(error);
                    }
                    else
                    {
                        JSONObject errors = JsonUtils.getObject(jo,"errors", null);
                        if (errors != null)
                        {
                            // Each key of "errors" is a form field code such as "inn" or "title".
                            // showErrors needs these codes to match the tags registered with
                            // registerErrorView.
                            Iterator<String> keys = errors.keys();
                            while (keys.hasNext())
                            {
                                String key = keys.next();
                                if (key == null) continue;
                                // A value that JsonUtils.getString returns as null, such as a
                                // nested object, is skipped, so that key shows no message.
                                String value = JsonUtils.getString(errors, key,  null);
                                if (value != null) fieldErrors.put(key, translateError(value));
                            }
                        }
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                Logger.logException(e);
                return false;
            }
        }

        /**
         * Matches the lowercased, trimmed text against known server messages and returns a Russian
         * message for the user. For example, " Invalid INN " becomes "invalid inn" and maps to the
         * wrong-INN message. An unknown message is returned exactly as received, untrimmed. null
         * or empty input is returned unchanged.
         */
        private String translateError(String error)
        {
            if ((error != null) && (error.length() > 0))
            {
                String key = error.toLowerCase().trim();
                switch (key)
                {
                    case "empty title":
                        error = "Не указано название организации";
                        break;
                    case "company country is empty":
                        error = "Не указана страна";
                        break;
                    case "company type is empty":
                        error = "Не указана организационно-правовая форма";
                        break;
                    case "inn is empty":
                        error = "Не указан ИНН";
                        break;
                    case "creation failed":
                        error = "Ошибка при создании организации";
                        break;
                    case "the unique name is already in use":
                        error = "Уникальное имя уже занято";
                        break;
                    case "the unique name is not available":
                        error = "Недопустимое значение уникального имени";
                        break;
                    case "the unique name is too short":
                        error = "Уникальное имя должно быть длиннее";
                        break;
                    case "the unique name is too long":
                        error = "Уникальное имя должно быть короче";
                        break;
                    case "invalid inn":
                        error = "Неправильный ИНН";
                        break;
                    case "invalid kpp":
                        error = "Неправильный КПП";
                        break;
                    case "invalid country":
                        error = "Страна указана неправильно";
                        break;
                    case "invalid region":
                        error = "Регион указан неправильно";
                        break;
                    case "invalid region part":
                        error = "Район указан неправильно";
                        break;
                    case "invalid city":
                        error = "Населенный пункт указан неправильно";
                        break;
                    case "invalid company type":
                        error = "Неправильная организационно-правовая форма";
                        break;
                    case "invalid user":
                        error = "Ошибка авторизации";
                        break;
                    case "invalid unique name":
                        error = "Неправильный формат уникального имени";
                        break;
                    case "invalid website format":
                        error = "Неправильная ссылка на сайт";
                        break;

                }
            }
            return error;
        }
    }

    /**
     * Receives the display names in order, a name-to-id map, and the index to preselect, or -1
     * when no option was marked.
     */
    public interface OnItemsLoadedListener
    {
        void OnItemsLoaded(final ArrayList<String> items, HashMap<String,Integer> map, int selectedIndex);
    }

    /**
     * Downloads a page that holds a select element and turns its option elements into names, ids
     * and a default index for one level of the geographic chain. It is an inner class, so its
     * callback runs on the activity's main thread after the background step. onCountrySelected,
     * onRegionSelected and onProvinceSelected each create one.
     */
    public class GeoItemsTask extends BaseTask
    {

        private String url = null;

        /**
         * Stays true on every early return, so onPostExecute only calls the listener after a
         * select element was actually found.
         */
        private boolean failed = false;
        private ArrayList<String> names = new ArrayList<>();
        private HashMap<String,Integer> ids = new HashMap<>();
        private int selectedIndex = -1;
        private OnItemsLoadedListener listener = null;

        public GeoItemsTask(String url, OnItemsLoadedListener listener)
        {
            // The given URL passes through ServerUrls.resolve before it is stored. Callers pass
            // the raw template with ids already filled in.
            this.url = logging.ServerUrls.resolve(url);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            // Set to true before the run, so a request that never reaches the parsing step counts
            // as failed.
            failed = true;

            names.clear();
            ids.clear();
            selectedIndex = -1;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (!isActive()) return null;

            try
            {
                HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
                UserAgentHelper.applyUserAgent(conn);

                // Redirects are not followed, so a redirect comes back as a code other than 200
                // and is treated as failure.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    Logger.warn("RCA", String.format("getGeographicItemsTask responseCode error=%s, url=%s", "Неправильный код ответа = " + String.valueOf(responseCode), url));
                    Logger.closeConnection(conn);
                    return null;
                }

                String responseString = StringUtils.readStream(conn.getInputStream());
                if (responseString.length() == 0) return null;

                // Keeps only the content of the select element. A page without one yields "" and
                // the task fails without calling the listener.
                responseString = OptionsParser.extractElement(responseString, "select", "");
                if (responseString.length() == 0) return null;

                // Success is recorded as soon as a select exists, even if it has no usable
                // options. The on*Loaded callbacks then get empty lists and hide their level.
                failed = false;

                // index counts options that carry a value attribute. An empty value becomes id 0,
                // and the first such option is the default unless a later one is marked selected.
                // Example: options value="" "Choose" and value="5" selected "Moscow" give names
                // [Choose, Moscow], ids {Choose:0, Moscow:5}, and selectedIndex 1.
                int index = 0;
                OptionsParser optionsParser = new OptionsParser(responseString);
                while (optionsParser.hasNext())
                {
                    String value = optionsParser.attr("value", null);
                    // Only the presence of the selected attribute counts. Its value, often "", is
                    // not read.
                    String selectedStr = optionsParser.attr("selected", null);
                    boolean selected = selectedStr != null;
                    String name = optionsParser.text();
                    if (value != null)
                    {
                        if (value.length() == 0)
                        {
                            value = "0";
                            if (selectedIndex < 0) selectedIndex = index;
                        }
                        Integer id = null;
                        try
                        {
                            id = Integer.parseInt(value);
                        }
                        catch (Exception e1)
                        {
                        }
                        if (id != null)
                        {
                            names.add(name);
                            // ids is keyed by display name. If two options share a name, both
                            // appear in names but the map keeps only the later id, and
                            // getSelectedId resolves either row to that id.
                            ids.put(name, id);
                            if (selected) selectedIndex = index;
                        }
                        index++;
                    }
                }
            }
            catch (Exception e)
            {
                Logger.logException(e);
                Logger.error("RCA", String.format("exception getGeographicItemsTask, url=%s", url), e);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res)
        {
            // On failure the listener is not called. The next level stays hidden, because every
            // caller hides it before starting the task.
            if (!failed)
            {
                if (listener != null) listener.OnItemsLoaded(names, ids, selectedIndex);
            }
        }
    }

    private TextView logoPreviewDeleteText;
    /**
     * Each layout wraps one spinner with its label. Its visibility is also data: getSelectedId
     * returns -1 for a layout set to GONE, so a hidden level is left out of the submitted form.
     */
    private LinearLayout countryLayout;
    private LinearLayout regionLayout;
    private LinearLayout provinceLayout;
    private LinearLayout cityLayout;
    private LinearLayout typeLayout;

    private Spinner countrySpinner;
    private Spinner regionSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private ScrollView scrollView;
    private Spinner typeSpinner;

    /**
     * Field labels. The ones added to labelViews in onCreate all get the same width from
     * resizeLabels.
     */
    private TextView countryTextView;
    private TextView regionTextView;
    private TextView provinceTextView;
    private TextView cityTextView;
    private TextView streetAddressTextView;
    private TextView typeTextView;
    private TextView nameTextView;
    private TextView innTextView;
    private TextView kppTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView faxTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView postAddressTextView;
    private TextView legalAddressTextView;
    private TextView logoTextView;

    /**
     * Form inputs. collectFieldValue reads them by reference when the form is submitted.
     */
    private EditText streetAddressEditText;
    private EditText nameEditText;
    private EditText innEditText;
    private EditText kppEditText;
    private EditText descriptionEditText;
    private EditText phoneEditText;
    private EditText faxEditText;
    private EditText emailEditText;
    private EditText siteEditText;
    private EditText postAddressEditText;
    private EditText legalAddressEditText;

    /**
     * Captions and inputs for the phone number split into parts. sizePhoneField gives each input
     * the width of a fixed count of digits and gives its caption the same width.
     */
    private TextView phoneCountryCodeTextView;
    private TextView phoneOperatorCodeTextView;
    private TextView phoneNumberTextView;
    private TextView phoneAddNumberTextView;

    private EditText phoneCountryCodeEditText;
    private EditText phoneOperatorCodeEditText;
    private EditText phoneNumberEditText;
    private EditText phoneAddNumberEditText;

    /**
     * Computed once in onCreate from FontSettings. It is used for labels, inputs, error texts and
     * every spinner row the adapters create.
     */
    private float baseTextSize = 0;

    private TextView logoLoadText;

    private TextView okText;
    private TextView cancelText;

    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;

    /**
     * The order here matters. onCreate chooses which labels keep their layout color by index, so
     * inserting a label shifts those indices.
     */
    private ArrayList<TextView> labelViews = new ArrayList<>();

    /**
     * Set together in onActivityResult only after a preview bitmap is built. The delete action
     * clears both, and the OK click hands both to RegisterCompanyTask.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    /**
     * Each adapter wraps the matching names list directly. The on*Loaded methods change that same
     * list in place and then call notifyDataSetChanged, so the lists must never be replaced by new
     * objects.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;
    private ArrayAdapter<String> typeAdapter = null;

    /**
     * All three maps are keyed by display name, so a name must be unique within the list to
     * resolve to its own id and phone code. countryCodes holds the option's data-code text, such
     * as "+380".
     */
    private ArrayList<String> countryNames = new ArrayList<>();
    private HashMap<String,Integer> countryIds = new HashMap<>();
    private HashMap<String,String> countryCodes = new HashMap<>();

    /**
     * Filled by onRegionsLoaded from a GeoItemsTask result. Cleared only when a load returns
     * nothing.
     */
    private ArrayList<String> regionNames = new ArrayList<>();
    private HashMap<String,Integer> regionIds = new HashMap<>();

    /**
     * Filled by onProvincesLoaded. That level is only requested for country id 2.
     */
    private ArrayList<String> provinceNames = new ArrayList<>();
    private HashMap<String,Integer> provinceIds = new HashMap<>();

    /**
     * Filled by onCitiesLoaded, either right after a region (other countries) or after a region
     * part (country id 2).
     */
    private ArrayList<String> cityNames = new ArrayList<>();
    private HashMap<String,Integer> cityIds = new HashMap<>();

    /**
     * Filled once by fillCompanyTypes. The placeholder row maps to id 0.
     */
    private ArrayList<String> typeNames = new ArrayList<>();
    private HashMap<String,Integer> typeIds = new HashMap<>();

    //region Error handling

    private ArrayList<String> errorTags = new ArrayList<>();
    /**
     * errorTags keeps the registration order, and showErrors uses a tag's position there to choose
     * which error to scroll to. errorViews maps each tag to its view. Several tags can point to
     * the same view, whose text then collects all their messages.
     */
    private Map<String,View> errorViews = new HashMap<>();

    //endregion

    @Override
    public String getScreenName() { return "RegisterCompanyActivity"; }

    @Override
    public void invalidateActionBar()
    {
        // The fixed title is set after the base refresh and then applied with refreshActionBar.
        super.invalidateActionBar();
        setActionBarTitle("Новая организация");
        refreshActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order inside onCreate: look up and style views, fill the country list and hide the lower
        // levels, build the adapters and listeners, register the error views, clear them, then
        // size the labels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_registration_layout);

        // The global font setting is scaled once here. All later styling and all adapter rows
        // reuse this value.
        baseTextSize = ViewUtils.scaleTextSize((int) FontSettings.getTextSize());

        scrollView = findViewById(R.id.talvovanRegisterCompanyScrollView);

        countryTextView = findViewById(R.id.talvovanRegisterCompanyCountryTextView);
        regionTextView = findViewById(R.id.talvovanRegisterCompanyRegionTextView);
        provinceTextView = findViewById(R.id.talvovanRegisterCompanyProvinceTextView);
        cityTextView = findViewById(R.id.talvovanRegisterCompanyCityTextView);
        streetAddressTextView = findViewById(R.id.talvovanRegisterCompanyStreetAddressTextView);
        typeTextView = findViewById(R.id.talvovanRegisterCompanyTypeTextView);
        nameTextView = findViewById(R.id.talvovanRegisterCompanyNameTextView);
        innTextView = findViewById(R.id.talvovanRegisterCompanyInnTextView);
        kppTextView = findViewById(R.id.talvovanRegisterCompanyKppTextView);
        descriptionTextView = findViewById(R.id.talvovanRegisterCompanyDescriptionTextView);
        phoneTextView = findViewById(R.id.talvovanRegisterCompanyPhoneTextView);
        faxTextView = findViewById(R.id.talvovanRegisterCompanyFaxTextView);
        emailTextView = findViewById(R.id.talvovanRegisterCompanyEmailTextView);
        siteTextView = findViewById(R.id.talvovanRegisterCompanySiteTextView);
        postAddressTextView = findViewById(R.id.talvovanRegisterCompanyPostAddressTextView);
        legalAddressTextView = findViewById(R.id.talvovanRegisterCompanyLegalAddressTextView);
        logoTextView = findViewById(R.id.talvovanRegisterCompanyLogoTextView);

        labelViews.add(countryTextView);
        labelViews.add(regionTextView);
        labelViews.add(provinceTextView);
        labelViews.add(cityTextView);
        labelViews.add(streetAddressTextView);
        labelViews.add(typeTextView);
        labelViews.add(nameTextView);
        labelViews.add(innTextView);
        labelViews.add(kppTextView);
        labelViews.add(descriptionTextView);
        labelViews.add(phoneTextView);
        labelViews.add(faxTextView);
        labelViews.add(emailTextView);
        labelViews.add(siteTextView);
        labelViews.add(postAddressTextView);
        labelViews.add(legalAddressTextView);
        labelViews.add(logoTextView);

        // Labels at indices 0–3 (country to city), 5–7 (type, name, INN) and 9 (description) are
        // passed bold=true. styleTextView then only skips forcing black, so these keep the text
        // color from the layout. Street address, KPP, phone, fax, email, site, both addresses and
        // logo are turned black.
        for (int i = 0; i < labelViews.size(); i++)
        {
            boolean bold = (i < 4) || ((i >= 5) && (i <= 7)) || (i == 9);
            styleTextView(labelViews.get(i), baseTextSize, bold);
        }

        TextView phonePlusText = findViewById(R.id.talvovanRegisterCompanyPhonePlusText);
        styleTextView(phonePlusText, baseTextSize, false);
        TextView phonePlusCaptionText = findViewById(R.id.talvovanRegisterCompanyPhonePlusCaptionText);
        styleTextView(phonePlusCaptionText, baseTextSize, false);

        streetAddressEditText = findViewById(R.id.talvovanRegisterCompanyStreetAddressEditText);
        nameEditText = findViewById(R.id.talvovanRegisterCompanyNameEditText);
        innEditText = findViewById(R.id.talvovanRegisterCompanyInnEditText);
        kppEditText = findViewById(R.id.talvovanRegisterCompanyKppEditText);
        descriptionEditText = findViewById(R.id.talvovanRegisterCompanyDescriptionEditText);
        phoneEditText = findViewById(R.id.talvovanRegisterCompanyPhoneEditText);
        faxEditText = findViewById(R.id.talvovanRegisterCompanyFaxEditText);
        emailEditText = findViewById(R.id.talvovanRegisterCompanyEmailEditText);
        siteEditText = findViewById(R.id.talvovanRegisterCompanySiteEditText);
        postAddressEditText = findViewById(R.id.talvovanRegisterCompanyPostAddressEditText);
        legalAddressEditText = findViewById(R.id.talvovanRegisterCompanyLegalAddressEditText);

        ViewUtils.applyTextSize(streetAddressEditText, this, baseTextSize);
        ViewUtils.applyTextSize(nameEditText, this, baseTextSize);
        ViewUtils.applyTextSize(innEditText, this, baseTextSize);
        ViewUtils.applyTextSize(kppEditText, this, baseTextSize);
        ViewUtils.applyTextSize(descriptionEditText, this, baseTextSize);
        ViewUtils.applyTextSize(phoneEditText, this, baseTextSize);
        ViewUtils.applyTextSize(faxEditText, this, baseTextSize);
        ViewUtils.applyTextSize(emailEditText, this, baseTextSize);
        ViewUtils.applyTextSize(siteEditText, this, baseTextSize);
        ViewUtils.applyTextSize(postAddressEditText, this, baseTextSize);
        ViewUtils.applyTextSize(legalAddressEditText, this, baseTextSize);

        phoneCountryCodeTextView = findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeText);
        phoneOperatorCodeTextView = findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeText);
        phoneNumberTextView = findViewById(R.id.talvovanRegisterCompanyPhoneNumberText);
        phoneAddNumberTextView = findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberText);

        // The captions under the phone parts use 70% of the base size. For example, a base of 20
        // gives 14.
        styleTextView(phoneCountryCodeTextView, baseTextSize * 0.7f, false);
        styleTextView(phoneOperatorCodeTextView, baseTextSize * 0.7f, false);
        styleTextView(phoneNumberTextView, baseTextSize * 0.7f, false);
        styleTextView(phoneAddNumberTextView, baseTextSize * 0.7f, false);

        phoneCountryCodeEditText = findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeEdit);
        phoneOperatorCodeEditText = findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeEdit);
        phoneNumberEditText = findViewById(R.id.talvovanRegisterCompanyPhoneNumberEdit);
        phoneAddNumberEditText = findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberEdit);

        styleEditText(phoneCountryCodeEditText);
        styleEditText(phoneOperatorCodeEditText);
        styleEditText(phoneNumberEditText);
        styleEditText(phoneAddNumberEditText);

        // Widths fit 4, 4, 10 and 4 digits. The additional-number part is marked last, so its
        // column stretches to fill the rest of the row.
        sizePhoneField(phoneCountryCodeEditText, phoneCountryCodeTextView,4, false);
        sizePhoneField(phoneOperatorCodeEditText, phoneOperatorCodeTextView,4, false);
        sizePhoneField(phoneNumberEditText, phoneNumberTextView,10, false);
        sizePhoneField(phoneAddNumberEditText, phoneAddNumberTextView,4, true);

        logoLoadText = findViewById(R.id.talvovanRegisterCompanyLogoLoadText);
        // Tapping it opens the camera/gallery popup in onClick.
        logoLoadText.setOnClickListener(this);
        styleTextView(logoLoadText, baseTextSize, false);
        // The caption is white, unlike the black that styleTextView just applied.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = findViewById(R.id.talvovanRegisterCompanyOkText);
        cancelText = findViewById(R.id.talvovanRegisterCompanyCancelText);

        // Green for OK, grey for cancel. styleButton recolors a copy of the shared rounded
        // background.
        styleButton(okText, "#00B300");
        styleButton(cancelText, "#BFBFBF");
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout);
        logoPreviewImage = findViewById(R.id.talvovanRegisterCompanyLogoPreviewImg);
        logoPreviewDeleteText = findViewById(R.id.talvovanRegisterCompanyLogoPreviewDeleteText);
        // The preview stays hidden until onActivityResult gets a usable image.
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleTextView(logoPreviewDeleteText, baseTextSize, false);

        countryLayout = findViewById(R.id.talvovanRegisterCompanyCountryLayout);
        regionLayout = findViewById(R.id.talvovanRegisterCompanyRegionLayout);
        provinceLayout = findViewById(R.id.talvovanRegisterCompanyProvinceLayout);
        cityLayout = findViewById(R.id.talvovanRegisterCompanyCityLayout);
        typeLayout = findViewById(R.id.talvovanRegisterCompanyTypeLayout);

        // fillCountries must run before the adapter is built, because the adapter wraps
        // countryNames. hideRegionChain hides region, region part and city and clears the phone
        // country code, before any region has been loaded.
        int defIndex = fillCountries();
        hideRegionChain();
        // Spinner rows are drawn on white with the app theme and the base text size. Drop-down
        // rows may wrap onto several lines and get 5dp of vertical padding, while the closed
        // spinner shows a single row without ellipsis. The other four adapters below repeat these
        // overrides exactly.
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
                final View view = super.getDropDownView(position, cnvtView, prnt);
                // If the superclass returns no view, the recycled view is handed back unchanged.
                if (view == null) return cnvtView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);
                textView.setSingleLine(false);

                // 5dp converted to pixels, used as top and bottom padding. The left padding is set
                // to 0.
                int offset = ViewUtils.dpToPx(5f, RegisterCompanyActivity.this);
                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                textView.setPadding(0, offset, textView.getPaddingRight(), offset);
                ViewUtils.setTextSize(textView, baseTextSize);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);

                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                ViewUtils.setTextSize(textView, baseTextSize);

                return textView;
            }

            // Every row is selectable, including the placeholder row. Choosing the placeholder is
            // handled later, because its id is -1 or 0.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        countrySpinner = findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        countrySpinner.setAdapter(countryAdapter);
        // The listener is attached before the default selection is applied. The first selection
        // the spinner reports therefore starts loading regions for the default country.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0) onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // defIndex is the option marked selected in the built-in markup, which is the country with
        // id 2 at index 1. It is 0 if no option carries the attribute.
        countrySpinner.setSelection(defIndex);

        // Same drawing rules as countryAdapter, over regionNames.
        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
                final View view = super.getDropDownView(position, cnvtView, prnt);
                if (view == null) return cnvtView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);
                textView.setSingleLine(false);

                int offset = ViewUtils.dpToPx(5f, RegisterCompanyActivity.this);
                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                textView.setPadding(0, offset, textView.getPaddingRight(), offset);
                ViewUtils.setTextSize(textView, baseTextSize);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);

                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                ViewUtils.setTextSize(textView, baseTextSize);

                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        regionSpinner = findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        regionSpinner.setAdapter(regionAdapter);
        // Each region choice loads the next level: region parts for country id 2, cities for every
        // other country.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0) onRegionSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Same drawing rules as countryAdapter, over provinceNames.
        provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinceNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
                final View view = super.getDropDownView(position, cnvtView, prnt);
                if (view == null) return cnvtView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);
                textView.setSingleLine(false);

                int offset = ViewUtils.dpToPx(5f, RegisterCompanyActivity.this);
                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                textView.setPadding(0, offset, textView.getPaddingRight(), offset);
                ViewUtils.setTextSize(textView, baseTextSize);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);

                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                ViewUtils.setTextSize(textView, baseTextSize);

                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        provinceSpinner = findViewById(R.id.talvovanRegisterCompanyProvinceSpinner);
        provinceSpinner.setAdapter(provinceAdapter);
        // A region-part choice loads that part's cities.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0) onProvinceSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Same drawing rules as countryAdapter, over cityNames.
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
                final View view = super.getDropDownView(position, cnvtView, prnt);
                if (view == null) return cnvtView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);
                textView.setSingleLine(false);

                int offset = ViewUtils.dpToPx(5f, RegisterCompanyActivity.this);
                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                textView.setPadding(0, offset, textView.getPaddingRight(), offset);
                ViewUtils.setTextSize(textView, baseTextSize);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);

                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                ViewUtils.setTextSize(textView, baseTextSize);

                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        // The city spinner gets no selection listener. The chosen city is only read when the form
        // is submitted.
        citySpinner = findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        citySpinner.setAdapter(cityAdapter);

        // The list is filled before the adapter wraps it, so the type spinner starts with all
        // entries and the placeholder first.
        fillCompanyTypes();
        typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNames)
        {
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
                final View view = super.getDropDownView(position, cnvtView, prnt);
                if (view == null) return cnvtView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);
                textView.setSingleLine(false);

                int offset = ViewUtils.dpToPx(5f, RegisterCompanyActivity.this);
                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                textView.setPadding(0, offset, textView.getPaddingRight(), offset);
                ViewUtils.setTextSize(textView, baseTextSize);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;

                final TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                textView.setEllipsize(null);

                ViewUtils.applyTheme(textView, RegisterCompanyActivity.this);
                ViewUtils.setTextSize(textView, baseTextSize);

                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        typeSpinner = findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        typeSpinner.setAdapter(typeAdapter);

        // Error views are registered in the same order as the form's fields. When several fields
        // fail, showErrors scrolls to whichever of them comes first in this order.
        registerErrorView("country_id", findViewById(R.id.talvovanRegisterCompanyWrongCountryText));
        registerErrorView("region_id", findViewById(R.id.talvovanRegisterCompanyWrongRegionText));
        registerErrorView("region_part_id", findViewById(R.id.talvovanRegisterCompanyWrongProvinceText));
        registerErrorView("city_id", findViewById(R.id.talvovanRegisterCompanyWrongCityText));
        registerErrorView("actual_address", findViewById(R.id.talvovanRegisterCompanyWrongStreetAddressText));
        registerErrorView("company_type", findViewById(R.id.talvovanRegisterCompanyWrongTypeText));
        // The name error view is shared by three server keys, so messages for unique_name,
        // full_name and title pile up in one place, one per line.
        TextView regCompNameErrorText = findViewById(R.id.talvovanRegisterCompanyWrongNameText);
        registerErrorView("unique_name", regCompNameErrorText);
        registerErrorView("full_name", regCompNameErrorText);
        registerErrorView("title", regCompNameErrorText);
        registerErrorView("inn", findViewById(R.id.talvovanRegisterCompanyWrongInnText));
        registerErrorView("kpp", findViewById(R.id.talvovanRegisterCompanyWrongKppText));
        registerErrorView("description", findViewById(R.id.talvovanRegisterCompanyWrongDescriptionText));
        registerErrorView("phones", findViewById(R.id.talvovanRegisterCompanyWrongPhoneText));
        registerErrorView("fax", findViewById(R.id.talvovanRegisterCompanyWrongFaxText));
        registerErrorView("emails", findViewById(R.id.talvovanRegisterCompanyWrongEmailText));
        registerErrorView("website", findViewById(R.id.talvovanRegisterCompanyWrongSiteText));
        registerErrorView("post_address", findViewById(R.id.talvovanRegisterCompanyWrongPostAddressText));
        registerErrorView("legal_address", findViewById(R.id.talvovanRegisterCompanyWrongLegalAddressText));
        registerErrorView("logo", findViewById(R.id.talvovanRegisterCompanyWrongLogoText));

        // Hides every error row. registerErrorView has already done this one view at a time.
        clearErrors();

        // Runs after all labels are styled, so their measured widths include the final text size.
        resizeLabels();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the screen width may differ, so the shared label width is
        // computed again.
        resizeLabels();
    }

    /**
     * Returns the widest label, capped at maxWidth. For example, with label widths 120, 260 and
     * 180 and a cap of 372, the result is 260. Once any label reaches the cap, the loop stops
     * early and returns the cap. If every width is 0 or negative, the cap itself is returned.
     */
    public int computeLabelWidth(int maxWidth)
    {
        int maxW = 0;
        for (int i = 0; i < labelViews.size(); i++)
        {
            int newW = measureViewWidth(labelViews.get(i));
            if (newW > maxW) maxW = newW;
            if (maxW >= maxWidth)
            {
                maxW = maxWidth;
                break;
            }
        }

        if (maxW <= 0) maxW = maxWidth;

        return maxW;
    }

    /**
     * Measures the view with WRAP_CONTENT passed as both measure specs and returns the measured
     * width. A null view counts as 0.
     */
    public int measureViewWidth(TextView view)
    {
        if (view == null) return 0;
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view.getMeasuredWidth();
    }

    /**
     * The cap is 40% of the screen width minus 10dp on each side. Example: a 1080px-wide screen at
     * density 3 gives 432 − 2·30 = 372px. Every label then gets the same width, so the input
     * column starts at the same x on every row.
     */
    public void resizeLabels()
    {
        float maxPercentWidth = 0.4f;
        int paddings = ViewUtils.dpToPx(10f, this);
        int maxViewWidth = (int)(getScreenSize().x * maxPercentWidth) - paddings * 2;
        maxViewWidth = computeLabelWidth(maxViewWidth);
        for (int i = 0; i < labelViews.size(); i++) setViewWidth(labelViews.get(i), maxViewWidth);
    }

    /**
     * A view with no layout params yet is left as it is, so nothing is changed until the view has
     * params.
     */
    public void setViewWidth(TextView view, int width)
    {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null)
        {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * bold=true only skips setting the text to black. Nothing here changes the typeface.
     */
    public void styleTextView(TextView view, float textSize, boolean bold)
    {
        if (view == null) return;
        ViewUtils.applyTextSize(view, this, textSize);
        if (!bold)
        {
            view.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Each phone part gets the themed text, the base size, the shared input background, and 5dp of
     * left padding with none elsewhere.
     */
    public void styleEditText(EditText view)
    {
        if (view == null) return;
        ViewUtils.applyTheme(view, this);
        ViewUtils.setTextSize(view, baseTextSize);
        view.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        view.setPadding(ViewUtils.dpToPx(5f, this), 0, 0, 0);
    }

    /**
     * The input width is the measured width of charsCount "9" digits at the input's own text size.
     * Example: if "9999" measures 80px and 5dp is 10px, the input is 80px wide with a 10px right
     * margin, and its caption is 90px wide so the columns line up. A negative count or a null view
     * leaves the layout unchanged.
     */
    public void sizePhoneField(EditText editText, TextView textView, int charsCount, boolean lastElement)
    {
        if ((editText == null) || (textView == null) || (charsCount < 0)) return;

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(editText.getTextSize());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < charsCount; i++) builder.append("9");
        float newWidth = textPaint.measureText(builder.toString(), 0, builder.length());
        int newValue = (int)newWidth;

        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(newValue, ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddings = ViewUtils.dpToPx(5f, this);
        if (!lastElement)
        {
            editTextParams.rightMargin = paddings;
            newValue += paddings;
        }
        editText.setLayoutParams(editTextParams);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(newValue, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lastElement)
        {
            // For the last part the caption wraps its content and its parent gets weight 1, so
            // that column takes up the remaining width. The parent is cast to LinearLayout.
            textViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (textView.getParent() != null)
            {
                LinearLayout.LayoutParams countryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                countryLayoutParams.weight = 1f;
                LinearLayout countryLayout = (LinearLayout) textView.getParent();
                countryLayout.setLayoutParams(countryLayoutParams);
            }
        }
        textView.setLayoutParams(textViewParams);
    }

    /**
     * Styles a text view as a rounded button: it gets the base size, a recolored copy of the
     * rounded background, centered text, weight 1 so the two buttons share a row, 10dp of vertical
     * padding, and white text.
     */
    public void styleButton(TextView view, String color)
    {
        if ((view == null) || (color == null)) return;
        styleTextView(view, baseTextSize, false);

        Drawable drawable = ResourceUtils.getDrawable(this,
                R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null)
        {
            BackgroundUtils.setBackground(view, drawable);

            // mutate() on a fresh copy of the constant state keeps the color change on this view
            // only. Without it, OK and cancel would share one drawable and end up the same color.
            // The cast assumes the resource is a shape drawable.
            Drawable bg = view.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) bg).setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(view, bg);
        }
        view.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        int offset = ViewUtils.dpToPx(10f, this);
        view.setPadding(0, offset, 0, offset);
        view.setLayoutParams(params);
        view.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Reads the chosen or captured image, builds a preview no larger than the screen, and only
     * then stores logoUri and logoPath for the next submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // resultSource returns 1 or 2 for a successful gallery or camera result, and -1 otherwise.
        // That covers cancelled results and foreign request codes, which end the method.
        int sourceType = resultSource(requestCode, resultCode);
        if (sourceType <= 0) return;

        HashMap<Object,String> attachments = new HashMap<>();
        // The flag tells the parser whether the result came from the camera. The same number used
        // as the camera request code is passed along. A negative return means no image could be
        // taken from the intent.
        if (IntentAttachmentParser.parse(this, attachments, intent, sourceType == 2, 5566) < 0)
        {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first attachment is used. Its key is the content Uri and its value is the path
        // that decides JPEG or PNG at upload time.
        Uri uri = (Uri) attachments.keySet().iterator().next();
        String path = attachments.get(uri);
        if ((uri != null) && (path != null))
        {
            try
            {
                // The full image is decoded only for the preview. The upload later reopens the Uri
                // and scales it separately.
                InputStream previewStream = getContentResolver().openInputStream(uri);
                Bitmap bitmap;
                try
                {
                    bitmap = BitmapFactory.decodeStream(previewStream);
                }
                finally
                {
                    if (previewStream != null) previewStream.close();
                }
                // The longer side is capped at the longer screen side, and the aspect ratio is
                // kept. Example: with a screen limit of 1920, a 4000×3000 photo becomes 1920×1440
                // (3000·1920/4000), and a 3000×4000 photo becomes 1440×1920.
                int size = Math.max(ResourceUtils.screenSize().width, ResourceUtils.screenSize().height);
                if (Math.max(bitmap.getHeight(), bitmap.getWidth()) >size)
                {
                    int newWidth, newHeight;
                    if (bitmap.getWidth() > bitmap.getHeight())
                    {
                        newWidth = size;
                        newHeight = bitmap.getHeight() * size / bitmap.getWidth();
                    }
                    else
                    {
                        newHeight= size;
                        newWidth = bitmap.getWidth() * size / bitmap.getHeight();
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                // The logo state changes only after a bitmap exists. The load button is then
                // hidden and the preview with its delete action is shown.
                if (bitmap != null)
                {
                    Drawable drawable = new BitmapDrawable(this.getResources(), bitmap);

                    logoPath = path;
                    logoUri = uri;

                    if (logoLoadText != null) logoLoadText.setVisibility(View.GONE);
                    if (logoPreviewLayout != null)
                    {
                        if (logoPreviewImage != null) logoPreviewImage.setImageDrawable(drawable);
                        logoPreviewLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception e1)
            {
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 159, sent from the gallery menu item, is handled here. Every other
        // code, and devices below Jelly Bean, go to the base class.
        if ((requestCode != 159) || !app.ui.Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The permission state is checked again instead of reading grantResults. The gallery opens
        // only if read access is now granted.
        int granted = ContextCompat.checkSelfPermission(RegisterCompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (granted == PackageManager.PERMISSION_GRANTED)
        {
            openGallery();
        }
        else
        {
            Toast.makeText(RegisterCompanyActivity.this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a target file, passes its Uri to the camera app through EXTRA_OUTPUT, and waits for
     * result code 5566. onActivityResult maps that code to camera source 2.
     */
    private void openCamera()
    {
        Logger.debug("RCA", "before openCamera");

        File file = CameraUtils.createImageFile(5566);
        if (file == null)
        {
            Logger.debug("RCA", "! openCamera failed - no file!");
            Toast.makeText(RegisterCompanyActivity.this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }

        Uri uri = CameraUtils.getFileUri(file);
        if (uri != null)
        {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            boolean visible;
            // On Android 11 and later, resolveActivity can return null when no queries entry is
            // declared, so the check is skipped there. The launch result alone then decides
            // whether the error toast is shown.
            if (app.ui.Logger.isSdkAtLeast(Build.VERSION_CODES.R))
            {
                visible = true;
            }
            else
            {
                visible = cameraIntent.resolveActivity(getPackageManager()) != null;
            }

            if (visible)
            {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // startActivityForResultLogged returns false when the launch fails, and the user
                // then gets a short toast.
                if (!BaseActivity.startActivityForResultLogged(this, cameraIntent, 5566, "rca:openCamera"))
                    Toast.makeText(RegisterCompanyActivity.this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Logger.warn("RCA", "! openCamera failed !");
                Toast.makeText(RegisterCompanyActivity.this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Logger.warn("RCA", "! openCamera failed - no uri for file!");
            Toast.makeText(RegisterCompanyActivity.this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chooser built on GET_CONTENT for images, with a MediaStore PICK intent added as an
     * extra choice. Either result comes back with request code 160, which resultSource maps to
     * gallery source 1.
     */
    private void openGallery()
    {
        Logger.debug("RCA", "before openGallery");
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

        BaseActivity.startActivityForResultLogged(this, chooserIntent, 160, "rca:openGallery");
    }

    //region Fill spinners

    public void addCountry(String name, int id, String phoneCode)
    {
        // The display name is the key for all three maps. A second country with the same name adds
        // another row, but overwrites the id and code of the first.
        countryNames.add(name);
        countryIds.put(name, id);
        countryCodes.put(name, phoneCode);
    }

    public void addCompanyType(String name, int id)
    {
        // Same keying rule as addCountry: the name is the map key.
        typeNames.add(name);
        typeIds.put(name, id);
    }

    public int fillCountries()
    {
        // Returns the index of the option carrying the selected attribute, or 0 when none does.
        // Existing entries are cleared first, so calling it twice does not duplicate rows.
        int selectedIndex = 0;
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();
        OptionsParser optionsParser = new OptionsParser(
                "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д\u2019Ивуар</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">\u0421ент-Винсент и Гренадины</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                        "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>" +
                        "");

        String phoneCode;
        int id;
        String name;
        int index = 0;
        // Every option becomes a row, the placeholder included. Its value "" falls back to id -1
        // and its data-code is "", so onCountrySelected stops at it without loading regions.
        while (optionsParser.hasNext())
        {
            phoneCode = optionsParser.attr("data-code", "");
            String idStr = optionsParser.attr("value", "");
            // Only the presence of the attribute counts. In the built-in markup it is written as
            // selected="".
            boolean selected = optionsParser.attr("selected", null) != null;
            name = optionsParser.text();

            if (selected) selectedIndex = index;

            // A value that is not a number falls back to -1. getSelectedId then returns -1 and
            // collectFieldValue leaves country_id out.
            id = StringUtils.parseInt(idStr, -1);
            addCountry(name, id, phoneCode);
            index++;
        }

        return selectedIndex;
    }

    public void fillCompanyTypes()
    {
        // Clearing first keeps repeated calls from duplicating the list.
        typeIds.clear();
        typeNames.clear();

        OptionsParser optionsParser = new OptionsParser(
                "\n" +
                        "    <option value=\"0\" label=\"Выберите тип предприятия\">Выберите тип предприятия</option>\n" +
                        "    <option value=\"1\" label=\"ИП (Индивидуальный предприниматель)\">ИП (Индивидуальный предприниматель)</option>\n" +
                        "    <option value=\"15\" label=\"Адвокат\">Адвокат</option>\n" +
                        "    <option value=\"16\" label=\"Нотариус\">Нотариус</option>\n" +
                        "    <option value=\"2\" label=\"ООО (Общество с ограниченной ответственностью)\">ООО (Общество с ограниченной ответственностью)</option>\n" +
                        "    <option value=\"3\" label=\"АО (Акционерное общество)\">АО (Акционерное общество)</option>\n" +
                        "    <option value=\"5\" label=\"ПАО (Публичное акционерное общество)\">ПАО (Публичное акционерное общество)</option>\n" +
                        "    <option value=\"6\" label=\"ГУП (Государственное унитарное предприятие)\">ГУП (Государственное унитарное предприятие)</option>\n" +
                        "    <option value=\"7\" label=\"ФГУП (Федеральное государственное унитарное предприятие)\">ФГУП (Федеральное государственное унитарное предприятие)</option>\n" +
                        "    <option value=\"8\" label=\"ГОУ (Государственное образовательное учреждение)\">ГОУ (Государственное образовательное учреждение)</option>\n" +
                        "    <option value=\"12\" label=\"ГКФХ (Глава крестьянского фермерского хозяйства)\">ГКФХ (Глава крестьянского фермерского хозяйства)</option>\n" +
                        "    <option value=\"13\" label=\"КФХ (Крестьянское фермерское хозяйство)\">КФХ (Крестьянское фермерское хозяйство)</option>\n" +
                        "    <option value=\"9\" label=\"Филиал\">Филиал</option>\n" +
                        "    <option value=\"10\" label=\"Представительство\">Представительство</option>\n" +
                        "    <option value=\"11\" label=\"Другая организационно-правовая форма\">Другая организационно-правовая форма</option>\n" +
                        "    <option value=\"14\" label=\"ОАО (форма выведена в 2014г.)\">ОАО (форма выведена в 2014г.)</option>\n" +
                        "    <option value=\"4\" label=\"ЗАО (форма выведена в 2014г.)\">ЗАО (форма выведена в 2014г.)</option>\n" +
                        ""
        );

        int id;
        String name;
        // Rows keep the order of the markup, not the order of the ids. The placeholder has id 0,
        // which collectFieldValue sends as an empty company_type.
        while (optionsParser.hasNext())
        {
            String idStr = optionsParser.attr("value", "");

            name = optionsParser.text();

            id = StringUtils.parseInt(idStr, -1);
            addCompanyType(name, id);
        }
    }

    //endregion

    //region Geo view changes

    public void hideCityLayout()
    {
        // A hidden layout makes getSelectedCityId return -1, so city_id is left out of the form.
        // The city lists themselves are kept until the next load.
        if (cityLayout != null) cityLayout.setVisibility(View.GONE);
    }

    public void hideProvinceAndCityLayouts()
    {
        // Used whenever the region changes. The region-part and city levels are hidden until a new
        // load shows them.
        if (provinceLayout != null) provinceLayout.setVisibility(View.GONE);
        if (cityLayout != null) cityLayout.setVisibility(View.GONE);
    }

    public void hideRegionChain()
    {
        // Used whenever the country changes. All three lower levels disappear, and the phone
        // country code is emptied until a valid country sets it again.
        if (regionLayout != null) regionLayout.setVisibility(View.GONE);
        hideProvinceAndCityLayouts();
        setPhoneCountryCode("");
    }

    //endregion

    //region Errors processing

    public void registerErrorView(String paramTag, View view)
    {
        // Error texts are styled in red and centered. Each tag is recorded in order for scrolling,
        // and the row starts hidden because appendErrorText with "" hides the parent layout. Blank
        // tags and null views are ignored.
        if ((paramTag == null) || (paramTag.length() <= 0) || (view == null)) return;

        if (view instanceof  TextView)
        {
            TextView textView = (TextView) view;
            styleTextView(textView, baseTextSize, true);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#ff0000"));
        }

        errorTags.add(paramTag);
        errorViews.put(paramTag, view);

        appendErrorText(view, "");
    }

    /**
     * Clears every previous error, then appends each message to the view for its key. It finally
     * scrolls to the error that comes earliest in registration order. Example: errors for inn
     * (position 9) and title (position 8) scroll to the name error row. Keys with no registered
     * view are only logged.
     */
    public void showErrors(HashMap<String,String> errors)
    {
        clearErrors();

        if ((errors == null) || (errors.size() == 0)) return;

        int viewIndex;
        int minViewIndex = -1;
        for (Map.Entry<String,String> entry : errors.entrySet())
        {
            if (entry == null) continue;

            String param = entry.getKey();
            String error = entry.getValue();
            if ((param == null) || (error == null)) continue;

            viewIndex = errorTags.indexOf(param);
            if (viewIndex >= 0)
            {
                // Tracks the lowest registration position among the errors that matched a view.
                if ((minViewIndex < 0) || (viewIndex < minViewIndex)) minViewIndex = viewIndex;

                View view = errorViews.get(param);
                appendErrorText(view, error);
            }
            else
            {
                // Keys the form has no view for, such as a server-only field, are logged and not
                // shown.
                Logger.warn("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", param, error));
            }
        }

        // Called even when no key matched. scrollToError ignores -1.
        scrollToError(minViewIndex);
    }

    /**
     * Empties each error text and hides its parent LinearLayout. Shared views are just cleared
     * more than once.
     */
    public void clearErrors()
    {
        if (errorViews.size() == 0) return;

        for (View view : errorViews.values())
        {
            if (view == null) continue;

            if (view instanceof TextView)
            {
                TextView textView = (TextView) view;
                textView.setText("");
            }
            ViewParent parent = view.getParent();
            if ((parent != null) && (parent instanceof LinearLayout))
            {
                LinearLayout layout = (LinearLayout) parent;
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-empty text is added below any text already there. For example, "A" followed by "B"
     * gives "A\r\nB", and the parent row is shown. An empty or null text empties the view and
     * hides the row. Non-TextView views are ignored.
     */
    public void appendErrorText(View view, String text)
    {
        if ((view == null) || !(view instanceof TextView)) return;

        TextView errorView = (TextView) view;
        ViewParent parent = view.getParent();
        boolean visible;
        if ((text != null) && (text.length() != 0))
        {
            String currentText = errorView.getText().toString();
            if (currentText.length() > 0) text = currentText + "\r\n" + text;

            errorView.setText(text);
            visible = true;
        }
        else
        {
            errorView.setText("");
            visible = false;
        }

        if ((parent != null) && (parent instanceof LinearLayout))
        {
            LinearLayout layout = (LinearLayout) parent;
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolls to the parent row of the error view, not the text itself, so its whole row comes
     * into view. Positions outside errorTags are ignored.
     */
    public void scrollToError(int minViewIndex)
    {
        if (scrollView == null) return;

        if ((minViewIndex >= 0) && (minViewIndex < errorTags.size()))
        {
            String viewTag = errorTags.get(minViewIndex);

            View view = errorViews.get(viewTag);
            if (view != null)
            {
                ViewParent parent = view.getParent();
                if ((parent != null) && (parent instanceof LinearLayout))
                {
                    scrollToView((LinearLayout) parent, null);
                }
            }
        }
    }

    /**
     * The scroll is posted so it runs after the rows just made visible have been laid out. Their
     * top positions are only correct then. The toast is shown only when a message is given;
     * scrollToError passes null.
     */
    public void scrollToView(final View view, final String message)
    {
        if ((scrollView == null) || (view == null)) return;

        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (scrollView != null)
                {
                    int scrollPosition = getOffsetWithinGroup(scrollView, view.getParent(), view, 0);
                    scrollView.scrollTo(0, scrollPosition);

                    if ((message != null) && (message.length() > 0))
                    {
                        Toast.makeText(RegisterCompanyActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Adds up the top positions from the view up to the root. Example: a view at top 40 inside a
     * row at top 300, inside content at top 0 in the scroll view, gives 340. The recursion stops
     * when the parent is the root, whose own top is not added, or when the parent is null. Every
     * parent along the way is cast to ViewGroup.
     */
    private int getOffsetWithinGroup(ViewGroup root, ViewParent currentView, View childView, int ypos)
    {
        ViewGroup viewGroup = (ViewGroup) currentView;
        ypos += childView.getTop();

        if (viewGroup != null)
        {
            if (!viewGroup.equals(root))
            {
                return getOffsetWithinGroup(root, viewGroup.getParent(), viewGroup, ypos);
            }
        }

        return ypos;
    }

    //endregion

    public HashMap<String,String> collectFormData()
    {
        // The fixed flags mark the entry as a company rather than a department, with an empty
        // parent. The edit-text fields are always present, possibly empty. Spinner fields are
        // present only when their level is visible and a known row is selected.
        HashMap<String,String> params = new HashMap<>();
        putIfNotNull(params, "is_company", "1");
        putIfNotNull(params, "is_department", "0");
        putIfNotNull(params, "parent_id", "");
        collectFieldValue(countrySpinner, "country_id", params);
        collectFieldValue(regionSpinner, "region_id", params);
        collectFieldValue(provinceSpinner, "region_part_id", params);
        collectFieldValue(citySpinner, "city_id", params);
        collectFieldValue(typeSpinner, "company_type", params);
        collectFieldValue(descriptionEditText, "description", params);
        collectFieldValue(phoneEditText, "phones", params);
        collectFieldValue(emailEditText, "emails", params);
        collectFieldValue(siteEditText, "website", params);
        collectFieldValue(postAddressEditText, "post_address", params);
        collectFieldValue(legalAddressEditText, "legal_address", params);
        collectFieldValue(streetAddressEditText, "actual_address", params);
        collectFieldValue(innEditText, "inn", params);
        collectFieldValue(kppEditText, "kpp", params);
        collectFieldValue(nameEditText, "title", params);

        return params;
    }

    /**
     * Edit texts always give a value, with "" for null text. Spinners go through their
     * getSelected*Id method. An id of -1 adds nothing, so the key is missing from the request
     * instead of sent empty.
     */
    public void collectFieldValue(View view, String paramCode, HashMap<String,String> params)
    {
        if ((view == null) || (paramCode == null) || (params == null)) return;

        String value = null;
        if (view instanceof EditText)
        {
            value = readText((EditText) view);
            params.put(paramCode, StringUtils.orDefault(value, ""));
        }
        else if (view instanceof Spinner)
        {
            int id = -1;
            // Only these five codes are known. A spinner with any other code keeps id -1 and adds
            // nothing.
            switch (paramCode)
            {
                case "country_id":
                    id = getSelectedCountryId();
                    break;
                case "region_id":
                    id = getSelectedRegionId();
                    break;
                case "region_part_id":
                    id = getSelectedProvinceId();
                    break;
                case "city_id":
                    id = getSelectedCityId();
                    break;
                case "company_type":
                    id = getSelectedCompanyType();
                    break;
            }

            // a zero id means "nothing chosen" and is sent as an empty value
            if (id >= 0)
            {
                value = (id == 0) ? "" : String.valueOf(id);
            }

            if (value != null) params.put(paramCode, value);
        }
    }

    /**
     * Skips null keys and values. An empty string is still stored, as parent_id shows.
     */
    public void putIfNotNull(HashMap<String,String> map, String key, String value)
    {
        if (map == null) return;
        if ((key != null) && (value != null)) map.put(key, value);
    }

    /**
     * Returns null for a null view or null Editable. collectFieldValue turns that into "".
     */
    public String readText(EditText view)
    {
        if (view == null) return null;

        Editable text = view.getText();
        if (text == null) return null;

        return text.toString();
    }

    /**
     * null becomes "" so the field is always overwritten. hideRegionChain relies on this to clear
     * it.
     */
    public void setPhoneCountryCode(String value)
    {
        value = StringUtils.orDefault(value, "");
        if (phoneCountryCodeEditText != null) phoneCountryCodeEditText.setText(value);
    }

    /**
     * Example: choosing the country with data-code "+380" and id 1 puts "380" into the phone
     * country code and requests regions for country=1. Choosing the placeholder, whose id is -1,
     * leaves the chain hidden and the phone code empty. Any exception, such as an out-of-range
     * position, is swallowed.
     */
    public void onCountrySelected(int position)
    {
        try
        {
            hideRegionChain();

            String name = countryNames.get(position);
            if ((name == null) || (name.length() <= 0)) return;
            Integer countryId = countryIds.get(name);
            String phoneCode = countryCodes.get(name);
            if (phoneCode != null) phoneCode = phoneCode.replace("+", "");

            // The invalid-id check comes before the phone code is set, so the placeholder never
            // fills the phone code.
            if ((countryId == null) || (countryId <= 0)) return;
            setPhoneCountryCode(phoneCode);

            String url = "https://reg.portal.example/local/region?country=__COUNTRY_ID__".replace("__COUNTRY_ID__", String.valueOf(countryId));
            // Each selection starts its own request. onRegionsLoaded runs on the main thread when
            // a response with a select element arrives.
            new GeoItemsTask(url, new OnItemsLoadedListener()
            {
                @Override
                public void OnItemsLoaded(ArrayList<String> items, HashMap<String, Integer> map, int selectedIndex)
                {
                    onRegionsLoaded(items, map, selectedIndex);
                }
            }).execute();
        }
        catch (Exception e1)
        {
        }
    }


    public void onRegionsLoaded(ArrayList<String> items, HashMap<String,Integer> map, int selectedIndex)
    {
        // An empty or missing result hides the whole chain below the country and forgets any old
        // regions. Since hideRegionChain also empties the phone country code, a country with no
        // regions ends up with no phone code as well.
        if ((items == null) || (items.size() == 0) || (map == null) || (map.size() == 0))
        {
            hideRegionChain();
            regionNames.clear();
            regionIds.clear();
            return;
        }

        // Only possible if a load finishes before onCreate has created the adapter. The data is
        // then dropped.
        if (regionAdapter == null)
        {
            regionNames.clear();
            regionIds.clear();
            return;
        }

        // The list and map are changed in place because regionAdapter wraps this same regionNames
        // object.
        regionNames.clear();
        regionNames.addAll(items);
        regionIds.clear();
        regionIds.putAll(map);
        regionAdapter.notifyDataSetChanged();

        if (regionLayout != null) regionLayout.setVisibility(View.VISIBLE);

        if ((selectedIndex >= 0) && (regionSpinner != null))
        {
            int currentPosition = regionSpinner.getSelectedItemPosition();
            regionSpinner.setSelection(selectedIndex);
            // A Spinner does not report a selection that equals the current position. Without this
            // direct call, a new list whose default row has the same index as before would never
            // load the next level.
            if (currentPosition == selectedIndex) onRegionSelected(selectedIndex);
        }
    }

    public void onRegionSelected(int position)
    {
        try
        {
            // Lower levels are hidden first, so a failed or pending load never leaves a region
            // part or city from the previous region on screen.
            hideProvinceAndCityLayouts();

            String name = regionNames.get(position);
            if ((name == null) || (name.length() <= 0)) return;

            int countryId = getSelectedCountryId();
            Integer regionId = regionIds.get(name);
            if ((regionId == null) || (regionId <= 0)) return;

            // regions of country 2 are split into region parts before cities
            boolean needRegionPart = countryId == 2;
            String url = (needRegionPart
                    ? "https://reg.portal.example/local/region_part?region=__REGION_ID__"
                    : "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0")
                    .replace("__REGION_ID__", String.valueOf(regionId));
            GeoItemsTask itemsTask = new GeoItemsTask(url, new OnItemsLoadedListener()
            {
                @Override
                public void OnItemsLoaded(ArrayList<String> items, HashMap<String, Integer> map, int selectedIndex)
                {
                    // The country is captured when the request is made, so the response goes to
                    // the handler that matches the request.
                    if (needRegionPart) onProvincesLoaded(items, map, selectedIndex);
                    else onCitiesLoaded(items, map, selectedIndex);
                }
            });
            itemsTask.execute();
        }
        catch (Exception e)
        {
        }
    }

    public void onProvincesLoaded(ArrayList<String> items, HashMap<String,Integer> map, int selectedIndex)
    {
        // Same rules as onRegionsLoaded, one level lower: an empty result hides region part and
        // city, otherwise the list is refilled in place and shown.
        if ((items == null) || (items.size() == 0) || (map == null) || (map.size() == 0))
        {
            hideProvinceAndCityLayouts();
            provinceNames.clear();
            provinceIds.clear();
            return;
        }
        if (provinceAdapter == null)
        {
            provinceNames.clear();
            provinceIds.clear();
            return;
        }

        provinceNames.clear();
        provinceNames.addAll(items);
        provinceIds.clear();
        provinceIds.putAll(map);
        provinceAdapter.notifyDataSetChanged();

        if (provinceLayout != null) provinceLayout.setVisibility(View.VISIBLE);

        if ((selectedIndex >= 0) && (provinceSpinner != null))
        {
            int currentPosition = provinceSpinner.getSelectedItemPosition();
            provinceSpinner.setSelection(selectedIndex);
            // Same reason as in onRegionsLoaded: an unchanged position would not fire the
            // listener, so onProvinceSelected is called directly.
            if (currentPosition == selectedIndex) onProvinceSelected(selectedIndex);
        }
    }

    public void onProvinceSelected(int position)
    {
        try
        {
            // The old cities are hidden before the new ones are requested.
            hideCityLayout();

            int regionId = getSelectedRegionId();
            // getSelectedRegionId returns -1 when the region layout is hidden, so a region part
            // cannot load cities once the chain above it has collapsed.
            if (regionId <= 0) return;

            int countryId = getSelectedCountryId();
            // This request is only made for country id 2, matching the branch in onRegionSelected
            // that showed this level.
            if (countryId != 2) return;

            String name = provinceNames.get(position);
            if ((name == null) || (name.length() <= 0)) return;

            Integer provinceId = provinceIds.get(name);
            if ((provinceId == null) || (provinceId <= 0)) return;

            // The city request needs both the region id and the region-part id.
            String url = "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__"
                    .replace("__REGION_ID__", String.valueOf(regionId))
                    .replace("__REGION_PART_ID__", String.valueOf(provinceId));

            GeoItemsTask itemsTask = new GeoItemsTask(url, new OnItemsLoadedListener()
            {
                @Override
                public void OnItemsLoaded(ArrayList<String> items, HashMap<String, Integer> map, int selectedIndex)
                {
                    onCitiesLoaded(items, map, selectedIndex);
                }
            });
            itemsTask.execute();
        }
        catch (Exception e)
        {
        }
    }

    public void onCitiesLoaded(ArrayList<String> items, HashMap<String,Integer> map, int selectedIndex)
    {
        // An empty result hides only the city level. The levels above stay as they are.
        if ((items == null) || (items.size() == 0) || (map == null) || (map.size() == 0))
        {
            hideCityLayout();
            cityNames.clear();
            cityIds.clear();
            return;
        }
        if (cityAdapter == null)
        {
            cityNames.clear();
            cityIds.clear();
            return;
        }

        cityNames.clear();
        cityNames.addAll(items);
        cityIds.clear();
        cityIds.putAll(map);
        cityAdapter.notifyDataSetChanged();

        if (cityLayout != null) cityLayout.setVisibility(View.VISIBLE);

        // Nothing else has to be triggered here because the city spinner has no listener, so there
        // is no same-position call as in the levels above.
        if ((selectedIndex >= 0) && (citySpinner != null)) citySpinner.setSelection(selectedIndex);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        // Cancel closes the screen without saving. Logo-load opens the source menu, and delete
        // drops the chosen logo. OK submits the form.
        switch (view.getId())
        {
            case R.id.talvovanRegisterCompanyCancelText:
                finish();
                break;

            case R.id.talvovanRegisterCompanyLogoLoadText:
                // The popup is anchored to the logo button and opens above it.
                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                // force the popup to show the menu item icons
                try
                {
                    // Reflection failures are only logged. The popup is then shown without icons.
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    for (Field field : fields)
                    {
                        if ("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception e1)
                {
                    Logger.logException(e1);
                }
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.styleMenu(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Returning true for a null item marks the click as handled and does
                        // nothing else.
                        if (item == null) return true;

                        switch (item.getItemId())
                        {
                            case R.id.action_camera_attach:
                            {
                                // The camera path checks no runtime permission here. openCamera
                                // reports its own failures with toasts.
                                openCamera();

                                break;
                            }

                            case R.id.action_gallery_attach:
                            {
                                // From Jelly Bean on, read permission is checked first. A missing
                                // permission is requested with code 159, and
                                // onRequestPermissionsResult opens the gallery after it is
                                // granted. On older SDK levels this item does nothing.
                                if (app.ui.Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
                                {
                                    int granted = ContextCompat.checkSelfPermission(RegisterCompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                                    if (granted != PackageManager.PERMISSION_GRANTED)
                                    {
                                        Logger.debug("RCA", "need get permissions");
                                        String[] params = { Manifest.permission.READ_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(RegisterCompanyActivity.this, params, 159);
                                    }
                                    else
                                    {
                                        openGallery();
                                    }
                                }

                                break;
                            }
                        }

                        return true;
                    }
                });

                popup.show();
                break;

            // Hides the preview, shows the load button again, and nulls both logo fields, so the
            // next submit sends no file part.
            case R.id.talvovanRegisterCompanyLogoPreviewDeleteText:
                if (logoPreviewLayout != null)
                {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null) logoPreviewImage.setImageDrawable(null);
                }
                if (logoLoadText != null) logoLoadText.setVisibility(View.VISIBLE);
                logoPath = null;
                logoUri = null;
                break;

            case R.id.talvovanRegisterCompanyOkText:
            {
                // The registration URL is the "talvovan_create_community" element of the REALTY_URLS
                // setting, with a built-in default (given as the element's default: as the setting's, a bare URL held no element). Its placeholders are filled just before use.
                // An empty result stops here with a toast.
                String url = OptionsParser.extractElement(ElementFactory.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", ""), "talvovan_create_community", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__");
                // OptionsParser.extractElement can return null or "" depending on the stored
                // setting. Either one stops the submit here.
                if ((url == null) || (url.length() == 0))
                {
                    Toast.makeText(this, "Нет ссылки для регистрации организации", Toast.LENGTH_LONG).show();
                    break;
                }
                // The fields are collected at the moment of the click. Levels hidden at that point
                // are not sent.
                url = logging.ServerUrls.resolve(url);
                HashMap<String, String> params = collectFormData();

                // The task gets the current logo pair and the collected map. The Russian title is
                // passed to Mark, and "register company" labels the log lines.
                new RegisterCompanyTask(this, url, logoUri, logoPath, params, "Регистрация организации", "register company").execute();
            }
            break;
        }
    }

    public int getSelectedCompanyType()
    {
        // Returns 0 for the placeholder row, and -1 when the type layout is hidden or nothing
        // matches.
        return getSelectedId(typeLayout, typeSpinner, typeNames, typeIds);
    }

    public int getSelectedCityId()
    {
        return getSelectedId(cityLayout, citySpinner, cityNames, cityIds);
    }

    public int getSelectedCountryId()
    {
        // Returns -1 for the country placeholder, because its value fell back to -1 when the list
        // was built.
        return getSelectedId(countryLayout, countrySpinner, countryNames, countryIds);
    }

    public int getSelectedRegionId()
    {
        return getSelectedId(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getSelectedProvinceId()
    {
        return getSelectedId(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    /**
     * Returns -1 if the layout is hidden, the spinner is missing, either collection is empty,
     * nothing is selected, or the shown name is not in the map. Otherwise it returns the id mapped
     * to the displayed name. For example, a spinner showing a city stored as name→57 gives 57.
     */
    public int getSelectedId(LinearLayout layout, Spinner spinner, ArrayList<String> names, HashMap<String,Integer> ids)
    {
        if ((layout == null) || (layout.getVisibility() == View.GONE)) return -1;
        if (spinner == null) return -1;
        if ((names.size() == 0) || (ids.size() == 0)) return -1;

        Object object = spinner.getSelectedItem();
        if (object == null) return -1;

        // For these adapters the selected item is the display name itself, so its text is the key
        // into the id map.
        String objectStr = object.toString();
        Integer objectId = ids.get(objectStr);
        return (objectId == null) ? -1 : objectId;
    }

    // 1 - image picked from the gallery, 2 - photo taken with the camera
    public int resultSource(int requestCode, int resultCode)
    {
        // RESULT_OK is required, so a cancelled camera or gallery gives -1 and onActivityResult
        // stops. Request codes other than 160 and 5566 also give -1.
        if (resultCode != RESULT_OK) return -1;

        if (requestCode == 160)
        {
            return 1;
        }

        if (requestCode == 5566)
        {
            return 2;
        }

        return -1;
    }

}
