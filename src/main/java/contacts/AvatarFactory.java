package contacts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.ui.ResourceUtils;

/** Pictures of users and channels for list rows, with their state markers. */
public class AvatarFactory {

	/** The user's picture; with marker, a live user gets the live mark in the top right corner. */
	public static Drawable createAvatar(BaseContact contact, boolean marker) {
		if (contact == null) {
			return null;
		}
		Drawable avatar = Element.getIcon(contact);
		return marker && contact.isLive() ? withBadge(avatar, "vmg_live") : avatar;
	}

	/** The picture of a feed item's channel or service. */
	public static Drawable getAvatar(ForumItem item) {
		if (item == null) {
			return null;
		}
		return Element.getIcon(ElementFactory.getElement(item.getForumId(), item.getElementId()));
	}

	/** The picture with a named badge over its top right quarter. */
	static Drawable withBadge(Drawable picture, String badgeName) {
		if (picture == null) {
			return null;
		}
		Bitmap base = ResourceUtils.toBitmap(picture, "", false);
		Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		int w = result.getWidth();
		int h = result.getHeight();
		Drawable badge = ResourceUtils.loadDrawable("@drawable;" + badgeName);
		badge.setBounds(w / 2, 0, w, h / 2);
		badge.draw(new Canvas(result));
		return new BitmapDrawable(ResourceUtils.getResources(), result);
	}
}
