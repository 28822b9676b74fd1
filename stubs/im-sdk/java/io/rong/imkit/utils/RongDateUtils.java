// Stand-in for the IM SDK's UI kit date texts: time today, "Yesterday", weekday within the week, else the date.
package io.rong.imkit.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class RongDateUtils {
    /** Time stamp shown above a message. */
    public static String getConversationFormatDate(long time, Context context) {
        String clock = DateFormat.format("HH:mm", time).toString();
        String day = dayText(time, context);
        return day == null ? clock : day + " " + clock;
    }

    /** Time shown in a list row: the clock today, else the day. */
    public static String getConversationListFormatDate(long time, Context context) {
        String day = dayText(time, context);
        return day == null ? DateFormat.format("HH:mm", time).toString() : day;
    }

    /** Whether the gap between two messages, in seconds, exceeds the interval. */
    public static boolean isShowChatTime(long currentTime, long previousTime, int intervalSeconds) {
        return Math.abs(currentTime - previousTime) > intervalSeconds * 1000L;
    }

    private static String dayText(long time, Context context) {
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        int days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
                + 365 * (today.get(Calendar.YEAR) - then.get(Calendar.YEAR));
        if (days == 0) {
            return null;
        }
        if (days == 1) {
            return context.getString(io.rong.imkit.R.string.rc_yesterday);
        }
        if (days > 1 && days < 7) {
            return DateFormat.format("EEEE", time).toString();
        }
        return DateFormat.format("yyyy-MM-dd", time).toString();
    }
}
