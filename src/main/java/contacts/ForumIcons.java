package contacts;

import android.graphics.drawable.Drawable;

import app.ui.ResourceUtils;

/** Pictures of channels, services and other elements that aren't users. */
public class ForumIcons {

	/** The element's picture; with marker, one with unread messages gets the new-messages mark. */
	public static Drawable getIcon(Element element, boolean marker) {
		if (element == null) {
			return null;
		}
		Drawable icon = Element.getIcon(element);
		return marker && hasUnread(element) ? AvatarFactory.withBadge(icon, "vmg_new_messages") : icon;
	}

	/**
	 * The state of a channel beside its row: the new-messages mark while messages are unread,
	 * else an empty picture of the same size; large draws it half as big again.
	 */
	public static Drawable getStatusIcon(Element element, boolean large) {
		String name = element != null && hasUnread(element) ? "vmg_new_messages" : "";
		return ResourceUtils.loadDrawable(String.format("@drawable;vmg_empty%s;%s", large ? "_scale=1.5f" : "", name));
	}

	private static boolean hasUnread(Element element) {
		return element.countByKind(Element.COUNTER_MESSAGES) > 0;
	}
}
