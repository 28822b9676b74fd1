package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;

@RunWith(RobolectricTestRunner.class)
public class EUExIMHttpTest {

    @Test
    public void maskAndDoNotDisturbGroups() throws Exception {
        LoadingActivity window = ImTestHelper.window();
        ImTestHelper.login(window, "dave");

        PluginExample.call(window, "uexIM", "groupMessageMask", 0, "{\"groupName\":\"g1\"}");
        ImTestHelper.await(window, "uexIM.cbMessageMask('1')");
        PluginExample.call(window, "uexIM", "isGroupMask", 0, "{\"groupName\":\"g1\"}");
        ImTestHelper.await(window, "uexIM.cbisGroupMessageMask('1')");
        PluginExample.call(window, "uexIM", "queryGroupMessageMaskList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbQueryGroupMaskList(").contains("g1"));

        PluginExample.call(window, "uexIM", "groupTrouble", 0, "{\"groupName\":\"g2\"}");
        ImTestHelper.await(window, "uexIM.cbgroupTrouble(");
        PluginExample.call(window, "uexIM", "queryGroupTroubleList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbQueryGroupTroubleList(").contains("g2"));
        PluginExample.call(window, "uexIM", "cannelGroupTrouble", 0, "{\"groupName\":\"g2\"}");
        PluginExample.runLooper(300);
        PluginExample.call(window, "uexIM", "isGroupTrouble", 0, "{\"groupName\":\"g2\"}");
        ImTestHelper.await(window, "uexIM.cbisGroupTrouble('0')");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
    }

    @Test
    public void publishAndReadGroupNotice() throws Exception {
        LoadingActivity window = ImTestHelper.window();
        PluginExample.call(window, "uexIM", "publishNotice", 0, "{\"subject\":\"Meeting\",\"body\":\"at 3\","
                + "\"roomIdentifier\":\"team\",\"user\":\"alice\",\"status\":\"1\"}");
        PluginExample.runLooper(500);
        PluginExample.call(window, "uexIM", "getNotice", 0, "{\"rows\":\"10\",\"page\":\"1\",\"roomIdentifier\":\"team\"}");
        String notices = ImTestHelper.await(window, "uexIM.cbGetNoticeJson(");
        assertTrue(notices, notices.contains("Meeting") && notices.contains("at 3"));
    }
}
