package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.ListItemTextView_UserDetail;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetMyProfileActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        // The media upload goes to the stand-in server's https listener: the JVM trusts its self-signed key here.
        File trust = File.createTempFile("standin-tls", ".p12");
        try (InputStream in = StubServer.class.getResourceAsStream(StubServer.KEYSTORE)) {
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(StubServer.KEYSTORE_PASSWORD));
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void showsMyOwnStaffRecordAndHidesTheEmptyLandline() throws Exception {
        SetMyProfileActivity activity = Robolectric.setupActivity(SetMyProfileActivity.class);
        for (int i = 0; i < 20; i++) {
            LoggedIn.idle();
        }
        assertEquals("Li Na", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_name)).getDetail());
        assertEquals("13800000002", ((ListItemTextView) activity.findViewById(R.id.liv_cellphone)).getDetail());
        assertEquals("lina@scal.example", ((ListItemTextView) activity.findViewById(R.id.liv_email)).getDetail());
        assertEquals("Head of Engineering", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_post)).getDetail());
        assertEquals(View.GONE, activity.findViewById(R.id.liv_phone).getVisibility());
    }

    @Test
    public void aCroppedPictureBecomesMyPortraitOnTheServerAndGoesBackToTheMeTab() throws Exception {
        SetMyProfileActivity activity = Robolectric.setupActivity(SetMyProfileActivity.class);
        File picture = new File(activity.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the crop screen has written its output file and answers OK
        Field util = SetMyProfileActivity.class.getDeclaredField("uploadPortraitUtil");
        util.setAccessible(true);
        ((UploadPortraitUtil) util.get(activity)).setUploadFileUri(Uri.fromFile(picture));
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, PhotoUtils.INTENT_CROP, Activity.RESULT_OK, null);

        String myId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        for (int i = 0; i < 250 && UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitBigUrl().isEmpty(); i++) {
            LoggedIn.idle();
        }
        String big = UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitBigUrl();
        assertTrue(big, big.startsWith(server.baseUrl() + "/media/") && big.endsWith("/crop.png"));

        LoggedIn.idle();
        activity.onBackPressed();
        Intent back = shadowOf(activity).getResultIntent();
        assertEquals(UserTask.getInstance().getStaffInfoFromDB(myId).getPortraitUrl(), back.getStringExtra(Const.PORTRAIT));
    }
}
