package app.ui;

import java.util.ArrayList;

/**
 * The WebDAV file storage the app works with. The INI's "webdav" holds the storage's address,
 * or several addresses separated by ';' (the "settings", counted from 0); "webdav_title" names
 * it; "webdav_users_folder", "webdav_top_folder" and "webdav_groups_folder" name its folders for
 * users' files, the top organisation's files and the departments' files.
 */
public class AppState {

	/** The scheme of the app's own links to a file in the storage: webdav://path. */
	public static final String WEBDAV_SCHEME = "webdav://";

	/** The storage the app is signed in to. */
	public static class SessionInfo {

		private final String serverUrl;

		public SessionInfo(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		/** The storage's address without a trailing slash. */
		public String getServerUrl() {
			return serverUrl;
		}
	}

	/** What a link names in the storage: found or not, the file's path and the setting (-1: any). */
	public static class WebdavTarget {

		public final boolean found;
		public final String url;
		public final int index;

		public WebdavTarget(boolean found, String url, int index) {
			this.found = found;
			this.url = url;
			this.index = index;
		}
	}

	/** The storage's addresses, without trailing slashes. */
	public static ArrayList<String> getSettings() {
		ArrayList<String> result = new ArrayList<String>();
		for (String url : ConfigReader.getValue("webdav", "").split(";")) {
			url = url.trim();
			while (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			if (url.length() > 0) {
				result.add(url);
			}
		}
		return result;
	}

	/** True when the INI names a file storage, so that the app offers files. */
	public static boolean isWebdavEnabled() {
		return getSettings().size() > 0;
	}

	/** The storage of the first setting, or null when there is none. */
	public static SessionInfo getSession() {
		ArrayList<String> settings = getSettings();
		return settings.isEmpty() ? null : new SessionInfo(settings.get(0));
	}

	/** The storage's name shown over its files. */
	public static String getTitle() {
		return ConfigReader.getValue("webdav_title", "Файлы");
	}

	public static String getUsersFolder() {
		return ConfigReader.getValue("webdav_users_folder", "users");
	}

	public static String getTopFolder() {
		return ConfigReader.getValue("webdav_top_folder", "common");
	}

	public static String getGroupsFolder() {
		return ConfigReader.getValue("webdav_groups_folder", "groups");
	}

	/**
	 * What a link names in the storage: a webdav:// link names a path in any setting (index -1);
	 * a link starting with a setting's address names the path after it in that setting.
	 */
	public static WebdavTarget resolveWebdav(String link) {
		if (link != null) {
			if (link.startsWith(WEBDAV_SCHEME)) {
				return new WebdavTarget(true, link.substring(WEBDAV_SCHEME.length()), -1);
			}
			ArrayList<String> settings = getSettings();
			for (int i = 0; i < settings.size(); i++) {
				String server = settings.get(i);
				if (link.equals(server) || link.startsWith(server + "/")) {
					return new WebdavTarget(true, link.substring(server.length()), i);
				}
			}
		}
		return new WebdavTarget(false, link, -1);
	}

	/**
	 * The full address of a path (or of an address already in the storage) in the setting of
	 * that index; null for a null path or an index with no setting.
	 */
	public static String resolveUrl(String path, int index) {
		ArrayList<String> settings = getSettings();
		if (path == null || index < 0 || index >= settings.size()) {
			return null;
		}
		String server = settings.get(index);
		if (path.startsWith(server)) {
			return path;
		}
		WebdavTarget target = resolveWebdav(path);
		String rest = target.found ? target.url : path;
		return server + (rest.startsWith("/") ? rest : "/" + rest);
	}
}
