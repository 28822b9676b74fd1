/*
 * Drives the plugin's roster and multi-user-chat calls end to end against the server the base
 * class provides. Each test connects a second account over Smack, opens a window, and logs alice
 * in through the plugin. It then calls plugin methods with JSON arguments and checks two things:
 * the callback scripts the window records, and what the other Smack client sees in its roster or
 * room. Every test ends by logging out through the plugin and disconnecting the other client. The
 * private room helper lets carol own a configured room before alice arrives, which the invitation,
 * nickname and history tests rely on.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rce.WithStandInServer;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;

/**
 * Robolectric runs the plugin's Android code inside the JVM, so the window and its service work
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class EUExIMRosterGroupTest extends WithStandInServer {

    @Test
    public void rosterAddListPresenceAndRemove() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "addRoster", 0, "{\"imId\":\"bob\",\"nickName\":\"Bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbAddRosterJson(").contains("\"status\":\"0\""));
        bob.getRoster().createEntry("alice@localhost", "Alice", null);
        // Roster pushes reach the app's connection asynchronously, so this polls until bob's entry
        // exists and has type both, not just any entry.
        assertTrue(ImTestHelper.until(() -> IMTool.getConnection().getRoster().getEntry("bob@localhost") != null
                && IMTool.getConnection().getRoster().getEntry("bob@localhost").getType() == RosterPacket.ItemType.both));
        // isExistsBothRoster is asked only after the until above, because before that the entry
        // would not yet be two-way.
        PluginExample.call(window, "uexIM", "isExistsBothRoster", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbIsExistsBothRosterJson(").contains("\"status\":\"1\""));
        PluginExample.call(window, "uexIM", "getRosters", 0, "");
        String rosters = ImTestHelper.await(window, "uexIM.cbGetRostersJson(");
        // Bob's connection from otherClient is still open, which is why his entry is expected with
        // show set to available.
        assertTrue(rosters, rosters.contains("\"imId\":\"bob\"") && rosters.contains("\"show\":\"available\""));

        PluginExample.call(window, "uexIM", "removeRoster", 0, "{\"imId\":\"bob\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbDeleteRosterJson(").contains("\"status\":\"0\""));
        // The removal is waited for on the app's own roster first; otherwise the next getRosters
        // could still list bob.
        assertTrue(ImTestHelper.until(() -> IMTool.getConnection().getRoster().getEntry("bob@localhost") == null));
        PluginExample.call(window, "uexIM", "getRosters", 0, "");
        // The awaited text includes the closing parenthesis, so it matches only an empty array and
        // not a list that still holds bob.
        ImTestHelper.await(window, "uexIM.cbGetRostersJson([]);");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void groupCreateInviteTalkSubjectRoleRenameKickAndDelete() throws Exception {
        XMPPConnection carol = ImTestHelper.otherClient("carol");
        // The collector is created before the invite is sent so the invitation cannot arrive
        // unseen; it filters on normal-type messages because the invitation is expected as one,
        // sent from the room's JID.
        PacketCollector toCarol = carol.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");

        PluginExample.call(window, "uexIM", "createChatGroup", 0, "{\"groupName\":\"team\",\"description\":\"Team\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbCreateChatGroup(").contains("\"errorCode\":0"));
        // Creating the group also produces a join callback; waiting for it here keeps it from
        // being mistaken for a later one.
        ImTestHelper.await(window, "uexIM.cbJoinChatGroup(");

        PluginExample.call(window, "uexIM", "inviteToChatGroup", 0,
                "{\"groupName\":\"team\",\"dataList\":[\"carol\"],\"reason\":\"join us\"}");
        // nextResult returns null after five seconds without a packet, so a missing invitation
        // fails on the next line.
        Message invite = (Message) toCarol.nextResult(5000);
        assertTrue(invite.toXML(), invite.toXML().contains("invite") && invite.getFrom().startsWith("team@muc.localhost"));
        MultiUserChat room = new MultiUserChat(carol, "team@muc.localhost");
        room.join("carol");
        // The roster-status callback naming carol shows that alice's app saw carol's presence in
        // the room.
        assertTrue(ImTestHelper.await(window, "uexIM.cbRosterStatus(").contains("\"memberNick\":\"carol\""));

        // The body uses the JSON layout the plugin parses, with msgType, msgId and content, so the
        // group message callback can carry the text and sender.
        room.sendMessage("{\"msgType\":\"1\",\"msgId\":\"g-1\",\"content\":\"hi team\"}");
        String received = ImTestHelper.await(window, "uexIM.onReceiveGroupMsg(");
        assertTrue(received, received.contains("hi team") && received.contains("carol"));
        PluginExample.call(window, "uexIM", "sendGroupMsgText", 0,
                "{\"groupName\":\"team\",\"content\":\"hello carol\",\"msgId\":\"g-2\"}");
        // The send is awaited by its msgId and status before carol's room is read.
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"g-2\"");
        Message toRoom;
        // The loop skips room messages without a body, such as subject changes, and any other
        // messages until the one carrying g-2 arrives; nextMessage returns null on timeout, which
        // then fails the test.
        do {
            toRoom = room.nextMessage(5000);
        } while (toRoom.getBody() == null || !toRoom.getBody().contains("g-2"));
        assertEquals("hello carol", new JSONObject(toRoom.getBody()).getString("content"));

        PluginExample.call(window, "uexIM", "setChatGroupTitle", 0, "{\"groupName\":\"team\",\"subject\":\"Plans\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbSetChatGroupTitle(").contains("\"errorCode\":0"));
        // The result is not asserted; this only gives carol's room time to see the new subject
        // before the app is queried.
        ImTestHelper.until(() -> "Plans".equals(room.getSubject()));
        // the app's room takes the new subject on Smack's listener thread, a moment after the change has returned
        String subject = "";
        for (int tries = 0; tries < 50 && !subject.contains("Plans"); tries++) {
            PluginExample.runLooper(100);
            PluginExample.call(window, "uexIM", "queryGroupSubject", 0, "{\"groupName\":\"team\"}");
            subject = ImTestHelper.await(window, "uexIM.cbqueryGroupSubject(");
        }
        assertTrue(subject, subject.contains("Plans"));

        // Role and affiliation are set by two separate plugin calls: the first makes carol a
        // moderator, the second makes her an admin, each checked from carol's own view of the
        // room.
        PluginExample.call(window, "uexIM", "changeGroupOccupantRole", 0,
                "{\"groupName\":\"team\",\"imId\":\"carol\",\"role\":\"moderator\",\"reason\":\"helps\"}");
        assertTrue(ImTestHelper.until(() -> "moderator".equals(room.getOccupant("team@muc.localhost/carol").getRole())));
        PluginExample.call(window, "uexIM", "changeGroupMemberRoles", 0,
                "{\"groupName\":\"team\",\"imId\":\"carol\",\"roles\":\"admin\",\"reason\":\"helps\"}");
        assertTrue(ImTestHelper.until(() -> "admin".equals(room.getOccupant("team@muc.localhost/carol").getAffiliation())));
        PluginExample.call(window, "uexIM", "changeGroupName", 0, "{\"groupName\":\"team\",\"description\":\"Team B\"}");
        ImTestHelper.await(window, "uexIM.cbchangeGroupName('0')");
        // The rename is expected to show up as a room message whose body contains the new
        // description, so carol's room is read until one does.
        do {
            toRoom = room.nextMessage(5000);
        } while (toRoom.getBody() == null || !toRoom.getBody().contains("Team B"));

        PluginExample.call(window, "uexIM", "kickFromChatGroup", 0,
                "{\"groupName\":\"team\",\"imId\":\"carol\",\"reason\":\"done\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbKickFromChatGroup(").contains("\"result\":1"));
        // Kicking removes carol from the room, so her MultiUserChat reports it is no longer
        // joined.
        assertTrue(ImTestHelper.until(() -> !room.isJoined()));
        PluginExample.call(window, "uexIM", "deleteChatGroup", 0, "{\"groupName\":\"team\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbDeleteChatGroup(").contains("\"errorCode\":0"));
        // Asked from carol's connection, the MUC service lists no hosted rooms at all after the
        // delete, since team is the only room this test created.
        assertTrue(MultiUserChat.getHostedRooms(carol, "muc.localhost").isEmpty());

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        carol.disconnect();
    }

    @Test
    public void refuseAnInvitationThenJoinReadTheRoomAndLeave() throws Exception {
        XMPPConnection carol = ImTestHelper.otherClient("carol");
        MultiUserChat club = room(carol, "club");
        // A one-element array lets the rejection listener, which runs on Smack's thread, hand its
        // result back to the test.
        final String[] declined = new String[1];
        club.addInvitationRejectionListener((invitee, reason) -> declined[0] = invitee + " " + reason);
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");

        // Carol invites alice's bare JID; the plugin is expected to report the invitation with the
        // reason it carried.
        club.invite("alice@localhost", "come");
        assertTrue(ImTestHelper.await(window, "uexIM.onReceiveInvited(").contains("\"reason\":\"come\""));
        PluginExample.call(window, "uexIM", "refuseInvitation", 0,
                "{\"groupName\":\"club\",\"inviter\":\"carol\",\"reason\":\"busy\"}");
        assertTrue(ImTestHelper.until(() -> declined[0] != null));
        // The decline comes from alice's full JID, whose resource is Smack, followed by the reason
        // passed to refuseInvitation.
        assertEquals("alice@localhost/Smack busy", declined[0]);

        PluginExample.call(window, "uexIM", "joinChatGroup", 0, "{\"groupName\":\"club\",\"groupdes\":\"Club\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbJoinChatGroup(").contains("\"errorCode\":0"));
        // Carol's room shows alice under the nickname alice once the plugin has joined.
        assertTrue(ImTestHelper.until(() -> club.getOccupant("club@muc.localhost/alice") != null));
        PluginExample.call(window, "uexIM", "getGroupInfo", 0, "{\"groupName\":\"club\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetGroupInfo(").contains("\"groupName\":\"club\""));
        club.sendMessage("{\"msgType\":\"1\",\"msgId\":\"c-1\",\"content\":\"news\"}");
        ImTestHelper.await(window, "uexIM.onReceiveGroupMsg(");
        PluginExample.call(window, "uexIM", "getAllGroupMsgUnreadCount", 0, "{\"groupName\":\"club\"}");
        // One group message has arrived since alice joined, so the unread count is expected to be
        // 1; marking with type all and an empty msgId must bring it to 0.
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetAllGroupMsgUnreadCount(").contains(":1"));
        PluginExample.call(window, "uexIM", "setMarkGroupMsgRead", 0, "{\"groupName\":\"club\",\"type\":\"all\",\"msgId\":\"\"}");
        ImTestHelper.await(window, "uexIM.cbSetMarkGroupMsgRead");
        PluginExample.call(window, "uexIM", "getAllGroupMsgUnreadCount", 0, "{\"groupName\":\"club\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetAllGroupMsgUnreadCount(").contains(":0"));
        PluginExample.call(window, "uexIM", "getGroupChatList", 0, "{\"groupName\":\"club\",\"msgCount\":\"10\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetGroupChatList(").contains("news"));
        // The file is uploaded to the test server's upload endpoint, and the response body is then
        // used as the message's fileUrl.
        java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(
                server.baseUrl() + "/wowImAgent/im/FileUpload?filename=plan.txt").openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write("the plan".getBytes("UTF-8"));
        String stored = new String(upload.getInputStream().readAllBytes(), "UTF-8");
        club.sendMessage("{\"msgType\":\"7\",\"msgId\":\"c-2\",\"fileUrl\":\"" + stored + "\",\"fileName\":\"plan.txt\"}");
        // The c-2 message must reach the app before its download is requested by msgId.
        ImTestHelper.await(window, "\"msgId\":\"c-2\"");
        PluginExample.call(window, "uexIM", "downloaderGroupMgr", 0, "{\"groupName\":\"club\",\"msgId\":\"c-2\"}");
        // After the download callback reports dlstatus 2 for c-2, the file is expected in the chat
        // directory under the message's fileName with the uploaded bytes.
        ImTestHelper.await(window, "{\"dlstatus\":2,\"msgId\":\"c-2\"");
        assertEquals("the plan", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(ChatFileManager.getInstance(window).getChatPath(), "plan.txt").toPath()), "UTF-8"));

        PluginExample.call(window, "uexIM", "leaveChatGroup", 0, "{\"groupName\":\"club\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbLeaveChatGroup(").contains("\"errorCode\":0"));
        // Leaving removes alice's occupant entry from carol's view of the room.
        assertTrue(ImTestHelper.until(() -> club.getOccupant("club@muc.localhost/alice") == null));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        carol.disconnect();
    }

    @Test
    public void nicknameInARoomChangesAndTheSubjectStays() throws Exception {
        XMPPConnection carol = ImTestHelper.otherClient("carol");
        MultiUserChat nicks = room(carol, "nicks");
        nicks.changeSubject("Plans");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");
        PluginExample.call(window, "uexIM", "joinChatGroup", 0, "{\"groupName\":\"nicks\",\"groupdes\":\"Nicks\"}");
        ImTestHelper.await(window, "uexIM.cbJoinChatGroup(");

        PluginExample.call(window, "uexIM", "setNicknameInGroup", 0, "{\"groupName\":\"nicks\",\"nickname\":\"MeiLi\"}");
        assertTrue(ImTestHelper.await(window, "uexIM.cbSetNicknameInGroup(").contains("\"errorCode\":0"));
        // After the change, carol sees an occupant named MeiLi and none named alice, so this is a
        // rename rather than a second presence.
        assertTrue(ImTestHelper.until(() -> nicks.getOccupant("nicks@muc.localhost/MeiLi") != null
                && nicks.getOccupant("nicks@muc.localhost/alice") == null));
        PluginExample.call(window, "uexIM", "sendGroupMsgText", 0,
                "{\"groupName\":\"nicks\",\"content\":\"call me MeiLi\",\"msgId\":\"n-1\"}");
        Message said;
        do {
            said = nicks.nextMessage(5000);
        } while (said.getBody() == null || !said.getBody().contains("n-1"));
        // Messages sent after the change come from the room JID with the new nickname.
        assertEquals("nicks@muc.localhost/MeiLi", said.getFrom());
        assertEquals("Plans", nicks.getSubject());
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        carol.disconnect();
    }

    @Test
    public void roomHistoryComesFromTheServerWhenTheDeviceHasNone() throws Exception {
        XMPPConnection carol = ImTestHelper.otherClient("carol");
        MultiUserChat log = room(carol, "log");
        // Both messages are sent before alice joins, so the device holds no local copy of either
        // and any history must come from the server.
        log.sendMessage("{\"msgType\":\"1\",\"msgId\":\"r-1\",\"content\":\"first words\",\"timestamp\":\""
                + System.currentTimeMillis() + "\"}");
        Thread.sleep(1500);
        long between = System.currentTimeMillis();
        Thread.sleep(1500);
        log.sendMessage("{\"msgType\":\"1\",\"msgId\":\"r-2\",\"content\":\"second words\",\"timestamp\":\""
                + System.currentTimeMillis() + "\"}");
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");
        PluginExample.call(window, "uexIM", "joinChatGroup", 0, "{\"groupName\":\"log\",\"groupdes\":\"Log\"}");
        ImTestHelper.await(window, "uexIM.cbJoinChatGroup(");

        PluginExample.call(window, "uexIM", "getGroupChatList", 0,
                "{\"groupName\":\"log\",\"msgCount\":\"10\",\"startTime\":\"" + between + "\"}");
        String history = ImTestHelper.await(window, "uexIM.cbGetGroupChatList(");
        // Only the message older than startTime is expected, so history before startTime is
        // returned and later messages are left out.
        assertTrue(history, history.contains("first words") && !history.contains("second words"));
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        carol.disconnect();
    }

    /** A room that carol creates, with the default configuration. */
    private static MultiUserChat room(XMPPConnection carol, String name) throws Exception {
        // The room is created with carol as owner under the nickname carol.
        MultiUserChat room = new MultiUserChat(carol, name + "@muc.localhost");
        room.create("carol");
        // Submitting an empty submit form accepts the default configuration, which unlocks the new
        // room so others can join it.
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        return room;
    }
}
