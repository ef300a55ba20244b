/*
 * Builds and shows a single modal dialog where the user either picks an existing contact group
 * from a spinner or types a new group name, and reports the choice through AddToContactsCallback.
 * The static groups list is shared by loadGroups, the index lookups, the spinner adapter and the
 * OK handler. Index 0 of groups always holds a null placeholder, and the spinner's names list runs
 * parallel to it. showAddToContactsDialog dismisses any earlier dialog, resets the static flags,
 * reloads groups, wires the radio buttons, the name field and the spinner, preselects a group or a
 * default name, then shows the dialog. OK reports code 0 or 1 with a group or a typed name, while
 * cancel, close and any other dismissal report 1 with two nulls.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.about.FontSettings;
import contacts.ContactGroupList;
import contacts.Element;
import contacts.ElementFactory;
import util.StringUtils;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Диалог добавления в группу контактов.
 */
public class AddToContactsDialog
{
	
	//Static (Private)
	
	private static Dialog dialog = null;
	
	private static boolean spinnerClicked = false; //Было ли нажатие на спиннер
	/**
	 * Reset to false at the start of every showAddToContactsDialog call, so each new dialog again
	 * skips its first onItemSelected callback.
	 */
	private static boolean initialSelectionSeen = false; //Пропуск первого вызова onItemSelected
	/**
	 * Overwritten with the user's primary text size on every show.
	 */
	private static float textSize;
	
	//CallBack
	
	public interface AddToContactsCallback
	{
		/**
		 * resultCode is 1 either for a refusal, with both values null, or for a relocation back to
		 * the group the menu was opened from. Otherwise it is 0. group is set when the choice came
		 * from the list and groupName when it was typed.
		 */
		void onResult(int resultCode, Element.ContactGroup group, String groupName);
	}
	
	//Нужно ли переместить?
	//Группа
	//Имя группы
	
	//...............................................
	
	//Load groups
	
	private static ArrayList<Element.ContactGroup> groups = new ArrayList<>();
	
	/**
	 * Rebuilds the static groups list from scratch. When it returns, the list holds the visible
	 * groups sorted by name, with a null placeholder at index 0, so its size is at least 1.
	 */
	public static void loadGroups()
	{
		groups.clear();
		
		// The elements are copied into a fresh list and then filtered. The list returned for -1 is
		// never modified here.
		ContactGroupList ownerGroupList = ElementFactory.getGroupList(-1);
		
		ArrayList<Element> elements = new ArrayList<>();
		
		ownerGroupList.collectElements(elements);
		
		Iterator<Element> i = elements.iterator();
		
		if (i != null)
		{
			while (i.hasNext())
			{
				Element e = i.next();
				
				if (e == null) continue;
				// Deleted and hidden groups are left out, so they appear neither in the spinner
				// nor in the name-uniqueness check.
				if (e.isDeleted() || e.isHidden()) continue;
				
				// The group with id 1 is renamed before sorting, so it sorts and is displayed
				// under this fixed label.
				if (e.getId() == 1)
				{
					//Переименовываем по умолчанию
					
					e.setName("Прочие контакты");
				}
				
				// Every element that passes the filter is cast to ContactGroup, so any other kind
				// of element here would throw ClassCastException.
				groups.add((Element.ContactGroup)e);
			}
		}
		
		// Sorting happens before the placeholder is inserted, so the comparator never sees null
		// and the placeholder stays at index 0.
		Collections.sort(groups, Element.getNameComparator());
		
		//Заглушка
		
		groups.add(0, null); //На первое место
	}
	
	/**
	 * Returns 0 for a null argument or an empty list, and -1 when nothing matches. A group matches
	 * if its linkedGroup equals the argument or if its name equals the argument's name. For groups
	 * [null, "Family", "Work"] and an element named "Work", the result is 2.
	 */
	public static int indexOfGroup(Element groupToFind)
	{
		// Index 0 is never returned from the loop, because the null placeholder is skipped there.
		int res = -1;
		
		if (groupToFind == null)
			return 0;
		
		if (groups.size() == 0)
			return 0;
		
		for (int i = 0; i < groups.size(); i++)
		{
			Element e = groups.get(i);
			
			if (e == null) continue;
			if (!(e instanceof Element.ContactGroup)) continue;
			
			Element.ContactGroup group = (Element.ContactGroup)e;
			
			Element g = group.linkedGroup;
			
			// The linked-group check runs first, and the name comparison below catches an element
			// that is not linked to any listed group.
			if (g != null && g.equals(groupToFind))
			{
				res = i;
				break;
			}
			
			// Calls getName() on both sides, so a group with a null name would throw here.
			if (group.getName().equals(groupToFind.getName()))
			{
				res = i;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Same contract as indexOfGroup, but matches only on exact name equality. It returns 0 for
	 * null or an empty list and -1 when the name is absent.
	 */
	public static int indexOfGroupByName(String groupName)
	{
		int res = -1;
		
		if (groupName == null)
			return 0;
		
		if (groups.size() == 0)
			return 0;
		
		for (int i = 0; i < groups.size(); i++)
		{
			Element e = groups.get(i);
			
			if (e == null) continue;
			if (!(e instanceof Element.ContactGroup)) continue;
			
			Element.ContactGroup group = (Element.ContactGroup)e;
			
			if (group.getName().equals(groupName))
			{
				res = i;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Gives both radio buttons and the name field the spinner row's natural height, so the two
	 * choice rows line up. Nothing happens if any view is null.
	 */
	public static void matchViewHeights
	(
			LinearLayout lin
			,EditText et
			,RadioButton rb1
			,RadioButton rb2
	)
	{
		if (lin == null || et == null || rb1 == null || rb2 == null)
			return;
		
		// UNSPECIFIED in both directions asks for the layout's natural size, without regard to the
		// dialog's current bounds.
		lin.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		int height = lin.getMeasuredHeight();
		
		rb2.setHeight(height);
		rb1.setHeight(height);
		et.setHeight(height);
	}
	
	/**
	 * Only cursor, focus and click handling are toggled, and the view itself stays enabled. An
	 * OnTouchListener still fires on an enabled view that is not clickable, so the touch handler
	 * below can unlock the field again.
	 */
	public static void setEditTextEnabled(EditText et, boolean flag)
	{
		if(et == null) return;
		
		et.setCursorVisible (flag);
		et.setFocusable (flag);
		et.setFocusableInTouchMode (flag);
		et.setClickable (flag);
	}
	
	//..................................................
	
	public static void showError(boolean flag, LinearLayout errorLayout, TextView errorCaption, String text)
	{
		// A null text returns before the visibility changes, so callers that want to hide the
		// error pass "" rather than null.
		if (errorLayout == null || errorCaption == null || text == null)
			return;
		
		errorCaption.setText(text);
		
		errorLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
	
	//..................................................
	
	/**
	 * Диалог добавления в группу контактов.
	 *
	 * @param hostActivity : окно-владелец

	 * @param elementOwnerId : id владельца добавляемого элемента
	 *
	 * @param elementOwner : владелец добавляемого элемента
	 *
	 * @param selectedElementFromGroupContacts : элемент из области "Список групп контактов", с которого вызвано контекстное меню, иначе null
	 *
	 * @param callback : CallBack
	 *
	 * @param mode : режим (0 - добавить; 1 - отредактировать/перенести)
	 */
	public static void showAddToContactsDialog
	(
			BaseActivity hostActivity
			,int elementOwnerId
			,Element elementOwner
			,Element selectedElementFromGroupContacts
			,AddToContactsCallback callback
			,int mode
	)
	{
		// Keeps at most one dialog alive through the static field. Any dialog still open from an
		// earlier call is closed before a new one is built.
		BaseActivity.dismissDialog(dialog);
		dialog = null;
		
		spinnerClicked = false;
		initialSelectionSeen = false;
		
		LayoutInflater inflater = BaseActivity.getInflater(hostActivity);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);
		
		// The dialog must be assigned to the static field before any listener below runs, because
		// the OK and close handlers read and clear this field.
		dialog = DialogFactory.createDialog(hostActivity, layout);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the nine-patch top, middle and bottom parts
		// define the visible frame of the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		float userTextSize = FontSettings.getPrimaryTextSize();
		
		textSize = userTextSize;
		
		// The caption uses the raw user size. Spinner items, the error text and the name field use
		// this smaller converted size.
		int textSizeInPx = ViewUtils.getSmallTextSize((int)userTextSize);
		
		//Верхняя часть диалога
		
		Drawable loginTopWrapper = ResourceUtils.getDrawable(hostActivity, R.mipmap.login_top);
		
		LinearLayout addToContactsDialogTopPart = (LinearLayout)layout.findViewById(R.id.addToContactsDialogTopPart);
		BackgroundUtils.setBackground(addToContactsDialogTopPart, (NinePatchDrawable) loginTopWrapper);
		
		//...............................................................................
		
		//Заголовок диалога
		
		Drawable loginTopContentWrapper = ResourceUtils.getDrawable
		(
			hostActivity
			,R.mipmap.login_top_content
		);
		
		// dpToPx turns 15 dp into pixels for this screen. This becomes the caption's bottom
		// padding.
		int captionContentPadding = ViewUtils.dpToPx
		(
			15.0f
			,hostActivity
		);
		
		LinearLayout addToContactsDialogCaptionLayout = (LinearLayout)layout.findViewById(R.id.addToContactsDialogCaptionLayout);
		BackgroundUtils.setBackground(addToContactsDialogCaptionLayout, (NinePatchDrawable) loginTopContentWrapper);
		addToContactsDialogCaptionLayout.setPadding(0, 0, 0, captionContentPadding);
		
		//Средняя часть диалога
		
		Drawable loginMiddleContentWrapper = ResourceUtils.getDrawable(hostActivity, R.mipmap.login_bottom_content);
		
		int middleContentPadding = ViewUtils.dpToPx
		(
			10.0f
			,hostActivity
		);
		
		LinearLayout addToContactsDialogMiddlePart = (LinearLayout)layout.findViewById(R.id.addToContactsDialogMiddlePart);
		BackgroundUtils.setBackground(addToContactsDialogMiddlePart, (NinePatchDrawable) loginMiddleContentWrapper);
		addToContactsDialogMiddlePart.setPadding(middleContentPadding, 0, middleContentPadding, 0);
		
		//Нижняя часть диалога
		
		Drawable loginBottomWrapper = ResourceUtils.getDrawable(hostActivity, R.mipmap.login_bottom);
		
		LinearLayout addToContactsDialogBottomPart = (LinearLayout)layout.findViewById(R.id.addToContactsDialogBottomPart);
		BackgroundUtils.setBackground(addToContactsDialogBottomPart, (NinePatchDrawable) loginBottomWrapper);
		
		//...............................................................................
		
		//Заголовок
		
		TextView addToContactsDialogCaptionText = (TextView)layout.findViewById(R.id.addToContactsDialogCaptionText);
		ViewUtils.applyFont(addToContactsDialogCaptionText, hostActivity);
		ViewUtils.setTextSize(addToContactsDialogCaptionText, userTextSize);
		
		String resultCaption = "";
		
		// Only mode 0 counts as adding. Any other value, not just 1, gets the move caption.
		if(mode == 0) //Режим добавления
		{
			resultCaption = "Добавить в группу контактов";
		}
		else //Режим переноса/редактирования
		{
			resultCaption = "Переместить в группу контактов";
		}
		
		addToContactsDialogCaptionText.setText(resultCaption);
		
		//Выпадающий список для выбора группы
		
		//...............................................................................
		
		//Получим список групп пользователя
		
		loadGroups();
		
		//Заполним список
		
		ArrayList<String> groupNames = new ArrayList<String>();
		
		// groupNames is filled index for index with groups, so spinner position i maps to
		// groups.get(i). The placeholder at index 0 becomes an empty string.
		for(int i = 0; i < groups.size(); i++)
		{
			Element e = groups.get(i);
			
			String groupName = "";
			
			if(e != null)
			{
				groupName = e.getName();
			}
			
			groupNames.add(groupName);
		}
		
		boolean loadError = false;
		
		// A size of 1 means only the placeholder was loaded, with no real group. The list is then
		// marked as failed, and the spinner and its radio button are disabled further down.
		if(groups.size() <= 1) //Что-то пошло не так...
		{
			loadError = true;
			
			//Заглушка в список
			
			String ns = "Выберите группу";
			
			// After this, groupNames is ["", "Выберите группу"], so the spinner still has a row
			// after the hidden placeholder.
			groupNames.add(ns);
		}
		
		//...............................................................................
		
		int itemPadding = ViewUtils.dpToPx
		(
			5.0f
			,hostActivity
		);
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
		(
			hostActivity
			,android.R.layout.simple_spinner_item
			,groupNames
			)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				// The placeholder row is replaced by a zero-height, GONE view, so it cannot be
				// picked from the open drop-down.
				if(position == 0) //Отключим первый пункт
				{
					TextView tv = new TextView(getContext());
					tv.setVisibility(View.GONE);
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					
					return tv;
				}
				else //Остальные пункты
				{
					// Passes null instead of convertView. A recycled placeholder view is GONE and
					// zero-height, and reusing it would hide a real row.
					View view = super.getDropDownView(position, null, parent);
					TextView tv = (TextView) view;
					
					view.setBackgroundColor(Color.WHITE);
					
					ViewUtils.applyFont(tv, hostActivity);
					tv.setPadding(itemPadding, itemPadding, tv.getPaddingRight(), itemPadding);
					ViewUtils.setTextSize(tv, (float) textSizeInPx);
					
					return view;
				}
			}
			
			@Override
			public View getView(int  position,  View cnvtView,  ViewGroup prnt)
			{
				View view = super.getView(position, cnvtView, prnt);
				
				if (view == null)
					return cnvtView;
				
				TextView tv = (TextView) view;
				
				view.setBackgroundColor(Color.WHITE);
				
				ViewUtils.applyFont(tv, hostActivity);
				tv.setPadding(itemPadding, itemPadding, tv.getPaddingRight(), itemPadding);
				ViewUtils.setTextSize(tv, (float) textSizeInPx);
				
				// The collapsed spinner still shows position 0 when nothing is chosen. That row
				// displays a prompt instead of the empty placeholder name.
				boolean emptyItem = (position == 0); //Является ли пункт заглушкой?
				
				// The 0x60 alpha gives the prompt a faded look compared with the opaque black used
				// for real group names.
				String colorC = emptyItem ? "#60000000" : "#000000"; //Цвет текста
				
				if(emptyItem == true)
				{
					tv.setText("Выберите группу");
				}
				
				tv.setTextColor(Color.parseColor(colorC));
				
				return tv;
			}
		};
		
		RadioButton addToContactsDialogRbFromList = (RadioButton)layout.findViewById(R.id.addToContactsDialogRbFromList);
		RadioButton addToContactsDialogRbOther = (RadioButton)layout.findViewById(R.id.addToContactsDialogRbOther);
		
		//...............................................................................
		
		//Поле для ввода и вывода ошибок
		
		LinearLayout addToContactsDialogErrorLayout = (LinearLayout)layout.findViewById(R.id.addToContactsDialogErrorLayout);
		TextView addToContactsDialogErrorCaption = (TextView)layout.findViewById(R.id.addToContactsDialogErrorCaption);
		
		ViewUtils.applyFont(addToContactsDialogErrorCaption, hostActivity);
		ViewUtils.setTextSize(addToContactsDialogErrorCaption, (float)textSizeInPx);
		
		addToContactsDialogErrorLayout.setVisibility(View.GONE);
		
		//...............................................................................
		
		//Название группы
		
		EditText addToContactsDialogGroupNameEdit = (EditText)layout.findViewById(R.id.addToContactsDialogGroupNameEdit);
		
		ViewUtils.applyFont(addToContactsDialogGroupNameEdit, hostActivity);
		ViewUtils.setTextSize(addToContactsDialogGroupNameEdit, (float)textSizeInPx);
		
		//...............................................................................
		
		addToContactsDialogGroupNameEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touching the name field switches the choice to "other name" and clears any error
				// shown for the list choice.
				if (addToContactsDialogRbOther != null)
				{
					if ( ! addToContactsDialogRbOther.isChecked() ) //Если кнопка не выбрана...
					{
						//Убираем ошибку
						
						showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
						
						//Делаем кнопку checked
						
						addToContactsDialogRbOther.setChecked(true);
					}
				}
				
				//Редактировать поле для ввода
				setEditTextEnabled(addToContactsDialogGroupNameEdit, true);
				
				// Returning false lets the EditText handle the touch normally, so focus and the
				// cursor still follow the finger.
				return false;
			}
		});
		
		// Repeats the touch handler's work for clicks that do not come from touch, such as key or
		// accessibility activation.
		addToContactsDialogGroupNameEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (addToContactsDialogRbOther != null)
				{
					if ( ! addToContactsDialogRbOther.isChecked() ) //Если кнопка не выбрана...
					{
						//Убираем ошибку
						
						showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
						
						//Делаем кнопку checked
						
						addToContactsDialogRbOther.setChecked(true);
					}
				}
				
				//Редактировать поле для ввода
				setEditTextEnabled(addToContactsDialogGroupNameEdit, true);
			}
		});
		
		addToContactsDialogGroupNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			// Any edit to the name field hides a previously shown error.
			@Override
			public void afterTextChanged(Editable s)
			{
				//Убираем ошибку
				
				showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
			}
		});
		
		//...............................................................................
		
		//Спиннер может быть большой, по этому на нажатие надо попасть в область,
		//похожую на разворачивающийся список
		
		LinearLayout addToContactsDialogSpinnerLayout = (LinearLayout)layout.findViewById(R.id.addToContactsDialogSpinnerLayout);
		
		Spinner spinner = (Spinner)layout.findViewById(R.id.addToContactsDialogGroupSpinner);
		spinner.setAdapter(arrayAdapter);
		
		View.OnClickListener spinnerClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(spinner != null)
				{
					// Lets a tap on the arrow image or on the surrounding row open the spinner's
					// popup, not only a tap on the spinner itself.
					spinner.performClick();
					
					spinnerClicked = true;
				}
			}
		};
			
		//Выпадающее изображение
			
		ImageView addToContactsDialogGroupSpinnerDropdownImage = (ImageView)layout.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
		
		if(addToContactsDialogGroupSpinnerDropdownImage != null)
		{
			addToContactsDialogGroupSpinnerDropdownImage.setOnClickListener(spinnerClickListener);
		}
		
		//Лейаут
		
		if(addToContactsDialogSpinnerLayout != null)
		{
			addToContactsDialogSpinnerLayout.setOnClickListener(spinnerClickListener);
		}
		
		//...............................................................................
		
		final EditText addToContactsDialogGroupNameEditFinal = addToContactsDialogGroupNameEdit;
		
		//Кнопка ок
		
		ImageButton addToContactsDialogBtnOk = (ImageButton)layout.findViewById(R.id.addToContactsDialogBtnOk);
		addToContactsDialogBtnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Element.ContactGroup group = null;
				
				String groupName = null;
				
				// Validation runs in order: the chosen source, then name uniqueness in add mode,
				// then whether the user is already in the group. The first failure shows its
				// message and leaves the dialog open.
				if((addToContactsDialogRbFromList != null) && (addToContactsDialogRbFromList.isChecked() == true)) //Если выбрана группа из сп-ка
				{
					int pos = spinner.getSelectedItemPosition();
					
					// Position 0 is the null placeholder, so a group is taken only for positions 1
					// and above, through the parallel index into groups.
					if(pos > 0)
					{
						group = groups.get(pos);
					}
					
					if(group == null)
					{
						//Оповещение что не выбрана группа
						
						String errorStr = "Необходимо выбрать группу";
						
						showError(true, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, errorStr);
						
						return;
					}
				}
				else if((addToContactsDialogRbOther != null) && (addToContactsDialogRbOther.isChecked() == true)) //Если введено название группы
				{
					if(addToContactsDialogGroupNameEditFinal != null)
					{
						groupName = addToContactsDialogGroupNameEditFinal.getText().toString();
					}
					
					if(StringUtils.isEmpty(groupName) == true) //Если не указан название группы
					{
						//Оповещение что не указан название группы
						
						String errorStr = "Необходимо ввести название группы";
						
						showError(true, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, errorStr);
						
						return;
					}
				}
				
				if(mode == 0) //Режим добавления
				{
					//Проверим, не занято ли название
					
					boolean availableName = ! ( groupName != null && groupName.length() > 0 && groupNames.contains(groupName) );
					
					if(availableName == false)
					{
						//Оповещение что название не доступно
						
						String errorStr = "Это название уже занято";
						
						showError(true, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, errorStr);
						
						return;
					}
				}
				
				//...........................................................................
				
				if(group != null) //Если группа выбрана
				{
					// Applies only to a group picked from the list. A newly typed name has no
					// members to check.
					if(group.containsUser(elementOwnerId) == true)
					{
						//Оповещение что пользователь уже в выбранной группе
						
						String errorStr = "Пользователь уже в группе";
						
						showError(true, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, errorStr);
						
						return;
					}
				}
				
				//...........................................................................
				
				//Оповещаем что произошел экшн
				
				boolean relocate = false;
				
				// In mode 1, choosing the same group the context menu came from, by identity or by
				// typed name, is reported with code 1 instead of 0.
				if(mode == 1) //Режим переноса
				{
					if
						(
							selectedElementFromGroupContacts != null && (selectedElementFromGroupContacts.equals(group) == true || selectedElementFromGroupContacts.getName().equals(groupName) == true)
					)
					{
						relocate = true;
					}
				}
				
				if(callback != null)
				{
					callback.onResult(relocate ? 1 : 0, group, groupName);
				}
				
				//...........................................................................
				
				if(addToContactsDialogGroupNameEditFinal != null)
				{
					BaseActivity.hideKeyboard(hostActivity, addToContactsDialogGroupNameEditFinal);
				}
				
				if(dialog != null)
				{
					// The dismiss listener is cleared before dismissing, so the refusal callback
					// it holds does not fire after a successful result.
					dialog.setOnDismissListener(null);
				}
				
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});
		
		//...............................................................................
		
		if(groups.size() > 1)
		{
		}
		else //Если не удалось загрузить группу
		{
			// With only the placeholder loaded, the list choice and the spinner are disabled, so
			// the typed name is the only route left.
			addToContactsDialogRbFromList.setEnabled(false);
			spinner.setEnabled(false);
		}
		
		//...............................................................................
		
		final View.OnClickListener closeDialogListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(callback != null)
				{
					// Cancel and the close button report a refusal directly. They also clear the
					// dismiss listener below, so the refusal is reported only once.
					callback.onResult(1, null, null); //Результат "отказ"
				}
				
				if(addToContactsDialogGroupNameEditFinal != null)
				{
					BaseActivity.hideKeyboard(hostActivity, addToContactsDialogGroupNameEditFinal);
				}
				
				if(dialog != null)
				{
					dialog.setOnDismissListener(null);
				}
				
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};
		
		//Кнопка отмена
		
		ImageButton addToContactsDialogBtnCancel = (ImageButton)layout.findViewById(R.id.addToContactsDialogBtnCancel);
		addToContactsDialogBtnCancel.setOnClickListener(closeDialogListener);
		
		//Кнопка закрытия диалога
		
		ImageButton addToContactsDialogCaptionBtnClose = (ImageButton)layout.findViewById(R.id.addToContactsDialogCaptionBtnClose);
		addToContactsDialogCaptionBtnClose.setOnClickListener(closeDialogListener);
		
		//...............................................................................
		
		int selectedIndex = -1; //Индекс выбираемой группы
		String defaultName = null;
		
		boolean selectedElementFound = false;
		
		//Попытаемся найти группу
		
		if
		(
				mode == 0 //В режими добавления
				&&
				selectedElementFromGroupContacts != null
				&&
				( (selectedIndex = indexOfGroup(selectedElementFromGroupContacts) ) >= 0 )
		)
		{
			// Only in add mode is the group behind the context menu preselected. In move mode the
			// element owner is used instead.
			selectedElementFound = true;
		}
		
		// The owner's name becomes defaultName even when indexOfGroup finds it. That name is later
		// put into the text field if the owner is not in the list.
		if((selectedElementFound == false) && (elementOwnerId >= 0) && (elementOwner != null)) //Выделяем владельца
		{
			defaultName = elementOwner.getName();
			
			selectedIndex = indexOfGroup(elementOwner); //Индекс элемента
		}
		
		// This fallback runs only when neither the context element nor the owner supplied a name.
		// It looks up the fixed default name, and the index is -1 if that name is absent.
		if(selectedIndex < 0 && defaultName == null)
		{
			defaultName = "Мои контакты";
			
			selectedIndex = indexOfGroupByName(defaultName); //Индекс элемента
		}
		
		// After a load failure, the placeholder is forced, because selectedIndex cannot point at a
		// real group then.
		if(loadError == true) //Если была ошибка загрузки списка групп
		{
			spinner.setSelection(0); //Принудительно выбираем элемент-заглушку
		}
		else
		{
			spinner.setSelection(selectedIndex);
			spinner.setSelection(1);
		}
		
		//...........................................................................
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first onItemSelected comes from a selection made in code, not from the user.
				// It is skipped so the radio buttons and the name field keep their initial state.
				if(initialSelectionSeen == false) //Первый вызов пропускаем
				{
					initialSelectionSeen = true;
					
					return;
				}
				
				//Убираем ошибку
				
				showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
				
				// A user selection makes the list the active choice, and it hides the keyboard and
				// locks the name field until the field is touched again.
				if (position >= 0) //Если выбран пункт
				{
					if(addToContactsDialogRbFromList != null)
					{
						if(addToContactsDialogRbFromList.isChecked() == false) //Если кнопка не выбрана...
						{
							//Убираем ошибку
							
							showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
							
							//Делаем кнопку checked
							
							addToContactsDialogRbFromList.setChecked(true);
						}
					}
					
					//Скрываем клавиатуру и блокируем поле ввода названия группы
					
					if(addToContactsDialogGroupNameEdit != null)
					{
						BaseActivity.hideKeyboard(hostActivity, addToContactsDialogGroupNameEdit);
						
						setEditTextEnabled(addToContactsDialogGroupNameEdit, false);
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				showError(false, addToContactsDialogErrorLayout, addToContactsDialogErrorCaption, "");
			}
		});
		
		//...............................................................................
		
		if(selectedIndex > 0) //Если из списка
		{
			final Spinner focusSpinner = spinner;
			
			// Checking the radio button and focusing the spinner are posted to the button's
			// message queue. They then run after the current setup finishes instead of in the
			// middle of it.
			addToContactsDialogRbFromList.post(new Runnable()
			{
				public void run()
				{
					if(addToContactsDialogRbFromList != null)
					{
						addToContactsDialogRbFromList.setChecked(true);
					}
					
					if(focusSpinner != null)
					{
						focusSpinner.requestFocus();
					}
				}
			});
		}
		else //Если указать свое название
		{
			// If the owner's name is not an existing group, it is offered as the new name.
			// Otherwise the field falls back to the fixed default, even if that name is already
			// listed.
			if(defaultName != null && groupNames.contains(defaultName) == false) //Если уникальное имя
			{
				addToContactsDialogGroupNameEdit.setText(defaultName);
			}
			else
			{
				addToContactsDialogGroupNameEdit.setText("Мои контакты");
			}
			
			// Places the cursor after the prefilled text.
			addToContactsDialogGroupNameEdit.setSelection(addToContactsDialogGroupNameEdit.getText().length());
			
			final RadioButton defaultRb = addToContactsDialogRbOther;
			
			// Deferred through post, in the same way as the list branch, so the "other name"
			// button is checked after setup.
			defaultRb.post(new Runnable()
			{
				public void run()
				{
				defaultRb.setChecked(true);
				}
			});
		}
		
		//..................................................
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Runs for any dismissal not started by OK, cancel or close, such as the back key,
				// and reports it as a refusal.
				if(callback != null)
				{
					callback.onResult(1, null, null); //Результат "отказ"
				}
				
				if(addToContactsDialogGroupNameEditFinal != null)
				{
					BaseActivity.hideKeyboard(hostActivity, addToContactsDialogGroupNameEditFinal);
				}
			}
		});
		
		//..................................................
		
		//Выставляем размер кнопки с текстовым полем, чтобы она совпадала по размеру со spinner-ом
		
		matchViewHeights
		(
			addToContactsDialogSpinnerLayout
			,addToContactsDialogGroupNameEdit
			,addToContactsDialogRbFromList
			,addToContactsDialogRbOther
		);
		
		//..................................................
		
		if(loadError == false)
		{
			// Selects the computed index again after the listener is attached and the row heights
			// are set, just before the dialog is shown.
			spinner.setSelection(selectedIndex);
		}
		
		//..................................................
		
		dialog.show();
	}
}
