package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;

@RunWith(RobolectricTestRunner.class)
public class EUExIMRosterGroupTest {

    @Test
    public void rosterAddListPresenceAndRemove() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window();
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "addRoster", 0, "{\"imId\":\"bob\",\"nickName\":\"Bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbAddRosterJson(").contains("\"status\":\"0\""));
        bob.getRoster().createEntry("alice@localhost", "Alice", null);
        PluginExample.runLooper(1000);
        PluginExample.call(window, "uexIM", "isExistsBothRoster", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbIsExistsBothRosterJson(").contains("\"status\":\"1\""));
        PluginExample.call(window, "uexIM", "getRosters", 0, "");
        String rosters = ImTestHelper.await(window, "uexIM.cbGetRostersJson(");
        assertTrue(rosters, rosters.contains("\"imId\":\"bob\"") && rosters.contains("\"show\":\"available\""));

        PluginExample.call(window, "uexIM", "removeRoster", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbDeleteRosterJson(").contains("\"status\":\"0\""));
        PluginExample.runLooper(500);
        PluginExample.call(window, "uexIM", "getRosters", 0, "");
        ImTestHelper.await(window, "uexIM.cbGetRostersJson([]);");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void groupCreateInviteJoinTalkSubjectAndKick() throws Exception {
        XMPPConnection carol = ImTestHelper.otherClient("carol");
        PacketCollector toCarol = carol.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        LoadingActivity window = ImTestHelper.window();
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "createChatGroup", 0, "{\"groupName\":\"team\",\"description\":\"Team\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbCreateChatGroup(").contains("\"errorCode\":0"));
        ImTestHelper.await(window, "uexIM.cbJoinChatGroup(");

        PluginExample.call(window, "uexIM", "inviteToChatGroup", 0,
                "{\"groupName\":\"team\",\"dataList\":[\"carol\"],\"reason\":\"join us\"}");
        Message invite = (Message) toCarol.nextResult(5000);
        assertTrue(invite.toXML(), invite.toXML().contains("invite") && invite.getFrom().startsWith("team@muc.localhost"));
        MultiUserChat room = new MultiUserChat(carol, "team@muc.localhost");
        room.join("carol");
        assertTrue(ImTestHelper.await(window, "uexIM.cbRosterStatus(").contains("\"memberNick\":\"carol\""));

        room.sendMessage("{\"msgType\":\"1\",\"msgId\":\"g-1\",\"content\":\"hi team\"}");
        String received = ImTestHelper.await(window, "uexIM.onReceiveGroupMsg(");
        assertTrue(received, received.contains("hi team") && received.contains("carol"));
        PluginExample.call(window, "uexIM", "sendGroupMsgText", 0,
                "{\"groupName\":\"team\",\"content\":\"hello carol\",\"msgId\":\"g-2\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"g-2\"");
        Message toRoom;
        do {
            toRoom = room.nextMessage(5000);
        } while (toRoom.getBody() == null || !toRoom.getBody().contains("g-2"));
        assertEquals("hello carol", new JSONObject(toRoom.getBody()).getString("content"));

        PluginExample.call(window, "uexIM", "setChatGroupTitle", 0, "{\"groupName\":\"team\",\"subject\":\"Plans\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbSetChatGroupTitle(").contains("\"errorCode\":0"));
        PluginExample.call(window, "uexIM", "queryGroupSubject", 0, "{\"groupName\":\"team\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbqueryGroupSubject(").contains("Plans"));

        PluginExample.call(window, "uexIM", "kickFromChatGroup", 0,
                "{\"groupName\":\"team\",\"imId\":\"carol\",\"reason\":\"done\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbKickFromChatGroup(").contains("\"result\":1"));
        PluginExample.runLooper(500);
        assertFalse(room.isJoined());

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        carol.disconnect();
    }
}
