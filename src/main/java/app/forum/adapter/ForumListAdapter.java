/*
 * An adapter for a plain list of forums that recycles rows through a ViewHolder stored as the
 * row's tag. Each bind unwraps an ItemWrapper and then reads the title, unread count, id, type and
 * icons either from an Element or from a ForumItem. It writes them to the row, where every view is
 * null-checked because the layout may lack any of them. The "id;type" tag goes on the icon, the
 * row body and the menu, so their listeners can tell which forum was tapped.
 */
package app.forum.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.about.FontSettings;
import app.ui.ViewUtils;
import contacts.AvatarFactory;
import contacts.Element;
import contacts.ForumIcons;
import contacts.ForumItem;
import logging.ElementSync;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import store.ApplicationStore;

/**
 * The channel list: one row per forum with its icon, title and count of unread messages. Rows
 * are Elements or ForumItems, bare or wrapped in an ItemWrapper. The row and its menu button
 * carry "id;type" as tag for their click listeners.
 */
public class ForumListAdapter extends BaseAdapter {

	/** A list entry: the forum (an Element or a ForumItem) and an optional extra value. */
	public static class ItemWrapper {
		/**
		 * Only data is read by this adapter; extra is carried along for the caller.
		 */
		public Object data;
		public Object extra;

		public ItemWrapper(Object data, Object extra) {
			this.data = data;
			this.extra = extra;
		}
	}

	private static final class ViewHolder {
		ImageView iconImage;
		ImageView statusImage;
		ImageView alarmImage;
		TextView nameText;
		TextView descriptionText;
		LinearLayout mainLayout;
		RelativeLayout menuLayout;
		ImageView menuImage;
	}

	private final BaseActivity activity;
	/** The owner's list, read as it stands. */
	private final ArrayList<Object> items;
	private final View.OnClickListener itemClickListener;
	private final View.OnClickListener menuClickListener;
	private final View.OnClickListener iconClickListener;

	public ForumListAdapter(BaseActivity activity, ArrayList<Object> items, View.OnClickListener itemClickListener,
			View.OnClickListener menuClickListener, View.OnClickListener iconClickListener) {
		this.activity = activity;
		this.items = items;
		this.itemClickListener = itemClickListener;
		this.menuClickListener = menuClickListener;
		this.iconClickListener = iconClickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever items is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A recycled view is taken to carry the ViewHolder set below, which holds as long as this
		// adapter is the only source of its views.
		if (convertView == null) {
			view = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);
			holder = new ViewHolder();
			holder.iconImage = view.findViewById(R.id.serviceItemIconImage);
			holder.statusImage = view.findViewById(R.id.serviceItemStatusImage);
			holder.alarmImage = view.findViewById(R.id.serviceItemAlarmAnimationImg);
			holder.nameText = view.findViewById(R.id.serviceItemNameText);
			holder.descriptionText = view.findViewById(R.id.serviceItemDescriptionText);
			holder.mainLayout = view.findViewById(R.id.serviceItemMainLayout);
			holder.menuLayout = view.findViewById(R.id.serviceItemMenuLayout);
			holder.menuImage = view.findViewById(R.id.serviceItemMenuImage);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		Object data = items.get(position);
		// Only one level of wrapping is removed.
		if (data instanceof ItemWrapper) {
			data = ((ItemWrapper) data).data;
		}

		// Data of neither type is shown with an empty title, no icon and the tag "-1;-1".
		String title = "";
		int unread = 0;
		int id = -1;
		int type = -1;
		Drawable icon = null;
		Drawable status = null;
		if (data instanceof Element) {
			Element forum = (Element) data;
			// a forum known only by its key (a child of the user) is loaded; its row shows it after
			ElementSync.touch(forum);
			title = forum.getName();
			unread = ApplicationStore.getUnreadCount(forum);
			id = forum.getId();
			type = forum.getType();
			icon = Element.getIcon(forum);
			status = ForumIcons.getStatusIcon(forum, false);
		} else if (data instanceof ForumItem) {
			ForumItem forum = (ForumItem) data;
			title = forum.getTitle();
			unread = forum.getUnreadCount();
			id = forum.getForumId();
			// For a ForumItem, the type part of the tag comes from getElementId.
			type = forum.getElementId();
			icon = AvatarFactory.getAvatar(forum);
		}
		// For example, id 15 with type 3 gives "15;3".
		String tag = String.format("%d;%d", id, type);

		if (holder.iconImage != null) {
			holder.iconImage.setImageDrawable(icon);
			// A missing icon keeps its space (INVISIBLE) so that titles stay aligned, while a
			// missing status icon takes none (GONE).
			holder.iconImage.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
			holder.iconImage.setTag(tag);
			holder.iconImage.setOnClickListener(iconClickListener);
		}
		if (holder.statusImage != null) {
			holder.statusImage.setImageDrawable(status);
			holder.statusImage.setVisibility(status != null ? View.VISIBLE : View.GONE);
		}
		if (holder.alarmImage != null) {
			// The alarm image is hidden on every bind, including rows that are reused.
			holder.alarmImage.setVisibility(View.GONE);
		}
		if (holder.nameText != null) {
			ViewUtils.applyFont(holder.nameText, activity);
			ViewUtils.setTextSize(holder.nameText, FontSettings.getPrimaryTextSize());
			holder.nameText.setSingleLine(true);
			holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
			holder.nameText.setTextColor(Color.BLACK);
			// Unread messages make the title bold, and a row with none is set back to normal.
			holder.nameText.setTypeface(Typeface.create(holder.nameText.getTypeface(), unread > 0 ? Typeface.BOLD : Typeface.NORMAL));
			holder.nameText.setText(title != null ? title : "");
		}
		if (holder.descriptionText != null) {
			// For example, 4 unread gives "Новых сообщений: 4" ("New messages: 4"); 0 gives an
			// empty text, and the line is hidden.
			String desc = unread > 0 ? "Новых сообщений: " + unread : "";
			ViewUtils.applyFont(holder.descriptionText, activity);
			ViewUtils.setTextSize(holder.descriptionText, FontSettings.getSecondaryTextSize());
			holder.descriptionText.setSingleLine(true);
			holder.descriptionText.setTextColor(Color.parseColor("#4A6FA5"));
			holder.descriptionText.setText(desc);
			holder.descriptionText.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.mainLayout != null) {
			holder.mainLayout.setTag(tag);
			holder.mainLayout.setOnClickListener(itemClickListener);
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		if (holder.menuLayout != null) {
			// The menu is made visible again on each bind, whatever state the reused row was left
			// in.
			holder.menuLayout.setVisibility(View.VISIBLE);
			holder.menuLayout.setTag(tag);
			holder.menuLayout.setOnClickListener(menuClickListener);
		}
		if (holder.menuImage != null) {
			holder.menuImage.setTag(tag);
			holder.menuImage.setOnClickListener(menuClickListener);
		}
		return view;
	}
}
