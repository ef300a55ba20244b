/*
 * Renders contact rows, plus a "more" row styled as a rounded label button, into a list. getView
 * inflates a row once and keeps its children in a ContactViewHolder tag. On every call it then
 * resolves a BaseContact from the factory for non-external regular items and works out whether the
 * person is a group member. It then rebinds every child: group badge, in-contacts mark, menu
 * button, avatar, name and company texts, divider, padding and margins. Listeners are attached on
 * every bind, and the menu and long-click listeners are cleared for the "more" row. Avatars share
 * a drawable cache keyed by avatar key, and each access locks on the map.
 */
package app.forum.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.about.FontSettings;
import app.ui.ResourceUtils;
import app.ui.TextFormatUtils;
import app.ui.BackgroundUtils;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import logging.CurrentUser;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class ContactListAdapter extends ArrayAdapter {
    private BaseActivity activity;
    private List<ContactItem> items;
    /**
     * Caller-owned map from avatar key to drawable. Each access here synchronizes on the map.
     */
    private HashMap<String, Drawable> avatarCache;
    /**
     * Set on the menu button and its layout for regular rows only.
     */
    private OnClickListener menuClickListener;
    /**
     * Shared handler for taps on the photo, the texts, the info and org layouts, and the group
     * badge. Each of those views carries the current item as its tag.
     */
    private OnClickListener contentClickListener;
    /**
     * Long-press handler for the name text and the info and org layouts. It is cleared on the
     * "more" row.
     */
    private OnLongClickListener longClickListener;
    /**
     * Handles taps on the in-contacts mark and on its layout.
     */
    private OnClickListener statusClickListener;

    public ContactListAdapter(BaseActivity activity, List<ContactItem> items, HashMap<String, Drawable> avatarCache, OnClickListener menuClickListener, OnClickListener contentClickListener, OnClickListener statusClickListener, OnLongClickListener longClickListener) {
        super(activity, R.layout.contactlist_user_layout);
        this.items = items;
        this.activity = activity;
        this.avatarCache = avatarCache;
        this.menuClickListener = menuClickListener;
        this.contentClickListener = contentClickListener;
        this.statusClickListener = statusClickListener;
        this.longClickListener = longClickListener;
    }
    /**
     * Kept in a static field so one load serves every adapter instance. loadDefaultAvatar tries
     * again on each group-member bind while the field is still null.
     */
    private static Drawable defaultAvatar;
    private void loadDefaultAvatar(){
        if(defaultAvatar==null){
            defaultAvatar=ResourceUtils.loadDrawable(BaseContact.getInGroupIconSpec());
        }
    }
    /**
     * Zeroes all margins on the name and company views, undoing margins that
     * ContactLayoutHelper.applyMargins may have set while this row showed a contact. It does
     * nothing unless both views exist, and both must sit in a LinearLayout for the casts to
     * succeed.
     */
    public void resetMargins(TextView name,TextView company){
        if(name != null && company != null) {
            LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams)name.getLayoutParams();
            LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) company.getLayoutParams();
            {
                nameParams.setMargins(0, 0, 0, 0);
                name.setLayoutParams(nameParams);
            }
            {
                companyParams.setMargins(0, 0, 0, 0);
                company.setLayoutParams(companyParams);
            }
        }
    }
    /**
     * Child views of one inflated row, found once at inflation. Any of them may be null when the
     * layout lacks the id, and getView checks each one before use.
     */
    public static final class ContactViewHolder {
        LinearLayout rootLayout;
        LinearLayout infoLayout;
        LinearLayout dividerLayout;
        LinearLayout orgLayout;
        TextView nameText;
        TextView companyText;

        ImageView photoView;
        ImageView statusIcon;
        ImageView alarmImage;
        ImageView typingImage;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;
        TextView unreadText;
        RelativeLayout unreadLayout;

        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem then returns null as well, and getView answers that
        // by returning the recycled view.
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null)
            return null;
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactItem item = (ContactItem) getItem(position);
        if (item == null) {
            return convertView;
        }
        // The last row hides its divider. This is computed from the current count on each bind, so
        // rows that move keep a correct divider.
        final boolean isLastOne = (position == getCount() - 1);
        ContactViewHolder holder;
        View v;
        if (convertView == null) {
            LayoutInflater inflater=BaseActivity.getInflater(activity);
            v = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ContactViewHolder();
            holder.nameText = (TextView) v.findViewById(R.id.ContactsUserName);
            holder.companyText = (TextView) v.findViewById(R.id.ContactsUserCompany);
            holder.photoView = (ImageView) v.findViewById(R.id.ContactsUserPhoto);
            holder.statusIcon = (ImageView) v.findViewById(R.id.ContactsUserStatus);



            holder.alarmImage = (ImageView) v.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingImage = (ImageView) v.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsLayout=v.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsImage=v.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);



            holder.rootLayout = (LinearLayout) v.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) v.findViewById(R.id.contactListUserInfoLayout);
            holder.dividerLayout = (LinearLayout) v.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout)  v.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuLayout = (RelativeLayout) v.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) v.findViewById(R.id.ContactsUserMenuImgBtn);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ContactViewHolder) v.getTag();
        }
        
        boolean isMore = item.isMore;
        BaseContact contact = null;
        // Regular items that are not external are resolved to a BaseContact through the factory.
        // External and "more" items keep contact null and fall back to the item's own fields
        // below.
        if (!isMore) {
            if (item.external) {

                contact = null;
            } else {
                contact=(BaseContact) ElementFactory.getElement(item.userId, item.userType, item.name);
            }
        }
        // Membership comes from the resolved contact when there is one, otherwise from the item's
        // inGroup flag for external items. "More" rows always stay false.
        boolean isUserIngroup = false;
        if (contact != null) {
            isUserIngroup = contact.isInGroup();
        } else {
            if (!isMore) {
                if (item.external) {
                    isUserIngroup=item.inGroup;
                }
            }
        }
        // Group members get the shared default badge, tagged and clickable, and everyone else has
        // it hidden.
        if (holder.statusIcon != null) {
            boolean visible = false;
            if (isUserIngroup) { //пользоваетль в проекте, в списке пользователей
                loadDefaultAvatar();
                holder.statusIcon.setImageDrawable(defaultAvatar);
                holder.statusIcon.setTag(item);
                holder.statusIcon.setOnClickListener(contentClickListener);
                visible = true;
            }
            holder.statusIcon.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        // The alarm, typing and unread indicators are always hidden. They are reset on every bind
        // so recycled rows show none.
        if (holder.alarmImage != null) {
            holder.alarmImage.setVisibility(View.GONE);
        }
        if (holder.typingImage != null) {
            boolean visible = false;
            holder.typingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (holder.unreadText != null) {
            boolean visible = false;
            holder.unreadText.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (holder.unreadLayout != null) {
            boolean visible = false;
            holder.unreadLayout.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if(holder.inContactsLayout != null && holder.inContactsImage != null) {
            //отметка «в контактах»: не для себя и не для участников группы
            boolean my = false;
            int contactID = -1;
            if (!isMore) {
                if (contact != null) {
                    contactID = contact.getId();
                } else {
                    contactID = item.userId;
                }
                if (contactID == CurrentUser.getId()) {
                    my = true;
                }
            }
            if (Logger.isContactStatusHidden()) {
                my = true;
            }
            boolean visible = false;
            if (!isUserIngroup && !my) {
                visible = true;
            }
            if (!isUserIngroup && visible) {
                // The format picks one of two drawable names depending on whether contactID is
                // already in the contacts. The image is replaced only when the mark is visible; a
                // hidden mark keeps its previous drawable but is GONE.
                String fileName = String.format("@drawable;vmg_empty_scale=2f;%s",
                        BaseContact.isInContacts(contactID)?"vmg_check_in_contacts":"vmg_check_not_in_contacts"
                );
                Drawable drawable = ResourceUtils.loadDrawable(fileName);
                holder.inContactsImage.setImageDrawable(drawable);
            }
            holder.inContactsImage.setVisibility(visible?View.VISIBLE:View.GONE);
            holder.inContactsLayout.setVisibility(visible?View.VISIBLE:View.GONE);
            
            // Tags and listeners are set even when the mark is hidden, so the handler always sees
            // the current item.
            holder.inContactsImage.setTag(item);
            holder.inContactsLayout.setTag(item);
            holder.inContactsLayout.setOnClickListener(statusClickListener);
            holder.inContactsImage.setOnClickListener(statusClickListener);
        }
        if (holder.menuButton != null) {
            holder.menuButton.setTag(item);
            // "More" rows get no menu handler and a hidden button. Regular rows restore both,
            // because the view may have been recycled from a "more" row.
            holder.menuButton.setOnClickListener(isMore?null:menuClickListener);
            holder.menuButton.setVisibility(isMore?View.GONE:View.VISIBLE);
        }
        if (holder.menuLayout != null) {
            holder.menuLayout.setTag(item);
            holder.menuLayout.setOnClickListener(isMore?null:menuClickListener);
            holder.menuLayout.setVisibility(isMore?View.GONE:View.VISIBLE);
        }
        if (holder.photoView != null) {
            if (isMore) {
                holder.photoView.setVisibility(View.GONE);
            } else {
                // The cache lookup is skipped for a null or empty key, so such avatars load on
                // every bind.
                String avatarKey = item.avatarKey;
                Drawable drawable = null;
                if (avatarCache != null && avatarKey != null && avatarKey.length() > 0) {
                    synchronized (avatarCache) {
                        drawable = avatarCache.get(avatarKey);
                    }
                }
                if (drawable == null) {
                    // A resolved contact supplies both the avatar file and the URL. Otherwise only
                    // the item's avatar file is used and the URL passed is null.
                    String avatarFile=null;
                    if(contact!=null){
                        avatarFile=contact.getAvatarFile();
                    }else{
                        avatarFile=item.avatarFile;
                    }
                    Element.LoadResult result = Element.loadAvatar(avatarKey, true, true, null, (contact != null ? contact.getAvatarUrl() : null), avatarFile, new Logger.MessageKey(item.userType, item.userId));
                    drawable = result.drawable;
                    // Only results flagged cacheable enter the shared cache, under the item's
                    // avatar key.
                    if (result.cacheable) {
                        if (avatarCache != null) {
                            synchronized (avatarCache) {
                                avatarCache.put(avatarKey, drawable);
                            }
                        }
                    }
                }
                holder.photoView.setImageDrawable(drawable);
                holder.photoView.setTag(item);
                holder.photoView.setOnClickListener(contentClickListener);
                holder.photoView.setVisibility(View.VISIBLE);
            }
        }
        if (holder.orgLayout != null) {
            // The "more" row centres its content both ways, while regular rows centre only
            // vertically.
            holder.orgLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.orgLayout.setTag(item);
            holder.orgLayout.setOnClickListener(contentClickListener);
            holder.orgLayout.setOnLongClickListener((isMore ? null : longClickListener));
        }
        // "More" rows use white text. Regular rows take their colour from Element.getTextColor,
        // which receives null for external items.
        String textColor=null;
        if (isMore) {
            textColor = "#FFFFFF";
        } else {
            textColor = Element.getTextColor(contact);
        }
        if (holder.nameText != null) {
            BackgroundUtils.setBackground(holder.nameText, null);
            ViewUtils.applyFont(holder.nameText, activity);
            ViewUtils.setTextSize(holder.nameText, FontSettings.getPrimaryTextSize());
            // The "more" label gets bold text, a rounded background, and padding of paddingGap
            // four times on each side and once vertically; a 10 px gap gives 40, 10, 40, 10.
            if (isMore) {
                holder.nameText.setTypeface(holder.nameText.getTypeface(), android.graphics.Typeface.BOLD);
                String text = "Ещё";
                holder.nameText.setText(text);
                Drawable d = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (d != null) {
                    BackgroundUtils.setBackground(holder.nameText, d);
                }
                int paddingGap;
                paddingGap = ViewUtils.dpToPx(5.0f, activity);
                holder.nameText.setPadding(paddingGap * 4,
                        paddingGap,
                        paddingGap * 4,
                        paddingGap);
            }else{
                String name = null;
                // A resolved contact's display name comes from TextFormatUtils, while external
                // items show the raw item name. Padding is reset to zero in case the view was
                // recycled from a "more" row.
                if(contact!=null){
                    name=TextFormatUtils.getDisplayName(contact);
                }else{
                    name=item.name;
                }
                holder.nameText.setText(name);
                holder.nameText.setPadding(0,0,0,0);
            }
            holder.nameText.setTextColor(Color.parseColor(textColor));
            holder.nameText.setTag(item);
            holder.nameText.setOnClickListener(contentClickListener);
            holder.nameText.setOnLongClickListener((isMore ? null : longClickListener));
        }
        if (holder.companyText != null) {
            // For the "more" row the company text is cleared as well as hidden.
            if (isMore) {
                holder.companyText.setText("");
                holder.companyText.setVisibility(View.GONE);
            } else {
                ViewUtils.applyFont(holder.companyText, activity);
                ViewUtils.setTextSize(holder.companyText, FontSettings.getSecondaryTextSize());
                holder.companyText.setText(item.company);
                holder.companyText.setTextColor(Color.parseColor(textColor));
                holder.companyText.setVisibility(View.VISIBLE);
            }
        }
        if (holder.dividerLayout != null) {
            holder.dividerLayout.setVisibility(isLastOne ? View.GONE : View.VISIBLE);
        }

        if (holder.rootLayout != null) {
            holder.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.infoLayout != null) {
            // Regular rows indent the info block by 10 dp, and the "more" row drops that padding
            // entirely.
            if (isMore) {
                holder.infoLayout.setPadding(0, 0, 0, 0);
            } else {
                int paddingGap = ViewUtils.dpToPx(10.0f, activity);
                holder.infoLayout.setPadding(paddingGap, 0, 0, 0);
            }
            holder.infoLayout.setTag(item);
            holder.infoLayout.setOnClickListener(contentClickListener);
            holder.infoLayout.setOnLongClickListener((isMore ? null : longClickListener));
        }
        // ContactLayoutHelper sets the margins for regular rows, and the "more" row has them
        // zeroed, so recycled rows never carry the other kind's margins.
        if (!isMore) ContactLayoutHelper.applyMargins(holder.infoLayout, holder.nameText, holder.companyText);
        else resetMargins(holder.nameText,holder.companyText);
        
        
        return v;
    }
}
