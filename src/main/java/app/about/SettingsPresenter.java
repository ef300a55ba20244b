package app.about;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import account.AccountUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import apps.ApplicationData;
import contacts.Element;
import logging.CurrentUser;
import logging.ElementSync;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.BlacklistActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.RegisterUserActivity;

/**
 * The settings screen: the tab the app starts on, the home page (off, or one of the user's
 * services), the silent hours, the start of the working day, whether an error dialog offers to
 * send a report, and the rows that open the account, the black list, the technical info and the
 * about screen. The settings are kept in the "app_settings" preferences; the static getters give
 * them to the rest of the app. Opening the profile, the technical info and the about screen is
 * left to the screen through the listeners.
 */
public class SettingsPresenter {

	/** Preferences file of the settings. */
	public static final String PREFS = "app_settings";

	/** Request code of the account screen. */
	public static final int REQUEST_ACCOUNT = 301;

	/** The about row was pressed. */
	public interface OnAboutClickListener {
		void onClick();
	}

	/** The technical info row was pressed. */
	public interface OnTechInfoClickListener {
		void onClick();
	}

	/** The profile link was pressed. */
	public interface OnStartPageClickListener {
		void onClick();
	}

	/** Captions of the start tabs, in the order of ContactsMainMenuActivity.TAB_NAMES. */
	private static final String[] START_TAB_CAPTIONS = { "Контакты", "Каналы", "Пометки", "Сервисы", "Домашняя страница" };

	private final BaseActivity activity;
	private final OnAboutClickListener aboutListener;
	private final OnTechInfoClickListener techInfoListener;
	private final OnStartPageClickListener startPageListener;

	private Spinner startPageSpinner;
	private CheckBox homePageCheckBox;
	private Spinner homePageSpinner;
	private LinearLayout homePageSpinnerLayout;
	private CheckBox silentModeCheckBox;
	private TextView silentModeStart;
	private TextView silentModeEnd;
	private Spinner startTimeSpinner;
	private CheckBox showReportDialogCheckBox;
	private TextView accountText;

	/** The services offered as the home page, "type:id" each; the first, "", is none. */
	private final ArrayList<String> homePageKeys = new ArrayList<String>();
	private final ArrayList<String> homePageCaptions = new ArrayList<String>();
	private ArrayAdapter<String> homePageAdapter;

	/** True while the views are being filled, so that their listeners save nothing. */
	private boolean filling = false;

	public SettingsPresenter(BaseActivity activity, OnAboutClickListener aboutListener, OnTechInfoClickListener techInfoListener,
			OnStartPageClickListener startPageListener) {
		this.activity = activity;
		this.aboutListener = aboutListener;
		this.techInfoListener = techInfoListener;
		this.startPageListener = startPageListener;
	}

	// ---------------------------------------------------------------- the settings

	private static SharedPreferences prefs() {
		return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The tab the app starts on, one of ContactsMainMenuActivity.TAB_NAMES: the user's own choice,
	 * else the one the portal's start page gives.
	 */
	public static String getStartTab() {
		return prefs().getString("start_tab", LinksController.getStartPage().optString("start_tab", ContactsMainMenuActivity.TAB_NAMES[0]));
	}

	/** The service (its element key "type:id") the home page opens, "" when it is off. */
	public static String getHomePageApplication() {
		return prefs().getBoolean("home_page", false) ? prefs().getString("home_page_app", "") : "";
	}

	/** True when the silent hours are on and the time of day (minutes from midnight) falls in them. */
	public static boolean isSilent(int minuteOfDay) {
		if (!prefs().getBoolean("silent_mode", false)) {
			return false;
		}
		int start = prefs().getInt("silent_start", 22 * 60);
		int end = prefs().getInt("silent_end", 8 * 60);
		return start <= end ? minuteOfDay >= start && minuteOfDay < end : minuteOfDay >= start || minuteOfDay < end;
	}

	/** True now in the silent hours. */
	public static boolean isSilentNow() {
		Calendar now = Calendar.getInstance();
		return isSilent(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
	}

	/** The hour the working day starts. */
	public static int getWorkDayStart() {
		return prefs().getInt("work_day_start", 9);
	}

	/** True when an error dialog offers to send a report. */
	public static boolean isReportDialogEnabled() {
		return prefs().getBoolean("show_report_dialog", true);
	}

	// ---------------------------------------------------------------- the screen

	/** Takes the screen's views, fills them from the settings and sets their listeners. */
	public void bindViews(LinearLayout totalLayout, TextView myInformationCaption, TextView profileLinkCaption,
			Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout, CheckBox homePageCheckBox,
			TextView homePageCaption, CheckBox silentModeCheckBox, TextView silentModeCaption, TextView silentModeTextAbout,
			TextView silentModeTextBefore, TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
			TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg, LinearLayout accountLayout,
			LinearLayout techLayout, ImageView accountImg, ImageView techImg, ImageView aboutImg, TextView accountText,
			TextView techText, TextView aboutText, ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout,
			CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView scrollView, Spinner homePageSpinner,
			ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout, LinearLayout blackListLayout,
			ImageView blackListImg, TextView blackListText) {
		this.startPageSpinner = startPageSpinner;
		this.homePageCheckBox = homePageCheckBox;
		this.homePageSpinner = homePageSpinner;
		this.homePageSpinnerLayout = homePageSpinnerLayout;
		this.silentModeCheckBox = silentModeCheckBox;
		this.silentModeStart = silentModeStart;
		this.silentModeEnd = silentModeEnd;
		this.startTimeSpinner = startTimeSpinner;
		this.showReportDialogCheckBox = showReportDialogCheckBox;
		this.accountText = accountText;

		for (TextView tv : new TextView[] { myInformationCaption, profileLinkCaption, startPageCaption, homePageCaption, silentModeCaption,
				silentModeTextAbout, silentModeTextBefore, silentModeStart, silentModeTextBetween, silentModeEnd, startTimeText,
				accountText, techText, aboutText, showReportDialogText, blackListText }) {
			ViewUtils.applyFont(tv, activity);
		}
		myInformationCaption.setText("Мои данные");
		profileLinkCaption.setText("Настройки профиля");
		profileLinkCaption.setTextColor(0xFF002880);
		profileLinkCaption.setVisibility(CurrentUser.getId() > 0 ? View.VISIBLE : View.GONE);
		profileLinkCaption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (startPageListener != null) {
					startPageListener.onClick();
				}
			}
		});

		accountImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_main_menu_item_account"));
		techImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_main_menu_item_tech"));
		aboutImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_main_menu_item_about"));
		blackListImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_main_menu_item_blacklist"));
		techText.setText("Техническая информация");
		aboutText.setText("О приложении");
		blackListText.setText("Черный список");

		View.OnClickListener rows = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRowClick(v);
			}
		};
		for (View v : new View[] { accountLayout, accountImg, accountText }) {
			v.setTag("account");
			v.setOnClickListener(rows);
		}
		for (View v : new View[] { techLayout, techImg, techText }) {
			v.setTag("tech");
			v.setOnClickListener(rows);
		}
		for (View v : new View[] { aboutImg, aboutText }) {
			v.setTag("about");
			v.setOnClickListener(rows);
		}
		for (View v : new View[] { blackListLayout, blackListImg, blackListText }) {
			v.setTag("blacklist");
			v.setOnClickListener(rows);
		}

		setupSpinner(startPageSpinner, startPageSpinnerImg, START_TAB_CAPTIONS);
		homePageAdapter = setupSpinner(homePageSpinner, homePageSpinnerImg, new String[0]);
		String[] hours = new String[24];
		for (int h = 0; h < 24; h++) {
			hours[h] = String.format(Locale.ROOT, "%d:00", h);
		}
		setupSpinner(startTimeSpinner, startTimeSpinnerImg, hours);

		AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				save();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		startPageSpinner.setOnItemSelectedListener(selected);
		homePageSpinner.setOnItemSelectedListener(selected);
		startTimeSpinner.setOnItemSelectedListener(selected);
		CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				save();
				refreshEnabled();
			}
		};
		homePageCheckBox.setOnCheckedChangeListener(checked);
		silentModeCheckBox.setOnCheckedChangeListener(checked);
		showReportDialogCheckBox.setOnCheckedChangeListener(checked);
		homePageCheckBox.setText("");
		silentModeCheckBox.setText("");
		showReportDialogCheckBox.setText("");
		silentModeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime("silent_start", 22 * 60);
			}
		});
		silentModeEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime("silent_end", 8 * 60);
			}
		});
		fill();
		totalLayout.requestLayout();
		scrollView.scrollTo(0, 0);
	}

	/** A spinner with these items; its arrow opens it too. */
	private ArrayAdapter<String> setupSpinner(final Spinner spinner, ImageView arrow, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new ArrayList<String>(java.util.Arrays.asList(items)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		arrow.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down"));
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinner.performClick();
			}
		});
		return adapter;
	}

	private void onRowClick(View v) {
		Object tag = v.getTag();
		if ("account".equals(tag)) {
			BaseActivity.startActivityForResultLogged(activity, new Intent(activity, RegisterUserActivity.class), REQUEST_ACCOUNT, "asa:account");
		} else if ("tech".equals(tag)) {
			if (techInfoListener != null) {
				techInfoListener.onClick();
			}
		} else if ("about".equals(tag)) {
			if (aboutListener != null) {
				aboutListener.onClick();
			}
		} else if ("blacklist".equals(tag)) {
			BaseActivity.startActivityLogged(activity, new Intent(activity, BlacklistActivity.class), "asa:blacklist");
		}
	}

	/** Lets the user pick a time of the silent hours, kept as minutes from midnight. */
	private void pickTime(final String key, int defaultMinutes) {
		int minutes = prefs().getInt(key, defaultMinutes);
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				prefs().edit().putInt(key, hourOfDay * 60 + minute).apply();
				fill();
			}
		}, minutes / 60, minutes % 60, true).show();
	}

	/** Fills the views from the settings. */
	private void fill() {
		if (startPageSpinner == null) {
			return;
		}
		filling = true;
		SharedPreferences p = prefs();
		int tab = java.util.Arrays.asList(ContactsMainMenuActivity.TAB_NAMES).indexOf(getStartTab());
		startPageSpinner.setSelection(Math.max(tab, 0));

		homePageKeys.clear();
		homePageCaptions.clear();
		homePageKeys.add("");
		homePageCaptions.add("Стандартная");
		for (Object o : ApplicationData.getApplications()) {
			ApplicationData.ApplicationItem item = (ApplicationData.ApplicationItem) o;
			if (item.elementId >= 0 && item.forumId >= 0) {
				homePageKeys.add(Element.buildKey(item.elementId, item.forumId));
				homePageCaptions.add(item.title);
			}
		}
		homePageAdapter.clear();
		homePageAdapter.addAll(homePageCaptions);
		homePageAdapter.notifyDataSetChanged();
		homePageCheckBox.setChecked(p.getBoolean("home_page", false));
		homePageSpinner.setSelection(Math.max(homePageKeys.indexOf(p.getString("home_page_app", "")), 0));

		silentModeCheckBox.setChecked(p.getBoolean("silent_mode", false));
		silentModeStart.setText(formatMinutes(p.getInt("silent_start", 22 * 60)));
		silentModeEnd.setText(formatMinutes(p.getInt("silent_end", 8 * 60)));
		startTimeSpinner.setSelection(getWorkDayStart());
		showReportDialogCheckBox.setChecked(isReportDialogEnabled());
		refreshAccount();
		refreshEnabled();
		filling = false;
	}

	/** The account row: the login of the saved account, or an offer to sign in. */
	private void refreshAccount() {
		String login = AccountUtils.getString("login", "");
		accountText.setText(login.length() > 0 ? "Учётная запись: " + login : "Учётная запись: войти");
	}

	/** The home page choice and the silent hours only count while their boxes are on. */
	private void refreshEnabled() {
		homePageSpinner.setEnabled(homePageCheckBox.isChecked());
		homePageSpinnerLayout.setAlpha(homePageCheckBox.isChecked() ? 1f : 0.5f);
		silentModeStart.setEnabled(silentModeCheckBox.isChecked());
		silentModeEnd.setEnabled(silentModeCheckBox.isChecked());
	}

	/** Writes what the views show into the settings. */
	private void save() {
		if (filling || startPageSpinner == null) {
			return;
		}
		String tab = ContactsMainMenuActivity.TAB_NAMES[Math.max(startPageSpinner.getSelectedItemPosition(), 0)];
		int home = homePageSpinner.getSelectedItemPosition();
		prefs().edit()
				// the tab shown is the user's own only once it differs from the one the app starts on
				.putString("start_tab", tab.equals(getStartTab()) ? prefs().getString("start_tab", null) : tab)
				.putBoolean("home_page", homePageCheckBox.isChecked())
				.putString("home_page_app", home >= 0 && home < homePageKeys.size() ? homePageKeys.get(home) : "")
				.putBoolean("silent_mode", silentModeCheckBox.isChecked())
				.putInt("work_day_start", Math.max(startTimeSpinner.getSelectedItemPosition(), 0))
				.putBoolean("show_report_dialog", showReportDialogCheckBox.isChecked())
				.apply();
	}

	private static String formatMinutes(int minutes) {
		return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
	}

	public void onResume() {
		fill();
	}

	public void onPause() {
		save();
	}

	/** The account screen came back: the account row shows the account it left. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK) {
			AccountUtils.refresh(activity);
			refreshAccount();
		}
	}

	/** The user's services changed (message 3 or 66): the home page choice is filled again. */
	public boolean handleMessage(Message msg) {
		if (msg.what == ElementSync.MESSAGE_CHANGED || msg.what == 66) {
			fill();
		}
		return false;
	}
}
