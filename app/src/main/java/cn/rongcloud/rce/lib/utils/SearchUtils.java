package cn.rongcloud.rce.lib.utils;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin forms of names for the local search. The initial form holds one letter per character
 * ("张三" gives "zs"); the full form holds the pinyin from each character to the end, each part
 * begun with '$' and parts split by '|' ("张三" gives "$zhangsan|$san"), so that a LIKE '%$key%'
 * matches a keyword that starts at any character.
 */
public class SearchUtils {
    private static HanyuPinyinOutputFormat format;

    public static class Range {
        private final int start;
        private final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        /**
         * Index of the last matching character.
         */
        public int getEnd() {
            return end;
        }
    }

    public static void init(Context context) {
        format();
    }

    private static synchronized HanyuPinyinOutputFormat format() {
        if (format == null) {
            format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            format.setVCharType(HanyuPinyinVCharType.WITH_V);
        }
        return format;
    }

    private static String pinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format());
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // the format above is a valid combination
        }
        return String.valueOf(Character.toLowerCase(c));
    }

    public static String initialSearchableString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            builder.append(pinyin(text.charAt(i)).charAt(0));
        }
        return builder.toString();
    }

    public static String fullSearchableString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                builder.append('|');
            }
            builder.append('$');
            for (int j = i; j < text.length(); j++) {
                builder.append(pinyin(text.charAt(j)));
            }
        }
        return builder.toString();
    }

    /**
     * Where keyword matches text: as plain text, as initials, or as full pinyin starting at a
     * character; null when it doesn't match.
     */
    public static Range rangeOfKeyword(String text, String keyword) {
        if (text == null || keyword == null || keyword.isEmpty()) {
            return null;
        }
        String key = keyword.toLowerCase();
        int index = text.toLowerCase().indexOf(key);
        if (index >= 0) {
            return new Range(index, index + key.length() - 1);
        }
        index = initialSearchableString(text).indexOf(key);
        if (index >= 0) {
            return new Range(index, index + key.length() - 1);
        }
        for (int i = 0; i < text.length(); i++) {
            StringBuilder full = new StringBuilder();
            for (int j = i; j < text.length(); j++) {
                full.append(pinyin(text.charAt(j)));
                if (full.length() >= key.length()) {
                    if (full.toString().startsWith(key)) {
                        return new Range(i, j);
                    }
                    break;
                }
            }
        }
        return null;
    }
}
