/*
 * Renders a list of application entries. Each entry is either a regular row with an icon, a name
 * and an optional parent name, or a compact "more" row that shows only a rounded label button.
 * getView inflates a row once, keeps its child views in an ApplicationViewHolder stored as the
 * view's tag, and attaches the two click listeners at that point. bindView then rewrites every
 * child for the current item on each call, including the item tags the listeners read. Icons for
 * items without an element go through a shared drawable cache keyed by avatar key, and cacheable
 * results are also recorded in the element-to-key map; every access to either map locks on that
 * map.
 */
package app.forum.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.about.FontSettings;
import app.ui.ResourceUtils;
import app.ui.BackgroundUtils;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

public class ApplicationListAdapter extends BaseItemAdapter {
    /**
     * Shared with the caller and maps an avatar key to its loaded drawable. Every read and write
     * here synchronizes on the map itself, so other code using the same map has to lock it the
     * same way to stay consistent.
     */
    private HashMap<String, Drawable> avatarCache;
    /**
     * Records the avatar key each element was cached under. It is written only when a load result
     * is flagged cacheable.
     */
    private HashMap<Element, String> avatarKeys;
    private List<ApplicationItem> items;
    /**
     * Attached to each row's click layout once, at inflation. It learns which row was tapped from
     * the item that bindView stores in that view's tag.
     */
    View.OnClickListener itemClickListener;
    /**
     * Attached to each row's icon once, at inflation. It reads the current item from the icon's
     * tag.
     */
    View.OnClickListener imageClickListener;
    private final Activity activity;

    public ApplicationListAdapter(Activity activity, List<ApplicationItem> items, OnClickListener itemClickListener, OnClickListener imageClickListener, HashMap<String, Drawable> avatarCache, HashMap<Element, String> avatarKeys) {
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.imageClickListener = imageClickListener;
        this.avatarCache = avatarCache;
        this.avatarKeys = avatarKeys;
    }

    /**
     * Holds the looked-up child views of one inflated row, so recycled rows skip findViewById. Any
     * field may be null if the layout lacks that id, and bindView checks each one before use.
     */
    public static final class ApplicationViewHolder {
        ImageView iconImage;

        LinearLayout moreLayout;
        TextView moreText;

        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;

        LinearLayout mainLayout;
        LinearLayout clickLayout;

        LinearLayout bottomLine;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row, including "more" rows, reports itself as enabled for selection and clicks.
        return true;
    }

    @Override
    public int getCount() {
        // The item list is kept as passed in, without copying, so it must be non-null. Changes to
        // it appear once the list view re-reads the adapter.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ApplicationViewHolder holder;
        ApplicationItem item = (ApplicationItem) getItem(position);
        // A null entry returns the recycled view untouched, and that view can itself be null when
        // none was passed in.
        if (item == null) {
            return convertView;
        }
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            v = inflater.inflate(R.layout.one_application_item_layout, parent, false);
            holder = new ApplicationViewHolder();

            holder.iconImage = (ImageView) v.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) v.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) v.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) v.findViewById(R.id.applicationItemTextLayout);
            holder.nameText = (TextView) v.findViewById(R.id.applicationItemName);
            holder.parentNameText = (TextView) v.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) v.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) v.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) v.findViewById(R.id.applicationItemBottomLine);

            // Listeners are bound only when a row is first inflated and recycled rows keep them.
            // This works because bindView retags the views with the current item each time.
            if (itemClickListener != null) {
                if (holder.clickLayout != null) holder.clickLayout.setOnClickListener(itemClickListener);
            }
            if (imageClickListener != null) {
                if (holder.iconImage != null) holder.iconImage.setOnClickListener(imageClickListener);
            }

            v.setTag(holder);
        } else {
            v = convertView;
            // The tag is cast back to this holder type, so every convertView must have been
            // created by this adapter.
            holder = (ApplicationViewHolder) v.getTag();
        }

        bindView(holder, item);

        return v;
    }


    /**
     * Sets every visual property for both row kinds on every call, switching each view's
     * visibility both ways. A recycled row left over from the other kind therefore never keeps
     * stale state.
     */
    private void bindView(ApplicationViewHolder holder, ApplicationItem item) {
        boolean isMore = item.isMoreItem;

        // Stays 0 for "more" rows and for layouts without an icon view, so the divider margin
        // below then counts only the fixed gaps.
        int imageWidth = 0;
        if (holder.iconImage != null) {
            if (!isMore) {
                imageWidth = ResourceUtils.getIconSize().width;
                ViewUtils.setSize(holder.iconImage, imageWidth, ResourceUtils.getIconSize().height);
                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Drawable drawable = null;
                // Items that carry their own element load the icon directly with no key and skip
                // both maps. All other items check the avatar cache first.
                if (item.getElement() == null) {
                    String avatarKey = item.getAvatarKey();

                    // A null or empty key skips the lookup, so such icons are loaded again on
                    // every bind.
                    if (avatarCache != null && avatarKey != null && avatarKey.length() > 0) {
                        synchronized (avatarCache) {
                            drawable = avatarCache.get(avatarKey);
                        }
                    }
                    if (drawable == null) {
                        // On a cache miss the element is rebuilt from the item's id, type and name
                        // and asked for its icon. Only results flagged cacheable are stored, so
                        // all others are reloaded on each bind.
                        Element element = ElementFactory.getElement(item.getId(), item.getType(), item.getName());
                        Element.LoadResult result = element.loadIcon(avatarKey);
                        drawable = result.drawable;
                        if (result.cacheable) {
                            if (avatarCache != null) {
                                synchronized (avatarCache) {
                                    avatarCache.put(avatarKey, drawable);
                                }
                            }
                            if (avatarKeys != null) {
                                synchronized (avatarKeys) {
                                    avatarKeys.put(element, avatarKey);
                                }
                            }
                        }
                    }
                } else {
                    Element element = item.getElement();
                    Element.LoadResult result = element.loadIcon(null);
                    drawable = result.drawable;
                }
                holder.iconImage.setImageDrawable(drawable);
                // The tag lets the image click listener find which item was tapped.
                holder.iconImage.setTag(item);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                holder.iconImage.setVisibility(View.GONE);
            }
        }

        if (holder.mainLayout != null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null) {
            // The "more" row centres its content both ways, while regular rows centre only
            // vertically.
            holder.clickLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            // The item is retagged on every bind because the listener was attached once at
            // inflation.
            holder.clickLayout.setTag(item);
        }

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
        }
        // Font, bold style, label text, rounded background and white colour are applied only to
        // "more" rows. Padding is paddingGap four times on each side and once vertically; a 10 px
        // gap gives 40, 10, 40, 10.
        if (holder.moreText != null && isMore) {
            ViewUtils.applyFont(holder.moreText, activity);
            ViewUtils.setTextSize(holder.moreText, FontSettings.getPrimaryTextSize());
            holder.moreText.setTypeface(holder.moreText.getTypeface(), android.graphics.Typeface.BOLD);
            String text = "Ещё";
            holder.moreText.setText(text);
            Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (d != null) {
                BackgroundUtils.setBackground(holder.moreText, d);
            }

            int paddingGap = ViewUtils.dpToPx(5.0f, activity);
            holder.moreText.setPadding(paddingGap * 4,
                    paddingGap,
                    paddingGap * 4,
                    paddingGap);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if (holder.textLayout != null) {
            holder.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
        if (holder.nameText != null) {
            if (!isMore) {
                // Clears any background and padding a previous binding may have left on this view
                // before the name is set.
                BackgroundUtils.setBackground(holder.nameText, null);
                ViewUtils.applyFont(holder.nameText, activity);
                ViewUtils.setTextSize(holder.nameText, FontSettings.getPrimaryTextSize());

                String textColor = "#000000";
                if (isMore) {
                    textColor = "#FFFFFF";
                }

                String name = item.getName();
                holder.nameText.setText(name);
                holder.nameText.setPadding(0, 0, 0, 0);

                holder.nameText.setTextColor(Color.parseColor(textColor));
            }
            holder.nameText.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
        if (holder.parentNameText != null) {
            if (isMore) {
                holder.parentNameText.setVisibility(View.GONE);
            } else {
                ViewUtils.applySecondaryFont(holder.parentNameText, activity);
                ViewUtils.setTextSize(holder.parentNameText, FontSettings.getSecondaryTextSize());
                String message = item.getParentName();
                holder.parentNameText.setText(StringUtils.orDefault(message, ""));
                // The parent-name line collapses when the value is null or empty. Its text is
                // still reset to an empty string first, so no stale name remains on a recycled
                // row.
                holder.parentNameText.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (holder.bottomLine != null) {
            // Indents the divider past the icon by 1 dp plus the icon width plus 10 dp. For
            // example, at 2 px per dp with a 96 px icon this gives 2 + 96 + 20 = 118 px.
            int paddingGap = ViewUtils.dpToPx(1.0f, activity) + imageWidth + ViewUtils.dpToPx(10.0f, activity);
            setLeftMargin(holder.bottomLine, paddingGap);
            holder.bottomLine.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Changes the left margin on the existing layout params object and zeroes the other three
     * margins. Nothing happens when the view or its params are null, and the params must be
     * LinearLayout params for the cast to succeed.
     */
    private void setLeftMargin(LinearLayout layout, int gap) {
        if (layout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            if (params != null) {
                params.setMargins(gap, 0, 0, 0);
            }
        }
    }
}
