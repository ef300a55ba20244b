/*
 * Binds chat messages to the rows of a ListView. Each row is a bubble whose side, nine-patch
 * background and paddings follow the message direction, its tail flag and whether it is among the
 * marked ids. A row can also carry a quote block, a forwarded-author header, a panel of file
 * attachments and mark, reminder and favorite icons. getView renders the message text and its
 * quote through StringUtils.toSpannable and caches the result, line count and widths on the
 * ForumMessage. It caches them only when every referenced id resolved; unresolved ids go to
 * pendingIds until onElementChanged redraws the rows. Link taps run through a LinkMovement
 * listener that shares selectionHolder with clearSelection, and callers may bracket bulk changes
 * with beginUpdate/endUpdate.
 */
package app.forum.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.about.FontSettings;
import contacts.AvatarFactory;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import core.AppInfo;
import logging.CurrentUser;
import app.ui.Logger;
import app.store.AccessChecker;
import favorites.FavoriteStore;
import ui.ActionDispatcher;
import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.JsonUtils;
import app.ui.LinkClickHandler;
import app.ui.LinkMovement;
import app.ui.LinkResolver;
import app.ui.ResourceUtils;
import app.ui.ScreenNames;
import app.ui.UrlUtils;
import app.ui.ViewUtils;
import app.util.ChatTitles;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000036641.utils.FlowLayout;
import ru.talvovan.app_288000036641.utils.TextViewWithPostfix;

// ============================================================
//  ListView adapter for chat messages: text, quotes, attachments,
//  favorite/flag/reminder marks
// ============================================================
public class MessageListAdapter extends BaseItemAdapter {

    private final BaseActivity activity;
    private ListView listView;
    /**
     * Set on both the context-menu image and its layout, and each of those views carries the row's
     * ForumMessage as its tag, so the listener can read the message from whichever view was
     * clicked.
     */
    private View.OnClickListener menuClickListener;
    /**
     * Never handed the view that was touched: every long-press path in getView goes through a
     * local wrapper that passes the row's context-menu image instead, whose tag is the message.
     */
    private View.OnLongClickListener itemLongClickListener;
    /**
     * Run by invokeCallback when retryIfNeeded finds a retryable message; it may be null, in which
     * case retrying does nothing.
     */
    private ActionCallback reloadCallback;
    /**
     * Receives clicks on the quote block, its top line, sender name, time and text; the clicked
     * view's tag is a Logger.MessageRef built from the quoted key and date.
     */
    private View.OnClickListener senderClickListener;
    /**
     * Attached to the colored mark icon and its layout (markFlagImg/markFlagLayout in getView),
     * with the message as tag.
     */
    private View.OnClickListener favoriteClickListener;
    /**
     * Attached to the reminder alarm icon and its layout, which appear only when the message has a
     * linked favorite entry.
     */
    private View.OnClickListener reminderClickListener;
    /**
     * Attached to the favorite icon and its layout, which appear for every message whose access
     * check passes, whether or not it is already a favorite.
     */
    private View.OnClickListener flagClickListener;

    private int lastMaxWidth = -1;
    private float lastTextScale = -1;
    /**
     * Status icon size in pixels, -1 until the first row that needs a status icon computes it
     * through ResourceUtils.getFraction; every row after that reuses the cached values.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;

    /** Width available for the message content */
    public int availableWidth = 0;

    /**
     * Ids searched by isFlagged; a flagged message is drawn with the search_* bubble drawables
     * instead of the usual mipmap ones.
     */
    private Logger.MessageKey.MessageKeySet markedIds;

    /** Image url markup per message */
    private HashMap<Logger.MessageKey, String> imageUrlsByMsgId = new HashMap<>();

    /**
     * sideMarginLarge is the left padding of outgoing rows and sideMarginSmall the right padding
     * of incoming rows, so each bubble keeps a gap toward the opposite side; both start at 50dp.
     */
    public int sideMarginLarge = 0;
    public int sideMarginSmall = 0;
    public int bottomSpacing = 0;
    /**
     * Total horizontal margin taken from availableWidth before the bubble's own padding is
     * subtracted: 50dp plus 15dp, so 130px at density 2.
     */
    public int contentMaxMargin = 0;
    /**
     * Text size in pixels captured once in the constructor; getView applies it after the
     * FontSettings size, so a later change to FontSettings does not reach the message text until a
     * new adapter is built.
     */
    public float fontSize = 0;
    /**
     * Passed to ActionDispatcher when a row's expand arrow is toggled.
     */
    public int ownerId = 0;

    /**
     * The caller's list is stored as given, so getCount and getItem read the caller's current
     * contents; changes show on the next notifyDataSetChanged.
     */
    private List<ForumMessage> messages;

    /**
     * Static, so the arrow height is measured by the first row that shows a more arrow and then
     * shared by every adapter instance in the process.
     */
    public static int arrowHeight = -1;
    /** One-shot listener invoked after the next data set change */
    public View.OnClickListener dataSetChangedListener;

    /**
     * Remembers the Spannable that a long-pressed link selected, so clearSelection or the next
     * link tap can reset that selection to 0..0.
     */
    public static final class SelectionHolder {
        Spannable spannable;
    }

    /**
     * Stores the collaborators, then derives the pixel margins and font size from the activity's
     * display metrics; the listeners may be null, and getView checks each one before wiring it.
     */
    public MessageListAdapter(BaseActivity activity, ListView listView, List<ForumMessage> messages, Logger.MessageKey.MessageKeySet markedIds,
                              View.OnLongClickListener itemLongClickListener,
                              View.OnClickListener menuClickListener, ActionCallback reloadCallback, int ownerId, View.OnClickListener senderClickListener,
                              View.OnClickListener flagClickListener, View.OnClickListener favoriteClickListener,
                              View.OnClickListener reminderClickListener) {
        super(activity, R.layout.one_message_layout);
        this.activity = activity;
        this.messages = messages;
        this.markedIds = markedIds;
        this.itemLongClickListener = itemLongClickListener;
        this.menuClickListener = menuClickListener;
        this.reloadCallback = reloadCallback;
        this.ownerId = ownerId;
        this.listView = listView;
        this.senderClickListener = senderClickListener;
        this.favoriteClickListener = favoriteClickListener;
        this.reminderClickListener = reminderClickListener;
        this.flagClickListener = flagClickListener;

        // Example at density 3: both side margins become 150px, bottomSpacing 15px,
        // contentMaxMargin 150 + 45 = 195px.
        sideMarginLarge = sideMarginSmall = ViewUtils.dpToPx(50f, activity);
        bottomSpacing = ViewUtils.dpToPx(5f, activity);
        contentMaxMargin = sideMarginLarge + ViewUtils.dpToPx(15f, activity);
        fontSize = ViewUtils.spToPx(FontSettings.getTextSize(), activity);

        // Created here so that the link listener in getView and clearSelection always have a
        // holder to write into and read from.
        selectionHolder = new SelectionHolder();
    }

    /**
     * Callback used for a reload or retry; its only caller here is invokeCallback.
     */
    public interface ActionCallback {
        void onAction();
    }

    /** Nesting depth of update sections */
    private int busyDepth = 0;

    /**
     * Update sections nest: each beginUpdate must be matched by an endUpdate, and isUpdating
     * reports true while the depth is above zero.
     */
    public void beginUpdate() {
        busyDepth++;
    }

    /**
     * Drops all nesting at once, for example after an update was abandoned without its matching
     * endUpdate calls.
     */
    public void resetUpdates() {
        busyDepth = 0;
    }

    /**
     * Not clamped: an unmatched call takes the depth below zero, and isUpdating then stays false
     * until the begins outnumber the ends again.
     */
    public void endUpdate() {
        busyDepth--;
    }

    /**
     * Maps each highlighted Spannable to the background span placed on it, so the span can be
     * removed from the same text later.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<>();

    /**
     * Called on any touch of a bubble and at the end of every getView, so a highlight lasts only
     * until the next interaction or redraw.
     */
    public void removeHighlights() {
        if (highlightSpans != null) {
            for (Map.Entry<Spannable, BackgroundColorSpan> e : highlightSpans.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    e.getKey().removeSpan(e.getValue());
                }
            }
            highlightSpans.clear();
        }
    }

    private SelectionHolder selectionHolder;

    /**
     * Resets the remembered link selection to an empty caret at 0 and forgets the text, so a later
     * long-press starts from a clean state.
     */
    public void clearSelection() {
        if (selectionHolder != null) {
            if (selectionHolder.spannable != null) {
                Selection.setSelection(selectionHolder.spannable, 0, 0);
                selectionHolder.spannable = null;
            }
        }
    }

    @Override
    public int getCount() {

        return messages.size();
    }

    @Override
    public Object getItem(int i) {

        return messages.get(i);
    }

    /**
     * Builds the id from chat id and message id through Logger.makeItemId, which keeps a row's id
     * tied to its message as the list shifts; anything that is not a ForumMessage gets 0.
     */
    @Override
    public long getItemId(int pos) {
        Object item = getItem(pos);
        if (item != null && item instanceof ForumMessage) {
            ForumMessage msg = (ForumMessage) item;
            return Logger.makeItemId(msg.chatId, msg.msgId);
        } else
            return 0;
    }

    /**
     * Ids come from chat/message pairs rather than positions, which lets the ListView keep checked
     * states and scroll anchors across data changes.
     */
    @Override
    public boolean hasStableIds() {

        return true;
    }

    /**
     * Caches every child view of one row so that reusing a convertView skips the findViewById
     * calls; it is stored as the row view's tag.
     */
    public static final class ViewHolder {
        TextView dateText;
        TextViewWithPostfix msgText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout attachmentsLayout;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;

        LinearLayout textLayout;
        LinearLayout moreImgLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout contextMenuLayout;
        ImageView contextMenuImg;
        LinearLayout attachTimeStatusLayout;
        TextView attachTimeText;
        ImageView attachStatusImg;

        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;

        LinearLayout quoteLayout;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTime;
        TextView quoteText;

        LinearLayout favoriteLeftLayout;
        ImageView favoriteLeftImg;

        LinearLayout flagLeftLayout;
        ImageView flagLeftImg;
        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;
        LinearLayout favoriteRightLayout;
        ImageView favoriteRightImg;

        LinearLayout flagRightLayout;
        ImageView flagRightImg;
        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;

        int cachedLeftOffset;
        int cachedRightOffset;
        RelativeLayout msgTotalLayout;
        /**
         * The left flow holds the mark icons beside outgoing bubbles and the right flow those
         * beside incoming bubbles; getView shows at most one of them per row.
         */
        FlowLayout dummyLeftFlow;
        FlowLayout dummyRightFlow;
        LinearLayout dummyLeftTotalLayout;
        LinearLayout dummyRightTotalLayout;
    }

    /**
     * Picks one of eight backgrounds from direction, tail and flag state, for example an incoming
     * message with a tail that is flagged gets search_incoming1; a null message yields 0.
     */
    private int getBubbleResId(ForumMessage message, boolean isFlagged) {
        if (message != null) {
            if (!message.outgoing) {
                if (message.hasTail) {
                    if (isFlagged) {
                        return R.drawable.search_incoming1;
                    } else {
                        return R.mipmap.incoming;
                    }
                } else {
                    if (isFlagged) {
                        return R.drawable.search_incoming2;
                    } else {
                        return R.mipmap.incoming2;
                    }
                }
            } else {
                if (message.hasTail) {
                    if (isFlagged) {
                        return R.drawable.search_outcoming1;
                    } else {
                        return R.mipmap.outcoming;
                    }
                } else {
                    if (isFlagged) {
                        return R.drawable.search_outcoming2;
                    } else {
                        return R.mipmap.outcoming2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Top padding in dp for the mark column, matching the bubble shape: 11 for a message with a
     * tail, 2 without, the same for both directions; 0 for null.
     */
    private int getStatusPaddingDp(ForumMessage message) {
        if (message != null) {
            if (!message.outgoing) {
                if (message.hasTail) {
                    return 11;
                } else {
                    return 2;
                }
            } else {
                if (message.hasTail) {
                    return 11;
                } else {
                    return 2;
                }
            }
        }

        return 0;
    }

    /**
     * Builds one attachment row: an icon, the file name and an optional size label. A click opens
     * the info link menu when an info URL exists, otherwise it opens the download URL; long-clicks
     * on every part go to itemSelectListener.
     */
    public static View createAttachmentView(final BaseActivity activity, final ForumMessage.MessageAttachment attachment, View.OnLongClickListener itemSelectListener, boolean needTopSpacing) {
        if (attachment == null) {
            return null;
        }

        final String oldColor = "#000000";

        View v = BaseActivity.getInflater(activity).inflate(R.layout.file_attachment_in_list_layout, null);
        ImageView img = (ImageView) v.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView text = (TextView) v.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView size = (TextView) v.findViewById(R.id.fileAttachmentInListFileSizeText);

        img.setImageDrawable(ResourceUtils.loadDrawable(String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", KeyEncoder.encode(attachment.name))));

        // The size label is measured first so its width can be reserved as right padding on the
        // name; a long name then cannot run under the size.
        int sizeMeasuredWidth = 0;
        if (attachment.size > 0) {
            ViewUtils.applyFont(size, activity);
            ViewUtils.setTextSize(size, FontSettings.getDateSize());
            // Only a positive size gets a label such as "(1.2 MB)"; a zero or negative size leaves
            // the label empty and the name unpadded.
            size.setText(String.format("(%s)", StringUtils.formatFileSize(attachment.size)));
            size.setTextColor(Color.parseColor(oldColor));
            size.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            sizeMeasuredWidth = size.getMeasuredWidth();
        } else {
            size.setText("");
        }

        text.setPadding(0, 0, sizeMeasuredWidth, 0);

        ViewUtils.applyFont(text, activity);
        ViewUtils.setTextSize(text, FontSettings.getTextSize());
        text.setTextColor(Color.parseColor(oldColor));
        text.setText(attachment.name);

        // Prefers infoUrl and shows the link menu for it; with no info URL, the raw url is
        // decoded, normalized and opened through an ACTION_VIEW intent; with neither, the click
        // does nothing.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachment.infoUrl != null && attachment.infoUrl.length() > 0) {
                    LinkClickHandler.showLinkMenuOpenOnly(LinkResolver.resolve(attachment.infoUrl), activity, null, -1, -1, false);
                } else if (attachment.url != null && attachment.url.length() > 0) {
                    String url = UrlUtils.decode(attachment.url);
                    url = Logger.normalizeUrl(url);

                    Intent iDownload = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BaseActivity.startActivityLogged(activity, iDownload, "msglist:file_click");
                }
            }
        };

        text.setOnClickListener(ol);
        v.setOnClickListener(ol);
        img.setOnLongClickListener(itemSelectListener);
        text.setOnLongClickListener(itemSelectListener);
        v.setOnLongClickListener(itemSelectListener);
        size.setOnLongClickListener(itemSelectListener);

        return v;
    }

    /**
     * Gives the view a width only when 0 < width < defaultWidth and returns the smaller value;
     * otherwise it falls back to WRAP_CONTENT and returns defaultWidth. Example: default 300,
     * width 250 gives 250; width 400 gives WRAP_CONTENT and returns 300.
     */
    private int applyLinearWidth(LinearLayout view, int defaultWidth, int width) {
        if (view != null) {
            int h = -1;
            if (view.getVisibility() == View.GONE) {
                h = 0;
            }

            if (width > 0 && width < defaultWidth) {
                defaultWidth = width;
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // h is either -1 or 0 here, so the height always ends up WRAP_CONTENT.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, h <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h);
            view.setLayoutParams(p);
        }

        return defaultWidth;
    }

    /**
     * Same rule as applyLinearWidth, but it sizes the relative layout around the attachment panel
     * and returns nothing: a width is applied only when 0 < width < defaultWidth, otherwise
     * WRAP_CONTENT.
     */
    private void applyAttachmentWidth(RelativeLayout attachmentsLayout, FixedLineNumberLayout attachmentsPanel, int defaultWidth, int width) {
        if (attachmentsPanel != null && attachmentsLayout != null) {
            int h = -1;
            if (attachmentsPanel.getVisibility() == View.GONE) {
                h = 0;
            }

            if (width > 0 && width < defaultWidth) {
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, h <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h);
            attachmentsLayout.setLayoutParams(p);
        }
    }

    /**
     * A status icon is shown for a failed message, a delivered one, or an outgoing message whose
     * sender is not the current user; a null message gets none.
     */
    static public boolean needsStatusIcon(ForumMessage msg) {
        if (msg == null) {
            return false;
        }
        if (msg.isFailed()) return true;
        if (msg.isDelivered()) return true;
        if (msg.outgoing && msg.senderId != CurrentUser.getId()) return true;

        return false;
    }

    /**
     * Binds one row in a fixed order: paddings and side, text style and menu, bubble and width
     * budget, marks, rendered text and quote, tail postfix and more arrow, link handling, date,
     * forwarded author, attachments and finally the attachment time/status placement. Later steps
     * read widths computed by earlier ones.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        boolean hasTail = false;
        ViewHolder holder = null;
        final ForumMessage msg  = (ForumMessage) getItem(i);
        if (msg == null) return convertView;
        // Only the last row gets bottom spacing; the bubble shape itself is chosen from
        // msg.hasTail, not from this position test.
        hasTail = i == getCount() - 1;

        int contentAvailableWidth = availableWidth;

        // A fresh holder is filled only for a newly inflated row; for a reused row it is replaced
        // by the holder stored in the view's tag.
        holder = new ViewHolder();
        LayoutInflater inflater = null;
        if (convertView == null) {
            inflater = BaseActivity.getInflater(activity);
            convertView = inflater.inflate(R.layout.one_message_layout, null);
            holder.msgText = (TextViewWithPostfix) convertView.findViewById(R.id.msgText);
            holder.dateText = (TextView) convertView.findViewById(R.id.msgDate);
            holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.messageMainLayout);
            holder.textLayout = (LinearLayout) convertView.findViewById(R.id.messageTextLayout);
            holder.dateLayout = (LinearLayout) convertView.findViewById(R.id.messageDateLayout);
            holder.totalLayout = (RelativeLayout) convertView.findViewById(R.id.messageTotalLayout);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.messageContentMainLayout);
            holder.attachmentsLayout = (RelativeLayout) convertView.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            holder.attachmentsPanel = (FixedLineNumberLayout) convertView.findViewById(R.id.messageFileAttachmentsPanel);
            holder.infoBgLayout = (LinearLayout) convertView.findViewById(R.id.messageInfoBgLayout);
            holder.moreImgLayout = (LinearLayout) convertView.findViewById(R.id.messageMoreImgLayout);
            holder.moreImg = (ImageView) convertView.findViewById(R.id.messageMoreImg);
            holder.dummyMenuImg = (ImageView) convertView.findViewById(R.id.msgDummyMenuImg);
            holder.contextMenuLayout = (LinearLayout) convertView.findViewById(R.id.msgContextMenuImgLayout);
            holder.contextMenuImg = (ImageView) convertView.findViewById(R.id.msgContextMenuImg);
            holder.attachTimeStatusLayout = (LinearLayout) convertView.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            holder.attachTimeText = (TextView) convertView.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            holder.attachStatusImg = (ImageView) convertView.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            holder.originalAuthorLayout = (LinearLayout) convertView.findViewById(R.id.messageOriginalAuthorLayout);
            holder.originalAuthorImg = (ImageView) convertView.findViewById(R.id.messageOriginalAuthorImg);
            holder.originalAuthorName = (TextView) convertView.findViewById(R.id.messageOriginalAuthorName);
            holder.originalSendDate = (TextView) convertView.findViewById(R.id.messageOriginalSendDate);

            holder.quoteLayout = (LinearLayout) convertView.findViewById(R.id.messageContentQuoteView);
            holder.quoteTopLine = (LinearLayout) convertView.findViewById(R.id.messageContentQuoteContentTopLine);
            holder.quoteSenderName = (TextView) convertView.findViewById(R.id.messageContentQuoteSenderName);
            holder.quoteTime = (TextView) convertView.findViewById(R.id.messageContentQuoteTimeValue);
            holder.quoteText = (TextView) convertView.findViewById(R.id.messageContentQuoteTextValue);

            holder.favoriteLeftLayout = (LinearLayout) convertView.findViewById(R.id.msgFavoriteImgLeftLayout);
            holder.favoriteLeftImg = (ImageView) convertView.findViewById(R.id.msgFavoriteImgLeft);
            holder.flagLeftLayout = (LinearLayout) convertView.findViewById(R.id.msgMarkFlagImgLeftLayout);
            holder.flagLeftImg = (ImageView) convertView.findViewById(R.id.msgMarkFlagImgLeft);
            holder.reminderLeftLayout = (LinearLayout) convertView.findViewById(R.id.msgMarkReminderImgLeftLayout);
            holder.reminderLeftImg = (ImageView) convertView.findViewById(R.id.msgMarkReminderImgLeft);
            holder.favoriteRightLayout = (LinearLayout) convertView.findViewById(R.id.msgFavoriteImgRightLayout);
            holder.favoriteRightImg = (ImageView) convertView.findViewById(R.id.msgFavoriteImgRight);
            holder.flagRightLayout = (LinearLayout) convertView.findViewById(R.id.msgMarkFlagImgRightLayout);
            holder.flagRightImg = (ImageView) convertView.findViewById(R.id.msgMarkFlagImgRight);
            holder.reminderRightLayout = (LinearLayout) convertView.findViewById(R.id.msgMarkReminderImgRightLayout);
            holder.reminderRightImg = (ImageView) convertView.findViewById(R.id.msgMarkReminderImgRight);

            holder.cachedLeftOffset = -1;
            holder.cachedRightOffset = -1;

            holder.msgTotalLayout = (RelativeLayout) convertView.findViewById(R.id.messageMsgTotalLayout);

            holder.dummyLeftFlow = (FlowLayout) convertView.findViewById(R.id.messageMsgDummyLeftLayout);
            holder.dummyRightFlow = (FlowLayout) convertView.findViewById(R.id.messageMsgDummyRightLayout);

            holder.dummyLeftTotalLayout = (LinearLayout) convertView.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            holder.dummyRightTotalLayout = (LinearLayout) convertView.findViewById(R.id.messageMsgDummyRightTotalLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int bottomPad = 0;
        if (hasTail) {
            bottomPad = bottomSpacing;
        }

        // Outgoing rows pad on the left and align right; incoming rows pad on the right and align
        // left, so the empty margin faces away from the sender's side.
        int leftPad = 0;
        int rightPad = 0;
        if (msg.outgoing) {
            leftPad = sideMarginLarge;
            rightPad = 0;

            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
        } else {
            leftPad = 0;
            rightPad = sideMarginSmall;

            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
        }

        // The mark column sits on the side opposite the bubble's alignment: left of outgoing
        // bubbles, right of incoming ones.
        holder.dummyLeftTotalLayout.setVisibility(msg.outgoing ? View.VISIBLE : View.GONE);
        holder.dummyLeftTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPaddingDp(msg), activity), 0, 0);

        holder.dummyRightTotalLayout.setVisibility(msg.outgoing ? View.GONE : View.VISIBLE);
        holder.dummyRightTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPaddingDp(msg), activity), 0, 0);

        holder.dummyLeftFlow.setOneLineMode(true);
        holder.dummyRightFlow.setOneLineMode(true);

        holder.totalLayout.setPadding(leftPad, 0, rightPad, bottomPad);

        // Example: availableWidth 1080 and contentMaxMargin 195 leave 885px before the bubble's
        // nine-patch padding is subtracted below.
        int textWidth = contentAvailableWidth - contentMaxMargin;

        holder.msgText.setTextColor(Color.parseColor("#000000"));

        ViewUtils.applyFont(holder.msgText, activity);
        ViewUtils.setTextSize(holder.msgText, FontSettings.getTextSize());
        // Runs after setTextSize, so the pixel size captured in the constructor is the one that
        // stays in effect.
        ViewUtils.setTextSizePx(holder.msgText, fontSize);
        ViewUtils.setLineSpacing(holder.msgText, ViewUtils.dpToPx(FontSettings.getMessageLineSpacing(), activity));

        // Both the menu image and its layout are tagged with the message so the shared menu
        // listener can tell which row was tapped.
        if (holder.contextMenuImg != null && holder.contextMenuLayout != null) {
            holder.contextMenuImg.setTag(msg);
            holder.contextMenuImg.setBackground(null);
            holder.contextMenuImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_message_menu"));

            holder.contextMenuLayout.setTag(msg);

            if (menuClickListener != null) {
                holder.contextMenuImg.setOnClickListener(menuClickListener);
                holder.contextMenuLayout.setOnClickListener(menuClickListener);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contextMenuLayout.getLayoutParams();
                if (params == null) {
                    app.ui.Logger.warn("MENUPARAMS", "params null!");
                } else {
                    // Outgoing: 3.5dp, top 8.75dp with a tail or 1dp without. Incoming:
                    // sideMarginSmall minus 6dp, plus 1dp without a tail, top 11dp or 1dp. The
                    // horizontal value is passed as the right margin.
                    int left = 0;
                    float h = 0;
                    if (msg.outgoing) {
                        left = ViewUtils.dpToPx(3.5f, activity);
                        if (msg.hasTail) {
                            h = 8.75f;
                        } else {
                            h = 1f;
                        }
                    } else {
                        left = sideMarginSmall - ViewUtils.dpToPx(6f, activity);
                        if (msg.hasTail) {
                            h = 11f;
                        } else {
                            h = 1f;

                            left += ViewUtils.dpToPx(1f, activity);
                        }
                    }

                    params.setMargins(0, ViewUtils.dpToPx(h, activity), left, 0);
                    holder.contextMenuLayout.setLayoutParams(params);
                }
            }
        }

        if (holder.dummyMenuImg != null) {
            holder.dummyMenuImg.setTag(msg);
        }

        final ImageView menuImage = holder.contextMenuImg;
        // Forwards to the external long-click listener with the menu image rather than the touched
        // view, so the listener always sees a view tagged with this row's message.
        View.OnLongClickListener ll = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (menuImage != null && itemLongClickListener != null) {
                    return itemLongClickListener.onLongClick(menuImage);
                }
                return false;
            }
        };

        holder.textLayout.setOnLongClickListener(ll);
        // Returns false so that the touch still reaches the long-click and child handling; its
        // only effect is clearing highlights.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                removeHighlights();

                return false;
            }
        });

        boolean showFlag = isFlagged(msg);
        // The flagged state changes only the drawable; the cast assumes every one of the eight
        // resources is a nine-patch.
        NinePatchDrawable d = (NinePatchDrawable) ResourceUtils.getDrawable(activity, getBubbleResId(msg, showFlag));

        BackgroundUtils.setBackground(holder.textLayout, d);

        Rect paddings = new Rect();
        int featureW1 = ViewUtils.dpToPx(7f, activity);
        int measuredWidth = 0;

        // When the nine-patch reports padding, its left and right insets are taken from the text
        // width. Example: 885 minus insets 30 and 20 gives 835, then minus featureW1 (21px at
        // density 3) gives maxTextWidth 814.
        if (d.getPadding(paddings)) {
            int featureW = Math.abs(paddings.left) + Math.abs(paddings.right);

            textWidth = textWidth - featureW;

            measuredWidth = textWidth - featureW1;
        } else {
            measuredWidth = textWidth;
        }

        int maxTextWidth = textWidth - featureW1;
        // width budget for inline images of the text and the quote
        int imageMaxWidth = measuredWidth - featureW1;
        msg.setTextWidth(maxTextWidth);

        boolean hasFavoriteFlag = false;
        boolean hasMarkFlag = false;
        int markColorId = 0;
        int hasReminder = -1;

        // When access is denied, the favorite lookup is skipped and every mark, reminder and
        // favorite icon stays hidden, since none of the image/layout pairs below get assigned.
        boolean logicEnabled = AccessChecker.canAccess(AccessChecker.USER_MESSAGES, msg.chatId, msg.msgId);
        try {
            FavoriteStore.FavoriteInfo markFavoriteInfo = logicEnabled ? FavoriteStore.find(new FavoriteStore.MarkLinkInfo(msg.chatId, msg.msgId, "msgs_with_user")) : null;
            // Both flags are set together, and only for an active, linked entry with a key;
            // markColorId stays 0 (gray) when the key has no stored color.
            if (markFavoriteInfo != null && markFavoriteInfo.active) {
                if (markFavoriteInfo.linked && markFavoriteInfo.key != null) {
                    hasFavoriteFlag = true;

                    Integer cIdd = Element.markColors.get(markFavoriteInfo.key);
                    if (cIdd != null) {
                        markColorId = cIdd.intValue();
                    }

                    hasMarkFlag = true;

                    Integer currentReminder = Element.reminderTimes.get(markFavoriteInfo.key);
                    if (currentReminder != null) {
                        if (currentReminder.intValue() > 0) {
                            // Reminder times are in seconds. Example: a reminder at 1000 with the
                            // clock at 2000 is due (1); a reminder at 3000 is pending (0); zero,
                            // negative or missing means none (-1).
                            boolean isRemind = currentReminder.intValue() <= (System.currentTimeMillis() / 1000);
                            if (isRemind) {
                                hasReminder = 1;
                            } else {
                                hasReminder = 0;
                            }
                        } else {
                            hasReminder = -1;
                        }
                    } else {
                        hasReminder = -1;
                    }

                    // The stored level may only raise the state computed from reminderTimes, never
                    // lower it.
                    hasReminder = Math.max(hasReminder, FavoriteStore.getReminderLevel(markFavoriteInfo.key.first, markFavoriteInfo.key.second));
                }
            }
        } catch (Exception err) {
            // Any failure in the lookup leaves the flags at their defaults, so the row still binds
            // without marks.
            app.ui.Logger.logException(err);
            app.ui.Logger.warn("MLA", "markFavoriteInfo");
        }

        // Recycled rows may still show icons from another message, so all mark and reminder
        // layouts are hidden first and re-shown only where this message needs them.
        holder.flagLeftLayout.setVisibility(View.GONE);
        holder.flagRightLayout.setVisibility(View.GONE);
        holder.reminderLeftLayout.setVisibility(View.GONE);
        holder.reminderRightLayout.setVisibility(View.GONE);

        FlowLayout dummyFlow = null;

        ImageView markFlagImg = null;
        LinearLayout markFlagLayout = null;

        ImageView reminderImg = null;
        LinearLayout reminderLayout = null;

        ImageView favoriteImg = null;
        LinearLayout favoriteLayout = null;

        if (logicEnabled) {
            if (msg.outgoing) {
                dummyFlow = holder.dummyLeftFlow;

                if (hasFavoriteFlag) {
                    markFlagImg = holder.flagLeftImg;
                    markFlagLayout = holder.flagLeftLayout;
                }

                if (hasMarkFlag) {
                    reminderImg = holder.reminderLeftImg;
                    reminderLayout = holder.reminderLeftLayout;
                }

                favoriteImg = holder.favoriteLeftImg;
                favoriteLayout = holder.favoriteLeftLayout;
            } else {
                dummyFlow = holder.dummyRightFlow;

                if (hasFavoriteFlag) {
                    markFlagImg = holder.flagRightImg;
                    markFlagLayout = holder.flagRightLayout;
                }

                if (hasMarkFlag) {
                    reminderImg = holder.reminderRightImg;
                    reminderLayout = holder.reminderRightLayout;
                }

                favoriteImg = holder.favoriteRightImg;
                favoriteLayout = holder.favoriteRightLayout;
            }

            if (dummyFlow != null) {
                dummyFlow.setMaxLinesCount(3);
            }
        }

        // equals(null) is false, so when no flow was chosen both flows are hidden.
        if (!holder.dummyLeftFlow.equals(dummyFlow)) {
            holder.dummyLeftFlow.setVisibility(View.GONE);
        }

        if (!holder.dummyRightFlow.equals(dummyFlow)) {
            holder.dummyRightFlow.setVisibility(View.GONE);
        }

        // A reminder image that will not show for this message gets its alarm animation stopped
        // and its rotation reset, because a recycled row could still be animating from the message
        // it showed before.
        if (!holder.reminderLeftImg.equals(reminderImg)) {
            AnimationManager.updateTarget(AnimationManager.ALARM, holder.reminderLeftImg, false, "user_msgs_fav_reminder", activity);

            holder.reminderLeftImg.setPivotX(0f);
            holder.reminderLeftImg.setPivotY(0f);
            holder.reminderLeftImg.setRotation(0f);
        }

        if (!holder.reminderRightImg.equals(reminderImg)) {
            AnimationManager.updateTarget(AnimationManager.ALARM, holder.reminderRightImg, false, "user_msgs_fav_reminder", activity);

            holder.reminderRightImg.setPivotX(0f);
            holder.reminderRightImg.setPivotY(0f);
            holder.reminderRightImg.setRotation(0f);
        }

        // The chosen flow gets the shared bg_mark_params nine-patch as its background each time it
        // is shown.
        if (dummyFlow != null) {
            dummyFlow.setVisibility(View.VISIBLE);

            NinePatchDrawable dd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.bg_mark_params);

            BackgroundUtils.setBackground(dummyFlow, dd);
        }

        int topBottomPadding = ViewUtils.dpToPx(5f, activity);
        if (markFlagLayout != null && markFlagImg != null) {
            {
                String c = "$user_image;@drawable;vmg_empty_scale=4f;";
                // Colors 1 to 5 select a named colored icon; 0 and any other value fall back to
                // gray.
                switch (markColorId) {
                    case 1: {
                        c += "vmg_atton_blue";
                        break;
                    }
                    case 2: {
                        c += "vmg_atton_black";
                        break;
                    }
                    case 3: {
                        c += "vmg_atton_yellow";
                        break;
                    }
                    case 4: {
                        c += "vmg_atton_red";
                        break;
                    }
                    case 5: {
                        c += "vmg_atton_green";
                        break;
                    }
                    case 0:
                    default: {
                        c += "vmg_atton_gray";
                        break;
                    }
                }

                Drawable markDrawable = ResourceUtils.loadDrawable(c);
                // A mutated copy from the constant state lets this row's drawable change without
                // touching the cached instance shared by other rows.
                markFlagImg.setImageDrawable(markDrawable.getConstantState().newDrawable().mutate());
                BackgroundUtils.setBackground(markFlagImg, null);

                markFlagImg.setVisibility(View.VISIBLE);
                markFlagImg.setTag(msg);
                markFlagImg.setOnClickListener(this.favoriteClickListener);

                markFlagLayout.setVisibility(View.VISIBLE);
                markFlagLayout.setTag(msg);
                markFlagLayout.setOnClickListener(this.favoriteClickListener);
            }
        }

        if (reminderLayout != null && reminderImg != null) {
            reminderLayout.setTag(msg);
            reminderImg.setTag(msg);

            {
                // The icon is active for a pending or due reminder (level 0 or more), but only a
                // due reminder (above 0) starts the animation; otherwise the rotation is reset to
                // rest.
                boolean reminderButtonPressed = hasReminder > 0;

                Drawable alarmDrawable = ResourceUtils.loadDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", hasReminder >= 0 ? "vmg_alarm" : "vmg_alarm_inactive"));
                reminderImg.setImageDrawable(alarmDrawable.getConstantState().newDrawable().mutate());
                BackgroundUtils.setBackground(reminderImg, null);

                if (reminderButtonPressed) {
                    AnimationManager.updateTarget(AnimationManager.ALARM, reminderImg, true, "user_msgs_fav_reminder", activity);
                } else {
                    AnimationManager.updateTarget(AnimationManager.ALARM, reminderImg, false, "user_msgs_fav_reminder", activity);

                    reminderImg.setPivotX(0f);
                    reminderImg.setPivotY(0f);
                    reminderImg.setRotation(0f);
                }

                reminderImg.setVisibility(View.VISIBLE);
                reminderImg.setOnClickListener(this.reminderClickListener);

                reminderLayout.setVisibility(View.VISIBLE);
                reminderLayout.setOnClickListener(this.reminderClickListener);
            }
        }

        if (favoriteLayout != null && favoriteImg != null) {
            {
                favoriteImg.setVisibility(View.VISIBLE);
                favoriteLayout.setVisibility(View.VISIBLE);

                BackgroundUtils.setBackground(favoriteImg, null);
                favoriteImg.setTag(msg);
                favoriteImg.setOnClickListener(this.flagClickListener);

                favoriteLayout.setTag(msg);
                favoriteLayout.setOnClickListener(this.flagClickListener);
            }
        }

        // The listener re-applies the attachment width whenever the panel is measured, using the
        // widths cached on the message by an earlier bind (originalAuthorWidth and contentWidth).
        holder.attachmentsPanel.setPAD_V(ViewUtils.dpToPx(2f, activity));

        final RelativeLayout attachmentsLayout = holder.attachmentsLayout;
        final FixedLineNumberLayout attachmentsPanel = holder.attachmentsPanel;
        if (attachmentsLayout != null && attachmentsPanel != null) {
            attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.OnMeasuredListener() {
                @Override
                public void onMeasured(View v) {
                    if (v != null) {
                        if (v == attachmentsPanel) {
                            applyAttachmentWidth(attachmentsLayout, attachmentsPanel, msg.originalAuthorWidth, msg.contentWidth);
                        }
                    }
                }
            });
        }

        final SpannableStringBuilder msgTextRendered;
        // These start from the message's cached quote fields; when no rendered quote is cached,
        // the parsing below overwrites them for this bind.
        SpannableStringBuilder quoteRendered = msg.renderedQuote;
        Element quoted = msg.quoteSender;
        Logger.MessageKey quotedKey = msg.quoteKey != null ? msg.quoteKey : new Logger.MessageKey(-1, -1); // a quote without msgid= is keyed -1:-1: the quote's tags below read the key, and null failed the bind
        int quotedDate = msg.quoteDate;

        // Rendering runs only when no rendered text is cached; any unresolved id in the text
        // clears the cache, so the whole parse repeats on each bind until every id resolves.
        if (msg.renderedText == null) {
            CharSequence s = null;
            HashSet<String> unresolvedIds = new HashSet<String>();
            String text = msg.text;
            ArrayList<String> imageUrls = new ArrayList<>();

            // A blocked message gets a small italic, underlined, dark-red notice line in BB-style
            // markup in front of its text.
            if (msg.isBlocked()) {
                text = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n" + text;
            }

            // Only the first "[quote " block is handled. It is cut out of the text before anything
            // else is rendered, whether its rendering is cached or not; it is parsed only when no
            // rendered quote is cached.
            int quoteTagStart = text.indexOf("[quote ");
            if (quoteTagStart >= 0) {
                // Example: in "a[quote msgid=1:2]hi[/quote]b", the header is cut from just past
                // the 7-character "[quote " to the first "]", the body lies between that "]" and
                // "[/quote]", and the text becomes "ab".
                int quoteTagClose = text.indexOf("[/quote]", quoteTagStart);
                if (quoteTagClose > 0) {
                    int quoteTagHeaderTagClose = text.indexOf("]", quoteTagStart);
                    // The header's closing bracket must come before [/quote]; otherwise the block
                    // is left in the text as it is.
                    if (quoteTagHeaderTagClose < quoteTagClose) {
                        String quoteText = text.substring(quoteTagHeaderTagClose + 1, quoteTagClose);
                        String quoteHeader = text.substring(quoteTagStart + 7, quoteTagHeaderTagClose);
                        text = text.substring(0, quoteTagStart) + text.substring(quoteTagClose + 8);

                        if (quoteRendered == null) {
                            quoteHeader = StringUtils.decodeAttrs(quoteHeader);

                            // The header is split on ";" into key=value tokens; unknown tokens are
                            // skipped and an empty header leaves the defaults in place.
                            StringUtils.LineReader lr = new StringUtils.LineReader(quoteHeader);
                            while (!lr.atEnd()) {
                                String s1 = lr.nextToken(";");
                                if (s1.length() > 0) {
                                    if (s1.startsWith("msgid=")) {
                                        Logger.MessageKey msgKey = Element.parseKey(s1.replace("msgid=", ""));
                                        // A msgid key is accepted only when both parts are 0 or
                                        // more, and a sender only when its first part is positive;
                                        // otherwise the defaults stay.
                                        if (msgKey.first >= 0 && msgKey.second >= 0) {
                                            quotedKey = msgKey;
                                        }
                                    } else if (s1.startsWith("sender=")) {
                                        Logger.MessageKey userKey = Element.parseKey(s1.replace("sender=", ""));
                                        if (userKey.first > 0 && userKey.second >= 0) {
                                            quoted = ElementFactory.getElement(userKey.second, userKey.first);
                                        }
                                    } else if (s1.startsWith("date=")) {
                                        int dateValue = StringUtils.parseInt(s1.replace("date=", ""), -1);
                                        quotedDate = dateValue;
                                    }
                                }
                            }

                            // A quote that ends with a files_json block is shortened to any text
                            // before it, a CRLF, and an italic label that is singular for one file
                            // and plural for several; with no files array the label is empty.
                            if (quoteText.endsWith("[/files_json]")) {
                                int fLast = quoteText.lastIndexOf("[files_json]");
                                if (fLast >= 0) {
                                    String a = quoteText.substring(0, fLast);
                                    if (fLast > 0) {
                                        a += "\r\n";
                                    }

                                    // 12 is the length of "[files_json]" and 13 the length of
                                    // "[/files_json]", so the substring is the JSON body between
                                    // them.
                                    String j = quoteText.substring(fLast + 12, quoteText.length() - 13);
                                    j = j.trim();

                                    JSONObject jo = JsonUtils.parse(j);
                                    String fName = "";
                                    if (jo != null) {
                                        JSONArray ja = JsonUtils.getArray(jo, "files", null);
                                        if (ja != null && ja.length() > 0) {
                                            fName = ja.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                        }
                                    }

                                    a += fName;

                                    quoteText = a;
                                }
                            }

                            float quoteSize = holder.quoteText.getTextSize();
                            // The quote is rendered at the quote view's own text size, with no
                            // image URL collection and no fixed title, and images capped at half
                            // of imageMaxWidth.
                            s = StringUtils.toSpannable(quoteText, quoteSize, unresolvedIds, imageMaxWidth / 2, imageMaxWidth / 2, null, null, -1, holder.quoteText.getPaint(), true);
                            if (s instanceof SpannableStringBuilder) {
                                quoteRendered = (SpannableStringBuilder) s;
                            } else {
                                quoteRendered = new SpannableStringBuilder(s);
                            }

                            // The parsed quote is cached only when it resolved completely;
                            // otherwise the cache is cleared so the next bind parses it again,
                            // while this bind still shows what was rendered.
                            if (unresolvedIds != null && unresolvedIds.size() > 0) {
                                msg.renderedQuote = null;
                                msg.quoteDate = -1;
                                msg.quoteSender = null;
                                msg.quoteKey = null;
                            } else {
                                msg.renderedQuote = quoteRendered;
                                msg.quoteDate = quotedDate;
                                msg.quoteSender = quoted;
                                msg.quoteKey = quotedKey;
                            }
                        }
                    }
                }
            }

            ArrayList<ForumMessage.MessageAttachment> attachments = null;

            // Attachments are read only from a files_json block at the very end of the text; a
            // block anywhere else stays part of the text.
            if (text.endsWith("[/files_json]")) {
                int fLast = text.lastIndexOf("[files_json]");
                if (fLast >= 0) {
                    String f = text.substring(fLast + "[files_json]".length(), text.length() - 13);
                    f = f.trim();

                    JSONObject jo = JsonUtils.parse(f);
                    if (jo != null) {
                        JSONArray ja = JsonUtils.getArray(jo, "files", null);
                        if (ja != null) {
                            try {
                                for (int i1 = 0; i1 < ja.length(); i1++) {
                                    JSONObject jsonItem = ja.getJSONObject(i1);

                                    if (jsonItem != null) {
                                        String ext = JsonUtils.getString(jsonItem, "file_ext", "");
                                        int fSize = JsonUtils.getInt(jsonItem, "file_size", 0);
                                        String fUrl = JsonUtils.getString(jsonItem, "file_url", "");
                                        String fInfoUrl = JsonUtils.getString(jsonItem, "file_info_url", "");
                                        String fName = JsonUtils.getString(jsonItem, "file_name", "");
                                        String fDelete = JsonUtils.getString(jsonItem, "file_delete", "");

                                        // An entry becomes an attachment only when it has a name
                                        // and at least one of a download URL or an info URL; other
                                        // entries are dropped.
                                        if (fUrl.length() > 0 || fInfoUrl.length() > 0) {
                                            if (fName.length() > 0) {
                                                ForumMessage.MessageAttachment attachment = new ForumMessage.MessageAttachment();

                                                attachment.name = fName;
                                                attachment.url = fUrl;
                                                attachment.infoUrl = fInfoUrl;
                                                attachment.size = fSize;
                                                attachment.ext = ext;
                                                attachment.deleteUrl = fDelete;

                                                if (attachments == null) {
                                                    attachments = new ArrayList<>();
                                                }

                                                attachments.add(attachment);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception err) {
                                // stop at the first malformed entry
                            }
                        }
                    }

                    // When the block starts the text there is nothing else to show, so the text
                    // view is hidden; otherwise only the part before the block is kept.
                    if (fLast == 0) {
                        msg.textHidden = true;
                        text = "";
                    } else {
                        if (fLast > 0) {
                            msg.textHidden = false;
                            text = String.format("%s", text.substring(0, fLast));
                        }
                    }
                }

            }

            String fixedTitle = ChatTitles.imageKey(null, msg.chatId, msg.msgId);

            float textSize = holder.msgText.getTextSize();
            // Unlike the quote, the main text collects image URLs into imageUrls and passes the
            // chat/message title key used for those images.
            s = StringUtils.toSpannable(text, textSize, unresolvedIds, imageMaxWidth / 2, imageMaxWidth / 2, imageUrls, fixedTitle, -1, holder.msgText.getPaint(), true);
            if (s instanceof SpannableStringBuilder) {
                msgTextRendered = (SpannableStringBuilder) s;
            } else {
                msgTextRendered = new SpannableStringBuilder(s);
            }

            // msg.imageUrls and msg.attachments are replaced only when there is something new, so
            // an empty result leaves any earlier lists on the message.
            msg.hasImages = imageUrls.size() > 0;
            if (imageUrls.size() > 0) {
                msg.imageUrls = new ArrayList<>();
                msg.imageUrls.addAll(imageUrls);
            }

            if (attachments != null && attachments.size() > 0) {
                msg.attachments = new ArrayList<>();
                msg.attachments.addAll(attachments);
            }

            // Refreshes or drops the per-message markup string that getImageUrls returns.
            storeImageUrls(msg, imageUrls);

            msg.unresolvedCount = unresolvedIds.size();
            if (unresolvedIds.size() > 0) {
                msg.renderedText = null;
            } else {
                msg.renderedText = msgTextRendered;
            }

            // Ids that could not be resolved while rendering are added to pendingIds and loaded;
            // their load (message 3) draws the rows again (onElementChanged).
            this.pendingIds.addAll(unresolvedIds);
            // Each unresolved key asks for a sync of the element it names, so a later element
            // change can reach onElementChanged.
            for (String key : unresolvedIds) {
                logging.ElementSync.touch(ElementFactory.getElement(Element.parseKey(key).second, 2));
            }
        } else {
            msgTextRendered = msg.renderedText;
        }

        // An empty rendered quote counts as no quote, and the quote layout is hidden.
        boolean hasQuote = quoteRendered != null && quoteRendered.length() > 0;

        if (holder.quoteLayout != null) {
            if (hasQuote) {
                // The quote body and its time are drawn at 90% of the configured text and date
                // sizes.
                float fontBase = FontSettings.getTextSize() * 0.9f;
                float fontDate = FontSettings.getDateSize() * 0.9f;

                int quoteColor = MessageColors.quoteTextColor;

                if (holder.quoteText != null) {
                    ViewUtils.applyFont(holder.quoteText, null);
                    ViewUtils.setTextSize(holder.quoteText, fontBase);

                    holder.quoteText.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteText.setTextColor(quoteColor);
                    holder.quoteText.setText(quoteRendered);
                }

                // Touching the quoted element here requests its sync even while a cached quote is
                // being shown.
                if (holder.quoteSenderName != null && quoted != null) {
                    ViewUtils.applyFont(holder.quoteSenderName, null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(holder.quoteSenderName, fontBase);

                    logging.ElementSync.touch(quoted);
                    holder.quoteSenderName.setText(quoted.getName());

                    holder.quoteSenderName.setTextColor(quoteColor);

                    // Without a sender listener the tags and listeners are cleared, so a recycled
                    // row cannot keep a previous message's quote click.
                    if (senderClickListener != null) {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(new Logger.MessageRef(quotedKey.first, quotedKey.second, quotedDate));
                            holder.quoteTopLine.setOnClickListener(senderClickListener);
                        }

                        holder.quoteSenderName.setTag(new Logger.MessageRef(quotedKey.first, quotedKey.second, quotedDate));
                        holder.quoteSenderName.setOnClickListener(senderClickListener);
                    } else {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }

                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                }

                // The time is shown only for a positive date; its click uses senderClickListener
                // only when a sender is known.
                if (holder.quoteTime != null && quotedDate > 0) {
                    ViewUtils.applyFont(holder.quoteTime, null);
                    ViewUtils.setTextSize(holder.quoteTime, fontDate);
                    holder.quoteTime.setTextColor(quoteColor);

                    String s = StringUtils.formatDate(msg.timeFormat, quotedDate);
                    holder.quoteTime.setText(s);

                    if (quoted != null) {
                        holder.quoteTime.setTag(new Logger.MessageRef(quotedKey.first, quotedKey.second, quotedDate));
                        holder.quoteTime.setOnClickListener(senderClickListener);
                    } else {
                        holder.quoteTime.setTag(null);
                        holder.quoteTime.setOnClickListener(null);
                    }
                }
            }

            // Every quote view carries a fresh MessageRef of the quoted key and date, so a click
            // can open the quoted message.
            if (hasQuote) {
                holder.quoteLayout.setTag(new Logger.MessageRef(quotedKey.first, quotedKey.second, quotedDate));
                if (holder.quoteText != null) {
                    holder.quoteText.setTag(new Logger.MessageRef(quotedKey.first, quotedKey.second, quotedDate));
                }
            } else {
                holder.quoteLayout.setTag(null);
                if (holder.quoteText != null) {
                    holder.quoteText.setTag(null);
                }
            }

            if (hasQuote) {
                holder.quoteLayout.setOnClickListener(senderClickListener);

                if (holder.quoteText != null) {
                    holder.quoteText.setOnClickListener(senderClickListener);
                }
            } else {
                holder.quoteLayout.setOnClickListener(null);
                if (holder.quoteText != null) {
                    holder.quoteText.setOnClickListener(null);
                }
            }

            holder.quoteLayout.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        }

        holder.msgText.setText(msgTextRendered);

        // Forces the text view to lay out again with the new text before the postfix and line
        // limits are applied.
        ViewUtils.relayout(holder.msgText);

        // The tail is two spaces and the short time, plus one space when a status icon follows,
        // all sized in pixels from the date font size.
        String tail = "  " + msg.getTimeText(false);

        boolean needsStatus = needsStatusIcon(msg);

        if (needsStatus) {
            tail += " ";
        }

        SpannableStringBuilder postfix = new SpannableStringBuilder(tail);

        int pxSizeTime = (int) ViewUtils.spToPx(FontSettings.getDateSize(), activity);

        postfix.setSpan(new AbsoluteSizeSpan(pxSizeTime), 0, tail.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        Drawable statusIcon = null;
        Drawable sendingIcon = null;
        boolean isSending = false;

        if (needsStatus) {
            if (statusIconWidth < 0) {
                statusIconWidth = (int) ResourceUtils.getFraction(0.2f, true);
            }

            if (statusIconHeight < 0) {
                statusIconHeight = (int) ResourceUtils.getFraction(0.2f, false);
            }

            {
                statusIcon = ResourceUtils.loadDrawable(msg.getStatusIconName());
                if (statusIcon != null) {
                    statusIcon = statusIcon.getConstantState().newDrawable().mutate();
                    statusIcon.setBounds(0, 0, statusIconWidth, statusIconHeight);
                }

            }

            // The sending icon appears for an undelivered message that either failed or has no
            // server id yet (serverId < 0) and is not blocked; a delivered message never shows it.
            isSending = !msg.isDelivered() ? (msg.isFailed() || (msg.serverId < 0 && !msg.isBlocked())) : false;

            if (isSending) {
                {
                    sendingIcon = ResourceUtils.loadDrawable("@drawable;vmg_status_message_sending");
                    if (sendingIcon != null) {
                        sendingIcon = sendingIcon.getConstantState().newDrawable().mutate();
                        sendingIcon.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                }
            }
        }

        // lineCount below zero means not yet counted; once counted, it is cached on the message
        // and reused on later binds.
        final boolean expanded = msg.expanded;
        int lCount = msg.lineCount;

        // line counting routine
        boolean hasImages = msg.imageUrls != null && msg.imageUrls.size() > 0;
        // A message whose text was only an attachment block counts as having attachments even when
        // msg.attachments is empty.
        boolean hasAttachments = !msg.textHidden ? msg.attachments != null && msg.attachments.size() > 0 : true;

        boolean shouldShowMoreButton = false;
        if (!expanded) {

            if (lCount < 0) {
                lCount = ViewUtils.countLines(msgTextRendered, holder.msgText.getPaint(), maxTextWidth);
                msg.lineCount = lCount;

                // The last-line width is stored only for a single line with no images or
                // attachments; otherwise it is -1, so the extra padding below is skipped.
                if (lCount == 1) {
                    if (!hasImages && !hasAttachments) {
                        msg.lineWidth = ViewUtils.lastLineWidth(msgTextRendered, holder.msgText.getPaint());
                    } else {
                        msg.lineWidth = -1;
                    }
                }
            }

            // A collapsed message of 15 lines or more gets the more arrow and is clamped to 10
            // lines; moreVisible is only set here and is not cleared by this method.
            if (lCount >= 15) {
                shouldShowMoreButton = true;

                msg.moreVisible = true;
            }
        }

        // again if one line
        {
            // Example: lineWidth 700, offset 15, maxTextWidth 814: since 715 ≤ 814 the content's
            // right padding grows by 15 to leave room for the inline time postfix.
            if (lCount == 1 && msg.lineWidth > 0) {
                int ofs = ViewUtils.dpToPx(5f, activity);

                if (msg.lineWidth + ofs <= maxTextWidth) {
                    featureW1 += ofs;
                }
            }
        }

        if (holder.contentLayout != null) {
            holder.contentLayout.setPadding(0, 0, featureW1, 0);
        }

        // A forced single line suppresses the clamp; the first toggle of the more arrow clears the
        // force.
        if (msg.forceSingleLine) {
            shouldShowMoreButton = false;
        }

        if (shouldShowMoreButton) {
            holder.msgText.setMinLines(1);
            holder.msgText.setMaxLines(10);
        } else {

            holder.msgText.setMinLines(0);
            holder.msgText.setMaxLines(Integer.MAX_VALUE);
        }

        int mmHeight = 0;
        if (holder.moreImgLayout != null) {
            holder.moreImgLayout.setVisibility(msg.moreVisible ? View.VISIBLE : View.GONE);

            if (holder.moreImg != null && msg.moreVisible) {
                int arrowBottomTopSpacing = ViewUtils.dpToPx(2f, activity);

                // A negative top margin of the arrow height pulls the arrow up over the bubble's
                // bottom edge, and mmHeight tells the text view how much room the arrow takes.
                if (arrowHeight < 0) {
                    holder.moreImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    arrowHeight = holder.moreImg.getMeasuredHeight();
                }

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                p.setMargins(0, -arrowHeight, 0, 0);

                holder.moreImgLayout.setLayoutParams(p);
                holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), arrowBottomTopSpacing, holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());

                mmHeight = arrowHeight + arrowBottomTopSpacing;

                // The arrow points down (0°) while collapsed and up (180°) when expanded or too
                // short to need clamping.
                holder.moreImg.setRotation(shouldShowMoreButton ? 0 : 180f);
            }

            final TextViewWithPostfix msgTextV = holder.msgText;
            final ImageView moreImgV = holder.moreImg;

            final ForumMessage messageRef = msg;
            // The toggle works on the message object, not the position; it changes the line limits
            // and rotation right away and then dispatches the change with ownerId and the message.
            holder.moreImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    if (!messageRef.moreVisible) return;

                    boolean wasExpanded = messageRef.expanded;
                    if (msgTextV != null) {
                        if (wasExpanded) {
                            msgTextV.setMinLines(1);
                            msgTextV.setMaxLines(10);
                        } else {
                            msgTextV.setMinLines(0);
                            msgTextV.setMaxLines(Integer.MAX_VALUE);
                        }
                    }

                    messageRef.expanded = !wasExpanded;
                    messageRef.forceSingleLine = false;

                    if (moreImgV != null) {
                        float finalRotate = messageRef.expanded ? 180f : 0f;
                        moreImgV.setRotation(finalRotate);
                    }

                    ActionDispatcher.dispatch(142, 2, ownerId, msg);
                }
            });
        }

        // The time/status tail goes inline after the text only when there are no attachments;
        // otherwise it is drawn in a separate block placed under the attachments.
        boolean translate = !hasAttachments;

        holder.msgText.setSelected(false);
        holder.msgText.setVisibility(msg.textHidden ? View.GONE : View.VISIBLE);
        // The postfix cache is cleared before the width, message, arrow size and postfix are set,
        // and updatePostfix then lays them out together.
        holder.msgText.clearCache();
        holder.msgText.setMaxAvailableWidth(maxTextWidth);
        holder.msgText.setCorrespondingMsgItem(msg);
        holder.msgText.setMoreBtnSize(mmHeight);
        if (translate) {
            holder.msgText.setPostfixTextSize(pxSizeTime);
            holder.msgText.setPostfixTextColor("#ACB5DD");
            holder.msgText.setPostfixText(postfix);
            holder.msgText.setStatusDrawables(statusIcon, statusIconWidth, statusIconHeight, sendingIcon, isSending);
        } else {
            holder.msgText.hidePostfix();
        }
        holder.msgText.updatePostfix();

        TextView v = holder.msgText;
        if (v.getLayout() != null) {
            app.ui.Logger.warn("FIRSTLINE", "lay not null");
        }

        holder.msgText.setLinksClickable(true);

        // A recycled row may still hold a link selection from another message, so it is cleared
        // before the new movement method is installed.
        clearSelection();
        final View.OnLongClickListener finalItemLongClickListener = ll;
        // Resolves a tap to a URL span: a short tap opens the open-only link menu, a long-press
        // selects the link text and opens the full menu, and a long-press off any link is passed
        // on to the row's long-click wrapper.
        holder.msgText.setMovementMethod(LinkMovement.create(this.activity, new LinkMovement.LinkClickListener() {
            @Override
            public void onLinkClick(LinkMovement.LinkClickEvent e, boolean longClick) {
                if (e != null) {
                    int ex = (int) e.x;
                    int ey = (int) e.y;

                    Rect r = new Rect();
                    e.view.getGlobalVisibleRect(r);

                    // Screen coordinates are shifted by the view's total padding and scroll, then
                    // turned into a line and a character offset through the text layout.
                    int screenX = (int) e.rawX;
                    int screenY = (int) e.rawY;
                    int adjustedScreenX = screenX;
                    int adjustedScreenY = screenY;
                    adjustedScreenX -= e.view.getTotalPaddingLeft();
                    adjustedScreenY -= e.view.getTotalPaddingTop();

                    float txt_xf = e.rawX;
                    txt_xf -= (1.0f * e.view.getTotalPaddingLeft());

                    adjustedScreenX += e.view.getScrollX();
                    adjustedScreenY += e.view.getScrollY();
                    txt_xf += (1.0f * e.view.getScrollX());

                    Layout layout = e.view.getLayout();
                    int line = layout.getLineForVertical(adjustedScreenY);
                    int off = layout.getOffsetForHorizontal(line, txt_xf);

                    // More than one span can cover the offset, for example adjacent or nested
                    // links.
                    URLSpan[] spans = e.text.getSpans(off, off, URLSpan.class);

                    // multiple links in same position
                    if (spans.length != 0) {
                        String url = null;
                        boolean hasMultiple = spans.length > 1;

                        for (int i = 0; i < spans.length; i++) {
                            URLSpan u = spans[i];
                            int spanStart = e.text.getSpanStart(u);
                            int spanEnd = e.text.getSpanEnd(u);

                            if (spanStart > off) {
                                continue;
                            }

                            if (spanEnd < off) {
                                continue;
                            }

                            // with several candidates, pick the span whose horizontal extent holds the touch
                            boolean exit = false;
                            if (hasMultiple) {
                                double leftHorz = layout.getPrimaryHorizontal(spanStart);
                                double rightHorz = layout.getPrimaryHorizontal(spanEnd);

                                // When the span's end position is at or left of its start, as
                                // happens when the link wraps to the next line, only the left edge
                                // is checked.
                                if (rightHorz <= 0 || rightHorz < leftHorz) {
                                    if (adjustedScreenX >= leftHorz) {
                                        exit = true;
                                    }
                                } else {
                                    if (adjustedScreenX * 1.0d >= leftHorz && adjustedScreenX * 1.0d < rightHorz) {
                                        exit = true;
                                    }
                                }
                            } else {
                                exit = true;
                            }

                            if (exit) {
                                url = u.getURL();

                                break;
                            }
                        }

                        // A URL with the app's own prefix or naming an internal screen is kept as
                        // it is; any other URL is resolved first.
                        if (url != null) {
                            // URLs that are neither prefixed with the app scheme nor internal
                            // screen names go through LinkResolver.resolve first.
                            if (!url.startsWith("TalvovanAppUrlPrefix") && !ScreenNames.isInternalUrl(url)) {
                                url = LinkResolver.resolve(url);
                            }
                        }

                        if (selectionHolder != null && selectionHolder.spannable != null) {
                            Selection.setSelection(selectionHolder.spannable, 0, 0);
                            selectionHolder.spannable = null;
                        }

                        // A short tap gets only the open choice at the touch point, and the prior
                        // selection has been cleared just before.
                        if (!longClick) {
                            LinkClickHandler.showLinkMenuOpenOnly(url, activity, e.view, ex, ey, false);
                            return;
                        }

                        // The selection covers the last span found at the offset, which can differ
                        // from the one chosen for the URL when several overlap.
                        int selectionStart = e.text.getSpanStart(spans[spans.length - 1]);
                        int selectionEnd = e.text.getSpanEnd(spans[spans.length - 1]);

                        Selection.setSelection(e.text, selectionStart, selectionEnd);
                        selectionHolder.spannable = e.text;

                        LinkClickHandler.showLinkMenu(url, activity, e.view, ex, ey);
                        return;
                    }

                    // A tap that hits no link still clears any selection; only a long-press goes
                    // on to the row's long-click handler.
                    if (selectionHolder != null && selectionHolder.spannable != null) {
                        Selection.setSelection(selectionHolder.spannable, 0, 0);
                        selectionHolder.spannable = null;
                    }

                    if (longClick && finalItemLongClickListener != null) {
                        finalItemLongClickListener.onLongClick(null);
                    }
                }
            }
        }));

        holder.msgText.setFocusable(true);

        holder.msgText.setLinkTextColor(Color.parseColor("#002880"));

        // The date header is styled only when shown; its layout is hidden for every other message,
        // so a recycled row drops its old header.
        if (msg.showDate) {
            ViewUtils.applyFont(holder.dateText, activity);
            float sz = FontSettings.getTextSize();
            ViewUtils.setTextSize(holder.dateText, sz);

            holder.dateText.setText(msg.getTimeText(true));
            ViewUtils.applySecondaryFont(holder.dateText, activity);
            holder.dateText.setVisibility(View.VISIBLE);
        }
        holder.dateLayout.setVisibility(msg.showDate ? View.VISIBLE : View.GONE);

        // An undelivered message that is special, pinned or warned gets a pale green row
        // background; all other rows are transparent.
        if (!msg.isDelivered() && (msg.isSpecial() || msg.isPinned() || msg.isWarned())) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        } else {
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        if (holder.infoBgLayout != null) {
            holder.infoBgLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        int authorContainerRealWidth = 0;
        // A forwarded message shows the sender's avatar, name and original send date, then
        // measures the header and clamps its width against msg.originalAuthorWidth.
        if (holder.originalAuthorLayout != null && holder.originalAuthorImg != null && holder.originalAuthorName != null && holder.originalSendDate != null) {
            boolean hasOriginalAuthor = msg.hasOriginalAuthor();
            holder.originalAuthorLayout.setVisibility(hasOriginalAuthor ? View.VISIBLE : View.GONE);

            if (hasOriginalAuthor) {
                logging.ElementSync.touch(msg.sender);
                Drawable authorAvatar = AvatarFactory.createAvatar((BaseContact) msg.sender, true);
                holder.originalAuthorImg.setImageDrawable(authorAvatar);

                final ForumMessage finalMsg = msg;
                holder.originalAuthorImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.openElement(activity, finalMsg.sender);
                    }
                });

                ViewUtils.applyFont(holder.originalAuthorName, activity);
                float senderSize = FontSettings.getPrimaryTextSize();
                ViewUtils.setTextSize(holder.originalAuthorName, senderSize);
                String senderText = msg.sender.getName();
                holder.originalAuthorName.setText(senderText);

                ViewUtils.applyFont(holder.originalSendDate, activity);
                float sendDateSize = FontSettings.getDateSize();
                ViewUtils.setTextSize(holder.originalSendDate, sendDateSize);
                String sendDate = StringUtils.formatDateTime(msg.originalDate, false, false);
                holder.originalSendDate.setText(sendDate);

                holder.originalAuthorLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                authorContainerRealWidth = holder.originalAuthorLayout.getMeasuredWidth();

                authorContainerRealWidth = applyLinearWidth(holder.originalAuthorLayout, msg.originalAuthorWidth, authorContainerRealWidth);
            }
        }

        // A recycled row's attachment views are removed and the panel reset to WRAP_CONTENT before
        // this message's files are added.
        hideAttachments(holder.attachmentsLayout, holder.attachmentsPanel);

        int filesRealWidth = -1;
        int lastFileWidth = 0;
        int filesContainerRealWidth = 0;

        if (msg.attachments != null && msg.attachments.size() > 0) {
            int fileCount = 0;
            filesRealWidth = -1;
            for (int i1 = 0; i1 < msg.attachments.size(); i1++) {
                ForumMessage.MessageAttachment attachment = msg.attachments.get(i1);

                if (attachment != null) {
                    // A long-press on any attachment clicks the row's context-menu image, which
                    // opens the same menu as the menu button.
                    View attachmentView = createAttachmentView(activity, attachment, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (menuImage != null) {
                                menuImage.performClick();
                                return true;
                            }

                            return false;
                        }
                    }, fileCount > 0);

                    if (attachmentView != null) {
                        attachmentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lastFileWidth = attachmentView.getMeasuredWidth();
                        if (lastFileWidth > filesRealWidth) {
                            filesRealWidth = lastFileWidth;
                        }

                        holder.attachmentsPanel.addView(attachmentView);
                        fileCount++;
                    }
                }
            }

            // The container takes the wider of the widest file and the author header; without
            // attachments it takes the header width alone.
            if (filesRealWidth > authorContainerRealWidth) {
                filesContainerRealWidth = filesRealWidth;
            } else {
                filesContainerRealWidth = authorContainerRealWidth;
            }

            if (fileCount > 0) {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, maxTextWidth, filesContainerRealWidth);
            }
        } else {
            filesContainerRealWidth = authorContainerRealWidth;
        }

        // Stored on the message so the panel's measured listener can re-apply it when the panel is
        // measured later.
        msg.contentWidth = filesContainerRealWidth;

        holder.attachTimeStatusLayout.setVisibility(translate ? View.GONE : View.VISIBLE);

        if (!translate) {
            holder.attachTimeText.setTypeface(holder.msgText.getTypeface());
            holder.attachTimeText.setText(postfix);
            holder.attachTimeText.setTextColor(Color.parseColor("#ACB5DD"));

            // Shows the sending animation when a send is in progress, otherwise the still status
            // icon with its rotation reset; with neither icon the image is hidden.
            if (statusIcon != null || (sendingIcon != null && isSending)) {
                {
                    ViewUtils.setSize(holder.attachStatusImg, statusIconWidth, statusIconHeight);

                    if (isSending) {
                        holder.attachStatusImg.setImageDrawable(sendingIcon);
                        AnimationManager.updateTarget(AnimationManager.STATUS, holder.attachStatusImg, true, "msg.getstatus", activity);
                    } else {
                        AnimationManager.updateTarget(AnimationManager.STATUS, holder.attachStatusImg, false, "msg.getstatus", activity);

                        holder.attachStatusImg.setPivotX(0f);
                        holder.attachStatusImg.setPivotY(0f);
                        holder.attachStatusImg.setRotation(0f);

                        holder.attachStatusImg.setImageDrawable(statusIcon);
                    }
                }
                holder.attachStatusImg.setVisibility(View.VISIBLE);
            } else {
                holder.attachStatusImg.setVisibility(View.GONE);
            }

            // Measured unbounded to get the natural width and height of the time/status block for
            // the placement rules below.
            holder.attachTimeStatusLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int measuredTimeStatusContainerWidth = holder.attachTimeStatusLayout.getMeasuredWidth();
            int measuredTimeStatusContainerHeight = holder.attachTimeStatusLayout.getMeasuredHeight();

            int topMargin = 0;
            boolean widenAttachments = false;

            // A negative top margin lifts the time onto the last attachment's row when it fits.
            // With the widest file at or over the limit, it fits only if the last file plus the
            // time stays within maxTextWidth.
            if (filesRealWidth >= maxTextWidth) {
                if (measuredTimeStatusContainerWidth + lastFileWidth > maxTextWidth) {
                    topMargin = 0;
                } else {
                    topMargin = -measuredTimeStatusContainerHeight;
                }
            } else {
                // In layout mode 1 the time sits beside the last file when both fit, and the
                // attachment width grows to that sum. Example: last file 500 plus time 200 gives
                // 700 < 814, so contentWidth becomes 700.
                if (msg.getLayoutMode() == 1) {
                    int realWidth = measuredTimeStatusContainerWidth + lastFileWidth;
                    if (realWidth < maxTextWidth) {
                        topMargin = -measuredTimeStatusContainerHeight;
                        widenAttachments = true;

                        if (realWidth > msg.contentWidth) {
                            msg.contentWidth = realWidth;
                        }
                    } else {
                        topMargin = 0;
                    }
                } else {
                    // Otherwise the room beside the last file is the smaller of the limit and the
                    // widest file, minus the last file. Example: min(814, 600) − 400 = 200, which
                    // holds a 180px time, so it overlaps.
                    int maxLocReal = Math.min(maxTextWidth, filesRealWidth) - lastFileWidth;
                    if (maxLocReal < measuredTimeStatusContainerWidth) {
                        topMargin = 0;
                    } else {
                        topMargin = -measuredTimeStatusContainerHeight;
                    }
                }
            }

            if (widenAttachments && measuredTimeStatusContainerWidth > 0) {
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, maxTextWidth, msg.contentWidth);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.attachTimeStatusLayout.getLayoutParams();
            if (params != null) {
                params.setMargins(0, topMargin, 0, 0);
                holder.attachTimeStatusLayout.setLayoutParams(params);
            }
        }

        holder.totalLayout.requestLayout();

        // Highlights never outlive a rebind of any row.
        removeHighlights();

        return convertView;
    }

    /**
     * Example with two URLs:
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>", stored under the
     * chat/message key; an empty list removes the entry.
     */
    private void storeImageUrls(ForumMessage message, ArrayList<String> imageUrls) {
        if (message == null) return;

        Logger.MessageKey mKey = new Logger.MessageKey(message.chatId, message.msgId);

        if (imageUrls == null || imageUrls.size() == 0) {
            imageUrlsByMsgId.remove(mKey);

            return;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < imageUrls.size(); i++) {
            final String format = "<%s>%s</%s>";

            String name = String.format("img_url_%d", i);
            builder.append(String.format(format, name, imageUrls.get(i), name));
        }

        builder.append(String.format("<%s>%d</%s>", "img_count", imageUrls.size(), "img_count"));

        imageUrlsByMsgId.put(mKey, builder.toString());
    }

    /**
     * A null panel leaves everything as it is; passing -1 as both widths makes
     * applyAttachmentWidth fall back to WRAP_CONTENT.
     */
    private void hideAttachments(RelativeLayout attachmentsRelativeLayout, FixedLineNumberLayout attachmentsPanel) {
        if (attachmentsPanel == null) {
            return;
        }

        attachmentsPanel.removeAllViews();
        attachmentsPanel.setVisibility(View.GONE);
        applyAttachmentWidth(attachmentsRelativeLayout, attachmentsPanel, -1, -1);
    }

    /**
     * Returns the markup saved by storeImageUrls for a key built from chat and message id, or null
     * when the key is null or nothing was stored.
     */
    public String getImageUrls(Logger.MessageKey key) {
        if (key == null) return null;

        return imageUrlsByMsgId.get(key);
    }

    /** An element loaded (message 3): the rows that named it while it was unknown are drawn again. */
    public void onElementChanged(Object element) {
        // Redraws only when the element's ref was still pending, so repeated notifications for the
        // same element cause one redraw.
        if (element instanceof Element && pendingIds.remove(Element.toRef((Element) element))) {
            notifyDataSetChanged();
        }
    }

    /**
     * Reporting false makes the ListView ask isEnabled for each position instead of assuming every
     * row is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    /**
     * The listener is cleared before it runs, so it fires once, and a listener that registers a
     * new one or triggers another change does not run again in the same call.
     */
    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

        if (dataSetChangedListener != null) {
            View.OnClickListener c = dataSetChangedListener;
            dataSetChangedListener = null;

            c.onClick(null);
        }
    }

    /**
     * An empty marked set returns false at once without a lookup.
     */
    public boolean isFlagged(ForumMessage message) {
        if (message == null) return false;
        if (this.markedIds.size() == 0) return false;

        return markedIds.contains(message.chatId, message.msgId);
    }

    public boolean isUpdating() {
        return busyDepth > 0;
    }

    public void setDataSetChangedListener(View.OnClickListener listener) {
        dataSetChangedListener = listener;
    }

    /**
     * Asks the message itself whether it can be retried; if so the reload callback runs and true
     * is returned, otherwise nothing happens.
     */
    public boolean retryIfNeeded(ForumMessage message) {
        if (message == null) return false;
        if (message.isRetryable()) {
            invokeCallback();
            return true;
        }

        return false;
    }

    private void invokeCallback() {
        if (reloadCallback != null) {
            reloadCallback.onAction();
        }
    }
}
