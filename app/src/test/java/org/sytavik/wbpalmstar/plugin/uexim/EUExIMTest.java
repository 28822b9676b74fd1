package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;

@RunWith(RobolectricTestRunner.class)
public class EUExIMTest {

    @Test
    public void logInAndOut() throws Exception {
        LoadingActivity window = ImTestHelper.window();
        String login = ImTestHelper.login(window, "alice");
        assertTrue(login, login.contains("uexIM.cbLogin") && login.contains("0"));
        assertTrue(ChatService.isOnLine());
        assertTrue(IMTool.getConnection().isAuthenticated());

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        assertTrue(!IMTool.isContected());
    }
}
