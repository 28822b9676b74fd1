/*
 * Static helpers that parse and format date strings in the default locale, and do minute
 * arithmetic on them and on schedule times of the form "yyyy-MM-dd HH:mm".
 */
package cn.rongcloud.rce.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final String SCHEDULE_FORMAT = "yyyy-MM-dd HH:mm";

    public static Date stringToDate(String time, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Minutes from start to end within a day: an end before the start counts as the next day.
     */
    public static long compareMin(Date start, Date end) {
        // Division truncates toward zero. E.g. start 22:00 and end 01:30 give -1230, plus 1440 is
        // 210; only one day is ever added.
        long minutes = (end.getTime() - start.getTime()) / 60000;
        return minutes < 0 ? minutes + 24 * 60 : minutes;
    }

    public static String addMinutes(String time, int minutes, String format) {
        Date date = stringToDate(time, format);
        if (date == null) {
            return time;
        }
        // The 60000L keeps the product in long; int minutes times 60000 would overflow above about
        // 35791 minutes.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(date.getTime() + minutes * 60000L));
    }

    public static String getScheduleTime(long time) {
        return new SimpleDateFormat(SCHEDULE_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The default delayed-send time of a PIN: the next whole hour.
     */
    public static String getDefaultScheduleTime() {
        Calendar calendar = Calendar.getInstance();
        // Adding an hour first and then zeroing the minutes gives 15:00 at 14:37, and 00:00 of the
        // next day at 23:50, since Calendar carries the hour. Seconds stay, but the format drops
        // them.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        return getScheduleTime(calendar.getTimeInMillis());
    }
}
