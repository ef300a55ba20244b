/*
 * Turns each SearchItem into one row, reusing a row's views through a ViewHolder kept as the
 * view's tag and setting every shown field again on each bind, so a recycled view keeps nothing
 * from its previous item. The row kind decides the content: only a found element (neither
 * load-more nor history) gets an avatar, a hit count and a subname, and the load-more row shows
 * only its button. Every lookup or store in the avatar map and the element-key map is done inside
 * a synchronized block on that map.
 */
package app.marks.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.FontSettings;
import app.ui.ResourceUtils;
import app.ui.BackgroundUtils;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Rows of a global search list: found elements with their avatar, name and subname, history
 * lines under their caption, and the "Ещё" row that loads the next page. Every row carries its
 * SearchItem as tag. Avatars go through the owner's cache, keyed by avatar address, and
 * keyByElement notes which key an element's avatar is cached under.
 */
public class SearchItemAdapter extends BaseAdapter {

	/**
	 * Views found once for each inflated row; any of them is null when the layout lacks that id,
	 * so bind checks each one before using it.
	 */
	private static final class ViewHolder {
		ImageView iconImage;
		LinearLayout moreLayout;
		TextView moreText;
		LinearLayout textLayout;
		TextView nameText;
		TextView parentNameText;
		LinearLayout mainLayout;
		LinearLayout clickLayout;
	}

	private final BaseActivity activity;
	private final ArrayList<SearchItem> items;
	private final View.OnClickListener itemClickListener;
	private final View.OnClickListener iconClickListener;
	/**
	 * Either map may be null; loadAvatar then skips that lookup or store but still loads the icon.
	 */
	private final HashMap<String, Drawable> drawableCache;
	private final HashMap<Element, String> keyByElement;

	/** iconClickListener, when not null, gets presses on a found element's avatar. */
	public SearchItemAdapter(BaseActivity activity, ArrayList<SearchItem> items, View.OnClickListener itemClickListener,
			View.OnClickListener iconClickListener, HashMap<String, Drawable> drawableCache,
			HashMap<Element, String> keyByElement) {
		this.activity = activity;
		this.items = items;
		this.itemClickListener = itemClickListener;
		this.iconClickListener = iconClickListener;
		this.drawableCache = drawableCache;
		this.keyByElement = keyByElement;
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
		// The position serves as the id, so an id follows the row's place in the list, not its
		// item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// Only a newly inflated view looks up its children; a recycled one takes the holder stored
		// in its tag.
		if (convertView == null) {
			view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
			holder = new ViewHolder();
			holder.iconImage = view.findViewById(R.id.applicationItemImage);
			holder.moreLayout = view.findViewById(R.id.applicationItemMoreLayout);
			holder.moreText = view.findViewById(R.id.applicationItemMoreText);
			holder.textLayout = view.findViewById(R.id.applicationItemTextLayout);
			holder.nameText = view.findViewById(R.id.applicationItemName);
			holder.parentNameText = view.findViewById(R.id.applicationItemParentName);
			holder.mainLayout = view.findViewById(R.id.applicationItemMainLayout);
			holder.clickLayout = view.findViewById(R.id.applicationItemClickLayout);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		bind(holder, items.get(position));
		return view;
	}

	private void bind(ViewHolder holder, SearchItem item) {
		boolean isMore = item.isLoadMore;
		// A history line or a load-more row gives false here, so it gets no avatar, no count and
		// no subname.
		boolean isFound = !isMore && !item.isHistory;

		if (holder.iconImage != null) {
			Drawable avatar = isFound ? loadAvatar(item) : null;
			if (avatar != null) {
				ViewUtils.setSize(holder.iconImage, ResourceUtils.getIconSize().width, ResourceUtils.getIconSize().height);
				holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.iconImage.setImageDrawable(avatar);
				// The item as tag tells iconClickListener which row's avatar was pressed.
				// setOnClickListener makes a view clickable even for a null listener, so
				// clickability is set after it to follow the listener.
				holder.iconImage.setTag(item);
				holder.iconImage.setOnClickListener(iconClickListener);
				holder.iconImage.setClickable(iconClickListener != null);
				holder.iconImage.setVisibility(View.VISIBLE);
			} else {
				// Clearing the listener keeps a recycled view from passing presses to the previous
				// item's handler.
				holder.iconImage.setOnClickListener(null);
				holder.iconImage.setVisibility(View.GONE);
			}
		}
		if (holder.mainLayout != null) {
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		if (holder.clickLayout != null) {
			holder.clickLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			holder.clickLayout.setTag(item);
			// Only the history caption stays unclickable; load-more rows and history lines go to
			// itemClickListener, which gets the SearchItem through the tag.
			boolean clickable = !item.isHeader;
			holder.clickLayout.setOnClickListener(clickable ? itemClickListener : null);
			holder.clickLayout.setClickable(clickable);
		}
		if (holder.moreLayout != null) {
			holder.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
		}
		if (holder.moreText != null && isMore) {
			ViewUtils.applyFont(holder.moreText, activity);
			ViewUtils.setTextSize(holder.moreText, FontSettings.getPrimaryTextSize());
			holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
			holder.moreText.setText("Ещё");
			Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
			if (d != null) {
				BackgroundUtils.setBackground(holder.moreText, d);
			}
			// With 5 dp as gap, the button has 20 dp of padding left and right and 5 dp top and
			// bottom.
			int gap = ViewUtils.dpToPx(5.0f, activity);
			holder.moreText.setPadding(gap * 4, gap, gap * 4, gap);
			holder.moreText.setTextColor(Color.WHITE);
		}
		if (holder.textLayout != null) {
			holder.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
		}
		if (holder.nameText != null && !isMore) {
			ViewUtils.applyFont(holder.nameText, activity);
			ViewUtils.setTextSize(holder.nameText, FontSettings.getPrimaryTextSize());
			String name = (item.text != null) ? item.text : "";
			// For example, text "Anna" with numNotViewed 3 shows as "Anna (3)"; a zero or negative
			// count adds nothing.
			if (isFound && item.numNotViewed > 0) {
				name = String.format("%s (%d)", name, item.numNotViewed);
			}
			holder.nameText.setText(name);
			// Typeface.create with NORMAL undoes the bold that a recycled view may still carry
			// from a header row.
			holder.nameText.setTypeface(Typeface.create(holder.nameText.getTypeface(), item.isHeader ? Typeface.BOLD : Typeface.NORMAL));
			holder.nameText.setTextColor(item.isHeader ? Color.GRAY : Color.BLACK);
		}
		if (holder.parentNameText != null) {
			// The text is set even when empty, so a recycled view never shows a stale subname; an
			// empty one is then hidden.
			String sub = (isFound && item.subtext != null) ? item.subtext : "";
			if (sub.length() > 0) {
				ViewUtils.applySecondaryFont(holder.parentNameText, activity);
				ViewUtils.setTextSize(holder.parentNameText, FontSettings.getSecondaryTextSize());
			}
			holder.parentNameText.setText(sub);
			holder.parentNameText.setVisibility(sub.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The element's avatar, from the cache when its address is there; a cacheable result is
	 * stored with its key noted for the element.
	 */
	private Drawable loadAvatar(SearchItem item) {
		// A negative id or type names no element, so there is no avatar and the icon view is
		// hidden.
		if (item.id < 0 || item.type < 0) {
			return null;
		}
		String key = item.avatar;
		// A null or empty address skips the cache for both lookup and store, but the element is
		// still asked for its icon.
		if (drawableCache != null && key != null && key.length() > 0) {
			synchronized (drawableCache) {
				Drawable cached = drawableCache.get(key);
				if (cached != null) {
					return cached;
				}
			}
		}
		Element element = ElementFactory.getElement(item.id, item.type, item.text);
		if (element == null) {
			return null;
		}
		// On a miss the element loads its icon for the address; only a result marked cacheable is
		// stored, so a non-cacheable icon is loaded again on each bind.
		Element.LoadResult result = element.loadIcon(key);
		if (result == null) {
			return null;
		}
		if (result.cacheable && key != null && key.length() > 0) {
			if (drawableCache != null) {
				synchronized (drawableCache) {
					drawableCache.put(key, result.drawable);
				}
			}
			if (keyByElement != null) {
				synchronized (keyByElement) {
					keyByElement.put(element, key);
				}
			}
		}
		return result.drawable;
	}
}
