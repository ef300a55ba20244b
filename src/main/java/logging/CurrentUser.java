package logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import account.AccountUtils;
import app.ui.Logger;
import contacts.BaseContact;
import contacts.ElementFactory;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The signed-in user: the user of the saved account (AccountUtils) while a session is held
 * (Logger). Users are elements of type 2.
 */
public class CurrentUser {

	/** The element type of a user. */
	public static final int USER_TYPE = 2;

	/** The signed-in user's id, or -1 when no account is saved. */
	public static int getId() {
		return AccountUtils.getInt("user_id", -1);
	}

	/** The id of the organisation or community the user's account belongs to, or -1. */
	public static int getAccountId() {
		return AccountUtils.getInt("org_id", -1);
	}

	/** The signed-in user as a contact, or null when no account is saved. */
	public static BaseContact getCurrent() {
		int id = getId();
		return id > 0 ? (BaseContact) ElementFactory.getElement(id, USER_TYPE) : null;
	}

	/** True while a user is signed in: an account is saved and a session is held. */
	public static boolean isAuthorized() {
		return getId() > 0 && Logger.isActive();
	}

	/** The server's clock now, in seconds since 1970: the device's clock moved by the saved offset. */
	public static int getServerTime() {
		return (int) (System.currentTimeMillis() / 1000 + AccountUtils.getInt("time_offset", 0));
	}

	/**
	 * The end of a message about a request that failed: the given detail while the device is
	 * online, otherwise that there is no connection.
	 */
	public static String detailText(String detail) {
		Context ctx = ApplicationCustom.getAppContext();
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (cm != null && (info == null || !info.isConnected())) {
				return " - нет подключения к сети";
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return detail;
	}
}
