package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.AttentionController;
import app.ui.BundleUtils;

import data.MarkStore;

import logging.ConstantsHelper;

import util.StringUtils;

// Экран установки пометки (внимания) на объект
public class OneAttOnActivity extends BaseActivity implements View.OnClickListener
{
    private int attachmentSubtype;
    private int contactID;              // int contactID from extras
    private MarkStore.Entry settingsStore;
    private ImageView importantImageView;  private ImageView doNotForgetImageView;
    private LinearLayout imagesLayout;  private ImageView simpleImageView; private AttentionController attachmentController;
    private RadioButton simpleRadioButton;  private RadioButton importantRadioButton;  private RadioButton doNotForgetRadioButton;
    // Выравнивает отступы радиокнопок по высоте блока картинок
    private void adjustButtonMargins ()
    {
        if (imagesLayout != null)
        {
            // Measures the image block so the radio buttons can be spaced to match its height.
            LinearLayout.LayoutParams lParams = ((LinearLayout.LayoutParams)imagesLayout.getLayoutParams());
            imagesLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int imgH = imagesLayout.getMeasuredHeight();

            int radioHeight = measureViewHeight(simpleRadioButton) + measureViewHeight(importantRadioButton) + measureViewHeight(doNotForgetRadioButton);
            // With an image block 300 high and three radios of 60 each, (300 - 180) / 6 = 20 per
            // margin. Math.abs keeps the margin positive when the radios are taller.
            int margin = Math.abs((imgH - radioHeight)/6);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)simpleRadioButton.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            simpleRadioButton.setLayoutParams(params);

            params = (LinearLayout.LayoutParams)importantRadioButton.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            importantRadioButton.setLayoutParams(params);

            params = (LinearLayout.LayoutParams)doNotForgetRadioButton.getLayoutParams();
            // The last button also gets a bottom margin, so four margins share the height
            // difference.
            params.setMargins(0, margin, 0, margin);
            doNotForgetRadioButton.setLayoutParams(params);
        }
    } // private void adjustButtonMargins ()

    // Измеряет высоту view
    private int measureViewHeight (View view)
    {
        // A null view counts as height 0.
        int h = 0;
        if (view != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
            view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            h = view.getMeasuredHeight();
        }
        return h;
    } // private int measureViewHeight (View view)

    // loadSavedAttachment <- handleMessage/onCreate
    // Функция читает сохраненное значение из хранилища настроек
    // и передает его в saveAttachment
    private void loadSavedAttachment ()
    {
        // settingsStore is null when the intent was missing, and nothing is loaded then.
        if (settingsStore == null)
            return;

        String contactIDStr = String.valueOf(contactID);
        // Keyed by contact id, with the value stored as "<date>;<text>". A missing entry gives "",
        // which ends up as date 0.
        String cachedAttachment = settingsStore.get(contactIDStr, "");

        StringUtils.LineReader lr = new StringUtils.LineReader(cachedAttachment);
        String dateStr = lr.nextToken(";");
        String postText = StringUtils.normalize(lr.rest());

        // An unparsable or empty date becomes 0, which clears the mark.
        int savedDateY = StringUtils.parseInt(dateStr, 0);
        saveAttachment(savedDateY, postText);
    } // private void loadSavedAttachment ()


    // saveAttachment <- loadSavedAttachment
    // Передает значение в attachmentController (при dateY <= 0 - пустое значение)
    private void saveAttachment (int dateY, String postText)
    {

        // A non-positive date also drops the text, so the controller gets 0 and "".
        if (dateY > 0)
            attachmentController.saveAttention(attachmentSubtype, contactID, dateY, postText, false);
        else
            attachmentController.saveAttention(attachmentSubtype, contactID, 0, "", false);
    } // private void saveAttachment (int dateY, String postText)

    private void bindClickButton(View view, int id)
    {
        Button oneAttOnActBtnSet = (Button)view.findViewById(id);
        if (oneAttOnActBtnSet != null)
            oneAttOnActBtnSet.setOnClickListener(this);
    }

    /*
     *  Функция вызывает родительский invalidateActionBar
     *  и задает заголовок активити
     */
    @Override
    public void invalidateActionBar ()
    {
        super.invalidateActionBar();
        setActionBarTitle("Пометка");
        refreshActionBar();
    } // public void invalidateActionBar ()

    @Override
    public boolean handleMessage (Message msg)
    {
        // Only message 66 for this activity's subtype triggers a reload. Every message returns
        // false.
        if (msg.what == 66)
        {
            if (msg.arg1 == attachmentSubtype)
                loadSavedAttachment();
        }
        return false;
    } // public boolean handleMessage (Message msg)


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The controller acts before finish. Both buttons close the screen.
            case R.id.oneAttOnActBtnSet:
                // -- установка внимания
                attachmentController.onSet();
                finish();
                break;
            case R.id.oneAttOnActBtnCancel:
                // -- отмена установки внимания
                attachmentController.onCancel();
                finish();
                break;
        }
    } // public void onClick(View v)

    /*
     *  onCreate заполняет шаблон activity_one_atton
     *  в функции:
     *  1. заполняется основной шаблон активити
     *  2. вызывается функция bindViews класса attachmentController для обработки шаблона
     *  3. из intent читаются тип внимания и ID объекта
     *  4. загружается сохраненное значение и выравниваются отступы при помощи adjustButtonMargins ()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);

        // -- создаем вьюху внимания из layout-а
        View view = inflater.inflate(R.layout.activity_one_atton, null);

        attachmentController = new AttentionController(this);

        imagesLayout = (LinearLayout)view.findViewById(R.id.oneAttOnActImages);

        EditText editText = (EditText)view.findViewById(R.id.oneAttOnActText);
        simpleRadioButton = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnSimple);
        importantRadioButton = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnImportant);
        doNotForgetRadioButton = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);

        simpleImageView = (ImageView)view.findViewById(R.id.oneAttOnActSimpleImg);
        importantImageView = (ImageView)view.findViewById(R.id.oneAttOnActImportantImg);
        doNotForgetImageView = (ImageView)view.findViewById(R.id.oneAttOnActDoNotForgetImg4);

        attachmentController.bindViews(editText, simpleRadioButton, importantRadioButton, doNotForgetRadioButton,
                simpleImageView, importantImageView, doNotForgetImageView);

        bindClickButton(view, R.id.oneAttOnActBtnSet);
        bindClickButton(view, R.id.oneAttOnActBtnCancel);

        // Both stay 0 when there is no intent. settingsStore then stays null.
        attachmentSubtype = 0;       // указывает на тип аттача - тип внимания
        contactID = 0;

        Intent intent = getIntent();
        if (intent != null)
        {
            attachmentSubtype = BundleUtils.getInt(intent, "oosubtype", 0);
            contactID = BundleUtils.getInt(intent, "objectID", 0);

            // The store key combines 3 and the subtype, so each subtype keeps its own saved marks.
            settingsStore = MarkStore.get(ConstantsHelper.resolve(3, attachmentSubtype));
        }

        // Runs before setContentView, so adjustButtonMargins measures views not yet attached to
        // the window.
        loadSavedAttachment();
        adjustButtonMargins();

        setContentView(view);
    } // protected void onCreate(Bundle savedInstanceState)

    @Override
    public String getDebugTag()
    {
        return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", attachmentSubtype, contactID);
    } // public String getDebugTag ()

} // public class OneAttOnActivity extends BaseActivity implements View.OnClickListener
