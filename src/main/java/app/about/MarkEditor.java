/*
 * Drives an editor screen for one mark: a text body with image attachments, a colour flag, a
 * reminder that is either a fixed time or a periodic text, and a favourite link to a source
 * message. The host activity builds it with the stored values, hands it the views through
 * bindViews, which wires the listeners and shows those values, and then forwards activity results,
 * permission answers, back presses and handler messages to the public methods. The original*
 * fields hold the last loaded or saved baseline. collectEditState compares the views against that
 * baseline, and trySave, saveThen and the Save button turn the result into a store write, a delete
 * prompt or nothing, reporting through the listener interfaces. Flag and reminder values live in
 * the two spinners' tags, attachments live as tagged rows in the preview container, and the
 * in-text search keeps its match offsets in matchPositions, a list it shares with the edit field.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.forum.adapter.OptionAdapter;
import app.forum.adapter.PopupOption;
import app.forum.adapter.ReminderUtils;

import app.ui.AnimationManager;
import app.ui.AttachmentCollector;
import app.ui.BackgroundUtils;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.ContextMenu;
import app.ui.IntentAttachmentParser;
import app.ui.LinkClickHandler;
import app.ui.LinkMovement;
import app.ui.Logger;
import app.ui.ReminderDialogs;
import app.ui.ReminderFormatter;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.ViewUtils;

import contacts.Element;
import contacts.ElementFactory;

import core.ImageUploadRequest;
import app.ui.Logger.MessageKey;

import data.MarkStore;

import core.AppInfo;
import database.ReminderQueries;

import app.store.AccessChecker;
import favorites.FavoriteStore;
import store.FeedMarkRepository;

import app.util.ChatTitles;
import util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.OneElementActivity;
import ru.talvovan.app_288000036641.OtherUserActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.WebAppUrlActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;
import ru.talvovan.app_288000036641.utils.CameraUtils;
import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000036641.utils.FlowLayout;

/**
 * Implements View.OnClickListener so that a single onClick can dispatch clicks from the flag,
 * reminder, date and button views by their ids.
 */
public class MarkEditor implements View.OnClickListener {


    /**
     * Host activity; it supplies the context, resources, dialogs, content resolver and screen
     * metrics that nearly every method here uses.
     */
    private BaseActivity activity;
    private RelativeLayout rootLayout = null;

    /**
     * A negative id means the mark has not been stored yet: storeMark then creates it and keeps
     * the new id here. Menu actions, baseline moves and the store writes in setReminderOption and
     * setReminderDate happen only when this id is non-negative.
     */
    private int markId = -1;
    /**
     * Element id pair used to look up the link info, the reminder text and whether the element has
     * marks.
     */
    private int elementSerId = -1;
    private int elementNumId = -1;
    /**
     * Message id pair that builds elementRef, the image keys, the upload file names and the
     * targets for go-to-source navigation.
     */
    private int msgNumId = -1;
    private int msgSerId = -1;
    /**
     * A positive value enables the mark-folder menu action and the reminder record lookup when a
     * new mark is created.
     */
    private int reminderId = -1;
    /**
     * Built only when both message ids are non-negative; otherwise it stays null and is passed to
     * the store calls as it is.
     */
    private Element elementRef = null;


    private LinearLayout dateRow;
    private ImageView flagDropdownImg;
    private TextView flagLabel;
    private ImageView flagArrowImg;
    private LinearLayout reminderRow;
    private ImageView reminderIcon;
    private TextView reminderLabel;
    private ImageView reminderArrowImg;
    private TextView titleLabel;
    private TextView summaryText;
    /**
     * Field holding the mark body; its text is what getCurrentText saves and what the search runs
     * over.
     */
    private EditTextWithKeyPrelistener searchEdit;
    /**
     * Single-line input in the search bar that holds the query read by runSearch.
     */
    private EditText searchInput;
    private ScrollView scrollView;

    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;

    /**
     * Baseline fields: collectEditState reports action 0 when the current flag, reminder time,
     * reminder text, body and favourite state all equal these.
     */
    private int  originalOptionId = 0;
    private int  originalReminderId = 0;
    private String originalReminderText = null;
    /**
     * Stored date of the loaded version; handleMessage treats a larger stored date as a newer
     * version of the mark.
     */
    private int originalDate =  0;
    private String  originalText = "";
    /**
     * Star state shown by favoriteStar and compared in collectEditState with the live favourite
     * lookup; storeMark writes it for an existing mark.
     */
    private boolean favoriteFlag = false;
    private int pendingId = -1;
    private String renderedText = "";
    private String renderedAttachments = "";
    /**
     * showFlagPopup dismisses this popup before it builds a new one, so at most one flag popup is
     * open at a time.
     */
    private PopupWindow flagPopup = null;
    /**
     * Counts touch events on the flag spinner. Its selection listener acts only while the count is
     * positive, so setSelection calls from setReminderOption do not write to the store. onResume
     * and scrollToTopWhenShown reset it.
     */
    private int spinnerTouchCount = 0;
    private LinearLayout searchOpenLayout;
    private LinearLayout searchCloseLayout;
    private ImageView addPhotoBtn;
    private ImageView searchCloseImg;
    private Runnable pendingTextSaver = null;

    /**
     * Set once the body has been scrolled to the top, or when startEditingWith begins a search;
     * both scroll-to-top helpers skip their work while it is set.
     */
    private boolean scrolledToTop = false;

    /**
     * Picked content URIs mapped to their MIME types in insertion order. A key here means a
     * preview row exists for it, and buildAttachmentsText needs the type to choose the compression
     * format.
     */
    private LinkedHashMap<Object, String> uriPreviews = new LinkedHashMap<>();
    private HashSet<String> usedTags = new HashSet<>();

    /**
     * URLs whose preview rows loadAttachments created; handleMessage refreshes images only for
     * URLs in this set.
     */
    private HashSet<String> pendingImageTags = new HashSet<>();
    private LinearLayout alarmRow;
    private ImageView alarmIcon;
    private TextView alarmDateText;
    private TextView dateLabel;
    private TextView timeLabel;
    private LinearLayout footerLayout;
    private TextView attachLabel;
    private ScrollView previewScroll;
    private FlowLayout previewContainer;
    private LinearLayout hintContainer;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;
    /**
     * reminderOptions and reminderAdapter hold the six flag entries shown by flagSpinner;
     * flagOptions and flagAdapter hold the reminder entry shown by reminderSpinner.
     */
    private ArrayList<PopupOption> reminderOptions;
    private ArrayList<PopupOption> flagOptions;
    private OptionAdapter reminderAdapter;
    private OptionAdapter flagAdapter;
    private TextView goToSourceText;
    private LinearLayout favoriteLayout;
    private ImageView favoriteStar;

    private int lastFlagIndex = -1;
    private int lastReminderIndex = -1;
    private int lastSpinnerIndex = -1;
    private float[] paddingInsets = {-1, -1, 0, 0};
    private LinearLayout goToSourceLayout;
    private PopupWindow reminderPopup = null;
    private String lastEmptyText = "";
    private boolean searchMode = false;

    /**
     * Set through setSearchEnabled; refreshTitles fills and wires the title views only while this
     * is true.
     */
    private boolean readOnly = false;


    /**
     * Receives the search input's text when the search submit button is pressed.
     */
    public interface TextSubmitListener
    {
        void onTextSubmitted(String text);
    }

    /**
     * Receives the element ids, option 3 and the reminder time in epoch seconds from notifyDone.
     */
    public interface AlarmListener
    {
        void onAlarmScheduled(int elementIdSer, int elementIdNum, int reminderOptionId, long reminderTime );
    }

    /**
     * Told through notifyClosed after a confirmed delete, after Save, and on Cancel.
     */
    public interface DeleteListener
    {
        void onDeleted();
    }

    /**
     * Told through notifyResultReady that the editor has finished, after save or delete dialogs
     * and from back handling.
     */
    public interface DoneListener
    {
        void onDone();
    }

    /**
     * Receives the mark id after a store write, but only when that id is positive.
     */
    public interface MarkSavedListener
    {
        void onMarkIdChanged(int markId);
    }

    private TextSubmitListener textListener;
    private AlarmListener alarmListener;
    private DeleteListener deleteListener;
    private MarkSavedListener savedListener;
    private boolean hasChanges = false;
    private DoneListener doneListener;
    private MarkStore markStore;
    // Search fields
    private ArrayList<Integer>  matchPositions = new ArrayList<>();
    /**
     * Index into matchPositions of the match shown as current; updateSearchNavigation may replace
     * it, including with -1 when it finds no match.
     */
    private int  currentMatchIndex;

    /**
     * Query of the last search that was run; an empty value means no search is active, and the
     * body's text watcher then leaves the matches alone.
     */
    private String  searchQuery = "";
    /**
     * True while the search bar is open; updateSearchNavigation returns at once when it is false.
     */
    private boolean searchVisible = false;
    private LinearLayout searchBar;

    private boolean pendingScrollReset = false;
    private LinearLayout matchNavBar;
    private ImageView prevMatchBtn;
    private ImageView nextMatchBtn;
    private TextView matchCountText;
    private ImageView searchCloseBtn;
    private ImageView searchSubmitBtn;

    /**
     * Padding read from the mark background; -1 until applyTextPadding reads it, after which the
     * read is skipped.
     */
    private int padTop  = -1;
    private int padLeft = -1;
    private int padRight= -1;
    private int padBottom = -1;

    /**
     * Copies the stored values and listeners and derives the starting favourite state and element
     * reference. No view exists yet, so bindViews has to follow before any method that touches
     * views is used.
     */
    public MarkEditor(BaseActivity activity, int markId, int elementSerId, int elementNumId, int msgNumId, int msgSerId,
            int originalOptionId, int originalReminderId, String originalReminderText, int originalDate,
            String originalText, int reminderId, TextSubmitListener textListener, AlarmListener alarmListener,
            DeleteListener deleteListener, DoneListener doneListener, MarkSavedListener savedListener,
            MarkStore markStore)
    {
        this.activity = activity;
        this.markId = markId;
        this.elementSerId = elementSerId;
        this.elementNumId = elementNumId;
        this.msgNumId = msgNumId;
        this.msgSerId = msgSerId;
        this.reminderId = reminderId;
        this.originalOptionId = originalOptionId;
        this.originalReminderId = originalReminderId;
        this.originalReminderText = originalReminderText;
        this.originalDate = originalDate;
        this.originalText = originalText;
        // Uses the four id fields set just above; computeFavoriteState gives -1 when no link is
        // possible and 0 when the target is not a favourite, so only a result of 1 sets the flag.
        favoriteFlag = computeFavoriteState() > 0;
        this.textListener = textListener;
        this.alarmListener = alarmListener;
        this.deleteListener = deleteListener;
        this.doneListener = doneListener;
        this.savedListener = savedListener;
        this.markStore = markStore;
        if (this.msgNumId >= 0 && this.msgSerId >= 0)
        {
            elementRef = ElementFactory.getElement(msgNumId, msgSerId);
        }
        // Negative option and reminder ids become 0, the same value collectEditState produces for
        // an unset field, so an unset baseline compares equal.
        if (this.originalOptionId < 0)
        {
            this.originalOptionId = 0;
        }
        if (this.originalReminderId < 0)
        {
            this.originalReminderId = 0;
        }
        // Reminder text that ReminderFormatter rejects is dropped to null.
        if (!ReminderFormatter.isValid(this.originalReminderText))
        {
            this.originalReminderText = null;
        }
    }

    /**
     * Reads the nine-patch padding of the mark background once and caches it, then gives the
     * scroll view the horizontal padding with fixed insets of 1.25 dp at the top and 2.5 dp at the
     * bottom. initViews calls it once the views are bound.
     */
    private void applyTextPadding()
    {
        if (activity == null) return;

        // Any -1 means the padding has not been read yet; after a successful read all four values
        // are non-negative, so later calls do nothing.
        if (padTop < 0 || padLeft < 0 || padRight < 0 || padBottom < 0)
        {
            NinePatchDrawable bgMark = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.mark_bg);
            Rect padding = new Rect();
            if (bgMark.getPadding(padding))
            {
                padTop = Math.abs(padding.top);
                padLeft = Math.abs(padding.left);
                padRight = Math.abs(padding.right);
                padBottom = Math.abs(padding.bottom);
            }
            if (scrollView != null)
            {
                int ttop = ViewUtils.dpToPx(1.25f, activity);
                int tbottom = ViewUtils.dpToPx(2.5f, activity);
                scrollView.setPadding(padLeft, ttop, padRight, tbottom);
            }
        }
    }

    /**
     * Shows the go-to-source row only while the element has a valid link, and sets its label only
     * in that case. It runs from initViews and from setFavorite, so every star change refreshes
     * it.
     */
    private void updateGoToSourceButton()
    {
        FavoriteStore.MarkLinkInfo linkInfo = FavoriteStore.getLinkInfo(new Logger.MessageKey( elementSerId, elementNumId));
        boolean linked = false;
        if (linkInfo != null)
            linked = linkInfo.isValid();

        if (linked)
        {
            TextView goText = goToSourceText;
            if (goText != null) goText.setText(("Перейти к источнику"));
        }

        View btn = goToSourceLayout;
        if (btn != null)
            btn.setVisibility(linked ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns -1 when FavoriteStore says the element and message cannot be linked, and 0 when
     * there is no link. Otherwise it returns 1 when the link's target is a favourite, checked in
     * the feed repository or in the user-message store depending on the link type. Any other link
     * type gives 0.
     */
    private int computeFavoriteState()
    {
        if (!FavoriteStore.canLink( elementSerId, elementNumId, msgSerId, msgNumId)) return -1;
        FavoriteStore.MarkLinkInfo linkInfo = FavoriteStore.getLinkInfo( new Logger.MessageKey(elementSerId, elementNumId));
        if (linkInfo == null) return 0;

        switch (linkInfo.type)
        {
            case "feed_msgs":
                return FeedMarkRepository.isFavorite( msgSerId, msgNumId, linkInfo.key.first, linkInfo.key.second) ? 1:0;
            case "msgs_with_user":
                return AccessChecker.isMessageFavorite( AccessChecker.USER_MESSAGES, linkInfo.key.first, linkInfo.key.second) ? 1 : 0;
            default:
                return 0;
        }
    }

    /**
     * Maps an activity result to an attachment source: 1 for request code 114, which
     * openGalleryPicker uses, and 2 for the camera request code. Any other request, or any result
     * other than RESULT_OK, gives -1, which handleActivityResult ignores.
     */
    public int resultCodeFor(int requestCode, int resultCode)
    {
        if (resultCode != Activity.RESULT_OK) return -1;
        if (requestCode == 114) return 1;
        if (requestCode == CameraUtils.REQUEST_TAKE_PHOTO) return 2;
        return -1;
    }

    /**
     * Replaces the image in each preview row tagged with this URL by a fresh loadPreviewDrawable
     * and returns how many image views changed; handleMessage counts a positive result as handled.
     */
    public int updatePreviewImages(String url)
    {
        int  match = 0;
        ViewGroup cont = previewContainer;
        if (cont == null || cont.getChildCount() == 0 ) return match;
        if (url == null || url.length() == 0) return match;


        int  total = cont.getChildCount();
        for (int i = 0; i < total; i++)
        {
            View child = cont.getChildAt(i);
            if (child == null) continue;
            Object tag = child.getTag();
            // Rows are matched by their string tag, so rows tagged with a Uri are skipped; inside
            // a row only the view marked PREVIEW_IMG_TAG is replaced, not the delete icon.
            if (tag == null || !(tag instanceof String)) continue;
            if (!((String) tag).equals(url)) continue;
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup pgroup = (ViewGroup) child;
            for (int j = 0; j < pgroup.getChildCount(); j++)
            {
                View inner = pgroup.getChildAt(j);
                if (inner == null || inner.getTag() == null) continue;
                if (!inner.getTag().equals("PREVIEW_IMG_TAG")) continue;
                ImageView imgView = (ImageView) inner;
                Drawable drw = loadPreviewDrawable(url);
                imgView.setImageDrawable(drw);
                match++;
            }
        }
        return match;
    }

    public boolean isSearchMode()
    {
        return searchMode;
    }

    private void applyEmptyState(boolean isEmpty) {}

    public void configureSearchField(EditText editText, boolean posTextMode) {}

    /**
     * Compares the text with the baseline body, treating null as empty on both sides, so null
     * against "" counts as unchanged.
     */
    public boolean isTextChanged( String text)
    {
        String aText = StringUtils.orDefault(originalText, "");
        String tText = StringUtils.orDefault(text, "");
        return !aText.equals(tText);
    }

    //-----------------------------------------------------------------------------------------
    // addImagePreview - добавление предпросмотра изображения
    //-----------------------------------------------------------------------------------------
    public boolean addImagePreview(String url)
   {
       // Builds a preview row for a URL attachment, holding the scaled image and a delete icon,
       // and appends it to previewContainer. It returns false for an empty URL, a dead activity or
       // when no drawable can be made; loadAttachments counts only rows that returned true.
       boolean ok = false;
       if (url != null && url.length() != 0 && BaseActivity.isAlive(activity))
       {
           Drawable imgDrawable = loadPreviewDrawable(url);
           if (imgDrawable != null)
           {
               // The delete icon's tag is this message's image key suffixed with the number of
               // rows present when this row is created.
               String openLinkTag = ChatTitles.withIndex(
                       ChatTitles.imageKey( null, msgSerId, msgNumId), previewContainer.getChildCount());

               // The row height is the larger preview side plus 10 dp above and below, matching
               // the row's padding; for example, a 200 px side at a density where 10 dp is 30 px
               // gives a 260 px row.
               int  maxSide = Math.max(ResourceUtils.getPreviewSize().height, ResourceUtils.getPreviewSize().width);
               int  margin10 = ViewUtils.dpToPx(10.0f, activity);

               LinearLayout vRow = new LinearLayout(activity);
               int height = maxSide + margin10 * 2;
               LinearLayout.LayoutParams lRowLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
               vRow.setLayoutParams(lRowLayParams);
               // The URL tag identifies the row for updatePreviewImages, buildImagesXml and
               // buildAttachmentsText.
               vRow.setTag(url);
               vRow.setOrientation(LinearLayout.HORIZONTAL);
               vRow.setGravity(Gravity.CENTER_VERTICAL);
               vRow.setPadding(margin10, margin10, margin10, margin10);

               ImageView vImage = new ImageView(activity);
               vImage.setImageDrawable(imgDrawable);
               vImage.setTag("PREVIEW_IMG_TAG");
                vImage.setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View v)
                   {
                       if (v != null) {
                           ViewParent p = v.getParent();
                           if (p == null) return;
                           if (p instanceof View) {
                               ViewGroup parent = (ViewGroup) p;
                               // The row index is read at click time, so the opened image key
                               // stays right after earlier rows have been removed.
                               int pos = previewContainer.indexOfChild(parent);
                               if (pos >= 0) {
                                   String openLinkTag = ChatTitles.withIndex(
                                           ChatTitles.imageKey(null, msgSerId, msgNumId), pos);
                                   LinkClickHandler.showLinkMenuOpenOnly(openLinkTag, activity, null, -1, -1, false);
                               }
                           }
                       }

                   }
               });

               ImageView vDel = new ImageView(activity);
               Drawable deleteDrawable = ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email");
               vDel.setImageDrawable(deleteDrawable);

               vDel.setPadding(margin10, 0, 0, 0);
               vDel.setTag(openLinkTag);

                vDel.setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View v)
                   {
                       if (v != null)
                       {
                           BaseFragment fragment = new BaseFragment("Пометка", "Удалить изображение?",
                                   2, -1);

                           DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                           {
                               public void onResult(BaseFragment baseFragment, int _result)
                               {
                                   // Only result 2 removes the row; hidePreviewsIfEmpty then
                                   // collapses the container once the last row is gone.
                                   if ( _result == 2 ) {
                                       previewContainer.removeView(vRow);
                                       hidePreviewsIfEmpty();
                                   }
                               }
                           }, false);



                       }
                   }
               });


               vRow.addView(vImage);
               vRow.addView(vDel);


               if (previewContainer != null)
               {
                   previewContainer.addView(vRow);
                   previewContainer.setVisibility(View.VISIBLE);
               }
               ok = true;

           }
       }

       return ok;
   }

    /**
     * Hides the container and recomputes the scroll height only when no rows remain; a container
     * with rows is left as it is.
     */
    public void hidePreviewsIfEmpty()
    {
        if (previewContainer != null && previewContainer.getChildCount() == 0)
        {
            previewContainer.setVisibility(View.GONE);
            updateAttachmentsHeight();
        }
    }

    /**
     * Supplies the title and summary views that refreshTitles fills; they are set apart from
     * bindViews, which does not take them.
     */
    public void setTitleViews(TextView title, TextView summary)
    {
        titleLabel   = title;
        summaryText  = summary;
    }

    /**
     * Sizes the preview scroll to the container's getMaxAvailableHeight while the container is
     * visible. A hidden container, or a height of 0 or less, gives WRAP_CONTENT (-2); the width is
     * always MATCH_PARENT (-1).
     */
    public void updateAttachmentsHeight()
    {
        FlowLayout preview = previewContainer;
        ScrollView scroll  = previewScroll;
        if (preview == null || scroll == null) return;
        int attachedChildCount = preview.getMaxAvailableHeight();
        boolean isVisible = (preview.getVisibility() != View.GONE);
        if (!isVisible) attachedChildCount = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, (attachedChildCount <= 0) ? -2 : attachedChildCount);
        scroll.setLayoutParams(params);
    }

    /**
     * Applies the FontSettings typeface and text size, converted from sp to px for this activity,
     * to the body. It runs from initViews and onResume, so a changed setting shows when the screen
     * returns.
     */
    public void applyFontSize()
    {
        EditTextWithKeyPrelistener searchEdit1 = searchEdit;
        if (searchEdit1 != null)
        {
            ViewUtils.setFont(searchEdit1, FontSettings.getTypeface());
            float fontSize = ViewUtils.spToPx(FontSettings.getTextSize(), activity);
            ViewUtils.setTextSizePx(searchEdit1, fontSize);
        }
    }
    /**
     * Opens the search bar with the given text, which setSearchVisible then runs as a search after
     * its delay. scrolledToTop is set first so the scroll-to-top helpers do not undo the jump to
     * the first match. Null or empty text does nothing.
     */
    public void startEditingWith(String text)
    {
        if (text != null && text.length() > 0) {
            scrolledToTop = true;
            setSearchVisible(true, text);
        }
    }
    /**
     * Rebuilds the URL previews from an attachment string. It clears the rows and
     * pendingImageTags, then repeatedly reads a token up to [img] and the next token up to [/img],
     * passing the latter to addImagePreview until the reader reaches the end.
     */
    public void loadAttachments(String attachments)
    {
        ViewGroup previewContainer1 = previewContainer;
        if (previewContainer1 == null)
            return;
        previewContainer1.removeAllViews();
        pendingImageTags.clear();
        int childCount = 0;
        final boolean needsLoad = (attachments != null && attachments.length() > 0);
        if (needsLoad) {
            StringUtils.LineReader lReader = new StringUtils.LineReader(attachments);
            while (!lReader.atEnd()) {
                lReader.nextToken("[img]");
                String url = lReader.nextToken("[/img]");
                if (addImagePreview(url)) {
                    pendingImageTags.add(url);
                    childCount++;
                }
            }
        }
        // With no row added, the container is hidden and the scroll area shrinks back to wrap its
        // content.
        if (childCount == 0) {
            previewContainer.setVisibility(View.GONE);
            updateAttachmentsHeight();
        } else {
            previewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches the body for the query typed in the search bar. Matches are recomputed under the
     * list's lock; with none found, a notice is shown and navigation refreshed. Otherwise the
     * keyboard is hidden, the field highlights the query and the view jumps to match 0. An empty
     * query does nothing.
     */
    public void runSearch() {
        TextView v  = searchInput;
        String text = null;
        Editable t = null;
        if (v == null) return;
        t  = v.getEditableText();
        if (t != null)
            text = t.toString();
        if (text == null || text.length() == 0) return;

        // Highlighting is turned off while the positions are rebuilt and turned on again only
        // after a search that found something.
        searchEdit.setShowSelection(false);

        searchQuery = text;
        if (matchPositions != null) {
            // matchPositions is the list the edit field received through setSearchPositions, so it
            // is cleared and refilled in place rather than replaced.
            synchronized (matchPositions) {
                matchPositions.clear();
                Editable currentText = searchEdit.getText();
                ArrayList<Integer> newPositions = findMatches(searchQuery, currentText);
                matchPositions.addAll(newPositions);
            }
        }
        if (matchPositions.size() == 0) {
            Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
            updateSearchNavigation();
            return;
        }
        BaseActivity.hideKeyboard(activity, searchEdit);

        searchEdit.setSearchStr(searchQuery);
        searchEdit.setShowSelection(true);

        jumpToMatch(0);
    }

    /**
     * Scrolls the body so that the match at the index is in view and makes it current. It returns
     * false for an out-of-range index, a negative stored offset, or when the field cannot give a y
     * position; the current index changes only on success, before navigation is refreshed.
     */
    public boolean jumpToMatch(int index)
    {
        boolean pResult = false;

        if (matchPositions.size() == 0) return pResult;
        if (index < 0 || index >= matchPositions.size()) return pResult;
        int pos = -1;
        try{
            pos = matchPositions.get(index);
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
        if (pos < 0) return pResult;

        int ypos = searchEdit.scrollYForOffset(pos);

        if (ypos < 0) return pResult;

        scrollView.scrollTo(0, ypos);
        currentMatchIndex = index;
        updateSearchNavigation();
        pResult = true;
        return pResult;
    }

    /**
     * Steps one match forward or back without wrapping. Stepping past either end returns false and
     * leaves the view where it is; for example, with 3 matches at index 2, next gives 3, which is
     * out of range. With a single match the index stays the same, so a step scrolls back to that
     * match.
     */
    public boolean stepMatch(boolean next)
    {
        boolean z = false;
        if (currentMatchIndex < 0 || matchPositions.size() == 0) return z;
        int idx = currentMatchIndex;
        if (matchPositions.size() != 1) {
            if (next) {
                idx++;
            } else {
                idx--;
            }
            if (idx < 0 || idx >= matchPositions.size()) return z;
        }
        return jumpToMatch(idx);
    }


    /**
     * Snapshot built by collectEditState. action is -1 for an empty mark, 0 for no change against
     * the baseline and 1 for changes to apply. It also holds the flag option, the numeric reminder
     * time, the periodic reminder text (in the field named attachments) and the body text.
     */
    public static class EditState
    {
        int     action;
        int     option;
        int     reminder;
        String  attachments;
        String  originalText;

        public EditState( int _action, int _option, int _reminder, String _attachments, String _originalText )
        {
            action = _action;
            option = _option;
            reminder = _reminder;
            attachments = _attachments;
            originalText =_originalText;
        }
    }

    /**
     * Reads the flag from its spinner tag, the reminder from the other spinner's tag, and the body
     * without uploading images. For example, tag "1700000000" gives reminder 1700000000 with null
     * text, while a null tag gives 0 and null; with flag 0, an empty body and no favourite, that
     * leaves action -1.
     */
    public EditState collectEditState()
    {
        int curAction = -1; // nothing set
        int option = getSelectedOption();
        String reminder = getReminderText();
        String text = getCurrentText(false);
        // Only a linked message that is a favourite counts (state 1).
        boolean favorite = computeFavoriteState() > 0;
        int reminderInt = StringUtils.parseInt(reminder, 0);
        // Only a tag that parses to 0 or less is kept as periodic text; a null tag stays null.
        String attachments  = (reminderInt > 0) ? null : reminder;

        // Any non-default field makes the mark worth keeping; when none is set the action stays
        // -1.
        if (option != 0 || reminderInt != 0 || attachments != null || !text.equals("") || favorite)
            curAction = 1; // apply changes
        if ( curAction == 1 )
        {
            // All five values equal to the baseline turn the action into 0; favourite is the live
            // lookup, compared with the star state in favoriteFlag.
            if ( (option == originalOptionId && reminderInt == originalReminderId && StringUtils.equalsNullable(attachments,originalReminderText ))  &&
                    (text.equals(originalText) && favorite == favoriteFlag ) )
                curAction = 0; // no changes
        }

        return new EditState( curAction, option, reminderInt, attachments, text );
    }

    /**
     * Stores its argument in readOnly, which gates refreshTitles.
     */
    public void setSearchEnabled(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Decides what leaving the editor does and returns true when the caller may finish at once.
     * Action 0 returns true. Action -1 returns true for an unsaved mark and otherwise asks whether
     * to delete. Action 1 saves at once when the body equals the baseline and otherwise asks
     * first; these dialog and save paths return false and report through the listeners themselves.
     */
    private boolean trySave()
    {
        final boolean markExists = markId >= 0;
        final EditState editState = collectEditState();

        switch( editState.action )
        {
            case -1: // nothing set
                // An unsaved mark with nothing set has nothing to delete, so the caller may simply
                // finish.
                if ( !markExists ) return true;
                {
                    BaseFragment fragment = new BaseFragment( "Пометка", "Не задано ни одно из полей, удалить заметку?",
                            2, -3);

                    DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                    {
                        public void onResult(BaseFragment baseFragment, int _result)
                        {
                            if ( _result == 2 ) {
                                FavoriteStore.deleteMark( elementRef, markId);
                            }
                            // Runs whichever button was chosen, so the editor finishes after the
                            // delete question in every case.
                            notifyResultReady();
                        }
                    }, false);
                }
                return false;

            case 1: // apply changes
            {
                // key is the current body without uploaded images; sameText holds only for an
                // existing mark whose body equals the baseline, meaning that only the flag,
                // reminder or favourite changed.
                String key = markExists ? editState.originalText : "";
                boolean sameText = markExists && originalText.equals(key);
                if ( sameText )
                {
                    storeMark(editState, key, true);
                    notifyModified();
                    notifyResultReady();
                }
                else
                {
                    BaseFragment fragment = new BaseFragment( "Пометка", "Сохранить изменения в тексте пометки?",
                            2, -3, -1 );

                    DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                    {
                        public void onResult(BaseFragment baseFragment, int _result)
                        {
                            // Result -3 finishes without saving; result 2 saves with images
                            // uploaded and then finishes; any other result returns and keeps the
                            // editor open.
                            if ( _result != -3 )
                            {
                                if ( _result != 2 ) return;
                                storeMark(editState, getCurrentText(true), markExists);
                                notifyModified();
                            }
                            notifyResultReady();
                        }
                    }, false);
                }
                return false;
            }

            default:
                return true;
        }
    }

    /**
     * Writes the edit to the store. A new mark takes its id from createMark, with the reminder
     * record looked up only when a positive reminder id was passed in; an existing one is updated
     * with its reminder text and favourite flag.
     */
    private void storeMark(EditState editState, String text, boolean markExists)
    {
        if ( !markExists ) {
            Element.ReminderRecord rem = reminderId > 0
                    ? FavoriteStore.reminderCache().find(reminderId) : null;
            markId = FavoriteStore.createMark(elementRef, text, editState.option, editState.reminder, rem,editState.attachments,false,null,null,null);
        }
        else {
            FavoriteStore.updateMark(elementRef, markId, text, editState.option, editState.reminder);
            FavoriteStore.updateReminderText(elementRef, elementSerId, elementNumId, editState.attachments);
            // Writes the star state, which the favourite dialogs keep up to date, together with
            // the element ids.
            FavoriteStore.updateFavorite( elementRef, elementSerId, elementNumId, favoriteFlag, null, null, null, null, null);
        }
    }

    /**
     * Like trySave, but it runs afterSave instead of notifying the host and returns true when
     * nothing waits for a dialog: action 0, an unsaved empty mark, or a direct save of an
     * unchanged body. When a dialog is shown it returns false and runs afterSave after the answer,
     * except when the save dialog ends with a result other than 2 or -3.
     */
    public boolean saveThen(final Runnable afterSave)
    {
        boolean curRslt = true;
        final boolean markExists = markId >= 0;
        final EditState editState = collectEditState();

        switch( editState.action )
        {
            case -1: // nothing set
                if ( markExists )
                {
                    BaseFragment fragment = new BaseFragment( "Пометка", "Не задано ни одно из полей, удалить заметку?",
                            2, -3);

                    DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                    {
                        public void onResult(BaseFragment baseFragment, int _result)
                        {
                            if ( _result == 2 ) {
                                FavoriteStore.deleteMark( elementRef, markId);
                            }
                            if ( afterSave != null ) {
                                afterSave.run();
                            }


                        }
                    }, false);
                    curRslt = false;
                }
                return curRslt;

            case 1: // apply changes
            {
                String key = markExists ? editState.originalText : "";
                boolean sameText = markExists && originalText.equals(key);
                if ( sameText )
                {
                    // Unlike the dialog path, this direct save does not move the baseline or
                    // notify the listeners.
                    storeMark(editState, key, true);
                    return curRslt;
                }

                BaseFragment fragment = new BaseFragment( "Пометка", "Сохранить изменения в тексте пометки?",
                        2, -3, -1 );

                DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                {
                    public void onResult(BaseFragment baseFragment, int _result)
                    {
                        switch( _result )
                        {
                            case 2:
                                String text = getCurrentText(true);
                                storeMark(editState, text, markExists);
                                // The saved values become the new baseline so that the next
                                // collectEditState reports action 0.
                                originalText = text;
                                originalOptionId = editState.option;
                                originalReminderId = editState.reminder;
                                // Only for a mark that has just been created is the favourite
                                // state read again from the store.
                                if ( !markExists ) {
                                    favoriteFlag = computeFavoriteState() > 0;
                                }
                                originalReminderText = editState.attachments;
                                if (afterSave != null ) {
                                    afterSave.run();
                                }
                                break;
                            case -3:
                                if ( afterSave != null ) {
                                    afterSave.run();
                                }
                                break;
                            default:
                                break;

                        }
                    }
                }, false);
                curRslt = false;
                return curRslt;
            }

            default:
                return curRslt;
        }
    }

    public void onVisibilityChanged(int visibility)
    {}

    public void onScrollStateChanged(int newState)
    {
    }

    public void onConfigChanged(Configuration newConfig)
    {}

    /**
     * Splits stored text into an optional leading block between [attachments] and [/attachments]
     * and the rest. The rest goes into the body field, and the block rebuilds the URL previews.
     * Text that does not start with the tag goes into the body whole, with no attachments.
     */
    public void setMarkText(String text, boolean saveOriginal)
    {
        if (searchEdit == null) return;
        String safeText = StringUtils.orDefault(text, "");
        StringUtils.LineReader lReader = new StringUtils.LineReader( safeText );
        String attachments = "";
        if ( safeText.startsWith("[attachments]"))
        {
            lReader.nextToken("[attachments]");
            attachments = lReader.nextToken("[/attachments]");
        }

        safeText = lReader.rest();

        renderedText = safeText;
        renderedAttachments = attachments;
        lastEmptyText = "";

        // setText triggers the body's text watchers, which normalize spans and, during an active
        // search, recompute the matches.
        searchEdit.setText(safeText);

        loadAttachments(attachments);
        {
            // The link movement method makes links in the body clickable and sets the colour they
            // are drawn in.
            searchEdit.setMovementMethod(LinkMovement.getInstance(activity));
            searchEdit.setLinkTextColor(Color.parseColor("#002880"));
        }


        // Spans are normalized once more after loading, as the text watcher does after each edit.
        StringUtils.normalizeSpans(searchEdit.getText(), true);
        searchEdit.dismissKeyboard();
        View hint = hintContainer;
        if (hint != null) hint.setVisibility(View.GONE);
    }



    /**
     * Shows or hides the alarm row and icon. When showing, a negative AnimationManager result
     * leaves the icon alone, a positive one first swaps in the clock image, and 0 or more shows
     * the icon and starts the alarm animation. When hiding, a result of 0 resets the pivot and
     * rotation so a later animation starts from rest.
     */
    public void setAlarmVisible(boolean visible)
    {
        LinearLayout alawrm = alarmRow;
        if (alawrm == null && alarmIcon == null) return;
        ImageView icon = alarmIcon;
        String uid = "oneMarkAlarm";
        if (visible) {
            int vis = AnimationManager.updateTarget( AnimationManager.ALARM, icon, true, uid, activity);
            if (vis >= 0) {
                if (vis > 0) {
                    icon.setImageDrawable(ResourceUtils.loadDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                icon.setVisibility(View.VISIBLE);
                BaseActivity.startAlarmAnimation(icon);
            }
        } else {
            int vis2 = AnimationManager.updateTarget( AnimationManager.ALARM, icon, false, uid, activity);
            if (vis2 == 0) {
                icon.setPivotX(0.0f);
                icon.setPivotY(0.0f);
                icon.setRotation(0.0f);
            }
            icon.setVisibility(View.GONE);
        }
        alawrm.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Labels for the four menu actions 10022 to 10025 that onMenuAction handles; it returns null
     * for an unsaved mark or any other id. The 10023 label includes the element's name when
     * elementRef exists.
     */
    public String getActionLabel(int actionId)
    {
        if (markId < 0) return null;

        switch (actionId)
        {
            case 10022: return "В папку пометки";
            case 10023:
                if(elementRef != null)
                    return "Пометки к "+elementRef.getName();
                else
                    return "Пометки к элементу";
            case 10024: return "Добавить изображение";
            case 10025: return "Удалить пометку";
        }
        return null;
    }



    /**
     * Runs a menu action for a saved mark and returns whether it was handled. 10022 needs a
     * positive reminderId, 10023 needs elementRef, 10024 replays a click on the add-photo button
     * to open its menu, and 10025 asks before deleting and then closes. isActionEnabled mirrors
     * these conditions except for the add-photo button check.
     */
    public boolean onMenuAction(int actionId)
    {
        boolean handled = false;
        if (markId < 0) return handled;

        switch (actionId)
        {
            case 10022:
                if  (reminderId > 0)
                {
                    BaseActivity.openMarkFolder(activity, elementRef, reminderId, false );
                    handled = true;
                }
                break;

            case 10023:
                 if ( elementRef != null )
                 {
                     BaseActivity.openMarks(activity, elementRef, false);
                     handled = true;
                 }
                break;

            case 10024:
                if (addPhotoBtn != null) {
                    addPhotoBtn.performClick();
                    handled = true;
                }
                break;

            case 10025:
                BaseFragment fragment = new BaseFragment( "Пометка", "Удалить пометку?",
                        2, -1);

                DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                {
                    public void onResult(BaseFragment baseFragment, int _result)
                    {
                        if ( _result == 2 )
                        {
                            FavoriteStore.deleteMark(elementRef, markId);
                            notifyClosed();
                        }
                    }
                }, false);
                handled = true;
                break;
            default: break;
        }
        return handled;
    }
    /**
     * Resets the touch counter and the font, then redraws the reminder. A saved mark uses its
     * baseline; an unsaved one reuses its spinner tag, split into a time or periodic text. With
     * notifyListener false, nothing is written to the store.
     */
    public void onResume()
    {
        spinnerTouchCount = 0;
        applyFontSize();
        if (markId >= 0)
            setReminderDate(originalReminderId, originalReminderText, false);
        else
        {
            String reminder = getReminderText();
            int reminderInt = StringUtils.parseInt(reminder, 0);
            setReminderDate(reminderInt, reminderInt > 0 ? null : reminder, false);
        }
    }


    /**
     * Sends the id only when it is positive; for 0 or a negative id nothing is reported.
     */
    private void notifyModified()
    {
        if (markId > 0 ) {
            Logger.debug("MARKINCRID","setModifyResult");
            MarkSavedListener ls = savedListener;
            if (ls != null) {
                ls.onMarkIdChanged(markId);
            }
        }
    }

    /**
     * Signals the host that the editor has finished; the save dialogs and the back handlers call
     * it.
     */
    public void notifyResultReady()
    {
        DoneListener ls = doneListener;
        if (ls != null) {
            ls.onDone();
        }
    }
    /**
     * Reports the stored reminder time with option 3, a periodic reminder's next time
     * (ReminderFormatter.getFirstTime); 0 without either.
     */
    public void notifyDone()
    {
        AlarmListener al = alarmListener;
        if (al != null) {
            al.onAlarmScheduled(elementSerId,elementNumId, 3,originalReminderId > 0 ? originalReminderId
                    : ReminderFormatter.isValid(originalReminderText) ? ReminderFormatter.getFirstTime(originalReminderText, System.currentTimeMillis()) / 1000L : 0L);
        }
    }
    /**
     * Called after a confirmed delete, after Save, and for the Cancel button.
     */
    public void notifyClosed()
    {
        DeleteListener dl = deleteListener;
        if (dl != null) {
            dl.onDeleted();
        }
    }

    /**
     * Posts the scroll so it runs after pending layout; it is skipped once scrolledToTop is set,
     * for example after startEditingWith.
     */
    public void scrollToTopWhenShown()
    {
        spinnerTouchCount = 0;

        ScrollView scroller = scrollView;
        if (scroller == null || scrolledToTop) return;
        scroller.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (MarkEditor.this.scrollView != null)
                    MarkEditor.this.scrollView.scrollTo(0, 0);
            }
        });
    }


    /**
     * Waits until layout is done, then posts the scroll on the edit field's queue so it runs after
     * the field has laid out its text. This is the only path that sets scrolledToTop, so later
     * calls are skipped.
     */
    public void scrollToTopWhenReady(boolean isReady)
    {
        boolean ready = isReady;
        if ( ready && !scrolledToTop)
        {
            BaseActivity.runWhenLaidOut(activity, new Runnable() {
                    @Override
                    public void run() {
                        EditTextWithKeyPrelistener edit = searchEdit;
                        if (edit != null) {
                            if (scrollView != null) {
                                edit.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (scrollView != null) {
                                            scrollView.scrollTo(0, 0);
                                            scrolledToTop = true;
                                        }
                                    }
                                });

                            }
                        }
                    }
                });
            }
    }


    /**
     * Opens or closes the search bar and in both cases clears the previous search: highlight off,
     * query empty, no positions, navigation bar hidden. Opening fills the input with pendingStr or
     * clears it. After 100 ms, a given text has its cursor moved to the end and is searched, while
     * an empty one gets focus and the keyboard; closing hides the keyboard.
     */
    public void setSearchVisible(boolean visible, String pendingStr)
    {
        searchVisible = visible;
        if (searchEdit != null) {
            searchEdit.setShowSelection(false);
            searchEdit.setSearchStr(null);
        }
        searchQuery = "";
        matchPositions.clear();
        updateSearchNavigation();
        if (matchNavBar != null) matchNavBar.setVisibility(View.GONE);

        // Without a bound search bar, only the search state is reset.
        if (searchBar == null) return;
        if ( searchVisible && searchInput != null )
        {
            if (pendingStr != null && pendingStr.length() != 0)
                searchInput.setText(pendingStr);
            else
                searchInput.setText("");
        }

        searchBar.setVisibility(searchVisible ? View.VISIBLE : View.GONE);

        // The delayed step reads searchVisible when it runs, so closing the bar within the delay
        // hides the keyboard instead of starting the search.
        searchBar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if( searchInput == null ) return;
                if ( searchVisible )
                {
                    if (pendingStr != null && pendingStr.length() != 0)
                    {
                        searchInput.setSelection(pendingStr.length());
                        runSearch();
                    }
                    else
                    {
                        searchInput.requestFocus();
                        BaseActivity.showKeyboard(activity, searchInput);
                    }
                }
                else
                {
                    BaseActivity.hideKeyboard(activity, searchInput);
                }

            }
        }, 100);

    }

    /**
     * Back first closes an open search. Otherwise trySave decides, and notifyResultReady runs here
     * only when it returns true, since its dialog paths notify on their own.
     */
    public void onBackKey()
    {
        if (searchVisible) {
            setSearchVisible(false, null);
            return;
        }
        if (trySave())
        {
            notifyResultReady();
        }
    }

    /**
     * Fills the header in read-only mode. The title gains a " >" suffix when the element has
     * marks, and the summary shows the folder title and is hidden when that title is empty. The
     * title, its LinearLayout parent and the summary all open the element's list of marks.
     */
    public void refreshTitles()
    {
        if (!readOnly) return;
        View.OnClickListener goToListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BaseActivity.openMarks(activity, elementRef, false);
            }
        };
        TextView titlelbl = titleLabel;
        if (titlelbl != null) {
            String hasMarks;
            if (FavoriteStore.hasMarks(elementSerId, elementNumId)) {
                hasMarks = String.format("%s >", "Пометка");
            } else {
                hasMarks = "Пометка";
            }
            titlelbl.setText(hasMarks);
            titlelbl.setVisibility(View.VISIBLE);
            titlelbl.setOnClickListener(goToListener);
            ViewParent parent = titlelbl.getParent();
            if (parent != null && (parent instanceof LinearLayout)) {
                ((LinearLayout) parent).setOnClickListener(goToListener);
            }
        }
        TextView summaryText1 = summaryText;
        if (summaryText1 != null) {
            String summaryValue = ReminderUtils.folderTitle(elementRef, reminderId);
            summaryText1.setText(summaryValue);
            summaryText1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            boolean hasSummary = summaryValue.length() > 0;
            summaryText1.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            summaryText1.setOnClickListener(goToListener);
        }
    }

    /**
     * Handles the storage permission that the gallery menu item requests with code 19: if granted,
     * it opens the picker; if denied, it shows a notice. Below SDK 16 nothing happens, as the menu
     * item itself also does nothing there.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Logger.info( "MEAct", "onRequestPermissionsResult" );
        if ( requestCode == 19 )
        {
            Logger.info( "OUMF", "onRequestPermissionsResult code is ok" );
            if ( Logger.isSdkAtLeast( 16 ) )
            {
                if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
                {
                    openGalleryPicker();
                }
                else
                {
                    Logger.debug( "OUMF", "onRequestPermissionsResult ! permission denied !" );
                    Toast.makeText(activity,"Нет прав для чтения с карты",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Turns a gallery or camera result into previews. IntentAttachmentParser fills found with
     * picked objects and their content types; a non-empty error text is shown as a notice, and
     * otherwise each entry goes to addUriPreview, which ignores duplicates and keys that are not
     * Uris.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        int source = resultCodeFor(requestCode, resultCode);
        if (source <= 0) return;
        LinkedHashMap<Object, String> found = new LinkedHashMap<>();
        // Source 2 is the camera case from resultCodeFor.
        boolean fromCamera = source == 2;
        String error = IntentAttachmentParser.errorMessage(
                IntentAttachmentParser.parse(activity, found, data, fromCamera, 12));
        if (error.length() > 0)
        {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
        else
        {
            for (Map.Entry<Object, String> entry : found.entrySet())
            {
                addUriPreview(entry.getKey(), entry.getValue());
            }
        }
    }



    /**
     * Same as onBackKey without the check for an open search.
     */
    public void  handleBack() {
        if (trySave())
        {
            notifyResultReady();
        }


    }

    /**
     * Dispatches clicks by view id. Save refuses an empty mark with a notice, writes changes with
     * images uploaded and moves the baseline; it then reaches notifyClosed at the end, as Cancel
     * does. Alarm cancel clears the reminder, prolong picks a new time, the flag views open the
     * flag popup, the reminder views open the reminder dialog and Delete asks before closing.
     * Other ids are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.activityMarkEditBtnSave)
        {
            EditState editState = collectEditState();
            if ( editState.action == -1 )
            {
                Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
                return;
            }

            // Action 0 skips the write and goes straight on to notifyClosed below.
            if ( editState.action != 0 )
            {
                if ( editState.action != 1 )
                    return;

                // apply changes
                String text = getCurrentText(true);
                // markId >= 0 chooses between updating and creating; a creation stores the new id
                // in markId.
                storeMark(editState, text, markId >= 0);
                originalText = text;
                originalOptionId = editState.option;
                originalReminderId = editState.reminder;
                originalReminderText = editState.attachments;
                notifyModified();
            }
        }
        else
        if ( viewId == R.id.activityMarkEditMarkAlarmCancelBtn )
        {
            setReminderDate(-1, null, true);
            return;
        }
        else
        if ( viewId == R.id.activityMarkEditMarkAlarmProlongBtn )
        {
            // Without permission for exact alarms, this opens the system setting for this package
            // instead of the menu.
            if (!ReminderDialogs.canScheduleExactAlarms(activity))
            {
                BaseActivity.startActivityLogged(activity, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())), "activityMarkEditMarkAlarmProlongBtn");
            }
            else
                showAlarmMenu();
            return;
        }
        else
        if (
                viewId == R.id.activityMarkEditMarkFlagColor ||
                viewId == R.id.activityMarkEditMarkFlagDropdownImg ||
                viewId == R.id.activityMarkEditMarkFlagLayout ||
                viewId == R.id.activityMarkEditMarkFlagText
        )
        {
            showFlagPopup(true);
            return;
        }
        else
        if (
                viewId == R.id.activityMarkEditMarkReminder ||
                viewId == R.id.activityMarkEditMarkReminderDropdownImg ||
                viewId == R.id.activityMarkEditMarkReminderLayout ||
                viewId == R.id.activityMarkEditMarkReminderText
        )
        {
            String defStr = getReminderText();
            int defInt = StringUtils.parseInt(defStr, 0);
            // A positive tag becomes the dialog's default time with no text; otherwise the tag is
            // the default periodic text and the time is 0.
            if ( defInt > 0 ) defStr = null; else defInt = 0;
            ReminderDialogs.showReminderDialogSimple(activity, defInt, defStr, true, new ReminderDialogs.ReminderCallback()
            {
                @Override
                public void onResult(int choice, int epochSeconds, String typeText)
                {
                    switch( choice )
                    {
                        case 0: // OK
                            setReminderDate(epochSeconds, typeText, true);
                            break;
                        case 1: // Clear
                            setReminderDate(-1, null, true);
                            break;
                        default:
                            break;
                    }
                }
            });
            return;

        }
        else
        if (viewId == R.id.activityMarkEditBtnDelete)
        {
            BaseFragment fragment = new BaseFragment( "Пометка", "Удалить пометку?",
                    2, -1);

            DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
            {
                public void onResult(BaseFragment baseFragment, int _result)
                {
                    if ( _result == 2 )
                    {
                        FavoriteStore.deleteMark( elementRef, markId);
                        notifyClosed();
                    }
                }
            }, false);

            return;
        }
        else
        if (viewId != R.id.activityMarkEditBtnCancel)
        {
            return;
        }

        notifyClosed();
    }

    /**
     * Stores the views from the host layout, in parameter order, and then runs initViews.
     * initViews dereferences most of them without null checks, so those views have to be present
     * before it is called.
     */
    public void bindViews( LinearLayout vcDateRow, ImageView colorPickerBtn, TextView vcFlagLabel, ImageView vcFlagArrowImg,
            LinearLayout vcReminderRow, ImageView vcReminderIcon, TextView vcReminderLabel, ImageView vcReminderArrowImg,
            EditTextWithKeyPrelistener vcSearchEdit, ScrollView ss, Button cs, Button ds,
            Button bs, LinearLayout vcAlarmRow, ImageView vcAlarmIcon, TextView vcAlarmDateText,
            TextView vcDateLabel, TextView vcTimeLabel, ScrollView vcZzScrollPrev,
            FlowLayout  previewContainer, LinearLayout vcHintContainer, Spinner spinner,
            Spinner flagSpinner2, RelativeLayout rootInside, EditText searchInp, LinearLayout searchBar1,
            ImageView searchClBtn, LinearLayout matchSearchRow, ImageView prevImmgBtn, ImageView immgBtn,
            TextView matchCntText, LinearLayout searchClLinLayout, ImageView searchCLimg,
            LinearLayout sSearchOpenLayout, ImageView p, ImageView roundUpMatchBtn,
            TextView caLabl, LinearLayout ftrLayout, LinearLayout favLtLayout, ImageView favImg,LinearLayout _goToSourceLayout, TextView _goToSourceText)
    {

        dateRow = vcDateRow;
        flagDropdownImg = colorPickerBtn;
        flagLabel = vcFlagLabel;
        flagArrowImg = vcFlagArrowImg;
        reminderRow = vcReminderRow;
        reminderIcon = vcReminderIcon;
        reminderLabel = vcReminderLabel;
        reminderArrowImg = vcReminderArrowImg;
        searchEdit = vcSearchEdit;
        scrollView = ss;
        saveButton = cs;
        deleteButton = ds;
        cancelButton = bs;
        alarmRow = vcAlarmRow;
        alarmIcon = vcAlarmIcon;
        alarmDateText = vcAlarmDateText;
        dateLabel = vcDateLabel;
        timeLabel = vcTimeLabel;
        previewScroll = vcZzScrollPrev;
        this.previewContainer = previewContainer;
        hintContainer = vcHintContainer;
        reminderSpinner = spinner;
        flagSpinner = flagSpinner2;
        rootLayout = rootInside;
        searchInput = searchInp;
        searchBar = searchBar1;
        searchCloseBtn = searchClBtn;
        matchNavBar = matchSearchRow;
        prevMatchBtn = prevImmgBtn;
        nextMatchBtn = immgBtn;
        matchCountText = matchCntText;
        searchCloseLayout = searchClLinLayout;
        searchCloseImg = searchCLimg;
        searchOpenLayout = sSearchOpenLayout;
        addPhotoBtn = p;
        searchSubmitBtn = roundUpMatchBtn;
        attachLabel = caLabl;
        footerLayout = ftrLayout;
        favoriteLayout = favLtLayout;
        favoriteStar = favImg;
        goToSourceLayout = _goToSourceLayout;
        goToSourceText = _goToSourceText;

        initViews();
    }

    /**
     * Wires the bound views: styles, listeners for the body, search bar, match arrows,
     * attachments, reminder, flag spinner and favourite star, and the two spinner adapters, and
     * then shows the baseline. The adapters exist before setReminderOption and setReminderDate
     * touch them, and setMarkText runs after the text watchers are attached, so loading the body
     * already goes through them.
     */
    private void initViews()
    {
        // Copies the current body, without uploaded images, into the baseline when it differs.
        pendingTextSaver = new Runnable()
        {
            @Override
            public void run()
            {
                String  newText = getCurrentText(false);
                if (!newText.equals(originalText))
                {
                    originalText = newText;
                }
            }
        };

        applyTextPadding();
        ViewUtils.applyTextSize(flagLabel, activity, ViewUtils.baseTextSize * 1.5f);
        Drawable shape = ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down_scale=4f");
        flagArrowImg.setImageDrawable(shape);
        ViewUtils.applyTextSize(reminderLabel, activity,ViewUtils.baseTextSize * 1.5f);
        shape = ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down_scale=4f");
        reminderArrowImg.setImageDrawable(shape);

        configureSearchField(searchEdit, false);
        BackgroundUtils.setBackground(searchEdit, null);
        ViewUtils.applyBaseStyle(searchInput);
        searchInput.setSingleLine(true);


        // The field receives the live positions list; runSearch and the text watcher refill it in
        // place, so this reference stays valid.
        searchEdit.setSearchPositions(matchPositions);

        // pre-keylistener: on BACK while the keyboard is shown, let the edit field dismiss it
        searchEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener()
        {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event)
            {
                if (editText != null && editText == searchEdit && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (activity != null && activity.keyboardVisible )
                        searchEdit.dismissKeyboard();
                }
                // Returning false lets the key go on to normal handling after the keyboard has
                // been dismissed.
                return false;
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                Logger.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });

        // Text watcher: when user types, re-find matches and select nearest
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s)
            {
                StringUtils.normalizeSpans(s, true);

                // Matches are recomputed only during an active search that found something; a
                // search with no hits stays empty until runSearch runs again.
                if (searchQuery == null || searchQuery.length() == 0 || matchPositions == null ||
                        matchPositions.size() == 0 || searchEdit == null || s == null)
                    return;

                // Offsets from the edited text replace the old list; when no match remains, the
                // list is emptied and highlighting stays off.
                ArrayList<Integer> lMatches = findMatches(searchQuery, s);
                searchEdit.setShowSelection(false);
                if (lMatches.size() > 0)
                {
                    searchEdit.setSearchStr(searchQuery);
                    if (matchPositions != null)
                    {
                        synchronized (matchPositions)
                        {
                            matchPositions.clear();
                            matchPositions.addAll(lMatches);
                        }
                    }
                    searchEdit.setShowSelection(true);
                }
                else
                {
                    synchronized (matchPositions)
                    {
                        matchPositions.clear();
                    }
                }

                updateSearchNavigation();
            }
        });

        applyFontSize();
        // searchOpenLayout is shown and, a few lines below, gets the add-photo listener, so it
        // works as a second add-photo button.
        searchOpenLayout.setVisibility(View.VISIBLE);
        // Search toggle listener; it is created but not attached to any view
        View.OnClickListener searchBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (searchVisible) {
                    setSearchVisible(false, null);
                } else {
                    setSearchVisible(true, null);
                }
            }
        };

        // Add-photo button click: show camera or gallery menu
        View.OnClickListener addPhotoListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
                items.add(new ContextMenu.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openCameraAttach();
                            }
                        }));
                items.add(new ContextMenu.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Below SDK 16 this item does nothing. Otherwise the picker opens
                                // at once when reading storage is granted, or later through
                                // onPermissionResult with code 19.
                                if (Logger.isSdkAtLeast(16))
                                {
                                    if(ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
                                            != PackageManager.PERMISSION_GRANTED)
                                    {
                                        Logger.info("OMRC","need get permissions");
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                                    }
                                    else
                                        openGalleryPicker();
                                }

                            }
                        }));
                // Screen size and bar heights let ContextMenu place itself next to the clicked
                // view.
                Point sz = activity.getScreenSize();
                int  width = sz.x;
                int  height = sz.y;

                ContextMenu.show(items, activity, v,
                        width, height,
                        activity.getStatusBarHeight(),
                        activity.getActionBarHeight(),
                        false);
            }
        };
        searchOpenLayout.setOnClickListener(addPhotoListener);
        addPhotoBtn.setOnClickListener(addPhotoListener);

        // Close search button: hide search bar
        View.OnClickListener closeSearchBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSearchVisible(false, null);
            }
        };
        searchCloseImg.setOnClickListener(closeSearchBtnListener);
        searchCloseLayout.setOnClickListener(closeSearchBtnListener);


        // updateSearchNavigation sets each arrow's tag to "true" or "false"; only "true" steps, so
        // a disabled arrow does nothing.
        prevMatchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) stepMatch(false);
            }
        });
        nextMatchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                String tag = (String) v.getTag();
                if (tag != null && tag.equals("true")) stepMatch(true);
            }
        });

        searchBar.setVisibility(View.GONE);

        // The submit button hands the search text to textListener and does not search itself.
        searchSubmitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (textListener != null)
                    textListener.onTextSubmitted(searchInput.getText().toString());
            }
        });
        // This button, stored as searchCloseBtn, runs the search.
        searchCloseBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                runSearch();
            }
        });

        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);

        // Every scroll refreshes the current match and the arrows to follow what is on screen.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                updateSearchNavigation();
            }
        });


        dateRow.setVisibility(View.GONE);
        reminderRow.setVisibility(View.GONE);
        previewScroll.setSmoothScrollingEnabled(true);
        previewScroll.setScrollbarFadingEnabled(false);
        // Each measure of the container resizes the preview scroll; the identity check ignores
        // other views.
        previewContainer.setMeasuredListener(new FlowLayout.MeasuredListener()
        {
            @Override
            public void onMeasured(View v)
            {
                if (v == null || v != previewContainer) return;

                updateAttachmentsHeight();
            }
        });
        previewContainer.setVisibility(View.GONE);
        hintContainer.setVisibility(View.GONE);

        ViewUtils.applyTextSize(attachLabel, activity, ViewUtils.defaultTextSize);
        // The attachment label opens the same camera and gallery menu as the add-photo button.
        attachLabel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
                items.add(new ContextMenu.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openCameraAttach();
                            }
                        }));
                items.add(new ContextMenu.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (Logger.isSdkAtLeast(16))
                                {
                                    if(ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
                                            != PackageManager.PERMISSION_GRANTED)
                                    {
                                        Logger.info("OMRC","need get permissions");
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                                    }
                                    else
                                        openGalleryPicker();
                                }
                            }
                        }));
                Point sz = activity.getScreenSize();
                int  width = sz.x;
                int  height = sz.y;

                ContextMenu.show(items, activity, v,
                        width, height,
                        activity.getStatusBarHeight(),
                        activity.getActionBarHeight(),
                        false);
            }
        });

        alarmDateText.setIncludeFontPadding(false);
        ViewUtils.applyFont(alarmDateText);
        dateLabel.setIncludeFontPadding(false);
        ViewUtils.applyFont(dateLabel);
        timeLabel.setIncludeFontPadding(false);
        ViewUtils.applyFont(timeLabel);
        alarmRow.setVisibility(View.GONE);
        // The date and time labels route to onClick, where their view ids decide what happens.
        dateLabel.setOnClickListener(this);
        timeLabel.setOnClickListener(this);
        footerLayout.setVisibility(View.GONE);
        updateGoToSourceButton();

        if (goToSourceText != null)
        {
            goToSourceText.setIncludeFontPadding(false);
            ViewUtils.applyFont(goToSourceText);
            // Opens the linked message. Feed links start the element screen, or the user screen
            // when msgSerId is 2, with the message ids to scroll to; user-message links open the
            // user screen and pass the message key as text. A missing or invalid link only shows a
            // notice.
            goToSourceText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FavoriteStore.MarkLinkInfo linkInfo = FavoriteStore.getLinkInfo(new Logger.MessageKey(elementSerId, elementNumId));
                    if (linkInfo == null || !linkInfo.isValid()) {
                        Toast.makeText(activity,"Сообщение не найдено",Toast.LENGTH_LONG).show();
                        return;
                    }

                    switch (linkInfo.type)
                    {
                        case "feed_msgs":
                        {
                            int msgSerIdForResume = msgSerId;
                            int peerId = msgNumId;
                            boolean isOtherUser = msgSerIdForResume == 2;
                            Class<?> cls = isOtherUser ? OtherUserActivity.class : OneElementActivity.class;
                            // A msgSerId of 10 is passed on as 4 when the element key is built;
                            // other values go through unchanged.
                            int newMsgSerIdForResume = (msgSerIdForResume == 10) ? 4 : msgSerIdForResume;
                            Intent intent = new Intent(activity, cls);
                            BundleUtils.putString(intent, "bundle_param_element", Element.buildKey(newMsgSerIdForResume, peerId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BundleUtils.putString(intent, isOtherUser ? "user_activity" : "one_element_start_fragment", StringUtils.getString(activity, isOtherUser ? R.string.action_forum_with_user : R.string.action_element_forums));
                            BundleUtils.putInt(intent, "forum_msg_ser_id", linkInfo.key.first);
                            BundleUtils.putInt(intent, "forum_msg_num_id", linkInfo.key.second);
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_corresponding_mark", true);
                            BaseActivity.startActivityLogged(activity, intent,
                                    String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s", msgSerId, msgNumId, linkInfo.key.toString()));
                        }
                        break;
                        case "msgs_with_user":
                        {
                            int peerId = msgNumId;
                            Intent intent = new Intent(activity, OtherUserActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element", Element.buildKey(2, peerId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BundleUtils.putString(intent, "user_activity", StringUtils.getString(activity, R.string.action_messages_with_user));
                            BundleUtils.putString(intent, "msg_to_scroll_to_on_start", linkInfo.key.toString());
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
                            BaseActivity.startActivityLogged(activity, intent, String.format("favorite_mark:user_msgs > u=%d msg=%s", peerId, linkInfo.key.toString()));
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }
        dateRow.setOnClickListener(this);
        flagDropdownImg.setOnClickListener(this);
        flagLabel.setOnClickListener(this);
        flagArrowImg.setOnClickListener(this);
        reminderRow.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        reminderLabel.setOnClickListener(this);
        reminderArrowImg.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        applyEmptyState(false);
        reminderOptions = new ArrayList<>();
        ArrayList<PopupOption> optionList = reminderOptions;
        // Six flag entries for positions 0 to 5 in the order FavoriteStore.flagAt gives; the
        // selection listener turns a position back into a flag id with the same call.
        for( int i = 0; i < 6; i++ )
        {
            int textId = FavoriteStore.flagAt(i);
            String summary = DateFormatter.getFlagIconName(textId, false);
            optionList.add(new PopupOption(DateFormatter.flagName(textId), summary, false, summary, false ));
        }
        reminderAdapter = new OptionAdapter( activity, optionList, activity );
        flagSpinner.setAdapter(reminderAdapter);
        flagSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                spinnerTouchCount++;
                return false;
            }
        });
        // Only selections that follow a touch are treated as user choices
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (spinnerTouchCount <= 0) return;
                // Resetting the count means the next selection without a new touch, such as one
                // from setReminderOption, is ignored.
                spinnerTouchCount = 0;
                int opt = FavoriteStore.flagAt(position);
                setReminderOption(opt, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);
        // These three entries are only the starting list: setReminderDate clears it and adds a
        // single entry for the current reminder.
        flagOptions = new ArrayList<>();
        flagOptions.add(new PopupOption(
                "Не установлен", DateFormatter.reminderIcon(false, true),
                false,  DateFormatter.reminderIcon(false,true), false));
        flagOptions.add(new PopupOption(
                "Установлен", DateFormatter.reminderIcon(true, true),
                false, DateFormatter.reminderIcon(true, true), false));
        flagOptions.add(new PopupOption(
                "Активен", DateFormatter.reminderIcon(true, true),
                true, DateFormatter.reminderIcon(true, true), true));
        flagAdapter = new OptionAdapter( activity, flagOptions, activity );
        reminderSpinner.setAdapter(flagAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        // The spinner is not clickable, and its touch listener consumes every event and opens the
        // reminder dialog on ACTION_UP, so the dropdown never opens.
        reminderSpinner.setClickable(false);
        reminderSpinner.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP  )
                {
                    String defStr = getReminderText();
                    int defInt = StringUtils.parseInt(defStr, 0);
                    if ( defInt > 0 ) defStr = null; else defInt = 0;
                    ReminderDialogs.showReminderDialogSimple(activity, defInt, defStr, true, new ReminderDialogs.ReminderCallback()
                    {
                        @Override
                        public void onResult(int choice, int epochSeconds, String typeText)
                        {
                            switch( choice )
                            {
                                case 0: // OK
                                    setReminderDate(epochSeconds, typeText, true);
                                    break;
                                case 1: // Clear
                                    setReminderDate(-1, null, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                }
                return true;
            }
        });
        // Both spinners get the height of the taller list, measured while flagOptions still holds
        // its three starting entries; for example, 48 px and 56 px give 56 px for both.
        Point flagSize = OptionAdapter.measure(reminderOptions, activity, true, activity);
        Point reminderSize = OptionAdapter.measure(flagOptions, activity, true, activity);
        int  optionHeight = Math.max(flagSize.y, reminderSize.y);
        LinearLayout.LayoutParams flagParams = (LinearLayout.LayoutParams) flagSpinner.getLayoutParams();
        flagParams.height = optionHeight;
        flagParams.weight = 1.0f;
        flagSpinner.setLayoutParams(flagParams);
        LinearLayout.LayoutParams reminderParams = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
        reminderParams.height = optionHeight;
        reminderParams.weight = 1.0f;
        reminderSpinner.setLayoutParams(reminderParams);

        // The baseline is shown with notifyListener false, so loading it writes nothing to the
        // store.
        setReminderOption(originalOptionId, false);
        setReminderDate(originalReminderId, originalReminderText, false);

        if (searchEdit != null)
        {
            setMarkText(originalText, true);

            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
               @Override
               public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                   // Only the Done action calls closeSearch; returning false lets the keyboard's
                   // own handling of the action go on.
                   if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                   closeSearch(false);
                   return false;
               }
           });
        }

        searchEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Logger.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override  public void afterTextChanged(Editable s)
            {
            }
        });

        // Star image and go-to-source row follow the favourite state computed in the constructor.
        setFavorite(favoriteFlag);


         // With a valid link, the listener checks whether the target is still a favourite and asks
         // whether to remove or restore it. A link of another type first opens its URL in the web
         // screen, or shows a notice when no URL is set, and then, since doRemove stays false,
         // shows the restore question. Without a link, a notice appears only while the star is
         // off.
         final View.OnClickListener favoriteBtnListener  = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean hasLink = hasFavoriteLink();
                if (hasLink) {
                    boolean doRemove = false;
                    final FavoriteStore.MarkLinkInfo linkInfo = FavoriteStore.getLinkInfo( new Logger.MessageKey(elementSerId, elementNumId));
                    if (linkInfo != null && linkInfo.isValid()) {
                        switch (linkInfo.type) {
                            case "feed_msgs":
                                doRemove = FeedMarkRepository.isFavorite( msgSerId, msgNumId, linkInfo.key.first, linkInfo.key.second);
                                break;
                            case "msgs_with_user":
                                doRemove = AccessChecker.isMessageFavorite( AccessChecker.USER_MESSAGES, linkInfo.key.first, linkInfo.key.second);
                                break;
                            default:
                            {
                                String url = linkInfo.url;
                                if (StringUtils.isBlank(url))
                                {
                                    Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                                } else
                                {
                                    Intent intent = new Intent( activity, WebAppUrlActivity.class );
                                    BundleUtils.putString(intent, "web_app_title_param","Ссылка к пометке" );
                                    BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(url, ""));
                                    BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                    BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                    BaseActivity.startActivityLogged( activity, intent, "mark:goToUrl");
                                }
                                break;
                            }
                        }
                    }
                    BaseFragment dialogFragment;
                    BaseActivity dialogActivity;
                    BaseFragment.DialogResultListener listener;
                    if (doRemove) {
                        dialogFragment = new BaseFragment("Пометка",
                                "Убрать привязанное сообщение из избранных?",
                                2, -3);
                        dialogActivity = activity;
                        listener = new BaseFragment.DialogResultListener()
                        {
                            public void onResult(BaseFragment f, int which)
                            {
                                boolean doChange = false;
                                if (which == 2)
                                {
                                    if (linkInfo != null && linkInfo.isValid())
                                    {
                                        // Removal writes false with the link's key and type and
                                        // then flips the star, which also refreshes the
                                        // go-to-source row.
                                        doChange = true;
                                        FavoriteStore.updateFavorite( elementRef, elementSerId, elementNumId, false, linkInfo.key, null, linkInfo.type, null, null);
                                    }
                                }
                                if (doChange)
                                    toggleFavorite();
                            }
                        };
                    }
                    else
                    {
                        dialogFragment = new BaseFragment("Пометка",
                                "Восстановить привязку к избранному?",
                                2, -3);
                        dialogActivity = activity;
                        listener = new BaseFragment.DialogResultListener()
                        {
                            public void onResult(BaseFragment f, int which)
                            {
                                if (which == 2 && linkInfo != null && linkInfo.isValid() )
                                {
                                    FavoriteStore.updateFavorite( elementRef, elementSerId, elementNumId, true, linkInfo.key, null, linkInfo.type, null, null);
                                    setFavorite(true);
                                }
                            }
                        };
                    }
                    DialogActivity.presentDialog(dialogActivity, dialogFragment, listener, false);
                }
                else
                {
                    // With no link and the star already on, nothing happens.
                    if (!favoriteFlag)
                    {
                        BaseFragment fragment = new BaseFragment( "Пометка", "Нельзя восстановить привязку к избранному, ранее привязки не было.",
                                0);

                        DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                        {
                            public void onResult(BaseFragment baseFragment, int _result) {}
                        }, false);
                    }
                }
            }
        };
        if ( favoriteLayout != null )
            favoriteLayout.setOnClickListener(favoriteBtnListener);
        if ( favoriteStar != null )
            favoriteStar.setOnClickListener(favoriteBtnListener);


    }

    /**
     * True only for a link that exists and reports itself valid.
     */
    private boolean hasFavoriteLink()
    {
        FavoriteStore.MarkLinkInfo linkInfo = FavoriteStore.getLinkInfo( new Logger.MessageKey(elementSerId, elementNumId));
        return linkInfo != null ? linkInfo.isValid() : false ;
    }

    private void openCameraAttach()
    {
        String prompt = "Пометка";
        CameraUtils.takePhoto(activity, "MEAct", prompt);
    }

    /**
     * 114 is the request code that resultCodeFor maps to the gallery source.
     */
    private void openGalleryPicker()
    {
        CameraUtils.pickImage(activity, 114, "MEAct");
    }

    public void closeSearch(boolean notifySearchClosed) {}

    /**
     * Refreshes the match bar during a visible search. It works out the range of text offsets on
     * screen, picks the current match, shows its position and the total, and enables or disables
     * the two arrows. It runs after searches, jumps, text changes and scrolls.
     */
    private void updateSearchNavigation()
    {
        if (!searchVisible) return;
        if (searchEdit == null) return;

        if (matchPositions.size() == 0 || searchQuery == null || searchQuery.length() == 0)
        {
            matchNavBar.setVisibility(View.GONE);
            return;
        }

        Layout layout = searchEdit.getLayout();
        if (layout == null) return;

        Rect visibleRect = new Rect();
        searchEdit.getLocalVisibleRect(visibleRect);

        // Lines partly cut off at the top or bottom are dropped, so only fully visible lines
        // count.
        int firstLine = layout.getLineForVertical(visibleRect.top);
        int lastLine = layout.getLineForVertical(visibleRect.bottom);
        if (layout.getLineTop(firstLine) < visibleRect.top) firstLine++;
        if (layout.getLineBottom(lastLine) > visibleRect.bottom) lastLine--;
        if (firstLine < 0 || lastLine < 0) return;

        // A match counts as visible when its start offset lies between the start of the first
        // counted line and the end of the last.
        int visibleStart = layout.getLineStart(firstLine);
        int visibleEnd = layout.getLineEnd(lastLine);

        int index = -1;
        // The current match stays current while it is still visible.
        if (currentMatchIndex >= 0 && currentMatchIndex < matchPositions.size())
        {
            int svPos = matchPositions.get(currentMatchIndex);
            if (svPos >= visibleStart && svPos <= visibleEnd) index = currentMatchIndex;
        }
        // Prefer a visible match, then the last one above the viewport, then the first one below it
        if (index < 0)
        {
            int lastBefore = -1;
            int firstAfter = -1;
            index = -1;
            // Example: offsets 10, 300 and 900 with visible range 250 to 600 choose index 1; with
            // range 400 to 600 nothing is visible, and index 1, the last match above, wins.
            for (int i = 0; i < matchPositions.size(); i++)
            {
                int sPos = matchPositions.get(i);
                if (sPos >= visibleStart && sPos <= visibleEnd)
                {
                    index = i;
                    break;
                }
                if (sPos < visibleStart) lastBefore = i;
                else if (sPos > visibleEnd && firstAfter < 0) firstAfter = i;
            }
            if (index < 0) index = lastBefore >= 0 ? lastBefore : firstAfter;
        }
        currentMatchIndex = index;


        int  total = matchPositions.size();
        // The position is shown counting from 1; with no current match it shows "?" in front of
        // the total.
        int  displayIndex = (currentMatchIndex >= 0) ? currentMatchIndex + 1 : -1;
        String newText = (displayIndex >= 0) ? String.valueOf(displayIndex) : "?";
        String matches = String.valueOf(total);
        matchCountText.setText(String.format("%s из %s", newText, matches));
        ViewUtils.applyFont(matchCountText);
        matchNavBar.setVisibility(View.VISIBLE);

        // Next is enabled while a match follows the current one and previous while one precedes
        // it; with 3 matches, index 1 enables both, while index 2 enables only previous.
        boolean canNext = currentMatchIndex >= 0 && total - currentMatchIndex > 1;
        boolean canPrev = currentMatchIndex > 0;
        // With a single match the arrows instead point toward it when it is off screen: a match
        // below enables next, one above enables previous.
        if (!canNext && !canPrev && matchPositions.size() == 1)
        {
            int sv = matchPositions.get(0);
            int isBelow = sv > visibleEnd ? 1 : (sv < visibleStart ? -1 : 0);
            canNext = isBelow == 1;
            canPrev = isBelow == -1;
        }
        if (nextMatchBtn != null) {
            int navIcon = canNext ? R.drawable.vmg_search_round_down
                    : R.drawable.vmg_search_round_down_dark;
            Drawable navDrawable = ResourceUtils.getDrawable(activity, navIcon);
            if (navDrawable != null) {
                // A mutated copy keeps this background's state apart from other users of the same
                // drawable resource.
                navDrawable = navDrawable.getConstantState().newDrawable().mutate();
                BackgroundUtils.setBackground(nextMatchBtn, navDrawable);
            }
            nextMatchBtn.setTag(canNext ? "true" : "false");
        }
        if (prevMatchBtn != null) {
            int navIcon = canPrev ? R.drawable.vmg_search_round_up
                    : R.drawable.vmg_search_round_up_dark;
            Drawable navDrawable = ResourceUtils.getDrawable(activity, navIcon);
            if (navDrawable != null) {
                navDrawable = navDrawable.getConstantState().newDrawable().mutate();
                BackgroundUtils.setBackground(prevMatchBtn, navDrawable);
            }
            prevMatchBtn.setTag(canPrev ? "true" : "false");
        }
    }

    /**
     * Inflates one flag row with the icon and name for filterId and adds it to root. A click
     * stores the id as the flag, writing it to the store for a saved mark, and closes the popup;
     * the id travels through the row's tag as a string.
     */
    private void addFilterItem(Context context, LinearLayout root, final int filterId)
    {
        if (root == null || context == null) return;
        if (!BaseActivity.isAlive(activity)) return;

        View filter_item = BaseActivity.getInflater(activity)
                .inflate(R.layout.mark_filter_item_layout, null, false);

        final ImageView filter_Img = (ImageView) filter_item.findViewById(R.id.markFilterImg);
        final ImageView filter_AnimatedImg = (ImageView) filter_item.findViewById(R.id.markFilterAnimatedImg);
        final TextView filter_TextView = (TextView) filter_item.findViewById(R.id.markFilterText);
        final LinearLayout filter_Total = (LinearLayout) filter_item.findViewById(R.id.markFilterTotalLayout);
        Drawable shape = ResourceUtils.loadDrawable(
                DateFormatter.getFlagIconName(filterId, false));
        filter_Img.setImageDrawable(shape);
        filter_AnimatedImg.setVisibility(View.GONE);
        ViewUtils.applyTextSize(filter_TextView, context,
                ViewUtils.baseTextSize * 1.5f);
        filter_TextView.setText(DateFormatter.flagName(filterId));
        filter_TextView.setPadding(0, 0, ViewUtils.dpToPx(5.0f, context), 0);
        filter_Total.setTag(String.valueOf(filterId));

        filter_Total.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String tag = (String) v.getTag();
                int _filterId = (tag != null) ? StringUtils.parseInt(tag, 0) : 0;

                setReminderOption(_filterId, true);
                showFlagPopup(false);
            }
        });
        root.addView(filter_item);
    }
    /**
     * Dismisses the current popup first. With show true, it builds a vertical list of flag rows in
     * the fixed order 0, 1, 5, 2, 3, 4 and drops it down below the flag image, closing on outside
     * touches.
     */
    private void showFlagPopup(boolean show)
    {
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if ( !show ) return;
        if (flagDropdownImg != null) {
            LinearLayout wrap = new LinearLayout(activity);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addFilterItem(activity, wrap, 0);
            addFilterItem(activity, wrap, 1);
            addFilterItem(activity, wrap, 5);
            addFilterItem(activity, wrap, 2);
            addFilterItem(activity, wrap, 3);
            addFilterItem(activity, wrap, 4);

            int[] loc = new int[2];
            flagDropdownImg.getLocationOnScreen(loc);

            flagDropdownImg.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            flagPopup = new PopupWindow(activity);
            flagPopup.setContentView(wrap);
            flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, android.R.color.white));
            flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setOutsideTouchable(true);
            flagPopup.showAsDropDown(flagDropdownImg);
        }
    }

    /**
     * Sets the state, picks the filled or standard star image, and refreshes the go-to-source row.
     */
    private void setFavorite(boolean enabled) {
        favoriteFlag = enabled;
        if (favoriteStar != null) {
            favoriteStar.setImageDrawable(ResourceUtils.loadDrawable(
                    String.format("@drawable;vmg_favorites_star%s", enabled ? "" : "_standard")));
        }
        updateGoToSourceButton();
    }

    private void toggleFavorite() {
        setFavorite(!favoriteFlag);
    }

    /**
     * Lists ReminderDialogs.atLabels in a menu anchored at the date label; item i applies
     * reminderOffsets[i], a pair of Calendar field x and amount y, to the current time.
     */
    private void showAlarmMenu()
    {
        Context wrapper = activity;
        View anchor = dateLabel;
        PopupMenu popup = new PopupMenu(wrapper, anchor, Gravity.END);
        Menu menu = popup.getMenu();

        for (int i = 0; i < ReminderDialogs.atLabels.length; i++) {
            menu.add(0, i, 0, ReminderDialogs.atLabels[i]);
        }
        ViewUtils.styleMenu( popup.getMenu(), activity);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item != null) {
                    int id = item.getItemId();
                    if (id >= 0 && id < ReminderDialogs.reminderOffsets.length) {
                        Point offset = ReminderDialogs.reminderOffsets[id];
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());

                        // A negative offset means: move by the offset and use the default start time
                        boolean  useDefaultTime = (offset.y < 0);
                        // Example: an offset with y = -1 adds one unit of field x and then sets
                        // the default start hour and minute; a positive y keeps the current time
                        // of day. Seconds and milliseconds are zeroed either way.
                        cal.add(offset.x, Math.abs(offset.y));
                        if (useDefaultTime) {
                            cal.set(Calendar.HOUR_OF_DAY, ReminderDialogs.getDefaultStartHour());
                            cal.set(Calendar.MINUTE, ReminderDialogs.getDefaultStartMinute());
                        }
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        // Converted to whole epoch seconds, the unit setReminderDate stores and
                        // writes.
                        int _epochSeconds = (int) (cal.getTimeInMillis() / 1000L);
                        setReminderDate(_epochSeconds, null, true);
                        return true;
                    }
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Case-insensitive search returning the start offset of each non-overlapping match. For
     * example, query "aa" in "aaaa" gives 0 and 2; a null or empty query, or null text, gives an
     * empty list.
     */
    public ArrayList<Integer> findMatches(String query, Editable text)
    {
        ArrayList<Integer> positions = new ArrayList<>();

        if ( query == null || query.length() == 0 || text == null) return positions;
        String lowerQuery = query.toLowerCase();
        String lowerText = null;
        try{
            lowerText = text.toString().toLowerCase();
        }
        catch (Exception e)
        {
        }
        if (lowerText == null) return positions;

        int pos = lowerText.indexOf(lowerQuery);
        while (pos >= 0)
        {
            positions.add(pos);
            // The next search starts at the end of this hit, which is what keeps the matches from
            // overlapping.
            pos = lowerText.indexOf(lowerQuery, pos + lowerQuery.length());
        }
        return positions;
    }

    /**
     * Enables the same four actions that onMenuAction handles, for a saved mark only: 10022 with a
     * positive reminderId, 10023 with elementRef, and 10024 and 10025 always.
     */
    public boolean isActionEnabled(int actionId)
    {
        if ( markId < 0 ) return false;
        switch (actionId)
        {
            case 10022: return reminderId > 0;
            case 10023: return elementRef != null;
            case 10024:  // fallthrough
            case 10025: return true;
        }
        return false;

    }



    /**
     * Reacts to handler messages and returns true only when message 86 updated at least one
     * preview image. Message 64 reloads the stored mark and, if it is missing, deleted or newer
     * with different text, tells the user or offers to load it. Messages 65 and 67 redraw the
     * flag, reminder, favourite and titles from the store.
     */
    public boolean handleMessage( Message msg )
    {
        Cursor cursor;

        if ( msg.what == 64 )
        {
            cursor = null;
            String storedText = "";
            String storedReminderText = null;
            int storedDate = -1;
            int storedFlag = 0, storedReminder = 0;
            boolean storedDeleted = false;
            boolean found = false;
            try{
                // Columns are read by position: 0 and 1 give the id pair for the reminder text, 8
                // the date, 10 the deletion marker (negative means deleted), 11 the flag, 12 the
                // reminder time and 13 the text.
                cursor = AppInfo.query(ReminderQueries.MarkQuery.select("*", markId));
                if (cursor != null && cursor.moveToFirst() )
                {
                    found = true;
                    storedReminderText = FavoriteStore.getReminderText(cursor.getInt(0), cursor.getInt(1));
                    storedDate = cursor.getInt(8);
                    storedFlag = cursor.getInt(11);
                    storedReminder = cursor.getInt(12);
                    storedText = cursor.getString(13);
                    storedDeleted = cursor.getInt(10) < 0;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if ( cursor != null ) cursor.close();
            }

            // A missing or deleted mark only shows a notice here; the method still returns false.
            if ( !found || storedDeleted )
            {
                Logger.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                        markId, String.valueOf(found), String.valueOf(storedDeleted)));
                Toast.makeText(activity,"Пометка удалена с другого устройства!",Toast.LENGTH_LONG).show();
                return false;
            }

            // Both a newer date and a different text are needed before the user is asked; either
            // one alone is ignored.
            boolean dtChanged = storedDate > originalDate;
            boolean ltextChanged = isTextChanged(storedText);
            if ( dtChanged && ltextChanged )
            {
                final int newOptionId = storedFlag;
                final int newReminder = storedReminder;
                final String newReminderText = storedReminderText;
                final String newText = storedText;
                final int newDate = storedDate;
                // The runnable closes the search, shows the stored values without writing them
                // back, and makes them the new baseline, so the local edit is discarded.
                Runnable fillRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSearchVisible(false, null);
                        setReminderOption(newOptionId, false);
                        setReminderDate(newReminder, newReminderText, false);
                        setMarkText(newText, false);

                        originalOptionId = newOptionId;
                        originalReminderId = newReminder;
                        originalReminderText = newReminderText;
                        originalDate = newDate;
                        originalText = newText;
                    }
                };
                String dateChange="";
                if ( dtChanged )
                    dateChange = String.format("old=%d -> new=%d", originalDate, storedDate);

                String textChange = "";
                if ( ltextChanged )
                    textChange = String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault( originalText, "(null)"),
                            StringUtils.orDefault( storedText, "(null)") );


                Logger.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s",
                        markId, dateChange, textChange));


                BaseFragment fragment = new BaseFragment( "Пометка", "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
                        2, -1);

                DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                {
                    public void onResult(BaseFragment baseFragment, int _result)
                    {
                        if ( _result == 2 )
                                fillRunnable.run();
                    }
                }, false);
            }

            return false;
        }

        if ( msg.what == 65 || msg.what == 67 )
        {
            cursor = null;
            try {
                cursor = AppInfo.query(ReminderQueries.MarkQuery.select("*", markId));
                if (cursor != null && cursor.moveToFirst()) {
                    int newflagColorOptionId = cursor.getInt(11);
                    int newReminderId = cursor.getInt(12);
                    setReminderOption(newflagColorOptionId, false);
                    setReminderDate(newReminderId,
                            FavoriteStore.getReminderText(elementSerId, elementNumId), false);
                    setFavorite(computeFavoriteState() >= 0);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if ( cursor != null ) cursor.close();
            }
            // The titles are refreshed even when the cursor could not be read.
            refreshTitles();

            return false;
        }

        // Only URLs that loadAttachments turned into previews are refreshed; other image messages
        // return false.
        if ( msg.what == 86 )
        {
            Object obj = msg.obj;
            if ( obj instanceof String )
            {
                String url = (String) obj;
                if ( pendingImageTags.contains(url) )
                    return updatePreviewImages(url) > 0;
            }
        }
        return false;
    }


    /**
     * Stores the option id in the spinner tag, which getSelectedOption reads back. For a saved
     * mark it becomes the new baseline at once, and with notifyListener the flag alone is written
     * to the store, so collectEditState no longer counts it as a pending change. Negative ids
     * become 0.
     */
    private void setReminderOption(int opId, boolean notifyListener)
    {
        if ( flagSpinner == null ) return;
        if (opId < 0) opId = 0;

        String opIdStr = String.valueOf(opId);
        boolean updated = false;
        flagSpinner.setTag(opIdStr);
        // indexOfFlag turns the id into a spinner position, the inverse of the flagAt call used by
        // the spinner listener.
        int selIndex = FavoriteStore.indexOfFlag(opId);
        flagSpinner.setSelection(selIndex);
        // updated is computed before the baseline moves, so it reflects a real change from the
        // previous value.
        updated = originalOptionId != opId;
        if ( markId >= 0 )
            originalOptionId = opId;

        if ( notifyListener && updated && markId >= 0 )
        {
            FavoriteStore.updateMark(elementRef, markId, null, opId, null);
            notifyModified();
        }
    }

    /**
     * The reminder spinner tag carries the value read back by getReminderText: epoch seconds as a
     * string when positive, otherwise typeText, which may be null. A positive time shows its
     * formatted date, a type text alone shows the periodic label, and neither shows the unset
     * entry. Example: (-1, null) leaves the tag null, shows the unset entry and, for a saved mark,
     * stores 0 as originalReminderId.
     */
    private void setReminderDate(int epochSeconds, String typeText, boolean notifyListener)
    {
        if ( reminderSpinner == null ) return;
        boolean hasDate = epochSeconds > 0 || typeText != null;
        String epochSecondsStr = epochSeconds > 0 ? String.valueOf(epochSeconds) : typeText;

        flagOptions.clear();
        if ( !hasDate ) flagOptions.add( new PopupOption(
                "Не установлен", DateFormatter.reminderIcon(false, false),
                false,  DateFormatter.reminderIcon(false,false), false));
        else{
            String reminderText = epochSeconds > 0 ? ReminderUtils.formatDate(epochSeconds, true): "Периодически";
            flagOptions.add( new PopupOption(reminderText, DateFormatter.reminderIcon(true,true),
                    false,  DateFormatter.reminderIcon(true,true), false));
        }
        OptionAdapter adapter = flagAdapter;
        if ( adapter != null ) adapter.notifyDataSetChanged();

        reminderSpinner.setTag(epochSecondsStr);

        // The alarm row shows only for a time that is already due: positive and not after the
        // current epoch second.
        boolean showAlarmRow = epochSeconds > 0 && epochSeconds <= System.currentTimeMillis() / 1000l;
        setAlarmVisible(showAlarmRow);

        // Compared before the baseline moves; for example, clearing with (-1, null) against a
        // baseline of 0 still counts as updated, because -1 differs from 0, and 0 is then written.
        boolean updated = (originalReminderId != epochSeconds) || !StringUtils.equalsNullable( originalReminderText, typeText );
        if (epochSeconds <= 0) epochSeconds = 0;
        if ( markId >= 0 )
        {
            originalReminderId = epochSeconds;
            originalReminderText = typeText;
        }


        if ( notifyListener && updated && markId >= 0 )
        {
            FavoriteStore.updateMark(elementRef, markId, null, null, epochSeconds);
            FavoriteStore.updateReminderText(elementRef, elementSerId, elementNumId, originalReminderText);
            notifyModified(); notifyDone(); // the alarm follows the new reminder (notifyDone ran only on opening)
        }
    }


    /**
     * Reads the flag id back from the spinner tag; a missing or negative tag gives 0, as does a
     * tag that does not parse.
     */
    public int  getSelectedOption()
    {
        String tag = null;
        int opId = 0;
        if ( flagSpinner != null )
            tag = (String) flagSpinner.getTag();
        if ( tag != null )
            opId = StringUtils.parseInt(tag, 0);
        if ( opId < 0 ) opId = 0;
        return opId;
    }
    /**
     * Returns the tag set by setReminderDate: a decimal epoch-second string, a periodic text, or
     * null when no reminder is set.
     */
    public String  getReminderText()
    {
        String text = null;
        if ( reminderSpinner != null )
        {
            Object tag = reminderSpinner.getTag();
            if (tag != null && tag instanceof String)
                text = (String) tag;
        }
        return text;
    }

    //-----------------------------------------------------------------------------------------
    // buildImagesXml - builds a tag list of the images shown in the preview:
    // <img_url_N>url</img_url_N><img_url_type_N>url|uri</img_url_type_N> ... <img_count>N</img_count>
    // returns "" if there is no preview
    //-----------------------------------------------------------------------------------------
    public String buildImagesXml()
    {
        String rslt = "";

        ViewGroup vcPrev = previewContainer;
        if ( vcPrev == null || vcPrev.getChildCount() == 0) return rslt;

        // Example: one URL row and one Uri row give img_url_0 with type url, img_url_1 with type
        // uri, and a count of 2.
        StringBuilder sb = new StringBuilder();
        int  imgCount = 0;
        for( int i = 0; i < previewContainer.getChildCount(); i++)
        {
            View child = previewContainer.getChildAt(i);
            String  type = null;
            String  url = null;
            if ( child != null )
            {
                Object tag = child.getTag();
                if ( tag instanceof String )
                {
                    type = "url";
                    url = (String)tag;
                }
                else if ( tag instanceof Uri)
                {
                    type = "uri";
                    url = ((Uri)tag).toString();
                }
            }
            if ( url != null && type != null )
            {
                String  keys_tag = String.format("img_url_%d", imgCount);
                sb.append(String.format("<%s>%s</%s>", keys_tag, url, keys_tag));
                keys_tag = String.format("img_url_type_%d", imgCount);
                sb.append(String.format("<%s>%s</%s>", keys_tag, type, keys_tag));
                imgCount++;
            }
        }
        // The count element is appended even when no row had a usable tag, so a container with
        // rows yields at least a count of 0.
        sb.append( String.format("<%s>%d</%s>", "img_count", imgCount, "img_count"));

        return sb.toString();
    }





    /**
     * Returns the attachment text followed by the body, or the baseline body before the views are
     * bound. With includeAttachments true, picked images are uploaded while the text is built,
     * which is why only the save paths pass true.
     */
    public String getCurrentText(boolean includeAttachments) {
        String base = originalText;
        if (searchEdit != null) {
            String attach = buildAttachmentsText(includeAttachments);
            String txt = StringUtils.orDefault(searchEdit.getText().toString(), "");
            base = attach + txt;
        }
        return base;
    }

    /**
     * Collects one entry per preview row. URL rows add their URL; Uri rows add the URI string, or
     * with getActualImages a local file made by reading, scaling and saving the image through
     * BitmapLoader.saveUpload. Rows whose Uri has no recorded type, or whose processing throws,
     * are left out; the result is "" when there are no rows or nothing was collected.
     */
    public String buildAttachmentsText(boolean getActualImages)
    {
        String rslt = "";
        ViewGroup vcPrev = previewContainer;
        if ( vcPrev == null || vcPrev.getChildCount() == 0) return rslt;
        int  childCount = previewContainer.getChildCount();
        ContentResolver lResolver = null;
        int  itemNum = 0;
        // The upload file is named from the message ids, the mark id and an item number that
        // counts only successful uploads.
        int  edIdSer = msgSerId;
        int  edIdNum = msgNumId;
        int  markIdinc = markId;
        AttachmentCollector col = AttachmentCollector.create();
        for( int i = 0; i < childCount; i++)
        {
            View child = previewContainer.getChildAt(i);
            if ( child == null ) continue;

            Object tag = child.getTag();
            if ( tag == null ) continue;

            if ( tag instanceof String )
            {
                String tag1 = (String) tag;
                col.add(tag1, tag1);
            }
            else if ( tag instanceof Uri)
            {
                if ( !getActualImages )
                {
                    String tag1 = ((Uri) tag).toString();
                    col.add(tag1, tag1);
                    continue;
                }

                String lMimeType = uriPreviews.get(tag);
                if ( lMimeType == null ) continue;

                if (lResolver == null) lResolver = activity.getContentResolver();
                Uri currUri = (Uri)tag;
                String lLocalUrl = "";
                InputStream src = null;
                InputStream in = null;
                try
                {
                    in = src = lResolver.openInputStream(currUri);
                    // The extension comes from the MIME subtype: image/png gives png and PNG
                    // compression, image/jpeg gives jpeg and JPEG compression, and an empty
                    // subtype becomes jpg.
                    String lResizedExt = lMimeType.replace("image/", "");
                    if (lResizedExt.length() == 0)
                        lResizedExt = "jpg";

                    android.graphics.Bitmap.CompressFormat lFormat = android.graphics.Bitmap.CompressFormat.JPEG;
                    if (lResizedExt.toLowerCase().contains("png"))
                        lFormat = android.graphics.Bitmap.CompressFormat.PNG;

                    in = ScreenUtils.scaleImageStream(in, 1600, lFormat);
                    ImageUploadRequest imageUpload = new ImageUploadRequest();
                    try
                    {
                        imageUpload.load(in);
                        imageUpload.seek(0);

                        lLocalUrl = BitmapLoader.saveUpload(
                                "MARKS", edIdSer, edIdNum, markIdinc, itemNum, lMimeType,
                                imageUpload.getData());
                        itemNum++;
                        col.add(lLocalUrl, lLocalUrl);
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                        Logger.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                currUri.getPath(), lResizedExt,
                                StringUtils.orDefault(lMimeType, "(null)")));
                    }
                }
                catch (Exception ex)
                {
                    Logger.logException(ex);
                    Logger.warn("MEA", String.format("getattachments except processing image " +
                            "obj=%s content=%s", tag.toString(), StringUtils.orDefault(lMimeType, "(null)")));
                }
                finally
                {
                    // in may have been replaced by the scaled stream, so both the opened stream
                    // and the final one are closed.
                    closeQuietly(in);
                    closeQuietly(src);
                }
            }
        }
        if (col.hasItems()) rslt = col.join();
        return rslt;
    }

    /**
     * Returns the cached bitmap for a path or URI, or a loading placeholder when none is cached,
     * scaled down to fit the preview size; it returns null only for an empty argument. With a 300
     * px limit, 1200×800 becomes 300×200 and 400×900 becomes 133×300; smaller bitmaps keep their
     * size.
     */
    public Drawable loadPreviewDrawable(String pathOrUri)
    {
        if ( pathOrUri == null || pathOrUri.length() == 0) return null;
        Drawable rslt = null;
        int  maxSide = Math.max(ResourceUtils.getPreviewSize().height, ResourceUtils.getPreviewSize().width);
        // A placeholder shown now is replaced through updatePreviewImages once message 86 carries
        // this URL.
        Bitmap bmp = BitmapLoader.loadCached(null,pathOrUri);
        if ( bmp == null )
        {
            Drawable drawable = ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_ic_img_loading");
            bmp = ResourceUtils.toBitmap(drawable, "vmg_ic_img_loading", true);
        }


        int currHeight = bmp.getHeight();
        int currWidth = bmp.getWidth();
        if ( Math.max(currHeight,currWidth) > maxSide  )
        {
            int newHeight,newWidth;
            if (currWidth > currHeight) {
                newHeight = currHeight * maxSide / currWidth;
                newWidth = maxSide;
            } else {
                newWidth = currWidth * maxSide / currHeight;
                newHeight = maxSide;
            }
            bmp = Bitmap.createScaledBitmap(bmp, newWidth ,newHeight, true);
        }
        if ( bmp != null )
            rslt = new BitmapDrawable(activity.getResources(), bmp);

        return rslt;
    }

    /**
     * Adds a preview row for a picked content Uri. It decodes the stream, scales the bitmap as
     * loadPreviewDrawable does, and builds the same image-and-delete row, tagged with the Uri
     * itself. The Uri is recorded with its content type only after the row is added, so a failed
     * decode can be tried again.
     */
    public void addUriPreview(Object obj, String contentType)
    {
        if ( obj == null || contentType == null ) return;
        // A Uri that already has a row is ignored, so picking the same image twice adds it once.
        if ( uriPreviews.containsKey(obj) ) return;
        if ( !( obj instanceof Uri ) ) return;
        if ( !BaseActivity.isAlive(activity)) return;

        InputStream inp = null;
        try
        {
            inp = activity.getContentResolver().openInputStream((Uri) obj);
            Bitmap bmp = BitmapFactory.decodeStream(inp);

            int  maxSide = Math.max(ResourceUtils.getPreviewSize().height, ResourceUtils.getPreviewSize().width);
            int currHeight = bmp.getHeight();
            int currWidth = bmp.getWidth();
            if ( Math.max(currHeight,currWidth) > maxSide  )
            {
                int newHeight,newWidth;
                if (currWidth > currHeight) {
                    newHeight = currHeight * maxSide / currWidth;
                    newWidth = maxSide;
                } else {
                    newWidth = currWidth * maxSide / currHeight;
                    newHeight = maxSide;
                }
                bmp = Bitmap.createScaledBitmap(bmp, newWidth ,newHeight, true);
            }

            if ( bmp != null )
            {

                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bmp);
                int  lMargin10 = ViewUtils.dpToPx(10.0f,activity);

                LinearLayout.LayoutParams lRowLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, maxSide + lMargin10 * 2);
                LinearLayout vRow = new LinearLayout(activity);
                vRow.setLayoutParams(lRowLayParams);
                vRow.setTag(obj);
                vRow.setOrientation(LinearLayout.HORIZONTAL);
                vRow.setGravity(Gravity.CENTER_VERTICAL);
                vRow.setPadding(lMargin10, lMargin10, lMargin10, lMargin10);


                ImageView vcImg = new ImageView(activity);
                vcImg.setImageDrawable(drawable);
                vcImg.setTag("PREVIEW_IMG_TAG");
                vcImg.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if( v != null )
                        {
                            ViewParent parent = v.getParent();
                            if ( parent == null ) return;
                            if ( parent instanceof View)
                            {
                                ViewGroup parentView = (ViewGroup)parent;
                                int  childIdx = previewContainer.indexOfChild(parentView);
                                if ( childIdx >= 0 )
                                {
                                    String openLinkTag = ChatTitles.withIndex(
                                            ChatTitles.imageKey( null, msgSerId, msgNumId), childIdx);
                                    LinkClickHandler.showLinkMenuOpenOnly(openLinkTag, activity, null, -1, -1, false);
                                }
                            }
                        }
                    }
                });

                ImageView vcDel = new ImageView(activity);
                Drawable shape = ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email");
                vcDel.setImageDrawable(shape);

                vcDel.setPadding(lMargin10, 0, 0, 0);
                vcDel.setTag(null);
                vcDel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v != null)
                        {
                            BaseFragment fragment = new BaseFragment( "Пометка", "Удалить изображение?",
                                    2, -1);

                            DialogActivity.presentDialog(activity,fragment, new  BaseFragment.DialogResultListener()
                            {
                                public void onResult(BaseFragment baseFragment, int _result)
                                {
                                    if ( _result == 2 ) {
                                        // Removing the entry keeps uriPreviews in step with the
                                        // rows, so the same image can be picked again later.
                                        uriPreviews.remove(obj);
                                        previewContainer.removeView(vRow);
                                        hidePreviewsIfEmpty();
                                    }
                                }
                            }, false);


                        }
                    }
                });

                vRow.addView(vcImg);
                vRow.addView(vcDel);

                if ( previewContainer != null )
                {
                    previewContainer.addView(vRow);
                    previewContainer.setVisibility(View.VISIBLE);
                }

                // The content type stored here decides the compression format when
                // buildAttachmentsText uploads this image.
                uriPreviews.put(obj,contentType);
            }
        }
        catch ( Exception ex)
        {
            Logger.logException(ex);
            Logger.warn("OUMARKSF",String.format("error when adding preview for uri=%s type=%s",
                    obj.toString(), contentType));

        }
        finally
        {
            closeQuietly(inp);
        }
    }

    /**
     * Closes a stream, ignoring null and any exception, so cleanup in finally blocks cannot throw.
     */
    private static void closeQuietly(InputStream stream)
    {
        if (stream == null) return;
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Returns the image list only for the message this editor was opened for; a null key, or one
     * whose parts differ from msgSerId and msgNumId, gives null.
     */
    public String buildAttachmentsXml(MessageKey msgId)
    {
        if ( msgId == null ) return null;
        if ( msgId.first != msgSerId ) return null;
        if ( msgId.second != msgNumId ) return null;

        return buildImagesXml();
    }


}
