package app.ui;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import util.StringUtils;

/**
 * The text form of a periodic reminder's schedule, as ReminderDialogs fills it in:
 * "key=value" items joined by '&' (values URL-encoded), always with "type" (0 daily, 1 weekly,
 * 2 monthly, 3 yearly), the start date "date_begin" (local midnight, ms), an optional end date
 * "date_end", "hours_start" and "minutes_start", and the fields of the type:
 * <ul>
 * <li>daily: "day", every N days or "workday";</li>
 * <li>weekly: every "week_index" weeks on the "days" ("m;tu;w;th;f;sa;su;" codes or "all;");</li>
 * <li>monthly: every "month_index" months on day "month_day_index", or on the "weekday_index"-th
 * (0..3, 4 the last) "weekday" (everyday, workday, weekend, m, tu, w, th, f, sa, su);</li>
 * <li>yearly: in month "month_index" (0-based) on day "month_day", or on the
 * "weekday_index"-th "weekday".</li>
 * </ul>
 * For example "date_begin=1700000000000&day=2&hours_start=9&minutes_start=30&type=0".
 */
public class ReminderFormatter {

	/** Days each month can have (February 29, for leap years), by 0-based month. */
	public static int[] daysInMonth = new int[] {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	/** Weekday codes in the order of ReminderDialogs.weekdayNames. */
	private static final String[] WEEKDAY_CODES = new String[] {
		"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"
	};

	/** How far ahead getFirstTime looks for a first occurrence, in days. */
	private static final int SEARCH_DAYS = 366 * 10;

	/** The types there are: 0 daily, 1 weekly, 2 monthly, 3 yearly. */
	public static boolean isValidType(int type) {
		return type >= 0 && type <= 3;
	}

	/** The index of a weekday code in ReminderDialogs.weekdayNames, or -1 for an unknown code. */
	public static int weekdayIndex(String code) {
		for (int i = 0; i < WEEKDAY_CODES.length; i++) {
			if (WEEKDAY_CODES[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The schedule's text from the dialog's fields and the type, or null when a field the type
	 * needs is missing or out of range.
	 */
	public static String build(int type, HashMap<String, String> fields) {
		if (fields == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>(fields);
		map.put("type", String.valueOf(type));
		if (!check(map)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(StringUtils.encode(e.getValue()));
		}
		return sb.toString();
	}

	/** The fields of a schedule's text (with "type"); empty for null or text that isn't one. */
	public static HashMap<String, String> parse(String data) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (data == null) {
			return map;
		}
		for (String item : data.split("&")) {
			int eq = item.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				map.put(item.substring(0, eq), URLDecoder.decode(item.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				return new HashMap<String, String>();
			}
		}
		return map;
	}

	/** True when the fields (from parse) hold a schedule of a known type. */
	public static boolean hasData(HashMap<String, String> fields) {
		return fields != null && isValidType(StringUtils.parseInt(fields.get("type"), -1));
	}

	/** True when the text is a complete, valid schedule. */
	public static boolean isValid(String data) {
		HashMap<String, String> map = parse(data);
		return hasData(map) && check(map);
	}

	/**
	 * The first moment (ms) the schedule fires on or after the day of beginMs, at its start time;
	 * Long.MAX_VALUE when it doesn't fire in the next ten years.
	 */
	public static long getFirstTime(String data, long beginMs) {
		HashMap<String, String> map = parse(data);
		if (!hasData(map) || !check(map)) {
			return Long.MAX_VALUE;
		}
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(StringUtils.parseLong(map.get("date_begin"), 0));
		setMidnight(begin);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(Math.max(beginMs, begin.getTimeInMillis()));
		setMidnight(day);
		int offset = (int) Math.round((day.getTimeInMillis() - begin.getTimeInMillis()) / 86400000.0);
		long end = StringUtils.parseLong(map.get("date_end"), 0);
		for (int i = 0; i < SEARCH_DAYS; i++) {
			if (end > 0 && day.getTimeInMillis() > end) {
				return Long.MAX_VALUE;
			}
			if (fires(map, begin, day, offset + i)) {
				day.set(Calendar.HOUR_OF_DAY, StringUtils.parseInt(map.get("hours_start"), 0));
				day.set(Calendar.MINUTE, StringUtils.parseInt(map.get("minutes_start"), 0));
				long t = day.getTimeInMillis();
				if (t >= beginMs) {
					return t;
				}
				setMidnight(day);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return Long.MAX_VALUE;
	}

	private static void setMidnight(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/** Checks the fields the map's type needs and the common ones. */
	private static boolean check(HashMap<String, String> m) {
		int type = StringUtils.parseInt(m.get("type"), -1);
		if (!isValidType(type) || StringUtils.parseLong(m.get("date_begin"), 0) <= 0) {
			return false;
		}
		int h = StringUtils.parseInt(m.get("hours_start"), -1);
		int min = StringUtils.parseInt(m.get("minutes_start"), -1);
		if (h < 0 || h > 23 || min < 0 || min > 59) {
			return false;
		}
		switch (type) {
			case 0:
				return "workday".equals(m.get("day")) || StringUtils.parseInt(m.get("day"), -1) > 0;
			case 1:
				return StringUtils.parseInt(m.get("week_index"), -1) > 0 && weekdaySet(m.get("days")) != 0;
			case 2:
				if (StringUtils.parseInt(m.get("month_index"), -1) <= 0) {
					return false;
				}
				int d = StringUtils.parseInt(m.get("month_day_index"), -1);
				return (d >= 1 && d <= 31) || weekdayRuleOk(m);
			default:
				int month = StringUtils.parseInt(m.get("month_index"), -1);
				if (month < 0 || month > 11) {
					return false;
				}
				int md = StringUtils.parseInt(m.get("month_day"), -1);
				return (md >= 1 && md <= daysInMonth[month]) || weekdayRuleOk(m);
		}
	}

	private static boolean weekdayRuleOk(HashMap<String, String> m) {
		int idx = StringUtils.parseInt(m.get("weekday_index"), -1);
		return idx >= 0 && idx <= 4 && weekdayIndex(m.get("weekday")) >= 0;
	}

	/** Bits of Calendar.DAY_OF_WEEK values of a "m;tu;..." or "all;" list. */
	private static int weekdaySet(String days) {
		if (days == null) {
			return 0;
		}
		int set = 0;
		for (String code : days.split(";")) {
			if (code.equals("all")) {
				return 0xFE;
			}
			int idx = weekdayIndex(code);
			if (idx >= 3) {
				set |= 1 << dayOfWeek(idx);
			}
		}
		return set;
	}

	/** Calendar.DAY_OF_WEEK of weekday code indexes 3 (Monday) .. 9 (Sunday). */
	private static int dayOfWeek(int codeIndex) {
		return codeIndex == 9 ? Calendar.SUNDAY : Calendar.MONDAY + (codeIndex - 3);
	}

	/** True when the day is of the weekday code's kind. */
	private static boolean isKind(int codeIndex, int dow) {
		switch (codeIndex) {
			case 0:
				return true;
			case 1:
				return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
			case 2:
				return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
			default:
				return dow == dayOfWeek(codeIndex);
		}
	}

	/** True when the day is the weekday_index-th (4: the last) day of the "weekday" kind in its month. */
	private static boolean weekdayRuleFires(HashMap<String, String> m, Calendar day) {
		int idx = StringUtils.parseInt(m.get("weekday_index"), -1);
		int kind = weekdayIndex(m.get("weekday"));
		if (!isKind(kind, day.get(Calendar.DAY_OF_WEEK))) {
			return false;
		}
		Calendar c = (Calendar) day.clone();
		int dom = day.get(Calendar.DAY_OF_MONTH);
		if (idx == 4) {
			int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
			for (int d = dom + 1; d <= last; d++) {
				c.set(Calendar.DAY_OF_MONTH, d);
				if (isKind(kind, c.get(Calendar.DAY_OF_WEEK))) {
					return false;
				}
			}
			return true;
		}
		int before = 0;
		for (int d = 1; d < dom; d++) {
			c.set(Calendar.DAY_OF_MONTH, d);
			if (isKind(kind, c.get(Calendar.DAY_OF_WEEK))) {
				before++;
			}
		}
		return before == idx;
	}

	/** True when the schedule fires on the day, dayIndex days after its begin day. */
	private static boolean fires(HashMap<String, String> m, Calendar begin, Calendar day, int dayIndex) {
		int type = StringUtils.parseInt(m.get("type"), -1);
		int dow = day.get(Calendar.DAY_OF_WEEK);
		switch (type) {
			case 0:
				if ("workday".equals(m.get("day"))) {
					return isKind(1, dow);
				}
				return dayIndex % StringUtils.parseInt(m.get("day"), 1) == 0;
			case 1:
				// weeks counted from the Monday of the begin day's week
				int beginOffset = (begin.get(Calendar.DAY_OF_WEEK) + 5) % 7;
				int week = (dayIndex + beginOffset) / 7;
				return week % StringUtils.parseInt(m.get("week_index"), 1) == 0
						&& (weekdaySet(m.get("days")) & (1 << dow)) != 0;
			case 2:
				int months = (day.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) * 12
						+ day.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
				if (months % StringUtils.parseInt(m.get("month_index"), 1) != 0) {
					return false;
				}
				int d = StringUtils.parseInt(m.get("month_day_index"), -1);
				return d > 0 ? day.get(Calendar.DAY_OF_MONTH) == d : weekdayRuleFires(m, day);
			default:
				if (day.get(Calendar.MONTH) != StringUtils.parseInt(m.get("month_index"), -1)) {
					return false;
				}
				int md = StringUtils.parseInt(m.get("month_day"), -1);
				return md > 0 ? day.get(Calendar.DAY_OF_MONTH) == md : weekdayRuleFires(m, day);
		}
	}
}
