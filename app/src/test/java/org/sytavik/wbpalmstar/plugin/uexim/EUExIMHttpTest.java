package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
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

    @Test
    public void sendAndReceiveFileMessages() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        LoadingActivity window = ImTestHelper.window();
        ImTestHelper.login(window, "alice");
        File report = new File(window.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));

        PluginExample.call(window, "uexIM", "sendMsgFile", 0, "{\"imId\":\"bob\",\"fileUrl\":\"" + report
                + "\",\"msgId\":\"f-1\",\"chatName\":\"Alice\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"f-1\"");
        JSONObject sent = new JSONObject(((Message) toBob.nextResult(5000)).getBody());
        assertEquals("7", sent.getString("msgType"));
        String fileUrl = sent.getString("fileUrl");
        String base = ImTestHelper.httpServer().baseUrl() + "/wowImAgent/im/FileDownload?filename=";
        try (InputStream in = new URL(base + fileUrl).openStream()) {
            assertEquals("quarterly", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        Message file = new Message("alice@localhost", Message.Type.chat);
        file.setBody("{\"msgType\":\"7\",\"msgId\":\"f-2\",\"fileUrl\":\"" + fileUrl
                + "\",\"fileName\":\"back.txt\",\"chatName\":\"Bob\"}");
        bob.sendPacket(file);
        assertTrue(ImTestHelper.await(window, "uexIM.onReceiveMsg(").contains("\"msgType\":7"));
        PluginExample.call(window, "uexIM", "downloaderChatMgr", 0, "{\"imId\":\"bob\",\"msgId\":\"f-2\"}");
        ImTestHelper.await(window, "{\"dlstatus\":2,\"msgId\":\"f-2\"");
        File received = new File(ChatFileManager.getInstance(window).getChatPath(), "back.txt");
        assertEquals("quarterly", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }
}
