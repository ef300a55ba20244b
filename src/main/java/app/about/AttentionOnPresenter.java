package app.about;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.marks.ui.SearchMark;
import app.ui.BundleUtils;
import callbacks.ElementClickListener;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * The marks list of the attention screen: all the user's marks with the flag colour and
 * reminder filters and search, as on the marks tab (MarksListController, view mode 1), in a
 * screen of its own. A tap on a mark's element goes to the screen's element listener; opened
 * for a reminder ("marks_try_open_reminder"), the list shows the marks with a reminder. This
 * screen adds no marks: the panel for a new mark stays hidden.
 */
public class AttentionOnPresenter extends MarksListController {

	private final ElementClickListener elementClickListener;

	public AttentionOnPresenter(BaseActivity activity, ElementClickListener elementClickListener, boolean tryOpenReminder) {
		super(activity, null, 1, tryOpenReminder, 0, 0);
		this.elementClickListener = elementClickListener;
	}

	/** Takes the screen's views (addMarkCaption may be null) and sets them up. */
	public void bindViews(LinearLayout baseLayout, LinearLayout listLayout, ListView listView, ScrollView noMarksScrollView,
			LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
			TextView noMarksCaptionText, TextView noMarksCaptionTextInvisible, LinearLayout noMarksAddMarkLayout,
			LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout, LinearLayout filterLayout, ImageView addMarkImg,
			View addMarkCaption, LinearLayout sendMarkPanel, LinearLayout searchLayout, LinearLayout searchNavigationLayout,
			LinearLayout searchCloseLayout, ImageView searchClose, LinearLayout searchEditLayout, EditText searchText,
			ImageView searchBtn, ImageView searchProgress, ImageView searchBtnDefault, ImageView searchNavigationPrevBtn,
			ImageView searchNavigationNextBtn, TextView searchNavigationText, LinearLayout colorFilterLayout, Spinner colorFilter,
			ImageView colorFilterImage, LinearLayout searchBtnLayout, ImageView searchBtnFromFilters,
			LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout preloaderLayout,
			ImageView preloaderImage) {
		this.listLayout = listLayout;
		this.listView = listView;
		this.noMarksLayout = noMarksTotalLayout;
		this.noMarksReminderLayout = noMarksReminderLayout;
		this.noMarksReminderMessage = noMarksReminderMessage;
		this.noMarksCaptionText = noMarksCaptionText;
		this.filterLayout = filterLayout;
		this.searchLayout = searchLayout;
		this.searchEditLayout = searchEditLayout;
		this.searchText = searchText;
		this.searchProgress = searchProgress;
		this.searchNavigationLayout = searchNavigationLayout;
		this.searchNavigationText = searchNavigationText;
		this.colorFilter = colorFilter;
		this.colorFilterImage = colorFilterImage;
		this.reminderFilter = reminderFilter;
		this.reminderFilterImage = reminderFilterImage;
		this.preloaderLayout = preloaderLayout;

		for (View v : new View[] { noMarksCaptionTextInvisible, noMarksAddMarkLayout, noMarksDummyBottomLayout, addMarkImg,
				addMarkCaption, sendMarkPanel }) {
			show(v, false);
		}
		show(baseLayout, true);
		show(noMarksTotalLayout, true);
		show(colorFilterLayout, true);
		show(reminderFilterLayout, true);
		show(filterLayout, true);
		BaseActivity.setupLoadingImage(preloaderImage);
		setupCommon(new View[] { searchBtn, searchBtnDefault, searchBtnLayout, searchBtnFromFilters },
				new View[] { searchCloseLayout, searchClose }, searchNavigationNextBtn, searchNavigationPrevBtn, new View[0],
				noMarksReminderButtonHide);
	}

	/** A tap on a mark's element goes to the screen's element listener, with the mark's place. */
	@Override
	protected void onMarkElementClick(SearchMark mark) {
		if (elementClickListener != null) {
			elementClickListener.onElementClick(mark.element, marks.indexOf(mark));
		}
	}

	/** The screen is shown again or hidden; shown, it reads the marks again. */
	public void setVisible(boolean shown) {
		boolean wasVisible = visible;
		visible = shown;
		if (shown && !wasVisible) {
			reloadMarks();
		}
	}

	/** A new start of the screen: asked for a reminder, it shows the marks with a reminder. */
	public void handleNewIntent(Intent intent) {
		if (intent != null && BundleUtils.getBoolean(intent, "marks_try_open_reminder", false)) {
			showActiveReminders = true;
			if (reminderFilter != null) {
				reminderFilter.setSelection(2);
			}
		}
	}

	/** A mark edited in the mark editor: the list is read again. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3113 && resultCode == Activity.RESULT_OK) {
			reloadMarks();
		}
	}

	/** The strip of active reminders is brought up to date as the screen starts. */
	public void onStart() {
		updateAlarms();
	}

	/** Stopped, the screen stops reading marks. */
	public void onStop() {
		if (loader != null) {
			loader.cancel();
		}
	}
}
