/*
 * Builds and runs a modal reminder dialog where the user sets either a one-time moment or a
 * periodic schedule (daily, weekly, monthly or yearly). The one-time moment is a calendar day plus
 * HH:MM text, or a relative offset picked from a spinner. showReminderDialog inflates the layout,
 * wires every control, restores any stored periodic data and reports the outcome through
 * ReminderCallback with result 0 (ok), 1 (delete) or 2 (cancel). The open dialog and popup, the
 * periodic begin and end dates, the calendar pick and the spinner skip flags all live in static
 * fields, so each new call closes the previous dialog and resets them first. Static helpers
 * convert between HH:MM text, half-hour slots and epoch seconds, and read the default start time
 * from preferences. The periodic schedule goes to a string through ReminderFormatter.build and
 * comes back through ReminderFormatter.parse.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.forum.adapter.StringListAdapter;
import app.ui.Logger;
import util.StringUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.FlowLayout;

/**
 * Every member is static, so callers use the helpers and showReminderDialog directly on the class
 * and never keep an instance.
 */
public class ReminderDialogs 
{
	/**
	 * Index i pairs with reminderOffsets[i]. In the spinner these labels sit one position lower,
	 * after the header entry.
	 */
	public static String[] relativeLabels = 
		new String[] { 
			"Через 5 минут",
			"Через 10 минут",
			"Через 30 минут",
			"Через час",
			"Через 2 часа",
			"Через 6 часов",
			"Завтра",
			"Послезавтра",
			"Через 3 дня",
			"Через неделю",
			"Через месяц"
		};
	
	/**
	 * Built once at class load from relativeLabels, as a separate ArrayList rather than a view of
	 * the array. Each dialog adds its items after the header entry when it builds the relative
	 * spinner's list.
	 */
	public static ArrayList<String> relativeLabelList = new ArrayList<String>(Arrays.asList(relativeLabels));

	/**
	 * Eleven entries in the same order as relativeLabels and reminderOffsets.
	 */
	public static String[] atLabels = 
		new String[] { 
			"На 5 минут",
			"На 10 минут",
			"На 30 минут",
			"На час",
			"На 2 часа",
			"На 6 часов",
			"До завтра",
			"До послезавтра",
			"На 3 дня",
			"На неделю",
			"На месяц"
		};

	// (calendar field, amount); a negative amount means "then set the default start time"
	public static Point[] reminderOffsets =
		new Point[]
		{
			new Point(Calendar.MINUTE, 5),
			new Point(Calendar.MINUTE, 10),
			new Point(Calendar.MINUTE, 30),
			new Point(Calendar.MINUTE, 60),
			new Point(Calendar.MINUTE, 120),
			new Point(Calendar.MINUTE, 360),
			new Point(Calendar.DAY_OF_YEAR, -1),
			new Point(Calendar.DAY_OF_YEAR, -2),
			new Point(Calendar.DAY_OF_YEAR, -3),
			new Point(Calendar.DAY_OF_YEAR, -7),
			new Point(Calendar.MONTH, -1),
		};

	/**
	 * The spinner position is the 0-based month, matching Calendar.MONTH. It is what gets stored
	 * as month_index for yearly reminders.
	 */
	public static String[] monthNames = new String[] {
		"январь",
		"февраль",
		"март",
		"апрель",
		"май",
		"июнь",
		"июль",
		"август",
		"сентябрь",
		"октябрь",
		"ноябрь",
		"декабрь",
	};
	
	/**
	 * Order fixes the weekday codes written by the OK handler: 0 everyday, 1 workday, 2 weekend,
	 * 3..9 Monday to Sunday.
	 */
	public static String[] weekdayNames = new String[] {
		"день",
		"рабочий день",
		"выходной",
		"понедельник",
		"вторник",
		"среда",
		"четверг",
		"пятница",
		"суббота",
		"воскресенье",
	};

	/**
	 * Positions 0..4 are stored as weekday_index. Restoring accepts only 0..4.
	 */
	public static String[] monthDayOrdinals = new String[] {
		"1",
		"2",
		"3",
		"4",
		"последн.",
	};
	
	/**
	 * Below Android 12 (S) the answer is always true. From S on, AlarmManager decides, and a
	 * missing AlarmManager counts as false.
	 */
	public static boolean canScheduleExactAlarms(final BaseActivity act)
	{
		boolean can_schedule_exact_alarms = true;
		if(Logger.isSdkAtLeast(Build.VERSION_CODES.S))
		{
			// The alarm service comes from the application context, so the act parameter is not
			// read anywhere in this method.
			AlarmManager am = (AlarmManager)ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
			// A null service counts as "cannot schedule". showReminderDialog then sends the user
			// to the exact-alarm settings screen instead of opening the dialog.
			if(am != null)
				can_schedule_exact_alarms = am.canScheduleExactAlarms();
			else
				can_schedule_exact_alarms = false;
		}
		
		// false is possible only on S and later, where the system can refuse exact alarms.
		return can_schedule_exact_alarms;
	}
	
	/**
	 * Slot 0..47 to (hours, minutes). Example: 5 gives (2, 30). Negative values or 48 and above
	 * give (-1, -1).
	 */
	public static Point halfHourIndexToPoint(int value) // (hours,minutes)
	{
		// Starts as the failure value. Both fields are overwritten only after both range checks
		// pass, so callers test x or y for -1.
		Point res = new Point(-1,-1);
		if(value < 0)
			return res;
		// Two slots per hour, so integer division gives the hour. Slot 47 gives 23, and slot 48
		// gives 24, which is rejected on the next line.
		int hours = value / 2;
		if(hours >= 24)
			return res;
		// Odd slots are the half hour: 47 % 2 is 1, so slot 47 gives (23, 30), and 46 gives (23,
		// 0).
		int minutes = (value % 2) == 0 ? 0 : 30;
		res.x = hours;
		res.y = minutes;
		return res;
	}
	
	/**
	 * Returns (-1, -1) for null, empty or out-of-range input. Only hours 0..23 and minutes 0..59
	 * pass, so "24:00" is rejected.
	 */
	public static Point parseTimePoint(String text) // (hours,minutes)
	{
		// Both fields stay -1 unless the whole text passes. The callers (the time popup and the
		// periodic OK check) test only these fields.
		Point point = new Point(-1, -1);
		if(text == null || text.length() == 0)
			return point;
		int hours = 0;
		int minutes = 0;
		// The first colon-separated token is read as the hours and the second as the minutes. For
		// "9:05" these are "9" and "05".
		StringUtils.LineReader reader = new StringUtils.LineReader(text);
		String hours_s = reader.nextToken(":");
		String minutes_s = reader.nextToken(":");
		
		// Each token is trimmed, and -1 is passed as the fallback. A token that yields the
		// fallback fails the range check below, like any negative number.
		hours = StringUtils.parseInt(hours_s.trim(),-1);
		minutes = StringUtils.parseInt(minutes_s.trim(),-1);
		// Upper bounds are exclusive, so "23:59" passes while "24:00" and "12:60" both return (-1,
		// -1).
		if(hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)
			return point;
		point.x = hours;
		point.y = minutes;
		return point;
	}
	
	//
	// index: 0..47 corresponds to 00:00, 00:30, 01:00, ..., 23:30
	//
	
	public static int toHalfHourSlot(int hours, int minutes) // 0..47
	{
		// Minutes 0..30 stay in the whole-hour slot and 31..59 go to the half-hour slot. 10:30
		// gives 20 and 10:31 gives 21. Out-of-range input gives -1.
		if(hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)
			return -1;
		// Used by the time popup to choose the row to scroll to. 10:20 and 10:30 give 20 (the
		// "10:00" row), and 10:45 gives 21 (the "10:30" row).
		return hours * 2 + (minutes > 30 ? 1 : 0); 
	}
	
	/**
	 * Any minute above 0 moves to the next slot. 10:00 gives 20 and 10:01 gives 21.
	 */
	public static int toHalfHourSlotRoundUp(int hours, int minutes) // 0..47
	{
		// Same range check as toHalfHourSlot, so a bad hour or minute returns -1 and never a slot
		// number.
		if(hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)
			return -1;
		// Every minute from 1 to 59 adds exactly one slot, so 10:15 and 10:45 both give 21, and
		// 23:59 gives 47, the last valid slot.
		return hours * 2 + (minutes > 0 ? 1 : 0); 
	}
	
	/**
	 * Empty or non-numeric text, including text with spaces around the number, gives defaultValue.
	 * A null edit does too.
	 */
	public static int parseIntOrDefault(EditText edit, int defaultValue)
	{
		// A missing field behaves like empty text. The OK handler passes -1 here, and its "<= 0"
		// checks then show the error toast.
		if(edit == null)
			return defaultValue;
		int res;
		try
		{
			// Integer.valueOf throws for "", " 5" or "5x". A leading sign is accepted, so "-3"
			// returns -3, and the OK handler's positive-number checks reject it.
			res = Integer.valueOf(edit.getText().toString());
		}
		catch (Exception err)
		{
			// Any exception on this path, not only a parse failure, gives defaultValue. A failing
			// getText chain is handled the same way.
			res = defaultValue;
		}
		return res;
	}
	
	/**
	 * Returns epoch seconds: local midnight of the chosen day plus the HH:MM offset from the edit
	 * field. Either argument null gives 0. A date picked in the calendar (selectedDateMillis != 0)
	 * takes priority over the widget's own value. Example: "14:30" adds 52,200 seconds to that
	 * midnight.
	 */
	public static int computeReminderTimestamp(CalendarWidget widget, EditText edit)
	{
		// 0 is always earlier than the current epoch second, so a missing view makes the OK
		// handler's future-time check refuse the reminder.
		if(widget == null || edit == null)
			return 0;
		
		long timestamp = 0;
		// selectedDateMillis is written by the calendar widget's date listener and cleared by
		// applyTimeFromSeconds. A non-zero value is a day the user actually tapped.
		if(ReminderDialogs.selectedDateMillis == 0)
			timestamp = widget.getSelectedDate();
		else
			timestamp = ReminderDialogs.selectedDateMillis;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Truncating to midnight drops whatever clock time the stored date carried. Only the HH:MM
		// text then sets the time of day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// timestamp now holds local midnight in milliseconds, in the default time zone.
		timestamp = calendar.getTimeInMillis();
		
		// Empty text adds 0 seconds, so the reminder lands at midnight, which the OK handler
		// rejects as past when the day is today.
		final int value_seconds = timeStringToSeconds(edit.getText().toString());
		// Milliseconds become seconds before the cast to int. An epoch-second count fits in an
		// int, while the millisecond count would not.
		return (int)(timestamp/1000) + value_seconds;
	}
	
	
	/**
	 * The preference default is 8 when nothing is stored. A stored value outside 0..24 is replaced
	 * by 9.
	 */
	public static int getDefaultStartHour()
	{
		// Reads an int preference with 8 as the fallback. This method only range-checks the value
		// it gets back.
		int def_start_hour = PrefsUtils.getInt("App_Settings_Prefs_File", 
				"reminder_start_hour", 8, true);
		// The upper bound is inclusive, so a stored 24 passes unchanged. The relative spinner
		// passes it to Calendar.set(HOUR_OF_DAY, ...), and the periodic field shows it as "24:00".
		if(def_start_hour < 0 || def_start_hour > 24)
			def_start_hour = 9;
		return def_start_hour;
	}
	
	/**
	 * A stored minute outside 0..59 is replaced by 0.
	 */
	public static int getDefaultStartMinute()
	{
		int def_start_minute = PrefsUtils.getInt("App_Settings_Prefs_File", 
				"reminder_start_minute", 0, true);
		// The range here is 0..59 inclusive, the valid range of Calendar.MINUTE, so the value can
		// go straight into Calendar.set.
		if(def_start_minute < 0 || def_start_minute > 59)
			def_start_minute = 0;
		return def_start_minute;
	}
	
	// time = HH:MM
	public static int timeStringToSeconds(String timestring)
	{
		// Null or empty text returns 0, the same as "00:00".
		int value = 0;
		int hours = 0;
		int minutes = 0;
		if(timestring != null && timestring.length() > 0)
		{
			StringUtils.LineReader reader = new StringUtils.LineReader(timestring);
			String hours_s = reader.nextToken(":");
			String minutes_s = reader.nextToken(":");
			// Unlike parseTimePoint, 0 is the fallback and no range is checked. "25:70" gives
			// (25*60+70)*60 = 94,200 seconds, and "24:00" gives 86,400, the next midnight.
			hours = StringUtils.parseInt(hours_s.trim(),0);
			minutes = StringUtils.parseInt(minutes_s.trim(),0);
			// Example: "08:05" gives (8*60+5)*60 = 29,100 seconds past midnight.
			value = ( hours * 60 + minutes ) * 60; // as seconds
		}
		return value;
	}
	
	/**
	 * Seeds the calendar and time field from epoch seconds. A value <= 0 means now plus 5 minutes,
	 * so at 13:58 the field shows "14:03". It clears selectedDateMillis so the widget's date is
	 * used until the user picks another.
	 */
	public static void applyTimeFromSeconds(CalendarWidget widget, EditText edit, int date_seconds)
	{
		// With a view missing, selectedDateMillis is left as it was.
		if(widget == null || edit == null)
			return;
		
		// Cleared before seeding, so computeReminderTimestamp reads the widget date set below
		// until the user taps another day in the calendar.
		selectedDateMillis = 0;
		
		Calendar calendar = Calendar.getInstance();
		// The cast to long comes before the multiply. Multiplying a current epoch second by 1000
		// in int arithmetic would overflow.
		long ms = ((long)date_seconds * 1000);
		calendar.setTimeInMillis(ms > 0 ? ms : 
			(System.currentTimeMillis() + 5 * 60 * 1000 /*by default +5min from now*/));
		
		// The hour and minute text come from the same calendar whose millis go into the widget, so
		// the field and the calendar describe one moment.
		String time_string_adjusted = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		widget.setSelectedDate(calendar.getTimeInMillis());
		edit.setText(time_string_adjusted);
	}
	
	//
	// callback interface
	//
	
	public interface ReminderCallback
	{
		/**
		 * For a periodic reminder, reminder_timestamp is -1 and reminder_data holds the schedule.
		 * For a one-time or relative reminder, reminder_data is null. Delete and cancel pass 0 and
		 * null.
		 */
		void onResult(int pick_result /*0=ok, 1=delete, 2=cancel*/, int reminder_timestamp, String reminder_data);
	}
	
	//
	// show reminder dialog
	//
	
	private static Dialog dialog = null;
	/**
	 * The half-hour list popup. Opening the list, picking a row and opening a new dialog each
	 * dismiss the previous popup and null this field.
	 */
	private static PopupWindow popup = null;
	
	/**
	 * Local midnight of the first periodic day. It is seeded with today when tabs are shown.
	 */
	private static long dateBegin = 0;
	
	/**
	 * date_seconds seeds the one-time fields (<= 0 means now plus 5 minutes), and a value > 0 also
	 * shows Delete. reminder_data is stored periodic data, restored only when show_tabs is true.
	 * show_default_values shows the relative-offset spinner row. A null or empty caption falls
	 * back to the default text. show_tabs shows the tab bar and enables the periodic path of the
	 * OK button.
	 */
	public static void showReminderDialog(final BaseActivity activity, final int date_seconds, final String reminder_data, final ReminderCallback callback,
			final boolean show_default_values, final String caption, final boolean show_caption_image, final boolean show_tabs)
	{
		// Without exact-alarm permission on Android 12 (S) and later, the user is sent to a system
		// screen and the method returns before any dialog is built. On this path the callback is
		// never called. Below S, canScheduleExactAlarms always returns true, so this branch is not
		// entered.
		if(canScheduleExactAlarms(activity) == false)
		{
			// Stays null only on the last else, which returns before anything is started.
			Intent i = null;
			// Both API branches build the same request-exact-alarm intent with a "package:" URI,
			// so the settings screen opens on this app's own entry.
			if(Logger.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU))
			{
				i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, // slip mended: was the permission name USE_EXACT_ALARM, which no screen answers
						Uri.parse("package:" + activity.getPackageName()));
			}
			else
			if(Logger.isSdkAtLeast(Build.VERSION_CODES.S))
			{
				i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, 
						Uri.parse("package:" + activity.getPackageName()));
			}
			else
				return;
			// Launched through the logging helper. Nothing waits for the user to come back, so the
			// caller has to open the reminder dialog again after permission is granted.
			BaseActivity.startActivityLogged(activity, i, "showDialogForReminderDateTimePick");
			return;
		}
		// All dialog state is kept in static fields shared by every call. Any earlier dialog and
		// popup are closed and the periodic begin and end dates are cleared before the new layout
		// is built. selectedDateMillis is cleared later, by applyTimeFromSeconds.
		BaseActivity.dismissPopup(popup);
		popup = null;
		BaseActivity.dismissDialog(dialog);
		dialog = null;
		dateBegin = 0;
		dateEnd = 0;
		ReminderDialogs.state = 0;
		popup = null;
		// Re-arms the six skip flags. Each tied spinner then ignores its first onItemSelected
		// after this point, so the initial setSelection calls and restored values do not click the
		// radio buttons that spinner is linked to. The flags must be set before the spinners get
		// their adapters and listeners below.
		skipDayNameSelect = true;
		skipWeekdayIndexSelect = true;
		skipMonthNameSelect = true;
		skipYearWeekdayIndexSelect = true;
		skipYearWeekdayNameSelect = true;
		skipYearMonthSelect = true;
		// Inflated with no parent view and handed to DialogFactory.createDialog as the dialog's
		// content.
		LinearLayout layout = (LinearLayout)BaseActivity.getInflater(activity).inflate(
				R.layout.mark_set_reminder_dialog_layout, null);
		dialog = DialogFactory.createDialog(activity, layout);
		// Removes the window title. The caption row in the layout serves as the heading.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout top_part = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTopPart);
		BackgroundUtils.setBackground(top_part, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
		// right_left is reused: 15 dp here for the caption's bottom padding, then 10 dp for the
		// middle part's side padding.
		int right_left = ViewUtils.dpToPx(15, activity);
		LinearLayout caption_part = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogCaptionLayout);
		BackgroundUtils.setBackground(caption_part, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
		caption_part.setPadding(0, 0, 0, right_left);
    	right_left = ViewUtils.dpToPx(10, activity);
		LinearLayout middle_part = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogMiddlePart);
		BackgroundUtils.setBackground(middle_part, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
		middle_part.setPadding(right_left, 0, right_left, 0);
		LinearLayout bottom_part = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogBottomPart);
		BackgroundUtils.setBackground(bottom_part, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));
		TextView caption_text = (TextView)layout.findViewById(R.id.markSetReminderDialogCaptionText);
		ViewUtils.applyCaptionFont(caption_text, activity);
		caption_text.setText(StringUtils.isEmpty(caption) ? "Напомнить" : caption);
		ImageView caption_image = (ImageView)layout.findViewById(R.id.markSetReminderDialogCaptionImageView);
		caption_image.setVisibility(show_caption_image ? View.VISIBLE : View.GONE);
		LinearLayout tabs_layout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabsLayout);
		tabs_layout.setVisibility(show_tabs ? View.VISIBLE : View.GONE);
		TextView onetime_text = (TextView)layout.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
		// The text views carry the same Boolean tags as their tab layouts, so on_tab_click sees
		// the same tag for a tap on either one.
		onetime_text.setTag(Boolean.FALSE);
		ViewUtils.applyFont(onetime_text, activity);
		ViewUtils.applyTextSize(onetime_text);
		onetime_text.setTextColor(Color.BLACK);
		TextView periodic_text = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicCaptionText);
		periodic_text.setTag(Boolean.TRUE);
		ViewUtils.applyFont(periodic_text, activity);
		ViewUtils.applyTextSize(periodic_text);
		periodic_text.setTextColor(Color.BLACK);
		final LinearLayout onetime_tab = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
		onetime_tab.setTag(Boolean.FALSE);
		final LinearLayout periodic_tab = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
		periodic_tab.setTag(Boolean.TRUE);
		final LinearLayout onetime = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogOneTimeLayout);
		final LinearLayout periodic = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicLayout);
		// The one-time pane is shown first. The periodic pane appears through a tab click, or at
		// the end of this method when only periodic data exists.
		onetime.setVisibility(View.VISIBLE);
		periodic.setVisibility(View.GONE);
		// A second final name for onetime. Both refer to the same view, and the tab listener uses
		// this one.
		final LinearLayout onetime_final = onetime;

		final View.OnClickListener on_tab_click = new View.OnClickListener() 
		{
			@java.lang.Override
			public void onClick(View view) 
			{
				if(view == null)
					return;
				final Object tag = view.getTag();
				if(tag == null)
					return;
				// A Boolean.TRUE tag marks the periodic tab, and Boolean.FALSE marks the one-time
				// tab.
				boolean enabled_tab = tag.equals(Boolean.TRUE);
				// Only backgrounds and pane visibility change. No field values are reset, so
				// switching tabs back and forth keeps what was typed.
				onetime_tab.setBackgroundResource(enabled_tab ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
				periodic_tab.setBackgroundResource(enabled_tab ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
				onetime_final.setVisibility(enabled_tab ? View.GONE : View.VISIBLE);
				periodic.setVisibility(enabled_tab ? View.VISIBLE : View.GONE);
			}
		};

		onetime_text.setOnClickListener(on_tab_click);
		periodic_text.setOnClickListener(on_tab_click);
		onetime_tab.setOnClickListener(on_tab_click);
		periodic_tab.setOnClickListener(on_tab_click);

		TextView date_text = (TextView)layout.findViewById(R.id.markSetReminderDialogTimeEditCaption);
		ViewUtils.applyFont(date_text, activity);
		ViewUtils.applyTextSize(date_text);
		date_text.setTextColor(Color.BLACK);
		final LinearLayout time_popup = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTimePopupLayout);
		final ImageView time_text_img = (ImageView)layout.findViewById(R.id.markSetReminderDialogTimePopupImg);
		final LinearLayout time_popup_periodic = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
		final ImageView time_text_img_periodic = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);
		final EditText time_edit = (EditText)layout.findViewById(R.id.markSetReminderDialogTimeEdit);
		// Both time fields ask for a numeric keyboard. The HH:MM shape of the one-time field is
		// then enforced by the TextWatcher added later.
		time_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText time_edit_periodic = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
		time_edit_periodic.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Measured before layout so its width can size the number boxes (big_w) further down.
		time_edit_periodic.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int width_periodic = time_edit_periodic.getMeasuredWidth();
		
		// 48 entries, "00:00" through "23:30" in half-hour steps. A list index equals the slot
		// number from toHalfHourSlot.
		final ArrayList<String> data_list = new ArrayList<String>();
		// i is the hour. Each pass adds ":00" then ":30", so hour 10 fills indexes 20 and 21, and
		// the list ends at index 47, "23:30".
		for (int i = 0; i < 24; ++i)
		{
			data_list.add(String.format("%02d:%02d", i, 0));
			data_list.add(String.format("%02d:%02d", i, 30));
		}
		// One listener serves both panes. The tag of the clicked view picks the target field, and
		// the popup is rebuilt on every click.
		final View.OnClickListener on_time_popup_click = new View.OnClickListener() 
		{
			@java.lang.Override
			public void onClick(View view) 
			{
				if(view == null)
					return;
				final Object tag = view.getTag();
				if(tag == null || (tag instanceof String) == false)
					return;
				// The tag is "onetime" or "periodic". It decides which edit field is read and
				// which click listener the rows get.
				final boolean is_periodic = ((String)tag).toLowerCase().contains("periodic");
				// Any popup already open is closed first, so only one list is on screen at a time.
				BaseActivity.dismissPopup(popup);
				popup = null;
				final int padding = ViewUtils.dpToPx(2.5f, activity);
				final int text_color = Color.parseColor("#000000");
				ScrollView scroll_view = new ScrollView(activity);
				scroll_view.setScrollbarFadingEnabled(false);
				// best_height becomes the scroll offset of the current row. popup_height is the
				// popup's fixed height. max_height is a running sum of row heights.
				int best_height = 0;
				int popup_height = 0;
				int max_height = 0;
				scroll_view.setOverScrollMode(View.OVER_SCROLL_NEVER);
				// The background's vertical padding is counted into popup_height, so five full
				// rows still fit inside it.
				scroll_view.setBackgroundResource(android.R.drawable.editbox_background_normal);
				Drawable drawable = scroll_view.getBackground();
				if(drawable != null)
				{
					Rect padding_ = new Rect();
					if(drawable.getPadding(padding_))
						popup_height += (padding_.top + padding_.bottom);
				}
				scroll_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			final LinearLayout list = new LinearLayout(activity);
    			list.setOrientation(LinearLayout.VERTICAL);
				list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The read is wrapped so a failure leaves time_text null, which parseTimePoint
				// turns into (-1, -1) and then the current time.
				String time_text = null;
				try
				{
					if(is_periodic)
					{
						if(time_edit_periodic != null)
							time_text = time_edit_periodic.getText().toString();
					}
					else
					if(time_edit != null)
						time_text = time_edit.getText().toString();
				}
				catch(Exception err)
				{
				}
				final Point parsed = parseTimePoint(time_text);
				// This covers empty text, text such as "25:00", and anything the TextWatcher let
				// through but parseTimePoint rejects.
				if(parsed.x < 0 || parsed.y < 0)
				{
					Calendar calendar = Calendar.getInstance();
					parsed.x = calendar.get(Calendar.HOUR_OF_DAY);
					parsed.y = calendar.get(Calendar.MINUTE);
				}
				// Text that is empty or unparsable falls back to the current time. That slot's row
				// is scrolled into view.
				final int current_index = toHalfHourSlot(parsed.x, parsed.y);
    			// Row listener for the one-time field. It copies the row's tag into time_edit and
    			// closes the popup.
    			final View.OnClickListener on_click = new View.OnClickListener() 
    			{
					@java.lang.Override
					public void onClick(View view) 
					{
						if(view == null)
							return;
						// Rows and their text views carry the "HH:MM" label as a String tag, so
						// this cast holds for every view this listener is attached to.
						String text = (String)view.getTag();
						if(text == null)
							return;
						if(time_edit != null)
						{
							time_edit.setText(text);
							BaseActivity.dismissPopup(popup);
							popup = null;
						}
					}
    			};
    			// Same as on_click, but it writes into the periodic time field.
    			final View.OnClickListener on_click_periodic = new View.OnClickListener() 
    			{
					@java.lang.Override
					public void onClick(View view) 
					{
						if(view == null)
							return;
						String text = (String)view.getTag();
						if(text == null)
							return;
						if(time_edit_periodic != null)
						{
							time_edit_periodic.setText(text);
							BaseActivity.dismissPopup(popup);
							popup = null;
						}
					}
    			};
    			// One row per entry of data_list, 48 in all. Each row is measured as it is built,
    			// so the height sums below are ready before the popup opens.
    			for (int i = 0; i < data_list.size(); ++i)
    			{
					LinearLayout line = new LinearLayout(activity);
					line.setOrientation(LinearLayout.HORIZONTAL);
					line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					line.setPadding(0, padding, padding * 3, padding);
					TextView text_view = new TextView(activity);
					ViewUtils.applyCaptionFont(text_view, activity);
					text_view.setTextColor(text_color);
					String line_item = data_list.get(i);
					text_view.setText(line_item);
					line.addView(text_view);
					// Measured before being attached, because its height is needed now for
					// popup_height and for the scroll offset.
					line.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The popup height is the padding plus the first five row heights, so exactly
					// five rows show and the rest scroll.
					int height = line.getMeasuredHeight();
					// the popup shows the first five lines
					if(i < 5)
						popup_height += height;
					// Both the row and its text carry the "HH:MM" label as a tag. The click
					// listeners write that tag into the edit field.
					line.setTag(line_item);
					text_view.setTag(line_item);
					line.setOnClickListener(is_periodic ? on_click_periodic : on_click);
					text_view.setOnClickListener(is_periodic ? on_click_periodic : on_click);
					list.addView(line);
    				// best_height is the summed height of all rows above the current slot. It is
    				// the y offset that puts that row at the top.
    				if(i == current_index)
    					best_height = max_height;
					// Added after the index test, so best_height excludes the current row's own
					// height. With 40 px rows and current_index 21, best_height is 21 * 40 = 840.
					max_height += height;
    			}
				scroll_view.addView(list);
				popup = new PopupWindow(activity);
				popup.setContentView(scroll_view);
				// A transparent window background, so only the ScrollView's edit-box background
				// draws the popup's frame.
				popup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorTransparent));
				popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				// A fixed height of padding plus five rows. The other 43 rows scroll inside it.
				popup.setHeight(popup_height);
				popup.setTouchable(true);
				// A touch outside the popup closes it. A row click closes it through the row
				// listener.
				popup.setOutsideTouchable(true);
				// Anchored under whichever field opened it, with no offset.
				popup.showAsDropDown(is_periodic ? time_edit_periodic : time_edit, 0, 0);
				// A final copy so the posted Runnable can read the offset.
				final int scroll_y = best_height;
				// Posted so it runs after the popup has laid out the list. Before layout the
				// ScrollView has no content height and scrollTo has nothing to move.
				scroll_view.post(new Runnable() 
				{
	        		@java.lang.Override
	        		public void run()
	        		{
	        			if(scroll_view != null)
	        				scroll_view.scrollTo(0, scroll_y);
	        		}
	        	});
			}
		};
		// These tag strings are what on_time_popup_click reads. Any tag containing "periodic"
		// selects the periodic field.
		time_popup.setOnClickListener(on_time_popup_click);
		time_popup.setTag("onetime");
		time_text_img.setOnClickListener(on_time_popup_click);
		time_text_img.setTag("onetime");
		time_popup_periodic.setOnClickListener(on_time_popup_click);
		time_popup_periodic.setTag("periodic");
		time_text_img_periodic.setOnClickListener(on_time_popup_click);
		time_text_img_periodic.setTag("periodic");

		// Stays 0 and is copied into dateEnd when tabs are shown, so a fresh dialog starts with no
		// end date.
		long date_millis_end = 0;
		ArrayList<String> relative_data_list = new ArrayList<String>();
		// Header row at position 0. The relative spinner's listener treats it as no choice, so
		// relativeLabels[i] sits at position i + 1.
		relative_data_list.add("Напомнить через...");
		relative_data_list.addAll(relativeLabelList);
		StringListAdapter relative_adapter = new StringListAdapter(activity, relative_data_list);
		
		ArrayList<String> periodic_data_list = new ArrayList<String>();
		// Positions 0..3 are the period types. The OK handler's switch, ReminderFormatter.build
		// and the restore switch all use this same order.
		periodic_data_list.add("напоминать ежедневно");
		periodic_data_list.add("напоминать еженедельно");
		periodic_data_list.add("напоминать ежемесячно");
		periodic_data_list.add("напоминать ежегодно");
		StringListAdapter periodic_adapter = new StringListAdapter(activity, periodic_data_list);
		
		final LinearLayout periodic_daily = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
		final LinearLayout periodic_weekly = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
		final LinearLayout periodic_monthly = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
		final LinearLayout periodic_yearly = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);
		final Spinner periodic_spinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
		periodic_spinner.setAdapter(periodic_adapter);
		// The first item is selected so the daily pane matches the spinner before any callback
		// arrives.
		periodic_spinner.setSelection(0);
		periodic_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
        	@Override
        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
        	{
        		// Shows exactly one of the four period panes for the chosen position. A position
        		// outside 0..3 hides all four.
        		final boolean is_selected = position >= 0;
        		if(!is_selected)
        			return;
        		final boolean daily_visible = position == 0;
        		final boolean weekly_visible = position == 1;
        		final boolean monthly_visible = position == 2;
        		final boolean yearly_visible = position == 3;
        		if(daily_visible && periodic_daily != null)
        			periodic_daily.setVisibility(View.VISIBLE);
        		else
        		if(periodic_daily != null)
        			periodic_daily.setVisibility(View.GONE);
        		if(weekly_visible && periodic_weekly != null)
        			periodic_weekly.setVisibility(View.VISIBLE);
        		else
        		if(periodic_weekly != null)
        			periodic_weekly.setVisibility(View.GONE);
        		if(monthly_visible && periodic_monthly != null)
        			periodic_monthly.setVisibility(View.VISIBLE);
        		else
        		if(periodic_monthly != null)
        			periodic_monthly.setVisibility(View.GONE);
        		if(yearly_visible && periodic_yearly != null)
        			periodic_yearly.setVisibility(View.VISIBLE);
         		else
        		if(periodic_yearly != null)
        			periodic_yearly.setVisibility(View.GONE);
        	}

            @Override
            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
		// Set directly as well, so the daily pane is showing even before the spinner delivers its
		// first selection callback.
		periodic_daily.setVisibility(View.VISIBLE);
		periodic_weekly.setVisibility(View.GONE);
		periodic_monthly.setVisibility(View.GONE);
		periodic_yearly.setVisibility(View.GONE);
		
		TextView periodic_time_edit_caption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
		ViewUtils.applyFont(periodic_time_edit_caption, activity);
		ViewUtils.applyTextSize(periodic_time_edit_caption);
		periodic_time_edit_caption.setTextColor(Color.BLACK);
		TextView periodic_dates_caption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
		ViewUtils.applyFont(periodic_dates_caption, activity);
		ViewUtils.applyTextSize(periodic_dates_caption);
		periodic_dates_caption.setTextColor(Color.BLACK);
		TextView periodic_dates_start_caption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
		ViewUtils.applyFont(periodic_dates_start_caption, activity);
		ViewUtils.applyTextSize(periodic_dates_start_caption);
		periodic_dates_start_caption.setTextColor(Color.BLACK);
		// This and periodic_dates_end_cb_ below look up the same id, so both names refer to one
		// checkbox, and its styling is applied twice.
		CheckBox periodic_dates_end_cb = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyFont(periodic_dates_end_cb, activity);
		ViewUtils.applyTextSize(periodic_dates_end_cb);
		periodic_dates_end_cb.setTextColor(Color.BLACK);

		layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout).setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		ViewUtils.applyFont(time_edit_periodic, activity);
		ViewUtils.applyTextSize(time_edit_periodic);
		time_edit_periodic.setTextColor(Color.BLACK);

		final CheckBox periodic_dates_end_cb_ = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyFont(periodic_dates_end_cb_, activity);
		ViewUtils.applyTextSize(periodic_dates_end_cb_);
		periodic_dates_end_cb_.setTextColor(Color.BLACK);
		LinearLayout datesStartValueLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
		datesStartValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		final LinearLayout datesEndValueLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
		datesEndValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		TextView datesStartValue = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
		ViewUtils.applyFont(datesStartValue, activity);
		ViewUtils.applyTextSize(datesStartValue);
		datesStartValue.setTextColor(Color.BLACK);
		final TextView datesEndValue = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
		ViewUtils.applyFont(datesEndValue, activity);
		ViewUtils.applyTextSize(datesEndValue);
		// Pairs with colors by index. A ColorStateList uses the first state set that matches, so
		// an enabled view is black and a disabled one grey, whatever its checked or pressed state.
		final int[][] states = new int[][] 
                {
                    new int[] { android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
                    new int[] {-android.R.attr.state_checked}, // unchecked
                    new int[] { android.R.attr.state_pressed}  // pressed
                };
		final int[] colors = new int[] 
                {
            		Color.BLACK,
            		Color.parseColor("#c4c4c4"),
            		Color.BLACK,
            		Color.BLACK
                };
		ColorStateList colorStateList = new ColorStateList(states, colors);
        // The end-date text turns grey while disabled. The end checkbox switches it on and off.
        datesEndValue.setTextColor(colorStateList);
        
		// The tag decides which date is edited. The picker opens on the current dateBegin or
		// dateEnd, or on today while that value is 0.
		final View.OnClickListener on_date_click = new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				if(view == null)
					return;
				final Object tag = view.getTag();
				if(tag == null || (tag instanceof String) == false)
					return;
				// The tags "datestart" and "dateend" come from the setTag calls below. Any string
				// tag without "datestart" edits the end date.
				final boolean is_start = ((String)tag).toLowerCase().contains("datestart");
				
				final TextView picked_control = is_start ? datesStartValue : datesEndValue;
				
				// Opens on the date already chosen for that end, or on today while it is still 0.
				final long time = is_start ? 
						(dateBegin != 0 ? dateBegin : System.currentTimeMillis())
						:
						(dateEnd != 0 ? dateEnd : System.currentTimeMillis());
	            final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				final TextView picked_control_final = picked_control;
	            // The picker opens on the year, month and day of time. Calendar.MONTH is 0-based,
	            // which is what DatePickerDialog expects.
	            DatePickerDialog picker = new DatePickerDialog(activity,
	                    new DatePickerDialog.OnDateSetListener() 
	                    {
	                        @Override
	                        public void onDateSet(DatePicker view, int year, int month, int day) 
	                        {
	                            // Stores the picked day at local midnight. The time of day is
	                            // added only when the reminder is validated.
	                            Calendar c = Calendar.getInstance();
	                            c.set(Calendar.YEAR, year);
	                            c.set(Calendar.MONTH, month);
	                            c.set(Calendar.DAY_OF_MONTH, day);
	                            c.set(Calendar.HOUR_OF_DAY, 0);
	                            c.set(Calendar.MINUTE, 0);
	                            c.set(Calendar.SECOND, 0);
	                            c.set(Calendar.MILLISECOND, 0);
	                    		long time = c.getTimeInMillis();
	                    		if(is_start)
	                    			dateBegin = time;
	                    		else
	                    			dateEnd = time;
	                    		if(picked_control_final != null)
	                    			picked_control_final.setText(new SimpleDateFormat("EEE dd.MM.yyyy").format(time));
	                        }
	                    }, 
	                    calendar.get(Calendar.YEAR),
	                    calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH));
	            picker.show();
			}
		};
		
		ImageView on_date_img_start = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
		// The image, the text and the surrounding layout carry the same tag, so a tap on any of
		// them opens the same picker.
		on_date_img_start.setTag("datestart");
		on_date_img_start.setOnClickListener(on_date_click);
		datesStartValue.setTag("datestart");
		datesStartValue.setOnClickListener(on_date_click);
		datesStartValueLayout.setTag("datestart");
		datesStartValueLayout.setOnClickListener(on_date_click);
		
		final ImageView on_date_img_end = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
		on_date_img_end.setTag("dateend");
		on_date_img_end.setOnClickListener(on_date_click);
		datesEndValue.setTag("dateend");
		datesEndValue.setOnClickListener(on_date_click);
		datesEndValueLayout.setTag("dateend");
		datesEndValueLayout.setOnClickListener(on_date_click);
		
		// The end date starts disabled. The checkbox must be ticked before the OK handler uses
		// dateEnd.
		periodic_dates_end_cb_.setChecked(false);
		on_date_img_end.setEnabled(false);
		datesEndValue.setEnabled(false);

		periodic_dates_end_cb_.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// Only enables or disables the end controls. dateEnd keeps any date already
				// picked.
				datesEndValue.setEnabled(periodic_dates_end_cb_.isChecked());
				// Reads isChecked() after the click, so both controls follow the checkbox's new
				// state.
				on_date_img_end.setEnabled(periodic_dates_end_cb_.isChecked());
			}
		});
		
		// Today at local midnight. It seeds dateBegin and supplies today's weekday, week-in-month,
		// day and month for the defaults set below.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0); 
		calendar.set(Calendar.MINUTE, 0); 
		calendar.set(Calendar.SECOND, 0); 
		calendar.set(Calendar.MILLISECOND, 0);
		final long date_millis_begin = calendar.getTimeInMillis();
		
		final RadioButton periodic_daily_every_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
		ViewUtils.applyFont(periodic_daily_every_radio_button, activity);
		ViewUtils.applyTextSize(periodic_daily_every_radio_button);
		periodic_daily_every_radio_button.setTextColor(Color.BLACK);
		final EditText periodic_daily_every_edit = 
				(EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
		ViewUtils.applyFont(periodic_daily_every_edit, activity);
		ViewUtils.applyTextSize(periodic_daily_every_edit);
		periodic_daily_every_edit.setTextColor(Color.BLACK);
		periodic_daily_every_edit.setSingleLine(true);
		// Every repeat-count field starts at "1", the smallest value the OK handler accepts.
		periodic_daily_every_edit.setText("1");
		periodic_daily_every_edit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// A tap on the number box selects its radio button, so the typed value belongs to
				// the mode the OK handler reads.
				periodic_daily_every_radio_button.performClick();
			}
				
		});
		periodic_daily_every_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focused) 
			{
				// Reacts only when this field gains focus. Losing focus leaves the radio buttons
				// alone.
				if(view == null || !view.equals(periodic_daily_every_edit) || !focused)
					return;
				periodic_daily_every_radio_button.performClick();
			}
		});
		layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout).
			setBackgroundResource(android.R.drawable.editbox_background_normal);
		TextView periodic_daily_every_caption = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
		ViewUtils.applyFont(periodic_daily_every_caption, activity);
		ViewUtils.applyTextSize(periodic_daily_every_caption);
		periodic_daily_every_caption.setTextColor(Color.BLACK);
		periodic_daily_every_radio_button.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// left_width is the radio button's width plus the caption's width in the "every N days"
		// row.
		int left_width = periodic_daily_every_radio_button.getMeasuredWidth();
		periodic_daily_every_caption.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		left_width += periodic_daily_every_caption.getMeasuredWidth();
		final RadioButton periodic_daily_workday_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
		ViewUtils.applyFont(periodic_daily_workday_radio_button, activity);
		ViewUtils.applyTextSize(periodic_daily_workday_radio_button);
		periodic_daily_workday_radio_button.setTextColor(Color.BLACK);
		periodic_daily_workday_radio_button.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int max_width = periodic_daily_workday_radio_button.getMeasuredWidth();
		// The edit box gets the width left after the radio button and caption. This lines it up
		// with the wider "workday" row. Example: 300 - (120 + 80) = 100 px.
		max_width -= left_width;
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout_params.width = max_width;
		layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout).setLayoutParams(layout_params);
		// Daily starts in the "every N days" mode with N = 1.
		periodic_daily_every_radio_button.setChecked(true);
		periodic_daily_workday_radio_button.setChecked(false);
		final View.OnClickListener on_daily_radio_button_click = new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) 
			{
				if(view == null)
					return;
				// Any view other than the workday button counts as the every-N button. After each
				// click exactly one of the two is checked.
				RadioButton enabled_button = view.equals(periodic_daily_workday_radio_button) ?
						periodic_daily_workday_radio_button : periodic_daily_every_radio_button;
				RadioButton disabled_button = view.equals(periodic_daily_workday_radio_button) ?
						periodic_daily_every_radio_button : periodic_daily_workday_radio_button;
				enabled_button.setChecked(true);
				disabled_button.setChecked(false);
			}
		}; 
		periodic_daily_every_radio_button.setOnClickListener(on_daily_radio_button_click);
		periodic_daily_workday_radio_button.setOnClickListener(on_daily_radio_button_click);

		TextView periodic_weekly_every_caption_start = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
		ViewUtils.applyFont(periodic_weekly_every_caption_start, activity);
		ViewUtils.applyTextSize(periodic_weekly_every_caption_start);
		periodic_weekly_every_caption_start.setTextColor(Color.BLACK);
		periodic_weekly_every_caption_start.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout).setBackgroundResource(android.R.drawable.editbox_background_normal);
		EditText periodic_weekly_edit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
		ViewUtils.applyFont(periodic_weekly_edit, activity);
		ViewUtils.applyTextSize(periodic_weekly_edit);
		periodic_weekly_edit.setTextColor(Color.BLACK);
		periodic_weekly_edit.setText("1");
		TextView periodic_weekly_every_caption_end = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
		ViewUtils.applyFont(periodic_weekly_every_caption_end, activity);
		ViewUtils.applyTextSize(periodic_weekly_every_caption_end);
		periodic_weekly_every_caption_end.setTextColor(Color.BLACK);
		periodic_weekly_every_caption_end.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		periodic_spinner.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// calendar still holds today, so this is today's weekday, the one checkbox ticked below.
		int cal_day = calendar.get(Calendar.DAY_OF_WEEK);
		// The weekly checkboxes start with only today's weekday ticked.
		boolean current_monday = cal_day == Calendar.MONDAY;
		boolean current_tuesday = cal_day == Calendar.TUESDAY;
		boolean current_wednesday = cal_day == Calendar.WEDNESDAY;
		boolean current_thursday = cal_day == Calendar.THURSDAY;
		boolean current_friday = cal_day == Calendar.FRIDAY;
		boolean current_saturday = cal_day == Calendar.SATURDAY;
		boolean current_sunday = cal_day == Calendar.SUNDAY;
		CheckBox periodic_weekly_monday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
		ViewUtils.applyFont(periodic_weekly_monday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_monday_checkbox);
		periodic_weekly_monday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_monday_checkbox.setChecked(current_monday);
		CheckBox periodic_weekly_tuesday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
		ViewUtils.applyFont(periodic_weekly_tuesday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_tuesday_checkbox);
		periodic_weekly_tuesday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_tuesday_checkbox.setChecked(current_tuesday);
		CheckBox periodic_weekly_wednesday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
		ViewUtils.applyFont(periodic_weekly_wednesday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_wednesday_checkbox);
		periodic_weekly_wednesday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_wednesday_checkbox.setChecked(current_wednesday);
		CheckBox periodic_weekly_thursday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
		ViewUtils.applyFont(periodic_weekly_thursday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_thursday_checkbox);
		periodic_weekly_thursday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_thursday_checkbox.setChecked(current_thursday);
		CheckBox periodic_weekly_friday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
		ViewUtils.applyFont(periodic_weekly_friday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_friday_checkbox);
		periodic_weekly_friday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_friday_checkbox.setChecked(current_friday);
		CheckBox periodic_weekly_saturday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
		ViewUtils.applyFont(periodic_weekly_saturday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_saturday_checkbox);
		periodic_weekly_saturday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_saturday_checkbox.setChecked(current_saturday);
		CheckBox periodic_weekly_sunday_checkbox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
		ViewUtils.applyFont(periodic_weekly_sunday_checkbox, activity);
		ViewUtils.applyTextSize(periodic_weekly_sunday_checkbox);
		periodic_weekly_sunday_checkbox.setTextColor(Color.BLACK);
		periodic_weekly_sunday_checkbox.setChecked(current_sunday);
		RadioButton periodic_monthly_day_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
		ViewUtils.applyFont(periodic_monthly_day_radio_button, activity);
		ViewUtils.applyTextSize(periodic_monthly_day_radio_button);
		periodic_monthly_day_radio_button.setTextColor(Color.BLACK);
		RadioButton periodic_monthly_weekday_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
		ViewUtils.applyFont(periodic_monthly_weekday_radio_button, activity);
		ViewUtils.applyTextSize(periodic_monthly_weekday_radio_button);
		periodic_monthly_weekday_radio_button.setTextColor(Color.BLACK);

		final RadioButton periodic_monthly_day_radio_button_ = periodic_monthly_day_radio_button;
		final RadioButton periodic_monthly_weekday_radio_button_ = periodic_monthly_weekday_radio_button;
		// Checks the clicked button and unchecks the other, which keeps the monthly day and
		// weekday modes exclusive.
		final View.OnClickListener on_monthly_radio_button_click = new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) 
			{
				if(view == null)
					return;
				boolean day_enabled = view.equals(periodic_monthly_day_radio_button_);
				periodic_monthly_day_radio_button_.setChecked(day_enabled);
				periodic_monthly_weekday_radio_button_.setChecked(!day_enabled);
			}
		}; 
		periodic_monthly_day_radio_button.setOnClickListener(on_monthly_radio_button_click);
		periodic_monthly_weekday_radio_button.setOnClickListener(on_monthly_radio_button_click);
		
		TextView periodic_monthly_days_caption_start = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
		ViewUtils.applyFont(periodic_monthly_days_caption_start, activity);
		ViewUtils.applyTextSize(periodic_monthly_days_caption_start);
		periodic_monthly_days_caption_start.setTextColor(Color.BLACK);
		TextView periodic_monthly_days_caption_middle = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
		ViewUtils.applyFont(periodic_monthly_days_caption_middle, activity);
		ViewUtils.applyTextSize(periodic_monthly_days_caption_middle);
		periodic_monthly_days_caption_middle.setTextColor(Color.BLACK);
		TextView periodic_monthly_days_caption_end = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
		ViewUtils.applyFont(periodic_monthly_days_caption_end, activity);
		ViewUtils.applyTextSize(periodic_monthly_days_caption_end);
		periodic_monthly_days_caption_end.setTextColor(Color.BLACK);
		// Number boxes are 5/4 of the measured periodic time field. An 80 px field gives 100 px
		// boxes.
		int big_w = width_periodic * 5 / 4;
		LinearLayout layout_days_edit = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
		layout_days_edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		layout_days_edit.setLayoutParams(new LinearLayout.LayoutParams(big_w, ViewGroup.LayoutParams.WRAP_CONTENT));
		EditText periodic_monthly_day_edit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
		ViewUtils.applyFont(periodic_monthly_day_edit, activity);
		ViewUtils.applyTextSize(periodic_monthly_day_edit);
		periodic_monthly_day_edit.setTextColor(Color.BLACK);
		periodic_monthly_day_edit.setText("1");
		periodic_monthly_day_edit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// A tap on the day box selects day mode.
				periodic_monthly_day_radio_button_.performClick();
			}
				
		});
		periodic_monthly_day_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focused) 
			{
				if(view == null || !view.equals(periodic_monthly_day_edit) || !focused)
					return;
				periodic_monthly_day_radio_button_.performClick();
			}
		});
		LinearLayout layout_months_edit = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
		layout_months_edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		layout_months_edit.setLayoutParams(new LinearLayout.LayoutParams(big_w, ViewGroup.LayoutParams.WRAP_CONTENT));
		EditText periodic_monthly_month_edit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
		ViewUtils.applyFont(periodic_monthly_month_edit, activity);
		ViewUtils.applyTextSize(periodic_monthly_month_edit);
		periodic_monthly_month_edit.setTextColor(Color.BLACK);
		periodic_monthly_month_edit.setText("1");
		periodic_monthly_month_edit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// The month-interval box belongs to day mode, so it also selects the day radio
				// button, not the weekday one.
				periodic_monthly_day_radio_button_.performClick();
			}
				
		});
		periodic_monthly_month_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focused) 
			{
				if(view == null || !view.equals(periodic_monthly_month_edit) || !focused)
					return;
				periodic_monthly_day_radio_button_.performClick();
			}
		});
		
		TextView periodic_monthly_weekdays_caption_start = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
		ViewUtils.applyFont(periodic_monthly_weekdays_caption_start, activity);
		ViewUtils.applyTextSize(periodic_monthly_weekdays_caption_start);
		periodic_monthly_weekdays_caption_start.setTextColor(Color.BLACK);
		TextView periodic_monthly_weekdays_caption_end = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
		ViewUtils.applyFont(periodic_monthly_weekdays_caption_end, activity);
		ViewUtils.applyTextSize(periodic_monthly_weekdays_caption_end);
		periodic_monthly_weekdays_caption_end.setTextColor(Color.BLACK);
		LinearLayout layout_weekdays_edit = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
		layout_weekdays_edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		layout_weekdays_edit.setLayoutParams(new LinearLayout.LayoutParams(big_w, ViewGroup.LayoutParams.WRAP_CONTENT));
		FlowLayout months_flow_layout = (FlowLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
		months_flow_layout.setVerticalOffset(ViewUtils.dpToPx(10,activity));

		EditText periodic_monthly_weekday_month_edit = 
				(EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
		ViewUtils.applyFont(periodic_monthly_weekday_month_edit, activity);
		ViewUtils.applyTextSize(periodic_monthly_weekday_month_edit);
		periodic_monthly_weekday_month_edit.setTextColor(Color.BLACK);
		periodic_monthly_weekday_month_edit.setText("1");
		periodic_monthly_weekday_month_edit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// This interval box belongs to weekday mode, so a tap selects the weekday radio
				// button.
				periodic_monthly_weekday_radio_button_.performClick();
			}
				
		});
		periodic_monthly_weekday_month_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focused) 
			{
				if(view == null || !view.equals(periodic_monthly_weekday_month_edit) || !focused)
					return;
				periodic_monthly_weekday_radio_button_.performClick();
			}
		});
		final EditText periodic_monthly_weekday_month_edit_ = periodic_monthly_weekday_month_edit;
		// The five ordinal labels from monthDayOrdinals. The selected position 0..4 is stored as
		// weekday_index.
		final ArrayList<String> periodic_monthly_weedays_ordinal = new ArrayList<String>();
		for (int i = 0; i < monthDayOrdinals.length; ++i)
			periodic_monthly_weedays_ordinal.add(monthDayOrdinals[i]);
		final StringListAdapter periodic_monthly_weedays_ordinal_adapter = 
				new StringListAdapter(activity, periodic_monthly_weedays_ordinal);
		final Spinner periodic_monthly_weekday_spinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
		// Position 0 is set before the listener is attached. The first callback that follows is
		// consumed by skipWeekdayIndexSelect.
		periodic_monthly_weekday_spinner.setAdapter(periodic_monthly_weedays_ordinal_adapter);
		periodic_monthly_weekday_spinner.setSelection(0);
		periodic_monthly_weekday_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		// the first call comes from the initial setup, not from the user
	        		if(skipWeekdayIndexSelect)
	        		{
	        			skipWeekdayIndexSelect = false;
	        			return;
	        		}
	        		// A later user choice selects weekday mode, so the spinner's value is what
	        		// gets saved.
	        		periodic_monthly_weekday_radio_button_.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		final Spinner periodic_monthly_weekday_spinner_ = periodic_monthly_weekday_spinner;
		// The weekdayNames order must match the weekday code chain in the OK handler: 0 everyday,
		// 1 workday, 2 weekend, 3..9 Monday to Sunday.
		final ArrayList<String> periodic_monthly_weedays_name = new ArrayList<String>();
		for (int i = 0; i < weekdayNames.length; ++i)
			periodic_monthly_weedays_name.add(weekdayNames[i]);
		final StringListAdapter periodic_monthly_weedays_name_adapter = 
				new StringListAdapter(activity, periodic_monthly_weedays_name);
		final Spinner periodic_monthly_weekday_name_spinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
		periodic_monthly_weekday_name_spinner.setAdapter(periodic_monthly_weedays_name_adapter);
		periodic_monthly_weekday_name_spinner.setSelection(0);
		periodic_monthly_weekday_name_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		// Consumes the first callback, the same way as the ordinal spinner above.
	        		if(skipDayNameSelect)
	        		{
	        			skipDayNameSelect = false;
	        			return;
	        		}
	        		periodic_monthly_weekday_radio_button_.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		// The arrow image opens the spinner's dropdown by clicking the spinner itself.
		View spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				periodic_monthly_weekday_spinner_.performClick();
			}
		});
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				periodic_monthly_weekday_name_spinner.performClick();
			}
		});
		
		// Monthly starts in day mode.
		periodic_monthly_day_radio_button.setChecked(true);
		periodic_monthly_weekday_radio_button.setChecked(false);
		
		FlowLayout months_flow_yearly_weekday_layout = (FlowLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
		months_flow_yearly_weekday_layout.setVerticalOffset(ViewUtils.dpToPx(10,activity));

		RadioButton periodic_yearly_monthday_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
		ViewUtils.applyFont(periodic_yearly_monthday_radio_button, activity);
		ViewUtils.applyTextSize(periodic_yearly_monthday_radio_button);
		periodic_yearly_monthday_radio_button.setTextColor(Color.BLACK);
		LinearLayout layout_yearly_monthday_month_day_edit = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
		layout_yearly_monthday_month_day_edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		layout_yearly_monthday_month_day_edit.setLayoutParams(new LinearLayout.LayoutParams(big_w, ViewGroup.LayoutParams.WRAP_CONTENT));
		EditText periodic_yearly_monthday_day_edit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
		ViewUtils.applyFont(periodic_yearly_monthday_day_edit, activity);
		ViewUtils.applyTextSize(periodic_yearly_monthday_day_edit);
		periodic_yearly_monthday_day_edit.setTextColor(Color.BLACK);
		periodic_yearly_monthday_day_edit.setText("1");
		periodic_yearly_monthday_day_edit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				periodic_yearly_monthday_radio_button.performClick();
			}
				
		});
		periodic_yearly_monthday_day_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, final boolean focused) 
			{
				if(view == null || !view.equals(periodic_yearly_monthday_day_edit) || !focused)
					return;
				periodic_yearly_monthday_radio_button.performClick();
			}
		});
		TextView periodic_yearly_monthday_caption_start = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
		ViewUtils.applyFont(periodic_yearly_monthday_caption_start, activity);
		ViewUtils.applyTextSize(periodic_yearly_monthday_caption_start);
		periodic_yearly_monthday_caption_start.setTextColor(Color.BLACK);
		TextView periodic_yearly_monthday_caption_middle = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
		ViewUtils.applyFont(periodic_yearly_monthday_caption_middle, activity);
		ViewUtils.applyTextSize(periodic_yearly_monthday_caption_middle);
		periodic_yearly_monthday_caption_middle.setTextColor(Color.BLACK);
		
		final RadioButton periodic_yearly_monthday_radio_button_ = periodic_yearly_monthday_radio_button;
		
		// The twelve month names. Spinner position 0 is январь, matching Calendar.MONTH.
		final ArrayList<String> monthNameList = new ArrayList<String>();
		for (int i = 0; i < monthNames.length; ++i)
			monthNameList.add(monthNames[i]);
		final StringListAdapter monthNameListAdapter = new StringListAdapter(activity, monthNameList);
		final Spinner yearlyMonthDaySpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
		yearlyMonthDaySpinner.setAdapter(monthNameListAdapter);
		yearlyMonthDaySpinner.setSelection(0);
		yearlyMonthDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		if(skipMonthNameSelect)
	        		{
	        			skipMonthNameSelect = false;
	        			return;
	        		}
	        		periodic_yearly_monthday_radio_button_.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				yearlyMonthDaySpinner.performClick();
			}
		});
		
		RadioButton periodic_yearly_weekday_index_radio_button = 
				(RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
		ViewUtils.applyFont(periodic_yearly_weekday_index_radio_button, activity);
		ViewUtils.applyTextSize(periodic_yearly_weekday_index_radio_button);
		periodic_yearly_weekday_index_radio_button.setTextColor(Color.BLACK);
		
		final Spinner yearlyWeekdayIndexSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
		// The yearly ordinal spinner shares the monthly adapter. Both show the same five items,
		// and neither changes the list.
		yearlyWeekdayIndexSpinner.setAdapter(periodic_monthly_weedays_ordinal_adapter);
		yearlyWeekdayIndexSpinner.setSelection(0);
		yearlyWeekdayIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		if(skipYearWeekdayIndexSelect)
	        		{
	        			skipYearWeekdayIndexSelect = false;
	        			return;
	        		}
	        		// A user choice here selects the yearly weekday mode.
	        		periodic_yearly_weekday_index_radio_button.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		
		final Spinner yearlyWeekdayNameSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
		// Shares the weekday-name adapter with the monthly spinner. Positions mean the same
		// weekday codes in both.
		yearlyWeekdayNameSpinner.setAdapter(periodic_monthly_weedays_name_adapter);
		yearlyWeekdayNameSpinner.setSelection(0);
		yearlyWeekdayNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		if(skipYearWeekdayNameSelect)
	        		{
	        			skipYearWeekdayNameSelect = false;
	        			return;
	        		}
	        		periodic_yearly_weekday_index_radio_button.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				yearlyWeekdayIndexSpinner.performClick();
			}
		});
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				yearlyWeekdayNameSpinner.performClick();
			}
		});
		
		TextView periodic_yearly_weekday_caption_start = 
				(TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
		ViewUtils.applyFont(periodic_yearly_weekday_caption_start, activity);
		ViewUtils.applyTextSize(periodic_yearly_weekday_caption_start);
		periodic_yearly_weekday_caption_start.setTextColor(Color.BLACK);
		
		final Spinner yearlyWeekdayMonthSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
		// Shares the month adapter with the yearly day-mode spinner.
		yearlyWeekdayMonthSpinner.setAdapter(monthNameListAdapter);
		yearlyWeekdayMonthSpinner.setSelection(0);
		yearlyWeekdayMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
	        	@Override
	        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
	        	{
	        		if(skipYearMonthSelect)
	        		{
	        			skipYearMonthSelect = false;
	        			return;
	        		}
	        		// A change of month here also selects weekday mode, because this spinner
	        		// belongs to that row.
	        		periodic_yearly_weekday_index_radio_button.performClick();
	        	}
	
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) 
	            {
	            }
	        });
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
		spinner_open_button.setOnClickListener(new View.OnClickListener()
		{
			@java.lang.Override
			public void onClick(final View view) 
			{
				yearlyWeekdayMonthSpinner.performClick();
			}
		});
		
		final RadioButton periodic_yearly_weekday_index_radio_button_ = periodic_yearly_weekday_index_radio_button;
		final RadioButton periodic_yearly_monthday_radio_button__ = periodic_yearly_monthday_radio_button;
		// Checks the clicked button and unchecks the other, the same pattern as the monthly pair.
		final View.OnClickListener on_yearly_radio_button_click = new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) 
			{
				if(view == null)
					return;
				boolean weekday_index_enabled = view.equals(periodic_yearly_weekday_index_radio_button_);
				periodic_yearly_weekday_index_radio_button_.setChecked(weekday_index_enabled);
				periodic_yearly_monthday_radio_button__.setChecked(!weekday_index_enabled);
			}
		}; 
		// Yearly starts in day-of-month mode. The restore code below may switch it to weekday
		// mode.
		periodic_yearly_weekday_index_radio_button.setChecked(false);
		periodic_yearly_monthday_radio_button.setChecked(true);
		periodic_yearly_weekday_index_radio_button.setOnClickListener(on_yearly_radio_button_click);
		periodic_yearly_monthday_radio_button.setOnClickListener(on_yearly_radio_button_click);
		
		// The widget draws a calendar into calendarLayout and calls the listener below when the
		// user changes the day.
		final CalendarWidget calendarWidget = new CalendarWidget();
		final LinearLayout calendarLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogCalendarLayout);
		calendarWidget.setup(activity, calendarLayout,
				new CalendarWidget.OnDateChangedListener() 
        		{
            		@Override
            		public void onDateChanged(int year, int monthOfYear, int dayOfMonth) 
            		{
        	            // A fresh calendar set to the reported day at local midnight.
        	            final Calendar calendar = Calendar.getInstance();
        	            calendar.set(Calendar.YEAR, year);
        	            calendar.set(Calendar.MONTH, monthOfYear);
        	            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        	            calendar.set(Calendar.HOUR_OF_DAY, 0);
		                calendar.set(Calendar.MINUTE, 0);
		                calendar.set(Calendar.SECOND, 0);
		                calendar.set(Calendar.MILLISECOND, 0);
		        		// Recorded here because computeReminderTimestamp prefers this value over
		        		// the widget's own selected date.
		        		selectedDateMillis = calendar.getTimeInMillis();
            		}
        		});
		
		layout.findViewById(R.id.markSetReminderDialogTimeEditLayout).setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		ViewUtils.applyFont(time_edit, activity);
		ViewUtils.applyTextSize(time_edit);

		Spinner spinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogRemindSpinner);
		spinner.setAdapter(relative_adapter);
		// Position 0 is the header, so opening the dialog commits nothing through this spinner.
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
        	@Override
        	public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) 
        	{
        		// The header at position 0 is ignored. This also covers the callback that follows
        		// setSelection(0). Any other pick commits straight away with result 0, without the
        		// OK button's future-time check.
        		final boolean is_selected = position > 0;
        		if(!is_selected)
        			return;
        		Calendar calendar = Calendar.getInstance();
        		calendar.setTimeInMillis(System.currentTimeMillis());
        		// Position 0 is the "Напомнить через..." header, so position N uses
        		// reminderOffsets[N - 1]. Example: "Через час" is position 4, giving (MINUTE, 60),
        		// so 14:20:45 becomes 15:20:00 once the seconds are zeroed. "Завтра" is position
        		// 7, giving (DAY_OF_YEAR, -1): one day is added, then the clock time is replaced
        		// by the default start time, for example 08:00.
        		Point p = position <= reminderOffsets.length ? reminderOffsets[position - 1] : null;
        		// A negative amount marks the day and month offsets. Math.abs below turns -2 into
        		// +2 days, and the start-time override is applied after the add.
        		boolean set_default_start = p != null && p.y < 0;
        		if(p != null)
        			calendar.add(p.x, Math.abs(p.y));
        		if(set_default_start)
        		{
	        		calendar.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
	        		calendar.set(Calendar.MINUTE, getDefaultStartMinute());
        		}
	            calendar.set(Calendar.SECOND, 0);
	            calendar.set(Calendar.MILLISECOND, 0);
		        // Epoch seconds held in an int, the same unit computeReminderTimestamp returns.
		        final int relative_seconds = (int)(calendar.getTimeInMillis() / 1000);
                // Result 0 with epoch seconds and null data, the same shape the OK handler sends
                // for a one-time reminder.
                if(callback != null)
                	callback.onResult(0, relative_seconds, null);
                BaseActivity.hideKeyboard(activity, time_edit);
    			// The dismiss listener is dropped first so closing the dialog here does not also
    			// report result 2.
    			if(dialog != null) dialog.setOnDismissListener(null);
    			BaseActivity.dismissDialog(dialog);
    			dialog = null;
        	}

            @Override
            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
		// spinner_open_button is reused as a plain view variable. Here it is the row holding the
		// relative spinner, hidden unless show_default_values is true.
		spinner_open_button = layout.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
		spinner_open_button.setVisibility(show_default_values ? View.VISIBLE : View.GONE);

		final CalendarWidget calendarWidgetFinal = calendarWidget;
		// button is reused for the OK, Delete, Cancel and Close buttons in turn.
		View button = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnOk);
		// Final aliases so the OK listener can reach these views. Each refers to the same view as
		// the variable it copies.
		final CheckBox periodic_weekly_monday_checkbox_ = periodic_weekly_monday_checkbox;
		final CheckBox periodic_weekly_tuesday_checkbox_ = periodic_weekly_tuesday_checkbox;
		final CheckBox periodic_weekly_wednesday_checkbox_ = periodic_weekly_wednesday_checkbox;
		final CheckBox periodic_weekly_thursday_checkbox_ = periodic_weekly_thursday_checkbox;
		final CheckBox periodic_weekly_friday_checkbox_ = periodic_weekly_friday_checkbox;
		final CheckBox periodic_weekly_saturday_checkbox_ = periodic_weekly_saturday_checkbox;
		final CheckBox periodic_weekly_sunday_checkbox_ = periodic_weekly_sunday_checkbox;
		final EditText periodic_weekly_edit_ = periodic_weekly_edit;
		final LinearLayout onetime_1 = onetime;
		final LinearLayout periodic_ = periodic;
		final Spinner periodic_spinner_ = periodic_spinner;
		final RadioButton periodic_monthly_day_radio_button__ = periodic_monthly_day_radio_button;
		final EditText periodic_monthly_day_edit_ = periodic_monthly_day_edit;
		final Spinner periodic_monthly_weekday_spinner__ = periodic_monthly_weekday_spinner;
		final Spinner periodic_monthly_weekday_name_spinner_ = periodic_monthly_weekday_name_spinner;
		final RadioButton periodic_yearly_monthday_radio_button___ = periodic_yearly_monthday_radio_button;
		final RadioButton periodic_daily_every_radio_button__ = periodic_daily_every_radio_button;
		final EditText periodic_daily_every_edit_ = periodic_daily_every_edit;
		final EditText periodic_yearly_monthday_day_edit_ = periodic_yearly_monthday_day_edit;
		final EditText periodic_monthly_month_edit_ = periodic_monthly_month_edit;
		final Spinner yearlyWeekdayIndexSpinner_ = yearlyWeekdayIndexSpinner;
		final Spinner yearlyWeekdayNameSpinner_ = yearlyWeekdayNameSpinner;
		final Spinner yearlyWeekdayMonthSpinner_ = yearlyWeekdayMonthSpinner;
		final Spinner yearlyMonthDaySpinner_ = yearlyMonthDaySpinner;
		final EditText time_edit_periodic_ = time_edit_periodic;
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// Collects the key/value pairs for ReminderFormatter.build. Which keys appear
				// depends on the period type and mode.
				HashMap<String,String> reminder_data_hash_map = new HashMap<String,String>();

				String reminder_data = null;
				// -1 is the periodic value of reminder_timestamp. Only the one-time path
				// overwrites it.
				int date_seconds = -1;
				boolean accept_without_periodic_update = true;
				// The periodic path is taken only when tabs are shown and the periodic pane is the
				// visible one. Otherwise the one-time date and time are used.
				if(show_tabs && periodic_.getVisibility() == View.VISIBLE)
				{
					accept_without_periodic_update = false;
					// The period type 0..3 from the spinner. The same number is passed to
					// ReminderFormatter.build below.
					int index = periodic_spinner_.getSelectedItemPosition();
					switch (index) // switch_period_type
					{
						case 0: // daily
						{
							// The "every N days" option needs N >= 1. Empty or non-numeric text
							// parses to -1 and is rejected. The other option stores the literal
							// "workday".
							if(periodic_daily_every_radio_button__.isChecked())
							{
								// -1 as the fallback makes empty or non-numeric text fail the "<=
								// 0" test.
								int days_number = parseIntOrDefault(periodic_daily_every_edit_, -1);
								if(days_number <= 0)
								{
									Toast.makeText(activity, "Значение дня повтора должно быть целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								reminder_data_hash_map.put("day", String.valueOf(days_number));
							}
							else
								reminder_data_hash_map.put("day", "workday");
						}
						break;
						case 1: // weekly
						{
							// The weeks interval follows the same rule as the days interval: a
							// whole number of at least 1.
							int weeks_number = parseIntOrDefault(periodic_weekly_edit_, -1);
							if(weeks_number <= 0)
							{
								Toast.makeText(activity, "Значение недели повтора должно быть целым положительным числом", Toast.LENGTH_LONG).show();
								return;
							}
							reminder_data_hash_map.put("week_index", String.valueOf(weeks_number));
							int checked_count = 0;
							// Day codes are joined with a trailing ";", for example Monday and
							// Friday give "m;f;". The restore code splits on ";" and looks up the
							// same codes.
							StringBuilder checked = new StringBuilder();
							if(periodic_weekly_monday_checkbox_.isChecked())
							{
								checked.append("m;");
								++checked_count;
							}
							if(periodic_weekly_tuesday_checkbox_.isChecked())
							{
								checked.append("tu;");
								++checked_count;
							}
							if(periodic_weekly_wednesday_checkbox_.isChecked())
							{
								checked.append("w;");
								++checked_count;
							}
							if(periodic_weekly_thursday_checkbox_.isChecked())
							{
								checked.append("th;");
								++checked_count;
							}
							if(periodic_weekly_friday_checkbox_.isChecked())
							{
								checked.append("f;");
								++checked_count;
							}
							if(periodic_weekly_saturday_checkbox_.isChecked())
							{
								checked.append("sa;");
								++checked_count;
							}
							if(periodic_weekly_sunday_checkbox_.isChecked())
							{
								checked.append("su;");
								++checked_count;
							}
							// With no day ticked the weekly schedule could never fire, so it is
							// refused here.
							if(checked_count == 0)
							{
								Toast.makeText(activity, "Выберите хотя бы один день недели", Toast.LENGTH_LONG).show();
								return;
							}
							// All seven days collapse to "all;". The restore code below checks for
							// exactly this string, so the two must stay in step.
							if(checked_count == 7)
							{
								checked.setLength(0);
								checked.append("all;");
							}
							reminder_data_hash_map.put("days", checked.toString());
						}
						break;
						case 2: // monthly
						{
							// Day mode stores the day of month (1..31) as month_day_index and the
							// month interval as month_index. Weekday mode stores month_index,
							// weekday_index (0..4) and a weekday code.
							if(periodic_monthly_day_radio_button__.isChecked())
							{
								// A day of 0, a negative day or a day above 31 is refused,
								// whatever month interval is chosen.
								int value = parseIntOrDefault(periodic_monthly_day_edit_, -1);
								if(value <= 0 || value > 31)
								{
									Toast.makeText(activity, "День месяца может быть от 1 до 31", Toast.LENGTH_LONG).show();
									return;
								}
								
								// In this mode month_index is the interval in months, read from
								// the month box, and it must be at least 1.
								int month = parseIntOrDefault(periodic_monthly_month_edit_, -1);
								if(month <= 0)
								{
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								reminder_data_hash_map.put("month_day_index", String.valueOf(value));
								reminder_data_hash_map.put("month_index", String.valueOf(month));
							}
							else
							{
								int month = parseIntOrDefault(periodic_monthly_weekday_month_edit_, -1);
								if(month <= 0)
								{
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								reminder_data_hash_map.put("month_index", String.valueOf(month));
								// The ordinal position 0..4 from monthDayOrdinals. Restore accepts
								// only this range.
								int weekday_index = periodic_monthly_weekday_spinner__.getSelectedItemPosition();
								reminder_data_hash_map.put("weekday_index", String.valueOf(weekday_index));
								// The weekdayNames position, turned into a code on the next line.
								int weekday_name = periodic_monthly_weekday_name_spinner_.getSelectedItemPosition();
								// Position-to-code order must match weekdayNames. The restore side
								// maps back through ReminderFormatter.weekdayIndex. Any position
								// past 9 yields "".
								reminder_data_hash_map.put("weekday", 
										weekday_name == 0 ? "everyday" :
										weekday_name == 1 ? "workday" :
										weekday_name == 2 ? "weekend" :
										weekday_name == 3 ? "m" :
										weekday_name == 4 ? "tu" :
										weekday_name == 5 ? "w" :
										weekday_name == 6 ? "th" :
										weekday_name == 7 ? "f" :
										weekday_name == 8 ? "sa" :
										weekday_name == 9 ? "su" : ""
									);
							}
						}
						break;
						case 3: // annually
						{	
							if(periodic_yearly_monthday_radio_button___.isChecked())
							{
								int day_index = parseIntOrDefault(periodic_yearly_monthday_day_edit_, -1);
								if(day_index <= 0)
								{
									Toast.makeText(activity, "Дата должна быть положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								
								// The spinner position is a 0-based month (0 = январь) and is
								// stored as month_index. The monthly branch stores month_index as
								// a repeat count of at least 1.
								int yearly_month_index = yearlyMonthDaySpinner_.getSelectedItemPosition();
								int max_day_index = 
									ReminderFormatter.daysInMonth[yearly_month_index]; // slip mended: was "feb ? 29 : 30", which rejected the 31st of 31-day months
								// A day above that month's entry in ReminderFormatter.daysInMonth
								// is refused, and the toast shows the limit.
								if(day_index > max_day_index)
								{
									Toast.makeText(activity, String.format("В выбранном месяце не бывает больше %d дней", max_day_index), Toast.LENGTH_LONG).show();
									return;
								}
								
								reminder_data_hash_map.put("month_day", String.valueOf(day_index));
								reminder_data_hash_map.put("month_index", String.valueOf(yearly_month_index));
							}
							else
							{
								// Weekday mode has no number box, so nothing here can fail. All
								// three values are spinner positions.
								int yearly_month_index = yearlyWeekdayMonthSpinner_.getSelectedItemPosition();
								reminder_data_hash_map.put("month_index", String.valueOf(yearly_month_index));
								int weekday_index = yearlyWeekdayIndexSpinner_.getSelectedItemPosition();
								reminder_data_hash_map.put("weekday_index", String.valueOf(weekday_index));
								int weekday_name = yearlyWeekdayNameSpinner_.getSelectedItemPosition();
								reminder_data_hash_map.put("weekday", 
										weekday_name == 0 ? "everyday" :
										weekday_name == 1 ? "workday" :
										weekday_name == 2 ? "weekend" :
										weekday_name == 3 ? "m" :
										weekday_name == 4 ? "tu" :
										weekday_name == 5 ? "w" :
										weekday_name == 6 ? "th" :
										weekday_name == 7 ? "f" :
										weekday_name == 8 ? "sa" :
										weekday_name == 9 ? "su" : ""
									);
							}
						}
						break;
					}
				}
				else
					accept_without_periodic_update = true;
				
				// One-time path. The calendar day at local midnight plus the HH:MM from time_edit
				// must be strictly later than now.
				if(accept_without_periodic_update)
				{
					// Reads the tapped calendar day if there is one, otherwise the widget's date,
					// plus the one-time HH:MM text.
					date_seconds = computeReminderTimestamp(calendarWidgetFinal, time_edit);
					int current_time = (int)(System.currentTimeMillis() / 1000);
					// Equal counts as past, so a reminder for the current second is refused, as is
					// the 0 that comes back when a view is missing.
					if(current_time >= date_seconds)
					{
						Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
						return;
					}
				}
				else
				{
					// Periodic path. date_seconds stays -1 and the schedule is passed only through
					// reminder_data.
					reminder_data = null;
					if(show_tabs)
					{
						String text = "";
						try
						{
							text = time_edit_periodic_.getText().toString();
						}
						catch(Exception err)
						{
						}
						// Unlike the one-time field, the periodic time must parse fully. Empty
						// text or "24:00" stops with a toast.
						Point time = parseTimePoint(text);
						if(time.x < 0)
						{
							Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
							return;
						}
						if(time.y < 0)
						{
							Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
							return;
						}
						// This is an offset in milliseconds from midnight, despite the name. For
						// 09:30 it is (9 * 60 + 30) * 60 * 1000 = 34,200,000.
						long time_seconds = (time.x * 60 + time.y) * 60 * 1000L;
						// dateBegin is a local midnight, so this gives the first possible firing
						// moment, which must lie in the future.
						long begin_date = dateBegin + time_seconds;
						// A begin date restored from old data can lie in the past. Saving is then
						// refused until a later begin date is picked.
						if(begin_date <= System.currentTimeMillis())
						{
							Toast.makeText(activity, "Момент начала периодических напоминаний должен быть в будущем", Toast.LENGTH_LONG).show();
							return;
						}
						// dateEnd is used only while the end checkbox is checked and dateEnd is
						// non-zero. 0 means no end.
						long end_date = periodic_dates_end_cb_.isChecked() && dateEnd > 0 ? dateEnd + time_seconds : 0;
						if(end_date > 0)
						{
							// Both moments use the same time of day, so this compares the two
							// days. An end on the begin day itself is allowed.
							if(end_date < begin_date)
							{
								Toast.makeText(activity, 
									"Момент окончания периодических напоминаний не может быть раньше момента их начала", Toast.LENGTH_LONG).show();
								return;
							}
							
							// This also applies to an end date that was restored from stored data.
							if(end_date <= System.currentTimeMillis())
							{
								Toast.makeText(activity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", Toast.LENGTH_LONG).show();
								return;
							}
						}
						// The midnight is stored, not begin_date. hours_start and minutes_start
						// carry the time of day separately.
						reminder_data_hash_map.put("date_begin", String.valueOf(dateBegin));
						if(end_date > 0)
							reminder_data_hash_map.put("date_end", String.valueOf(dateEnd));
						reminder_data_hash_map.put("hours_start", String.valueOf(time.x));
						reminder_data_hash_map.put("minutes_start", String.valueOf(time.y));
						// The spinner position (0 daily, 1 weekly, 2 monthly, 3 annually) is
						// passed as the type. A null result rejects the input.
						reminder_data = ReminderFormatter.build(periodic_spinner_.getSelectedItemPosition(), reminder_data_hash_map);
						if(reminder_data == null)
						{
							Toast.makeText(activity, "Ошибка во входных данных", Toast.LENGTH_LONG).show();
							return;
						}
						if(end_date > 0)
						{
							// The first actual occurrence can fall after dateBegin, for example on
							// the next ticked weekday. It must still not be later than the end
							// moment.
							long begin_date_computed = ReminderFormatter.getFirstTime(reminder_data, dateBegin);
							// Example: begin on a Wednesday with only Friday ticked, and end on
							// Thursday. The first occurrence is after the end, so the save is
							// refused.
							if(begin_date_computed > end_date)
							{
								Toast.makeText(activity, 
										"Момент завершения периодических напоминаний не может быть раньше первого напоминания", Toast.LENGTH_LONG).show();
								return;
							}
						}
					}
					else
						reminder_data = null;
				}
                // Result 0. On the periodic path date_seconds is still -1 and reminder_data holds
                // the schedule.
                if(callback != null)
                	callback.onResult(0, date_seconds, reminder_data);
                BaseActivity.hideKeyboard(activity, time_edit);
                BaseActivity.hideKeyboard(activity, time_edit_periodic_);
    			if(dialog != null) dialog.setOnDismissListener(null);
    			BaseActivity.dismissDialog(dialog);
    			dialog = null;
			}
		});
		
		button = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnDelete);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				// Delete reports result 1 with no time and no data. Removing the stored reminder
				// is left to the callback.
				if(callback != null)
					callback.onResult(1, 0, null);
                BaseActivity.hideKeyboard(activity, time_edit);
                BaseActivity.hideKeyboard(activity, time_edit_periodic_);
    			if(dialog != null) dialog.setOnDismissListener(null);
    			BaseActivity.dismissDialog(dialog);
    			dialog = null;
			}
		});
		
		// Keeps the Delete button so its visibility can be set near the end, once show_delete is
		// known.
		final View button_ = button;
		
		button = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnCancel);
		// Shared by the Cancel button and the caption's close button. Both report result 2 and
		// detach the dismiss listener first.
		View.OnClickListener on_cancel_click = new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view) 
			{
				if(callback != null)
					callback.onResult(2, 0, null);
                BaseActivity.hideKeyboard(activity, time_edit);
    			if(dialog != null) dialog.setOnDismissListener(null);
    			BaseActivity.dismissDialog(dialog);
    			dialog = null;
			}
		};
		button.setOnClickListener(on_cancel_click);
		button = (ImageButton)layout.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
		button.setOnClickListener(on_cancel_click);
		
		// This runs before the TextWatcher is attached, so the initial "HH:MM" text is not
		// validated. The watcher's lastText starts as "", not as this value.
		applyTimeFromSeconds(calendarWidget, time_edit, date_seconds);
		
		// rejects edits that do not keep the text in the HH:MM form
		time_edit.addTextChangedListener(new TextWatcher() 
			{
			    // Set around the programmatic setText in afterTextChanged. The nested callbacks
			    // that setText triggers then skip both recording and validation.
			    private boolean selfChanging = false;
			    // The text as it was before the latest edit, restored when that edit is rejected.
			    private String lastText = "";
			    private String currentText = "";
			    // -1 means nothing has been recorded yet, and the restore step then skips
			    // setSelection.
			    private int selectionStart = -1;
			    private int selectionEnd = -1;
			    
			    @Override
			    public void afterTextChanged(Editable editable) 
			    {
			        // Reached by the nested afterTextChanged that setText(lastText) triggers. It
			        // resets the flag, and the outer call sets it false again after restoring the
			        // selection.
			        if (selfChanging) 
			        {
			            selfChanging = false;
			            return; 
			        }
			        
			    	// Accepted text: at most 5 characters, a colon at index 1 or 2, at most 2
			    	// characters after it, hours 0..24, minutes 0..59. Empty minutes are allowed
			    	// so typing can pass through "12:". Text without a colon is rejected, so
			    	// deleting the colon from "12:30" restores "12:30".
			    	final int length = currentText.length();
			    	boolean not_correct = false;
			    	String hours_s = "";
			    	String minutes_s = "";
			    	int i = -1;
			    	if(!not_correct)
			    	{
				        if(length > 5)
				        	not_correct = true;
				        // Example: "1230" has no colon (i = -1) and is refused. "12:3" has i = 2
				        // and length - i = 2, so it is accepted. "123:0" has i = 3 and "1:234" has
				        // length - i = 4, so both are refused.
				        i = currentText.indexOf(":");
				        if(!not_correct)
					        if(i <= 0)
					        	not_correct = true;
				        if(!not_correct)
					        if(i > 2 || (length - i) > 3)
					        	not_correct = true;
				        if(!not_correct)
		        		{
			        		hours_s = currentText.substring(0,i);
			        		minutes_s = currentText.substring(i + 1,length);
				        	// Hours up to 24 pass here, so "24:00" can stay in the field.
				        	// timeStringToSeconds then turns it into 86,400 seconds, the following
				        	// midnight.
				        	if(hours_s.length() != 0)
				        	{
				        		int value = StringUtils.parseInt(hours_s,-1);
			        			not_correct = value < 0 || value > 24;
				        	}
		        		}
			    	}
		    		// Minutes are checked only when present, so "12:" is accepted while the user
		    		// is still typing.
		    		if(!not_correct && minutes_s.length() != 0)
			        {
			    		int value = StringUtils.parseInt(minutes_s,-1);
		    			not_correct = value < 0 || value > 59;
			        }
	        		// Restores the text and selection saved before the rejected edit.
	        		if(not_correct)
	        		{
	        			selfChanging = true;
			            // Setting lastText fires the watcher again. The selfChanging flag makes
			            // that nested pass return without validating or recording.
			            time_edit.setText(lastText);
			            // The selection is reapplied only when both ends fit inside the restored
			            // text. Otherwise the cursor stays where setText left it.
			            final int last_len = lastText != null ? lastText.length() : -1;
			            if(selectionStart >= 0 && selectionStart <= last_len && 
			            		selectionEnd >= 0 && selectionEnd <= last_len)
			            	time_edit.setSelection(selectionStart, selectionEnd);
			            selfChanging = false;
	        		}
			    }

			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			    {
			        if(!selfChanging)
			        {
			            // Records the text and the range about to be replaced, before the edit
			            // lands, so a rejected edit can be undone.
			            lastText = s.toString();
			            selectionStart = start;
			            selectionEnd = start + count;
			            // For a deletion not at position 0, the saved selection start moves one
			            // character right.
			            if(after == 0 && start != 0)
			            	selectionStart++;
			        }
			    }

			    @Override
			    public void onTextChanged(CharSequence s, int start,int before, int count) 
			    {
			        // Validation in afterTextChanged reads this copy, not the Editable it
			        // receives.
			        currentText = s.toString();
			    }
			});
		
		HashMap<String,String> parameters = null;
		if(show_tabs)
		{
			int day_of_week = calendar.get(Calendar.DAY_OF_WEEK); // 1..7 (sunday...saturday)
			// Maps Calendar's weekday to a weekdayNames position: Monday 3 through Sunday 9. A
			// Wednesday gives 5.
			switch(day_of_week)
			{
				case Calendar.MONDAY: day_of_week = 3; break;
				case Calendar.TUESDAY: day_of_week = 4; break;
				case Calendar.WEDNESDAY: day_of_week = 5; break;
				case Calendar.THURSDAY: day_of_week = 6; break;
				case Calendar.FRIDAY: day_of_week = 7; break;
				case Calendar.SATURDAY: day_of_week = 8; break;
				case Calendar.SUNDAY: day_of_week = 9; break;
			}
			// DAY_OF_WEEK_IN_MONTH is 1..5. Minus one gives the ordinal spinner position, so a
			// fifth occurrence lands on "последн." at position 4.
			int week = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			int month_day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			// The yearly controls start from today's day and month. The periodic time starts from
			// the preference default.
			periodic_yearly_monthday_radio_button_.setChecked(true);
			periodic_yearly_weekday_index_radio_button_.setChecked(false);
			// The yearly day box starts on today's day of the month, and both month spinners start
			// on today's month.
			periodic_yearly_monthday_day_edit.setText(String.valueOf(month_day));
			yearlyMonthDaySpinner_.setSelection(month);
			yearlyWeekdayIndexSpinner_.setSelection(week - 1);
			yearlyWeekdayNameSpinner_.setSelection(day_of_week);
			yearlyWeekdayMonthSpinner_.setSelection(month);
			// The periodic time starts at the preference default, "08:00" when nothing is stored.
			time_edit_periodic_.setText(String.format("%02d:%02d", getDefaultStartHour(), getDefaultStartMinute()));

			// dateEnd stays 0, meaning no end, even though the end field shows the begin date's
			// text below. It changes only when an end date is picked.
			dateBegin = date_millis_begin;
			dateEnd = date_millis_end;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE dd.MM.yyyy");
			String begin_date_text = simpleDateFormat.format(date_millis_begin);
			datesStartValue.setText(begin_date_text);
			// Both labels show the begin day. The end label stays greyed until the end checkbox is
			// ticked.
			datesEndValue.setText(begin_date_text);
			
			// Restoring runs only when tabs are shown. Each type is applied only if its fields
			// pass the same checks the OK button enforces. Otherwise the do/while(false) block
			// breaks out and the defaults set above remain.
			parameters = ReminderFormatter.parse(reminder_data);
			if(parameters != null && parameters.size() > 0)
			{
				String value;
				int t;
				// type is the period type 0..3, as written by ReminderFormatter.build. Anything
				// isValidType rejects skips the type switch, but the time and dates are still
				// restored.
				t = StringUtils.parseInt(parameters.get("type"), -1);
				if(ReminderFormatter.isValidType(t) == true)
				{
					switch (t) // switch_period_type
					{
						case 0: // daily
						{
							value = parameters.get("day");
							if(value != null)
							{
								// "workday" selects the workday mode. Any other value must be a
								// positive day count, or the daily defaults stay.
								if(value.equals("workday"))
								{
									periodic_spinner.setSelection(0);
									periodic_daily_workday_radio_button.setChecked(true);
									periodic_daily_every_radio_button.setChecked(false);
								}
								else
								if(StringUtils.parseInt(value, -1) > 0)
								{
									periodic_spinner.setSelection(0);
									periodic_daily_workday_radio_button.setChecked(false);
									periodic_daily_every_radio_button.setChecked(true);
									periodic_daily_every_edit.setText(value);
								}
							}
						}
						break;
						case 1: // weekly
						{
							String week_index_s = parameters.get("week_index");
							do
							{
								if(week_index_s == null)
									break;
								int week_index = StringUtils.parseInt(week_index_s, -1);
								if(week_index <= 0)
									break;
								String days = parameters.get("days");
								if(days == null)
									break;
								boolean m = false;
								boolean tu = false;
								boolean w = false;
								boolean th = false;
								boolean f = false;
								boolean sa = false;
								boolean su = false;
								// Parses the format written by the OK handler. If no known code is
								// found, the block breaks out and the weekly defaults are kept.
								if(days.equals("all;") == true)
								{
									m = tu = w = th = f = sa = su = true;
								}
								else
								{
									// split drops the trailing empty piece, so "m;f;" gives ["m",
									// "f"], and only those two boxes are ticked.
									String[] items = days.split(";");
									if(items != null && items.length > 0)
									{
										List<String> items_list = new ArrayList<String>(Arrays.asList(items));
										m = items_list.contains("m");
										tu = items_list.contains("tu");
										w = items_list.contains("w");
										th = items_list.contains("th");
										f = items_list.contains("f");
										sa = items_list.contains("sa");
										su = items_list.contains("su");
									}
								}
								int checked = 0;
								checked += m ? 1 : 0;
								checked += tu ? 1 : 0;
								checked += w ? 1 : 0;
								checked += th ? 1 : 0;
								checked += f ? 1 : 0;
								checked += sa ? 1 : 0;
								checked += su ? 1 : 0;
								if(checked == 0)
									break;
								
								// The weekly pane is selected only after every check has passed,
								// so partial data never shows as weekly.
								periodic_spinner.setSelection(1);
								
								periodic_weekly_edit.setText(week_index_s);
								periodic_weekly_monday_checkbox.setChecked(m);
								periodic_weekly_tuesday_checkbox.setChecked(tu);
								periodic_weekly_wednesday_checkbox.setChecked(w);
								periodic_weekly_thursday_checkbox.setChecked(th);
								periodic_weekly_friday_checkbox.setChecked(f);
								periodic_weekly_saturday_checkbox.setChecked(sa);
								periodic_weekly_sunday_checkbox.setChecked(su);
							}while(false);
						}
						break;
						case 2: // monthly
						{
							do
							{
								// The month interval must be at least 1 in both modes, matching
								// the OK handler.
								int months_number = StringUtils.parseInt(parameters.get("month_index"), -1);
								if(months_number <= 0)
									break;
								int day = StringUtils.parseInt(parameters.get("month_day_index"), -1);
								// A valid month_day_index selects day mode. Otherwise weekday mode
								// is tried, and it needs weekday_index in 0..4 and a known weekday
								// code.
								if(day > 0 && day <= 31)
								{
									periodic_monthly_day_radio_button.setChecked(true);
									periodic_monthly_weekday_radio_button.setChecked(false);
									periodic_monthly_day_edit.setText(String.valueOf(day));
									periodic_monthly_month_edit.setText(String.valueOf(months_number));
								}
								else
								{
									int weekday_index = StringUtils.parseInt(parameters.get("weekday_index"), -1);
									if(weekday_index < 0 || weekday_index > 4)
										break;
									
									// weekdayIndex maps a code back to a weekdayNames position. A
									// negative result means an unknown code, and the defaults
									// stay.
									int lowerWeekdayIndex = ReminderFormatter.weekdayIndex(parameters.get("weekday"));
									if(lowerWeekdayIndex < 0)
										break;
									
									periodic_monthly_day_radio_button.setChecked(false);
									periodic_monthly_weekday_radio_button.setChecked(true);
									periodic_monthly_weekday_month_edit.setText(String.valueOf(months_number));
									periodic_monthly_weekday_spinner_.setSelection(weekday_index);
									periodic_monthly_weekday_name_spinner_.setSelection(lowerWeekdayIndex);
								}
							}while(false);
						}
						break;
						case 3: // annually
						{
							do
							{
								int month_index = StringUtils.parseInt(parameters.get("month_index"), -1);
								// month_index is 0-based here (0..11) and is checked against
								// ReminderFormatter.daysInMonth before the day is shown.
								if(month_index < 0 || month_index > 11)
									break;
								
								int day = StringUtils.parseInt(parameters.get("month_day"), -1);
								// A day in 1..31 commits to day mode. If it is too large for the
								// month, nothing changes and weekday mode is not tried.
								if(day >= 1 && day <= 31)
								{
									if(day <= ReminderFormatter.daysInMonth[month_index])
									{
										periodic_yearly_monthday_radio_button_.setChecked(true);
										periodic_yearly_weekday_index_radio_button_.setChecked(false);
										periodic_yearly_monthday_day_edit.setText(String.valueOf(day));
										yearlyMonthDaySpinner_.setSelection(month_index);
									}
								}
								else
								{
									// Reached when month_day is missing or out of range. This is
									// how data saved in weekday mode comes back.
									int weekday_index = StringUtils.parseInt(parameters.get("weekday_index"), -1);
									if(weekday_index < 0 || weekday_index > 4)
										break;
									
									int lowerWeekdayIndex = ReminderFormatter.weekdayIndex(parameters.get("weekday"));
									if(lowerWeekdayIndex < 0)
										break;
									
									periodic_yearly_monthday_radio_button_.setChecked(false);
									periodic_yearly_weekday_index_radio_button_.setChecked(true);
									yearlyWeekdayIndexSpinner_.setSelection(weekday_index);
									yearlyWeekdayNameSpinner_.setSelection(lowerWeekdayIndex);
									yearlyWeekdayMonthSpinner_.setSelection(month_index);
								}
							}while(false);
						}
						break;
					}
				}
				// Stored start hours outside 0..23 and minutes outside 0..59 fall back to the
				// preference defaults.
				int hours_start = StringUtils.parseInt(parameters.get("hours_start"), -1);
				// A stored start time replaces the default set earlier, and each part falls back
				// to the preference on its own.
				hours_start = hours_start >= 0 && hours_start < 24 ? hours_start : getDefaultStartHour();
				int minutes_start = StringUtils.parseInt(parameters.get("minutes_start"), -1);
				minutes_start = minutes_start >= 0 && minutes_start < 60 ? minutes_start : getDefaultStartMinute();
				time_edit_periodic_.setText(String.format("%02d:%02d", hours_start, minutes_start));
				
				// These are local-midnight milliseconds as written by the OK handler. A value <=
				// 0, including the 0 fallback, keeps the defaults.
				long begin_date = StringUtils.parseLong(parameters.get("date_begin"), 0);
				if(begin_date > 0)
				{
					// A restored begin date can be in the past. The OK handler then refuses to
					// save until a later begin date is chosen.
					dateBegin = begin_date;
					datesStartValue.setText(simpleDateFormat.format(begin_date));
				}
				long end_date = StringUtils.parseLong(parameters.get("date_end"), 0);
				if(end_date > 0)
				{
					dateEnd = end_date;
					datesEndValue.setText(simpleDateFormat.format(end_date));
				}
				
				// The end checkbox mirrors whether a stored end date exists.
				boolean enabled = end_date > 0;
				// Only the checkbox state changes here. The end controls' enabled state is left as
				// set earlier and changes on the next click of the checkbox.
				periodic_dates_end_cb.setChecked(enabled);
			}
		}
		// Delete is offered for an existing one-time reminder (date_seconds > 0) or stored
		// periodic data. With only periodic data, the dialog opens on the periodic tab.
		boolean show_delete = date_seconds > 0 || ReminderFormatter.hasData(parameters);
		// With only periodic data, date_seconds is <= 0 and hasData decides. With neither, Delete
		// is hidden because there is nothing to delete.
		button_.setVisibility(show_delete ? View.VISIBLE : View.GONE);
		View delete_dummy_layout = layout.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
		// Null-checked, so a layout without this spacer still works. The spacer is shown and
		// hidden along with Delete.
		if(delete_dummy_layout != null)
			delete_dummy_layout.setVisibility(show_delete ? View.VISIBLE : View.GONE);
		if(show_delete && date_seconds <= 0)
		{
			onetime_tab.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
			periodic_tab.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
			onetime_1.setVisibility(View.GONE);
			periodic_.setVisibility(View.VISIBLE);
		}
		final EditText time_edit_ = time_edit;
		// Reports result 2 when the dialog closes other than by its own buttons or a choice
		// (back, a new dialog); those drop this listener before they close it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
                if(callback != null)
                	callback.onResult(2, 0, null);
                // Reached by back presses, outside taps and a newer call to showReminderDialog.
                // Every button path removes this listener before it dismisses.
                BaseActivity.hideKeyboard(activity, time_edit_);
			}
		});
		// With a transparent window background, only the nine-patch pieces of the layout draw the
		// frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// show() comes last, after all restore and visibility changes, so the first frame already
		// reflects them.
		dialog.show();
	}

	/**
	 * Shows the relative-time choices and the caption image with the default caption.
	 */
	public static void showReminderDialogSimple(final BaseActivity activity, final int date_seconds, final String reminder_data,
			final boolean show_tabs, final ReminderCallback callback)
	{
		// The callback moves ahead of the display flags in the full method's parameter order. Here
		// it passes true for the relative spinner, null for the caption and true for the caption
		// image.
		showReminderDialog(activity, date_seconds, reminder_data, callback, true, null, true, show_tabs);
	}

	/**
	 * 0 means "use the calendar widget's date". Otherwise it holds the local midnight chosen
	 * through the widget listener.
	 */
	private static long selectedDateMillis = 0;

	/**
	 * Local midnight of the last periodic day. 0 means no end.
	 */
	private static long dateEnd = 0;
	
	private static int state;
	
	/**
	 * Each flag swallows one onItemSelected call and is re-armed at the start of
	 * showReminderDialog.
	 */
	static boolean skipDayNameSelect = true;
	static boolean skipWeekdayIndexSelect = true;
	static boolean skipMonthNameSelect = true;
	static boolean skipYearWeekdayIndexSelect = true;
	static boolean skipYearWeekdayNameSelect = true;
	static boolean skipYearMonthSelect = true;
}
