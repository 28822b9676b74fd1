package cn.rongcloud.rce.lib;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The conversation background: the picture is uploaded, and the chat's settings keep its address. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTaskTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        // the upload goes to the stand-in server's https listener, whose self-signed key the JVM trusts here
        File trust = File.createTempFile("standin-tls", ".p12");
        try (InputStream in = StubServer.class.getResourceAsStream(StubServer.KEYSTORE)) {
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(StubServer.KEYSTORE_PASSWORD));
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        LoggedIn.out(server);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void setsTheChatsBackground() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        final boolean[] set = {false};
        ConversationTask.getInstance().setConversationBackground(Conversation.ConversationType.PRIVATE, "u2", picture.getPath(),
                new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        set[0] = true;
                    }
                });
        for (int i = 0; i < 250 && !set[0]; i++) {
            LoggedIn.idle();
        }
        final ConversationInfo[] info = {null};
        ConversationTask.getInstance().getConversationInfo(Conversation.ConversationType.PRIVATE, "u2", new SimpleResultCallback<ConversationInfo>() {
            @Override
            public void onSuccessOnUiThread(ConversationInfo result) {
                info[0] = result;
            }
        });
        for (int i = 0; i < 250 && info[0] == null; i++) {
            LoggedIn.idle();
        }

        assertTrue(set[0]);
        assertTrue(info[0].getBackground(), info[0].getBackground().startsWith(server.baseUrl() + "/media/") && info[0].getBackground().endsWith("/sea.png"));
    }
}
