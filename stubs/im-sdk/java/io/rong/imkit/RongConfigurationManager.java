// Stand-in for the IM SDK's UI kit language setting: keeps the chosen locale and applies it to the app's resources.
package io.rong.imkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class RongConfigurationManager {
    public enum RCLocale {
        LOCALE_CHINA, LOCALE_US, LOCALE_AUTO;

        public Locale toLocale() {
            switch (this) {
                case LOCALE_CHINA:
                    return Locale.SIMPLIFIED_CHINESE;
                case LOCALE_US:
                    return Locale.US;
                default:
                    return Resources.getSystem().getConfiguration().getLocales().get(0);
            }
        }
    }

    private static final RongConfigurationManager INSTANCE = new RongConfigurationManager();

    public static RongConfigurationManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return RongContext.getInstance().getSharedPreferences("rc_configuration", Context.MODE_PRIVATE);
    }

    public RCLocale getAppLocale() {
        return RCLocale.valueOf(preferences().getString("locale", RCLocale.LOCALE_AUTO.name()));
    }

    public void switchLocale(RCLocale locale) {
        preferences().edit().putString("locale", locale.name()).apply();
        Resources resources = RongContext.getInstance().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale.toLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
