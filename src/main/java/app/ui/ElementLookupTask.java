/*
 * Looks up one element by querying the server and then hands the result to a callback or acts on
 * it in the activity. The fields error, remoteId and element are cleared in onPreExecute, filled
 * in doInBackground and read in onPostExecute. doInBackground builds the URL from the stored base
 * URL plus postfix and sends a GET. The JSON reply goes through parseResponse, which sets
 * remoteId. That id is split into two numbers that select the element from ElementFactory.
 */
package app.ui;

import android.widget.Toast;

import contacts.Element;
import contacts.ElementFactory;
import logging.CurrentUser;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ElementLookupTask
        extends BaseTask {
    /**
     * error is empty on success, and element may be null even then; onPostExecute ignores the
     * returned boolean.
     */
    public interface ResultCallback {
        boolean onResult(String error, Element element);
    }

    private BaseActivity activity;
    /**
     * An empty string means success; every failure branch of doInBackground sets a non-empty text.
     */
    private String error = "";
    private String postfix;
    private ResultCallback callback;

    /**
     * Written only by parseResponse; it stays empty when the reply has no talvovan_id.
     */
    private String remoteId = "";
    private Element element;

    /**
     * Without a callback, onPostExecute shows a toast or opens the element itself.
     */
    public ElementLookupTask(BaseActivity activity, final String postfix) {
        this.activity = activity;
        this.postfix = postfix;
        callback = null;
    }

    public ElementLookupTask(BaseActivity activity,
                             final String _postfix,
                             final ResultCallback _callback)
    {
        this.activity = activity;
        this.postfix = _postfix;
        this.callback = _callback;
    }

    @Override
    public boolean isActive() {
        return BaseActivity.isAlive(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final String base_url = UrlUtils.getBaseUrl();
        // With no base URL no request is sent, and element stays null.
        if (base_url.length() == 0) {
            error = "no base url in DB";
        } else {
            final String url = logging.ServerUrls.resolve(base_url) + postfix;
            try {
                HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();

                UserAgentHelper.applyUserAgent(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                final int responseCode = conn.getResponseCode();
                // On a non-200 code the body is never read and the connection is closed here.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = "Неправильный код ответа = " + String.valueOf(responseCode);
                    AppLog.warn("BIRT", String.format("responseCode error=%s url=%s for %s", error, url, postfix));
                    Logger.closeConnection(conn);
                } else {
                    // Cleared before parsing so that only the current reply can make it non-empty
                    // for the check below.
                    remoteId = "";
                    final String resp = StringUtils.readStream(conn.getInputStream());
                    error = parseResponse(resp);
                    if (error.length() > 0) {
                        AppLog.warn("BIRT", String.format("error_from_server=%s url=%s for %s", error, url, postfix));
                    } else if (remoteId.length() == 0) {
                        error = "no talvovan_id in response " + resp;
                        AppLog.warn("BIRT",
                                String.format("error url=%s for %s error_text=%s ", url, postfix, error));
                    } else {
                        // the id encodes two non-negative numbers that identify the element
                        final Logger.MessageKey mk = Element.parseKey(remoteId);
                        // A negative half rejects the id; note that the second half is passed
                        // first to getElement.
                        if (mk.first < 0 || mk.second < 0) {
                            error = "wrong minitel " + remoteId;
                            AppLog.warn("BIRT", String.format("error=%s url=%s for %s", error, url, postfix));
                        } else {
                            element = ElementFactory.getElement(mk.second, mk.first);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error("BIRT", String.format("exception url=%s for %s", url, postfix), e);
                // Any exception, including a malformed URL or an I/O failure, yields this generic
                // user-facing text.
                error = "Ошибка отправки" + CurrentUser.detailText(" - не удалось сделать запрос на сервер");
            }
        }
        return null;
    }

    /**
     * Returns "" on success or an error text otherwise; as a side effect it stores talvovan_id
     * into remoteId.
     */
    public String parseResponse(final String rsp) {
        try {
            final JSONObject r = new JSONObject(rsp);

            final String status = JsonUtils.getString(r, "status", "");
            final String server_error = JsonUtils.getString(r, "error", "");
            // A non-empty "error" field wins whatever the status says.
            if (server_error.length() > 0) {
                return server_error;
            }
            // The status is compared case-insensitively; for example {"status":"FALSE"} with no
            // error field returns "unknown error", since server_error is known to be empty here.
            if (status.length() > 0 && status.toLowerCase().equals("false")) {
                return ((server_error.length() > 0) ? server_error : "unknown error");
            }
            JsonUtils.getString(r, "result", "");
            JsonUtils.getString(r, "name", "");
            remoteId = JsonUtils.getString(r, "talvovan_id", "");
            JsonUtils.getString(r, "talvovan_uniqname", "");

        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("BIRT", "error parseResponse()=" + rsp, e);
            return "Неправильный формат ответа";
        }
        return "";
    }

    @Override
    protected void onPostExecute(Void result) {
        // A callback receives every outcome, and the activity-alive check is skipped for it.
        if (null != callback) {
            callback.onResult(error, element);
        } else if (error.length() > 0) {
            AppLog.warn("BIRT", String.format("error %s postfix=%s", error, postfix));

            if (!isActive()) {
                return;
            }
            Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
        } else if (!isActive() || null == element) {
            if (!isActive()) {
                AppLog.warn("BIRT", "!!! no activity postfix=" + postfix); return;
            }
            AppLog.warn("BIRT", "!!! no element postfix=" + postfix);

            if (!isActive()) {
                return;
            }
            Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
        } else {
            // Runs only with no error, a live activity and a non-null element.
            BaseActivity.openElement(activity, element.getId(), element.getType()); // (id, type): the two were swapped
        }
    }

    @Override
    protected void onPreExecute() {
        // Clearing state here keeps results from a previous run out of this one.
        error = "";
        remoteId = "";
        element = null;
    }
}
