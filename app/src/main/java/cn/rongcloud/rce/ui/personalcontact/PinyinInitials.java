package cn.rongcloud.rce.ui.personalcontact;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The initials of a name in lower-case pinyin, one letter per Chinese character ("张伟" gives
 * "zw"); other characters are kept as they are.
 */
public class PinyinInitials {

    public static String getPinyinInitial(String name) {
        StringBuilder builder = new StringBuilder();
        if (name == null) {
            return "";
        }
        for (char c : name.toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
            builder.append(readings != null && readings.length > 0 ? readings[0].charAt(0) : c);
        }
        return builder.toString();
    }
}
