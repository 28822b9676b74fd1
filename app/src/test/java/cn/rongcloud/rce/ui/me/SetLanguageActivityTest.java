package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import io.rong.imkit.RongConfigurationManager;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetLanguageActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void savingAnotherLanguageSwitchesTheAppLocale() throws Exception {
        RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
        SetLanguageActivity activity = Robolectric.setupActivity(SetLanguageActivity.class);
        activity.findViewById(R.id.ll_english).performClick();
        activity.findViewById(R.id.tv_custom_nav_option).performClick();

        assertEquals(RongConfigurationManager.RCLocale.LOCALE_US, RongConfigurationManager.getInstance().getAppLocale());
    }
}
