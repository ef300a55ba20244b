/*
 * Shows and edits the marks of one element, given by ownerId (its type) and elementId, inside a
 * host fragment. bindViews wires the views and ends with refreshMarks, which builds a query from
 * the element, folderId, flagFilter, reminderFilter and the open search, then starts a MarksLoader
 * that posts pages to the fragment's handler. The fragment must pass those messages to
 * handleMessage, which keeps only the pages of the latest request, fills the shared marks list,
 * updates the empty state and search matches, and looks for the start mark. The new-mark panel
 * gathers newFlag, newReminder and attachments until sendMark stores them and reloads. The static
 * flag and reminder helpers need no instance.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.forum.adapter.MarkListAdapter;
import app.marks.ui.BaseFragment;
import app.marks.ui.CursorMapper;
import app.marks.ui.MarksLoader;
import app.marks.ui.SearchMark;
import app.ui.AppLog;
import app.ui.ContextMenu;
import app.ui.Logger;
import app.ui.ReminderDialogs;
import app.ui.ResourceUtils;
import callbacks.ElementClickListener;
import contacts.Element;
import contacts.ElementFactory;
import core.AppInfo;
import core.DbContract.MarksTable;
import database.ReminderQueries;
import favorites.FavoriteStore;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000036641.utils.FlowLayout;
import util.StringUtils;

/**
 * The marks of one element ("elementMarksRepresentationController"): the list of its marks and
 * mark folders, with filters by flag colour and reminder, a search with stepping through the
 * found marks, folders to go into and up from, and a panel that adds a mark (text, flag,
 * reminder, pictures). A tap on a mark opens it in MarkEditActivity; its menu renames, moves to
 * its element or deletes it. The fragment that shows the marks hands its views (bindViews) and
 * forwards its lifecycle, results and messages here.
 * Also the names and icons of the mark flags and reminders (static), used by every mark screen.
 */
public class DateFormatter {

	/** Asks the host to request the permission to read pictures (the result comes to onRequestPermissionsResult). */
	public interface PermissionRequester {
		/**
		 * The host must request the permission with this controller's requestCode;
		 * onRequestPermissionsResult opens the picker only for that code.
		 */
		void requestPermission();
	}

	/** Told when a mark was added or changed here. */
	public interface ActionCallback {
		/**
		 * Called by sendMark only after createMark returned a valid id, once the panel has been
		 * reset and the list reload started.
		 */
		void onAction();
	}

	/** The screen size menus are fitted into. */
	public interface PointProvider {
		/**
		 * screen() uses (0, 0) when no provider is given; x and y are passed on to
		 * ContextMenu.show for every menu here.
		 */
		Point getPoint();
	}

	/** Told when the element of a mark is tapped: its type (the owner) and id. */
	public interface MarkActionListener {
		/**
		 * Given mark.elementType and mark.elementId when the element part of a row is tapped; with
		 * no listener, the tap does nothing.
		 */
		void onMarkElementClick(int ownerId, int elementId);
	}

	/**
	 * Used only for the debug line written in onStop.
	 */
	private static final String TAG = "elementMarksRepresentationController";

	/** Loader messages (see MarksLoader). */
	private static final int MSG_FIRST_PAGE = 15221;
	private static final int MSG_NEXT_PAGE = 15222;

	/** Rows a loader page holds. */
	private static final int PAGE_SIZE = 50;

	/** Flag names by flag colour id: 0 none, 1 blue, 2 black, 3 yellow, 4 red, 5 green. */
	private static final String[] FLAG_NAMES = {"Без флажка", "Синий", "Чёрный", "Жёлтый", "Красный", "Зелёный"};
	/**
	 * Indexed like FLAG_NAMES: index 0 is the gray no-flag icon, 1 to 5 are the colours.
	 */
	private static final String[] FLAG_ICONS = {"vmg_atton_gray", "vmg_atton_blue", "vmg_atton_black",
			"vmg_atton_yellow", "vmg_atton_red", "vmg_atton_green"};

	/** The element's type (the owner of its marks) and id, and the folder shown (-1: the top). */
	public int ownerId;
	public int elementId;
	/**
	 * Changed by openFolder and goUp; refreshMarks sends it to the loader, and updateListState
	 * shows the up-folder row only while it is 0 or more.
	 */
	public int folderId;

	private final BaseActivity activity;
	private final BaseFragment fragment;
	/**
	 * Matches a mark by serialId (first) and numberId (second); set to null once that mark is
	 * found, so the list jumps only once.
	 */
	private Logger.MessageKey startKey;
	/**
	 * Negative means no start mark by increment id; reset to -1 after the jump.
	 */
	private int startIncrementId;
	private boolean tryOpenReminder;
	private String searchString;
	/**
	 * Used for the picture picker and the permission request; every activity result with another
	 * code is taken as a return from the mark editor.
	 */
	private final int requestCode;
	private final ElementClickListener elementClickListener;
	private final PermissionRequester permissionRequester;
	private final ActionCallback actionCallback;
	private final PointProvider pointProvider;
	private final MarkActionListener markActionListener;

	/**
	 * The adapter's backing list; only handleMessage fills it, and the adapter is told after each
	 * page.
	 */
	private final ArrayList<SearchMark> marks = new ArrayList<SearchMark>();
	private MarkListAdapter adapter;
	private MarksLoader loader;
	/**
	 * The id returned by the latest loader.load(); pages that carry any other id are ignored.
	 * onStop sets it to -1 so pages arriving after the stop are dropped.
	 */
	private int requestId = -1;
	/**
	 * Starts true, so only a later change from false to true in onActiveChanged reloads.
	 */
	private boolean active = true;
	private boolean searchOpen = false;
	/**
	 * -1 shows every flag; otherwise the flag id picked in the colour spinner.
	 */
	private int flagFilter = -1;
	/**
	 * The reminder spinner position minus one: -1 all marks, 0 without a reminder, 1 with one.
	 */
	private int reminderFilter = -1;
	private final MarksListController.Matches matches = new MarksListController.Matches();
	/**
	 * Flag of the mark being written in the panel; reset to 0 after each sent mark.
	 */
	private int newFlag = 0;
	/**
	 * Reminder time of the new mark in epoch seconds; 0 means none.
	 */
	private int newReminder = 0;
	/**
	 * Pictures picked for the new mark, kept in the order picked and cleared after sending.
	 */
	private final ArrayList<Uri> attachments = new ArrayList<Uri>();

	private LinearLayout alarmsLayout;
	private TextView alarmCaption;
	private RelativeLayout alarmAnimationLayout;
	private TextView alarmAnimationCountText;
	private LinearLayout filterLayout;
	private Spinner colorFilter;
	private ImageView colorFilterImage;
	private Spinner reminderFilterSpinner;
	private ImageView reminderFilterImage;
	private LinearLayout searchLayout;
	private EditText searchText;
	private ImageView searchProgress;
	private LinearLayout searchNavigationLayout;
	private TextView searchNavigationText;
	private ScrollView noMarksScrollView;
	private LinearLayout noMarksReminderLayout;
	private TextView noMarksReminderMessage;
	private TextView noMarksCaptionText;
	private LinearLayout listViewLayout;
	private LinearLayout listViewUpFolderLayout;
	private ListView listView;
	private ImageButton flagButton;
	private ImageButton reminderButton;
	private EditTextWithKeyPrelistener markText;
	private TextView sendMarkPanelReminderText;
	private ScrollView sendAttachmentsScrollView;
	private FlowLayout sendAttachmentsPanel;
	private LinearLayout preloaderLayout;
	private LinearLayout favoriteLayout;
	private ImageView favoriteImg;

	/**
	 * Only stores its arguments; no views exist and nothing loads until bindViews has run. A null
	 * searchString becomes "", so later code never checks it for null.
	 */
	public DateFormatter(BaseActivity activity, BaseFragment fragment, int elementId, int ownerId, int folderId,
			Logger.MessageKey startKey, int startIncrementId, boolean tryOpenReminder, String searchString,
			int requestCode, ElementClickListener elementClickListener, PermissionRequester permissionRequester,
			ActionCallback actionCallback, PointProvider pointProvider, MarkActionListener markActionListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.elementId = elementId;
		this.ownerId = ownerId;
		this.folderId = folderId;
		this.startKey = startKey;
		this.startIncrementId = startIncrementId;
		this.tryOpenReminder = tryOpenReminder;
		this.searchString = searchString != null ? searchString : "";
		this.requestCode = requestCode;
		this.elementClickListener = elementClickListener;
		this.permissionRequester = permissionRequester;
		this.actionCallback = actionCallback;
		this.pointProvider = pointProvider;
		this.markActionListener = markActionListener;
	}

	// ---------------------------------------------------------------------------------------
	// Flags and reminders (shared by the mark screens)

	/**
	 * The drawable name of a flag colour (1 blue, 2 black, 3 yellow, 4 red, 5 green); for 0 or an
	 * unknown id the gray flag, or "vmg_empty" when noFlagAsEmpty.
	 */
	public static String getFlagIconName(int flag, boolean noFlagAsEmpty) {
		// 0 and out-of-range ids both fall through: getFlagIconName(4, false) gives the red icon,
		// while getFlagIconName(7, true) or (0, true) gives "vmg_empty".
		if (flag > 0 && flag < FLAG_ICONS.length) {
			return FLAG_ICONS[flag];
		}
		return noFlagAsEmpty ? "vmg_empty" : FLAG_ICONS[0];
	}

	/** The name of a flag colour ("Синий" ...; "Без флажка" for 0 or an unknown id). */
	public static String flagName(int flag) {
		// Same bounds as the icons: flagName(2) is the black flag name, flagName(-1) or
		// flagName(9) gives the no-flag name.
		return (flag > 0 && flag < FLAG_NAMES.length) ? FLAG_NAMES[flag] : FLAG_NAMES[0];
	}

	/** The drawable spec of the reminder icon, set or not; framed draws it over the empty frame menu icons use. */
	public static String reminderIcon(boolean set, boolean framed) {
		// For example reminderIcon(true, true) gives "@drawable;vmg_empty;vmg_alarm" and
		// reminderIcon(false, false) gives "@drawable;vmg_alarm_inactive".
		return "@drawable;" + (framed ? "vmg_empty;" : "") + (set ? "vmg_alarm" : "vmg_alarm_inactive");
	}

	/** Asks for a new text of the mark, stores it and redraws the list (may be null) that shows the mark. */
	public static void showRenameMark(final BaseActivity activity, final SearchMark mark, int ownerId, int ownerType, final String logTag,
			final MarkListAdapter list) {
		// Without an activity or mark no dialog is shown and nothing changes.
		if (activity == null || mark == null) {
			return;
		}
		final EditText edit = new EditText(activity);
		edit.setText(mark.text);
		// Puts the cursor after the current text so typing continues it.
		edit.setSelection(edit.getText().length());
		new AlertDialog.Builder(activity)
				.setTitle(mark.isFolder ? "Название папки" : "Текст пометки")
				.setView(edit)
				.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed; an all-space entry counts as empty, shows a toast
						// and stores nothing.
						String text = edit.getText().toString().trim();
						if (text.length() == 0) {
							Toast.makeText(activity, "Текст не может быть пустым", Toast.LENGTH_LONG).show();
							return;
						}
						// Stored first, then the in-memory mark gets the same text, so the list
						// redraws the new text without a reload.
						FavoriteStore.updateMark(mark.element, mark.incrementId, text, null, null);
						mark.text = text;
						if (list != null) {
							list.notifyDataSetChanged();
						}
						AppLog.info("DF", String.format("%s rename mark %d", logTag, mark.incrementId));
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
	}

	/** Opens the marks of the mark's element at the folder the mark is in. */
	public static void openMarkFolder(BaseActivity activity, SearchMark mark) {
		if (mark != null) {
			BaseActivity.openMarkFolder(activity, mark.element, mark.folderId, false);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Views

	/** Takes the views of the marks screen (one of them may be null) and sets them up. */
	public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
			RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText, LinearLayout baseLayout,
			LinearLayout filterLayout, LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
			LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
			LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
			LinearLayout searchBtnLayout, ImageView searchBtnFromFilters, LinearLayout searchLayout, ImageView searchBtn,
			LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
			LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, LinearLayout searchNavigationLayout,
			TextView searchNavigationText, ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
			LinearLayout searchCloseLayout, ImageView searchClose, ScrollView noMarksScrollView,
			LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout,
			TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
			LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout,
			TextView noMarksCaptionTextInvisible, LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout,
			LinearLayout listViewCopyCutLayout, ListView listView, LinearLayout sendMarkPanel, Spinner dummySpinner,
			ImageButton flagButton, ImageButton reminderButton, LinearLayout markTextLayout,
			EditTextWithKeyPrelistener markText, ImageView menuImg, LinearLayout btnSendLayout, ImageView btnSend,
			TextView sendMarkPanelReminderText, ScrollView sendAttachmentsScrollView, FlowLayout sendAttachmentsPanel,
			View attachButton, ImageView addMarkImg, LinearLayout preloaderLayout, ImageView preloaderImageView,
			LinearLayout favoriteLayout, ImageView favoriteImg) {
		// Only the views used after binding are kept; the others just get a listener or a
		// visibility here.
		this.alarmsLayout = alarmsLayout;
		this.alarmCaption = alarmCaption;
		this.alarmAnimationLayout = alarmAnimationLayout;
		this.alarmAnimationCountText = alarmAnimationCountText;
		this.filterLayout = filterLayout;
		this.colorFilter = colorFilter;
		this.colorFilterImage = colorFilterImage;
		this.reminderFilterSpinner = reminderFilter;
		this.reminderFilterImage = reminderFilterImage;
		this.searchLayout = searchLayout;
		this.searchText = searchText;
		this.searchProgress = searchProgress;
		this.searchNavigationLayout = searchNavigationLayout;
		this.searchNavigationText = searchNavigationText;
		this.noMarksScrollView = noMarksScrollView;
		this.noMarksReminderLayout = noMarksReminderLayout;
		this.noMarksReminderMessage = noMarksReminderMessage;
		this.noMarksCaptionText = noMarksCaptionText;
		this.listViewLayout = listViewLayout;
		this.listViewUpFolderLayout = listViewUpFolderLayout;
		this.listView = listView;
		this.flagButton = flagButton;
		this.reminderButton = reminderButton;
		this.markText = markText;
		this.sendMarkPanelReminderText = sendMarkPanelReminderText;
		this.sendAttachmentsScrollView = sendAttachmentsScrollView;
		this.sendAttachmentsPanel = sendAttachmentsPanel;
		this.preloaderLayout = preloaderLayout;
		this.favoriteLayout = favoriteLayout;
		this.favoriteImg = favoriteImg;

		// Filters, search and the helper views start hidden; the filters come back through the
		// drop-down toggle or the screen menu.
		show(filterLayout, false);
		show(searchLayout, false);
		show(listViewCopyCutLayout, false);
		show(noMarksDummyBottomLayout, false);
		show(noMarksCaptionTextInvisible, false);
		show(dummySpinner, false);

		View.OnClickListener toggleFilters = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(DateFormatter.this.filterLayout, !isShown(DateFormatter.this.filterLayout));
			}
		};
		setClick(dropFiltersImgLayout, toggleFilters);
		setClick(dropFiltersImg, toggleFilters);
		View.OnClickListener openSearch = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every search button opens an empty search, which also hides the filter panel and
				// reloads.
				openSearch("");
			}
		};
		setClick(searchBtnLayout, openSearch);
		setClick(searchBtnFromFilters, openSearch);
		setClick(searchBtn, openSearch);
		setClick(searchBtnDefaultLayout, openSearch);
		setClick(searchBtnDefault, openSearch);
		View.OnClickListener closeSearch = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		};
		setClick(searchCloseLayout, closeSearch);
		setClick(searchClose, closeSearch);
		setClick(searchNavigationNextBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stepMatch(1);
			}
		});
		setClick(searchNavigationPrevBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stepMatch(-1);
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
					// Reloads only while the search is open and the trimmed text differs: typing
					// "cat " after "cat" trims to "cat" and does not reload.
					if (searchOpen && !text.equals(searchString)) {
						searchString = text;
						refreshMarks();
					}
				}
			});
		}
		// setupFilters uses colorFilter and reminderFilter without null checks, and listView gets
		// the adapter below, so these three views must be given.
		setupFilters();
		setClick(alarmsLayout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reminderFilterSpinner != null) {
					// Position 2 is the with-reminder entry; the spinner's listener turns it into
					// reminderFilter 1 and reloads.
					reminderFilterSpinner.setSelection(2);
				}
			}
		});
		setClick(noMarksReminderButtonHide, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the notice that a reminder's mark was not found; it comes back on the
				// next failed lookup.
				show(DateFormatter.this.noMarksReminderLayout, false);
			}
		});
		View.OnClickListener focusText = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DateFormatter.this.markText != null) {
					DateFormatter.this.markText.requestFocus();
				}
			}
		};
		setClick(noMarksAddMarkLayout, focusText);
		setClick(noMarksAddMarkAddText, focusText);
		setClick(listViewUpFolderLayout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});
		setClick(flagButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFlagMenu(v);
			}
		});
		setClick(reminderButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReminderMenu(v);
			}
		});
		View.OnClickListener send = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMark();
			}
		};
		setClick(btnSendLayout, send);
		setClick(btnSend, send);
		View.OnClickListener attach = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPicture();
			}
		};
		setClick(addMarkImg, attach);
		setClick(attachButton, attach);
		setClick(menuImg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreenMenu(v);
			}
		});

		// The menu button and a long press both open the mark menu for the SearchMark stored in
		// the view's tag; a row tap enters a folder or opens the editor, and an element tap goes
		// to markActionListener.
		adapter = new MarkListAdapter(activity, marks, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v != null ? v.getTag() : null;
				if (tag instanceof SearchMark) {
					showMarkMenu(v, (SearchMark) tag);
				}
			}
		}, new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchMark mark) {
				if (mark == null) {
					return;
				}
				if (mark.isFolder) {
					// A folder row is entered through its startId, which becomes folderId for the
					// reload.
					openFolder(mark.startId);
				} else {
					openMarkEditor(mark);
				}
			}
		}, new MarkListAdapter.OnMarkClickListener() {
			@Override
			public void onMarkClick(SearchMark mark) {
				if (mark != null && markActionListener != null) {
					markActionListener.onMarkElementClick(mark.elementType, mark.elementId);
				}
			}
		}, null, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Object tag = v != null ? v.getTag() : null;
				if (tag instanceof SearchMark) {
					showMarkMenu(v, (SearchMark) tag);
					return true;
				}
				return false;
			}
		}, null, null, false);
		listView.setAdapter(adapter);

		// Draws the panel for the starting state: no flag, no reminder, no pictures.
		updateNewMarkPanel();
		// A search text given to the constructor opens the search, which loads on its own before
		// the load below.
		if (searchString.length() > 0) {
			openSearch(searchString);
		}
		// Both are read again in onStart and each reload, so they stay current after binding.
		updateFavorite();
		refreshMarks();
	}

	/**
	 * These helpers skip null views, which is how optional views from bindViews are tolerated.
	 */
	private static void show(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean isShown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private static void setClick(View v, View.OnClickListener listener) {
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}

	/**
	 * The colour list is "all" followed by one entry per FLAG_NAMES slot, in the order of
	 * FavoriteStore.flagAt; the listener maps a position back with flagAt(position - 1), so both
	 * sides must use that same order.
	 */
	private void setupFilters() {
		ArrayList<String> flags = new ArrayList<String>();
		flags.add("Все флажки");
		for (int i = 0; i < FLAG_NAMES.length; i++) {
			flags.add(flagName(FavoriteStore.flagAt(i)));
		}
		colorFilter.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, flags));
		colorFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 means no filter (-1). The spinner reports position 0 once after it is
				// set up; that equals the starting flagFilter of -1, so no extra reload happens.
				int flag = position == 0 ? -1 : FavoriteStore.flagAt(position - 1);
				if (colorFilterImage != null) {
					// With no filter, getFlagIconName(-1, true) gives "vmg_empty", so the icon is
					// blank.
					colorFilterImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + getFlagIconName(flag, true)));
				}
				if (flag != flagFilter) {
					flagFilter = flag;
					refreshMarks();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ArrayList<String> reminders = new ArrayList<String>();
		reminders.add("Все пометки");
		reminders.add("Без напоминания");
		reminders.add("С напоминанием");
		reminderFilterSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, reminders));
		reminderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 gives -1 (all), 1 gives 0 (without a reminder), 2 gives 1 (with one);
				// only value 1 draws the active alarm icon.
				int value = position - 1;
				if (reminderFilterImage != null) {
					reminderFilterImage.setImageDrawable(ResourceUtils.loadDrawable(reminderIcon(value == 1, false)));
				}
				// Like the colour spinner, the first report of position 0 matches the starting -1
				// and does not reload.
				if (value != reminderFilter) {
					reminderFilter = value;
					refreshMarks();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Loading

	/** The element whose marks are shown. */
	private Element element() {
		// The element's type is ownerId; the same pair selects the marks in refreshMarks and
		// updateAlarms.
		return ElementFactory.getElement(elementId, ownerId);
	}

	/** Loads the marks again: the folder shown, or the found ones while searching. */
	public void refreshMarks() {
		// Before bindViews, listView is null, so calls from lifecycle methods that come early do
		// nothing.
		if (fragment == null || listView == null) {
			return;
		}
		// The old loader is cancelled, and the new requestId below makes any of its pages that
		// still arrive fail the check in handleMessage.
		if (loader != null) {
			loader.cancel();
		}
		// The query covers the element and both filters; the search text and folder are given to
		// the loader separately.
		String query = ReminderQueries.MarkQuery.build(ownerId, elementId, flagFilter, reminderFilter, true);
		// While the search is closed, a leftover searchString plays no part in the load.
		final String text = searchOpen ? searchString : "";
		loader = new MarksLoader(text, query, MarksTable.MRK_TEXT, fragment.getHandler(), PAGE_SIZE,
				text.length() > 0 ? -1 : folderId, new CursorMapper() {
			@Override
			public Object map(Cursor c) {
				// Reads columns by position, so their order must match the query that
				// ReminderQueries.MarkQuery.build produces; columns 4 and 5 give the mark's
				// element id and type.
				Element target = ElementFactory.getElement(c.getInt(4), c.getInt(5));
				SearchMark mark = new SearchMark(target, c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12),
						c.getInt(10), c.getInt(7), c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
				// Each mark carries the search text it was loaded with.
				mark.searchText = text;
				return mark;
			}
		});
		// The preloader, and the search spinner while a search is running, stay up until a page of
		// this request arrives.
		requestId = loader.load();
		show(preloaderLayout, true);
		show(searchProgress, text.length() > 0);
		updateAlarms();
	}

	/** Takes the loader's pages; true for the messages that were this controller's. */
	public boolean handleMessage(Message msg) {
		// False for foreign or outdated messages, so the fragment can handle them itself.
		if (msg == null || (msg.what != MSG_FIRST_PAGE && msg.what != MSG_NEXT_PAGE) || msg.arg1 != requestId) {
			return false;
		}
		if (msg.what == MSG_FIRST_PAGE) {
			// A first page replaces the whole list, so rows from an earlier folder, filter or
			// search never mix in.
			marks.clear();
		}
		if (msg.obj instanceof List) {
			for (Object o : (List<?>) msg.obj) {
				if (o instanceof SearchMark) {
					marks.add((SearchMark) o);
				}
			}
		}
		adapter.notifyDataSetChanged();
		show(preloaderLayout, false);
		show(searchProgress, false);
		updateListState();
		findMatches();
		// A page shorter than PAGE_SIZE is taken as the last one for the start-mark lookup.
		goToStartMark(((List<?>) msg.obj).size() < PAGE_SIZE);
		return true;
	}

	private void updateListState() {
		boolean empty = marks.isEmpty();
		// Inside a folder the list stays visible even when empty, so the up-folder row can still
		// be tapped.
		show(listViewLayout, !empty || folderId >= 0);
		show(listViewUpFolderLayout, folderId >= 0 && !searchOpen);
		show(noMarksScrollView, empty);
		if (noMarksCaptionText != null) {
			// Caption priority: an active search text comes first, then any filter, then a folder,
			// then the plain empty text. An empty folder with a flag filter shows the filter
			// caption.
			noMarksCaptionText.setText(searchOpen && searchString.length() > 0 ? "Ничего не найдено"
					: (flagFilter != -1 || reminderFilter != -1) ? "Нет пометок с такими флажком и напоминанием"
					: folderId >= 0 ? "Папка пуста" : "Пометок пока нет");
		}
	}

	/**
	 * Shows (and, with tryOpenReminder, opens) the mark the screen was opened for, once, looking
	 * in each page as it comes; a reminder's mark missing after the last page is reported.
	 */
	private void goToStartMark(boolean lastPage) {
		// Nothing was asked for: neither an increment id nor a key.
		if (startIncrementId < 0 && startKey == null) {
			return;
		}
		for (int i = 0; i < marks.size(); i++) {
			SearchMark m = marks.get(i);
			// Either id matches, but a folder never counts, so a folder with that id is passed
			// over.
			boolean same = m.incrementId == startIncrementId
					|| (startKey != null && m.serialId == startKey.first && m.numberId == startKey.second);
			if (same && !m.isFolder) {
				listView.setSelection(i);
				// Both ids are cleared so later pages and reloads do not jump again.
				startIncrementId = -1;
				startKey = null;
				if (tryOpenReminder) {
					tryOpenReminder = false;
					openMarkEditor(m);
				}
				return;
			}
		}
		// Reported only after the last page, because the mark may still come in a later page; the
		// flag is cleared so the notice appears once.
		if (tryOpenReminder && lastPage) {
			show(noMarksReminderLayout, true);
			if (noMarksReminderMessage != null) {
				noMarksReminderMessage.setText("Пометка с напоминанием не найдена: возможно, она удалена");
			}
			tryOpenReminder = false;
		}
	}

	/** The number of this element's marks whose reminder time has come, in the alarms strip. */
	private void updateAlarms() {
		// Counts marks with state 0 or more and a reminder time from 1 up to now in epoch seconds;
		// a reminder of 0 (none) or a future one is not counted.
		int due = 0;
		Cursor c = AppInfo.query("SELECT COUNT(*) FROM " + MarksTable.NAME + " WHERE " + MarksTable.MRK_ELEMENT_TYPE
				+ " = ? AND " + MarksTable.MRK_ELEMENT_ID + " = ? AND " + MarksTable.MRK_STATE + " >= 0 AND "
				+ MarksTable.MRK_REMINDER + " > 0 AND " + MarksTable.MRK_REMINDER + " <= ?",
				String.valueOf(ownerId), String.valueOf(elementId), String.valueOf(System.currentTimeMillis() / 1000L));
		try {
			if (c.moveToFirst()) {
				due = c.getInt(0);
			}
		} finally {
			c.close();
		}
		// The strip and its counter show only when at least one reminder is due.
		show(alarmsLayout, due > 0);
		show(alarmAnimationLayout, due > 0);
		if (alarmCaption != null) {
			alarmCaption.setText("Сработавшие напоминания");
		}
		if (alarmAnimationCountText != null) {
			alarmAnimationCountText.setText(StringUtils.formatCount(due));
		}
	}

	private void updateFavorite() {
		// The star row shows only for a favourite element; the drawable is set only in that case.
		boolean favorite = FavoriteStore.isFavorite(ownerId, elementId);
		show(favoriteLayout, favorite);
		if (favorite && favoriteImg != null) {
			favoriteImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_favorites_star"));
		}
	}

	// ---------------------------------------------------------------------------------------
	// Folders

	/** The folder shown (-1: the top level). */
	public int getFolderId() {
		return folderId;
	}

	private void openFolder(int id) {
		// The load that follows shows the new folder's contents and the up row.
		folderId = id;
		refreshMarks();
	}

	/** Goes to the parent of the folder shown. */
	private void goUp() {
		// Reads the folder's own row for its parent; if that row is missing, parent stays -1 and
		// the top level opens.
		Cursor c = AppInfo.query("SELECT " + MarksTable.MRK_FOLDER_ID + " FROM " + MarksTable.NAME + " WHERE "
				+ MarksTable.MRK_ID + " = ?", String.valueOf(folderId));
		int parent = -1;
		try {
			if (c.moveToFirst()) {
				parent = c.getInt(0);
			}
		} finally {
			c.close();
		}
		openFolder(parent);
	}

	/** Asks for a folder name and adds the folder inside the folder shown. */
	public void showCreateFolderDialog() {
		final EditText edit = new EditText(activity);
		edit.setHint("Название папки");
		new AlertDialog.Builder(activity)
				.setTitle("Новая папка")
				.setView(edit)
				.setPositiveButton("Создать", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = edit.getText().toString().trim();
						if (title.length() == 0) {
							Toast.makeText(activity, "Введите название папки", Toast.LENGTH_LONG).show();
							return;
						}
						createFolder(title);
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
	}

	/** Adds a folder: a mark row of the folder shown, marked as a folder. */
	private void createFolder(String title) {
		// At the top level there is no parent record; inside a folder it is looked up in the
		// reminder cache by folderId.
		Element.ReminderRecord parent = folderId >= 0 ? FavoriteStore.reminderCache().find(folderId) : null;
		// Created as an ordinary mark with no flag or reminder, then marked as a folder by a
		// direct row update; a negative id skips the update, but the list still reloads.
		int id = FavoriteStore.createMark(element(), title, 0, 0, parent, null, false, null, null, null);
		if (id >= 0) {
			ContentValues cv = new ContentValues();
			cv.put(MarksTable.MRK_IS_FOLDER, 1);
			AppInfo.getDatabase().update(MarksTable.NAME, cv, MarksTable.MRK_ID + " = ?", new String[] {String.valueOf(id)});
		}
		refreshMarks();
	}

	// ---------------------------------------------------------------------------------------
	// Filters and search

	/**
	 * Makes a mark of that flag colour visible: a flag filter for another colour and the
	 * reminder filter are cleared.
	 */
	public void changeFiltersForMarkToBeVisible(int flag) {
		// For example, with flagFilter 3 a new mark with flag 4 clears it, while with flagFilter 4
		// it stays. A set reminder filter is always cleared.
		boolean changed = false;
		if (flagFilter != -1 && flagFilter != flag) {
			flagFilter = -1;
			if (colorFilter != null) {
				colorFilter.setSelection(0);
			}
			changed = true;
		}
		if (reminderFilter != -1) {
			reminderFilter = -1;
			if (reminderFilterSpinner != null) {
				reminderFilterSpinner.setSelection(0);
			}
			changed = true;
		}
		// One reload covers both cleared filters.
		if (changed) {
			refreshMarks();
		}
	}

	/** Searches the marks for the text (the search opens for non-empty text). */
	public void setSearchString(String text) {
		// The text is trimmed and null becomes ""; empty text closes an open search and otherwise
		// does nothing.
		searchString = text != null ? text.trim() : "";
		if (searchString.length() > 0) {
			openSearch(searchString);
		} else if (searchOpen) {
			closeSearch();
		}
	}

	/** With true, the mark the screen was opened for has its reminder opened once found. */
	public void setTryOpenReminder(boolean tryOpenReminder) {
		this.tryOpenReminder = tryOpenReminder;
	}

	private void openSearch(String text) {
		// The search replaces the filter panel while it is open.
		searchOpen = true;
		show(searchLayout, true);
		show(filterLayout, false);
		if (searchText != null) {
			searchText.setText(text);
			searchText.requestFocus();
		}
		// Set after setText because the text watcher may already have stored a trimmed value; the
		// value passed in is the one the load uses.
		searchString = text;
		refreshMarks();
	}

	private void closeSearch() {
		searchOpen = false;
		searchString = "";
		show(searchLayout, false);
		// The text field is left as it is; searchString is reset and the load below uses no search
		// text.
		BaseActivity.hideKeyboard(activity, searchText);
		refreshMarks();
	}

	private void findMatches() {
		// Matches are looked for only with a non-empty search text; otherwise the navigation shows
		// nothing.
		matches.find(marks, searchOpen && searchString.length() > 0);
		matches.show(searchNavigationLayout, searchNavigationText, listView, searchOpen);
	}

	private void stepMatch(int step) {
		matches.step(step);
		matches.show(searchNavigationLayout, searchNavigationText, listView, searchOpen);
	}

	// ---------------------------------------------------------------------------------------
	// Marks

	private void openMarkEditor(SearchMark mark) {
		// The result comes back to onActivityResult with a code other than requestCode, which
		// reloads the list.
		BaseActivity.startActivityForResultLogged(fragment, MarksListController.markEditorIntent(activity, mark),
				String.format(Locale.ROOT, "emrc:mark e=%d:%d inc=%d", mark.elementType, mark.elementId, mark.incrementId));
	}

	private Point screen() {
		return pointProvider != null ? pointProvider.getPoint() : new Point(0, 0);
	}

	/** The menu of a mark: rename, open its element, delete. */
	private void showMarkMenu(View anchor, final SearchMark mark) {
		// The up row and section headers have no menu.
		if (mark.isUp || mark.isSectionHeader) {
			return;
		}
		ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
		items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", mark.isFolder ? "Переименовать папку" : "Изменить текст",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRenameMark(activity, mark, mark.elementId, mark.elementType, "emrc_popup:change_mark", adapter);
					}
				}));
		// Offered only for a plain mark with an element and only when an element listener was
		// given.
		if (!mark.isFolder && mark.element != null && elementClickListener != null) {
			items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", "Открыть",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							elementClickListener.onElementClick(mark.element, 3);
						}
					}));
		}
		items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
				mark.isFolder ? "Удалить папку" : "Удалить пометку", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete(mark);
					}
				}));
		Point p = screen();
		ContextMenu.show(items, activity, anchor, p.x, p.y, 0, 0, false);
	}

	private void confirmDelete(final SearchMark mark) {
		new AlertDialog.Builder(activity)
				.setTitle("Пометка")
				.setMessage(mark.isFolder ? "Удалить папку? Пометки из неё перейдут в папку выше." : "Удалить пометку?")
				.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is read again after deleting, so the removed row and any moved
						// content show from the database.
						FavoriteStore.deleteMark(mark.element, mark.incrementId);
						refreshMarks();
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
	}

	/** The menu of the panel: a new folder, the filters. */
	private void showScreenMenu(View anchor) {
		ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
		items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_mark_folder_new", "Создать папку",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCreateFolderDialog();
					}
				}));
		// The label follows the filter panel's state when the menu is built.
		items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", isShown(filterLayout) ? "Скрыть фильтры" : "Фильтры",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						show(filterLayout, !isShown(filterLayout));
					}
				}));
		Point p = screen();
		ContextMenu.show(items, activity, anchor, p.x, p.y, 0, 0, false);
	}

	/** Chooses the flag of the new mark. */
	private void showFlagMenu(View anchor) {
		ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
		for (int i = 0; i < FLAG_NAMES.length; i++) {
			// Uses the same flagAt order as the colour filter, so each entry's name, icon and
			// stored flag agree.
			final int flag = FavoriteStore.flagAt(i);
			items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;" + getFlagIconName(flag, false), flagName(flag),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							newFlag = flag;
							updateNewMarkPanel();
						}
					}));
		}
		Point p = screen();
		ContextMenu.show(items, activity, anchor, p.x, p.y, 0, 0, false);
	}

	/** Chooses the reminder of the new mark among the quick offsets of the reminder dialog. */
	private void showReminderMenu(View anchor) {
		ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
		items.add(new ContextMenu.ContextMenuItem(reminderIcon(false, true), "Без напоминания", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newReminder = 0;
				updateNewMarkPanel();
			}
		}));
		// Uses the shorter of the two arrays, so every label has an offset.
		int n = Math.min(ReminderDialogs.relativeLabels.length, ReminderDialogs.reminderOffsets.length);
		for (int i = 0; i < n; i++) {
			final Point offset = ReminderDialogs.reminderOffsets[i];
			items.add(new ContextMenu.ContextMenuItem(reminderIcon(true, true), ReminderDialogs.relativeLabels[i],
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The time is computed when the entry is tapped, not when the menu is
							// built.
							newReminder = reminderTime(offset);
							updateNewMarkPanel();
						}
					}));
		}
		Point p = screen();
		ContextMenu.show(items, activity, anchor, p.x, p.y, 0, 0, false);
	}

	/**
	 * Now moved by the offset (Calendar field, amount), in epoch seconds; a negative amount
	 * moves by its size and then sets the default start time of reminders.
	 */
	private static int reminderTime(Point offset) {
		// For example, an offset of (Calendar.DAY_OF_MONTH, -1) gives tomorrow at the default
		// start hour and minute with seconds 0, and (Calendar.HOUR_OF_DAY, 2) gives exactly two
		// hours from now.
		Calendar c = Calendar.getInstance();
		c.add(offset.x, Math.abs(offset.y));
		if (offset.y < 0) {
			c.set(Calendar.HOUR_OF_DAY, ReminderDialogs.getDefaultStartHour());
			c.set(Calendar.MINUTE, ReminderDialogs.getDefaultStartMinute());
			c.set(Calendar.SECOND, 0);
		}
		return (int) (c.getTimeInMillis() / 1000L);
	}

	private void updateNewMarkPanel() {
		if (flagButton != null) {
			flagButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + getFlagIconName(newFlag, false)));
		}
		if (reminderButton != null) {
			reminderButton.setImageDrawable(ResourceUtils.loadDrawable(reminderIcon(newReminder > 0, false)));
		}
		if (sendMarkPanelReminderText != null) {
			show(sendMarkPanelReminderText, newReminder > 0);
			// The seconds are multiplied by 1000L so the product is a long and does not overflow
			// int.
			sendMarkPanelReminderText.setText(newReminder > 0
					? "Напомнить " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(newReminder * 1000L)) : "");
		}
		// The picture strip shows only while at least one picture is picked.
		show(sendAttachmentsScrollView, !attachments.isEmpty());
	}

	/** Adds the mark of the panel to the folder shown. */
	private void sendMark() {
		String text = markText != null ? markText.getText().toString().trim() : "";
		// A mark may have no text when pictures are attached; only both missing is refused.
		if (text.length() == 0 && attachments.isEmpty()) {
			Toast.makeText(activity, "Введите текст пометки", Toast.LENGTH_LONG).show();
			return;
		}
		StringBuilder full = new StringBuilder();
		if (!attachments.isEmpty()) {
			// Pictures go before the text: one picture and the text "hi" give
			// "[attachments][img]uri[/img][/attachments]hi".
			full.append("[attachments]");
			for (Uri uri : attachments) {
				full.append("[img]").append(uri).append("[/img]");
			}
			full.append("[/attachments]");
		}
		full.append(text);
		Element.ReminderRecord folder = folderId >= 0 ? FavoriteStore.reminderCache().find(folderId) : null;
		int id = FavoriteStore.createMark(element(), full.toString(), newFlag, newReminder, folder, null, false, null, null, null);
		// On failure the panel keeps its text, flag, reminder and pictures so nothing typed is
		// lost.
		if (id < 0) {
			Toast.makeText(activity, "Не удалось сохранить пометку", Toast.LENGTH_LONG).show();
			return;
		}
		if (markText != null) {
			markText.setText("");
		}
		// Must run before newFlag is reset, so filters that would hide the new mark are cleared
		// for its real flag.
		changeFiltersForMarkToBeVisible(newFlag);
		newFlag = 0;
		newReminder = 0;
		attachments.clear();
		if (sendAttachmentsPanel != null) {
			sendAttachmentsPanel.removeAllViews();
		}
		updateNewMarkPanel();
		BaseActivity.hideKeyboard(activity, markText);
		refreshMarks();
		if (actionCallback != null) {
			actionCallback.onAction();
		}
	}

	/** Picks a picture for the new mark, asking for the permission first when needed. */
	private void pickPicture() {
		// The permission is requested only when it is missing and a requester was given; without a
		// requester the picker opens anyway.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& permissionRequester != null) {
			permissionRequester.requestPermission();
			return;
		}
		startPicker();
	}

	private void startPicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The picked picture comes back to onActivityResult with this requestCode.
		fragment.startActivityForResult(intent, requestCode);
	}

	private void addAttachment(final Uri uri) {
		attachments.add(uri);
		if (sendAttachmentsPanel != null) {
			final ImageView image = new ImageView(activity);
			// A 64 dp square thumbnail in pixels: at density 2.0 it is 128 px.
			int size = Math.round(64 * activity.getResources().getDisplayMetrics().density);
			image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageURI(uri);
			// A tap on a thumbnail removes both the picture and its view.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					attachments.remove(uri);
					sendAttachmentsPanel.removeView(image);
					updateNewMarkPanel();
				}
			});
			sendAttachmentsPanel.addView(image);
		}
		updateNewMarkPanel();
	}

	// ---------------------------------------------------------------------------------------
	// Forwarded from the fragment

	/** The picture picked for the new mark, or the return from the mark editor (the list reloads). */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this code is the picker; every other code reloads, which covers the mark editor's
		// return.
		if (requestCode == this.requestCode) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				addAttachment(data.getData());
			}
		} else {
			refreshMarks();
		}
	}

	/** The picture picker opens once the permission is granted. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The picker opens only when the first permission in the result is granted; a refusal does
		// nothing.
		if (requestCode == this.requestCode && grantResults != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPicker();
		}
	}

	/** Back closes the search, then leaves the folder; false when there is nothing to close. */
	public boolean handleBackPressed() {
		// Back closes an open search first; only with no search open does it go up a folder.
		if (searchOpen) {
			closeSearch();
			return true;
		}
		if (folderId >= 0) {
			goUp();
			return true;
		}
		return false;
	}

	/** The marks reload when the screen becomes the active one again. */
	public void onActiveChanged(boolean active) {
		// Only a change from inactive to active reloads; repeated true calls do not.
		boolean wasActive = this.active;
		this.active = active;
		if (active && !wasActive) {
			refreshMarks();
		}
	}

	public void onStart() {
		updateFavorite();
	}

	public void onResume() {
		refreshMarks();
	}

	public void onPause() {
		// Pages are not loaded while paused; onResume starts a new load.
		if (loader != null) {
			loader.cancel();
		}
		BaseActivity.hideKeyboard(activity, markText);
	}

	public void onStop() {
		if (loader != null) {
			loader.cancel();
		}
		// With requestId -1, pages a cancelled loader still sends are ignored.
		requestId = -1;
		AppLog.debug(TAG, "stopped");
	}
}
