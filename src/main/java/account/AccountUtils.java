package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.ui.AppLog;
import app.ui.Logger;
import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementRequests;
import org.json.JSONObject;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * The account this app works under, kept in the "account" preferences, and the count of the
 * app's tracked events. The saved account holds:
 * <ul>
 * <li>"login", "user_id" and "org_id" (the organisation or community the user belongs to);</li>
 * <li>"kind": what the account is, "org", "company", "community" or "person";</li>
 * <li>"role" in it: "owner", "member", "guest" or "employee"; "all_groups" (bool): every group
 * of the organisation is shown;</li>
 * <li>"edition": the flavour of the app the account was issued for (the isXxx flags below);</li>
 * <li>"catalogue": "on", "blocked" (shown but closed) or anything else for none;</li>
 * <li>"root_group" and "default_forums": element keys ("type:id", the latter ';'-separated);</li>
 * <li>"area", "title", "subtitle", "brand_title", "update_url" and "time_offset" (seconds the
 * server's clock is ahead of the device's).</li>
 * </ul>
 */
public class AccountUtils {

	/** Preferences file that holds the account. */
	public static final String PREFS = "account";

	/** The forums a new account is subscribed to, read from the saved account. */
	public static final ArrayList<Element> defaultForums = new ArrayList<Element>();

	private static SharedPreferences prefs;
	private static String login = "";

	/** Opens the account's preferences. */
	public static void init(Context ctx) {
		prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Reads the saved account again. */
	public static void refresh(Context ctx) {
		if (prefs == null) {
			init(ctx);
		}
		login = prefs.getString("login", "");
		defaultForums.clear();
		for (String key : prefs.getString("default_forums", "").split(";")) {
			Logger.MessageKey k = Element.parseKey(key);
			if (Element.isValidKey(k)) {
				defaultForums.add(ElementFactory.getElement(k.second, k.first));
			}
		}
		AppLog.debug("ACCOUNT", String.format("account '%s'", login));
		if (Logger.isActive()) {
			loadSettings();
		}
	}

	/**
	 * Asks the server in the background for the settings it keeps for the account (GET /account:
	 * kind, role, catalogue, root_group...) and saves them beside the account.
	 */
	private static void loadSettings() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject account = ElementRequests.request("GET", "/account", null).optJSONObject("account");
					if (account == null) {
						return;
					}
					SharedPreferences.Editor editor = prefs.edit();
					for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
						String key = keys.next();
						editor.putString(key, account.optString(key));
					}
					editor.apply();
				} catch (Exception e) {
					AppLog.error("ACCOUNT", "account settings", e);
				}
			}
		}).start();
	}

	/**
	 * Saves the account a registration or sign-in has got: login, password and name, the user's
	 * id when known (above 0), and whether the app is to sign in with it ("sign_in"). The session
	 * token given becomes the session held (Logger); without one ("") the app signs in with the
	 * account saved.
	 */
	public static void saveAccount(Context ctx, boolean signIn, String login, String password, int userId, String token, String name) {
		if (prefs == null) {
			init(ctx);
		}
		SharedPreferences.Editor editor = prefs.edit()
				.putString("login", login)
				.putString("password", password)
				.putString("name", name)
				.putBoolean("sign_in", signIn);
		if (userId > 0) {
			editor.putString("user_id", String.valueOf(userId));
		}
		editor.apply();
		ctx.getSharedPreferences(Logger.PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
		Logger.reconnect();
		refresh(ctx);
	}

	/** Counts one more occurrence of an event and logs it. */
	public static void track(Context ctx, String event) {
		if (prefs == null) {
			init(ctx);
		}
		int count = prefs.getInt("event_" + event, 0) + 1;
		prefs.edit().putInt("event_" + event, count).apply();
		AppLog.info("TRACK", String.format("%s #%d", event, count));
	}

	/** A text of the saved account, or the default when it has none. */
	public static String getString(String key, String defaultValue) {
		if (prefs == null) {
			Context ctx = ApplicationCustom.getAppContext();
			if (ctx == null) {
				return defaultValue;
			}
			init(ctx);
		}
		return prefs.getString(key, defaultValue);
	}

	/** A number of the saved account, or the default when it has none or it isn't a number. */
	public static int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getString(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static boolean is(String key, String value) {
		return getString(key, "").equalsIgnoreCase(value);
	}

	private static boolean isEdition(String edition) {
		return is("edition", edition);
	}

	/** The account belongs to an organisation (the organisation's mode of the app). */
	public static boolean isOrgMode() {
		return is("kind", "org");
	}

	/** The account is a company's. */
	public static boolean isCompanyMode() {
		return is("kind", "company");
	}

	/** The account is a community's. */
	public static boolean isCommunity() {
		return is("kind", "community");
	}

	/** Every group of the organisation is shown, not only the user's own. */
	public static boolean isAllGroupsMode() {
		return "1".equals(getString("all_groups", "")) || "true".equals(getString("all_groups", ""));
	}

	public static boolean isOwner() {
		return is("role", "owner");
	}

	public static boolean isMember() {
		return is("role", "member");
	}

	public static boolean isGuest() {
		return is("role", "guest");
	}

	/** The user is an organisation's employee: searches look for staff, departments and groups. */
	public static boolean isEmployee() {
		return is("role", "employee");
	}

	/** The user catalogue is offered in the menus. */
	public static boolean isCatalogueEnabled() {
		return is("catalogue", "on") || isCatalogueBlocked();
	}

	/** The user catalogue is offered but closed to this account. */
	public static boolean isCatalogueBlocked() {
		return is("catalogue", "blocked");
	}

	/** The organisation's top group, or null when the account has none. */
	public static Element getRootGroup() {
		Logger.MessageKey key = Element.parseKey(getString("root_group", ""));
		return Element.isValidKey(key) ? ElementFactory.getElement(key.second, key.first) : null;
	}

	/** The area the user registers in, sent with the registration. */
	public static String getArea() {
		return getString("area", "");
	}

	/** The title the account sets for the app, or "". */
	public static String getCustomTitle() {
		return getString("title", "");
	}

	/** The subtitle the account sets for the app, or "". */
	public static String getCustomSubtitle() {
		return getString("subtitle", "");
	}

	/** The brand's title in a branded edition. */
	public static String getBrandedTitle() {
		return getString("brand_title", "");
	}

	/** Where updates come from outside the market, or "" to use the market. */
	public static String getUpdateUrl() {
		return getString("update_url", "");
	}

	/** The word shown before the version number. */
	public static String getVersionPrefix() {
		return isClientVersion() ? "Клиентская версия" : "Версия";
	}

	/** The app's version name, or "" when it can't be read. */
	public static String getVersionNumber() {
		Context ctx = ApplicationCustom.getAppContext();
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The first half of the developer screen's password: the saved account's login. Without a
	 * saved account it is a new random text on every call, so that no input matches.
	 */
	public static String getPrefix() {
		String value = getString("login", "");
		return value.length() > 0 ? value : UUID.randomUUID().toString();
	}

	/** The second half of the developer screen's password: the saved account's user id. */
	public static String getSuffix() {
		return getString("user_id", "");
	}

	// The editions ("edition" of the saved account).

	public static boolean isScrapTradingPlatform() {
		return isEdition("scrap_trading");
	}

	public static boolean isGrainTradingPlatform() {
		return isEdition("grain_trading");
	}

	public static boolean isProcurementPlatform() {
		return isEdition("procurement");
	}

	public static boolean isSugarTradingPlatform() {
		return isEdition("sugar_trading");
	}

	public static boolean isGrainNewsAgency() {
		return isEdition("grain_news");
	}

	public static boolean isMetalNewsAgency() {
		return isEdition("metal_news");
	}

	public static boolean isDebtCommunicator() {
		return isEdition("debt");
	}

	public static boolean isCargoPlatform() {
		return isEdition("cargo");
	}

	public static boolean isWarehouseServices() {
		return isEdition("warehouse");
	}

	public static boolean isIndustrialEquipment() {
		return isEdition("industrial_equipment");
	}

	public static boolean isRealEstate() {
		return isEdition("real_estate");
	}

	/** A brand's own edition, with its title and logo. */
	public static boolean isBranded() {
		return isEdition("branded");
	}

	/** An edition whose brand is described by the brand's own data (BrandInfo). */
	public static boolean isExternalBrand() {
		return isEdition("external_brand");
	}

	/** The edition for a company's clients. */
	public static boolean isClientVersion() {
		return isEdition("client");
	}

	/** One of the community editions below. */
	public static boolean isCommunityVersion() {
		return isCorporateForEmployees() || isCorporateForClients() || isClosedCommunity() || isOpenCommunity();
	}

	public static boolean isCorporateForEmployees() {
		return isEdition("corporate_employees");
	}

	public static boolean isCorporateForClients() {
		return isEdition("corporate_clients");
	}

	public static boolean isClosedCommunity() {
		return isEdition("closed_community");
	}

	/** The edition for open (public) communities. */
	public static boolean isOpenCommunity() {
		return isEdition("open_community");
	}
}
