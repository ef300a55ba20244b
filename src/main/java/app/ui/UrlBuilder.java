package app.ui;

import android.net.Uri;

/**
 * Builds addresses in a file storage from the server's address and folder names.
 */
public class UrlBuilder {

	/** Collects the server's address and the folders, one after the other. */
	public static class Builder {

		private String serverUrl = "";
		private final StringBuilder path = new StringBuilder();

		/** The server's address the path goes under; a trailing slash is dropped. */
		public Builder setServerUrl(String url) {
			serverUrl = url == null ? "" : url;
			while (serverUrl.endsWith("/")) {
				serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			}
			return this;
		}

		/** Adds a folder (or several, separated by '/'), each name encoded for an address. */
		public Builder addPath(String folder) {
			if (folder != null) {
				for (String name : folder.split("/")) {
					if (name.length() > 0) {
						path.append('/').append(Uri.encode(name));
					}
				}
			}
			return this;
		}

		/** The address so far: the server's address, the folders, and a closing slash. */
		public String build(Builder builder) {
			return builder.serverUrl + builder.path + "/";
		}
	}
}
