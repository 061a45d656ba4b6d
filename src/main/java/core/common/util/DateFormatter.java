/*
 * Compares calendar days and formats times or dates in the device's locale format for a given
 * zone.
 */
package core.common.util;

import android.content.Context;
import android.text.format.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Date comparison and locale-aware date/time formatting. */
public final class DateFormatter {
    private DateFormatter() {}

    public static boolean isSameDay(Date a, Date b) {
        // Both calendars use the default time zone, unlike the formatters below, which take an
        // explicit zone.
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
                && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone tz) {
        // getTimeFormat follows the device's 12- or 24-hour setting.
        java.text.DateFormat f = DateFormat.getTimeFormat(context);
        f.setTimeZone(tz);
        return f.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone tz) {
        java.text.DateFormat f = DateFormat.getDateFormat(context);
        f.setTimeZone(tz);
        return f.format(date);
    }
}
