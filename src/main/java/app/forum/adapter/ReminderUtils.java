package app.forum.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import contacts.Element;
import favorites.FavoriteStore;

/**
 * Texts of marks and reminders: dates and folder titles.
 */
public class ReminderUtils {

	/** The date of an epoch-seconds time, "dd.MM.yyyy", with the time "dd.MM.yyyy HH:mm"; "" for none. */
	public static String formatDate(int epochSeconds, boolean withTime) {
		if (epochSeconds <= 0) {
			return "";
		}
		String pattern = withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSeconds * 1000L));
	}

	/** The title of the element's mark folder with this id, "" for the top level or an unknown folder. */
	public static String folderTitle(Element element, int folderId) {
		if (folderId < 0) {
			return "";
		}
		Element.ReminderRecord folder = FavoriteStore.reminderCache().find(folderId);
		return (folder == null || folder.text == null) ? "" : folder.text;
	}
}
