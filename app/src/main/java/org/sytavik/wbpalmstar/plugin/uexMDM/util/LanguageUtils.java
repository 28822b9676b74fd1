/*
 * Switches and reports the locale of the app's Resources, and keeps a chosen language tag in the
 * private "AppLanguage" preferences. Tags use a "language-country" form: the String overload of
 * changeAppLanguage splits on '-' to build a Locale, and the getters join a Locale back the same
 * way. The preference methods only store and read the tag; applying it is left to
 * changeAppLanguage.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtils
{
    private final static String LANGUAGE_SP_NAME = "AppLanguage";
    private final static String LANGUAGE_SP_KEY = "uexMDM_Language";

    public static void changeAppLanguage(final Context context, final String language)
    {
        Locale locale = Locale.ENGLISH;
        try
        {
            // "zh-CN" gives Locale("zh", "CN") and "en" gives Locale("en"); parts after the second
            // are ignored. A null tag throws, is logged, and leaves the configuration unchanged.
            String[] split = language.split("-");
            if(split.length > 1)
            {
                locale = new Locale(split[0], split[1]);
            }
            else
            {
                locale = new Locale(language);
            }
        }
        catch (Exception e)
        {
            LogUtils.o("changeAppLanguage Error : language : " + language);
            return;
        }
        changeAppLanguage(context, locale);
    }

    public static void changeAppLanguage(final Context context, final Locale language)
    {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Calls updateConfiguration only when the locale differs, so repeated calls with the same
        // locale do nothing.
        if (!configuration.locale.equals(language))
        {
            configuration.locale = language;
            resources.updateConfiguration(configuration, dm);
        }
    }

    public static String getAppLanguage(final Context context)
    {
        Locale locale = context.getApplicationContext().getResources().getConfiguration().locale;
        return getAppLanguage(locale);
    }

    public static String getAppLanguage(final Locale locale)
    {
        // A Locale without a country yields a trailing dash: Locale("en") gives "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getCurrentLanguage(final Context context)
    {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE);
        // Returns "" when no tag has been saved.
        return sp.getString(LANGUAGE_SP_KEY, "");
    }

    public static String getSystemLanguage()
    {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean saveCurrentLanguage(final Context context, final String language)
    {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(LANGUAGE_SP_NAME, Context.MODE_PRIVATE);
        String savedLanguage = sp.getString(LANGUAGE_SP_NAME, "");
        if(!TextUtils.isEmpty(savedLanguage) && savedLanguage.equals(language))
        {
            return true;
        }

        // Stores under the same key getCurrentLanguage reads. commit writes synchronously and
        // returns whether the write succeeded.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LANGUAGE_SP_KEY, language);
        return editor.commit();
    }
}
