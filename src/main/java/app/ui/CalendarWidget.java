package app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * A month calendar placed into a container of a dialog. It keeps the picked day and tells a
 * listener about each new pick.
 */
public class CalendarWidget {

	/** Told the day picked; the month counts from 0, as in Calendar. */
	public interface OnDateChangedListener {
		void onDateChanged(int year, int monthOfYear, int dayOfMonth);
	}

	private CalendarView calendarView = null;

	/** The picked day, in milliseconds; today until something else is picked or set. */
	private long selectedDate = System.currentTimeMillis();

	/** Puts the calendar into the container, replacing what was there. */
	public void setup(Context context, LinearLayout container, final OnDateChangedListener listener) {
		calendarView = new CalendarView(context);
		calendarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		calendarView.setDate(selectedDate, false, true);
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(selectedDate);
				c.set(year, month, dayOfMonth);
				selectedDate = c.getTimeInMillis();
				if (listener != null) {
					listener.onDateChanged(year, month, dayOfMonth);
				}
			}
		});
		if (container != null) {
			container.removeAllViews();
			container.addView(calendarView);
		}
	}

	/** The picked day, in milliseconds. */
	public long getSelectedDate() {
		return selectedDate;
	}

	/** Shows and keeps the day of the given time, in milliseconds. */
	public void setSelectedDate(long millis) {
		selectedDate = millis;
		if (calendarView != null) {
			calendarView.setDate(millis, false, true);
		}
	}
}
