// Stand-in for the host platform's login date utilities: only the members this project calls.
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** The date moved by the given number of calendar days (negative moves back); null stays null. */
    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
