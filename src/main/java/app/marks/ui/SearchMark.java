package app.marks.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

import app.about.DateFormatter;
import app.forum.adapter.ReminderUtils;
import app.ui.ResourceUtils;
import contacts.Element;

/**
 * A row of a mark list: a mark or a mark folder (one row of ReminderQueries.MarkQuery.build),
 * or the list's "up" and section header rows. Two rows are the same when they show the same
 * mark.
 */
public class SearchMark {

	/** The element the mark belongs to. */
	public final Element element;
	public final int elementType;
	public final int elementId;
	/** The mark's key (serialId, numberId) and row id. */
	public final int serialId;
	public final int numberId;
	public final int incrementId;
	public String text;
	/** Flag colour, 0 for none. */
	public int flag;
	/** The folder the mark is in, -1 at the top level. */
	public final int folderId;
	/** Last change, epoch seconds. */
	public int dateModify;
	public final boolean isFolder;
	/** Reminder time, epoch seconds; 0 for none. */
	public int reminder;
	/** Place among the marks of its folder. */
	public final int position;
	/** The folder a tap on the row lists: a folder's own id, otherwise the given one. */
	public int startId;
	public final boolean isProtected;
	public final boolean isHidden;
	/** The row leads up to the parent folder. */
	public boolean isUp = false;
	/** The row only heads a section of the list. */
	public boolean isSectionHeader = false;
	/** The text the mark was found with, highlighted in its title. */
	public String searchText = "";

	public SearchMark(Element element, int numberId, String text, int flag, int folderId, int dateModify, int dir,
			int reminder, int position, int startId, boolean isProtected, boolean isHidden, int incrementId, int serialId) {
		this.element = element;
		this.elementType = element != null ? element.getType() : -1;
		this.elementId = element != null ? element.getId() : -1;
		this.numberId = numberId;
		this.text = text != null ? text : "";
		this.flag = flag;
		this.folderId = folderId;
		this.dateModify = dateModify;
		this.isFolder = dir != 0;
		this.reminder = reminder;
		this.position = position;
		this.startId = isFolder ? incrementId : startId;
		this.isProtected = isProtected;
		this.isHidden = isHidden;
		this.incrementId = incrementId;
		this.serialId = serialId;
	}

	/** Background colour of the row. */
	public int getColor() {
		if (isUp) {
			return Color.parseColor("#5B7590");
		}
		if (isSectionHeader || isFolder) {
			return Color.parseColor("#F3F4F7");
		}
		return Color.WHITE;
	}

	/** -1: no reminder; 0: a reminder still to come; 1: a reminder whose time has come. */
	public int getAlarmState() {
		if (reminder <= 0) {
			return -1;
		}
		return reminder <= System.currentTimeMillis() / 1000L ? 1 : 0;
	}

	/** The picture over a folder's icon: its flag, or nothing. */
	public Drawable getIcon() {
		if (!isUp && flag > 0) {
			return ResourceUtils.loadDrawable("@drawable;" + DateFormatter.getFlagIconName(flag, false));
		}
		return ResourceUtils.loadDrawable("@drawable;vmg_empty");
	}

	/** The date of the last change. */
	public String getDateModText() {
		return ReminderUtils.formatDate(dateModify, true);
	}

	/** The reminder line: its time, or "" without one. */
	public String getReminderText() {
		return reminder > 0 ? "Напомнить " + ReminderUtils.formatDate(reminder, true) : "";
	}

	/** The element's name. */
	public String getElementText() {
		return element != null ? element.getName() : "";
	}

	/**
	 * The title line: the first line of the text without its attachments block. Where the
	 * search text occurs it is bold, marked and drawn at textSize instead of the view's
	 * currentSize.
	 */
	public CharSequence getTitle(float textSize, float currentSize, TextPaint paint) {
		String body = text;
		if (body.startsWith("[attachments]")) {
			int end = body.indexOf("[/attachments]");
			body = end >= 0 ? body.substring(end + "[/attachments]".length()) : "";
		}
		body = body.trim();
		int eol = body.indexOf('\n');
		String line = eol >= 0 ? body.substring(0, eol).trim() : body;
		SpannableString title = new SpannableString(line);
		if (searchText == null || searchText.length() == 0 || currentSize <= 0) {
			return title;
		}
		String lower = line.toLowerCase(Locale.getDefault());
		String what = searchText.toLowerCase(Locale.getDefault());
		int from = lower.indexOf(what);
		while (from >= 0) {
			int to = from + what.length();
			title.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.setSpan(new BackgroundColorSpan(Color.parseColor("#FFF3A0")), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.setSpan(new RelativeSizeSpan(textSize / currentSize), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			from = lower.indexOf(what, to);
		}
		return title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SearchMark)) {
			return false;
		}
		SearchMark m = (SearchMark) o;
		return incrementId >= 0 && m.incrementId == incrementId && m.isUp == isUp && m.isSectionHeader == isSectionHeader;
	}

	@Override
	public int hashCode() {
		return incrementId;
	}
}
