/*
 * Checks that a cropped picture handed to the group detail screen becomes g1's portrait on the
 * test server. The test waits for the screen to create its private upload helper, writes a 64 by
 * 64 PNG into the cache directory and gives its URI to the helper. It then calls the screen's
 * onActivityResult by reflection, as the crop screen's OK would. Finally it polls the server's
 * group record until the portrait URL points into the media path.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;

/** The owner changes the group's portrait on its detail screen: a cropped picture is uploaded and becomes the group's portrait on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupPortraitTest extends WithStandInServer {
    @Test
    public void theOwnersCroppedPictureBecomesTheGroupPortrait() throws Exception {
        logInAs("wangfang");
        final GroupChatDetailActivity detail = GroupScreens.detail();
        // the owner's screen wires up the portrait upload once the group info has loaded
        final Field util = GroupChatDetailActivity.class.getDeclaredField("uploadPortraitUtil");
        util.setAccessible(true);
        // IllegalAccessException is checked, so it cannot leave the lambda as it is and is
        // rethrown as an AssertionError.
        await(() -> {
            try {
                return util.get(detail) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // the crop screen has written its output file and answers OK
        File picture = new File(detail.getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 by 64 ARGB bitmap, compressed as PNG at quality 100, gives a real image
            // file to upload.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((UploadPortraitUtil) util.get(detail)).setUploadFileUri(Uri.fromFile(picture));
        Method result = GroupChatDetailActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // The picture reaches the screen through the helper's URI set above, not through the data
        // intent, which is null here.
        result.invoke(detail, PhotoUtils.INTENT_CROP, Activity.RESULT_OK, null);

        String portrait = "";
        // The loop runs at most 100 rounds. Each round idles the main looper and sleeps 50 ms, so
        // it waits roughly five seconds at most. It stops early once the URL starts with the media
        // path.
        for (int i = 0; i < 100 && !portrait.startsWith(server.baseUrl() + "/media/"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/groups/g1").openConnection();
            // Each read carries a new session created on the server for the logged-in user id, so
            // it does not rely on the app's own cookie.
            http.setRequestProperty("Cookie", "rce_session=" + server.state().newSession(CacheTask.getInstance().getUserId()));
            try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
                portrait = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("result").get("portrait_url").getAsString();
            }
        }
        // the thumbnail made from the crop is the group's portrait
        assertTrue(portrait, portrait.startsWith(server.baseUrl() + "/media/") && portrait.endsWith("150X150.jpg"));
    }
}
