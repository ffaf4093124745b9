package at.selteria.icm5.functions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Date functions. Timestamps are stored as Unix seconds (ToLong/FromLong), dates are shown as
 * dd.MM.yyyy and times as HH:mm.
 */
public class DF {

	public enum TruncMode { DAY, MINUTE }

	public enum TextMode { DATE_SHORTEST, TIME_SHORTEST, DATETIME_SHORTEST }

	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final String TIME_FORMAT = "HH:mm";

	public static Calendar Now() {
		return Calendar.getInstance();
	}

	public static Calendar Copy(Calendar c) {
		if (c == null) return null;
		return (Calendar) c.clone();
	}

	// Unix seconds; null gives 0
	public static long ToLong(Calendar c) {
		return c == null ? 0L : c.getTimeInMillis() / 1000L;
	}

	public static long ToLong() {
		return ToLong(Now());
	}

	// Unix seconds to Calendar; null stays null
	public static Calendar FromLong(Long seconds) {
		if (seconds == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000L);
		return c;
	}

	public static Calendar Trunc(Calendar c) {
		return Trunc(c, TruncMode.DAY);
	}

	public static Calendar Trunc(Calendar c, TruncMode mode) {
		if (c == null) return null;
		Calendar r = Copy(c);
		if (mode == TruncMode.DAY) {
			r.set(Calendar.HOUR_OF_DAY, 0);
			r.set(Calendar.MINUTE, 0);
		}
		r.set(Calendar.SECOND, 0);
		r.set(Calendar.MILLISECOND, 0);
		return r;
	}

	public static String CalendarToString() {
		return CalendarToString(Now(), DATE_FORMAT);
	}

	public static String CalendarToString(String format) {
		return CalendarToString(Now(), format);
	}

	public static String CalendarToString(Calendar c) {
		return CalendarToString(c, DATE_FORMAT);
	}

	public static String CalendarToString(Long seconds, String format) {
		return CalendarToString(FromLong(seconds), format);
	}

	public static String CalendarToString(Calendar c, String format) {
		if (c == null) return "";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		sdf.setTimeZone(c.getTimeZone());
		return sdf.format(c.getTime());
	}

	// Parses with the given format; null if the text does not match
	public static Calendar StringToCalendar(String text, String format) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat(format, Locale.getDefault()).parse(text));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	// yyyyMMdd as number, e.g. 20240131
	public static int CalendarToInt(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	// -1, 0, 1 comparing only the dates
	public static int CompareCalendarDate(Calendar a, Calendar b) {
		return Integer.signum(Integer.compare(CalendarToInt(a), CalendarToInt(b)));
	}

	// -1, 0, 1 comparing the full timestamps
	public static int CompareCalendarDateTime(Calendar a, Calendar b) {
		return Integer.signum(Long.compare(a.getTimeInMillis(), b.getTimeInMillis()));
	}

	public static boolean IsToday(Calendar c) {
		return c != null && CompareCalendarDate(c, Now()) == 0;
	}

	// date within from..to, by date only, both ends included
	public static boolean IsBetween(Calendar date, Calendar from, Calendar to) {
		if (date == null || from == null || to == null) return false;
		return CompareCalendarDate(from, date) <= 0 && CompareCalendarDate(date, to) <= 0;
	}

	// timestamp within from..to, both ends included
	public static boolean IsBetweenTimestamp(Calendar ts, Calendar from, Calendar to) {
		if (ts == null || from == null || to == null) return false;
		return CompareCalendarDateTime(from, ts) <= 0 && CompareCalendarDateTime(ts, to) <= 0;
	}

	// true if the two intervals overlap (touching ends do not count)
	public static boolean Crossing(Calendar begin1, Calendar end1, Calendar begin2, Calendar end2) {
		return begin1.before(end2) && begin2.before(end1);
	}

	// hours between a and b, always positive
	public static double GetHours(Calendar a, Calendar b) {
		return GetHours(a, b, false, null);
	}

	public static double GetHours(Calendar a, Calendar b, TruncMode mode) {
		return GetHours(a, b, false, mode);
	}

	// signed: b - a (negative when b lies before a), otherwise the absolute difference
	public static double GetHours(Calendar a, Calendar b, boolean signed, TruncMode mode) {
		if (mode != null) {
			a = Trunc(a, mode);
			b = Trunc(b, mode);
		}
		double h = (b.getTimeInMillis() - a.getTimeInMillis()) / 3600000d;
		return signed ? h : Math.abs(h);
	}

	// Unix seconds
	public static double GetHours(Long a, Long b) {
		return GetHours(FromLong(a), FromLong(b));
	}

	// every day from..to (truncated), both included
	public static Vector<Calendar> GetDays(Calendar from, Calendar to) {
		Vector<Calendar> days = new Vector<>();
		Calendar d = Trunc(from);
		while (d != null && to != null && CompareCalendarDate(d, to) <= 0) {
			days.add(Copy(d));
			d.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	// hours of the span from..to that fall on each day, keyed by the truncated day
	public static Map<Calendar, Double> GetHoursPerDay(Calendar from, Calendar to) {
		Map<Calendar, Double> ret = new LinkedHashMap<>();
		for (Calendar day : GetDays(from, to)) {
			Calendar next = Copy(day);
			next.add(Calendar.DAY_OF_MONTH, 1);
			Calendar b = from.after(day) ? from : day;
			Calendar e = to.before(next) ? to : next;
			ret.put(day, GetHours(b, e));
		}
		return ret;
	}

	// date of the first, time (HH:mm) of the second
	public static Calendar MergeDateAndTime(String date, String time) {
		return MergeDateAndTime(StringToCalendar(date, DATE_FORMAT), time);
	}

	public static Calendar MergeDateAndTime(Calendar date, String time) {
		return MergeDateAndTime(date, StringToCalendar(time, TIME_FORMAT));
	}

	public static Calendar MergeDateAndTime(Calendar date, Calendar time) {
		if (date == null || time == null) return null;
		Calendar c = Trunc(date);
		c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		return c;
	}

	// hours as HH:mm, e.g. 1.5 -> "01:30", -0.25 -> "-00:15"
	public static String HoursToTime(double hours) {
		long minutes = Math.round(Math.abs(hours) * 60);
		return String.format(Locale.ROOT, "%s%02d:%02d", hours < 0 && minutes > 0 ? "-" : "", minutes / 60, minutes % 60);
	}

	// "HH:mm" to hours, e.g. "01:30" -> 1.5
	public static double HoursFromTime(String time) {
		String t = time.trim();
		boolean neg = t.startsWith("-");
		String[] p = t.replace("-", "").split(":");
		double h = Integer.parseInt(p[0]) + (p.length > 1 ? Integer.parseInt(p[1]) / 60d : 0);
		return neg ? -h : h;
	}

	public static String CalendarToText(Calendar date, TextMode mode) {
		return CalendarToText(date, null, mode);
	}

	// from - to as short as possible: the date of the end is left out when it is the same day
	public static String CalendarToText(Calendar from, Calendar to, TextMode mode) {
		if (from == null) return "";
		if (mode == TextMode.DATE_SHORTEST)
			return CalendarToString(from, DATE_FORMAT) + (to == null || CompareCalendarDate(from, to) == 0 ? "" : " - " + CalendarToString(to, DATE_FORMAT));
		if (mode == TextMode.TIME_SHORTEST)
			return CalendarToString(from, TIME_FORMAT) + (to == null ? "" : " - " + CalendarToString(to, TIME_FORMAT));
		String ret = CalendarToString(from, DATE_FORMAT + " " + TIME_FORMAT);
		if (to == null) return ret;
		return ret + " - " + CalendarToString(to, CompareCalendarDate(from, to) == 0 ? TIME_FORMAT : DATE_FORMAT + " " + TIME_FORMAT);
	}
}
