/*
 * Runs the edit screen for a single mark. It reads the mark's ids, element key, flag, reminder,
 * text and folder from the bundle that readArguments returns. It builds a MarkEditor from those
 * values, a set of listener callbacks and a screen-size provider, then hands the editor every view
 * of the layout. Nearly every lifecycle, keyboard, back, menu, message, permission and
 * activity-result callback is forwarded to that editor; when the editor is still null a warning is
 * logged and the base behaviour is used where one is called. The editor reports back through the
 * listeners: it opens global search, schedules alarms, finishes on delete, goes back when done,
 * and sets the activity result once the mark has a positive id. saveState writes the mark fields
 * under the same keys onCreate reads, and menu options 10022 to 10025 are added and built here
 * with their states taken from isOptionVisible.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.FontSettings;
import app.about.MarkEditor;

import contacts.Element;

import data.MarkStore;

import app.ui.Logger;

import util.StringUtils;

import java.util.ArrayList;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000036641.utils.FlowLayout;

/**
 * Implements View.OnClickListener, but onClick is empty, so no click is handled by the activity
 * itself.
 */
public class MarkEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate builds it, so every delegating method below checks it and logs a warning
     * instead of throwing.
     */
    private MarkEditor representationController;
    /**
     * The ids use -1 for "not supplied". onCreate resets these fields to the same defaults before
     * it reads the bundle.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int markElementId = -1;
    private int markElementType = -1;
    private int markFolderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
    /**
     * Stays null when no bundle is read. When a bundle exists but lacks the key, it becomes "".
     * saveState writes null as "".
     */
    private String markPeriodicReminder = null;
    /**
     * Unlike the other fields, onCreate does not reset this one, so it keeps its initial 0 unless
     * the bundle supplies a value.
     */
    private int markDateModify = 0;
    private String markText = "";

    /**
     * Builds a per-mark tag; for example, 42 gives "mark=42" and the unset -1 gives "mark=-1".
     */
    public static String formatMarkTag(int incrementId) {
        return String.format("mark=%d", incrementId);
    }

    @Override
    public String getLogTag() {
        // Log lines from this screen are tagged with the current mark's increment id, which is -1
        // until onCreate reads it.
        return formatMarkTag(markIncrementId);
    }

    @Override
    public void invalidateActionBar() {
        // Builds the custom title bar only once, guarded by the initialized flag, and then
        // refreshes the editor's titles on every call.
        LinearLayout actionBarUserLeftLayout;
        LinearLayout actionBarUserClickableLayout;
        LinearLayout actionBarUserRightLayout;
        super.invalidateActionBar();
        if (!isActionBarInitialized()) {
            // If any of the three containers is null, the inflate is skipped, but the flag is
            // still set below, so later calls do not retry the build.
            if (!(this.actionBarView == null || this.actionBarContainer == null || actionBarRoot == null)) {
                // Hides the stock bar view and clears the container so the inflated title layout
                // is its only child.
                this.actionBarView.setVisibility(View.GONE);
                this.actionBarContainer.removeAllViews();
                View actionBarLayout = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                actionBarUserClickableLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                actionBarUserLeftLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                actionBarUserRightLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) actionBarLayout.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView appBarUserPhoto = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserPhoto);
                ImageView appBarUserStatus = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserStatus);
                ImageView appBarUserAlertAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                ((ImageView) actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation)).setVisibility(View.GONE);
                TextView appBarUserName = (TextView) actionBarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(appBarUserName, this);
                ViewUtils.setTextColor(appBarUserName, FontSettings.getUserNameColor());
                // Style 1 is Typeface.BOLD, applied on top of the font that applyFont just set.
                appBarUserName.setTypeface(appBarUserName.getTypeface(), 1);
                // Clearing the listeners here and on the clickable layout makes taps on the title
                // do nothing on this screen.
                appBarUserName.setOnClickListener(null);
                TextView appBarUserExStatus = (TextView) actionBarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(appBarUserExStatus, this);
                ViewUtils.setTextColor(appBarUserExStatus, FontSettings.getUserExStatusColor());
                // 5 dp converted to pixels; the same value pads the root on both sides and the
                // container on its left only.
                int left = ViewUtils.dpToPx(5.0f, this);
                int right = ViewUtils.dpToPx(5.0f, this);
                actionBarRoot.setPadding(left, 0, right, 0);
                if (actionBarUserClickableLayout != null) {
                    actionBarUserClickableLayout.setOnClickListener(null);
                }
                if (actionBarUserLeftLayout != null) {
                    actionBarUserLeftLayout.setVisibility(View.GONE);
                }
                if (actionBarUserRightLayout != null) {
                    actionBarUserRightLayout.setVisibility(View.GONE);
                }
                this.actionBarContainer.addView(actionBarLayout);
                this.actionBarContainer.setVisibility(View.VISIBLE);
                // 16 is Gravity.CENTER_VERTICAL, which centres the title layout vertically in the
                // container.
                this.actionBarContainer.setGravity(16);
                this.actionBarContainer.setPadding(left, 0, 0, 0);
                if (representationController != null) {
                    // The editor receives the name and status text views so it can fill them
                    // itself. refreshTitles then writes the first values, and search is switched
                    // on for the bar.
                    representationController.setTitleViews(appBarUserName, appBarUserExStatus);
                    representationController.setSearchEnabled(true);
                    representationController.refreshTitles();
                } else {
                    Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            setActionBarInitialized(true);
        }
        // This runs on every call, including the first, so the first call refreshes the titles
        // twice.
        if (representationController != null) {
            representationController.refreshTitles();
        } else {
            Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // Forces a new measure and redraw so the replaced or refreshed title content shows at
        // once.
        if (this.actionBarContainer != null) {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }

    /**
     * Calls the base back handling directly, skipping the overridden onBackPressed, so the
     * editor's onBackKey is not entered again; doneListener relies on this.
     */
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * An option is allowed only when it is visible. 10022, 10024 and 10025 are then always
     * allowed, while 10023 is allowed only if 10022 is hidden; for example, with both 10022 and
     * 10023 visible, 10022 is allowed and 10023 is not.
     */
    public boolean isOptionAllowed(int optionId) {
        if (isOptionVisible(optionId)) {
            switch (optionId) {
                case 10024:
                case 10025:
                    return true;
                case 10022:
                    return true;
                case 10023:
                    return !isOptionVisible(10022);
            }
        }
        return false;
    }

    /**
     * Reports option 10022 as checked whenever 10023 is visible; every other id is unchecked.
     */
    public boolean isFolderUpChecked(int optionId) {
        switch (optionId) {
            case 10022:
                return isOptionVisible(10023);
            default:
                return false;
        }
    }

    @Override
    public String getInfoForRvsid(Logger.MessageKey messageKey) {
        // Returns the editor's attachment XML for the key; before the editor exists the result is
        // an empty string.
        if (representationController != null) {
            return representationController.buildAttachmentsXml(messageKey);
        }
        Logger.warn("markRepresentationController", "getInfoForRVSID");
        return "";
    }

    /**
     * Always false, so createOptionItem never swaps an icon for the tick.
     */
    public boolean isOptionDisabled(int optionId) {
        return false;
    }

    @Override
    public void onKeyboardHidden(int visibility) {
        super.onKeyboardHidden(visibility);
        if (representationController != null) {
            // Passes the visibility value on to the editor after the base class has handled the
            // hide.
            representationController.onVisibilityChanged(visibility);
        } else {
            Logger.warn("markRepresentationController", "beforeKeyboardHide");
        }
    }

    /**
     * Mirrors isFolderUpChecked: 10023 counts as checked whenever 10022 is visible.
     */
    public boolean isMarksGroupChecked(int optionId) {
        switch (optionId) {
            case 10023:
                return isOptionVisible(10022);
            default:
                return false;
        }
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        super.onKeyboardShown(keyboardSize);
        if (representationController != null) {
            // Passes the keyboard size on to the editor after the base class has handled the show.
            representationController.onScrollStateChanged(keyboardSize);
        } else {
            Logger.warn("markRepresentationController", "beforeKeyboardShow");
        }
    }

    @Override
    public boolean postTask(Runnable callback) {
        if (representationController != null) {
            // Once the editor exists, callbacks go through its saveThen instead of the base queue;
            // the base path is used only before onCreate has built the editor.
            return representationController.saveThen(callback);
        }
        return super.postTask(callback);
    }

    @Override
    public String getOptionCaption(int optionId) {
        if (representationController != null) {
            // A non-null label from the editor wins; a null label, or no editor, falls back to the
            // base caption.
            String label = representationController.getActionLabel(optionId);
            if (label != null) {
                return label;
            }
        } else {
            Logger.warn("markRepresentationController", "getOptionCaptionById");
        }
        return super.getOptionCaption(optionId);
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class sees each message first, so the editor handles only messages the base
        // left unhandled.
        if (super.handleMessage(message)) {
            return true;
        }
        if (representationController != null) {
            return representationController.handleMessage(message);
        }
        Logger.warn("markRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        if (representationController != null) {
            // A true result from the editor makes the option visible, but false defers to the
            // base. The editor can therefore add options, but it cannot hide one the base shows.
            boolean res = representationController.isActionEnabled(optionId);
            if (!res) {
                return super.isOptionVisible(optionId);
            }
            return res;
        }
        Logger.warn("markRepresentationController", "isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first and the editor then receives the same values.
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("markRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key leaves the screen only through the editor, for
        // example through doneListener and goBack. Without an editor the key does nothing but log.
        if (representationController != null) {
            representationController.onBackKey();
        } else {
            Logger.warn("markRepresentationController", "onBackPressed");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            // Forwarded after the base class, so the editor can adapt its layout to the new
            // configuration.
            representationController.onConfigChanged(newConfig);
        } else {
            Logger.warn("markRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with the activity's own inflater before setContentView. The lookups through
        // findViewById and v.findViewById below therefore search the same view tree.
        View v = getInflater(this).inflate(R.layout.activity_mark_edit_layout, null);
        setContentView(v);
        LinearLayout flagLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView flagColor = (ImageView) findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView flagText = (TextView) findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView flagDropDown = (ImageView) findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
        LinearLayout reminderLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView reminderImg = (ImageView) findViewById(R.id.activityMarkEditMarkReminder);
        TextView reminderText = (TextView) findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView reminderDropDown = (ImageView) findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
        // This local name shadows the markText field, which is why the field reads and writes
        // below use this. explicitly.
        EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) findViewById(R.id.activityMarkEditMarkText);
        LinearLayout markSearchLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView markSearchImg = (ImageView) findViewById(R.id.activityMarkEditMarkSearchImg);
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.markEditSearchLayout);
        ImageView searchBtnDefaultImg = (ImageView) findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout) findViewById(R.id.markEditSearchNavigationLayout);
        ImageView searchNavigationPrevImg = (ImageView) findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView searchNavigationNextImg = (ImageView) findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView searchNavigationText = (TextView) findViewById(R.id.markEditSearchNavigationText);
        LinearLayout searchCloseLayout = (LinearLayout) findViewById(R.id.markEditSearchCloseLay);
        ImageView searchClose = (ImageView) findViewById(R.id.markEditSearchClose);
        EditText searchText = (EditText) findViewById(R.id.markEditSearchText);
        ImageView searchBtnImg = (ImageView) findViewById(R.id.markEditSearchBtn);
        ScrollView mainScrollView = (ScrollView) findViewById(R.id.activityMarkEditScrollView);
        LinearLayout alarmCancelLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView alarmCancelImage = (ImageView) findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView alarmCancelProlong = (TextView) findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView alarmCancelBtn = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
        ScrollView attachScrollView = (ScrollView) findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachLayout = (FlowLayout) findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addImgLayout = (LinearLayout) findViewById(R.id.activityMarkEditAddImgLayout);
        TextView addImgText = (TextView) findViewById(R.id.activityMarkEditAddImgBtn);
        TextView alarmCancelLabel = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCaption);
        Button saveBtn = (Button) findViewById(R.id.activityMarkEditBtnSave);
        Button deleteBtn = (Button) findViewById(R.id.activityMarkEditBtnDelete);
        Button cancelBtn = (Button) findViewById(R.id.activityMarkEditBtnCancel);
        LinearLayout btnLayout = (LinearLayout) findViewById(R.id.activityMarkEditBtnLayout);
        RelativeLayout textLayout = (RelativeLayout) v.findViewById(R.id.activityMarkEditTextLayout);
        Spinner flagSpinner = (Spinner) v.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner alarmSpinner = (Spinner) v.findViewById(R.id.activityMarkEditAlarmSpinner);
        LinearLayout favoriteLayout = (LinearLayout) v.findViewById(R.id.activityMarkEditFavoriteLayout);
        ImageView favoriteImage = (ImageView) v.findViewById(R.id.activityMarkEditFavoriteImg);
        LinearLayout gotoMessageLayout = (LinearLayout) v.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        TextView gotoMessageMesBtn = (TextView) v.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);
        // Resetting to the defaults first means that a null bundle leaves every field unset
        // instead of keeping values from an earlier state.
        this.markIncrementId = -1;
        this.markSerId = -1;
        this.markNumId = -1;
        this.markElementId = -1;
        this.markElementType = -1;
        this.markFolderId = -1;
        this.markFlag = 0;
        this.markReminder = 0;
        this.markPeriodicReminder = null;
        this.markText = "";
        // When this is null, all fields keep the defaults above and the initial search text stays
        // empty.
        Bundle bundle = readArguments(savedInstanceState);
        String searchTextStart = "";
        if (bundle != null) {
            this.markIncrementId = BundleUtils.getInt(bundle, "mark_increment_id", -1);
            this.markSerId = BundleUtils.getInt(bundle, "mark_ser_id", -1);
            this.markNumId = BundleUtils.getInt(bundle, "mark_num_id", -1);
            // The element key is stored as one string and split into type and id here.
            // saveMarkState rebuilds it with Element.buildKey, so the two formats must stay in
            // step.
            Logger.MessageKey elementKey = Element.parseKey(BundleUtils.getString(bundle, "bundle_param_element", ""));
            // first holds the element type and second the element id; getDebugTag prints them as
            // type:id.
            this.markElementType = elementKey.first;
            this.markElementId = elementKey.second;
            this.markFlag = BundleUtils.getInt(bundle, "mark_flag", 0);
            this.markReminder = BundleUtils.getInt(bundle, "mark_reminder", 0);
            this.markDateModify = BundleUtils.getInt(bundle, "mark_date_modify", 0);
            this.markText = BundleUtils.getString(bundle, "mark_text", "");
            this.markFolderId = BundleUtils.getInt(bundle, "mark_folder_id", -1);
            // saveState does not write this key, so it is present only in a bundle that already
            // carried it.
            searchTextStart = BundleUtils.getString(bundle, "mark_search_text", "");
            // The default here is "", so with a bundle the field never stays null, even when the
            // key is missing.
            this.markPeriodicReminder = BundleUtils.getString(bundle, "mark_periodic_reminder", "");
        }
        // These copies hold the values as read. The ints and strings passed to the editor do not
        // follow later changes to the fields.
        final int markIncrementIdF = this.markIncrementId;
        final int markSerIdF = this.markSerId;
        final int markNumIdF = this.markNumId;
        final int markElementIdF = this.markElementId;
        final int markElementTypeF = this.markElementType;
        final int markFlagF = this.markFlag;
        final int markReminderF = this.markReminder;
        final String markPeriodicReminderF = this.markPeriodicReminder;
        final int markDateModifyF = this.markDateModify;
        final String markTextF = this.markText;
        final int markFolderIdF = this.markFolderId;

        // Opens global search with type 3 and the submitted text; a null text is replaced with ""
        // before it is stored and logged.
        MarkEditor.TextSubmitListener gotoSearchListener = new MarkEditor.TextSubmitListener() {
            @Override
            public void onTextSubmitted(String text) {
                Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                String searchText = StringUtils.orDefault(text, "");
                BundleUtils.putInt(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", searchText);
                BaseActivity.startActivityLogged(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t=" + searchText);
            }
        };
        MarkEditor.AlarmListener alarmListener = new MarkEditor.AlarmListener() {
            @Override
            public void onAlarmScheduled(int markId, int reminderType, int flag, long alarmTime) {
                // Alarm scheduling itself is left to the scheduleAlarm method this activity
                // inherits.
                MarkEditActivity.this.scheduleAlarm(markId, reminderType, flag, alarmTime);
            }
        };
        MarkEditor.DeleteListener deleteListener = new MarkEditor.DeleteListener() {
            @Override
            public void onDeleted() {
                // Finishes at once; this listener sets no result, so the caller gets only what
                // markSavedListener may have set earlier.
                MarkEditActivity.this.finish();
            }
        };
        MarkEditor.DoneListener doneListener = new MarkEditor.DoneListener() {
            @Override
            public void onDone() {
                // Leaves through goBack rather than finish, so the base back handling runs.
                MarkEditActivity.this.goBack();
            }
        };
        MarkEditor.MarkSavedListener markSavedListener = new MarkEditor.MarkSavedListener() {
            @Override
            public void onMarkIdChanged(int newId) {
                // The result is -1, which is Activity.RESULT_OK, with the new id, and it is set
                // only for a positive id; 0 or a negative value leaves any earlier result
                // unchanged.
                if (newId > 0) {
                    Logger.debug("MARKINCRID", "setModifyResult");
                    Intent intent = new Intent();
                    BundleUtils.putInt(intent, "mark_edit_increment_id_param", newId);
                    MarkEditActivity.this.setResult(-1, intent);
                }
            }
        };
        // Supplies the store with the current screen size from the activity.
        MarkStore markStore = new MarkStore() {
            @Override
            public Point getPoint() {
                return MarkEditActivity.this.getScreenSize();
            }
        };

        this.representationController = new MarkEditor(
                this, markIncrementIdF, markSerIdF, markNumIdF, markElementIdF,
                markElementTypeF, markFlagF, markReminderF, markPeriodicReminderF,
                markDateModifyF, markTextF, markFolderIdF,
                gotoSearchListener,
                alarmListener, deleteListener, doneListener, markSavedListener,
                markStore);
        // Called right after construction and before any view is bound.
        this.representationController.notifyDone();

        // Views are passed by position. Many share a type such as ImageView, TextView or
        // LinearLayout, so swapping two of them still compiles but wires the wrong view.
        this.representationController.bindViews(flagLayout, flagColor, flagText,
                flagDropDown, reminderLayout, reminderImg, reminderText,
                reminderDropDown, markText, mainScrollView, saveBtn, deleteBtn, cancelBtn, alarmCancelLayout,
                alarmCancelImage, alarmCancelLabel, alarmCancelProlong,
                alarmCancelBtn, attachScrollView, attachLayout, addImgLayout,
                alarmSpinner, flagSpinner, textLayout, searchText,
                searchLayout, searchBtnDefaultImg, searchNavigationLayout,
                searchNavigationPrevImg, searchNavigationNextImg, searchNavigationText,
                searchCloseLayout, searchClose, markSearchLayout, markSearchImg,
                searchBtnImg, addImgText, btnLayout, favoriteLayout,
                favoriteImage, gotoMessageLayout, gotoMessageMesBtn);

        // Runs last, once all views are bound, and seeds the editor with the search text from the
        // bundle, or "" when there was none.
        this.representationController.startEditingWith(searchTextStart);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not read, so the mark fields and the editor keep the values from
        // onCreate.
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called here; only the editor receives the permission result.
        if (representationController != null) {
            representationController.onPermissionResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            // Forwarded after the base class has resumed.
            representationController.onResume();
        } else {
            Logger.warn("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null) {
            // Lets the editor scroll to the top each time the screen starts.
            representationController.scrollToTopWhenShown();
        } else {
            Logger.warn("markRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (representationController != null) {
            // Passes the focus flag so the editor can scroll to the top once the window is ready.
            representationController.scrollToTopWhenReady(hasFocus);
        } else {
            Logger.warn("markRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes the fields under the keys onCreate reads back. The search text is not saved, and
        // null strings are stored as "".
        if (bundle != null) {
            // Any exception is swallowed, so a failure partway leaves only the keys written before
            // it in the bundle.
            try {
                BundleUtils.putInt(bundle, "mark_increment_id", this.markIncrementId);
                BundleUtils.putInt(bundle, "mark_ser_id", this.markSerId);
                BundleUtils.putInt(bundle, "mark_num_id", this.markNumId);
                // Packs the type and id back into the single string that Element.parseKey splits
                // in onCreate.
                BundleUtils.putString(bundle, "bundle_param_element", Element.buildKey(this.markElementType, this.markElementId));
                BundleUtils.putInt(bundle, "mark_flag", this.markFlag);
                BundleUtils.putInt(bundle, "mark_reminder", this.markReminder);
                BundleUtils.putString(bundle, "mark_periodic_reminder", StringUtils.orDefault(this.markPeriodicReminder, ""));
                BundleUtils.putInt(bundle, "mark_date_modify", this.markDateModify);
                BundleUtils.putString(bundle, "mark_text", StringUtils.orDefault(this.markText, ""));
                BundleUtils.putInt(bundle, "mark_folder_id", this.markFolderId);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackIconClick() {
        if (representationController != null) {
            // Forwarded to handleBack, which is a separate entry point from the onBackKey used by
            // the back key.
            representationController.handleBack();
        } else {
            Logger.warn("markRepresentationController", "onBackIconClick");
        }
    }

    @Override
    public OptionItem createOptionItem(int optionId) {
        // Each of the four ids gets its own icon key. Any other id goes to the base class, so
        // iconKey matters only inside the first branch.
        String iconKey = null;
        switch (optionId) {
            case 10022:
            case 10023:
            case 10024:
            case 10025:
                boolean allowed = isOptionAllowed(optionId);
                // isOptionDisabled is always false here, so the tick icon below is never chosen.
                boolean isChecked = isOptionDisabled(optionId);
                switch (optionId) {
                    case 10022:
                        iconKey = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                    case 10023:
                        iconKey = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                    case 10024:
                        iconKey = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                        break;
                    case 10025:
                        iconKey = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                }
                if (isChecked) {
                    iconKey = "vmg_menu_tick";
                }
                // The two checked flags come from separate checks: 10023 is set by the first and
                // 10022 by the second.
                return buildOptionItem(optionId, allowed, isMarksGroupChecked(optionId), isFolderUpChecked(optionId), iconKey);
            default:
                return super.createOptionItem(optionId);
        }
    }

    @Override
    public void addOptionIds(ArrayList<Integer> additionIds) {
        // A null list is ignored. Calling this twice on the same list adds the four ids twice.
        if (additionIds != null) {
            additionIds.add(Integer.valueOf(10022));
            additionIds.add(Integer.valueOf(10023));
            additionIds.add(Integer.valueOf(10024));
            additionIds.add(Integer.valueOf(10025));
        }
    }

    @Override
    public String getDebugTag() {
        // Example output: increment 5, ser 3, num 9, element type 2 id 7, folder -1 gives
        // "MarkEditActivity>markIncrementId=5;markSerId=3;markNumId=9;markEl=2:7;markFolderId=-1".
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", new Object[]{
                Integer.valueOf(this.markIncrementId),
                Integer.valueOf(this.markSerId),
                Integer.valueOf(this.markNumId),
                Integer.valueOf(this.markElementType),
                Integer.valueOf(this.markElementId),
                Integer.valueOf(this.markFolderId)});
    }

    @Override
    public boolean processOptionClick(int optionId) {
        boolean res = false;
        if (representationController != null) {
            // The editor handles the click first. A false result, or no editor, lets the base
            // class try the option instead.
            res = representationController.onMenuAction(optionId);
        } else {
            Logger.warn("markRepresentationController", "processOptionClick");
        }
        if (!res) {
            return super.processOptionClick(optionId);
        }
        return res;
    }
}
