package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's state, in memory: the portal's elements (organisations, departments,
 * users, channels and communities, services, forums), each user's own data (contact groups,
 * subscriptions, services, black list, read marks, notes, notifications), the messages, the
 * sessions, the uploaded files and the geography of the registration forms. A few of each are
 * made at start (see {@link #seed()}); the requests change them.
 */
class PortalData {

	static final int ORG = 1;
	static final int USER = 2;
	static final int CHANNEL = 4;
	static final int SERVICE = 8;
	static final int FORUM = 9;
	static final int DEPARTMENT = 10;
	static final int GROUP = -1;
	static final int NOTE = -10;

	/** An element of the portal, known by type and id. */
	static class Node {
		final int type;
		final int id;
		String name;
		/** The key ("type:id") of the element this one belongs to: a user's department, a department's organisation. */
		String parent = "";
		String description = "";
		/** The id of the element's forum (type 9), -1 for none. */
		int forumId = -1;
		/** The public number a "#123" link names. */
		int minitel;
		/** The unique name an "@name" link names. */
		String uniq = "";
		/** The address path of an uploaded picture, "" for the drawn one. */
		String photo = "";
		/** A channel's or community's owner, -1 for none. */
		int owner = -1;
		/** A closed community takes members by request or invitation only. */
		boolean closed = false;
		/** The users of a channel or community. */
		final LinkedHashSet<Integer> members = new LinkedHashSet<Integer>();
		/** Users invited into a closed community, and users who asked to join it. */
		final LinkedHashSet<Integer> invited = new LinkedHashSet<Integer>();
		final LinkedHashSet<Integer> requests = new LinkedHashSet<Integer>();
		/** A user's sign-in, status and presence. */
		String email = "";
		String password = "";
		String status = "";
		/** Where the user registered (the "area" of the registration), told by the e-mail check. */
		String area = "";
		boolean online = false;
		long lastSeen = 0;
		/** A user who has left the organisation. */
		boolean fired = false;
		/** Other properties the app reads from "props" (a company's INN, address...). */
		final Map<String, Object> extra = new LinkedHashMap<String, Object>();

		Node(int type, int id, String name) {
			this.type = type;
			this.id = id;
			this.name = name;
		}

		String key() {
			return type + ":" + id;
		}
	}

	/** A contact group of one user; a linked group mirrors an element (a department) and holds its users. */
	static class Group {
		final int id;
		String name;
		String linked = "";
		final List<Integer> users = new ArrayList<Integer>();

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * A message: in an element's feed (where = the element's key, to = -1), in threads (ser: the
	 * thread, num: its place in the thread), or between two users (where = {@link #chat}, to = the
	 * addressee, ser 1).
	 */
	static class Message {
		final int seq;
		final String where;
		final int author;
		final int to;
		int ser = 1;
		int num;
		String title = "";
		String text;
		long date;
		boolean important = false;
		/** Files attached: {"name", "url"}. */
		final List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
		/** A material's "kind", "subscribers_only", "close_comments" and "main_photo" (its address path). */
		final Map<String, Object> material = new LinkedHashMap<String, Object>();
		/** Its versions, newest last: {"date", "author", "text"}. */
		final List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();

		Message(int seq, String where, int author, int to, String text, long date) {
			this.seq = seq;
			this.where = where;
			this.author = author;
			this.to = to;
			this.text = text;
			this.date = date;
		}
	}

	/** What one user has of their own. */
	static class Account {
		final List<Group> groups = new ArrayList<Group>();
		/** Subscribed channels and forums (key to "notify"). */
		final LinkedHashMap<String, Boolean> subscriptions = new LinkedHashMap<String, Boolean>();
		/** The user's services (keys), in the user's order. */
		final List<String> services = new ArrayList<String>();
		final LinkedHashSet<Integer> blacklist = new LinkedHashSet<Integer>();
		/** The last message read (its seq) in each element, by key. */
		final Map<String, Integer> readUpTo = new HashMap<String, Integer>();
		final List<Map<String, Object>> notes = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
		/** Where the app updates itself from outside the market, "" for the market. */
		String updateUrl = "";
	}

	/** An uploaded file. */
	static class StoredFile {
		final String name;
		final byte[] bytes;

		StoredFile(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
		}
	}

	/** A place of the registration forms: a region (parent a country), a region part or a city. */
	static class Place {
		final int id;
		final String name;
		final int country;
		final int region;
		final int regionPart;

		Place(int id, String name, int country, int region, int regionPart) {
			this.id = id;
			this.name = name;
			this.country = country;
			this.region = region;
			this.regionPart = regionPart;
		}
	}

	final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final List<StoredFile> files = new ArrayList<StoredFile>();
	final List<Place> regions = new ArrayList<Place>();
	final List<Place> regionParts = new ArrayList<Place>();
	final List<Place> cities = new ArrayList<Place>();
	/** Complaints: {"from", "about", "source", "date"}. */
	final List<Map<String, Object>> complaints = new ArrayList<Map<String, Object>>();
	/** The portal's start page as its admin set it; its keys are those of GET /portal/startpage. */
	final Map<String, Object> startPage = new LinkedHashMap<String, Object>();
	/** The users who may change the start page. */
	final LinkedHashSet<Integer> admins = new LinkedHashSet<Integer>();
	String portalTitle = "Деловой портал";
	/** A token for the portal's web pages, issued on the first GET /portal/info. */
	String portalToken = null;

	private int nextSeq = 1;
	private int nextMinitel = 100001;
	/** Group ids start at 2: the app takes a group of id 1 for its default group ("Прочие контакты"), which the seed has none of. */
	private int nextGroup = 2;
	private int nextNote = 1;
	private int nextNotification = 1;

	PortalData() {
		seed();
	}

	// ---------------------------------------------------------------- elements

	Node node(int type, int id) {
		return nodes.get(type + ":" + id);
	}

	Node node(String key) {
		return key == null ? null : nodes.get(key.trim());
	}

	/** A new element with the next free id of its type. */
	Node create(int type, String name) {
		int id = 1;
		for (Node n : nodes.values()) {
			if (n.type == type) {
				id = Math.max(id, n.id + 1);
			}
		}
		return add(new Node(type, id, name));
	}

	private Node add(Node n) {
		n.minitel = nextMinitel++;
		if (n.type == ORG || n.type == CHANNEL || n.type == DEPARTMENT) {
			int forum = 1;
			for (Node f : nodes.values()) {
				if (f.type == FORUM) {
					forum = Math.max(forum, f.id + 1);
				}
			}
			Node wall = new Node(FORUM, forum, "Форум: " + n.name);
			wall.parent = n.key();
			wall.minitel = nextMinitel++;
			nodes.put(wall.key(), wall);
			n.forumId = forum;
		}
		nodes.put(n.key(), n);
		if (n.type == USER) {
			accounts.put(n.id, new Account());
		}
		return n;
	}

	List<Node> ofType(int type) {
		List<Node> list = new ArrayList<Node>();
		for (Node n : nodes.values()) {
			if (n.type == type) {
				list.add(n);
			}
		}
		return list;
	}

	/** The users whose parent is the element (a department's or an organisation's own staff). */
	List<Node> staff(String key) {
		List<Node> list = new ArrayList<Node>();
		for (Node n : ofType(USER)) {
			if (n.parent.equals(key)) {
				list.add(n);
			}
		}
		return list;
	}

	/** True when the element lies under (or is) the one of this key. */
	boolean within(Node n, String key) {
		for (int depth = 0; n != null && depth < 10; depth++) {
			if (n.key().equals(key)) {
				return true;
			}
			n = node(n.parent);
		}
		return false;
	}

	/** The organisation the element belongs to, null for none. */
	Node orgOf(Node n) {
		for (int depth = 0; n != null && depth < 10; depth++) {
			if (n.type == ORG) {
				return n;
			}
			n = node(n.parent);
		}
		return null;
	}

	/** True when the user is in the element: its member, its staff, or its own organisation's. */
	boolean isMember(Node element, int userId) {
		Node user = node(USER, userId);
		if (element == null || user == null) {
			return false;
		}
		return element.members.contains(userId) || (!user.fired && within(user, element.key()) && element.type != USER);
	}

	/** The keys of what the user has joined: department, organisation, channels and communities. */
	List<String> memberships(Node user) {
		List<String> keys = new ArrayList<String>();
		for (Node n = node(user.parent); n != null && !user.fired && keys.size() < 10; n = node(n.parent)) {
			keys.add(n.key());
		}
		for (Node n : ofType(CHANNEL)) {
			if (n.members.contains(user.id)) {
				keys.add(n.key());
			}
		}
		return keys;
	}

	Account account(int userId) {
		return accounts.get(userId);
	}

	// ---------------------------------------------------------------- messages

	/** The "where" of the conversation of two users. */
	static String chat(int a, int b) {
		return "chat:" + Math.min(a, b) + "-" + Math.max(a, b);
	}

	/** A new message: in the thread ser of the element (0: a new thread), or of a conversation. */
	Message post(String where, int ser, int author, int to, String title, String text) {
		long now = System.currentTimeMillis() / 1000;
		Message m = new Message(nextSeq++, where, author, to, text, now);
		m.title = title;
		int maxSer = 0;
		for (Message other : messages) {
			maxSer = other.where.equals(where) ? Math.max(maxSer, other.ser) : maxSer;
		}
		m.ser = to > 0 ? 1 : ser > 0 ? ser : maxSer + 1;
		for (Message other : messages) {
			m.num = other.where.equals(where) && other.ser == m.ser ? Math.max(m.num, other.num) : m.num;
		}
		m.num++;
		m.changes.add(Json.obj("date", now, "author", author, "text", text));
		messages.add(m);
		return m;
	}

	/** True when the message is one of a conversation of the user with the other user. */
	static boolean between(Message m, int me, int other) {
		return m.to > 0 && ((m.author == me && m.to == other) || (m.author == other && m.to == me));
	}

	/** How many messages of the element (a channel, forum or, for a user, the conversation with them) the user hasn't read. */
	int unread(int me, Node element) {
		Account acc = account(me);
		if (acc == null || element == null) {
			return 0;
		}
		int read = acc.readUpTo.getOrDefault(element.key(), 0);
		int count = 0;
		for (Message m : messages) {
			boolean in = element.type == USER ? m.author == element.id && m.to == me : m.where.equals(element.key()) || m.where.equals(feedOf(element));
			if (in && m.seq > read && m.author != me) {
				count++;
			}
		}
		return count;
	}

	/** The key of the element whose feed a forum is the wall of ("" for other elements). */
	String feedOf(Node element) {
		return element.type == FORUM ? element.parent : "";
	}

	/** Marks every message of the element read for the user. */
	void markRead(int me, Node element) {
		account(me).readUpTo.put(element.key(), nextSeq - 1);
	}

	// ---------------------------------------------------------------- sessions, notes, notifications

	/** A new session of the user: its token. */
	String openSession(int userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, userId);
		return token;
	}

	Map<String, Object> addNote(int userId, String tab, String title, String text) {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> note = Json.obj("id", nextNote++, "tab", tab, "type", 0, "format", 0, "subtype", 0, "title", title, "text", text,
				"flag", 0, "reminder", 0, "date_create", now, "date_modify", now);
		account(userId).notes.add(note);
		return note;
	}

	void notify(int userId, String type, String text) {
		Account acc = account(userId);
		if (acc != null) {
			acc.notifications.add(Json.obj("id", nextNotification++, "text", text, "type", type, "date", System.currentTimeMillis() / 1000));
		}
	}

	Group addGroup(int userId, String name) {
		Group g = new Group(nextGroup++, name);
		account(userId).groups.add(g);
		return g;
	}

	int storeFile(String name, byte[] bytes) {
		files.add(new StoredFile(name, bytes));
		return files.size();
	}

	static boolean matches(String text, String word) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
	}

	// ---------------------------------------------------------------- the state at start

	private Node user(int id, String name, String parent, String email, String uniq, boolean online) {
		Node u = new Node(USER, id, name);
		u.parent = parent;
		u.email = email;
		u.password = "password" + id;
		u.uniq = uniq;
		u.online = online;
		u.lastSeen = System.currentTimeMillis() / 1000 - (online ? 0 : 3600L * id);
		u.status = online ? "На работе" : "";
		return add(u);
	}

	private Node element(int type, int id, String name, String parent, String description) {
		Node n = new Node(type, id, name);
		n.parent = parent;
		n.description = description;
		return add(n);
	}

	/**
	 * Two organisations with departments, seven users (user N signs in as the e-mail below with
	 * the password "passwordN"; user 1 is the portal's admin; user 3 has a channel), three channels, five services,
	 * messages, contact groups, subscriptions, notes and notifications, the start page and the
	 * geography of the registration forms.
	 */
	private void seed() {
		element(ORG, 1, "ООО «Ромашка»", "", "Оптовая торговля цветами").extra.put("inn", "7701234567");
		element(DEPARTMENT, 11, "Отдел продаж", "1:1", "Продажи и работа с клиентами");
		element(DEPARTMENT, 12, "Бухгалтерия", "1:1", "Учёт и отчётность");
		element(DEPARTMENT, 13, "ИТ-отдел", "1:1", "Техника и связь");
		element(ORG, 2, "АО «Вектор»", "", "Производство измерительных приборов").extra.put("inn", "5409876543");
		element(DEPARTMENT, 21, "Дирекция", "1:2", "Руководство");
		user(1, "Иван Петров", "10:11", "ivan.petrov@example.ru", "petrov", true);
		user(2, "Мария Смирнова", "10:11", "maria.smirnova@example.ru", "smirnova", true);
		user(3, "Алексей Кузнецов", "10:12", "alexey.kuznetsov@example.ru", "kuznetsov", false);
		user(4, "Ольга Соколова", "10:13", "olga.sokolova@example.ru", "sokolova", false);
		user(5, "Дмитрий Попов", "10:21", "dmitry.popov@example.ru", "popov", true).area = "Вектор-онлайн";
		user(6, "Елена Волкова", "", "elena.volkova@example.ru", "volkova", false);
		user(7, "Сергей Новиков", "10:11", "sergey.novikov@example.ru", "novikov", false).fired = true;
		admins.add(1);

		Node news = element(CHANNEL, 1, "Новости портала", "", "Что нового на портале");
		news.owner = 1;
		news.members.addAll(List.of(1, 2, 3, 4, 5, 6));
		Node club = element(CHANNEL, 2, "Клуб любителей бега", "", "Пробежки по выходным");
		club.owner = 6;
		club.closed = true;
		club.uniq = "runners";
		club.members.addAll(List.of(6, 2));
		Node board = element(CHANNEL, 3, "Ромашка: объявления", "1:1", "Объявления для сотрудников");
		board.owner = 1;
		board.members.addAll(List.of(1, 2, 3, 4));
		String[][] services = {
				{ "Календарь", "Встречи и события" }, { "Задачи", "Поручения и сроки" }, { "Опросы", "Голосования сотрудников" },
				{ "Документы", "Общие документы" }, { "Погода", "Прогноз на неделю" } };
		for (int i = 0; i < services.length; i++) {
			element(SERVICE, i + 1, services[i][0], "", services[i][1]);
		}

		post("4:1", 0, 1, -1, "Запуск портала", "Портал открыт для всех сотрудников.");
		post("4:1", 0, 1, -1, "Новый сервис", "Добавлен сервис «Опросы».").important = true;
		post("4:1", 2, 4, -1, "", "Опрос про столовую будет?");
		post("4:3", 0, 2, -1, "Собрание", "В пятницу в 15:00 общее собрание в переговорной.");
		post("4:2", 0, 6, -1, "Пробежка", "В субботу бежим 10 км в парке.");
		post(chat(1, 2), 0, 2, 1, "", "Привет! Отчёт по продажам готов.");
		post(chat(1, 2), 0, 1, 2, "", "Спасибо, посмотрю сегодня.");
		post(chat(1, 3), 0, 3, 1, "", "Счёт на оплату отправил в бухгалтерию.");
		// Алексей Кузнецов keeps a channel of his own: a forum under him, his posts its feed.
		Node wall = new Node(FORUM, ofType(FORUM).size() + 1, "Канал: Алексей Кузнецов");
		wall.parent = "2:3";
		nodes.put(wall.key(), wall);
		node(USER, 3).forumId = wall.id;
		post("2:3", 0, 3, -1, "Закрытие месяца", "Акты сверки жду до двадцать пятого числа.");

		Account ivan = account(1);
		Group colleagues = addGroup(1, "Коллеги");
		colleagues.users.addAll(List.of(2, 3, 4));
		addGroup(1, "Друзья").users.add(6);
		Group sales = addGroup(1, "Отдел продаж");
		sales.linked = "10:11";
		ivan.subscriptions.put("4:1", true);
		ivan.subscriptions.put("4:3", true);
		ivan.services.addAll(List.of("8:1", "8:2"));
		ivan.blacklist.add(7);
		ivan.readUpTo.put("4:1", 1);
		addNote(1, "Работа", "План на неделю", "Отчёт, встреча с клиентом, счёт.");
		addNote(1, "Личное", "Купить подарок", "Маме ко дню рождения.");
		addNote(1, "Ссылки", "Сайт портала", "portal.example/news").put("format", 1);
		addNote(1, "Ссылки", "Вёрстка письма", "<p>Здравствуйте!</p>").putAll(Json.obj("format", 2, "date_modify", System.currentTimeMillis() / 1000 - 86400));
		notify(1, "Каналы", "В канале «Новости портала» новая запись.");
		notify(1, "Сообщества", "Елена Волкова приглашает вас в «Клуб любителей бега».");
		notify(1, "Система", "Пароль меняли более года назад.");
		Group team = addGroup(2, "Команда");
		team.users.addAll(List.of(1, 7));
		account(2).subscriptions.put("4:2", false);
		account(2).services.add("8:3");

		startPage.putAll(Json.obj("info", "Добро пожаловать на деловой портал!", "page_name", portalTitle, "android", true, "ios", true,
				"use_home_page", false, "home_page_type", 0, "home_page_url", "", "home_page_app", "", "start_tab", "main:contacts",
				"background", "", "font_color", "#000000", "links", new ArrayList<Object>(List.of(
						Json.obj("title", "Новости портала", "url", "/element/4:1"), Json.obj("title", "Календарь", "url", "/apps/1")))));

		Object[][] places = {
				{ 77, "Москва", 2 }, { 50, "Московская область", 2 }, { 54, "Новосибирская область", 2 },
				{ 101, "Киевская область", 1 }, { 2301, "Минская область", 23 }, { 301, "Алматинская область", 3 } };
		for (Object[] p : places) {
			regions.add(new Place((Integer) p[0], (String) p[1], (Integer) p[2], 0, 0));
		}
		Object[][] parts = { { 771, "Центральный округ", 77 }, { 501, "Одинцовский район", 50 }, { 502, "Красногорский район", 50 },
				{ 541, "Новосибирский район", 54 } };
		for (Object[] p : parts) {
			regionParts.add(new Place((Integer) p[0], (String) p[1], 2, (Integer) p[2], 0));
		}
		Object[][] towns = { { 7711, "Москва", 77, 771 }, { 5011, "Одинцово", 50, 501 }, { 5012, "Звенигород", 50, 501 },
				{ 5021, "Красногорск", 50, 502 }, { 5411, "Новосибирск", 54, 541 }, { 5412, "Бердск", 54, 541 },
				{ 1011, "Киев", 101, 0 }, { 1012, "Бровары", 101, 0 }, { 23011, "Минск", 2301, 0 }, { 3011, "Алматы", 301, 0 } };
		for (Object[] t : towns) {
			cities.add(new Place((Integer) t[0], (String) t[1], 0, (Integer) t[2], (Integer) t[3]));
		}
	}
}
