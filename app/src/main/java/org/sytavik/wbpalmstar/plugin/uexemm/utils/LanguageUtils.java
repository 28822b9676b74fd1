/*
 * Builds a "language-COUNTRY" tag, such as "zh-CN", from the application's configured locale, with
 * the JVM default locale as the fallback source.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtils {
	
	private static String getAppLanguage(Context context){
		Locale locale = context.getApplicationContext().getResources().getConfiguration().locale;
		return getAppLanguage(locale);
	}
	
	private static String getAppLanguage(Locale locale){
		// An empty country still keeps the dash, so a language-only locale gives "en-".
		return locale.getLanguage() + "-" + locale.getCountry();
	}
	
	public static String getLanguage(Context context){
		String language = getAppLanguage(context);
		if (TextUtils.isEmpty(language)) {
			language = getSystemLanguage();
		}
		return language;
	}

	private static String getSystemLanguage(){
		Locale locale = Locale.getDefault();
		return getAppLanguage(locale);
	}
}
