// Stand-in for the project-management base module's date utilities: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date helpers on the default time zone; weeks run Monday to Sunday; returned week days are at 00:00. */
public final class DateUtil {
    private static final String SHORT = "yyyy-MM-dd";

    private DateUtil() {
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date getThisWeekMonday(Date date) {
        Calendar c = dayStart(date);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        c.add(Calendar.DAY_OF_MONTH, dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow);
        return c.getTime();
    }

    public static Date getThisWeekSunDay(Date date) {
        return shift(getThisWeekMonday(date), 6);
    }

    public static Date getLastWeekMonday(Date date) {
        return shift(getThisWeekMonday(date), -7);
    }

    public static Date getLastWeekSunday(Date date) {
        return shift(getThisWeekMonday(date), -1);
    }

    public static Date getNextWeekMonday(Date date) {
        return shift(getThisWeekMonday(date), 7);
    }

    public static Date getNextWeekSunday(Date date) {
        return shift(getThisWeekMonday(date), 13);
    }

    /** "yyyy-MM-dd"; null gives null. */
    public static String formatShortDate(Date date) {
        return date == null ? null : new SimpleDateFormat(SHORT).format(date);
    }

    /** Parses "yyyy-MM-dd" (a longer text such as "yyyy-MM-dd HH:mm:ss" uses its date part); blank gives null. */
    public static Date parseShortDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(SHORT);
            f.setLenient(false);
            String t = text.trim();
            return f.parse(t.length() > 10 ? t.substring(0, 10) : t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + text, e);
        }
    }

    /** Compares the calendar days only: negative, 0 or positive as a is before, on or after b's day. */
    public static int compareByDay(Date a, Date b) {
        return dayStart(a).getTime().compareTo(dayStart(b).getTime());
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Date shift(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
