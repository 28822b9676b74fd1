package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

    /** The time now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** This month, as "yyyyMM". */
    public static String getCurYearAndMonth() {
        return new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
    }

    /** The time now in the given SimpleDateFormat pattern. */
    public static String getSpecialFormatTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
