package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void sendAndReceiveTextThenReadItInHistoryAndMarkItRead() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        LoadingActivity window = ImTestHelper.window();
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "sendMsgText", 0,
                "{\"imId\":\"bob\",\"content\":\"hello bob\",\"msgId\":\"t-1\",\"chatName\":\"Alice\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"t-1\"");
        JSONObject body = new JSONObject(((Message) toBob.nextResult(5000)).getBody());
        assertEquals("hello bob", body.getString("content"));
        assertEquals("t-1", body.getString("msgId"));

        Message reply = new Message("alice@localhost", Message.Type.chat);
        reply.setBody("{\"msgType\":\"1\",\"msgId\":\"t-2\",\"content\":\"hi alice\",\"chatName\":\"Bob\"}");
        bob.sendPacket(reply);
        String received = ImTestHelper.await(window, "uexIM.onReceiveMsg(");
        assertTrue(received, received.contains("hi alice") && received.contains("t-2"));

        PluginExample.call(window, "uexIM", "getAllMsgUnreadCount", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "cbGetAllMsgUnreadCount(").contains("\"unreadCount\":1"));
        PluginExample.call(window, "uexIM", "getChatList", 0, "{\"imId\":\"bob\"}");
        String history = ImTestHelper.await(window, "uexIM.cbGetChatList(");
        assertTrue(history, history.indexOf("hello bob") < history.indexOf("hi alice"));
        PluginExample.call(window, "uexIM", "setMarkMsgRead", 0, "{\"imId\":\"bob\",\"type\":\"all\"}");
        ImTestHelper.await(window, "uexIM.cbSetMarkMsgRead");
        PluginExample.call(window, "uexIM", "getAllMsgUnreadCount", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "\"unreadCount\":0");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }
}
