/*
 * Logs in before each test and opens the profile screen for the logged-in user. One test checks
 * the fields read from the server's staff record and that the empty landline row is hidden. The
 * other feeds a generated PNG to the screen as the crop result and waits for the uploaded portrait
 * URL to reach the local staff database. It then checks that leaving the screen hands the portrait
 * URL back in the result intent.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.ListItemTextView_UserDetail;

@RunWith(RobolectricTestRunner.class)
public class SetMyProfileActivityTest extends WithStandInServer {
    @Before
    public void logInAsLiNa() throws Exception {
        logInAs("lina");
    }

    @Test
    public void showsMyOwnStaffRecordAndHidesTheEmptyLandline() throws Exception {
        SetMyProfileActivity activity = Robolectric.setupActivity(SetMyProfileActivity.class);
        // Staff details load asynchronously, so the name row is polled before all fields are read
        // at once.
        await(() -> "Li Na".equals(((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_name)).getDetail()));
        assertEquals("Li Na", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_name)).getDetail());
        assertEquals("13800000002", ((ListItemTextView) activity.findViewById(R.id.liv_cellphone)).getDetail());
        assertEquals("lina@scal.example", ((ListItemTextView) activity.findViewById(R.id.liv_email)).getDetail());
        assertEquals("Head of Engineering", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_post)).getDetail());
        // The record has no landline, so that row is gone rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.liv_phone).getVisibility());
    }

    @Test
    public void aCroppedPictureBecomesMyPortraitOnTheServerAndGoesBackToTheMeTab() throws Exception {
        SetMyProfileActivity activity = Robolectric.setupActivity(SetMyProfileActivity.class);
        File picture = new File(activity.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 by 64 ARGB bitmap, compressed to PNG, gives a valid image file to upload.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the crop screen has written its output file and answers OK
        Field util = SetMyProfileActivity.class.getDeclaredField("uploadPortraitUtil");
        util.setAccessible(true);
        ((UploadPortraitUtil) util.get(activity)).setUploadFileUri(Uri.fromFile(picture));
        // onActivityResult is protected on Activity, so it is called by reflection with the crop
        // request code, RESULT_OK and no data intent.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, PhotoUtils.INTENT_CROP, Activity.RESULT_OK, null);

        String myId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        // The upload finishes in the background, so the big portrait URL is polled until it is
        // non-empty.
        await(() -> !UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitBigUrl().isEmpty());
        String big = UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitBigUrl();
        // The URL must sit under the server's media path and keep the name crop.png, and the
        // message shows the actual value on failure.
        assertTrue(big, big.startsWith(server.baseUrl() + "/media/") && big.endsWith("/crop.png"));

        // Idling runs queued main-thread work before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // Pressing back sets the result intent, whose portrait extra must equal the stored
        // portrait URL.
        Intent back = shadowOf(activity).getResultIntent();
        assertEquals(UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitUrl(), back.getStringExtra(Const.PORTRAIT));
    }
}
