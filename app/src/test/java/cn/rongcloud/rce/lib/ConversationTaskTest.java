package cn.rongcloud.rce.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.FileOutputStream;

/** The conversation background: the picture is uploaded (to the file server's https listener), and the chat's settings keep its address. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTaskTest extends WithStandInServer {

    @Test
    public void setsTheChatsBackground() throws Exception {
        logInAs("zhangwei");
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
        await(() -> set[0]);
        final ConversationInfo[] info = {null};
        ConversationTask.getInstance().getConversationInfo(Conversation.ConversationType.PRIVATE, "u2", new SimpleResultCallback<ConversationInfo>() {
            @Override
            public void onSuccessOnUiThread(ConversationInfo result) {
                info[0] = result;
            }
        });
        await(() -> info[0] != null);

        assertTrue(set[0]);
        assertTrue(info[0].getBackground(), info[0].getBackground().startsWith(server.baseUrl() + "/media/") && info[0].getBackground().endsWith("/sea.png"));
    }
}
