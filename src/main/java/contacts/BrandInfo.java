package contacts;

import app.ui.ConfigReader;

/**
 * The names an external brand gives the app, from the INI ("brand_title", "brand_subtitle");
 * shown instead of the app's own when the account belongs to such a brand.
 */
public class BrandInfo {

	/** The brand's name of the app, "" when the INI gives none. */
	public static String getTitle() {
		return ConfigReader.getValue("brand_title", "");
	}

	/** The line under the brand's name, "" when the INI gives none. */
	public static String getSubtitle() {
		return ConfigReader.getValue("brand_subtitle", "");
	}
}
