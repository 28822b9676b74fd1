/*
 * Checks a chat background against the server. A 4 × 4 PNG written to the cache directory is set
 * as the background of the private chat with u2. The chat's settings then give back an address
 * under the server's /media/ path that ends in the file name. A second test uploads a missing file
 * through HttpClientHelper and expects a FileNotFoundException in the failure callback.
 */
package cn.rongcloud.rce.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The conversation background: the picture is uploaded (to the file server's https listener), and the chat's settings keep its address. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTaskTest extends WithStandInServer {

    @Test
    public void setsTheChatsBackground() throws Exception {
        logInAs("zhangwei");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png");
        // A 4 × 4 ARGB bitmap compressed to PNG gives a small real image file to upload.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        // One-element arrays let the anonymous callbacks store results that the await lambdas and
        // assertions read afterwards.
        final boolean[] set = {false};
        ConversationTask.getInstance().setConversationBackground(Conversation.ConversationType.PRIVATE, "u2", picture.getPath(),
                new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        set[0] = true;
                    }
                });
        // The callback runs on the UI thread, which is the main looper that await idles, so the
        // flag can only change while await is running.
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
        // The assertion message is the background address itself. The upload goes to the https
        // port, but the stored address is expected under baseUrl.
        assertTrue(info[0].getBackground(), info[0].getBackground().startsWith(server.baseUrl() + "/media/") && info[0].getBackground().endsWith("/sea.png"));
    }

    @Test
    public void anUploadOfAFileThatIsGoneFails() throws Exception {
        final IOException[] failed = {null};
        Map<String, Object> params = new HashMap<>();
        params.put("file", new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png"));
        // The upload URL is the https listener, the same one that WithStandInServer sets for
        // rce_file_server.
        new HttpClientHelper(RuntimeEnvironment.getApplication(), server.baseUrl(), null).uploadFile("gone", "https://127.0.0.1:" + server.httpsPort() + "/media/upload",
                params, "image/png", new okhttp3.Callback() {
                    public void onFailure(okhttp3.Call call, IOException e) {
                        failed[0] = e;
                    }

                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    }
                }, null);
        // The failure is asserted right after the call, with no await, so it must reach onFailure
        // before uploadFile returns.
        assertTrue(failed[0] instanceof java.io.FileNotFoundException);
    }
}
