package cn.rongcloud.rce.ui.utils;

import android.content.Context;
import android.text.format.DateFormat;

import io.rong.imkit.utils.RongDateUtils;

/**
 * The IM kit's date texts, plus the clock time of a conference status line.
 */
public class RceDateUtils extends RongDateUtils {

    public static String getTimeString(long time, Context context) {
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "hh:mm:ss a", time).toString();
    }
}
