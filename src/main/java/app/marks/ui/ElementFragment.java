package app.marks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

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
import store.ApplicationStore;
import store.FeedMarkRepository;

import ru.talvovan.app_288000036641.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000036641.OneForumMessageActivity;

/**
 * The channel (feed) of an element: its messages, newest last, with a button to write a new
 * one (and, in a channel, one to publish material); a message's menu answers it or, for the
 * user's own, changes it (OneForumMessageActivity), or shows its change history.
 * Opened on a message (forum_msg_ser_id, forum_msg_num_id) the list scrolls to it; opened on a
 * thread (forum_msg_root_ser_id, forum_msg_root_num_id) it shows the thread until back leaves
 * it. The messages come from GET /forum/messages with element_type, element_id, root_ser,
 * root_num and search, answered {"messages": [message, ...]} (a message as ForumMessage reads
 * it, with "ser" for its chat). The first interaction of the user with a channel that has unread
 * messages marks them read.
 */
public class ElementFragment extends BaseFragment {

	private int elementType = -1;
	private int elementId = -1;
	private int forumSerId = -1;
	private int forumNumId = -1;
	private int rootSerId = -1;
	private int rootNumId = -1;
	private String searchText = "";

	private final ArrayList<ForumMessage> messages = new ArrayList<>();
	private MessageListAdapter adapter;
	private ListView listView;
	private TextView emptyText;
	private boolean loading = false;
	private boolean active = false;
	private boolean readMarked = false;
	private int loadSeq = 0;

	public static ElementFragment newInstance(MessageTabs.TabParams params) {
		Bundle args = new Bundle();
		if (params != null) {
			args.putString("bundle_param_element", params.key);
			args.putInt("forum_msg_ser_id", params.forumSerId);
			args.putInt("forum_msg_num_id", params.forumNumId);
			args.putInt("forum_msg_root_ser_id", params.forumRootSerId);
			args.putInt("forum_msg_root_num_id", params.forumRootNumId);
			args.putString("forums_start_search_string", params.forumSearch);
			args.putBoolean("scroll_to_msg_from_corresponding_mark", params.scrollFromMark);
		}
		ElementFragment f = new ElementFragment();
		f.setArguments(args);
		return f;
	}

	/** Reads the element and the position to show from a bundle of the screen's keys. */
	private void readState(Bundle b) {
		if (b == null) {
			return;
		}
		Logger.MessageKey key = Element.parseKey(BundleUtils.getString(b, "bundle_param_element", ""));
		if (key != null && Element.isValidKey(key)) {
			elementType = key.first;
			elementId = key.second;
		}
		forumSerId = BundleUtils.getInt(b, "forum_msg_ser_id", forumSerId);
		forumNumId = BundleUtils.getInt(b, "forum_msg_num_id", forumNumId);
		rootSerId = BundleUtils.getInt(b, "forum_msg_root_ser_id", rootSerId);
		rootNumId = BundleUtils.getInt(b, "forum_msg_root_num_id", rootNumId);
		searchText = BundleUtils.getString(b, "forums_start_search_string", searchText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getRootView() != null) {
			invalidateView();
			return getRootView();
		}
		readState(resolveArguments(savedInstanceState));
		BaseActivity activity = getMainActivity();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView write = new TextView(activity);
		ViewUtils.applyBaseStyle(write);
		int pad = ViewUtils.dpToPx(10f, activity);
		write.setPadding(pad, pad, pad, pad);
		write.setGravity(Gravity.CENTER);
		write.setText("Написать сообщение");
		write.setOnClickListener(v -> triggerAction());
		root.addView(write, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (elementType != 2) {
			// a channel (not a user's feed) also takes news, press releases and articles
			TextView publish = new TextView(activity);
			ViewUtils.applyBaseStyle(publish);
			publish.setPadding(pad, 0, pad, pad);
			publish.setGravity(Gravity.CENTER);
			publish.setText("Опубликовать материал");
			publish.setOnClickListener(v -> openMaterialEditor());
			root.addView(publish, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		emptyText = new TextView(activity);
		ViewUtils.applyBaseStyle(emptyText);
		emptyText.setPadding(pad, pad, pad, pad);
		emptyText.setGravity(Gravity.CENTER);
		root.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView = new ListView(activity);
		listView.setDivider(null);
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		adapter = new MessageListAdapter(activity, listView, messages, new Logger.MessageKey.MessageKeySet(), null,
				v -> showMessageMenu(v), () -> load(), elementId, null, null, null, null);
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

	/** Loads the channel's messages (the thread's, inside a thread). */
	private void load() {
		if (loading || elementId < 0) {
			return;
		}
		loading = true;
		final int seq = ++loadSeq;
		showEmpty("Загрузка...");
		ElementRequests.get("/forum/messages", ElementRequests.params("element_type", elementType, "element_id", elementId,
				"root_ser", rootSerId, "root_num", rootNumId, "search", searchText), (answer, error) -> {
					if (seq == loadSeq) {
						show(answer);
					}
				});
	}

	private void show(JSONObject answer) {
		loading = false;
		if (listView == null) {
			return;
		}
		if (answer == null || answer.optString("error", "").length() > 0) {
			showEmpty("Канал недоступен");
			return;
		}
		messages.clear();
		JSONArray list = answer.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject m = list.optJSONObject(i);
			if (m != null) {
				messages.add(new ForumMessage(m.optInt("ser", elementId), m));
			}
		}
		adapter.notifyDataSetChanged();
		showEmpty(messages.isEmpty() ? "Сообщений пока нет" : null);
		int at = indexOf(forumSerId, forumNumId);
		listView.setSelection(at >= 0 ? at : Math.max(0, messages.size() - 1));
	}

	private void showEmpty(String text) {
		if (emptyText != null) {
			emptyText.setText(text != null ? text : "");
			emptyText.setVisibility(text != null ? View.VISIBLE : View.GONE);
		}
	}

	private int indexOf(int ser, int num) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).chatId == ser && messages.get(i).msgId == num) {
				return i;
			}
		}
		return -1;
	}

	/** A message's menu: answer it, or change it when it is the user's own. */
	private void showMessageMenu(View v) {
		if (!(v.getTag() instanceof ForumMessage)) {
			return;
		}
		final ForumMessage m = (ForumMessage) v.getTag();
		PopupMenu menu = new PopupMenu(getMainActivity(), v);
		menu.getMenu().add(0, 2, 0, "Ответить");
		if (m.outgoing) {
			menu.getMenu().add(0, 1, 1, "Изменить");
		}
		menu.getMenu().add(0, 3, 2, "История изменений");
		menu.setOnMenuItemClickListener(item -> {
			if (item.getItemId() == 3) {
				openHistory(m.chatId, m.msgId);
			} else {
				openEditor(item.getItemId(), m.chatId, m.msgId);
			}
			return true;
		});
		menu.show();
	}

	/** Opens the message editor: 0 a new message, 1 a change of (ser, num), 2 an answer to it. */
	private void openEditor(int action, int ser, int num) {
		BaseActivity activity = getMainActivity();
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		Intent intent = new Intent(activity, OneForumMessageActivity.class);
		BundleUtils.putInt(intent, "forum_action_type", action);
		BundleUtils.putString(intent, "bundle_param_element", Element.buildKey(elementType, elementId));
		BundleUtils.putInt(intent, "forum_msg_ser_id", ser);
		BundleUtils.putInt(intent, "forum_msg_num_id", num);
		BaseActivity.startActivityLogged(activity, intent, String.format("ef:message %d %d:%d", action, elementType, elementId));
	}

	/** Opens the change history of the message (ser, num). */
	private void openHistory(int ser, int num) {
		BaseActivity activity = getMainActivity();
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		Intent intent = new Intent(activity, ForumOneMsgChangesActivity.class);
		BundleUtils.putString(intent, "bundle_param_element", Element.buildKey(elementType, elementId));
		BundleUtils.putInt(intent, "forum_msg_ser_id", ser);
		BundleUtils.putInt(intent, "forum_msg_num_id", num);
		BaseActivity.startActivityLogged(activity, intent, String.format("ef:history %d:%d msg=%d:%d", elementType, elementId, ser, num));
	}

	/** Opens the form that publishes material in this channel. */
	private void openMaterialEditor() {
		BaseActivity activity = getMainActivity();
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		Intent intent = new Intent(activity, AddTalvovanMaterialActivity.class);
		BundleUtils.putInt(intent, "ELEMENT_TO_POST_CAT_ID", elementType);
		BundleUtils.putInt(intent, "ELEMENT_TO_POST_EL_ID", elementId);
		BaseActivity.startActivityLogged(activity, intent, String.format("ef:material %d:%d", elementType, elementId));
	}

	/** Action 1 writes a new message. */
	public void triggerAction() {
		openEditor(0, -1, -1);
	}

	/** Back leaves the thread shown; without one the screen closes. */
	public void handleBack() {
		if (rootSerId >= 0 || rootNumId >= 0) {
			rootSerId = -1;
			rootNumId = -1;
			loading = false;
			load();
			return;
		}
		BaseActivity activity = getMainActivity();
		if (activity != null) {
			activity.closeActivity();
		}
	}

	/** The user did something on the screen: the channel's unread messages are marked read, once. */
	public void notifyUserInteraction(String reason) {
		Element element = getCurrentElement();
		if (!active || readMarked || element == null || ApplicationStore.getUnreadCount(element, true) <= 0) {
			return;
		}
		readMarked = true;
		Logger.debug("EF", "read on " + reason);
		FeedMarkRepository.markAllRead(element);
	}

	@Override
	public void onActiveChanged(boolean active) {
		this.active = active;
	}

	/** The image list of a message of this list (MessageListAdapter.getImageUrls), or null. */
	public String getImageUrls(Logger.MessageKey key) {
		return adapter != null ? adapter.getImageUrls(key) : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		active = true;
		load();
	}

	/** A new state from the screen (another message or thread to show). */
	@Override
	protected void onRestoreState(Bundle pendingState) {
		super.onRestoreState(pendingState);
		if (pendingState != null) {
			readState(pendingState);
			loading = false;
			load();
		}
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(elementType, elementId));
		BundleUtils.putInt(outState, "forum_msg_ser_id", getForumSerId());
		BundleUtils.putInt(outState, "forum_msg_num_id", getForumNumId());
		BundleUtils.putInt(outState, "forum_msg_root_ser_id", rootSerId);
		BundleUtils.putInt(outState, "forum_msg_root_num_id", rootNumId);
		BundleUtils.putString(outState, "forums_start_search_string", searchText);
	}

	public Element getCurrentElement() {
		return elementId >= 0 ? ElementFactory.getElement(elementId, elementType) : null;
	}

	/** The name of the element with this key ("type:id" as a pair). */
	public String getTitleFor(Logger.MessageKey elementKey) {
		if (elementKey == null || !Element.isValidKey(elementKey)) {
			return null;
		}
		Element e = ElementFactory.findElement(elementKey.second, elementKey.first);
		return e != null ? e.getName() : null;
	}

	public int getElementType() {
		return elementType;
	}

	/** The id of the element whose channel this is. */
	public int getOwnerId() {
		return elementId;
	}

	/** The key of the message at the top of the list (or the one the channel was opened on). */
	public int getForumSerId() {
		ForumMessage top = topMessage();
		return top != null ? top.chatId : forumSerId;
	}

	public int getForumNumId() {
		ForumMessage top = topMessage();
		return top != null ? top.msgId : forumNumId;
	}

	public int getRootSerId() {
		return rootSerId;
	}

	public int getRootNumId() {
		return rootNumId;
	}

	private ForumMessage topMessage() {
		if (listView == null || messages.isEmpty()) {
			return null;
		}
		int first = listView.getFirstVisiblePosition();
		return first >= 0 && first < messages.size() ? messages.get(first) : null;
	}

	@Override
	public String getScreenName() {
		return screenName(elementType, elementId);
	}

	/** The screen name of an element's feed, "type:id=feed". */
	public static String screenName(int elementType, int elementId) {
		return String.format("%d:%d=feed", elementType, elementId);
	}

	@Override
	public String getLogName() {
		return String.format("ElementFragment>element=%d:%d", elementType, elementId);
	}
}
