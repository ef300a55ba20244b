/*
 * Shows a dialog where the user either picks a delete action or moves a contact to another contact
 * group, chosen from a spinner of existing groups or typed as a new name, and reports the outcome
 * through GroupChosenListener. loadContactGroups fills the static groupList with a null hint at
 * index 0, and the show method builds a parallel name list for the spinner, so a spinner position
 * is also an index into groupList. A one-element flag shared by the OK, cancel and dismiss
 * handlers stops a dialog from reporting cancel after a result was already sent.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.about.FontSettings;
import contacts.ContactGroupList;
import contacts.Element;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import util.StringUtils;

public class MoveFromContactsDialog
{
    // интерфейс обратного вызова
    public interface GroupChosenListener
    {
        /**
         * resultCode is 0 for delete, 1 for a move, -1 for cancel, dismissal or a move to the
         * contact's current group; dstGroup is set for a list pick and groupName for a typed name,
         * the other staying null.
         */
        void onGroupChosen(int resultCode, Element.ContactGroup dstGroup, String groupName);
    };

    /**
     * Currently shown dialog or null; each show dismisses the previous one before assigning the
     * new one.
     */
    static private Dialog dialog;

    private static float textSize;

    /**
     * Shared by all calls and rebuilt by loadContactGroups; when not empty its index 0 holds null
     * as the spinner hint, so real groups start at 1.
     */
    static private ArrayList<Element.ContactGroup> groupList = new ArrayList<>();

    /**
     * Reset at each show; the first onItemSelected callback after the listener is attached sets it
     * and does nothing else, so the selection made during setup does not switch the radio buttons.
     */
    static private boolean spinnerInitialized;
    /**
     * Set when the spinner list is opened through its surrounding layout or dropdown image; reset
     * at each show.
     */
    static private boolean spinnerReady;

    static public void loadContactGroups()
    {
        // Clearing first makes repeated calls rebuild the list instead of appending to it.
        groupList.clear();

        // загружаем список групп контактов
        ContactGroupList contactGroups = ElementFactory.getGroupList(-1);

        ArrayList<Element> contactGroupsList = new ArrayList<Element>();
        contactGroups.collectElements(contactGroupsList);

        int count = 0;

        // заполняем список групп
        for (Iterator<Element> groupIterator = contactGroupsList.iterator(); groupIterator!=null && groupIterator.hasNext();)
        {
            Element element = groupIterator.next();

            if (element==null) {continue;}
            // Deleted and hidden groups never reach the spinner.
            if (element.isDeleted() || element.isHidden()) {continue;}

            // The group with id 1 is renamed on the element object itself before sorting, so it
            // sorts and displays under the fixed caption.
            if (element.getId()==1)
            {
                element.setName("Прочие контакты");
            }

            // Precondition: every remaining element must be a ContactGroup, otherwise this cast
            // throws ClassCastException.
            groupList.add((Element.ContactGroup)element);

            count++;
        }

        // Sorting happens before the hint is inserted, so the null slot never meets the comparator
        // and stays at index 0.
        Collections.sort(groupList, Element.getNameComparator());

        // первый пустой элемент служит подсказкой спинера
        if (count>0)
        {
            // Example: three visible groups A, B, C give a list of four, [null, A, B, C]; no
            // visible groups leave the list empty with no hint.
            groupList.add(0, null);
        }
    }

    //найти в списке индекс группы по связанной группе или по имени
    static public int indexOfGroup(Element group)
    {
        // Returns 0, the hint position, for a null group or an empty list, and -1 when nothing
        // matches; in a list built by loadContactGroups a match is at least 1 because index 0
        // holds null.
        if (group==null) {return 0;}
        if (groupList.size()==0) {return 0;}

        for (int i=0; i<groupList.size(); ++i)
        {
            Element element = groupList.get(i);
            if (element==null || !(element instanceof Element.ContactGroup)) {continue;}

            Element.ContactGroup groupEl = (Element.ContactGroup) element;

            // A row matches through its linkedGroup being equal to the argument or through an
            // equal name; the first match in sorted order wins, e.g. [null, A, B] with a group
            // named B gives 2.
            if  (   (groupEl.linkedGroup!=null && groupEl.linkedGroup.equals(group)) ||
                    (groupEl.getName().equals(group.getName()))
                )
            {
                return i;
            }
        }

        return -1;
    }

    //найти в списке локальных групп контактную по имени
    static public int indexOfGroupByName(String name)
    {
        // Same return convention as indexOfGroup: 0 for a null name or an empty list, -1 when no
        // name matches exactly.
        if (name==null) {return 0;}
        if (groupList.size()==0) {return 0;}

        for (int i=0; i<groupList.size(); ++i)
        {
            Element element = groupList.get(i);
            if (element==null || !(element instanceof Element.ContactGroup)) {continue;}

            if  (((Element.ContactGroup) element).getName().equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    // сделать одинаковыми высоты элементов
    static public void matchHeights(
             LinearLayout spinnerLayout
            ,EditText groupNameEditText
            ,RadioButton fromListRadioButton
            ,RadioButton newGroupRadioButton
    )
    {
        if  (   spinnerLayout==null
                || groupNameEditText==null
                || fromListRadioButton==null
                || newGroupRadioButton==null
                )
        {
            return;
        }

        // UNSPECIFIED specs let the spinner row report its natural height, not limited by its
        // parent.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        spinnerLayout.measure(widthSpec, heightSpec);

        final int viewHeight = spinnerLayout.getMeasuredHeight();

        // The two radio buttons and the name field take that height so the list row and the
        // new-name row line up.
        newGroupRadioButton.setHeight(viewHeight);
        fromListRadioButton.setHeight(viewHeight);
        groupNameEditText.setHeight(viewHeight);
    }

    // разрешить или запретить редактирование поля
    static public void setEditTextEditable(EditText editText, boolean isEnabled)
    {

        if  (editText==null ) {return;}

        // Only cursor, focus and clickability change; the field stays enabled, so its text looks
        // normal and its touch listener still fires while locked.
        editText.setCursorVisible(isEnabled);
        editText.setFocusable(isEnabled);
        editText.setFocusableInTouchMode(isEnabled);
        editText.setClickable(isEnabled);
    }

    static public void showMoveFromContactsDialog(
            final BaseActivity activity
            ,final int count
            ,Element contact
            ,final Element contactGroup
            ,final GroupChosenListener listener
    )
    {
        //закрыть диалог
        BaseActivity.dismissDialog(dialog);
        // Cleared right after dismissing; the old dialog's own dismiss handler may still report -1
        // to its listener if it had not reported a result.
        dialog = null;

        // Both flags restart for the new dialog, so its first selection callback is skipped again.
        spinnerReady = false;
        spinnerInitialized = false;

        LayoutInflater inflater = BaseActivity.getInflater(activity);

        //inflate the dialogs layout
        View layout = (RelativeLayout)inflater.inflate(R.layout.move_from_contacts_dialog_layout,null);

        //создаём диалог
        dialog = DialogFactory.createDialog(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window so only the nine-patch parts are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // оформление диалога
        textSize = FontSettings.getTextSize();

        // Spinner rows and the name field use a smaller size derived from the font setting, while
        // the caption uses the setting directly.
        final int textSizePx = ViewUtils.getSmallTextSize((int)textSize);

        // получаем верхнюю часть диалога
        LinearLayout moveFromContactsDialogTopPart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogTopPart);

        // заднюю картинку для верхней части диалога
        NinePatchDrawable NPDTopTop =(NinePatchDrawable)ResourceUtils.getDrawable(
                activity
                ,R.mipmap.login_top
        );

        // Set the drawable as the background of the view
        BackgroundUtils.setBackground(moveFromContactsDialogTopPart, NPDTopTop);

        // высчитываем значения
        int moveFromContactsDialogTopPaddingInPix = ViewUtils.dpToPx(15.0f, activity);

        // получаем заголовок диалога
        LinearLayout moveFromContactsDialogCaptionLayout = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogCaptionLayout);

        // заднюю картинку для заголовка диалога
        NinePatchDrawable NPDTopBackground =(NinePatchDrawable)ResourceUtils.getDrawable(
                activity
                ,R.mipmap.login_top_content
        );

        // Set the drawable as the background of the view
        BackgroundUtils.setBackground(moveFromContactsDialogCaptionLayout, NPDTopBackground);

        // устанавливаем отступ от центральной части
        moveFromContactsDialogCaptionLayout.setPadding(0, 0, 0, moveFromContactsDialogTopPaddingInPix);

        // высчитываем значения
        int moveFromContactsDialogPaddingInPix = ViewUtils.dpToPx(10.0f, activity);

        // получаем центральную часть диалога
        LinearLayout moveFromContactsDialogMiddlePart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogMiddlePart);

        // заднюю картинку для центральной части диалога
        NinePatchDrawable NPDMiddleBackground =(NinePatchDrawable)ResourceUtils.getDrawable(
                activity
                ,R.mipmap.login_bottom_content
        );

        // Set the drawable as the background of the view
        BackgroundUtils.setBackground(moveFromContactsDialogMiddlePart, NPDMiddleBackground);

        // устанавливаем боковые отступы центральной части
        moveFromContactsDialogMiddlePart.setPadding(
        moveFromContactsDialogPaddingInPix
        ,0
        ,moveFromContactsDialogPaddingInPix
        ,0);

        // получаем нижнюю часть диалога
        LinearLayout moveFromContactsDialogBottomPart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogBottomPart);

        // заднюю картинку для нижней части диалога
        NinePatchDrawable bottomBack =(NinePatchDrawable)ResourceUtils.getDrawable(
                activity
                ,R.mipmap.login_bottom
        );

        // Set the drawable as the background of the view
        BackgroundUtils.setBackground(moveFromContactsDialogBottomPart, bottomBack);

        TextView textView = (TextView)layout.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.applyFont(textView, activity);
        ViewUtils.setTextSize(textView, textSize);

        // Reloads the shared group list on every show, so the spinner reflects the current groups.
        loadContactGroups();

        //преобразуем в массив строк
        final ArrayList<String> groupsNameList = new ArrayList<String>();
        // Names are built index for index from groupList, the null hint becoming an empty string,
        // so the OK handler can map a spinner position straight back to groupList.
        for (int i=0; i<groupList.size(); ++i)
        {
            Element element = groupList.get(i);
            groupsNameList.add(element==null? "" :((Element.ContactGroup) element).getName());
        }

        boolean spinnerStartListItemVisible = false;

        // With no groups the spinner gets a single placeholder entry; groupList stays empty, so
        // position 0 maps to no group and a list pick is refused at OK.
        if (groupList.size()==0)
        {
            groupsNameList.add("Выберите группу");

            spinnerStartListItemVisible = true;
        }

        final int spinnerPaddingDp = 5;
        final int spinnerPaddingPix = ViewUtils.dpToPx(spinnerPaddingDp, activity);

        final ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(
                activity,
                // используем стандартную разметку для спинера
                android.R.layout.simple_spinner_item,
                // список данных
                groupsNameList
        )
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = null;

                // Position 0 is the hint: a fresh zero-height GONE view keeps it from appearing as
                // a choice in the open list.
                if (position==0)
                {
                    // первый элемент-подсказку в выпадающем списке скрываем
                    view = new TextView(getContext());
                    TextView textView = (TextView)view;
                    textView.setVisibility(View.GONE);

                    textView.setHeight(0);
                    view.setVisibility(View.GONE);
                }
                else
                {

                    // Passing null instead of convertView forces a new row, so a recycled hidden
                    // hint view is never reused for a real group.
                    view = super.getDropDownView(position,null,parent);

                    TextView textView = (TextView)view;

                    textView.setBackgroundColor(Color.WHITE);

                    ViewUtils.applyFont(textView, activity);

                    textView.setPadding(spinnerPaddingPix, spinnerPaddingPix, textView.getPaddingRight(), spinnerPaddingPix);

                    ViewUtils.setTextSize(textView, textSizePx);
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Builds the collapsed spinner view; the view may be recycled, which is why
                // background, padding, size and color are all set again on each call.
                View view = super.getView(position, convertView, parent);

                if (view == null)
                {
                    return convertView;
                }

                TextView textView = (TextView)view;

                textView.setBackgroundColor(Color.WHITE);

                ViewUtils.applyFont(textView, activity);

                textView.setPadding(spinnerPaddingPix, spinnerPaddingPix, textView.getPaddingRight(), spinnerPaddingPix);

                ViewUtils.setTextSize(textView, textSizePx);

                // At position 0 the empty hint text is replaced by the placeholder caption in a
                // translucent color; real groups are drawn in opaque black.
                boolean startListItemVisible = position==0;

                String textColor = (startListItemVisible)? "#60000000" : "#000000";
                if (startListItemVisible) {((TextView) view).setText("Выберите группу");}

                ((TextView)view).setTextColor(Color.parseColor(textColor));

                return view;
            }
        };

        //получаем макет-ограничитель
        LinearLayout moveFromContactsDialogChooseGroupLayout = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // The group chooser starts hidden because delete is the checked action.
        moveFromContactsDialogChooseGroupLayout.setVisibility(View.GONE);

        final RadioButton moveFromContactsDialogActionDeleteRb = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        moveFromContactsDialogActionDeleteRb.setChecked(true);

        final RadioButton moveFromContactsDialogActionToOtherGroupRb = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        // обработчик для радиобоксов
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both action radio buttons share this handler: the chooser is shown whenever
                // delete is not checked.
                boolean deleteIsChecked =   moveFromContactsDialogActionDeleteRb!=null && moveFromContactsDialogActionDeleteRb.isChecked();

                moveFromContactsDialogChooseGroupLayout.setVisibility(deleteIsChecked? View.GONE : View.VISIBLE);
            }
        };

        // устанавливаем ему обработчик щелчка
        moveFromContactsDialogActionDeleteRb.setOnClickListener(onClickListener);

        // устанавливаем ему обработчик щелчка
        moveFromContactsDialogActionToOtherGroupRb.setOnClickListener(onClickListener);

        final RadioButton moveFromContactsDialogRbFromList;
        final RadioButton moveFromContactsDialogRbOther;

        // получаем радиобокс выбора группы из списка
        moveFromContactsDialogRbFromList = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogRbFromList);

        moveFromContactsDialogRbOther = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogRbOther);
        moveFromContactsDialogRbOther.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

        final EditText moveFromContactsDialogGroupNameEdit;
        moveFromContactsDialogGroupNameEdit = (EditText) layout.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.applyFont(moveFromContactsDialogGroupNameEdit, activity);
        ViewUtils.setTextSize(moveFromContactsDialogGroupNameEdit, textSizePx);

        moveFromContactsDialogGroupNameEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                 // Touching the name field selects the new-name option and unlocks editing;
                 // returning false lets the field still handle the touch for focus and cursor.
                 if (moveFromContactsDialogRbOther!=null && !moveFromContactsDialogRbOther.isChecked())
                 {
                     moveFromContactsDialogRbOther.setChecked(true);
                 }

                setEditTextEditable(moveFromContactsDialogGroupNameEdit, true);
                return false;
            }
        });

        moveFromContactsDialogGroupNameEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setEditTextEditable(moveFromContactsDialogGroupNameEdit, true);
            }
        });


        // отмечает, что результат уже передан слушателю
        final boolean[] resultReported = {false};

        // обработчик отмены
        View.OnClickListener cancelClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel reports -1 itself and then marks the result as sent, so the dismiss
                // handler does not report a second -1.
                if (listener!=null) {listener.onGroupChosen(-1, null, null);}

                // убираем клавиатуру с экрана
                if (moveFromContactsDialogGroupNameEdit!=null)
                {
                    BaseActivity.hideKeyboard(activity, moveFromContactsDialogGroupNameEdit);
                }

                // просто закрываем диалог
                resultReported[0] = true;
                BaseActivity.dismissDialog(dialog);
                dialog = null;

            }
        };

        // находим кнопу отмена
        ImageButton moveFromContactsDialogBtnCancel = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogBtnCancel);

        moveFromContactsDialogBtnCancel.setOnClickListener(cancelClickListener);

        ImageButton moveFromContactsDialogCaptionBtnClose = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        moveFromContactsDialogCaptionBtnClose.setOnClickListener(cancelClickListener);

        final LinearLayout moveFromContactsDialogSpinnerLayout = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);

        // готовим спинер с заголовками групп
        final Spinner groupSpinner = (Spinner)layout.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        groupSpinner.setAdapter(groupsAdapter);

        View.OnClickListener groupSpinnerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (groupSpinner!=null)
                {
                    // Tapping the surrounding layout or the dropdown image opens the spinner list
                    // as if the spinner itself were tapped.
                    groupSpinner.performClick();
                    spinnerReady = true;
                }
            }
        };

        ImageView moveFromContactsDialogGroupSpinnerDropdownImage = (ImageView)layout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (moveFromContactsDialogGroupSpinnerDropdownImage!=null)
        {
            moveFromContactsDialogGroupSpinnerDropdownImage.setOnClickListener(groupSpinnerClickListener);
        }

        if (moveFromContactsDialogSpinnerLayout!=null)
        {
            moveFromContactsDialogSpinnerLayout.setOnClickListener(groupSpinnerClickListener);
        }

        String groupName = null;

        int groupIndex = -1;

        // The initial group is searched in three steps: the given contactGroup, then the contact
        // through its linked group or name, then the fixed default group name.
        if (contactGroup!=null)
        {
            groupIndex = indexOfGroup(contactGroup);
        }

        // Only reached when the first lookup found nothing; a negative count skips the contact
        // step, and the contact's name is kept even without a match so it can prefill the field.
        if  (   groupIndex<0
                && count>=0
                && contact!=null
            )
        {
            groupName = contact.getName();

            groupIndex = indexOfGroup(contact);
        }

        // Example: contactGroup and contact both null leave groupIndex at -1 and groupName null,
        // so the default group is looked up by name and that name also becomes the text to
        // prefill.
        if (groupIndex<0 && groupName==null)
        {
            groupIndex = indexOfGroupByName("Мои контакты");
            groupName = "Мои контакты";
        }

        int initialSelection = 0;

        //set the default according to value
        if (!spinnerStartListItemVisible)
        {
            // With real groups the selection goes to groupIndex and then to 1 here, and groupIndex
            // is applied once more just before show; without groups position 0, the placeholder,
            // is selected.
            groupSpinner.setSelection(groupIndex);
            initialSelection = 1;
        }

        groupSpinner.setSelection(initialSelection);

        // Attached after the setup selections, so the first callback it receives, which the
        // spinnerInitialized check discards, is normally caused by that setup.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // если это порожный вызов
                if (!spinnerInitialized)
                {
                    spinnerInitialized = true;
                    return;
                }

                // устанавливаем нужный режим работы радиобоксу выбора из списка
                if (position>=0)
                {
                        // A user pick switches to the list option, hides the keyboard and locks
                        // the name field so typing and a list choice are not both active.
                        if (moveFromContactsDialogRbFromList!=null && !moveFromContactsDialogRbFromList.isChecked())
                        {
                            moveFromContactsDialogRbFromList.setChecked(true);
                        }

                        // убираем клавиатуру с экрана
                        if (moveFromContactsDialogGroupNameEdit!=null)
                        {
                            BaseActivity.hideKeyboard(activity, moveFromContactsDialogGroupNameEdit);

                            // запрещаем редактирование поля
                            setEditTextEditable(moveFromContactsDialogGroupNameEdit, false);
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // A group found past the hint preselects the list option; otherwise the new-name option is
        // preselected with a prefilled name. The radio changes are posted so they run after this
        // setup pass.
        if (groupIndex>0)
        {
            moveFromContactsDialogRbFromList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(moveFromContactsDialogRbFromList!=null) {moveFromContactsDialogRbFromList.setChecked(true);}
                    if(groupSpinner!=null) {groupSpinner.requestFocus();}
                }
            });
        }
        else
        {
            // The found name prefills the field only if it is not already a spinner entry, e.g. a
            // contact name matching no group; otherwise the default group name is used.
            if (groupName!=null && !groupsNameList.contains(groupName))
            {
                moveFromContactsDialogGroupNameEdit.setText(groupName);
            }
            else
            {
                moveFromContactsDialogGroupNameEdit.setText("Мои контакты");
            }

            // Puts the cursor at the end of the prefilled text.
            moveFromContactsDialogGroupNameEdit.setSelection(moveFromContactsDialogGroupNameEdit.getText().length());

            moveFromContactsDialogRbOther.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (moveFromContactsDialogRbOther!=null)
                    {
                        moveFromContactsDialogRbOther.setChecked(true);
                    }
                }
            });
        }

        // находим кнопу ок
        ImageButton moveFromContactsDialogBtnOk = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogBtnOk);

        final AdapterView groupSpinner2 = groupSpinner;
        View.OnClickListener onClickListener2 = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // если отмечент пункт "удалить"
                if (moveFromContactsDialogActionDeleteRb.isChecked() )
                {
                    // возвращаем нуль и порожние переменные; диалог затем закрывается, как после переноса (return оставлял его открытым)
                    if (listener!=null) {listener.onGroupChosen(0, null, null);}
                }
                else
                if (moveFromContactsDialogActionToOtherGroupRb.isChecked() )
                {
                    // After the checks below, a move to the caller's contactGroup, matched by
                    // equality for a list pick or by name for a typed one, is reported as -1 and
                    // any other move as 1.
                    Element.ContactGroup     group = null;

                    //берем название группы
                    String groupName = null;

                    boolean isFromList = moveFromContactsDialogRbFromList!=null && moveFromContactsDialogRbFromList.isChecked();

                    boolean isOther = moveFromContactsDialogRbOther!=null && moveFromContactsDialogRbOther.isChecked();

                    if (isFromList)
                    {
                        // The spinner position indexes groupList directly; position 0 or no
                        // selection gives null, a warning and an early return that leaves the
                        // dialog open.
                        int newGroupSelection = groupSpinner2.getSelectedItemPosition();
                        group = newGroupSelection>0?   groupList.get(newGroupSelection) : null;
                        if (group==null)
                        {
                            Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    else if(isOther)
                    {
                        //берем название группы
                        groupName = moveFromContactsDialogGroupNameEdit==null?     null : moveFromContactsDialogGroupNameEdit.getText().toString();

                        // порверяем поле на корректность
                        if (StringUtils.isEmpty(groupName))
                        {
                            Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                            // An empty typed name is refused the same way, keeping the dialog open
                            // for correction.
                            return;
                        }
                    }

                    // A typed name exactly equal to any spinner entry, the placeholder included,
                    // is refused; groupName is null for list picks, so only typed names are
                    // checked.
                    boolean isAlreadyUsedName = (groupName!=null && groupsNameList.contains(groupName));
                    if (isAlreadyUsedName)
                    {
                        Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // count is passed to containsUser as the user to look for; a list group that
                    // already contains it is refused.
                    if  (group!=null && group.containsUser(count))
                    {
                        Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // проверяем, не выбрана ли та же группа
                    boolean isMoveToSameGroup = contactGroup!=null && (contactGroup.equals(group) || contactGroup.getName().equals(groupName));

                    //возвращаем параметры
                    if (listener!=null) {listener.onGroupChosen(isMoveToSameGroup? -1 : 1, group, groupName);}

                }

                // убираем клавиатуру с экрана
                if (moveFromContactsDialogGroupNameEdit!=null)
                {
                    // Reached after delete or an accepted move; every refused input returned above
                    // without closing.
                    BaseActivity.hideKeyboard(activity, moveFromContactsDialogGroupNameEdit);
                }

                // закрываем диалог
                resultReported[0] = true;
                // The flag is set before dismissing so the dismiss handler treats the result as
                // already reported.
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        moveFromContactsDialogBtnOk.setOnClickListener(onClickListener2);

        // при закрытии диалога без переданного результата сообщаем об отмене
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            // Runs on every dismissal, including ones not caused by the buttons, and reports -1
            // only when no button has reported yet.
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // возвращяем состояние обратного вызова
                if (listener!=null && !resultReported[0]) {listener.onGroupChosen(-1, null, null);}

                // убираем клавиатуру с экрана
                if (moveFromContactsDialogGroupNameEdit!=null)
                {
                    BaseActivity.hideKeyboard(activity, moveFromContactsDialogGroupNameEdit);
                }

                // Clears the static field only if it still refers to this dialog, so a late
                // notification from a replaced dialog does not drop the newer one.
                if (dialog==dialogInterface) {dialog = null;}
            }
        });

        // Heights are matched before show, after fonts and sizes have been applied.
        matchHeights(moveFromContactsDialogSpinnerLayout, moveFromContactsDialogGroupNameEdit, moveFromContactsDialogRbFromList, moveFromContactsDialogRbOther);

        // For a non-empty list the final selection is groupIndex, replacing the 1 set earlier; the
        // placeholder-only spinner keeps position 0.
        if (spinnerStartListItemVisible)
        { }
        else
        {
            //установить позицию по выбраной группе контактов
            groupSpinner2.setSelection(groupIndex);
        }

        // показываем диалог
        dialog.show();
    }


}
