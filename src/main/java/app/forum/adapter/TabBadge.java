package app.forum.adapter;

import android.view.View;
import android.widget.TextView;

import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * A count badge (on a tab or a list bar) that blinks while there is something unread. The same
 * object is kept across updates, so AnimationManager sees one target; the views in it are
 * refreshed on each update.
 */
public class TabBadge {

	/** The badge's frame on a tab; it blinks. */
	public View layout;

	/** The badge's frame on a list bar; it blinks when there is no layout. */
	public View container;

	/** The count shown in the badge. */
	public TextView countText;

	/** Names the badge in logs. */
	public String tag;

	/** The element whose count the badge shows, when it belongs to one. */
	public Element element;

	/** The screen the badge is on. */
	public BaseActivity activity;

	/** The view that blinks: the layout, else the container. */
	public View getFrame() {
		return layout != null ? layout : container;
	}
}
