package ru.talvovan.app_288000036641.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.HashSet;

import app.ui.AppLog;
import contacts.Element;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * What the user can do about another user: complain, and put the user on the black list or take
 * the user off it. The black list is kept in the "blacklist" preferences by user id.
 */
public class ContactActions {

	/** Block states: not blocked, blocked, a change on its way to the server. */
	public static final int NOT_BLOCKED = 0;
	public static final int BLOCKED = 1;
	public static final int CHANGING = 2;

	private static final HashSet<Integer> changing = new HashSet<Integer>();

	/**
	 * Complains about the element: POST /users/complain with its type, id and where the user
	 * complained from. With showToast the outcome is shown; onDone runs after a success.
	 */
	public static void complain(final BaseActivity activity, Element element, final boolean showToast, final Runnable onDone, String source) {
		if (element == null) {
			return;
		}
		ElementRequests.send("/users/complain", ElementRequests.params("type", element.getType(), "id", element.getId(), "source", source),
				new ElementRequests.Result() {
					@Override
					public void onResult(JSONObject answer, String error) {
						if (showToast && activity != null && !activity.isFinishing()) {
							Toast.makeText(activity, answer != null ? "Жалоба отправлена" : "Жалоба не отправлена: " + error, Toast.LENGTH_LONG).show();
						}
						if (answer != null && onDone != null) {
							onDone.run();
						}
					}
				});
	}

	/** The user's block state: NOT_BLOCKED, BLOCKED or CHANGING. */
	public static int getBlockState(int userId) {
		synchronized (changing) {
			if (changing.contains(userId)) {
				return CHANGING;
			}
		}
		return isBlocked(userId) ? BLOCKED : NOT_BLOCKED;
	}

	/** True when the user is on the black list. */
	public static boolean isBlocked(int userId) {
		return prefs().getBoolean(String.valueOf(userId), false);
	}

	/** Puts the user on the black list or takes the user off it: POST /blacklist/set with user_id and block (1 or 0). */
	public static void setBlocked(final int userId, final boolean block) {
		synchronized (changing) {
			if (!changing.add(userId)) {
				return;
			}
		}
		ElementRequests.send("/blacklist/set", ElementRequests.params("user_id", userId, "block", block ? 1 : 0), new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				synchronized (changing) {
					changing.remove(userId);
				}
				if (answer == null) {
					AppLog.warn("BLACKLIST", String.format("user %d not changed: %s", userId, error));
				} else if (block) {
					prefs().edit().putBoolean(String.valueOf(userId), true).apply();
				} else {
					prefs().edit().remove(String.valueOf(userId)).apply();
				}
			}
		});
	}

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences("blacklist", Context.MODE_PRIVATE);
	}
}
