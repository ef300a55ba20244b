package app.marks.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.about.DateFormatter;
import app.about.MarksListController;
import app.forum.adapter.ForumMessage;
import app.forum.adapter.MessageListAdapter;
import app.forum.adapter.MessageTabs;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import logging.ElementSync;
import core.AppInfo;
import core.DbContract.MarksTable;
import database.ReminderQueries;
import favorites.FavoriteStore;

import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The messages with a user: the conversation, newest last, and a field to write. A message's
 * menu (MarkMenuClickListener) leads to its mark when it is kept in the favourites: open it,
 * set its flag or its reminder; it also moves the message up or down the list and puts it into
 * the favourites or takes it out. Opened on a message ("msg_to_scroll_to_on_start") the list scrolls to it;
 * with "messages_start_search_string" only the messages holding the text are listed. The
 * messages come from GET /messages with user and search, answered {"messages": [message, ...]};
 * a message is sent with POST /messages/send with user and text, answered
 * {"message": message} (a message as ForumMessage reads it).
 */
public class MessagesFragment extends BaseFragment {

	/** The user the messages are with. */
	public int userId = -1;
	/** The messages shown, in order. */
	public final List<ForumMessage> messages = new ArrayList<>();

	private String searchText = "";
	private int scrollSerId = -1;
	private int scrollNumId = -1;
	private MessageListAdapter adapter;
	private ListView listView;
	private TextView emptyText;
	private EditText input;
	private boolean loading = false;

	public static MessagesFragment newInstance(MessageTabs.TabParams params) {
		Bundle args = new Bundle();
		if (params != null) {
			args.putString("bundle_param_element", params.key);
			args.putString("messages_start_search_string", params.searchText);
			args.putBoolean("need_to_scroll_type_msg", params.scrollOnStart);
			if (params.scrollSerId >= 0 || params.scrollNumId >= 0) {
				args.putString("msg_to_scroll_to_on_start", Element.buildKey(params.scrollSerId, params.scrollNumId));
			}
			args.putBoolean("scroll_to_msg_from_mark", params.scrollFromMark);
			args.putBoolean("bundle_param_from_push", params.fromPush);
		}
		MessagesFragment f = new MessagesFragment();
		f.setArguments(args);
		return f;
	}

	private void readState(Bundle b) {
		if (b == null) {
			return;
		}
		Logger.MessageKey key = Element.parseKey(BundleUtils.getString(b, "bundle_param_element", ""));
		if (key != null && key.first == 2 && key.second > 0) {
			userId = key.second;
		}
		searchText = BundleUtils.getString(b, "messages_start_search_string", searchText);
		Logger.MessageKey scroll = Element.parseKey(BundleUtils.getString(b, "msg_to_scroll_to_on_start", ""));
		if (scroll != null && (scroll.first > 0 || scroll.second > 0)) {
			scrollSerId = scroll.first;
			scrollNumId = scroll.second;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getRootView() != null) {
			invalidateView();
			return getRootView();
		}
		readState(resolveArguments(savedInstanceState));
		BaseActivity activity = getMainActivity();
		int pad = ViewUtils.dpToPx(8f, activity);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		emptyText = new TextView(activity);
		ViewUtils.applyBaseStyle(emptyText);
		emptyText.setPadding(pad, pad, pad, pad);
		emptyText.setGravity(Gravity.CENTER);
		root.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView = new ListView(activity);
		listView.setDivider(null);
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		input = new EditText(activity);
		ViewUtils.applyBaseStyle(input);
		input.setHint("Сообщение");
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		TextView send = new TextView(activity);
		ViewUtils.applyBaseStyle(send);
		send.setPadding(pad, pad, pad, pad);
		send.setText("Отправить");
		send.setOnClickListener(v -> send());
		bar.addView(send);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final MarkMenuClickListener markMenu = new MarkMenuClickListener(this, activity);
		// The list tags a message's menu button with the message; the mark menu reads the
		// message's reference.
		View.OnClickListener menuListener = v -> {
			Object tag = v.getTag();
			if (tag instanceof ForumMessage) {
				ForumMessage m = (ForumMessage) tag;
				v.setTag(new Logger.MessageRef(m.chatId, m.msgId, m.date));
				markMenu.onClick(v);
				v.setTag(m);
			}
		};
		// The star of a message opens its menu; the flag of a favourite's mark copy sets its colour.
		View.OnClickListener flagListener = v -> {
			ForumMessage m = (ForumMessage) v.getTag();
			showFlagMenu(v, FavoriteStore.find(new FavoriteStore.MarkLinkInfo(m.chatId, m.msgId, FavoriteStore.LIST_USER_MESSAGES)));
		};
		adapter = new MessageListAdapter(activity, listView, messages, new Logger.MessageKey.MessageKeySet(), null, menuListener,
				() -> load(), userId, null, menuListener, flagListener, null);
		listView.setAdapter(adapter);
		setRootView(root);
		load();
		return root;
	}

	/** A user a message names was loaded: its rows show the name. */
	@Override
	public boolean handleMessage(Message message) {
		if (message.what == ElementSync.MESSAGE_CHANGED && adapter != null) {
			adapter.onElementChanged(message.obj);
		}
		return super.handleMessage(message);
	}

	private void load() {
		if (loading || userId <= 0) {
			return;
		}
		loading = true;
		ElementRequests.get("/messages", ElementRequests.params("user", userId, "search", searchText), (answer, error) -> show(answer));
	}

	private void show(JSONObject answer) {
		loading = false;
		if (listView == null) {
			return;
		}
		if (answer == null || answer.optString("error", "").length() > 0) {
			showEmpty("Сообщения недоступны");
			return;
		}
		messages.clear();
		JSONArray list = answer.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject m = list.optJSONObject(i);
			if (m != null) {
				messages.add(new ForumMessage(userId, m));
			}
		}
		adapter.notifyDataSetChanged();
		showEmpty(messages.isEmpty() ? (searchText.length() > 0 ? "Ничего не найдено" : "Сообщений пока нет") : null);
		int at = indexOfMessage(scrollSerId, scrollNumId);
		listView.setSelection(at >= 0 ? at : Math.max(0, messages.size() - 1));
	}

	private void showEmpty(String text) {
		if (emptyText != null) {
			emptyText.setText(text != null ? text : "");
			emptyText.setVisibility(text != null ? View.VISIBLE : View.GONE);
		}
	}

	private void send() {
		final String text = input.getText().toString().trim();
		if (text.length() == 0 || userId <= 0) {
			return;
		}
		input.setText("");
		final ForumMessage pending = new ForumMessage(userId, -1);
		pending.text = text;
		pending.outgoing = true;
		pending.date = (int) (System.currentTimeMillis() / 1000L);
		messages.add(pending);
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
		ElementRequests.send("/messages/send", ElementRequests.params("user", userId, "text", text), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				int at = messages.indexOf(pending);
				JSONObject sent = answer != null ? answer.optJSONObject("message") : null;
				if (sent == null) {
					Toast.makeText(getMainActivity(), "Сообщение не отправлено: " + error, Toast.LENGTH_LONG).show();
					if (at >= 0) {
						messages.remove(at);
					}
					input.setText(text);
				} else {
					ForumMessage m = new ForumMessage(userId, sent);
					if (at >= 0) {
						messages.set(at, m);
					} else if (indexOfMessage(m.chatId, m.msgId) < 0) {
						messages.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** The place of the message (chat, message id) in the list, -1 when it is not there. */
	public int indexOfMessage(int ownerId, int messageId) {
		for (int i = 0; i < messages.size(); i++) {
			ForumMessage m = messages.get(i);
			if (m.chatId == ownerId && m.msgId == messageId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the message one place up or down the list (toEnd: to the top or the bottom), and
	 * with it the messages whose keys ("chat:message") are in together.
	 */
	public void moveMessage(List<String> together, Logger.MessageRef ref, boolean up, boolean toEnd) {
		ArrayList<ForumMessage> moving = new ArrayList<>();
		int at = indexOfMessage(ref.ownerId, ref.messageId);
		if (at < 0) {
			return;
		}
		moving.add(messages.get(at));
		if (together != null) {
			for (String key : together) {
				Logger.MessageKey k = Element.parseKey(key);
				int i = k != null ? indexOfMessage(k.first, k.second) : -1;
				if (i >= 0 && !moving.contains(messages.get(i))) {
					moving.add(messages.get(i));
				}
			}
		}
		int target = toEnd ? (up ? 0 : messages.size() - moving.size()) : Math.max(0, Math.min(messages.size() - moving.size(), at + (up ? -1 : 1)));
		messages.removeAll(moving);
		messages.addAll(Math.min(target, messages.size()), moving);
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.indexOf(moving.get(0)));
	}

	/** Puts the message into the favourites with its mark copy, as the menu's removal takes it out. */
	public void addFavorite(Logger.MessageRef ref) {
		int at = indexOfMessage(ref.ownerId, ref.messageId);
		FavoriteStore.createMark(ElementFactory.getElement(userId, 2), at >= 0 ? messages.get(at).text : "", 0, 0, null, null, true,
				new Logger.MessageKey(ref.ownerId, ref.messageId), null, FavoriteStore.LIST_USER_MESSAGES);
		adapter.notifyDataSetChanged();
	}

	/** The live mark with this key, or null. */
	public static SearchMark findMark(Logger.MessageKey key) {
		if (key == null) {
			return null;
		}
		Cursor c = AppInfo.query("SELECT " + ReminderQueries.MarkQuery.LIST_COLUMNS + " FROM " + MarksTable.NAME + " WHERE "
				+ MarksTable.MRK_SER + " = ? AND " + MarksTable.MRK_NUM + " = ? AND " + MarksTable.MRK_STATE + " >= 0",
				String.valueOf(key.first), String.valueOf(key.second));
		try {
			return c.moveToFirst() ? MarksListController.toMark(c) : null;
		} finally {
			c.close();
		}
	}

	/** Opens the mark with this key in the mark editor. */
	public void openMark(Logger.MessageKey key) {
		SearchMark mark = findMark(key);
		if (mark == null) {
			Toast.makeText(getMainActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
			return;
		}
		MarksListController.openMarkEditor(getMainActivity(), this, mark);
	}

	/** The flag colours at the view; the one chosen is set on the message's mark. */
	public void showFlagMenu(View anchor, FavoriteStore.FavoriteInfo info) {
		final SearchMark mark = info != null ? findMark(info.key) : null;
		if (mark == null || anchor == null) {
			return;
		}
		PopupMenu menu = new PopupMenu(getMainActivity(), anchor);
		for (int i = 0; i < 6; i++) {
			menu.getMenu().add(0, FavoriteStore.flagAt(i), i, DateFormatter.flagName(FavoriteStore.flagAt(i)));
		}
		menu.setOnMenuItemClickListener(item -> {
			FavoriteStore.updateMark(mark.element, mark.incrementId, null, item.getItemId(), null);
			adapter.notifyDataSetChanged();
			return true;
		});
		menu.show();
	}

	/** Asks for a date and a time and sets them as the reminder of the message's mark. */
	public void showReminderDialog(FavoriteStore.FavoriteInfo info) {
		final SearchMark mark = info != null ? findMark(info.key) : null;
		final BaseActivity activity = getMainActivity();
		if (mark == null || !BaseActivity.isAlive(activity)) {
			return;
		}
		ViewUtils.pickDateTime(activity, mark.reminder, seconds -> {
			FavoriteStore.updateMark(mark.element, mark.incrementId, null, null, seconds);
			adapter.notifyDataSetChanged();
		});
	}

	/** The image list of a message of this list (MessageListAdapter.getImageUrls), or null. */
	public String getImageUrls(Logger.MessageKey key) {
		return adapter != null ? adapter.getImageUrls(key) : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	@Override
	protected void onRestoreState(Bundle pendingState) {
		super.onRestoreState(pendingState);
		if (pendingState != null) {
			readState(pendingState);
			load();
		}
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState != null) {
			BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(2, userId));
			BundleUtils.putString(outState, "messages_start_search_string", searchText);
		}
	}

	@Override
	public String getScreenName() {
		return String.format("2:%d=dialog", userId);
	}

	@Override
	public String getLogName() {
		return String.format("MessagesFragment>user=%d", userId);
	}
}
