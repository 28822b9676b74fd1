/*
 * Collects http, https and ftp addresses from text, in order of appearance, using one shared
 * compiled pattern.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpMatchUtils {

    private static final Pattern URL = Pattern.compile("(https?|ftp)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    /** The web addresses in the text, in order. */
    public static LinkedList<String> getUrlFromString(String text) {
        LinkedList<String> urls = new LinkedList<String>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
