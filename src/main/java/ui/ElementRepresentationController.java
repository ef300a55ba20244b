package ui;

import app.ui.SubscriptionActions;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * Takes an element off the user's lists: removes its service on the server and from the user's
 * services.
 */
public class ElementRepresentationController {

	/**
	 * Removes the element's service. With reload the screens are told to rebuild their lists
	 * (message 3); with showToast the outcome is shown under title.
	 */
	public static void removeElement(Element element, BaseActivity activity, boolean reload, String title, boolean showToast) {
		SubscriptionActions.changeService(element, activity, false, title, null, reload, showToast);
	}
}
