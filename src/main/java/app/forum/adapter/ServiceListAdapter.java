/*
 * Binds a caller-owned list of application items and forum items to list rows, one row per list
 * entry. getView reuses each row through a ViewHolder kept in the view's tag. It turns the item's
 * kind and id into an element via ElementFactory, then sets icon, status and alarm images,
 * colours, texts and click, long-press and menu listeners. The menu button builds a context menu
 * only when clicked, with entries that depend on the row's position and the resolved element. The
 * move and remove entries hand the item back to listeners supplied by the caller.
 */
package app.forum.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.about.FontSettings;
import account.AccountUtils;
import apps.ApplicationData;
import permissions.ApplicationPermissions;
import store.ApplicationStore;
import store.FeedMarkRepository;
import app.ui.AnimationManager;
import app.ui.ContextMenu;
import app.ui.ResourceUtils;
import app.ui.TextFormatUtils;
import app.ui.ViewUtils;
import contacts.AvatarFactory;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementKinds;
import contacts.ForumIcons;
import contacts.ForumItem;
import logging.ElementSync;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

public class ServiceListAdapter extends BaseItemAdapter {

    /**
     * Caches a row's child views, found once when the row is inflated, so recycled rows skip
     * findViewById. Several uses below check these fields for null in case the layout lacks an id.
     */
    public static final class ViewHolder {
        ImageView iconImage;
        ImageView statusImage;
        ImageView alarmImage;

        TextView nameText;
        TextView descriptionText;

        LinearLayout mainLayout;
        LinearLayout totalLayout;

        RelativeLayout menuLayout;
        ImageView menuImage;

        LinearLayout bottomLine;

        LinearLayout clickableLayout;
    }

    private final BaseActivity activity;
    /**
     * Set on each row's main layout, whose tag holds that row's object, so the listener can read
     * which item was clicked.
     */
    View.OnClickListener itemClickListener;
    /**
     * Set on the icon and status images, each tagged with the row's object.
     */
    View.OnClickListener iconClickListener;
    /**
     * Kept by reference, not copied; getCount and getItem read it directly, so the row count
     * follows any change the caller makes to the list.
     */
    private List<Object> items;
    /**
     * A non-null move listener is what makes the menu button visible outside simple mode.
     */
    private OnMoveListener moveListener;
    private OnRemoveListener removeListener;
    /**
     * Passed to AnimationManager.updateTarget whenever a row's alarm image is bound.
     */
    private Object alarmTarget;

    public ServiceListAdapter(BaseActivity activity, List<Object> objs, View.OnClickListener itemClickListener, OnMoveListener moveListener, OnRemoveListener removeListener,
                              View.OnClickListener iconClickListener, Object alarmTarget) {
        super(activity, R.layout.service_item_layout);
        this.activity = activity;

        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.items = objs;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.alarmTarget = alarmTarget;
    }

    /**
     * Returns null without calling ElementFactory when either value is negative, such as the -1
     * defaults from getItemPosition or an id of -3.
     */
    private Element findForum(int elKind, int elId) {
        return elKind >= 0 && elId >= 0 ? ElementFactory.getElement(elKind, elId) : null;
    }

    /**
     * Packs the forum id into first and the element id into second. Objects of any other type
     * yield (-1, -1), and null yields null.
     */
    private Logger.MessageKey getItemPosition(final Object obj) {
        if(obj == null)
            return null;

        Logger.MessageKey pos = new Logger.MessageKey(-1, -1);

        if(obj instanceof ApplicationData.ApplicationItem) {
            final ApplicationData.ApplicationItem item = (ApplicationData.ApplicationItem)obj;
            pos.second = item.elementId;
            pos.first = item.forumId;

        } else if(obj instanceof ForumItem) {
            final ForumItem item = (ForumItem)obj;
            pos.second = item.getElementId();
            pos.first = item.getForumId();
        }

        return pos;
    }

    private String getItemTitle(final Object obj) {
        if(obj == null)
            return null;

        if(obj instanceof ApplicationData.ApplicationItem)
            return ((ApplicationData.ApplicationItem)obj).title;

        if(obj instanceof ForumItem)
            return ((ForumItem)obj).getTitle();

        return null;
    }

    /**
     * Only application items carry an element, so forum items and other objects give null.
     */
    private Element getItemForum(final Object obj) {
        if(obj == null)
            return null;

        if(obj instanceof ApplicationData.ApplicationItem)
            return ((ApplicationData.ApplicationItem)obj).forum;

        return null;
    }

    /**
     * Application items are described from the element looked up by their forum and element ids,
     * together with the item's own element, with "Сервис" as the default text. Forum items fall
     * back to the same word when they have no description. Other types give null.
     */
    private String getItemDescription(final Object obj) {
        if(obj == null)
            return null;

        if(obj instanceof ApplicationData.ApplicationItem) {
            final ApplicationData.ApplicationItem item = (ApplicationData.ApplicationItem)obj;
            final Element el = ElementFactory.getElement(item.forumId, item.elementId);
            Logger.debug(el);
            Logger.debug(item.forum);
            return TextFormatUtils.describe(el, item.forum, "Сервис").text;
        }

        if(obj instanceof ForumItem) {
            final ForumItem item = (ForumItem)obj;
            return StringUtils.orDefault(item.getDescription(), "Сервис");
        }

        return null;
    }

    /**
     * Returns an element's colour only when given an Element; null and every other object get the
     * fixed default hex colour.
     */
    private String getItemColor(final Object obj) {
        if(obj != null && obj instanceof Element)
            return Element.getColorHex((Element)obj);

        return "#4653C8";
    }

    /**
     * Overwrites all four margins, leaving the top, right and bottom at zero. It does nothing when
     * the layout or its params are null.
     */
    private void setLeftMargin(LinearLayout layout, final int x) {

        if(layout == null)
            return;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();

        if(params == null)
            return;

        params.setMargins(x, 0, 0, 0);
    }

    /**
     * The menu passes dir 0 for "move up" and 1 for "move down".
     */
    public interface OnMoveListener {
        void onMove(final ApplicationData.ApplicationItem item, final int dir);
    }

    /**
     * The menu always passes dir 0.
     */
    public interface OnRemoveListener {
        void onRemove(final ApplicationData.ApplicationItem item, final int dir);
    }

    /**
     * Reporting false makes the list view ask per position whether a row is enabled instead of
     * treating every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * A null entry returns convertView unchanged, which may itself be null.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Object obj = getItem(position);
        if(obj == null)
            return convertView;

        ViewHolder holder;

        final View view;
        if(convertView == null) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params; the list view attaches it later.
            view = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);

            ImageView serviceItemIconImg = view.findViewById(R.id.serviceItemIconImage);
            ImageView serviceItemServiceItemStatusImg = view.findViewById(R.id.serviceItemStatusImage);
            ImageView serviceItemServiceItemAlarmAnimationImg = view.findViewById(R.id.serviceItemAlarmAnimationImg);
            TextView serviceItemNameTxt = view.findViewById(R.id.serviceItemNameText);
            TextView serviceItemDescriptionTxt = view.findViewById(R.id.serviceItemDescriptionText);
            LinearLayout serviceItemMainLayout = view.findViewById(R.id.serviceItemMainLayout);
            LinearLayout serviceItemTotalLayout = view.findViewById(R.id.serviceItemTotalLayout);
            RelativeLayout serviceItemMenuLayout = view.findViewById(R.id.serviceItemMenuLayout);
            ImageView serviceItemMenuImg = view.findViewById(R.id.serviceItemMenuImage);
            LinearLayout serviceItemBottomLine = view.findViewById(R.id.serviceItemBottomLine);
            LinearLayout serviceItemClickableLayout = view.findViewById(R.id.serviceItemClickableLayout);
            holder = new ViewHolder();

            holder.iconImage = serviceItemIconImg;
            holder.statusImage = serviceItemServiceItemStatusImg;
            holder.alarmImage = serviceItemServiceItemAlarmAnimationImg;
            holder.nameText = serviceItemNameTxt;
            holder.descriptionText = serviceItemDescriptionTxt;
            holder.mainLayout = serviceItemMainLayout;
            holder.totalLayout = serviceItemTotalLayout;
            holder.menuLayout = serviceItemMenuLayout;
            holder.menuImage = serviceItemMenuImg;
            holder.bottomLine = serviceItemBottomLine;
            holder.clickableLayout = serviceItemClickableLayout;

            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled view is expected to carry the ViewHolder set when it was first inflated.
            holder = (ViewHolder)view.getTag();
        }
        final Element el = getItemForum(obj);
        // a service known only by its key is loaded; its row shows it after
        ElementSync.touch(el);
        // Missing or unknown items leave kind and id at -1, so findForum later resolves nothing
        // for them.
        final Logger.MessageKey mkey = getItemPosition(obj);
        final int elKind = mkey != null ? mkey.first : -1;
        final int elId = mkey != null ? mkey.second : -1;
        Element forum = null;
        Drawable icon = null;

        // Forum items only use their avatar. Application items go through the element lookups
        // below.
        if(obj instanceof ForumItem) {
            icon = AvatarFactory.getAvatar((ForumItem)obj);
        } else {
            // An element id of -3 gets a fixed resource drawable and skips the element lookup, so
            // forum stays null for that row.
            if(elId == -3) {
                icon = ResourceUtils.loadDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
            } else {
                if (elKind >= 0 && elId >= 0 && obj instanceof ApplicationData.ApplicationItem)
                    forum = ElementFactory.getElement(elKind, elId);

            }
            // Icon priority: the forum's own image, then the item's forum, then the forum's default icon
            if(icon == null) {
                // The looked-up element wins only if it has a non-empty avatar URL. Example: if
                // its URL is empty and the item carries no element, the last step still uses
                // Element.getIcon on that looked-up element.
                if(forum != null) {
                    final String url = forum.getAvatarUrl();
                    if (url != null && url.length() > 0) {
                        icon = Element.getIcon(forum);
                    }
                }
                if(icon == null && el != null) {
                    icon = Element.getIcon(el);
                }
                if(icon == null && forum != null)
                    icon = Element.getIcon(forum);
            }
        }
        // Without an icon the else branch only swaps in an empty drawable and hides the image. It
        // leaves the tag and listener as they were, and INVISIBLE keeps the image's space so the
        // texts stay aligned.
        if(icon != null) {
            holder.iconImage.setImageDrawable(icon);
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.iconImage.setTag(obj);
            holder.iconImage.setOnClickListener(iconClickListener);
        } else {
            holder.iconImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty"));
            holder.iconImage.setVisibility(View.INVISIBLE);
        }
        if(Logger.isSimpleMode()) {
            holder.statusImage.setVisibility(View.GONE);
        } else {
            {
                // Unlike findForum, this asks ElementFactory even for negative kind and id values.
                Element el1 = ElementFactory.getElement(elKind, elId);
                holder.statusImage.setImageDrawable(ForumIcons.getStatusIcon(el1, false));
            }
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setTag(obj);
            holder.statusImage.setOnClickListener(iconClickListener);
        }
        if(holder.alarmImage != null) {
            if(Logger.isSimpleMode()) {
                holder.alarmImage.setVisibility(View.GONE);
            } else {
                // Outside simple mode a row whose kind and id resolve to no element shows no
                // alarm. A counter 3 above zero shows the alarm.
                final Element alarmEl = findForum(elKind, elId);
                final boolean hasAlarm = alarmEl != null && alarmEl.countByKind(Element.COUNTER_ALARMS) > 0;
                if (hasAlarm) {
                    // updateTarget decides the result: a negative value leaves the image
                    // untouched, zero shows it with its current drawable, and a positive value
                    // first loads the alarm drawable at scale 3 with a 3dp top-left offset.
                    final int start = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImage, true, "serviceInListAlarm", alarmTarget);
                    if(start >= 0) {
                        if(start > 0) {
                            final int val = 3;
                            final int sideOffset = ViewUtils.dpToPx(3.0F, activity);
                            holder.alarmImage.setImageDrawable(ResourceUtils.loadDrawable(String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", val, sideOffset, sideOffset)));
                        }

                        holder.alarmImage.setVisibility(View.VISIBLE);

                        BaseActivity.startAlarmAnimation(holder.alarmImage);
                    }
                } else {
                    // When the counter is zero, the image is always hidden. A state of 0 also
                    // resets pivot and rotation to zero.
                    final int state = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImage, false, "serviceInListAlarm", alarmTarget);
                    if(state == 0) {
                        holder.alarmImage.setPivotX(0);
                        holder.alarmImage.setPivotY(0);
                        holder.alarmImage.setRotation(0);
                    }
                    holder.alarmImage.setVisibility(View.GONE);
                }
            }
        }
        // forum stays null for forum items, for id -3 and for unresolved elements, so those rows
        // get the default colour outside simple mode. In simple mode the row object itself is
        // passed, and it yields an element colour only if it is an Element.
        final String defaultColor = getItemColor(Logger.isSimpleMode() ? obj : forum);
        if(holder.nameText != null) {

            final String title = StringUtils.orDefault(getItemTitle(obj), "");

            ViewUtils.applyFont(holder.nameText, activity);
            ViewUtils.setTextSize(holder.nameText, FontSettings.getPrimaryTextSize());

            holder.nameText.setSingleLine(true);
            holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            holder.nameText.setTextColor(Color.parseColor(defaultColor));
            holder.nameText.setText(title);
            // An empty title hides the text but keeps its space.
            holder.nameText.setVisibility(title.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(holder.descriptionText != null) {
            final String desc = getItemDescription(obj);

            ViewUtils.applyFont(holder.descriptionText, activity);
            ViewUtils.setTextSize(holder.descriptionText, FontSettings.getSecondaryTextSize());

            holder.descriptionText.setSingleLine(true);
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionText.setTextColor(Color.parseColor(defaultColor));
            holder.descriptionText.setText(desc);
            holder.descriptionText.setVisibility(desc.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(holder.mainLayout != null) {
            // The tag lets itemClickListener find the row's object; the background is the same
            // fixed colour as the total layout.
            holder.mainLayout.setTag(obj);
            holder.mainLayout.setOnClickListener(itemClickListener);
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }
        if(holder.totalLayout != null) {
            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }
        if(holder.menuLayout != null && holder.menuImage != null) {
            if(Logger.isSimpleMode()) {
                holder.menuLayout.setVisibility(View.GONE);
            } else {

                // The menu's contents are not built here. They are built inside the listener at
                // click time, so they reflect the element's state at that moment.
                holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);

                holder.menuLayout.setTag(obj);
                holder.menuImage.setTag(obj);

                // position is captured when the row is bound, so after items move the row must be
                // rebound before its up and down entries are correct again.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if(view == null)
                            return;

                        final Object tag = view.getTag();

                        // Only application items get a menu; a click on a forum item's menu does
                        // nothing.
                        if(!(tag instanceof ApplicationData.ApplicationItem))
                            return;

                        final ApplicationData.ApplicationItem applicationItem = (ApplicationData.ApplicationItem)tag;

                        final Element forum = findForum(applicationItem.forumId, applicationItem.elementId);

                        final boolean forumCorrect = forum != null;

                        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();

                        // Example with three rows: row 0 offers only "down", row 2 only "up", row
                        // 1 both, and a list of one row offers neither.
                        if(position > 0)
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_up), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveListener.onMove(applicationItem, 0);
                                }
                            }));

                        if(position < getCount()-1)
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_down), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveListener.onMove(applicationItem, 1);
                                }
                            }));

                        // Offered only while the element has unread entries; the click checks
                        // again because the count may change while the menu is open.
                        if(forumCorrect && ApplicationStore.getUnreadCount(forum) > 0)
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_application_mark_forum_as_read), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(forumCorrect && ApplicationStore.getUnreadCount(forum) > 0)
                                        FeedMarkRepository.markAllRead(forum);
                                }
                            }));

                        // Checks the object captured at bind time, which is the same object placed
                        // in the tag for this bind. Items with element id -3 can never be removed.
                        if((removeListener != null && (obj != null && obj instanceof ApplicationData.ApplicationItem && ((ApplicationData.ApplicationItem)obj).elementId != -3))) {
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_remove_application), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeListener.onRemove(applicationItem, 0);
                                }
                            }));
                        }

                        // Called with forum even when it is null.
                        if(ApplicationPermissions.hasApplication(forum)) {
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getString(R.string.action_application_open), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(ApplicationPermissions.hasApplication(forum))
                                        BaseActivity.openApplication(forum, activity);
                                }
                            }));
                        }

                        if(forumCorrect && forum.hasForum()){
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_application_forum), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(forumCorrect)
                                        BaseActivity.openForum(activity, forum);
                                }
                            }));
                        }

                        // The label depends on the element: organisations read as community files
                        // for community or open-community accounts and organisation files
                        // otherwise, and all other elements read as department files.
                        if(forumCorrect && BaseActivity.hasFilesAccess(forum.getId(), forum.getType()))
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", ElementKinds.isOrganization(forum.getType(), forum.getId()) ? (AccountUtils.isCommunity() || AccountUtils.isOpenCommunity() ? ("Файлы сообщества") : ("Файлы организации")) : ("Файлы отдела"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(forumCorrect && BaseActivity.hasFilesAccess(forum.getId(), forum.getType()))
                                        BaseActivity.openFiles(activity, forum, 1, null, null);
                                }
                            }));

                        // Marks and info are offered only when the item's ids resolve to an
                        // element.
                        if(forumCorrect) {
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_application_marks), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(forumCorrect)
                                        BaseActivity.openMarks(activity, forum, false);
                                }
                            }));
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_application_info), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(forumCorrect)
                                        BaseActivity.openInfo(activity, forum);
                                }
                            }));
                        }

                        // Taken from the adapter field, which the local variable then shadows.
                        final BaseActivity activity = ServiceListAdapter.this.activity;
                        // The menu opens at the row's menu button, kept within the activity's window.
                        final Point point = activity.getScreenSize();
                        ContextMenu.show(items, activity, view, point.x, point.y, activity.getStatusBarHeight(), activity.getNavigationBarHeight(), false);
                    }
                };

                holder.menuLayout.setOnClickListener(listener);
                holder.menuImage.setOnClickListener(listener);
            }
        }
        if(holder.mainLayout!=null) {
            // The image is captured when the row is bound, so the long press clicks whichever menu
            // image this row had then.
            ImageView mImage = holder.menuImage;
            // A long press opens the same menu as the menu button
            holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // The long press is consumed when it opened the menu, so no normal click
                    // reaches itemClickListener when the finger lifts.
                    return mImage != null && mImage.performClick();
                }

            });
        }
        // Every row but the last draws a divider.
        boolean bDrawBottomLine = position != getCount() - 1;

        if(holder.bottomLine != null) {
            final int avatarSize = ResourceUtils.getIconSize().width;
            final int avatarSideMargin = ViewUtils.dpToPx(1.0F, activity);
            final int bottomLineTopMargin = ViewUtils.dpToPx(10.0F, activity);

            // The divider is inset past the icon: 1dp plus the icon width plus 10dp. Example: a
            // 48px icon at density 2 gives 2 + 48 + 20 = 70px.
            setLeftMargin(holder.bottomLine, avatarSideMargin + avatarSize + bottomLineTopMargin);

            holder.bottomLine.setVisibility(bDrawBottomLine ? View.VISIBLE : View.GONE);
        }

        return view;
    }
}
