/*
 * Fragment that shows, for one contact picked from its arguments, a stored attention level with
 * text, a stored reminder time with text, and a history of past changes to both, read from a
 * database query. bindViews runs once per inflated root. It resolves objectID from the
 * "bundle_param_element" argument, loads the two MarkStore entries, finds the views, creates both
 * controllers, then calls the two refresh methods and loadHistory. onResume and handleMessage
 * (what 66 with arg1 37 or 36) repeat that refresh work, and saveState writes objectID back under
 * the key bindViews reads. Clicks on the two caption rows start the edit activities with objectID
 * in their extras.
 */
package app.marks.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.forum.adapter.HistoryAdapter;
import app.forum.adapter.ReminderHistoryItem;

import data.MarkStore;

import app.ui.AnimationManager;
import app.ui.AttentionController;
import app.ui.BackgroundUtils;
import app.ui.BundleUtils;
import app.ui.ListStyler;
import app.ui.ReminderController;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import core.AppInfo;
import database.ReminderQueries;

import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;

import logging.ConstantsHelper;
import app.ui.Logger;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OneAttOnActivity;
import ru.talvovan.app_288000036641.OneReminderActivity;
import ru.talvovan.app_288000036641.R;

/*
 * Shows the attention mark, the reminder and the history of both for another user.
 */
public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener
{
    private LinearLayout marksLayout;
    private LinearLayout attentionCaptionLayout;
    private LinearLayout reminderCaptionLayout;
    private ImageView attentionDropdown;
    private ImageView reminderDropdown;
    private ImageView reminderCancelButton;
    private LinearLayout historyLayout;
    private ListView historyList;
    private AttentionController attOnController;
    private ReminderController reminderController;
    /**
     * Attention values stored as text under the key String.valueOf(objectID), in the form
     * "level;text". Set in bindViews before any refresh reads it.
     */
    private MarkStore.Entry attentionOnMarksContainer;
    /**
     * Holds the reminder time under String.valueOf(objectID) and its text under "xmsg" plus
     * objectID.
     */
    private MarkStore.Entry reminderMarksContainer;
    /**
     * Stays -1 when there are no arguments or the parsed key's first part is not 2. The same value
     * keys both stores, goes to the controllers and goes into the activity extras.
     */
    private int objectID = -1;
    /**
     * May be null; refreshReminderView treats a null contact like one with no alarms and stops the
     * alarm animation.
     */
    private BaseContact contact = null;
    private ImageView attentionImage;
    private TextView attentionText;
    private ImageView reminderImage;
    private TextView reminderTimeText;
    private TextView realReminderText;
    private TextView defaultCaptionText;
    private LinearLayout realReminderLayout;
    /**
     * Set only at the end of bindViews, so a second call on the same root returns early.
     * onCreateView clears it before binding a newly inflated root.
     */
    private boolean viewsBound = false;
    /**
     * The same list instance is handed to HistoryAdapter. loadHistory refills it in place, so the
     * adapter keeps seeing the current items after notifyDataSetChanged.
     */
    private List<ReminderHistoryItem> historyItems;
    private HistoryAdapter historyListAdapter;

    /**
     * Creates the controller once and binds it to no views. In this code it is only used for
     * saveAttention, setIcon and the onSet and remove click actions.
     */
    private void initAttentionController()
    {
        if (attOnController == null)
        {
            this.attOnController = new AttentionController(getMainActivity());
            this.attOnController.bindViews(null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * setTarget reads objectID, so this must run after bindViews has resolved it. Because the
     * controller is created only once, a later change of objectID does not reach it.
     */
    private void initReminderController()
    {
        if (reminderController == null)
        {
            this.reminderController = new ReminderController(getMainActivity());
            this.reminderController.bindViews(null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            this.reminderController.setTarget(objectID, 2);
        }
    }

    /**
     * Splits the stored value at the first ';'. For "2;call back", level 2 is shown with the
     * unescaped text "call back". If nothing is stored, the parseInt default of 0 leads to the
     * cleared view.
     */
    private void refreshAttentionView()
    {
        String attentionOnData = attentionOnMarksContainer.get(String.valueOf(objectID), "");
        StringUtils.LineReader stringTransformer = new StringUtils.LineReader(attentionOnData);
        String attentionOnFlag = stringTransformer.nextToken(";");
        String attentionText = StringUtils.unescape(stringTransformer.rest());
        this.showAttentionOnView(StringUtils.parseInt(attentionOnFlag, 0), attentionText);
        if (attentionCaptionLayout != null)
        {
            // force redraw
            attentionCaptionLayout.invalidate();
            attentionCaptionLayout.forceLayout();
            // The caption background is set again on every refresh, after the layout pass is
            // requested.
            NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            BackgroundUtils.setBackground(attentionCaptionLayout, drawable);
        }
    }

    private void refreshReminderView()
    {
        // For objectID 42 the time is read from key "42" and the text from key "xmsg42". A missing
        // time parses to the default 0.
        String reminderData = reminderMarksContainer.get(String.valueOf(objectID), "");
        String reminderText = StringUtils.unescape(reminderMarksContainer.get("xmsg" + String.valueOf(objectID), ""));
        if (contact != null && contact.countByKind(Element.COUNTER_ALARMS) > 0)
        {
            // A contact whose value 3 is 0 or less takes the stopping branch below, like no
            // contact, so its alarm animation does not keep running.
            if (contact.countByKind(Element.COUNTER_ALARMS) > 0)
            {
                int reminderId = AnimationManager.ALARM;
                // Passing true registers the image as a running alarm target. The animation is
                // started only when updateTarget returns a non-negative state.
                int animationState = AnimationManager.updateTarget(reminderId, reminderImage, true, "userReminderAlarm", this);
                if (animationState >= 0)
                {
                    BaseActivity.startAlarmAnimation(reminderImage);
                }
            }
        }
        else
        {
            int reminderId = AnimationManager.ALARM;
            // Passing false stops the target. On state 0 the pivot and rotation are reset to 0, so
            // the bell is drawn upright again instead of frozen mid-swing.
            int animationState = AnimationManager.updateTarget(reminderId, reminderImage, false, "userReminderAlarm", this);
            if (animationState == 0)
            {
                reminderImage.setPivotX(0);
                reminderImage.setPivotY(0);
                reminderImage.setRotation(0);
            }
        }
        // The stored number is converted by Logger.toMillis before display. showReminderView shows
        // the reminder rows only when the result is positive.
        this.showReminderView(Logger.toMillis(StringUtils.parseLong(reminderData, 0l)), reminderText);
        if (reminderCaptionLayout != null)
        {
            reminderCaptionLayout.invalidate();
            reminderCaptionLayout.forceLayout();
            NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            BackgroundUtils.setBackground(reminderCaptionLayout, drawable);
        }
    }

    /**
     * Both branches also save through the controller, so each refresh writes the shown state back.
     * A level of 0 or less is saved as 0 with empty text.
     */
    private void showAttentionOnView(int level, String message)
    {
        if (level > 0)
        {
            attOnController.saveAttention(37, objectID, level, message, false);
            showView(attentionImage);
            // The icon depends on the level and is drawn at 0.75 scale. The image is made visible
            // first, because the cleared branch hides it with GONE.
            attOnController.setIcon(attentionImage, AttentionController.iconResource(level), 0.75f);
            attentionText.setText(message);
        }
        else
        {
            attOnController.saveAttention(37, objectID, 0, "", false);
            // With no level set, the row shows a fixed prompt caption and the icon is removed from
            // the layout.
            attentionText.setText("Создать пометку");
            attentionImage.setVisibility(View.GONE);
        }
    }

    /**
     * The controller is updated before the views change, in both branches. The cancel button is
     * only ever hidden here; no path in this method shows it.
     */
    private void showReminderView(long timeInMillis, String message)
    {
        reminderController.update(timeInMillis, message);
        if (timeInMillis > 0)
        {
            // When a time is set, the default caption is hidden and the time and text rows take
            // its place. The else branch reverses this.
            defaultCaptionText.setVisibility(View.GONE);
            showView(realReminderLayout);
            showView(reminderImage);
            reminderTimeText.setText(StringUtils.formatTime(timeInMillis));
            showView(realReminderText);
            realReminderText.setText(message);
        }
        else
        {
            reminderImage.setVisibility(View.GONE);
            realReminderText.setVisibility(View.GONE);
            realReminderLayout.setVisibility(View.GONE);
            reminderCancelButton.setVisibility(View.GONE);
            defaultCaptionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-tolerant. It changes visibility only when the view is not already VISIBLE.
     */
    private void showView(View targetView)
    {
        if (targetView != null && targetView.getVisibility() != View.VISIBLE)
        {
            targetView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the attention form with subtype 37 and the contact id as extras. The tag string names
     * this launch for the logged start helper.
     */
    private void openAttentionActivity()
    {
        Intent attentionOnFormIntent = new Intent(getMainActivity(), OneAttOnActivity.class);
        int subSubject = 37;
        BundleUtils.putInt(attentionOnFormIntent, "oosubtype", subSubject);
        BundleUtils.putInt(attentionOnFormIntent, "objectID", objectID);
        BaseActivity.startActivityForResultLogged(this, attentionOnFormIntent, "ouraf:showAttOnActivity");
    }

    /**
     * Starts the reminder form with category 2 and the contact id. These are the same pair given
     * to reminderController.setTarget.
     */
    private void openReminderActivity()
    {
        Intent reminderFormIntent = new Intent(getMainActivity(), OneReminderActivity.class);
        int categoryID = 2;
        BundleUtils.putInt(reminderFormIntent, "objectCatID", categoryID);
        BundleUtils.putInt(reminderFormIntent, "objectID", objectID);
        BaseActivity.startActivityForResultLogged(this, reminderFormIntent, "ouraf:showReminderActivity");
    }

    /**
     * Builds one history item per cursor row, marked as a reminder when column 1 equals the
     * resolved 36 value and as an attention flag otherwise. The text comes from the change stored
     * for this contact in the row's participant list. The cursor is closed in finally, even if
     * parsing throws.
     */
    private void loadHistory()
    {
        final List<ReminderHistoryItem> historyLoadedItems = new ArrayList<ReminderHistoryItem>();
        int reminderSubSubject = ConstantsHelper.resolve(3, 36);
        int attentionOnSubSubject = ConstantsHelper.resolve(3, 37);
        Cursor dataCursor = null;
        try
        {
            // Columns used are 1 for the subtype, 2 for the time, 3 for the change value and 4 for
            // the participant list.
            dataCursor = AppInfo.query(ReminderQueries.History.select(objectID, reminderSubSubject, attentionOnSubSubject));
            if (dataCursor != null && dataCursor.getCount() > 0 && dataCursor.moveToFirst())
            {
                do
                {
                    boolean isReminderItem = dataCursor.getInt(1) == reminderSubSubject;
                    // Type 0 marks a reminder row and type 1 an attention row. The type, date,
                    // text, priority and clear flag all go into the ReminderHistoryItem.
                    int historyItemType = isReminderItem ? 0 : 1;
                    String historyItemDate = StringUtils.formatTime(Logger.toMillis(dataCursor.getLong(2)));
                    String historyItemText = "";
                    String historyParticipants = dataCursor.getString(4);
                    boolean isClear = false;
                    String historyChangeValue = dataCursor.getString(3);
                    // The row's change value is put into a fresh entry. Participant ids are then
                    // looked up in it to get the change stored for each one.
                    MarkStore.Entry historyChangeFields = new MarkStore.Entry(0, 0);
                    historyChangeFields.put(historyChangeValue, null);
                    StringUtils.LineReader recipientParser = new StringUtils.LineReader(historyParticipants);
                    int priority = -1; // признак отсутствия приоритета
                    // entries look like "...<objectID>"; only the ones for this user are taken
                    while (!recipientParser.atEnd())
                    {
                        // Tokens end at '>'. For a token "x<42", the part after the last-found '<'
                        // is "42", which is used only when it parses to objectID. Other tokens and
                        // unparsable ids are skipped.
                        String fieldValue = recipientParser.nextToken(">");
                        if (fieldValue.length() > 0)
                        {
                            int length = fieldValue.indexOf("<");
                            if (length >= 0)
                            {
                                String recipientParticipant = fieldValue.substring(length + 1);
                                if (recipientParticipant.length() > 0 && StringUtils.parseInt(recipientParticipant, -1) == objectID)
                                {
                                    // No change stored for this contact means the mark was
                                    // removed. The loop then goes on to the next token.
                                    String recipientString = historyChangeFields.get(recipientParticipant, "");
                                    isClear = recipientString.length() == 0;
                                    if (isClear)
                                    {
                                        continue;
                                    }
                                    if (isReminderItem)
                                    {
                                        // A reminder value of "0" means removed. Any other value
                                        // is taken as the new time, converted by Logger.toMillis
                                        // and formatted into the "set" text. Reminder rows keep
                                        // priority -1.
                                        isClear = StringUtils.parseInt(recipientString, 0) == 0;
                                        if (!isClear)
                                        {
                                            historyItemText = "Установлено напоминание на " + StringUtils.formatTime(Logger.toMillis(Long.valueOf(recipientString)));
                                        }
                                        continue;
                                    }
                                    StringUtils.LineReader markCheck = new StringUtils.LineReader(recipientString);
                                    // The attention value is the level before the first ';' in the
                                    // stored change, so "2;note" gives 2. A missing or non-numeric
                                    // level gives 0, which is treated as a cleared flag and reset to
                                    // -1.
                                    priority = StringUtils.parseInt(markCheck.nextToken(";"), 0);
                                    if (priority == 0)
                                    {
                                        priority = -1;
                                        isClear = true;
                                        continue;
                                    }
                                    historyItemText = "Установлен флаг";
                                }
                            }
                        }
                    }
                    // A cleared row's text is replaced by the "removed" wording for its type. If
                    // no token matched objectID, the row keeps empty text and isClear false.
                    if (isClear)
                    {
                        historyItemText = isReminderItem ? "Снято напоминание" : "Снят флаг";
                    }
                    ReminderHistoryItem item = new ReminderHistoryItem(historyItemType, historyItemDate, historyItemText, priority, isClear);
                    historyLoadedItems.add(item);
                }
                while (dataCursor.moveToNext());
            }
        }
        finally
        {
            if (dataCursor != null)
            {
                dataCursor.close();
            }
        }
        // Only the list swap and adapter notify run through runOnUi. historyLoadedItems is final
        // so the Runnable can capture it.
        BaseActivity.runOnUi(this, new Runnable()
        {
            @Override
            public void run()
            {
                historyItems.clear();
                historyItems.addAll(historyLoadedItems);
                if (historyListAdapter != null)
                {
                    historyListAdapter.notifyDataSetChanged();
                }
            }
        });
        // The history block is hidden when the query gave no rows, and shown otherwise.
        if (historyLoadedItems.size() == 0)
        {
            historyLayout.setVisibility(View.GONE);
        }
        else
        {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    // resource name of the dropdown arrow: vmg_contact_group_right or vmg_contact_group_down
    private String attentionIconName(boolean isIndependent)
    {
        // bindViews passes false, so both dropdown arrows start with the "_down" drawable.
        return String.format("@drawable;vmg_contact_group%s", isIndependent ? "_right" : "_down");
    }

    /**
     * Runs only for a non-null root and only once per bound root. The order matters: stores and
     * views come first, then objectID and the contact, then the controllers, then the refreshes
     * that read all of them.
     */
    public void bindViews(View rootView, Bundle savedInstanceState)
    {
        if (this.viewsBound)
        {
            return;
        }
        if (rootView == null)
        {
            return;
        }
        // A new list is created before the adapter, and the adapter keeps this same instance for
        // its whole life.
        historyItems = new ArrayList<ReminderHistoryItem>();
        attentionOnMarksContainer = MarkStore.get(ConstantsHelper.resolve(3, 37));
        reminderMarksContainer = MarkStore.get(ConstantsHelper.resolve(3, 36));
        marksLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksLayout);
        attentionCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserAttentionOnLayoutCaption);
        reminderCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaption);
        attentionDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
        reminderDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderDropdown);
        reminderCancelButton = (ImageView) rootView.findViewById(R.id.otherUserRemindersCancelBtn);
        attentionImage = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnImg);
        attentionText = (TextView) rootView.findViewById(R.id.otherUserRemindersAttentionOnText);
        ViewUtils.applyBaseStyle(attentionText);
        reminderImage = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderImg);
        reminderTimeText = (TextView) rootView.findViewById(R.id.otherUserRemindersReminderTimeText);
        ViewUtils.applyBaseStyle(reminderTimeText);
        realReminderText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutRealReminderText);
        ViewUtils.applyBaseStyle(realReminderText);
        defaultCaptionText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        ViewUtils.applyBaseStyle(defaultCaptionText);
        realReminderLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);
        // Only the two caption rows register this fragment as listener. The other ids handled in
        // onClick come from views outside this layout.
        attentionCaptionLayout.setOnClickListener(this);
        reminderCaptionLayout.setOnClickListener(this);
        historyLayout = (LinearLayout) rootView.findViewById(R.id.otherUserRemindersHistoryLayout);
        historyList = (ListView) rootView.findViewById(R.id.otherUserRemindersHistoryListView);
        historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        historyListAdapter = new HistoryAdapter(getMainActivity(), historyItems);
        historyList.setAdapter(historyListAdapter);
        historyList.setDivider(null);
        ListStyler.apply(historyList, getMainActivity(), true);
        // Reset before parsing so a missing argument leaves objectID at -1 and contact null from a
        // previous bind does not survive.
        objectID = -1;
        contact = null;
        Bundle args = resolveArguments(savedInstanceState);
        if (args != null)
        {
            Logger.MessageKey objectKey = Element.parseKey(BundleUtils.getString(args, "bundle_param_element", ""));
            // Only keys whose first part is 2 give an id. Any other kind leaves -1.
            objectID = objectKey.first == 2 ? objectKey.second : -1;
        }
        // Looked up with kind 2 even when objectID is -1, and cast to BaseContact.
        contact = (BaseContact) ElementFactory.getElement(objectID, 2);
        reminderImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
        attentionDropdown.setImageDrawable(ResourceUtils.loadDrawable(attentionIconName(false)));
        reminderDropdown.setImageDrawable(ResourceUtils.loadDrawable(attentionIconName(false)));
        // Controllers must exist before the refresh calls below, which call them through
        // showAttentionOnView and showReminderView.
        initAttentionController();
        initReminderController();
        refreshAttentionView();
        refreshReminderView();
        loadHistory();
        this.viewsBound = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Reloads both marks and the history on each resume, so changes saved by the edit activities
     * appear on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        refreshAttentionView();
        refreshReminderView();
        loadHistory();
        dispatchResult(getTag());
    }

    /**
     * Also dispatches on start with this fragment's tag, before onResume runs the same call again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        dispatchResult(getTag());
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Writes objectID back with the same kind 2 and key name that bindViews reads. If building the
     * key throws, the bundle is left without it and the error is dropped.
     */
    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }
        try
        {
            BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(2, objectID));
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * For example, objectID 42 gives "OtherUserMessagesFragment>" followed by Element.buildKey(2,
     * 42).
     */
    @Override
    public String getLogName()
    {
        return String.format("OtherUserMessagesFragment>%s", Element.buildKey(2, objectID));
    }

    /**
     * Message 66 with arg1 37 reloads the history and the attention row, and arg1 36 reloads the
     * history and the reminder row. Every path returns false.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        if (message.what == 66)
        {
            int mode = message.arg1;
            if (mode == 37)
            {
                loadHistory();
                refreshAttentionView();
                return false;
            }
            if (mode == 36)
            {
                loadHistory();
                refreshReminderView();
                return false;
            }
        }
        return false;
    }

    /**
     * The second call receives the start value returned by the first, so the pair logs around an
     * empty span.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        long traceStart = Logger.logTiming("OURAF.onActivityCreated>", 0l);
        Logger.logTiming("OURAF.onActivityCreated<", traceStart);
    }

    /**
     * The caption ids open the edit activities, and the button ids are passed on to the
     * controllers created in bindViews. Unknown ids are ignored.
     */
    @Override
    public void onClick(View view)
    {
        int viewID = view.getId();
        switch (viewID)
        {
            case R.id.otherUserAttentionOnLayoutCaption:
                openAttentionActivity();
                break;

            case R.id.otherUserReminderLayoutCaption:
                openReminderActivity();
                break;

            case R.id.oneReminderBtnSave:
                reminderController.save();
                break;

            case R.id.oneReminderBtnDelete:
                reminderController.delete();
                break;

            case R.id.attentionOnBtnSet:
                attOnController.onSet();
                break;

            case R.id.attentionOnBtnRemove:
                attOnController.remove();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates and binds only when there is no stored root yet. Otherwise it reuses the old root
     * and calls invalidateView. Clearing viewsBound first lets bindViews run for the new root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getRootView() == null)
        {
            View rootView = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
            this.viewsBound = false;
            setRootView(rootView);
            bindViews(rootView, savedInstanceState);
        }
        else
        {
            invalidateView();
        }
        return getRootView();
    }
}
