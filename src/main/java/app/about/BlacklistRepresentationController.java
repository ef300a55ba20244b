package app.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import app.forum.adapter.BlacklistUserAdapter;
import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;
import ru.talvovan.app_288000036641.utils.ContactActions;
import logging.ElementSync;

/**
 * The black list screen: the users the user has blocked, each with a menu to unblock, and a row
 * that clears the whole list. The list is the "blacklist" preferences that ContactActions keeps
 * (user id to true); while the screen is shown it is read again from the server:
 * GET /blacklist/list gives {"users": [{"type": 2, "id": N, "name": "...", "avatar": "..."}]}.
 * Unblocking goes through ContactActions.setBlocked.
 */
public class BlacklistRepresentationController {

	private final BaseActivity activity;
	private final ArrayList<Element> users = new ArrayList<Element>();
	private BlacklistUserAdapter adapter;

	private LinearLayout mainLayout;
	private LinearLayout clearListLayout;
	private TextView clearListCaption;
	private ListView usersList;
	private LinearLayout noUsersLayout;
	private LinearLayout noUsersCaptionLayout;
	private TextView noUsersCaption;

	/** True while the list is being read from the server. */
	private boolean loading = false;

	public BlacklistRepresentationController(BaseActivity activity) {
		this.activity = activity;
	}

	/** Takes the screen's views and shows the list kept on the device. */
	public void init(LinearLayout mainLayout, LinearLayout clearListLayout, TextView clearListCaption, ListView usersList,
			LinearLayout noUsersLayout, LinearLayout noUsersCaptionLayout, TextView noUsersCaption) {
		this.mainLayout = mainLayout;
		this.clearListLayout = clearListLayout;
		this.clearListCaption = clearListCaption;
		this.usersList = usersList;
		this.noUsersLayout = noUsersLayout;
		this.noUsersCaptionLayout = noUsersCaptionLayout;
		this.noUsersCaption = noUsersCaption;

		ViewUtils.applyFont(clearListCaption, activity);
		ViewUtils.applyFont(noUsersCaption, activity);
		clearListCaption.setText("Очистить черный список");
		noUsersCaption.setText("Черный список пуст");
		View.OnClickListener clear = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClear();
			}
		};
		clearListLayout.setOnClickListener(clear);
		clearListCaption.setOnClickListener(clear);

		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() instanceof Element) {
					BaseActivity.openInfo(activity, (Element) v.getTag());
				}
			}
		};
		View.OnClickListener menu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() instanceof Element) {
					showUserMenu(v, (Element) v.getTag());
				}
			}
		};
		adapter = new BlacklistUserAdapter(activity, users, open, open, menu);
		usersList.setAdapter(adapter);
		showStored();
	}

	public void onStart() {
		showStored();
	}

	/** Reads the list from the server each time the screen comes up. */
	public void onResume() {
		load();
	}

	public void onPause() {
	}

	public void onStop() {
	}

	/** Element changes (message 3) of a listed user redraw the list. */
	public boolean handleMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED && msg.obj != null) {
			for (Element user : users) {
				if (Element.isSame(msg.obj, user)) {
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
		return false;
	}

	/** Shows the users the preferences hold. */
	private void showStored() {
		users.clear();
		for (String key : prefs().getAll().keySet()) {
			try {
				int id = Integer.parseInt(key);
				if (ContactActions.isBlocked(id)) {
					users.add(ElementFactory.getElement(id, 2));
				}
			} catch (NumberFormatException e) {
				Logger.warn("BLACKLIST", "not a user id: " + key);
			}
		}
		Collections.sort(users, Element.getNameComparator());
		refreshViews();
	}

	/** Reads the list from the server, stores it and shows it. */
	private void load() {
		if (loading) {
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray list = null;
				try {
					list = ElementRequests.request("GET", "/blacklist/list", null).optJSONArray("users");
				} catch (Exception e) {
					Logger.error("BLACKLIST", "list not loaded", e);
				}
				if (list != null) {
					SharedPreferences.Editor editor = prefs().edit().clear();
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.optJSONObject(i);
						Element user = ElementFactory.fromJson(item);
						if (user != null) {
							editor.putBoolean(String.valueOf(user.getId()), true);
						}
					}
					editor.commit();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (BaseActivity.isAlive(activity)) {
							showStored();
						}
					}
				});
			}
		}, "blacklist").start();
	}

	/** The list, or the empty-list caption when no one is blocked. */
	private void refreshViews() {
		if (usersList == null) {
			return;
		}
		boolean empty = users.isEmpty();
		usersList.setVisibility(empty ? View.GONE : View.VISIBLE);
		clearListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
		noUsersLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		noUsersCaptionLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		mainLayout.requestLayout();
	}

	private void showUserMenu(View anchor, final Element user) {
		PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenu().add("Убрать из черного списка");
		popup.getMenu().add("Информация");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if ("Информация".equals(String.valueOf(item.getTitle()))) {
					BaseActivity.openInfo(activity, user);
				} else {
					unblock(user);
					refreshViews();
				}
				return true;
			}
		});
		popup.show();
	}

	private void unblock(Element user) {
		ContactActions.setBlocked(user.getId(), false);
		users.remove(user);
	}

	private void confirmClear() {
		if (users.isEmpty()) {
			return;
		}
		BaseFragment dialog = new BaseFragment("Черный список", "Убрать всех пользователей из черного списка?", 2, -3);
		DialogActivity.presentDialog(activity, dialog, new BaseFragment.DialogResultListener() {
			@Override
			public void onResult(BaseFragment d, int result) {
				if (result != 2) {
					return;
				}
				for (Element user : new ArrayList<Element>(users)) {
					unblock(user);
				}
				refreshViews();
			}
		}, false);
	}

	private static SharedPreferences prefs() {
		return ru.talvovan.app_288000036641.ApplicationCustom.getAppContext().getSharedPreferences("blacklist", Context.MODE_PRIVATE);
	}
}
