package ru.talvovan.app_288000036641;

import android.widget.Toast;

import org.json.JSONObject;

import app.about.AppUrlController;
import app.ui.JsonUtils;
import app.ui.Logger;
import store.ApplicationStore;
import util.StringUtils;

/**
 * The server's page that creates a channel or a community, in the app's web view. Besides the
 * web page's sign-in requests it takes the page's report of the result,
 * {"error_code": 0, "error_text": "", "data": {"type", "id", "name"}}: on success the new element
 * is announced to the screens (message 66 with arg1 333, the element-update code the lists
 * reload on) and the page closes.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

	@Override
	public AppUrlController.AuthMessageHandler createAuthHandler() {
		final AppUrlController.AuthMessageHandler signIn = super.createAuthHandler();
		return new AppUrlController.AuthMessageHandler() {
			@Override
			public boolean handle(String messageValue) {
				if (handleCreated(messageValue)) {
					return true;
				}
				return signIn.handle(messageValue);
			}
		};
	}

	/** True when the message was the page's result: shown, and on success the page closed. */
	private boolean handleCreated(String messageValue) {
		JSONObject o = JsonUtils.parse(StringUtils.unquote(messageValue));
		if (o == null || !o.has("error_code")) {
			return false;
		}
		int errorCode = JsonUtils.getInt(o, "error_code", -1);
		String errorText = JsonUtils.getString(o, "error_text", "");
		if (errorCode != 0 || errorText.length() > 0) {
			Logger.warn("WAOC", String.format("create failed code=%d text=%s", errorCode, errorText));
			Toast.makeText(this, errorText.length() > 0 ? errorText : "Не удалось создать", Toast.LENGTH_LONG).show();
			return true;
		}
		JSONObject data = JsonUtils.getObject(o, "data", null);
		String name = data != null ? JsonUtils.getString(data, "name", "") : "";
		Logger.info("WAOC", String.format("created %s", name));
		// the user's channels load again: the channels tab and the manage screen show the new one
		ApplicationStore.load();
		Toast.makeText(this, name.length() > 0 ? String.format("Создано: %s", name) : "Создано", Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
		return true;
	}

	@Override
	public String getDebugTag() {
		return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.getDebugTag());
	}
}
