package contacts;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.AppLog;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import logging.ContactOperation;
import logging.ServerUrls;

/**
 * The server's requests about elements: the user's contact groups and their users, and the
 * plain request every element store sends. A request goes to UrlUtils.getBaseUrl() + path with
 * the user and the session; the server answers a JSON object whose non-empty "error" tells a
 * failure.
 */
public class ElementRequests {

	/** What a request gives back: its answer, or the error text when it failed (answer null). */
	public interface Result {
		void onResult(JSONObject answer, String error);
	}

	/** Moves a contact group: (true, true) to the start, (true, false) up, (false, false) down, (false, true) to the end. */
	public static ContactOperation moveGroup(Element group, boolean towardStart, boolean toEnd, Handler owner, Runnable onDone) {
		if (group == null) {
			return null;
		}
		String direction = towardStart ? (toEnd ? "start" : "up") : (toEnd ? "end" : "down");
		return run(owner, onDone, "/contacts/group/move", params("group_id", group.getId(), "direction", direction));
	}

	/** Renames a contact group. */
	public static ContactOperation renameGroup(Element group, String name, Handler owner, Runnable onDone) {
		if (group == null || name == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/group/rename", params("group_id", group.getId(), "name", name));
	}

	/** Deletes a contact group. */
	public static ContactOperation deleteGroup(Element group, Handler owner, Runnable onDone) {
		if (group == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/group/delete", params("group_id", group.getId()));
	}

	/** Takes a user out of a contact group, and so out of the contacts. */
	public static ContactOperation removeFromGroup(Element user, Element group, Handler owner, Runnable onDone) {
		if (user == null || group == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/user/remove", params("user_id", user.getId(), "group_id", group.getId()));
	}

	/** Moves a user from one contact group to another. */
	public static ContactOperation moveToGroup(Element user, Element fromGroup, Element toGroup, Handler owner, Runnable onDone) {
		if (user == null || toGroup == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/user/move", params("user_id", user.getId(), "from_id", fromGroup == null ? -1 : fromGroup.getId(), "group_id", toGroup.getId()));
	}

	/** Moves a user from one contact group (null: the one that holds the user) into a new group of this name. */
	public static ContactOperation moveToNewGroup(Element user, Element fromGroup, String groupName, Handler owner, Runnable onDone) {
		if (user == null || groupName == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/user/move", params("user_id", user.getId(), "from_id", fromGroup == null ? -1 : fromGroup.getId(), "group_name", groupName));
	}

	/** Adds a user to a contact group. */
	public static ContactOperation addToGroup(Element user, Element group, Handler owner, Runnable onDone) {
		if (user == null || group == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/user/add", params("user_id", user.getId(), "group_id", group.getId()));
	}

	/** Adds a user to a new contact group of this name. */
	public static ContactOperation addToNewGroup(Element user, String groupName, Handler owner, Runnable onDone) {
		if (user == null || groupName == null) {
			return null;
		}
		return run(owner, onDone, "/contacts/user/add", params("user_id", user.getId(), "group_name", groupName));
	}

	/** The parameters of a request from name, value pairs. */
	public static Map<String, String> params(Object... nameValues) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			map.put(String.valueOf(nameValues[i]), String.valueOf(nameValues[i + 1]));
		}
		return map;
	}

	/**
	 * Sends a POST in the background; done gets the answer on the main thread (null and the error
	 * when the request failed or the server answered an error).
	 */
	public static void send(String path, Map<String, String> params, Result done) {
		async("POST", path, params, done);
	}

	/** Sends a GET in the background; done gets the answer on the main thread, as send does. */
	public static void get(String path, Map<String, String> params, Result done) {
		async("GET", path, params, done);
	}

	private static void async(final String method, final String path, final Map<String, String> params, final Result done) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				String error;
				try {
					answer = request(method, path, params);
					error = answer.optString("error", "");
				} catch (Exception e) {
					AppLog.error("ELREQ", "request " + path, e);
					error = "Не удалось сделать запрос на сервер";
				}
				final JSONObject finalAnswer = error.length() == 0 ? answer : null;
				final String finalError = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (done != null) {
							done.onResult(finalAnswer, finalError);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sends a request and reads its JSON answer (on the calling thread). GET puts the parameters
	 * in the address, POST sends them as a form.
	 */
	public static JSONObject request(String method, String path, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				query.append('&').append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		String url = ServerUrls.resolve(UrlUtils.getBaseUrl() + path + "?user_id=__USER_ID__&session_id=__SESSION_ID__");
		boolean post = "POST".equals(method);
		if (!post) {
			url = url + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			UserAgentHelper.applyUserAgent(conn);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			if (post) {
				byte[] body = (query.length() > 0 ? query.substring(1) : "").getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("response code " + code + " for " + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/** Starts a contact operation; its owner hears of the end (message 15). */
	private static ContactOperation run(Handler owner, Runnable onDone, String path, Map<String, String> params) {
		ContactOperation op = new ContactOperation(owner, path, params, onDone);
		op.start();
		return op;
	}
}
