/*
 * Serves the app's HTTP calls from memory on one context. Each exchange is parsed into a Request
 * holding the query, the urlencoded or multipart form, the files and the body, and its user comes
 * from the session token. The request then goes by path to file sending, an HTML page or the api
 * switch. handle is synchronized, so requests run one at a time over the shared PortalData,
 * reports, versions and packages. Maps and Lists built here go out through Json.write. An unknown
 * path gets 404 and an exception gets 500 with its text, while answers in the error shape keep
 * status 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.PortalData.Account;
import stubs.PortalData.Group;
import stubs.PortalData.Message;
import stubs.PortalData.Node;
import stubs.PortalData.Place;
import stubs.PortalData.StoredFile;

/**
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps its state in memory (PortalData, seeded at start) and answers
 * each endpoint the app calls in the format the app parses, computed from the request and that
 * state. It listens on 127.0.0.1 only. Run alone: java -cp target/stubs stubs.PortalServer [port]
 *
 * Requests name the user and the session as user_id and session_id in the query (web pages:
 * auth_token); a session is opened by POST /local/login (login, password), which answers
 * {"user_id", "token", "name"}. A failed request still answers 200 with {"error": "..."} where
 * the caller reads that. See {@link #api} for the endpoints.
 */
public class PortalServer {

	/** The placeholder secret the registration screens sign their requests with. */
	private static final String REGISTRATION_KEY = "YOUR_SECRET_KEY";

	private static final String[] COLORS = { "#4653C8", "#2E9D5B", "#C8463F", "#D48A1E", "#7A4BC2", "#1E8FB0" };

	private final HttpServer server;
	private final PortalData data = new PortalData();

	/** Log reports and screenshots received: their parameters and the size of what came. */
	private final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	/** Market versions published, and their packages, by package name. */
	private final Map<String, String> versions = new HashMap<String, String>();
	private final Map<String, byte[]> packages = new HashMap<String, byte[]>();

	/** One request: its query, its form fields (urlencoded or multipart), its files and body. */
	private static class Request {
		final HttpExchange exchange;
		final String path;
		final boolean post;
		final Map<String, String> query;
		final Map<String, String> form = new HashMap<String, String>();
		final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
		final byte[] body;
		/** The server's address as the client reached it. */
		final String base;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			path = exchange.getRequestURI().getPath();
			post = exchange.getRequestMethod().equals("POST");
			query = parseQuery(exchange.getRequestURI().getRawQuery());
			body = readAll(exchange.getRequestBody());
			base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded")) {
				// An urlencoded body is always decoded as UTF-8, whatever charset its Content-Type
				// names.
				form.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			} else if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), form, files);
			}
		}

		/** A parameter: from the form, else from the query. */
		String param(String name, String defaultValue) {
			String value = form.get(name);
			return value != null ? value : query.getOrDefault(name, defaultValue);
		}

		int intParam(String name, int defaultValue) {
			try {
				return Integer.parseInt(param(name, "").trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public PortalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to put in the app's "server" setting. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			Integer me = user(r);
			if (r.path.startsWith("/avatar/") || r.path.startsWith("/files/") || r.path.equals("/app/download")) {
				sendFile(r);
			} else if (r.path.equals("/channel/new") || r.path.equals("/register") || r.path.startsWith("/element/") || r.path.startsWith("/apps/") || r.path.startsWith("/charts")) {
				send(exchange, 200, "text/html", page(r, me));
			} else {
				Object answer = api(r, me);
				if (answer == null) {
					send(exchange, 404, "text/plain", "unknown endpoint " + r.exchange.getRequestMethod() + " " + r.path + " " + r.query.keySet());
				} else if (answer instanceof String) {
					send(exchange, 200, "text/html", (String) answer);
				} else {
					send(exchange, 200, "application/json", Json.write(answer));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The signed-in user of the request: the owner of its session (session_id, or a web page's auth_token), else null. */
	private Integer user(Request r) {
		String token = r.query.getOrDefault("session_id", r.query.get("auth_token"));
		Integer id = token == null ? null : data.sessions.get(token);
		String claimed = r.query.get("user_id");
		return id != null && (claimed == null || claimed.equals(String.valueOf(id))) ? id : null;
	}

	/** The settings the portal keeps for the user's account: an organisation's staff get its catalogue; its update address. */
	private Object account(Integer me) {
		if (me == null) {
			return NO_SESSION;
		}
		PortalData.Node org = data.orgOf(data.node(PortalData.USER, me));
		return Json.obj("account", Json.obj("catalogue", org == null ? "" : "on", "update_url", data.account(me).updateUrl));
	}

	private static Map<String, Object> error(String text) {
		return Json.obj("error", text);
	}

	private static final Map<String, Object> NO_SESSION = error("Требуется вход в учетную запись");

	/**
	 * The JSON endpoints (and the HTML selects of the registration forms); null for an unknown
	 * path. Those of the signed-in user answer NO_SESSION without a session.
	 */
	private Object api(Request r, Integer me) throws Exception {
		Account acc = me == null ? null : data.account(me);
		switch (r.path) {
			case "/":
				return r.query.containsKey("minitel") || r.query.containsKey("talvovan_uniqname") ? lookup(r) : search(r, me);
			case "/account":
				return account(me);
			case "/element":
				return element(r, me);
			case "/portal/info":
				return portalInfo(r, me);
			case "/portal/startpage":
				return Json.obj("startpage", startPage(r));
			case "/app/version":
				return appVersion(r, me);
			case "/logs/upload":
			case "/logs/screenshot":
				return report(r, me);
			case "/logs":
				return Json.obj("reports", reports);
			case "/local/login":
				return login(r);
			case "/local/check_email":
				return checkEmail(r);
			case "/local/register":
				return register(r);
			case "/local/region":
			case "/local/region_part":
			case "/local/sity":
				return places(r);
			case "/community/rename":
				return renameCommunity(r, me);
			case "/community/invite":
				return invite(r, me);
			case "/org/add":
				return me == null ? Json.obj("company", "false", "error", "invalid user") : addOrg(r, me);
			case "/forum/position":
				return position(r, me);
			case "/forum/entry":
				return entry(r, me);
			case "/forum/message/history":
				return history(r, me);
			case "/forum/messages":
				return feedMessages(r, me);
			case "/catalog":
			case "/catalog/search":
				return catalog(r, me);
			case "/services/available":
			case "/services/search":
				return findServices(r, acc);
			default:
				break;
		}
		if (!isUserPath(r.path)) {
			return null;
		}
		if (acc == null) {
			return NO_SESSION;
		}
		if (r.path.startsWith("/contacts")) {
			return contacts(r, me, acc);
		}
		switch (r.path) {
			case "/forums":
				return forums(r, me, acc);
			case "/forums/read": {
				Node n = data.node(r.intParam("type", 0), r.intParam("id", -1));
				if (n == null) {
					return error("Элемент не найден");
				}
				data.markRead(me, n);
				return Json.obj("status", "ok", "unread", 0);
			}
			case "/forums/lookup": {
				Map<String, Object> unread = new LinkedHashMap<String, Object>();
				for (String key : r.param("keys", "").split(",")) {
					Node n = data.node(key);
					if (n != null) {
						unread.put(n.key(), data.unread(me, n));
					}
				}
				return Json.obj("unread", unread);
			}
			case "/subscriptions/set":
				return subscribe(r, me, acc);
			case "/services":
				return services(r, acc);
			case "/services/add":
			case "/services/set":
				return setService(r, acc);
			case "/users/complain": {
				Node n = data.node(r.intParam("type", 0), r.intParam("id", -1));
				if (n == null) {
					return error("Элемент не найден");
				}
				data.complaints.add(Json.obj("from", me, "about", n.key(), "source", r.param("source", ""), "date", now()));
				return Json.obj("status", "ok", "id", data.complaints.size());
			}
			case "/blacklist/set": {
				Node n = data.node(PortalData.USER, r.intParam("user_id", -1));
				if (n == null || n.id == me) {
					return error("Пользователь не найден");
				}
				if (r.intParam("block", 0) == 1) {
					acc.blacklist.add(n.id);
				} else {
					acc.blacklist.remove(n.id);
				}
				return Json.obj("status", "ok", "blocked", acc.blacklist.contains(n.id));
			}
			case "/blacklist/list": {
				List<Object> users = new ArrayList<Object>();
				for (int id : acc.blacklist) {
					users.add(element(data.node(PortalData.USER, id), me, r.base));
				}
				return Json.obj("users", users);
			}
			case "/notes":
				return Json.obj("notes", acc.notes);
			case "/notes/create":
				return Json.obj("note", data.addNote(me, r.param("tab", ""), "", ""));
			case "/notes/save":
				return saveNote(r, acc);
			case "/notifications":
				return Json.obj("notifications", acc.notifications);
			case "/notifications/read": {
				int id = r.intParam("id", -1);
				boolean removed = acc.notifications.removeIf(n -> ((Integer) n.get("id")) == id);
				return removed ? Json.obj("status", "ok") : error("Уведомление не найдено");
			}
			case "/portal/startpage/save":
				return saveStartPage(r, me);
			case "/portal/startpage/background": {
				StoredFile image = r.files.get("image");
				if (image == null) {
					return error("Нет изображения");
				}
				return Json.obj("url", r.base + "/files/" + data.storeFile(image.name, image.bytes) + "/" + image.name);
			}
			case "/forum/material/add":
				return addMaterial(r, me);
			case "/forum/message":
				return feedMessage(r, me);
			case "/forum/message/save":
				return saveFeedMessage(r, me);
			case "/messages":
				return conversation(r, me);
			case "/messages/send":
				return sendMessage(r, me);
			default:
				return null;
		}
	}

	private static boolean isUserPath(String path) {
		return path.startsWith("/contacts/") || List.of("/contacts", "/forums", "/forums/read", "/forums/lookup", "/subscriptions/set", "/services",
				"/services/add", "/services/set", "/users/complain", "/blacklist/set", "/blacklist/list", "/notes", "/notes/create", "/notes/save",
				"/notifications", "/notifications/read", "/portal/startpage/save", "/portal/startpage/background", "/forum/material/add", "/forum/message",
				"/forum/message/save", "/messages", "/messages/send").contains(path);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- elements

	private String avatar(Node n, String base) {
		return base + (n.photo.length() > 0 ? n.photo : "/avatar/" + n.type + "/" + n.id + ".png");
	}

	private static String color(Node n) {
		return COLORS[Math.abs(n.type * 31 + n.id) % COLORS.length];
	}

	/** An element as Element.parse reads it, seen by the user me (null: a guest). */
	private Map<String, Object> element(Node n, Integer me, String base) {
		Map<String, Object> props = Json.obj("description", n.description, "access", !n.closed || (me != null && data.isMember(n, me)),
				"minitel", n.minitel, "uniq_name", n.uniq);
		props.putAll(n.extra);
		List<String> children = new ArrayList<String>();
		if (n.type == PortalData.ORG) {
			props.put("is_organization", true);
		} else if (n.type == PortalData.DEPARTMENT) {
			props.put("group_in_org_type", "Отдел");
		} else if (n.type == PortalData.SERVICE) {
			props.put("app_url", base + "/apps/" + n.id);
		} else if (n.type == PortalData.CHANNEL) {
			props.put("closed", n.closed);
			props.put("members", n.members.size());
		} else if (n.type == PortalData.USER) {
			props.put("fired", n.fired);
			children.addAll(data.memberships(n));
		}
		for (Node child : data.nodes.values()) {
			if (child.parent.equals(n.key()) && (child.type == PortalData.DEPARTMENT || child.type == PortalData.CHANNEL)) {
				children.add(child.key());
			}
		}
		Map<String, Object> json = Json.obj("type", n.type, "id", n.id, "name", n.name, "avatar", avatar(n, base), "forum_id", n.forumId,
				"kind", 0, "parent", n.parent, "deleted", false, "hidden", false, "feed", n.type == PortalData.CHANNEL || n.type == PortalData.FORUM || n.forumId > 0 && n.type == PortalData.USER,
				"service", n.type == PortalData.SERVICE, "color", color(n), "children", children, "props", props);
		if (me != null) {
			int unread = data.unread(me, n);
			json.put("counters", Json.obj("1", n.type == PortalData.USER ? unread : 0, "2", n.type == PortalData.USER ? 0 : unread, "3", 0));
		}
		if (n.type == PortalData.USER) {
			json.putAll(Json.obj("status", n.status, "online", n.online, "typing", false, "last_seen", n.lastSeen, "avatar_file", ""));
			Message last = null;
			for (Message m : data.messages) {
				if (me != null && PortalData.between(m, me, n.id)) {
					last = m;
				}
			}
			if (last != null) {
				json.put("message", Json.obj("text", last.text, "date", last.date));
			}
		}
		return json;
	}

	/** GET /element?type&id: an element, a contact group of the user (-1) or a note of the user (-10). */
	private Object element(Request r, Integer me) {
		int type = r.intParam("type", 0);
		int id = r.intParam("id", -1);
		Account acc = me == null ? null : data.account(me);
		if (type == PortalData.GROUP && acc != null) {
			for (Group g : acc.groups) {
				if (g.id == id) {
					return group(g, me);
				}
			}
		} else if (type == PortalData.NOTE && acc != null) {
			for (Map<String, Object> note : acc.notes) {
				if (note.get("id").equals(id)) {
					return Json.obj("type", type, "id", id, "name", note.get("title"), "record_type", note.get("type"),
							"record_format", note.get("format"), "record_subtype", note.get("subtype"));
				}
			}
		} else if (data.node(type, id) != null) {
			return element(data.node(type, id), me, r.base);
		} else if (type == PortalData.CHANNEL && data.node(PortalData.DEPARTMENT, id) != null) {
			// The app lists a user's department as the channel of the department's id (4:id).
			Map<String, Object> channel = element(data.node(PortalData.DEPARTMENT, id), me, r.base);
			channel.put("type", type);
			return channel;
		}
		return error("Элемент не найден");
	}

	// ---------------------------------------------------------------- contacts

	/** The users of a contact group; a linked group holds the staff of its element but the user. */
	private List<Integer> users(Group g, int me) {
		if (g.linked.isEmpty()) {
			return g.users;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (Node u : data.staff(g.linked)) {
			if (!u.fired && u.id != me) {
				ids.add(u.id);
			}
		}
		return ids;
	}

	private Map<String, Object> group(Group g, int me) {
		return Json.obj("type", PortalData.GROUP, "id", g.id, "name", g.name, "kind", g.linked.isEmpty() ? 0 : 1, "linked", g.linked,
				"users", users(g, me), "deleted", false);
	}

	private static Group find(Account acc, int id) {
		for (Group g : acc.groups) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	/** GET /contacts and the POSTs that change the contact groups. */
	private Object contacts(Request r, int me, Account acc) {
		if (r.path.equals("/contacts")) {
			List<Object> groups = new ArrayList<Object>();
			LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
			for (Group g : acc.groups) {
				groups.add(group(g, me));
				ids.addAll(users(g, me));
			}
			List<Object> users = new ArrayList<Object>();
			for (int id : ids) {
				users.add(element(data.node(PortalData.USER, id), me, r.base));
			}
			return Json.obj("groups", groups, "users", users);
		}
		if (r.path.startsWith("/contacts/group/")) {
			Group g = find(acc, r.intParam("group_id", -1));
			if (g == null) {
				return error("Группа не найдена");
			}
			switch (r.path) {
				case "/contacts/group/move": {
					int from = acc.groups.indexOf(g);
					String direction = r.param("direction", "");
					int to = direction.equals("start") ? 0 : direction.equals("up") ? from - 1 : direction.equals("down") ? from + 1
							: direction.equals("end") ? acc.groups.size() - 1 : -1;
					if (to < 0 || to >= acc.groups.size()) {
						return error("Группу нельзя сдвинуть так");
					}
					acc.groups.add(to, acc.groups.remove(from));
					break;
				}
				case "/contacts/group/rename":
					if (r.param("name", "").trim().isEmpty()) {
						return error("Не задано имя группы");
					}
					g.name = r.param("name", "").trim();
					break;
				case "/contacts/group/delete":
					acc.groups.remove(g);
					break;
				default:
					return null;
			}
			return Json.obj("status", "ok", "group_id", g.id);
		}
		Node user = data.node(PortalData.USER, r.intParam("user_id", -1));
		if (user == null) {
			return error("Пользователь не найден");
		}
		Group target = find(acc, r.intParam("group_id", -1));
		if (target == null && r.param("group_name", "").trim().length() > 0) {
			for (Group g : acc.groups) {
				if (g.linked.isEmpty() && g.name.equals(r.param("group_name", "").trim())) {
					target = g;
				}
			}
			if (target == null) {
				target = data.addGroup(me, r.param("group_name", "").trim());
			}
		}
		switch (r.path) {
			case "/contacts/user/remove":
				if (target == null || !target.users.contains(user.id)) {
					return error(target != null && !target.linked.isEmpty() ? "Состав группы отдела меняется в отделе" : "Пользователя нет в группе");
				}
				target.users.remove((Integer) user.id);
				break;
			case "/contacts/user/move":
			case "/contacts/user/add": {
				if (target == null) {
					return error("Группа не найдена");
				}
				if (!target.linked.isEmpty()) {
					return error("Состав группы отдела меняется в отделе");
				}
				if (r.path.endsWith("move")) {
					int fromId = r.intParam("from_id", -1);
					for (Group g : acc.groups) {
						if (g != target && (g.id == fromId || fromId < 0) && g.users.remove((Integer) user.id)) {
							break;
						}
					}
				} else if (target.users.contains(user.id)) {
					return error("Пользователь уже в группе");
				}
				if (!target.users.contains(user.id)) {
					target.users.add(user.id);
				}
				break;
			}
			default:
				return null;
		}
		return Json.obj("status", "ok", "group_id", target.id);
	}

	// ---------------------------------------------------------------- forums, subscriptions, services

	/** GET /forums: the channels and forums the user is in or subscribed to, in that order. */
	private Object forums(Request r, int me, Account acc) {
		LinkedHashSet<String> keys = new LinkedHashSet<String>(acc.subscriptions.keySet());
		for (Node n : data.ofType(PortalData.CHANNEL)) {
			if (n.members.contains(me)) {
				keys.add(n.key());
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (String key : keys) {
			Node n = data.node(key);
			if (n != null) {
				Map<String, Object> json = element(n, me, r.base);
				json.putAll(Json.obj("unread", data.unread(me, n), "position", list.size(), "subscribed", acc.subscriptions.containsKey(key),
						"notify", acc.subscriptions.getOrDefault(key, false)));
				list.add(json);
			}
		}
		return Json.obj("forums", list);
	}

	private Object subscribe(Request r, int me, Account acc) {
		Node n = data.node(r.intParam("type", 0), r.intParam("id", -1));
		if (n == null || (n.type != PortalData.CHANNEL && n.type != PortalData.FORUM)) {
			return error("Канал не найден");
		}
		if (r.intParam("subscribe", 0) != 1) {
			acc.subscriptions.remove(n.key());
		} else if (n.closed && !data.isMember(n, me)) {
			return error("Подписка открыта только участникам сообщества");
		} else {
			acc.subscriptions.put(n.key(), true);
		}
		return Json.obj("status", "ok", "subscribed", acc.subscriptions.containsKey(n.key()));
	}

	/** GET /services: the user's services. */
	private Object services(Request r, Account acc) {
		List<Object> list = new ArrayList<Object>();
		for (String key : acc.services) {
			Node n = data.node(key);
			if (n != null) {
				list.add(Json.obj("type", n.type, "id", n.id, "title", n.name, "start_url", r.base + "/apps/" + n.id,
						"own_urls", r.base + "/apps/" + n.id, "priority", 0, "position", list.size()));
			}
		}
		return Json.obj("services", list);
	}

	/** GET /services/available (those the user hasn't) and /services/search?word&offset&limit. */
	private Object findServices(Request r, Account acc) {
		List<Object> found = new ArrayList<Object>();
		boolean search = r.path.endsWith("search");
		String word = r.param("word", "");
		for (Node n : data.ofType(PortalData.SERVICE)) {
			if (search ? PortalData.matches(n.name, word) || PortalData.matches(n.description, word) : acc == null || !acc.services.contains(n.key())) {
				found.add(element(n, null, r.base));
			}
		}
		if (!search) {
			return Json.obj("services", found);
		}
		int offset = Math.max(0, r.intParam("offset", 0));
		int limit = Math.max(1, r.intParam("limit", 30));
		int end = Math.min(found.size(), offset + limit);
		return Json.obj("services", offset < end ? found.subList(offset, end) : List.of(), "next_offset", end < found.size() ? end : -1);
	}

	private Object setService(Request r, Account acc) {
		Node n = data.node(r.intParam("type", 0), r.intParam("id", -1));
		if (n == null || n.type != PortalData.SERVICE) {
			return error("Сервис не найден");
		}
		boolean enable = r.path.endsWith("add") || r.intParam("enable", 0) == 1;
		if (enable && r.path.endsWith("add") && acc.services.contains(n.key())) {
			return error("Сервис уже добавлен");
		}
		acc.services.remove(n.key());
		if (enable) {
			acc.services.add(n.key());
		}
		return Json.obj("status", "ok", "enabled", enable);
	}

	/** The forum a key names, a department's channel (4:id) being the department, as element() maps it. */
	private Node forum(String key) {
		Node n = data.node(key);
		return n == null && key.startsWith(PortalData.CHANNEL + ":") ? data.node(PortalData.DEPARTMENT + key.substring(1)) : n;
	}

	/** GET /forum/position?minitel=KEY: what the user can do about the forum. */
	private Object position(Request r, Integer me) {
		Node n = forum(r.param("minitel", ""));
		Map<String, Object> actions = new LinkedHashMap<String, Object>();
		if (n != null && me != null && (n.type == PortalData.CHANNEL || n.type == PortalData.FORUM || n.type == PortalData.DEPARTMENT)) {
			actions.put(data.isMember(n, me) ? "leave" : "join", data.isMember(n, me) ? "Покинуть" : "Вступить");
		}
		return Json.obj("actions", actions);
	}

	/** GET /forum/entry?minitel=KEY&join&subscribe: joins or leaves a channel or community. */
	private Object entry(Request r, Integer me) {
		Node n = forum(r.param("minitel", ""));
		if (me == null) {
			return Json.obj("result", false, "notice", "user not found");
		}
		if (n == null || (n.type != PortalData.CHANNEL && n.type != PortalData.FORUM && n.type != PortalData.DEPARTMENT)) {
			return Json.obj("result", false, "notice", n == null ? "channel not found" : "access denied");
		}
		Account acc = data.account(me);
		boolean subscribe = r.intParam("subscribe", 0) == 1;
		String notice;
		if (r.intParam("join", 0) == 1) {
			if (data.isMember(n, me)) {
				notice = "already member";
			} else if (n.closed && !n.invited.contains(me)) {
				notice = n.requests.add(me) ? "request sent" : "request already sent";
				if (notice.equals("request sent") && n.owner > 0) {
					data.notify(n.owner, "Сообщества", String.format("%s просит принять в «%s».", data.node(PortalData.USER, me).name, n.name));
				}
			} else {
				n.members.add(me);
				n.invited.remove(me);
				n.requests.remove(me);
				notice = "joined successfully";
			}
			if (subscribe && data.isMember(n, me)) {
				acc.subscriptions.put(n.key(), true);
			}
		} else {
			if (!n.members.contains(me)) {
				return Json.obj("result", false, "notice", data.isMember(n, me) ? "access denied" : "user not found");
			}
			n.members.remove(me);
			notice = "left successfully";
			if (!subscribe || n.closed) {
				acc.subscriptions.remove(n.key());
			}
		}
		return Json.obj("result", true, "notice", notice);
	}

	/** GET /forum/message/history?element_type&element_id&ser&num: the versions of a feed message, newest first. */
	private Object history(Request r, Integer me) {
		Node n = feed(data.node(r.intParam("element_type", 0), r.intParam("element_id", -1)));
		if (n != null && n.closed && (me == null || !data.isMember(n, me))) {
			return error("Действие запрещено");
		}
		Message m = findMessage(n, r.intParam("ser", -1), r.intParam("num", -1));
		if (m == null) {
			return error("Сообщение не найдено");
		}
		List<Object> changes = new ArrayList<Object>();
		for (Map<String, Object> change : m.changes) {
			Node author = data.node(PortalData.USER, (Integer) change.get("author"));
			changes.add(0, Json.obj("date", change.get("date"), "author", author == null ? "" : author.name, "text", change.get("text")));
		}
		return Json.obj("title", m.title.isEmpty() ? m.text.substring(0, Math.min(40, m.text.length())) : m.title, "changes", changes);
	}

	/** POST /forum/material/add (multipart): a post in a channel's feed, answered with its ser and num. */
	private Object addMaterial(Request r, int me) {
		Node channel = data.node(r.intParam("element_type", 0), r.intParam("element_id", -1));
		if (channel == null || channel.type != PortalData.CHANNEL) {
			return error("Канал не найден");
		}
		if (channel.owner != me && !channel.members.contains(me)) {
			return error("Нет прав на публикацию в канале");
		}
		if (r.param("title", "").trim().isEmpty() || r.param("text", "").trim().isEmpty()) {
			return error(r.param("title", "").trim().isEmpty() ? "Не задан заголовок" : "Не задан текст");
		}
		String text = r.param("text", "").trim();
		if (r.param("source_url", "").length() > 0) {
			text += "\nИсточник: " + (r.param("source_name", "") + " " + r.param("source_url", "")).trim();
		}
		Message m = data.post(channel.key(), 0, r.param("author", "").equals("user") ? me : channel.owner, -1, r.param("title", "").trim(), text);
		m.important = "1".equals(r.param("top", "0"));
		m.material.putAll(Json.obj("kind", r.param("kind", "news"), "subscribers_only", "1".equals(r.param("subscribers_only", "0")),
				"close_comments", "1".equals(r.param("close_comments", "0"))));
		for (Map.Entry<String, StoredFile> e : r.files.entrySet()) {
			StoredFile file = e.getValue();
			String url = "/files/" + data.storeFile(file.name, file.bytes) + "/" + file.name;
			if (e.getKey().equals("main_photo")) {
				m.material.put("main_photo", url);
			} else {
				m.attachments.add(Json.obj("name", file.name, "url", url));
			}
		}
		long postTime = r.intParam("post_time", 0);
		if (postTime > now()) {
			m.date = postTime;
		}
		return Json.obj("ser", m.ser, "num", m.num);
	}

	/** A message as ForumMessage reads it ("ser" its thread, "id" its place in it), seen by the user me. */
	private Map<String, Object> message(Message m, Integer me) {
		Account acc = me == null ? null : data.account(me);
		Account addressee = m.to > 0 ? data.account(m.to) : null;
		boolean read = addressee != null && addressee.readUpTo.getOrDefault("2:" + m.author, 0) >= m.seq;
		return Json.obj("ser", m.ser, "id", m.num, "server_id", m.seq, "sender_id", m.author, "text", m.title.isEmpty() ? m.text : m.title + "\n" + m.text,
				"date", m.date, "outgoing", me != null && m.author == me, "status", read ? 2 : 1, "blocked", acc != null && acc.blacklist.contains(m.author),
				"pinned", false, "special", m.important, "warned", false);
	}

	/** The element whose feed an element shows: a forum (type 9) shows its owner's. */
	private Node feed(Node n) {
		return n != null && n.type == PortalData.FORUM && data.node(n.parent) != null ? data.node(n.parent) : n;
	}

	private Message findMessage(Node feed, int ser, int num) {
		for (Message m : data.messages) {
			if (feed != null && m.where.equals(feed.key()) && m.ser == ser && m.num == num) {
				return m;
			}
		}
		return null;
	}

	/** GET /forum/messages?element_type&element_id&root_ser&root_num&search: the feed (or one thread of it), oldest first. */
	private Object feedMessages(Request r, Integer me) {
		Node n = feed(data.node(r.intParam("element_type", 0), r.intParam("element_id", -1)));
		if (n == null) {
			return error("Канал не найден");
		}
		if (n.closed && (me == null || !data.isMember(n, me))) {
			return error("Канал открыт только участникам");
		}
		int rootSer = r.intParam("root_ser", -1);
		String search = r.param("search", "");
		List<Object> list = new ArrayList<Object>();
		for (Message m : data.messages) {
			if (m.where.equals(n.key()) && (rootSer <= 0 || m.ser == rootSer) && m.date <= now()
					&& (search.isEmpty() || PortalData.matches(m.text, search) || PortalData.matches(m.title, search))) {
				list.add(message(m, me));
			}
		}
		return Json.obj("messages", list);
	}

	/** GET /forum/message?element_type&element_id&ser&num: one message of a feed, to change it. */
	private Object feedMessage(Request r, int me) {
		Node n = feed(data.node(r.intParam("element_type", 0), r.intParam("element_id", -1)));
		Message m = findMessage(n, r.intParam("ser", -1), r.intParam("num", -1));
		if (m == null || (n.closed && !data.isMember(n, me))) {
			return error("Сообщение не найдено");
		}
		List<Object> files = new ArrayList<Object>();
		for (Map<String, Object> file : m.attachments) {
			files.add(Json.obj("name", file.get("name"), "url", r.base + file.get("url")));
		}
		Map<String, Object> json = Json.obj("subject", m.title, "text", m.text, "important", m.important, "attachments", files);
		json.putAll(m.material);
		if (m.material.containsKey("main_photo")) {
			json.put("main_photo", r.base + m.material.get("main_photo"));
		}
		return json;
	}

	/**
	 * POST /forum/message/save with element_type, element_id, action (0 new, 1 change, 2 answer),
	 * ser, num, subject, text and important: the saved message's {"ser", "num"}.
	 */
	private Object saveFeedMessage(Request r, int me) {
		Node n = feed(data.node(r.intParam("element_type", 0), r.intParam("element_id", -1)));
		if (n == null || n.type == PortalData.USER || n.type == PortalData.SERVICE) {
			return error("Канал не найден");
		}
		if (!data.isMember(n, me)) {
			return error("Нет прав на запись в канал");
		}
		String text = r.param("text", "").trim();
		if (text.isEmpty()) {
			return error("Не задан текст сообщения");
		}
		int action = r.intParam("action", 0);
		Message ref = findMessage(n, r.intParam("ser", -1), r.intParam("num", -1));
		Message m;
		if (action == 1 || action == 2) {
			if (ref == null || (action == 1 && ref.author != me)) {
				return error(ref == null ? "Сообщение не найдено" : "Менять можно только свои сообщения");
			}
			if (action == 1) {
				ref.title = r.param("subject", "").trim();
				ref.text = text;
				ref.changes.add(Json.obj("date", now(), "author", me, "text", text));
				m = ref;
			} else {
				m = data.post(n.key(), ref.ser, me, -1, r.param("subject", "").trim(), text);
			}
		} else {
			m = data.post(n.key(), 0, me, -1, r.param("subject", "").trim(), text);
		}
		m.important = r.intParam("important", 0) == 1;
		return Json.obj("ser", m.ser, "num", m.num);
	}

	/** GET /messages?user&search: the conversation with the user, oldest first; reading it marks it read. */
	private Object conversation(Request r, int me) {
		Node other = data.node(PortalData.USER, r.intParam("user", -1));
		if (other == null) {
			return error("Пользователь не найден");
		}
		String search = r.param("search", "");
		List<Object> list = new ArrayList<Object>();
		for (Message m : data.messages) {
			if (PortalData.between(m, me, other.id) && (search.isEmpty() || PortalData.matches(m.text, search))) {
				list.add(message(m, me));
			}
		}
		data.markRead(me, other);
		return Json.obj("messages", list);
	}

	/** POST /messages/send with user and text: the message sent. */
	private Object sendMessage(Request r, int me) {
		Node other = data.node(PortalData.USER, r.intParam("user", -1));
		String text = r.param("text", "").trim();
		if (other == null || other.id == me) {
			return error("Пользователь не найден");
		}
		if (text.isEmpty()) {
			return error("Пустое сообщение");
		}
		if (data.account(other.id).blacklist.contains(me)) {
			return error("Пользователь ограничил получение сообщений от вас");
		}
		return Json.obj("message", message(data.post(PortalData.chat(me, other.id), 0, me, other.id, "", text), me));
	}

	// ---------------------------------------------------------------- notes, start page

	private Object saveNote(Request r, Account acc) {
		for (Map<String, Object> note : acc.notes) {
			if (note.get("id").equals(r.intParam("id", -1))) {
				note.put("title", r.param("title", ""));
				note.put("text", r.param("text", ""));
				note.put("flag", r.intParam("flag", 0));
				note.put("reminder", r.intParam("reminder", 0));
				note.put("date_modify", now());
				return Json.obj("note", note);
			}
		}
		return error("Заметка не найдена");
	}

	/** The start page, its links' addresses on this server. */
	private Map<String, Object> startPage(Request r) {
		Map<String, Object> page = new LinkedHashMap<String, Object>(data.startPage);
		List<Object> links = new ArrayList<Object>();
		for (Object link : (List<?>) page.get("links")) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) link).entrySet()) {
				copy.put(String.valueOf(e.getKey()), e.getValue());
			}
			String url = String.valueOf(copy.get("url"));
			copy.put("url", url.startsWith("/") ? r.base + url : url);
			links.add(copy);
		}
		page.put("links", links);
		return page;
	}

	/** POST /portal/startpage/save: the admin's start page, its fields as the editor sends them. */
	private Object saveStartPage(Request r, int me) {
		if (!data.admins.contains(me)) {
			return error("Действие запрещено");
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>(data.startPage);
		for (String key : data.startPage.keySet()) {
			String value = r.form.get(key);
			if (value == null) {
				continue;
			}
			Object old = data.startPage.get(key);
			if (old instanceof Boolean) {
				page.put(key, Boolean.parseBoolean(value.trim()));
			} else if (old instanceof Integer) {
				page.put(key, r.intParam(key, 0));
			} else if (key.equals("links")) {
				Object links;
				try {
					links = Json.parse(value);
				} catch (RuntimeException e) {
					links = null;
				}
				if (!(links instanceof List)) {
					return error("Неправильный список ссылок");
				}
				page.put(key, links);
			} else {
				page.put(key, value);
			}
		}
		data.startPage.putAll(page);
		return Json.obj("startpage", startPage(r));
	}

	/** GET /portal/info: the portal's token, title, home page and open channels; POST sets the title. */
	private Object portalInfo(Request r, Integer me) {
		if (r.post && r.query.containsKey("title")) {
			data.portalTitle = r.query.get("title");
		}
		if (data.portalToken == null) {
			data.portalToken = UUID.randomUUID().toString().replace("-", "");
		}
		Map<String, Object> page = data.startPage;
		boolean home = Boolean.TRUE.equals(page.get("use_home_page")) && Integer.valueOf(1).equals(page.get("home_page_type"));
		Map<String, Object> brand = Json.obj("state", home ? 1 : 0, "app_url", page.get("background"), "home_title", page.get("page_name"),
				"start_url", page.get("home_page_url"));
		List<Object> forums = new ArrayList<Object>();
		for (Node n : data.ofType(PortalData.CHANNEL)) {
			if (!n.closed) {
				int unread = 0;
				for (Message m : data.messages) {
					unread += m.where.equals(n.key()) ? 1 : 0;
				}
				forums.add(Json.obj("type", n.type, "id", n.id, "title", n.name, "description", n.description, "start_url",
						r.base + "/element/" + n.key(), "unread", me != null ? data.unread(me, n) : unread));
			}
		}
		return Json.obj("token", data.portalToken, "title", data.portalTitle, "brand", brand, "forums", forums);
	}

	// ---------------------------------------------------------------- search and look-up

	private Map<String, Object> hit(Node n, String base, int count, boolean wall) {
		String subname = n.description;
		if (n.type == PortalData.USER || n.type == PortalData.DEPARTMENT) {
			Node parent = data.node(n.parent);
			Node org = data.orgOf(n);
			subname = parent == null ? "" : parent == org ? org.name : parent.name + (org != null ? ", " + org.name : "");
		}
		Map<String, Object> json = Json.obj("name", n.name, "subname", subname, "avatar", avatar(n, base), "id", n.key(),
				"numFound", count >= 0 ? String.valueOf(count) : "");
		if (wall) {
			json.put("forum", String.valueOf(n.forumId));
		}
		return json;
	}

	/** True when the element lies within the organisation or department of this id (0: no limit). */
	private boolean inGroup(Node n, int groupId) {
		return groupId <= 0 || data.within(n, "1:" + groupId) || data.within(n, "10:" + groupId);
	}

	/**
	 * The API root: "&word&mode&limit&offset[&types][&root_group][&inner_orgid]". mode subjects
	 * finds elements by name (types: user, fired, company, group), messages finds messages (by
	 * the conversation or channel they are in, numFound their count), walls finds posts in channel
	 * feeds (by the channel's forum). Answers {"numfound", "data": [...]}.
	 */
	private Object search(Request r, Integer me) {
		String word = r.param("word", "").trim();
		if (word.isEmpty()) {
			return error("Не задано, что искать");
		}
		String mode = r.param("mode", "subjects");
		int rootGroup = r.intParam("root_group", 0);
		Map<Node, Integer> hits = new LinkedHashMap<Node, Integer>();
		if (mode.equals("subjects")) {
			List<String> types = List.of(r.param("types", "user,company,group,service").split(","));
			for (Node n : data.nodes.values()) {
				boolean wanted = n.type == PortalData.USER ? types.contains(n.fired ? "fired" : "user")
						: n.type == PortalData.ORG ? types.contains("company")
						: n.type == PortalData.CHANNEL || n.type == PortalData.DEPARTMENT ? types.contains("group")
						: n.type == PortalData.SERVICE && types.contains("service");
				if (wanted && inGroup(n, rootGroup) && (PortalData.matches(n.name, word) || PortalData.matches(n.uniq, word) || PortalData.matches(n.description, word))) {
					hits.put(n, -1);
				}
			}
		} else {
			int org = r.intParam("inner_orgid", 0);
			for (Message m : data.messages) {
				Node where = m.to > 0 ? (me == null ? null : data.node(PortalData.USER, m.author == me ? m.to : m.author)) : data.node(m.where);
				boolean visible = m.to > 0 ? me != null && (m.author == me || m.to == me) && mode.equals("messages")
						: where != null && (!where.closed || (me != null && data.isMember(where, me)));
				if (visible && where != null && inGroup(where, rootGroup) && inGroup(where, org)
						&& (PortalData.matches(m.text, word) || PortalData.matches(m.title, word))) {
					hits.merge(where, 1, Integer::sum);
				}
			}
		}
		List<Object> page = new ArrayList<Object>();
		int offset = Math.max(0, r.intParam("offset", 0));
		int limit = Math.max(1, r.intParam("limit", 30));
		int index = 0;
		for (Map.Entry<Node, Integer> e : hits.entrySet()) {
			if (index >= offset && index < offset + limit) {
				page.add(hit(e.getKey(), r.base, e.getValue(), mode.equals("walls")));
			}
			index++;
		}
		return Json.obj("numfound", hits.size(), "data", page);
	}

	/** The API root with "&minitel=123" or "&talvovan_uniqname=name": the element that number or name names. */
	private Object lookup(Request r) {
		String minitel = r.query.getOrDefault("minitel", "").replace("#", "");
		String uniq = r.query.getOrDefault("talvovan_uniqname", "").replace("@", "");
		for (Node n : data.nodes.values()) {
			if (r.query.containsKey("minitel") ? String.valueOf(n.minitel).equals(minitel) : n.uniq.length() > 0 && n.uniq.equalsIgnoreCase(uniq)) {
				return Json.obj("status", "true", "result", "found", "name", n.name, "talvovan_id", n.key(), "talvovan_uniqname", n.uniq);
			}
		}
		return Json.obj("status", "false", "error", "Не найдено: " + (r.query.containsKey("minitel") ? "#" + minitel : "@" + uniq));
	}

	/**
	 * GET /catalog?group=KEY: the groups of the directory under the element ("" for the user's
	 * organisation, or every organisation) with their users; /catalog/search?word&group: the users
	 * found there.
	 */
	private Object catalog(Request r, Integer me) {
		String key = r.param("group", "");
		Node user = me == null ? null : data.node(PortalData.USER, me);
		List<Node> roots = new ArrayList<Node>();
		if (data.node(key) != null) {
			roots.add(data.node(key));
		} else if (user != null && data.orgOf(user) != null) {
			roots.add(data.orgOf(user));
		} else {
			roots.addAll(data.ofType(PortalData.ORG));
		}
		if (r.path.endsWith("search")) {
			List<Object> found = new ArrayList<Object>();
			for (Node u : data.ofType(PortalData.USER)) {
				boolean in = false;
				for (Node root : roots) {
					in |= data.within(u, root.key());
				}
				if (in && (PortalData.matches(u.name, r.param("word", "")) || PortalData.matches(u.email, r.param("word", "")))) {
					found.add(element(u, me, r.base));
				}
			}
			return Json.obj("users", found);
		}
		List<Object> groups = new ArrayList<Object>();
		for (Node root : roots) {
			for (Node n : data.nodes.values()) {
				if ((n == root || (n.type == PortalData.DEPARTMENT && data.within(n, root.key()))) && (n != root || !data.staff(n.key()).isEmpty() || root.type == PortalData.DEPARTMENT)) {
					Map<String, Object> json = element(n, me, r.base);
					List<Object> users = new ArrayList<Object>();
					for (Node u : data.staff(n.key())) {
						users.add(element(u, me, r.base));
					}
					json.put("users", users);
					groups.add(json);
				}
			}
		}
		return Json.obj("groups", groups);
	}

	// ---------------------------------------------------------------- registration, organisations, communities

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private Node userByEmail(String email) {
		for (Node u : data.ofType(PortalData.USER)) {
			if (u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	/** POST /local/login (login: e-mail or unique name, password): a new session. */
	private Object login(Request r) {
		String login = r.param("login", "").trim();
		for (Node u : data.ofType(PortalData.USER)) {
			if ((u.email.equalsIgnoreCase(login) || u.uniq.equalsIgnoreCase(login)) && u.password.equals(r.param("password", "")) && !login.isEmpty()) {
				u.online = true;
				u.lastSeen = now();
				return Json.obj("user_id", u.id, "token", data.openSession(u.id), "name", u.name, "email", u.email);
			}
		}
		return error("Неверный логин или пароль");
	}

	/** GET /local/check_email?email&token&time: the user registered with the e-mail, if any. */
	private Object checkEmail(Request r) throws Exception {
		String email = r.param("email", "");
		if (!md5("app" + REGISTRATION_KEY + email + REGISTRATION_KEY + r.param("time", "")).equals(r.param("token", ""))) {
			return error("wrong token");
		}
		Node u = userByEmail(email);
		return u == null ? Json.obj("email", email) : Json.obj("user", Json.obj("id", u.id, "name", u.name), "site_online", u.area);
	}

	/**
	 * POST /local/register?time&key&area with the reg[...] form: a new user (with a first contact
	 * group), or the fields' errors.
	 * The web form (/register) sends the same fields unsigned.
	 */
	private Object register(Request r) throws Exception {
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		if (!r.path.equals("/register") && !md5(REGISTRATION_KEY + "4" + REGISTRATION_KEY + r.param("time", "")).equals(r.param("key", ""))) {
			errors.put("key", "Неверная подпись запроса");
		}
		String email = r.param("reg[email]", "").trim();
		String password = r.param("reg[password]", "");
		if (email.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.put("email", email.isEmpty() ? "Укажите E-mail" : "Неправильный E-mail");
		} else if (userByEmail(email) != null) {
			errors.put("email", "Этот E-mail уже зарегистрирован");
		}
		if (password.length() < 6) {
			errors.put("password", "Пароль должен быть не короче 6 символов");
		} else if (!password.equals(r.param("reg[password2]", ""))) {
			errors.put("password2", "Пароли не совпадают");
		}
		for (String[] field : new String[][] { { "name", "Укажите имя" }, { "familia", "Укажите фамилию" } }) {
			if (r.param("reg[" + field[0] + "]", "").trim().isEmpty()) {
				errors.put(field[0], field[1]);
			}
		}
		String placeError = placeError(r.intParam("reg[country]", 0), r.intParam("reg[region]", 0), r.intParam("reg[region_part]", 0), r.intParam("reg[sity]", 0));
		if (placeError != null) {
			errors.put(placeError.replace("invalid ", "").replace("city", "sity").replace(' ', '_'), "Значение не из списка");
		}
		if (!errors.isEmpty()) {
			return Json.obj("result", "false", "errors", errors);
		}
		Node u = data.create(PortalData.USER, (r.param("reg[name]", "").trim() + " " + r.param("reg[familia]", "").trim()).trim());
		u.email = email;
		u.password = password;
		u.area = r.param("area", "");
		for (String field : new String[] { "country", "region", "region_part", "sity", "sex", "mobile_phone_phone" }) {
			u.extra.put(field, r.param("reg[" + field + "]", ""));
		}
		data.addGroup(u.id, "Контакты");
		return Json.obj("result", "true", "user_id", u.id);
	}

	/** What is wrong with a chosen place ("invalid region", ...), null when it fits (0: not chosen). */
	private String placeError(int country, int region, int part, int city) {
		Place reg = null;
		for (Place p : data.regions) {
			reg = p.id == region ? p : reg;
		}
		if (region > 0 && (reg == null || reg.country != country)) {
			return "invalid region";
		}
		boolean partOk = part <= 0;
		for (Place p : data.regionParts) {
			partOk |= p.id == part && p.region == region;
		}
		if (!partOk) {
			return "invalid region part";
		}
		boolean cityOk = city <= 0;
		for (Place p : data.cities) {
			cityOk |= p.id == city && p.region == region && (part <= 0 || p.regionPart == part);
		}
		return cityOk ? null : "invalid city";
	}

	/** GET /local/region?country, /local/region_part?region, /local/sity?region[&region_part]: an HTML select of the places. */
	private Object places(Request r) {
		int country = r.intParam("country", 0);
		int region = r.intParam("region", 0);
		int part = r.intParam("region_part", 0);
		List<Place> list = new ArrayList<Place>();
		String placeholder;
		if (r.path.endsWith("region")) {
			placeholder = "Выберите регион";
			for (Place p : data.regions) {
				if (p.country == country) {
					list.add(p);
				}
			}
		} else if (r.path.endsWith("region_part")) {
			placeholder = "Выберите район";
			for (Place p : data.regionParts) {
				if (p.region == region) {
					list.add(p);
				}
			}
		} else {
			placeholder = "Выберите населенный пункт";
			for (Place p : data.cities) {
				if (p.region == region && (part <= 0 || p.regionPart == part)) {
					list.add(p);
				}
			}
		}
		StringBuilder html = new StringBuilder("<html><body><form><select name=\"place\">");
		if (!list.isEmpty()) {
			html.append("<option value=\"\">").append(placeholder).append("</option>");
		}
		for (Place p : list) {
			html.append("<option value=\"").append(p.id).append("\">").append(escape(p.name)).append("</option>");
		}
		return html.append("</select></form></body></html>").toString();
	}

	/**
	 * POST /org/add (multipart, the values URL-encoded): is_company=1 registers an organisation
	 * (errors as {"company": "false", "errors": {field: "invalid inn", ...}}), is_company=0 creates a
	 * community; both answer {"company": {"id", "minitel", "photo_id"}}.
	 */
	private Object addOrg(Request r, int me) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		for (Map.Entry<String, String> e : r.form.entrySet()) {
			f.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8).trim());
		}
		boolean company = "1".equals(f.get("is_company"));
		String title = f.getOrDefault("title", "");
		Node parent = null;
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		if (title.isEmpty()) {
			errors.put("title", "empty title");
		}
		if (company) {
			String inn = f.getOrDefault("inn", "");
			int type = r.intParam("company_type", 0);
			if (f.getOrDefault("country_id", "").isEmpty()) {
				errors.put("country_id", "company country is empty");
			}
			if (type <= 0) {
				errors.put("company_type", "company type is empty");
			}
			if (inn.isEmpty() || !inn.matches("\\d{10}|\\d{12}")) {
				errors.put("inn", inn.isEmpty() ? "inn is empty" : "invalid inn");
			}
			if (!f.getOrDefault("kpp", "").isEmpty() && !f.get("kpp").matches("\\d{9}")) {
				errors.put("kpp", "invalid kpp");
			}
			if (!f.getOrDefault("website", "").isEmpty() && !f.get("website").matches("(https?://)?[\\w.-]+\\.[A-Za-zА-Яа-я]{2,}(/\\S*)?")) {
				errors.put("website", "invalid website format");
			}
			String place = placeError(r.intParam("country_id", 0), r.intParam("region_id", 0), r.intParam("region_part_id", 0), r.intParam("city_id", 0));
			if (place != null) {
				errors.put(place.replace("invalid ", "").replace(' ', '_') + "_id", place);
			}
		} else if (f.containsKey("parent_id")) {
			parent = data.node(PortalData.ORG, r.intParam("parent_id", -1));
			parent = parent != null ? parent : data.node(PortalData.CHANNEL, r.intParam("parent_id", -1));
			if (parent == null) {
				return Json.obj("company", "false", "error", "failed to create community or organization");
			}
		}
		if (!errors.isEmpty()) {
			return company ? Json.obj("company", "false", "errors", errors) : Json.obj("company", "false", "error", errors.values().iterator().next());
		}
		Node n = data.create(company ? PortalData.ORG : PortalData.CHANNEL, title);
		n.owner = me;
		n.description = f.getOrDefault("description", "");
		for (String key : new String[] { "inn", "kpp", "company_type", "phones", "emails", "website", "post_address", "legal_address", "actual_address", "full_name",
				"country_id", "region_id", "region_part_id", "city_id" }) {
			if (!f.getOrDefault(key, "").isEmpty()) {
				n.extra.put(key, f.get(key));
			}
		}
		if (!company) {
			n.parent = parent == null ? "" : parent.key();
			n.closed = "1".equals(f.get("closed_community")) || "0".equals(f.get("free_access"));
			n.members.add(me);
			data.account(me).subscriptions.put(n.key(), true);
		}
		int photo = -1;
		StoredFile file = r.files.get("photo");
		if (file != null) {
			photo = data.storeFile(file.name, file.bytes);
			n.photo = "/files/" + photo + "/" + file.name;
		}
		return Json.obj("company", Json.obj("id", n.id, "minitel", String.valueOf(n.minitel), "photo_id", photo));
	}

	/** POST /community/rename?id&name: the community's unique name. */
	private Object renameCommunity(Request r, Integer me) {
		Node n = data.node(PortalData.CHANNEL, r.intParam("id", -1));
		String name = r.param("name", "").trim();
		String problem = me == null ? "invalid user" : n == null ? "community not found" : n.owner != me && !n.members.contains(me) ? "access denied"
				: List.of("admin", "root", "support", "portal", "system").contains(name.toLowerCase(Locale.ROOT)) ? "the unique name is not available"
				: name.length() < 8 ? "the unique name is too short" : name.length() > 32 ? "the unique name is too long"
				: !name.matches("[A-Za-z0-9_.\\-]+") ? "invalid unique name" : null;
		for (Node other : data.nodes.values()) {
			if (problem == null && other != n && other.uniq.equalsIgnoreCase(name)) {
				problem = "the unique name is already in use";
			}
		}
		if (problem != null) {
			return Json.obj("status", "false", "error", problem);
		}
		n.uniq = name;
		return Json.obj("status", "true", "unique_name", name);
	}

	/** POST /community/invite (multipart, URL-encoded values to, from, users): invites users by e-mail, id or unique name. */
	private Object invite(Request r, Integer me) throws Exception {
		Node n = data.node(PortalData.CHANNEL, r.intParam("to", -1));
		if (me == null || !String.valueOf(me).equals(r.param("from", ""))) {
			return error("invalid user");
		}
		if (n == null) {
			return error("community not found");
		}
		if (!n.members.contains(me)) {
			return error("access denied");
		}
		Map<String, Object> users = new LinkedHashMap<String, Object>();
		for (String entry : URLDecoder.decode(r.param("users", ""), StandardCharsets.UTF_8).split(",")) {
			String who = entry.trim();
			if (who.isEmpty()) {
				continue;
			}
			Node u = who.contains("@") ? userByEmail(who) : who.matches("\\d+") ? data.node(PortalData.USER, Integer.parseInt(who)) : null;
			for (Node other : data.ofType(PortalData.USER)) {
				u = u == null && other.uniq.equalsIgnoreCase(who) ? other : u;
			}
			if (u == null || n.members.contains(u.id)) {
				users.put(who, Json.obj("result", "false", "error", u == null ? "user not found" : "already member"));
				continue;
			}
			n.invited.add(u.id);
			data.notify(u.id, "Сообщества", String.format("%s приглашает вас в «%s».", data.node(PortalData.USER, me).name, n.name));
			users.put(who, Json.obj("result", "true"));
		}
		return Json.obj("users", users);
	}

	// ---------------------------------------------------------------- logs, versions

	private Object report(Request r, Integer me) {
		if (r.body.length == 0) {
			return Json.obj("status", "error", "error", "empty report");
		}
		Map<String, Object> report = new LinkedHashMap<String, Object>(r.query);
		report.remove("session_id");
		report.put("kind", r.path.endsWith("screenshot") ? "screenshot" : "log");
		report.put("size", r.body.length);
		report.put("user", me == null ? -1 : me);
		reports.add(report);
		return Json.obj("status", "ok", "id", reports.size());
	}

	/**
	 * GET /app/version?package: the published version; POST with version (and the package as body)
	 * publishes one, and with its version code (code) offers the signed-in account to update from
	 * /app/download outside the market.
	 */
	private Object appVersion(Request r, Integer me) {
		String pkg = r.query.getOrDefault("package", "");
		if (r.post) {
			versions.put(pkg, r.query.getOrDefault("version", ""));
			if (r.body.length > 0) {
				packages.put(pkg, r.body);
			}
			if (me != null && r.intParam("code", 0) > 0) {
				data.account(me).updateUrl = r.base + "/app/download?package=" + pkg + "&version=" + r.intParam("code", 0);
			}
		}
		return Json.obj("version", versions.getOrDefault(pkg, ""));
	}

	// ---------------------------------------------------------------- pages and files

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title)
				+ "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
	}

	/** The script that asks the app for a token (it loads the page again with auth_token). */
	private static String askForToken(String title) {
		return html(title, "<p>Нужен вход в учетную запись.</p><script>if (window.TalvovanApp) TalvovanApp.postMessage("
				+ "JSON.stringify({action: 'auth', origin: location.href}));</script>");
	}

	/**
	 * The web pages: /channel/new (a form that creates a channel, then reports it to the app with
	 * {"error_code", "error_text", "data": {"type", "id", "name"}}), /register (the registration
	 * form, reporting {"error_code", "error_text", "data": {"email", "pwd"}}), /element/TYPE:ID and
	 * /apps/ID.
	 */
	private String page(Request r, Integer me) throws Exception {
		if (r.path.equals("/register")) {
			Map<?, ?> answer = r.post ? (Map<?, ?>) register(r) : Map.of();
			if ("true".equals(answer.get("result"))) {
				String report = Json.write(Json.obj("error_code", 0, "error_text", "", "data",
						Json.obj("email", r.param("reg[email]", "").trim(), "pwd", r.param("reg[password]", ""))));
				return html("Регистрация завершена", "<script>if (window.TalvovanApp) TalvovanApp.postMessage(" + Json.write(report) + ");</script>");
			}
			StringBuilder form = new StringBuilder("<form method=\"post\">");
			for (Object error : answer.containsKey("errors") ? ((Map<?, ?>) answer.get("errors")).values() : List.of()) {
				form.append("<p>").append(escape(String.valueOf(error))).append("</p>");
			}
			String[][] fields = { { "email", "E-mail" }, { "password", "Пароль" }, { "password2", "Повторите пароль" }, { "name", "Имя" }, { "familia", "Фамилия" } };
			for (String[] f : fields) {
				form.append("<p><input name=\"reg[").append(f[0]).append("]\" placeholder=\"").append(f[1]).append("\"></p>");
			}
			return html("Регистрация", form.append("<p><button>Зарегистрироваться</button></p></form>").toString());
		}
		if (r.path.equals("/channel/new")) {
			if (me == null) {
				return askForToken("Новый канал");
			}
			String title = r.param("title", "").trim();
			if (!r.post || title.isEmpty()) {
				return html("Новый канал", (r.post ? "<p>Задайте название канала.</p>" : "") + "<form method=\"post\">"
						+ "<p><input name=\"title\" placeholder=\"Название\"></p><p><textarea name=\"description\" placeholder=\"Описание\"></textarea></p>"
						+ "<p><label><input type=\"checkbox\" name=\"closed\" value=\"1\"> Закрытый</label></p><p><button>Создать</button></p></form>");
			}
			Node n = data.create(PortalData.CHANNEL, title);
			n.description = r.param("description", "").trim();
			n.closed = "1".equals(r.param("closed", ""));
			n.owner = me;
			n.members.add(me);
			data.account(me).subscriptions.put(n.key(), true);
			String report = Json.write(Json.obj("error_code", 0, "error_text", "", "data", Json.obj("type", n.type, "id", n.id, "name", n.name)));
			return html("Канал создан", "<p><a href=\"/element/" + n.key() + "\">" + escape(n.name) + "</a></p><script>if (window.TalvovanApp) "
					+ "TalvovanApp.postMessage(" + Json.write(report) + ");</script>");
		}
		if (r.path.startsWith("/charts")) {
			return charts(r, me);
		}
		Node n = r.path.startsWith("/apps/") ? data.node(PortalData.SERVICE, parseInt(r.path.substring(6))) : data.node(r.path.substring(9));
		if (n == null) {
			return html("Не найдено", "<p>Такой страницы нет.</p>");
		}
		if (n.type == PortalData.SERVICE && me == null && !String.valueOf(data.portalToken).equals(r.query.get("auth_token"))) {
			return askForToken(n.name);
		}
		StringBuilder body = new StringBuilder("<p><img src=\"" + avatar(n, r.base) + "\" width=\"48\"> " + escape(n.description) + "</p>");
		if (me != null) {
			body.append("<p>Вы вошли как ").append(escape(data.node(PortalData.USER, me).name)).append("</p>");
		}
		for (Message m : data.messages) {
			if (m.where.equals(n.key()) && m.to < 0 && (!n.closed || (me != null && data.isMember(n, me)))) {
				body.append("<h3>").append(escape(m.title)).append("</h3><p>").append(escape(m.text)).append("</p>");
			}
		}
		return html(n.name, body.toString());
	}

	/**
	 * /charts?tag: the charts of the user's subscribed channels whose title has the tag, each a
	 * link to /charts/ID (the channel's id); /charts/ID: the channel's messages a day, as bars.
	 */
	private String charts(Request r, Integer me) {
		if (me == null) {
			return askForToken("Графики");
		}
		if (r.path.startsWith("/charts/")) {
			Node n = data.node(PortalData.CHANNEL, parseInt(r.path.substring(8)));
			if (n == null) {
				return html("Не найдено", "<p>Такого графика нет.</p>");
			}
			TreeMap<String, Integer> days = new TreeMap<String, Integer>();
			for (Message m : data.messages) {
				if (m.where.equals(n.key()) && m.to < 0) {
					days.merge(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(m.date * 1000)), 1, Integer::sum);
				}
			}
			StringBuilder body = new StringBuilder();
			days.forEach((day, count) -> body.append("<p>").append(day).append(" ").append("█".repeat(count)).append(" ").append(count).append("</p>"));
			return html("Записи в канале «" + n.name + "»", body.length() > 0 ? body.toString() : "<p>Записей нет.</p>");
		}
		String tag = r.param("tag", "").trim().toLowerCase();
		StringBuilder body = new StringBuilder("<ul>");
		for (String key : data.account(me).subscriptions.keySet()) {
			Node n = data.node(key);
			String title = "Записи в канале «" + (n != null ? n.name : key) + "»";
			if (n != null && n.type == PortalData.CHANNEL && title.toLowerCase().contains(tag)) {
				body.append("<li><a href=\"/charts/").append(n.id).append("\">").append(escape(title)).append("</a></li>");
			}
		}
		return html("Графики", body.append("</ul>").toString());
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.replaceAll("\\D.*$", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** /avatar/TYPE/ID.png (a picture drawn in the element's colour), /files/N/NAME (an upload) and /app/download?package. */
	private void sendFile(Request r) throws IOException {
		if (r.path.equals("/app/download")) {
			byte[] pkg = packages.get(r.query.getOrDefault("package", ""));
			if (pkg == null) {
				send(r.exchange, 404, "text/plain", "no package");
			} else {
				send(r.exchange, 200, "application/vnd.android.package-archive", pkg);
			}
			return;
		}
		String[] parts = r.path.split("/");
		if (r.path.startsWith("/files/")) {
			int index = parts.length > 2 ? parseInt(parts[2]) : -1;
			if (index < 1 || index > data.files.size()) {
				send(r.exchange, 404, "text/plain", "no file");
				return;
			}
			StoredFile file = data.files.get(index - 1);
			String type = URLConnection.guessContentTypeFromName(file.name);
			send(r.exchange, 200, type == null ? "application/octet-stream" : type, file.bytes);
			return;
		}
		Node n = parts.length > 3 ? data.node(parseInt(parts[2].replace("-", "")) * (parts[2].startsWith("-") ? -1 : 1), parseInt(parts[3])) : null;
		if (n == null) {
			send(r.exchange, 404, "text/plain", "no avatar");
			return;
		}
		int size = 48;
		int rgb = Integer.parseInt(color(n).substring(1), 16);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dx = x - size / 2;
				int dy = y - size / 2;
				boolean inner = dx * dx + dy * dy < (size / 4) * (size / 4) * (1 + (n.id % 3));
				image.setRGB(x, y, inner ? 0xFFFFFF : rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(r.exchange, 200, "image/png", png.toByteArray());
	}

	// ---------------------------------------------------------------- HTTP

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The request's "a=1&b=2" parameters, decoded. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw == null) {
			return result;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

	/** Splits a multipart/form-data body into its fields and its files. */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, StoredFile> files) {
		// Simpler than multipart/form-data as the standard allows it. A part's own Content-Type
		// and Content-Transfer-Encoding are ignored, and its text is always read as UTF-8.
		// ISO-8859-1 maps each byte to one char and back unchanged, so uploaded bytes survive the
		// string search.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = all.indexOf(delimiter);
		while (pos >= 0 && !all.startsWith("--", pos + delimiter.length())) {
			int start = pos + delimiter.length();
			int headersEnd = all.indexOf("\r\n\r\n", start);
			int next = headersEnd < 0 ? -1 : all.indexOf("\r\n" + delimiter, headersEnd + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(all.substring(start, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			byte[] content = all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = PART_NAME.matcher(headers);
			Matcher file = PART_FILE.matcher(headers);
			if (name.find()) {
				if (file.find()) {
					files.put(name.group(1), new StoredFile(file.group(1), content));
				} else {
					fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		PortalServer server = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server at " + server.getBaseUrl());
	}
}
