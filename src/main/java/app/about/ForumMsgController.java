package app.about;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.BaseActivity;
import util.StringUtils;
import logging.ElementSync;

/**
 * The change history of one message of a channel's feed (the message ser:num of the element):
 * each version with its date, its author and its text, newest first, read from the server:
 * GET /forum/message/history?element_type=T&element_id=N&ser=S&num=M gives
 * {"title": "...", "changes": [{"date": epoch seconds, "author": "...", "text": "..."}]}.
 */
public class ForumMsgController {

	/** One version of the message. */
	private static class Change {
		final int date;
		final String author;
		final String text;

		Change(JSONObject json) {
			date = json.optInt("date", 0);
			author = json.optString("author", "");
			text = json.optString("text", "");
		}
	}

	private final BaseActivity activity;
	private final int elementId;
	private final int elementType;
	private final int msgSerId;
	private final int msgNumId;
	private final int pendingId;

	private final ArrayList<Change> changes = new ArrayList<Change>();
	private ArrayAdapter<Change> adapter;
	private ListView listView;
	private String messageTitle = "";
	private boolean loading = false;

	/**
	 * The element (id and type) and the message (ser, num); pendingId is a message not yet on the
	 * server (-1 for none), which has no history.
	 */
	public ForumMsgController(BaseActivity activity, int elementId, int elementType, int msgSerId, int msgNumId, int pendingId) {
		this.activity = activity;
		this.elementId = elementId;
		this.elementType = elementType;
		this.msgSerId = msgSerId;
		this.msgNumId = msgNumId;
		this.pendingId = pendingId;
	}

	/** The screen's title: the history and, once loaded, the message's title. */
	public String getTitle() {
		return messageTitle.length() > 0 ? "История изменений: " + messageTitle : "История изменений";
	}

	/** Takes the list and starts loading the history. */
	public void bindView(ListView listView) {
		this.listView = listView;
		adapter = new ArrayAdapter<Change>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, changes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Change change = getItem(position);
				TextView head = (TextView) row.findViewById(android.R.id.text1);
				TextView text = (TextView) row.findViewById(android.R.id.text2);
				ViewUtils.applyCaptionFont(head, activity);
				ViewUtils.applyFont(text, activity);
				head.setText(StringUtils.formatDateTime(change.date, true, false) + (change.author.length() > 0 ? ", " + change.author : ""));
				text.setText(change.text.length() > 0 ? change.text : "<без текста>");
				return row;
			}
		};
		listView.setAdapter(adapter);
		load();
	}

	/** A change of the element (message 3) reloads the history. */
	public boolean handleMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED && msg.obj != null && elementId >= 0 && Element.isSame(msg.obj, ElementFactory.getElement(elementId, elementType))) {
			load();
		}
		return false;
	}

	private void load() {
		if (loading || msgSerId < 0 || msgNumId < 0) {
			Logger.info("FMSGCH", String.format("no history for %d:%d msg=%d:%d pending=%d", elementType, elementId, msgSerId, msgNumId, pendingId));
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = ElementRequests.request("GET", "/forum/message/history", ElementRequests.params("element_type", elementType,
							"element_id", elementId, "ser", msgSerId, "num", msgNumId));
				} catch (Exception e) {
					Logger.error("FMSGCH", "history not loaded", e);
				}
				final JSONObject result = answer;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						show(result);
					}
				});
			}
		}, "forum-msg-history").start();
	}

	private void show(JSONObject answer) {
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		if (answer == null || answer.optString("error", "").length() > 0) {
			android.widget.Toast.makeText(activity, "Не удалось получить историю изменений"
					+ (answer != null ? ": " + answer.optString("error") : ""), android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		messageTitle = answer.optString("title", "");
		changes.clear();
		JSONArray list = answer.optJSONArray("changes");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null) {
				changes.add(new Change(item));
			}
		}
		adapter.notifyDataSetChanged();
		activity.invalidateActionBar();
		listView.requestLayout();
	}
}
