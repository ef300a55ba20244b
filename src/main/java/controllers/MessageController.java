package controllers;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.utils.FlowLayout;
import ui.ActionDispatcher;
import logging.ElementSync;

/**
 * Writes a message into an element's channel: a new one (action 0), a change of one (action 1)
 * or an answer to one (action 2), the message being given by its key (ser, num). A changed
 * message is read first with GET /forum/message (element_type, element_id, ser, num), which
 * answers {"subject", "text", "important", "attachments": [{"name", "url"}]}; saving sends
 * POST /forum/message/save with element_type, element_id, action, ser, num, subject, text and
 * important (1 or 0), answered with the saved message's key {"ser", "num"}; either may answer
 * {"error": "..."}. The answers come back through the screen's handler (dispatchMessage). A
 * saved message is announced with message 3 (arg1 the element type, obj the element), and the
 * screen is closed.
 */
public class MessageController {

	/** Closes the screen once the message is saved. */
	public interface CloseListener {
		void onClose();
	}

	/** The messages the requests answer with on the screen's handler. */
	private static final int MSG_LOADED = 7301;
	private static final int MSG_SAVED = 7302;

	private final BaseActivity activity;
	private final CloseListener closeListener;
	private final int actionType;
	private final int elementId;
	private final int elementType;
	/** The message the action is about. */
	private final int refSerId;
	private final int refNumId;
	/** The message being changed, once its text has been read. */
	private int modSerId;
	private int modNumId;
	/** The key the server gave the saved message. */
	private int savedSerId;
	private int savedNumId;

	private CheckBox importantCheck;
	private TextView captionLabel;
	private EditText subjectField;
	private EditText textField;
	private ScrollView attachmentsScroller;
	private FlowLayout attachmentsLayout;
	private TextView saveLabel;
	private boolean saving = false;

	public MessageController(BaseActivity activity, CloseListener closeListener, int actionType, int elementId, int elementType,
			int refSerId, int refNumId, int modSerId, int modNumId, int savedSerId, int savedNumId) {
		this.activity = activity;
		this.closeListener = closeListener;
		this.actionType = actionType;
		this.elementId = elementId;
		this.elementType = elementType;
		this.refSerId = refSerId;
		this.refNumId = refNumId;
		this.modSerId = modSerId;
		this.modNumId = modNumId;
		this.savedSerId = savedSerId;
		this.savedNumId = savedNumId;
	}

	/** The screen's title for the action. */
	public String getTitle() {
		switch (actionType) {
			case 1:
				return "Изменить сообщение";
			case 2:
				return "Ответ на сообщение";
			default:
				return "Новое сообщение";
		}
	}

	public void bindViews(CheckBox importantCheck, TextView captionLabel, EditText subjectField, EditText textField,
			ScrollView attachmentsScroller, FlowLayout attachmentsLayout, TextView saveLabel) {
		this.importantCheck = importantCheck;
		this.captionLabel = captionLabel;
		this.subjectField = subjectField;
		this.textField = textField;
		this.attachmentsScroller = attachmentsScroller;
		this.attachmentsLayout = attachmentsLayout;
		this.saveLabel = saveLabel;
		if (captionLabel != null) {
			Element element = ElementFactory.findElement(elementId, elementType);
			String name = element != null ? element.getName() : "";
			captionLabel.setText(name.length() > 0 ? String.format("Канал «%s»", name) : "Канал");
		}
		if (attachmentsScroller != null) {
			attachmentsScroller.setVisibility(View.GONE);
		}
		if (saveLabel != null) {
			saveLabel.setText(actionType == 1 ? "Сохранить" : "Отправить");
			saveLabel.setOnClickListener(v -> save());
		}
		if (actionType == 1) {
			load();
		}
	}

	/** Handles the answers of this controller's requests; true when the message was one. */
	public boolean dispatchMessage(Message msg) {
		switch (msg.what) {
			case MSG_LOADED:
				showLoaded((JSONObject) msg.obj);
				return true;
			case MSG_SAVED:
				showSaved((JSONObject) msg.obj);
				return true;
			default:
				return false;
		}
	}

	private void load() {
		request("GET", "/forum/message", ElementRequests.params("element_type", elementType, "element_id", elementId,
				"ser", refSerId, "num", refNumId), MSG_LOADED);
	}

	private void save() {
		if (saving) {
			return;
		}
		String text = textField != null ? textField.getText().toString().trim() : "";
		if (text.length() == 0) {
			Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_LONG).show();
			return;
		}
		String subject = subjectField != null ? subjectField.getText().toString().trim() : "";
		boolean important = importantCheck != null && importantCheck.isChecked();
		int ser = actionType == 1 ? modSerId : refSerId;
		int num = actionType == 1 ? modNumId : refNumId;
		saving = true;
		request("POST", "/forum/message/save", ElementRequests.params("element_type", elementType, "element_id", elementId,
				"action", actionType, "ser", ser, "num", num, "subject", subject, "text", text, "important", important ? 1 : 0), MSG_SAVED);
	}

	/** Sends a request in the background; its answer (null on failure) comes back as the message. */
	private void request(final String method, final String path, final java.util.Map<String, String> params, final int what) {
		final Handler handler = activity.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = ElementRequests.request(method, path, params);
				} catch (Exception e) {
					Logger.error("FMSG", "request " + path, e);
				}
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, what, answer));
				}
			}
		}, "forum-message").start();
	}

	private static String errorOf(JSONObject answer) {
		if (answer == null) {
			return "Не удалось связаться с сервером";
		}
		return answer.optString("error", "");
	}

	private void showLoaded(JSONObject answer) {
		String error = errorOf(answer);
		if (error.length() > 0) {
			Toast.makeText(activity, "Не удалось прочитать сообщение: " + error, Toast.LENGTH_LONG).show();
			return;
		}
		modSerId = refSerId;
		modNumId = refNumId;
		if (subjectField != null) {
			subjectField.setText(answer.optString("subject", ""));
		}
		if (textField != null) {
			textField.setText(answer.optString("text", ""));
		}
		if (importantCheck != null) {
			importantCheck.setChecked(answer.optBoolean("important", false));
		}
		JSONArray attachments = answer.optJSONArray("attachments");
		if (attachmentsLayout != null && attachments != null && attachments.length() > 0) {
			attachmentsLayout.removeAllViews();
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject a = attachments.optJSONObject(i);
				if (a == null) {
					continue;
				}
				TextView name = new TextView(activity);
				ViewUtils.applyBaseStyle(name);
				name.setTextColor(Color.parseColor("#002880"));
				name.setText(a.optString("name", a.optString("url", "")));
				int pad = ViewUtils.dpToPx(4f, activity);
				name.setPadding(pad, pad, pad, pad);
				attachmentsLayout.addView(name);
			}
			if (attachmentsScroller != null) {
				attachmentsScroller.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showSaved(JSONObject answer) {
		saving = false;
		String error = errorOf(answer);
		if (error.length() > 0) {
			Toast.makeText(activity, "Сообщение не сохранено: " + error, Toast.LENGTH_LONG).show();
			return;
		}
		savedSerId = answer.optInt("ser", savedSerId);
		savedNumId = answer.optInt("num", savedNumId);
		Logger.info("FMSG", String.format("saved %d:%d msg=%d:%d action=%d", elementType, elementId, savedSerId, savedNumId, actionType));
		ActionDispatcher.dispatch(ElementSync.MESSAGE_CHANGED, elementType, 0, ElementFactory.getElement(elementId, elementType));
		if (saveLabel != null) {
			saveLabel.setEnabled(false);
		}
		if (closeListener != null) {
			closeListener.onClose();
		}
	}
}
