package app.ui;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

import apps.ApplicationData;
import contacts.Element;
import contacts.ElementRequests;
import permissions.ApplicationPermissions;
import ru.talvovan.app_288000036641.BaseActivity;
import store.ApplicationStore;
import ui.ActionDispatcher;
import logging.ElementSync;

/**
 * Subscribing to channels and adding services: the request to the server, then the user's
 * subscriptions or services changed to match and a toast with the outcome.
 */
public class SubscriptionActions {

	/**
	 * Subscribes to the channel or drops the subscription: POST /subscriptions/set with its
	 * type, id and subscribe (1 or 0). onSuccess or onFailure runs after; with reload the lists
	 * of forums are rebuilt (message 96).
	 */
	public static void setSubscribed(final Element forum, final BaseActivity activity, final Runnable onSuccess, final boolean subscribe,
			final String title, final Runnable onFailure, final boolean reload) {
		if (forum == null) {
			return;
		}
		ElementRequests.send("/subscriptions/set", ElementRequests.params("type", forum.getType(), "id", forum.getId(), "subscribe", subscribe ? 1 : 0),
				new ElementRequests.Result() {
					@Override
					public void onResult(JSONObject answer, String error) {
						if (answer != null) {
							ApplicationPermissions.setSubscribed(forum, subscribe);
							toast(activity, title, subscribe ? "Подписка оформлена" : "Подписка отменена");
							if (reload) {
								ActionDispatcher.dispatch(ApplicationStore.MESSAGE_FORUMS);
							}
							if (onSuccess != null) {
								onSuccess.run();
							}
						} else {
							toast(activity, title, error);
							if (onFailure != null) {
								onFailure.run();
							}
						}
					}
				});
	}

	/** Adds the element's service to the user's services or removes it (see changeService). */
	public static void toggleService(Element service, BaseActivity activity, boolean enable, Runnable onDone, boolean reload) {
		changeService(service, activity, enable, "Сервисы", onDone, reload, true);
	}

	/**
	 * Adds or removes the element's service: POST /services/set with its type, id and enable
	 * (1 or 0), then the user's services changed to match. onDone runs after a success; with
	 * reload the screens are told (message 3); with showToast the outcome is shown under title.
	 */
	public static void changeService(final Element service, final BaseActivity activity, final boolean enable, final String title,
			final Runnable onDone, final boolean reload, final boolean showToast) {
		if (service == null) {
			return;
		}
		ElementRequests.send("/services/set", ElementRequests.params("type", service.getType(), "id", service.getId(), "enable", enable ? 1 : 0),
				new ElementRequests.Result() {
					@Override
					public void onResult(JSONObject answer, String error) {
						if (answer == null) {
							if (showToast) {
								toast(activity, title, error);
							}
							return;
						}
						if (enable) {
							ApplicationData.addApplication(service);
						} else {
							ApplicationData.removeApplication(service);
						}
						if (showToast) {
							toast(activity, title, enable ? "Сервис добавлен" : "Сервис удален");
						}
						if (reload) {
							ActionDispatcher.dispatch(ElementSync.MESSAGE_CHANGED, service.getType(), 0, service);
						}
						if (onDone != null) {
							onDone.run();
						}
					}
				});
	}

	/** Shows "title: text" while the activity is open. */
	static void toast(Activity activity, String title, String text) {
		if (activity == null || activity.isFinishing() || text == null || text.length() == 0) {
			return;
		}
		Toast.makeText(activity, title == null || title.length() == 0 ? text : title + ": " + text, Toast.LENGTH_LONG).show();
	}
}
