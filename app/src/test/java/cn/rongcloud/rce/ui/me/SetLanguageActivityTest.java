/*
 * Sets the app locale to Chinese, then chooses English on the language screen and saves through
 * the nav option. The test expects the configuration manager to report US English afterwards.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import io.rong.imkit.RongConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class SetLanguageActivityTest extends LoggedIn {
    @Test
    public void savingAnotherLanguageSwitchesTheAppLocale() throws Exception {
        logInAs("zhangwei");
        // Starting from the China locale makes the final assertion fail if saving changed nothing.
        RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
        SettingActivity settings = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_setting, SettingActivity.class);
        SetLanguageActivity activity = tap(settings, R.id.liv_setting_language, SetLanguageActivity.class);
        activity.findViewById(R.id.ll_english).performClick();
        // The nav option is the action that saves the selected row.
        activity.findViewById(R.id.tv_custom_nav_option).performClick();

        assertEquals(RongConfigurationManager.RCLocale.LOCALE_US, RongConfigurationManager.getInstance().getAppLocale());
    }
}
