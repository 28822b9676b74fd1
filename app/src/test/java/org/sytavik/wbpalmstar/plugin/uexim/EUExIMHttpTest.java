/*
 * Exercises the IM plug-in's group, notice, file-message and privilege calls against the inherited
 * server and a second XMPP client, and the MDM HTTP utility's client-certificate mode against a
 * local TLS socket. Each IM test opens a page through ImTestHelper, most log a user in, and then
 * call plug-in methods through PluginExample and wait for a callback script holding a given
 * fragment. Most end with a logout answered by cbLogout. Messages sent to the other client are
 * read from a packet collector made before any send.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.rongcloud.rce.WithStandInServer;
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
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import standin.server.UexImApi;

@RunWith(RobolectricTestRunner.class)
public class EUExIMHttpTest extends WithStandInServer {

    @Test
    public void maskAndDoNotDisturbGroups() throws Exception {
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "dave");

        // Masking g1 is answered with cbMessageMask('1'), and the mask query and list then report
        // it.
        PluginExample.call(window, "uexIM", "groupMessageMask", 0, "{\"groupName\":\"g1\"}");
        ImTestHelper.await(window, "uexIM.cbMessageMask('1')");
        PluginExample.call(window, "uexIM", "isGroupMask", 0, "{\"groupName\":\"g1\"}");
        ImTestHelper.await(window, "uexIM.cbisGroupMessageMask('1')");
        PluginExample.call(window, "uexIM", "queryGroupMessageMaskList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbQueryGroupMaskList(").contains("g1"));

        // Do-not-disturb is a separate flag, set here for g2.
        PluginExample.call(window, "uexIM", "groupTrouble", 0, "{\"groupName\":\"g2\"}");
        ImTestHelper.await(window, "uexIM.cbgroupTrouble(");
        PluginExample.call(window, "uexIM", "queryGroupTroubleList", 0, "");
        assertTrue(ImTestHelper.await(window, "uexIM.cbQueryGroupTroubleList(").contains("g2"));
        PluginExample.call(window, "uexIM", "cannelGroupTrouble", 0, "{\"groupName\":\"g2\"}");
        // The cancel call is not awaited; the looper runs 300 ms before the query below.
        PluginExample.runLooper(300);
        PluginExample.call(window, "uexIM", "isGroupTrouble", 0, "{\"groupName\":\"g2\"}");
        ImTestHelper.await(window, "uexIM.cbisGroupTrouble('0')");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
    }

    @Test
    public void publishAndReadGroupNotice() throws Exception {
        LoadingActivity window = ImTestHelper.window(server);
        // Publishing a notice for room team is not awaited; the looper runs 500 ms before the
        // read.
        PluginExample.call(window, "uexIM", "publishNotice", 0, "{\"subject\":\"Meeting\",\"body\":\"at 3\","
                + "\"roomIdentifier\":\"team\",\"user\":\"alice\",\"status\":\"1\"}");
        PluginExample.runLooper(500);
        // Reads page 1, ten rows, of the room's notices, which include the one published.
        PluginExample.call(window, "uexIM", "getNotice", 0, "{\"rows\":\"10\",\"page\":\"1\",\"roomIdentifier\":\"team\"}");
        String notices = ImTestHelper.await(window, "uexIM.cbGetNoticeJson(");
        assertTrue(notices, notices.contains("Meeting") && notices.contains("at 3"));
    }

    @Test
    public void sendAndReceiveFileMessages() throws Exception {
        // A second client logged in as the receiver; its collector keeps the chat messages sent to
        // it.
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");
        File report = new File(window.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));

        // Sends the local file to the receiver by path, with message id f-1.
        PluginExample.call(window, "uexIM", "sendMsgFile", 0, "{\"imId\":\"bob\",\"fileUrl\":\"" + report
                + "\",\"msgId\":\"f-1\",\"chatName\":\"Alice\"}");
        // The page reports status 2 for f-1.
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"f-1\"");
        // The receiver's chat message has a JSON body with msgType 7 and the uploaded file's name
        // on the server.
        JSONObject sent = new JSONObject(((Message) toBob.nextResult(5000)).getBody());
        assertEquals("7", sent.getString("msgType"));
        String fileUrl = sent.getString("fileUrl");
        String base = server.baseUrl() + "/wowImAgent/im/FileDownload?filename=";
        // The server's FileDownload path serves the uploaded bytes under that name.
        try (InputStream in = new URL(base + fileUrl).openStream()) {
            assertEquals("quarterly", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The receiver sends a file message back that reuses the same server file under another
        // name.
        Message file = new Message("alice@localhost", Message.Type.chat);
        file.setBody("{\"msgType\":\"7\",\"msgId\":\"f-2\",\"fileUrl\":\"" + fileUrl
                + "\",\"fileName\":\"back.txt\",\"chatName\":\"Bob\"}");
        bob.sendPacket(file);
        // At the page the message's msgType arrives as the number 7, not a string.
        assertTrue(ImTestHelper.await(window, "uexIM.onReceiveMsg(").contains("\"msgType\":7"));
        // Downloading by user and message id saves the file in the chat directory under the name
        // it was sent with.
        PluginExample.call(window, "uexIM", "downloaderChatMgr", 0, "{\"imId\":\"bob\",\"msgId\":\"f-2\"}");
        ImTestHelper.await(window, "{\"dlstatus\":2,\"msgId\":\"f-2\"");
        File received = new File(ChatFileManager.getInstance(window).getChatPath(), "back.txt");
        assertEquals("quarterly", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    /**
     * Waits up to five seconds for the next collected message and parses its body as JSON.
     */
    private static JSONObject next(PacketCollector collector) throws Exception {
        return new JSONObject(((Message) collector.nextResult(5000)).getBody());
    }

    @Test
    public void sendImageVoiceAndLocation() throws Exception {
        XMPPConnection bob = ImTestHelper.otherClient("bob");
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "alice");
        File picture = new File(window.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 image, written as PNG at quality 100.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File voice = new File(window.getFilesDir(), "note.amr");
        // A three-byte voice file, checked only by length once served back.
        Files.write(voice.toPath(), new byte[] {1, 2, 3});

        PluginExample.call(window, "uexIM", "sendMsgImage", 0,
                "{\"imId\":\"bob\",\"imageUrl\":\"" + picture + "\",\"msgId\":\"p-1\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"p-1\"");
        JSONObject image = next(toBob);
        assertEquals("2", image.getString("msgType"));
        // Sending an image also leaves a thumbnail, named as in the message, in the chat thumbnail
        // directory.
        assertTrue(new File(ChatFileManager.getInstance(window).getChatThumbnailPicPath(), image.getString("fileName")).exists());

        PluginExample.call(window, "uexIM", "sendMsgVoice", 0,
                "{\"imId\":\"bob\",\"voiceUrl\":\"" + voice + "\",\"voiceTime\":4,\"msgId\":\"v-1\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"v-1\"");
        JSONObject note = next(toBob);
        // voiceTime is sent as the number 4 and reads back as "4" from the message body.
        assertEquals("4", note.getString("voiceTime"));
        String base = server.baseUrl() + "/wowImAgent/im/FileDownload?filename=";
        try (InputStream in = new URL(base + note.getString("fileUrl")).openStream()) {
            // The uploaded voice is served back with its three bytes.
            assertEquals(3, in.readAllBytes().length);
        }

        // A location goes with an image and coordinates, which reach the receiver unchanged.
        PluginExample.call(window, "uexIM", "sendMsgLocation", 0, "{\"imId\":\"bob\",\"imageUrl\":\"" + picture
                + "\",\"latitude\":\"31.2\",\"longitude\":\"121.5\",\"msgId\":\"l-1\"}");
        ImTestHelper.await(window, "\"status\":2,\"msgId\":\"l-1\"");
        JSONObject place = next(toBob);
        assertEquals("31.2", place.getString("latitude"));
        assertEquals("121.5", place.getString("longitude"));

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
        bob.disconnect();
    }

    @Test
    public void privilegesFromTheServerGateSending() throws Exception {
        // Privileges for the user, placed on the server before login, deny voice.
        com.google.gson.JsonObject noVoice = new com.google.gson.JsonObject();
        noVoice.addProperty("sendVoice", false);
        server.state().part(UexImApi.Data.class, UexImApi.Data::new).privileges.put("dave", noVoice);
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "dave");
        File voice = new File(window.getFilesDir(), "note.amr");
        Files.write(voice.toPath(), new byte[] {1});

        PluginExample.call(window, "uexIM", "getUserPrivilege", 0, "");
        // The page receives the privileges, sendVoice among them.
        assertTrue(ImTestHelper.await(window, "uexIM.cbGetUserPrivilegeJson(").contains("sendVoice"));
        PluginExample.call(window, "uexIM", "sendMsgVoice", 0,
                "{\"imId\":\"bob\",\"voiceUrl\":\"" + voice + "\",\"voiceTime\":1,\"msgId\":\"n-1\"}");
        // With voice denied, the send is answered with status 3 for n-1 rather than the 2 seen for
        // sent messages.
        ImTestHelper.await(window, "\"status\":3,\"msgId\":\"n-1\"");

        // The server holds this same object, so voice is allowed again; the privileges are fetched
        // anew and the looper runs 500 ms before logout.
        noVoice.addProperty("sendVoice", true);
        PluginExample.call(window, "uexIM", "getUserPrivilege", 0, "");
        PluginExample.runLooper(500);
        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
    }

    @Test
    public void groupDirectoryListsJoinsAndRenames() throws Exception {
        LoadingActivity window = ImTestHelper.window(server);
        ImTestHelper.login(window, "bob");

        PluginExample.call(window, "uexIM", "getGroupList", 0, "{\"page\":\"1\",\"count\":\"20\"}");
        String list = ImTestHelper.await(window, "uexIM.cbgetGroupList(");
        // The list holds group g100 named Project.
        assertTrue(list, list.contains("\"groupid\":\"g100\"") && list.contains("\"name\":\"Project\""));
        // until polls the local join table; the listed group is recorded as joined under its
        // identifier, project.
        assertTrue("the listed group is joined",
                ImTestHelper.until(() -> new GroupJoinDao(window).getAllJoinedGroup().contains("project")));
        // The group's id is found from that identifier.
        PluginExample.call(window, "uexIM", "getGroupidByName", 0, "{\"groupName\":\"project\",\"page\":\"1\",\"count\":\"5\"}");
        ImTestHelper.await(window, "uexIM.cbgetGroupIdByName('g100')");
        PluginExample.call(window, "uexIM", "getGroupMemberRose", 0, "{\"groupid\":\"g100\",\"imId\":\"alice\"}");
        // The other member's role in g100 is owner.
        assertTrue(ImTestHelper.await(window, "uexIM.cbgetGroupMemberRose(").contains("\"role\":\"owner\""));

        // Renaming is answered with cbchangeGroupName('0'), and a fresh list shows the new name.
        PluginExample.call(window, "uexIM", "changeGroupNameByall", 0,
                "{\"groupid\":\"g100\",\"roomName\":\"Project X\",\"roomIdentifier\":\"project\"}");
        ImTestHelper.await(window, "uexIM.cbchangeGroupName('0')");
        PluginExample.call(window, "uexIM", "getGroupList", 0, "{\"page\":\"1\",\"count\":\"20\"}");
        ImTestHelper.await(window, "Project X");

        PluginExample.call(window, "uexIM", "logout", 0);
        ImTestHelper.await(window, "uexIM.cbLogout");
    }

    @Test
    public void theCertificateClientPresentsItsClientCertificate() throws Exception {
        // a server that asks for a client certificate: the tests' trusted stand-in key, as the client's PKCS#12 too
        String store = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password.toCharArray());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
        tmf.init(keys);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 takes any free port on the loopback address, with a backlog of one.
        try (javax.net.ssl.SSLServerSocket listener = (javax.net.ssl.SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The handshake fails unless the client presents a certificate the server trusts, so a
            // 200 below shows one was presented.
            listener.setNeedClientAuth(true);
            // A one-shot server: it reads request headers up to the blank line, answers 200 with
            // an empty body and closes; any error, a refused handshake among them, just ends the
            // thread.
            new Thread(() -> {
                try (java.net.Socket socket = listener.accept()) {
                    java.io.BufferedReader request = new java.io.BufferedReader(
                            new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception refused) { }
            }).start();
            String url = "https://127.0.0.1:" + listener.getLocalPort() + "/notice";
            // Turns on certificate mode with the same store and password the server uses.
            org.sytavik.wbpalmstar.plugin.uexMDM.util.HttpClientUtility.setCertificate(true, password, store);
            try {
                org.apache.http.HttpResponse response = org.sytavik.wbpalmstar.plugin.uexMDM.util.HttpClientUtility
                        .getNewHttpClient(org.robolectric.RuntimeEnvironment.getApplication(), url)
                        .execute(new org.apache.http.client.methods.HttpGet(url));
                assertEquals(200, response.getStatusLine().getStatusCode());
            } finally {
                // Certificate mode is turned off again even when the request fails, so it does not
                // stay on for later tests.
                org.sytavik.wbpalmstar.plugin.uexMDM.util.HttpClientUtility.setCertificate(false, null, null);
            }
        }
    }
}
