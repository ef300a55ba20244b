/*
 * Keeps one flat list of marks and, in view mode 2, a grouped list, both driven by the filter,
 * search and mode fields below. reloadMarks is the single entry point: it cancels the running
 * MarksLoader, refreshes the alarm count, then either builds the grouped list at once from one
 * database query or starts a paged load. The loader's pages come back through pageHandler into
 * handleMessage, which accepts only pages tagged with the current requestId and fills the shared
 * marks list behind the adapter and Matches. The expected order is the constructor, then initViews
 * (which wires listeners through setupCommon), then onResume or reloadMarks to fill the lists.
 */
package app.about;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.forum.adapter.MarkListAdapter;
import app.marks.ui.BaseFragment;
import app.marks.ui.CursorMapper;
import app.marks.ui.MarksLoader;
import app.marks.ui.SearchMark;
import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import contacts.Element;
import contacts.ElementFactory;
import core.AppInfo;
import core.DbContract.MarksTable;
import database.ReminderQueries;
import favorites.FavoriteStore;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.MarkEditActivity;
import util.StringUtils;

/**
 * The list of all the user's marks, of every element, on the marks tab. View mode 1 lists the
 * marks and folders at the top level (a tap on a folder opens it among its element's marks);
 * view mode 2 shows the latest marks grouped by element. The flag colour filter and the reminder
 * filter (all, without a reminder, with one) narrow both; their values are the filters' places
 * in their lists (0: all). Search finds the marks whose text holds the words typed, with
 * stepping between the finds. The strip on top counts the marks whose reminder time has come;
 * a tap on it shows the marks with a reminder. A tap on a mark opens it in the mark editor. The
 * marks are read from the database page by page (MarksLoader), and every change of a mark
 * (message 65) reads them again.
 */
public class MarksListController {

	/**
	 * handleMessage takes only these two codes, and only when arg1 equals requestId; the
	 * first-page code clears the list before adding, the next-page code appends to it.
	 */
	private static final int MSG_FIRST_PAGE = 15221;
	private static final int MSG_NEXT_PAGE = 15222;
	/**
	 * Passed to MarksLoader as the number of marks in each page.
	 */
	private static final int PAGE_SIZE = 50;
	/** How many of the latest marks view mode 2 shows. */
	private static final int LAST_MARKS = 100;

	protected final BaseActivity activity;
	protected final BaseFragment fragment;
	/**
	 * Only 1 or 2: the constructor maps any other value to 1, and the mode switch toggles between
	 * the two.
	 */
	protected int viewMode;
	protected boolean showActiveReminders;
	/**
	 * Spinner positions, not flag values: 0 is all, and 1 to 6 map to FavoriteStore.flagAt(value -
	 * 1) in flagFilter.
	 */
	protected int colorFilterValue;
	/**
	 * Spinner position 0 all, 1 without a reminder, 2 with one; reminderQueryFilter shifts it down
	 * by one for the query.
	 */
	protected int reminderFilterValue;

	protected boolean searchOpen = false;
	protected String searchString = "";
	/**
	 * The adapter's backing list, filled page by page in handleMessage; Matches keeps indices into
	 * it, so they are recomputed after every page.
	 */
	protected final ArrayList<SearchMark> marks = new ArrayList<>();
	protected final Matches matches = new Matches();
	protected MarkListAdapter adapter;
	protected MarksLoader loader;
	/**
	 * The id that loader.load() returned; a page whose arg1 differs belongs to an older load and
	 * is dropped. It is -1 before the first load.
	 */
	protected int requestId = -1;
	/**
	 * Set by onResume and onPause; message 65 reloads the marks only while this is true.
	 */
	protected boolean visible = true;
	/** The loader's pages come to this handler, and on to handleMessage. */
	protected final Handler pageHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return MarksListController.this.handleMessage(msg);
		}
	});

	// the views; any of them may be null
	protected LinearLayout alarmsLayout;
	protected TextView alarmCaption;
	protected RelativeLayout alarmAnimationLayout;
	protected TextView alarmCountText;
	protected LinearLayout searchLayout;
	protected LinearLayout searchEditLayout;
	protected EditText searchText;
	protected ImageView searchProgress;
	protected LinearLayout searchNavigationLayout;
	protected TextView searchNavigationText;
	protected LinearLayout filterLayout;
	protected Spinner colorFilter;
	protected ImageView colorFilterImage;
	protected Spinner reminderFilter;
	protected ImageView reminderFilterImage;
	protected LinearLayout listLayout;
	protected ListView listView;
	protected LinearLayout lastListLayout;
	protected ExpandableListView lastList;
	protected View noMarksLayout;
	protected LinearLayout noMarksReminderLayout;
	protected TextView noMarksReminderMessage;
	protected TextView noMarksCaptionText;
	protected LinearLayout preloaderLayout;
	protected LinearLayout favoriteLayout;
	protected ImageView favoriteImg;

	public MarksListController(BaseActivity activity, BaseFragment fragment, int viewMode, boolean showActiveReminders,
			int colorFilterValue, int reminderFilterValue) {
		this.activity = activity;
		this.fragment = fragment;
		this.viewMode = viewMode == 2 ? 2 : 1;
		this.showActiveReminders = showActiveReminders;
		this.colorFilterValue = colorFilterValue;
		// Opened for the active reminders: the marks with a reminder are shown.
		this.reminderFilterValue = showActiveReminders ? 2 : reminderFilterValue;
	}

	public int getViewMode() {
		return viewMode;
	}

	public int getColorFilterValue() {
		return colorFilterValue;
	}

	public int getReminderFilterValue() {
		return reminderFilterValue;
	}

	/** Takes the marks tab's views and sets them up. */
	public void initViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
			TextView alarmCountText, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText,
			LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, ImageView searchProgress, LinearLayout searchNavigationLayout,
			TextView searchNavigationText, ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
			LinearLayout searchCloseLayout, ImageView searchClose, LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
			LinearLayout filterLayout, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
			LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchBtnLayout,
			ImageView searchBtnFromFilters, LinearLayout listLayout, ListView listView, LinearLayout lastListLayout,
			ExpandableListView lastList, LinearLayout noMarksTotalLayout, LinearLayout noMarksReminderLayout,
			TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
			LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout favoriteLayout, ImageView favoriteImg) {
		this.alarmsLayout = alarmsLayout;
		this.alarmCaption = alarmCaption;
		this.alarmAnimationLayout = alarmAnimationLayout;
		this.alarmCountText = alarmCountText;
		this.searchLayout = searchLayout;
		this.searchEditLayout = searchEditLayout;
		this.searchText = searchText;
		this.searchProgress = searchProgress;
		this.searchNavigationLayout = searchNavigationLayout;
		this.searchNavigationText = searchNavigationText;
		this.filterLayout = filterLayout;
		this.colorFilter = colorFilter;
		this.colorFilterImage = colorFilterImage;
		this.reminderFilter = reminderFilter;
		this.reminderFilterImage = reminderFilterImage;
		this.listLayout = listLayout;
		this.listView = listView;
		this.lastListLayout = lastListLayout;
		this.lastList = lastList;
		this.noMarksLayout = noMarksTotalLayout;
		this.noMarksReminderLayout = noMarksReminderLayout;
		this.noMarksReminderMessage = noMarksReminderMessage;
		this.noMarksCaptionText = noMarksCaptionText;
		this.preloaderLayout = preloaderLayout;
		this.favoriteLayout = favoriteLayout;
		this.favoriteImg = favoriteImg;

		if (alarmImage != null) {
			alarmImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_clock_color"));
		}
		BaseActivity.setupLoadingImage(preloaderImage);
		// The filter rows are always visible here, whatever their layout state.
		show(colorFilterLayout, true);
		show(reminderFilterLayout, true);
		setupCommon(new View[] { searchBtn, searchBtnDefaultLayout, searchBtnDefault, searchBtnLayout, searchBtnFromFilters },
				new View[] { searchCloseLayout, searchClose }, searchNavigationNextBtn, searchNavigationPrevBtn,
				new View[] { dropFiltersImgLayout, dropFiltersImg }, noMarksReminderButtonHide);
		// Toggles 1 and 2; setViewMode then switches the visible lists and reads the marks again.
		View.OnClickListener switchMode = v -> setViewMode(viewMode == 1 ? 2 : 1);
		setClick(favoriteLayout, switchMode);
		setClick(favoriteImg, switchMode);
		// Sets the grouped list's visibility and the star icon for the starting mode before
		// anything is loaded.
		updateModeViews();
	}

	/**
	 * Wires what both marks screens share: search, stepping, filters, the alarm strip and the
	 * marks list.
	 */
	protected void setupCommon(View[] openSearchViews, View[] closeSearchViews, View nextButton, View prevButton,
			View[] dropFiltersViews, View reminderHideButton) {
		// The search bar and its stepping stay hidden until openSearch.
		show(searchLayout, false);
		show(searchNavigationLayout, false);
		for (View v : openSearchViews) {
			setClick(v, x -> openSearch());
		}
		for (View v : closeSearchViews) {
			setClick(v, x -> closeSearch());
		}
		setClick(nextButton, v -> stepMatch(1));
		setClick(prevButton, v -> stepMatch(-1));
		for (View v : dropFiltersViews) {
			setClick(v, x -> dropFilters());
		}
		setClick(reminderHideButton, v -> show(noMarksReminderLayout, false));
		// Selecting position 2 ("with a reminder") fires the spinner's listener, which stores the
		// value and reloads when it changed.
		setClick(alarmsLayout, v -> {
			if (reminderFilter != null) {
				reminderFilter.setSelection(2);
			}
		});
		if (searchText != null) {
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString().trim();
					// The trimmed text is compared, so adding trailing spaces does not reload.
					// closeSearch clears searchOpen before emptying the field, so that setText("")
					// is ignored here and closeSearch reloads by itself.
					if (searchOpen && !text.equals(searchString)) {
						searchString = text;
						reloadMarks();
					}
				}
			});
		}
		setupFilters();
		if (listView != null) {
			// First callback: a folder opens among its element's marks, any other mark opens in
			// the editor. Second callback: a tap on the mark's element.
			adapter = new MarkListAdapter(activity, marks, null, mark -> {
				if (mark == null) {
					return;
				}
				if (mark.isFolder) {
					BaseActivity.openMarkFolder(activity, mark.element, mark.startId, false);
				} else {
					openMarkEditor(mark);
				}
			}, mark -> {
				if (mark != null && mark.element != null) {
					onMarkElementClick(mark);
				}
			}, null, null, null, null, false);
			listView.setAdapter(adapter);
		}
	}

	private void setupFilters() {
		if (colorFilter != null) {
			ArrayList<String> flags = new ArrayList<>();
			flags.add("Все флажки");
			// Six flags after "all", so positions run 0 to 6 and position p picks flagAt(p - 1).
			for (int i = 0; i < 6; i++) {
				flags.add(DateFormatter.flagName(FavoriteStore.flagAt(i)));
			}
			colorFilter.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, flags));
			// Clamps a stored value into the list: 9 becomes 6, -1 becomes 0.
			colorFilter.setSelection(Math.max(0, Math.min(colorFilterValue, flags.size() - 1)));
			colorFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (colorFilterImage != null) {
						colorFilterImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;"
								+ DateFormatter.getFlagIconName(position == 0 ? -1 : FavoriteStore.flagAt(position - 1), true)));
					}
					// setSelection during setup can fire this listener with the stored position;
					// the comparison keeps that from starting a second load.
					if (position != colorFilterValue) {
						colorFilterValue = position;
						reloadMarks();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		if (reminderFilter != null) {
			ArrayList<String> reminders = new ArrayList<>();
			reminders.add("Все пометки");
			reminders.add("Без напоминания");
			reminders.add("С напоминанием");
			reminderFilter.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, reminders));
			// Clamps to the three entries, 0 to 2.
			reminderFilter.setSelection(Math.max(0, Math.min(reminderFilterValue, 2)));
			reminderFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (reminderFilterImage != null) {
						reminderFilterImage.setImageDrawable(ResourceUtils.loadDrawable(DateFormatter.reminderIcon(position == 2, false)));
					}
					if (position != reminderFilterValue) {
						reminderFilterValue = position;
						reloadMarks();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/** A tap on the element a mark belongs to: its screen opens. */
	protected void onMarkElementClick(SearchMark mark) {
		BaseActivity.openElement(activity, mark.element);
	}

	/** The flag colour the filter asks for, -1 for all. */
	protected int flagFilter() {
		// Example: value 3 gives flagAt(2); value 0 gives -1, no flag filter.
		return colorFilterValue <= 0 ? -1 : FavoriteStore.flagAt(colorFilterValue - 1);
	}

	/** The reminder filter as MarkQuery takes it: -1 all, 0 without a reminder, 1 with one. */
	protected int reminderQueryFilter() {
		// Example: 0 gives -1, 1 gives 0, 2 gives 1.
		return reminderFilterValue <= 0 ? -1 : reminderFilterValue - 1;
	}

	private void setViewMode(int mode) {
		viewMode = mode;
		updateModeViews();
		reloadMarks();
	}

	private void updateModeViews() {
		show(lastListLayout, viewMode == 2 && lastList != null);
		if (favoriteImg != null) {
			favoriteImg.setImageDrawable(ResourceUtils.loadDrawable(viewMode == 2 ? "@drawable;vmg_marks_favorite_star_enabled"
					: "@drawable;vmg_marks_favorite_star"));
		}
	}

	/** Reads the marks again, as the mode, filters and search ask. */
	public void reloadMarks() {
		// Stops the previous load; its late pages would be dropped anyway, as requestId changes
		// below.
		if (loader != null) {
			loader.cancel();
		}
		// The alarm count is read again on every reload, including filter and search changes.
		updateAlarms();
		// The grouped list is used only in mode 2, with its view present and search closed; a
		// search always uses the paged flat list, even in mode 2.
		if (viewMode == 2 && lastList != null && !searchOpen) {
			show(listLayout, false);
			loadLastMarks();
			return;
		}
		show(lastListLayout, false);
		String query = ReminderQueries.MarkQuery.build(-1, -1, flagFilter(), reminderQueryFilter(), true);
		// The search text applies only while the search is open; otherwise the loader gets an
		// empty string.
		final String text = searchOpen ? searchString : "";
		loader = new MarksLoader(text, query, MarksTable.MRK_TEXT, pageHandler, PAGE_SIZE, -1,
				new CursorMapper() {
			@Override
			public Object map(Cursor c) {
				SearchMark mark = toMark(c);
				// Each mark keeps the search text, which markEditorIntent passes to the editor as
				// mark_search_text.
				mark.searchText = text;
				return mark;
			}
		});
		requestId = loader.load();
		// The preloader stays until the first page arrives; the search spinner shows only for a
		// non-empty search. handleMessage hides both.
		show(preloaderLayout, true);
		show(searchProgress, text.length() > 0);
	}

	/** A row of MarkQuery (LIST_COLUMNS) as a mark. */
	public static SearchMark toMark(Cursor c) {
		// The column positions must follow the query's column order; a change to the query's
		// columns must change these indices too.
		Element target = ElementFactory.getElement(c.getInt(4), c.getInt(5));
		return new SearchMark(target, c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10), c.getInt(7),
				c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
	}

	/**
	 * Takes the loader's pages of marks, and reads the marks again after a change of a mark
	 * (message 65, left for other screens too).
	 */
	public boolean handleMessage(Message msg) {
		if (msg == null) {
			return false;
		}
		// Returns false even after reloading, so other handlers of this message still see it.
		if (msg.what == 65) {
			if (visible) {
				reloadMarks();
			}
			return false;
		}
		// Stale pages and unrelated codes fall through here.
		if ((msg.what != MSG_FIRST_PAGE && msg.what != MSG_NEXT_PAGE) || msg.arg1 != requestId) {
			return false;
		}
		if (msg.what == MSG_FIRST_PAGE) {
			marks.clear();
		}
		// Items that are not SearchMark are skipped without error.
		if (msg.obj instanceof List) {
			for (Object o : (List<?>) msg.obj) {
				if (o instanceof SearchMark) {
					marks.add((SearchMark) o);
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		show(preloaderLayout, false);
		show(searchProgress, false);
		// The empty state and the matches are recomputed after each page, so the "N из M" total
		// grows as pages arrive.
		updateListState(marks.isEmpty());
		findMatches();
		return true;
	}

	protected void updateListState(boolean empty) {
		// Reads as (not empty and mode 1) or (search open and not empty): in mode 2 the flat list
		// shows only during a search.
		show(listLayout, !empty && viewMode == 1 || searchOpen && !empty);
		show(noMarksLayout, empty);
		if (noMarksCaptionText != null) {
			// The message follows the cause: a search text gives "nothing found", any filter above
			// 0 gives the filter message, otherwise there are simply no marks.
			noMarksCaptionText.setText(searchOpen && searchString.length() > 0 ? "Ничего не найдено"
					: (colorFilterValue > 0 || reminderFilterValue > 0) ? "Нет пометок с такими флажком и напоминанием"
					: "Пометок пока нет");
		}
		// The hint shows only on a screen opened for active reminders, with an empty result and
		// the "with a reminder" filter.
		boolean reminderHint = showActiveReminders && empty && reminderFilterValue == 2;
		show(noMarksReminderLayout, reminderHint);
		if (reminderHint && noMarksReminderMessage != null) {
			noMarksReminderMessage.setText("Нет пометок с напоминанием");
		}
	}

	/** View mode 2: the latest marks, by element. */
	private void loadLastMarks() {
		// Insertion order is kept, and rows come newest first, so groups are ordered by their
		// newest mark: rows for A, B, A give groups A (2) and B (1).
		final LinkedHashMap<String, ArrayList<SearchMark>> groups = new LinkedHashMap<>();
		// The filtered query is wrapped so it can be sorted by modification date and cut to
		// LAST_MARKS, which is passed as a bound argument.
		String sql = "SELECT * FROM (" + ReminderQueries.MarkQuery.build(-1, -1, flagFilter(), reminderQueryFilter(), false)
				+ ") ORDER BY " + MarksTable.MRK_DATE_MODIFY + " DESC LIMIT ?";
		// The query runs and is read to the end on the calling thread, so the grouped list is
		// complete before the adapter is set.
		Cursor c = AppInfo.query(sql, String.valueOf(LAST_MARKS));
		try {
			while (c.moveToNext()) {
				SearchMark mark = toMark(c);
				// Marks without an element are grouped under an empty name.
				String name = mark.element != null ? mark.getElementText() : "";
				ArrayList<SearchMark> list = groups.get(name);
				if (list == null) {
					list = new ArrayList<>();
					groups.put(name, list);
				}
				list.add(mark);
			}
		} finally {
			c.close();
		}
		// A fixed copy of the keys in insertion order; the adapter's group indices point into it.
		final ArrayList<String> names = new ArrayList<>(groups.keySet());
		lastList.setAdapter(new BaseExpandableListAdapter() {
			@Override
			public int getGroupCount() {
				return names.size();
			}

			@Override
			public int getChildrenCount(int g) {
				return groups.get(names.get(g)).size();
			}

			@Override
			public Object getGroup(int g) {
				return names.get(g);
			}

			@Override
			public Object getChild(int g, int ch) {
				return groups.get(names.get(g)).get(ch);
			}

			@Override
			public long getGroupId(int g) {
				return g;
			}

			@Override
			public long getChildId(int g, int ch) {
				return ((SearchMark) getChild(g, ch)).incrementId;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int g, boolean expanded, View convertView, ViewGroup parent) {
				TextView v = convertView instanceof TextView ? (TextView) convertView : rowText(true);
				// Example: a group of three marks reads "Name (3)".
				v.setText(String.format(Locale.getDefault(), "%s (%d)", names.get(g), getChildrenCount(g)));
				return v;
			}

			@Override
			public View getChildView(int g, int ch, boolean last, View convertView, ViewGroup parent) {
				TextView v = convertView instanceof TextView ? (TextView) convertView : rowText(false);
				SearchMark m = (SearchMark) getChild(g, ch);
				// Two lines: the mark's title, then its modification date.
				v.setText(String.format("%s\n%s", m.getTitle(0, 0, null), m.getDateModText()));
				return v;
			}

			@Override
			public boolean isChildSelectable(int g, int ch) {
				return true;
			}
		});
		lastList.setOnChildClickListener((parent, v, g, ch, id) -> {
			openMarkEditor(groups.get(names.get(g)).get(ch));
			return true;
		});
		// Every group starts expanded.
		for (int i = 0; i < names.size(); i++) {
			lastList.expandGroup(i);
		}
		show(preloaderLayout, false);
		// The grouped list hides when no group was found, letting updateListState show the empty
		// state; the flat list stays hidden in this mode.
		show(lastListLayout, !names.isEmpty());
		updateListState(names.isEmpty());
		show(listLayout, false);
	}

	private TextView rowText(boolean header) {
		TextView v = new TextView(activity);
		ViewUtils.applyBaseStyle(v);
		int pad = ViewUtils.dpToPx(header ? 8f : 6f, activity);
		// Group rows get 8dp on every side; child rows 6dp, with three times that on the left to
		// indent them under their group.
		v.setPadding(header ? pad : pad * 3, pad, pad, pad);
		if (header) {
			v.setTypeface(v.getTypeface(), android.graphics.Typeface.BOLD);
		}
		return v;
	}

	/** The count of marks whose reminder time has come, in the alarms strip. */
	protected void updateAlarms() {
		int due = 0;
		// Counts marks with state 0 or more whose reminder is set (above 0) and not later than
		// now, now given in epoch seconds.
		Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + MarksTable.NAME + " WHERE " + MarksTable.MRK_STATE + " >= 0 AND "
				+ MarksTable.MRK_REMINDER + " > 0 AND " + MarksTable.MRK_REMINDER + " <= ?",
				String.valueOf(System.currentTimeMillis() / 1000L));
		try {
			if (c.moveToFirst()) {
				due = c.getInt(0);
			}
		} finally {
			c.close();
		}
		// The strip and its animation disappear when no reminder is due.
		show(alarmsLayout, due > 0);
		show(alarmAnimationLayout, due > 0);
		if (alarmCaption != null) {
			alarmCaption.setText("Сработавшие напоминания");
		}
		if (alarmCountText != null) {
			alarmCountText.setText(StringUtils.formatCount(due));
		}
	}

	private void dropFilters() {
		// Position 0 fires the spinners' listeners, each of which reloads only if its value was
		// not already 0.
		if (colorFilter != null) {
			colorFilter.setSelection(0);
		}
		if (reminderFilter != null) {
			reminderFilter.setSelection(0);
		}
		show(filterLayout, true);
	}

	protected void openSearch() {
		// Opening the search does not reload; the first reload comes when the typed text changes.
		searchOpen = true;
		show(searchLayout, true);
		show(searchEditLayout, true);
		if (searchText != null) {
			searchText.requestFocus();
			BaseActivity.showKeyboard(activity, searchText);
		}
	}

	protected void closeSearch() {
		// Cleared before the field is emptied, so the text watcher ignores that change.
		searchOpen = false;
		searchString = "";
		if (searchText != null) {
			searchText.setText("");
			BaseActivity.hideKeyboard(activity, searchText);
		}
		show(searchLayout, false);
		show(searchNavigationLayout, false);
		reloadMarks();
	}

	private void findMatches() {
		// With no open search or an empty text, the match list is empty and the navigation hides.
		matches.find(marks, searchOpen && searchString.length() > 0);
		matches.show(searchNavigationLayout, searchNavigationText, listView, searchOpen);
	}

	private void stepMatch(int step) {
		matches.step(step);
		matches.show(searchNavigationLayout, searchNavigationText, listView, searchOpen);
	}

	/** The marks a search found (every mark of the list but the folders) and the one shown. */
	public static class Matches {
		private final ArrayList<Integer> positions = new ArrayList<>();
		private int index = -1;

		/** Takes the marks found in the list, or none when no search is on; the first is shown. */
		public void find(ArrayList<SearchMark> marks, boolean searching) {
			// Positions are indices into the marks list; folders are never matches.
			positions.clear();
			for (int i = 0; searching && i < marks.size(); i++) {
				if (!marks.get(i).isFolder) {
					positions.add(i);
				}
			}
			// The first match becomes current, or -1 when there is none.
			index = positions.isEmpty() ? -1 : 0;
		}

		/** Moves to the next (1) or previous (-1) match, round the ends. */
		public void step(int step) {
			if (!positions.isEmpty()) {
				// Wraps round the ends: with 3 matches, step -1 from 0 gives (0 - 1 + 3) % 3 = 2,
				// step 1 from 2 gives 0.
				index = (index + step + positions.size()) % positions.size();
			}
		}

		/** Shows the navigation with "N из M" while the search finds marks, and the match in the list. */
		public void show(View navigation, TextView text, ListView list, boolean searchOpen) {
			// Visible only while the search is open and there is at least one match.
			MarksListController.show(navigation, searchOpen && !positions.isEmpty());
			if (index >= 0 && list != null) {
				// Scrolls the list to the current match; its place is shown counting from 1, so
				// index 1 of 5 reads "2 из 5".
				list.setSelection(positions.get(index));
				if (text != null) {
					text.setText(String.format(Locale.getDefault(), "%d из %d", index + 1, positions.size()));
				}
			}
		}
	}

	/** Opens a mark in the mark editor. */
	protected void openMarkEditor(SearchMark mark) {
		openMarkEditor(activity, fragment, mark);
	}

	/** Opens a mark in the mark editor; its result goes to the fragment when there is one. */
	public static void openMarkEditor(BaseActivity activity, BaseFragment fragment, SearchMark mark) {
		// Nothing opens for a null mark or an activity that is no longer alive.
		if (mark == null || !BaseActivity.isAlive(activity)) {
			return;
		}
		Intent i = markEditorIntent(activity, mark);
		// The tag, used for the start's log entry, carries the mark's incrementId.
		String tag = "marks:open_mark " + mark.incrementId;
		if (fragment != null) {
			// With a fragment the result goes to it; without one it returns to the activity under
			// request code 3113.
			BaseActivity.startActivityForResultLogged(fragment, i, tag);
		} else {
			BaseActivity.startActivityForResultLogged(activity, i, 3113, tag);
		}
	}

	/** The intent that opens a mark in the mark editor. */
	public static Intent markEditorIntent(Context ctx, SearchMark mark) {
		Intent i = new Intent(ctx, MarkEditActivity.class);
		// The element is passed as a key built from its type and id, not as separate numbers.
		BundleUtils.putString(i, "bundle_param_element", Element.buildKey(mark.elementType, mark.elementId));
		BundleUtils.putInt(i, "mark_ser_id", mark.serialId);
		BundleUtils.putInt(i, "mark_num_id", mark.numberId);
		BundleUtils.putInt(i, "mark_increment_id", mark.incrementId);
		BundleUtils.putInt(i, "mark_flag", mark.flag);
		BundleUtils.putInt(i, "mark_reminder", mark.reminder);
		// the periodic reminder too, or the editor would show none and clear it on saving
		BundleUtils.putString(i, "mark_periodic_reminder", StringUtils.orDefault(FavoriteStore.getReminderText(mark.serialId, mark.numberId), ""));
		BundleUtils.putInt(i, "mark_date_modify", mark.dateModify);
		BundleUtils.putString(i, "mark_text", mark.text);
		BundleUtils.putString(i, "mark_search_text", StringUtils.orDefault(mark.searchText, ""));
		BundleUtils.putInt(i, "mark_folder_id", mark.folderId);
		return i;
	}

	/** The list is read again when the screen comes back. */
	public void onResume() {
		visible = true;
		// The marks are read again on every resume, so changes made elsewhere show up.
		reloadMarks();
	}

	public void onPause() {
		// While paused, message 65 is ignored and the running load stops; onResume reloads in
		// full.
		visible = false;
		if (loader != null) {
			loader.cancel();
		}
	}

	/**
	 * Does nothing for a null view, since any of the controller's views may be null.
	 */
	protected static void show(View v, boolean shown) {
		if (v != null) {
			v.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	protected static void setClick(View v, View.OnClickListener listener) {
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
}
