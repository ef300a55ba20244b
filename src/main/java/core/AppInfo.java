package core;

import android.content.Context;

import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Facts about the installed application.
 */
public class AppInfo {

	/** The version name of the installed package, or "" when it can't be read. */
	public static String getVersion() {
		Context ctx = ApplicationCustom.getAppContext();
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
