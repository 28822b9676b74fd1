/*
 * Tests the plugin's one-to-one chat paths and the service that carries them, against the server
 * the base class provides. Most tests log a user in through the plugin and pair it with another
 * account connected over Smack. They then call plugin methods with JSON arguments and check both
 * the callback scripts recorded by the window and the packets the other client sees. The send
 * helper builds the JSON body layout the plugin reads on incoming chats. Each test that logs in
 * ends by logging out and disconnecting its other client.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import cn.rongcloud.rce.WithStandInServer;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;

/**
 * Robolectric runs the service and window in the JVM and records broadcast receiver registrations
 * for inspection.
 */
@RunWith(RobolectricTestRunner.class)
public class EUExIMTest extends WithStandInServer {

    @Test
    public void logInAndOut() throws Exception {
        LoadingActivity window = ImTestHelper.window(server);
        String login = ImTestHelper.login(window, "alice");
        // The login helper returns the callback script, which must name cbLogin and contain a 0.
        assertTrue(login, login.contains("uexIM.cbLogin") && login.contains("0"));
        assertTrue(ChatService.isOnLine());
        assertTrue(IMTool.getConnection().isAuthenticated());

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        // After logout, IMTool no longer reports a connection.
        assertTrue(!IMTool.isContected());
    }

    @Test
    public void theServiceTakesItsSendBroadcastsFromThisAppAlone() throws Exception {
        // The service is built and created directly, without the plugin, so only its own receiver
        // registrations are inspected.
        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        int flags = 0;
        // Receivers are scanned for the one whose filter includes the send action; flags keeps the
        // last match and stays 0 if none is found, which fails the check.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(ChatService.INTENT_ACTION_MESSAGE_SEND)) {
                flags = receiver.flags;
            }
        }
        // Only the NOT_EXPORTED bit is tested, so other flags may also be set; with that bit,
        // broadcasts from other apps are not delivered to this receiver.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
        // onDestroy is called so the service can release what it registered in create.
        service.onDestroy();
    }

    @Test
    public void sendAndReceiveTextThenReadItInHistoryAndMarkItRead() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        // The collector exists before the send so bob cannot miss the chat packet.
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "sendMsgText", 0,
                "{\"imId\":\"bob\",\"content\":\"hello bob\",\"msgId\":\"t-1\",\"chatName\":\"Alice\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"t-1\"");
        // The body bob receives is JSON holding the content and msgId given to sendMsgText.
        JSONObject body = new JSONObject(((Message) toBob.nextResult(5000)).getBody());
        assertEquals("hello bob", body.getString("content"));
        assertEquals("t-1", body.getString("msgId"));

        Message reply = new Message("alice@localhost", Message.Type.chat);
        reply.setBody("{\"msgType\":\"1\",\"msgId\":\"t-2\",\"content\":\"hi alice\",\"chatName\":\"Bob\"}");
        bob.sendPacket(reply);
        String received = ImTestHelper.await(window, "uexIM.onReceiveMsg(");
        assertTrue(received, received.contains("hi alice") && received.contains("t-2"));

        PluginExample.call(window, "uexIM", "getAllMsgUnreadCount", 0, "{\"imId\":\"bob\"}");
        // Only bob's reply counts as unread, so the count is 1 even though two messages are now
        // stored.
        assertTrue(ImTestHelper.await(window, "cbGetAllMsgUnreadCount(").contains("\"unreadCount\":1"));
        PluginExample.call(window, "uexIM", "getChatList", 0, "{\"imId\":\"bob\"}");
        String history = ImTestHelper.await(window, "uexIM.cbGetChatList(");
        // History is expected in send order, with alice's own message before bob's reply.
        assertTrue(history, history.indexOf("hello bob") < history.indexOf("hi alice"));
        PluginExample.call(window, "uexIM", "setMarkMsgRead", 0, "{\"imId\":\"bob\",\"type\":\"all\"}");
        ImTestHelper.await(window, "uexIM.cbSetMarkMsgRead");
        PluginExample.call(window, "uexIM", "getAllMsgUnreadCount", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "\"unreadCount\":0");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    /**
     * The content is placed into the JSON body unescaped, so callers must pass text without quotes
     * or backslashes.
     */
    private static void send(XMPPConnection from, String to, String msgId, String content) {
        Message message = new Message(to + "@localhost", Message.Type.chat);
        message.setBody("{\"msgType\":\"1\",\"msgId\":\"" + msgId + "\",\"content\":\"" + content + "\"}");
        from.sendPacket(message);
    }

    @Test
    public void offlineMessageArrivesAtLogIn() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        // Carol is not logged in yet, so the server holds this message until she is; the looper
        // time lets it reach the server first.
        send(bob, "carol", "o-1", "while you were out");
        PluginExample.runLooper(500);

        ImTestHelper.login(window, "carol");
        assertTrue(ImTestHelper.until(() -> window.getBrowserView().getScripts().toString().contains("while you were out")));
        // Offline delivery is announced with a separate callback that names bob as sender and a
        // userCount of 1.
        assertTrue(ImTestHelper.until(() -> window.getBrowserView().getScripts().toString()
                .contains("uexIM.onOffLineMsg(0,1,{\"imName\":\"bob\",\"userCount\":1")));
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void blackListKeepsMessagesOutUntilRemoved() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");
        PluginExample.call(window, "uexIM", "addToBlackList", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbAddToBlackList(").contains("\"errorCode\":0"));
        PluginExample.call(window, "uexIM", "getBlackList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetBlackList(").contains("bob"));

        send(bob, "alice", "b-1", "spam");
        PluginExample.runLooper(1500);
        assertTrue(!window.getBrowserView().getScripts().toString().contains("spam"));
        PluginExample.call(window, "uexIM", "removeFromBlackList", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "uexIM.cbRemoveFromBlackList(");
        send(bob, "alice", "b-2", "welcome back");
        ImTestHelper.await(window, "welcome back");

        PluginExample.call(window, "uexIM", "messageTop", 0, "{\"imId\":\"bob\"}");
        // messageTop gives no callback here, so looper time is run before the list is read.
        PluginExample.runLooper(300);
        PluginExample.call(window, "uexIM", "getChatListWithLastMsg", 0, "");
        String list = ImTestHelper.await(window, "uexIM.cbGetChatListWithLastMsg(");
        // A conversation marked with messageTop is expected in the last-message list with msgTop
        // 1.
        assertTrue(list, list.contains("\"imId\":\"bob\"") && list.contains("\"msgTop\":1"));
        PluginExample.call(window, "uexIM", "deleteUserChatRecord", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "uexIM.cbDeleteChatRecord(");
        PluginExample.call(window, "uexIM", "getChatList", 0, "{\"imId\":\"bob\"}");
        // After deleteUserChatRecord the history for bob is empty, checked as an empty dataList.
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetChatList(").contains("\"dataList\":[]"));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void searchThenDeleteAllRecordsAndTheCache() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "dave");
        PluginExample.call(window, "uexIM", "getConnectionStatus", 0, "");
        // Right after login the connection status callback is expected to report 1.
        ImTestHelper.await(window, "uexIM.cbGetConnectionStatus({\"status\":1})");
        send(bob, "dave", "s-1", "apple pie");
        ImTestHelper.await(window, "apple pie"); // one received broadcast at a time (Robolectric)
        send(bob, "dave", "s-2", "banana");
        ImTestHelper.await(window, "banana");

        // The search matches a substring of message content, so apple finds apple pie but not
        // banana.
        PluginExample.call(window, "uexIM", "searchMessage", 0, "{\"imId\":\"bob\",\"content\":\"apple\"}");
        String found = ImTestHelper.await(window, "uexIM.cbsearchMessage(");
        assertTrue(found, found.contains("apple pie") && !found.contains("banana"));
        // A file created in the chat directory stands for cached data; deleteAllIMCache must
        // remove it.
        java.io.File cached = new java.io.File(ChatFileManager.getInstance(window).getChatPath(), "old.txt");
        assertTrue(cached.createNewFile());
        PluginExample.call(window, "uexIM", "deleteAllIMCache", 0, "");
        ImTestHelper.await(window, "uexIM.cbDeleteAllIMCacheJson({\"status\":\"success\"})");
        assertTrue(!cached.exists());
        PluginExample.call(window, "uexIM", "deleteAllRecord", 0, "");
        // deleteAllRecord clears stored history, so the chat list with bob comes back empty.
        ImTestHelper.await(window, "uexIM.cbDeleteAllRecord('{\"errorCode\":0}')");
        PluginExample.call(window, "uexIM", "getChatList", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetChatList(").contains("\"dataList\":[]"));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void searchAfterLogOutFindsTheStoredMessage() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "dave");
        send(bob, "dave", "q-1", "cherry tart");
        ImTestHelper.await(window, "cherry tart");
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");

        // The search runs after logout, so it must use messages stored on the device rather than
        // the connection.
        PluginExample.call(window, "uexIM", "searchMessage", 0, "{\"imId\":\"bob\",\"content\":\"cherry\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbsearchMessage(").contains("cherry tart"));
        bob.disconnect();
    }

    @Test
    public void historyComesFromTheServerWhenTheDeviceHasNone() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        XMPPConnection dave = ImTestHelper.otherClient("dave");
        send(bob, "dave", "h-1", "before you had this phone");
        // Dave receives the message on a separate Smack client first, so the device that later
        // logs in as dave has no local copy.
        dave.createPacketCollector(new MessageTypeFilter(Message.Type.chat)).nextResult(5000);
        dave.disconnect();
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "dave");

        PluginExample.call(window, "uexIM", "getChatList", 0,
                "{\"imId\":\"bob\",\"msgCount\":\"10\",\"startTime\":\"" + (System.currentTimeMillis() + 60000) + "\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetChatList(").contains("before you had this phone"));
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void maskedPersonsMessagesStayAwayUntilUnmasked() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "carol");
        // Masking is checked three ways: through its callback, through the mask list, and by
        // masked words never reaching a script within 1.5 seconds.
        PluginExample.call(window, "uexIM", "messageMask", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "uexIM.cbMessageMask('1')");
        PluginExample.call(window, "uexIM", "queryMessageMaskList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbQueryMaskList(").contains("bob"));

        send(bob, "carol", "k-1", "masked words");
        PluginExample.runLooper(1500);
        assertTrue(!window.getBrowserView().getScripts().toString().contains("masked words"));
        // Unmasking uses the cannelMessageMask method name as the plugin spells it and is expected
        // to give the same callback as masking.
        PluginExample.call(window, "uexIM", "cannelMessageMask", 0, "{\"imId\":\"bob\"}");
        ImTestHelper.await(window, "uexIM.cbMessageMask('1')");
        send(bob, "carol", "k-2", "heard again");
        ImTestHelper.await(window, "heard again");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }
}
