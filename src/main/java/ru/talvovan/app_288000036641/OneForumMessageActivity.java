/*
 * Hosts the screen for writing or changing a forum message, while the actual editing logic lives
 * in MessageController. onCreate inflates the layout, applies the base style to the text views,
 * then reads the action type, an element key and two message ids from the launching Intent. These
 * values are passed to a new controller together with a close listener that finishes the activity,
 * and the views are bound to it afterwards. The title and incoming messages are delegated to the
 * controller, and saveState writes the action type, element key and positive ids back into the
 * bundle.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import controllers.MessageController;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import contacts.Element;

import app.ui.Logger;

import ru.talvovan.app_288000036641.utils.FlowLayout;

/**
 * Активность для создания или изменения сообщения форума.
 */
public class OneForumMessageActivity extends BaseActivity
{
    /**
     * Parsed from the "bundle_param_element" key; -2 and -1 mark "not read" until the Intent
     * supplies a key.
     */
    private int elementId;
    private int elementType;
    private int actionType;
    private int tempModSerId;
    private int tempModNumId;
    /**
     * These four are set to 0 in onCreate and passed to the controller unchanged.
     */
    private int modSerId;
    private int modNumId;
    private int savedSerId;
    private int savedNumId;
    private MessageController messageController;
    /*
     *  Функция вызывает родительский invalidateActionBar
     *  и задает заголовок активити
     */
    @Override
    public void invalidateActionBar ()
    {
        super.invalidateActionBar();

        // The title stays empty when there is no controller.
        String pageCaption = "";

        if (messageController != null)
            pageCaption = messageController.getTitle();
        else
        {
            Logger.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }

        setActionBarTitle(pageCaption);
        refreshActionBar();
    } // public void invalidateActionBar ()

    @Override
    public boolean handleMessage (Message msg)
    {
        if (super.handleMessage(msg))
            return true;

        if (messageController != null)
            return messageController.dispatchMessage(msg);
        else
        {
            Logger.warn("forumMessageRepresentationController", "handleMessage");
        }

        return false;
    } // public boolean handleMessage (Message msg)

    /*
     *  Вызывается при создании активности: заполняет шаблон, читает параметры из intent
     *  и создает messageController
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_forum_message, null);
        setContentView(view);


        CheckBox messageImportantCheckBox = (CheckBox)view.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView messageCaptionLabel = (TextView)view.findViewById(R.id.oneForumMessageCaption);
        EditText messageEditSubject = (EditText)view.findViewById(R.id.oneForumMessageSubjectValue);
        EditText messageEditTextEditable = (EditText)view.findViewById(R.id.oneForumMessageText);
        ScrollView messageAttachmentsScroller = (ScrollView)view.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout messageAttachmentsLayout = (FlowLayout)view.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView messageSaveLabel = (TextView)view.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.applyBaseStyle(messageImportantCheckBox);
        ViewUtils.applyBaseStyle(messageCaptionLabel);
        ViewUtils.applyBaseStyle(messageEditSubject);
        ViewUtils.applyBaseStyle(messageEditTextEditable);
        ViewUtils.applyBaseStyle(messageSaveLabel);

        // Defaults are set before reading the Intent, so a missing Intent leaves every value at
        // its sentinel.
        actionType = -1;
        elementId = -2;
        elementType = -1;
        tempModSerId = 0;
        tempModNumId = 0;
        modSerId = 0;
        modNumId = 0;
        savedSerId = 0;
        savedNumId = 0;

        Intent intent = getIntent();
        if (intent != null)
        {
            actionType = BundleUtils.getInt(intent, "forum_action_type", -1);

            // The key string splits into a pair: first is the element type and second is the
            // element id.
            Logger.MessageKey elementMK = Element.parseKey(BundleUtils.getString(intent, "bundle_param_element", ""));
            elementId = elementMK.second;
            elementType = elementMK.first;

            // The message ids are read only for action types 1 and 2; any other type keeps both at
            // 0.
            if (actionType == 1 || actionType == 2)
            {
                tempModSerId = BundleUtils.getInt(intent, "forum_msg_ser_id", 0);
                tempModNumId = BundleUtils.getInt(intent, "forum_msg_num_id", 0);
            }
        }

        // The argument order must match the constructor: action, element id, element type, then
        // the temporary, mod and saved id pairs.
        messageController = new MessageController(this,
                new MessageController.CloseListener ()
                {
                    @Override
                    public void onClose()
                    {
                        finish();
                    }
                },
                actionType, elementId, elementType, tempModSerId, tempModNumId, modSerId, modNumId, savedSerId, savedNumId
        );
        // Views are bound only after the controller has received its parameters.
        messageController.bindViews(messageImportantCheckBox,
                messageCaptionLabel,
                messageEditSubject, messageEditTextEditable,
                messageAttachmentsScroller, messageAttachmentsLayout,
                messageSaveLabel);
    } // protected void onCreate(Bundle savedInstanceState)

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return;

        try
        {
            BundleUtils.putInt(savedInstanceState, "forum_action_type", actionType);
            // The key is stored only when both parts are positive, so the default -2/-1 pair is
            // never saved.
            if (elementId > 0 && elementType > 0)
            {
                BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.buildKey(elementType, elementId));
            }
            // A zero id is left out, so a reader that falls back to 0 gets the same value.
            if (tempModSerId > 0)
                BundleUtils.putInt(savedInstanceState, "forum_msg_ser_id", tempModSerId);
            if (tempModNumId > 0)
                BundleUtils.putInt(savedInstanceState, "forum_msg_num_id", tempModNumId);
        }
        catch (Exception e)
        {
        }
    } // public void saveState(Bundle savedInstanceState)

    @Override
    public String getDebugTag()
    {
        // For example, type 3 and id 15 print as "element=3:15".
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", elementType, elementId, actionType, tempModSerId, tempModNumId);
    } // public String getDebugTag ()
} // public class OneForumMessageActivity extends BaseActivity
