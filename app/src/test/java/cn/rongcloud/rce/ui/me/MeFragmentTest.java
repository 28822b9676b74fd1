package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.update.UpdateService;
import standin.server.Reply;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aForcedUpdateIsShownDownloadedFromTheServerAndHandedToTheInstaller() throws Exception {
        // the server publishes 2.0 as a forced update
        byte[] apk = new byte[50000];
        new Random(1).nextBytes(apk);
        server.route("GET", "/release/2.0.apk", call -> Reply.bytes("application/vnd.android.package-archive", apk));
        server.state().seedArray("app_versions").add(JsonParser.parseString("{\"platform\": \"android\", \"version_code\": 2,"
                + " \"version_name\": \"2.0\", \"force_upgrade\": 1, \"release_note\": \"Faster.\","
                + " \"download_url\": \"" + server.baseUrl() + "/release/2.0.apk\"}"));

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MeFragment()).commitNow();
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            LoggedIn.idle();
        }
        Window dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow();
        assertEquals("What is new in 2.0", ((TextView) dialog.findViewById(R.id.dialog_update_title)).getText().toString());
        assertEquals("Faster.", ((TextView) dialog.findViewById(R.id.dialog_release_note)).getText().toString());

        dialog.findViewById(R.id.dialog_update).performClick();
        Intent download = shadowOf(host).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            LoggedIn.idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // handed on through the file provider; the package is the server's, in the app's cache
        assertEquals("cn.com.scal.portal.update", install.getData().getAuthority());
        File cache = host.getExternalCacheDir() != null ? host.getExternalCacheDir() : host.getCacheDir();
        assertArrayEquals(apk, Files.readAllBytes(new File(cache, install.getData().getLastPathSegment()).toPath()));
        LoggedIn.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOptionalUpdateMarksTheMeTabOfTheMainScreen() throws Exception {
        server.state().seedArray("app_versions").add(JsonParser.parseString("{\"platform\": \"android\", \"version_code\": 2,"
                + " \"version_name\": \"2.0\", \"force_upgrade\": 0, \"download_url\": \"" + server.baseUrl() + "/2.0.apk\"}"));
        RceActivity main = Robolectric.buildActivity(RceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RceActivity.class).putExtra("initialTabIndex", 2)).setup().get();
        for (int i = 0; i < 100 && main.findViewById(R.id.tv_tab_me_update).getVisibility() != View.VISIBLE; i++) {
            LoggedIn.idle();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_tab_me_update).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rce_about_red).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
