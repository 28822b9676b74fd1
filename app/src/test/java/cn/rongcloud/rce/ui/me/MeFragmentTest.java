/*
 * Publishes a version 2.0 on the test server before the main screen opens, then checks how the me
 * tab reacts. A forced update shows a dialog whose button starts the download service, which
 * fetches the package and starts the installer. An optional update only marks the tab. Each test
 * appends one entry to the server's app_versions seed array, and the After method removes the last
 * entry for the next test.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.update.UpdateService;
import standin.server.Reply;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest extends LoggedIn {
    /** Each test publishes a version 2.0 of its own. */
    @After
    public void withdrawTheUpdate() {
        // Each test must add exactly one entry, because only the last element is removed here.
        JsonArray versions = server.state().seedArray("app_versions");
        versions.remove(versions.size() - 1);
    }

    @Test
    public void aForcedUpdateIsShownDownloadedFromTheServerAndHandedToTheInstaller() throws Exception {
        logInAs("zhangwei");
        // the server publishes 2.0 as a forced update
        byte[] apk = new byte[50000];
        // A fixed seed gives the same 50000 bytes on every run, so the saved file can be compared
        // byte for byte.
        new Random(1).nextBytes(apk);
        // The route serves those bytes with the package MIME type that the installer intent is
        // later checked for.
        server.route("GET", "/release/2.0.apk", call -> Reply.bytes("application/vnd.android.package-archive", apk));
        // force_upgrade 1 marks the update as forced, and download_url points at the route
        // registered above.
        server.state().seedArray("app_versions").add(JsonParser.parseString("{\"platform\": \"android\", \"version_code\": 2,"
                + " \"version_name\": \"2.0\", \"force_upgrade\": 1, \"release_note\": \"Faster.\","
                + " \"download_url\": \"" + server.baseUrl() + "/release/2.0.apk\"}"));

        RceActivity main = mainScreenTab(R.id.tv_tab_me);
        // The update check runs in the background after the main screen opens, so the dialog is
        // awaited.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Window dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow();
        assertEquals("What is new in 2.0", ((TextView) dialog.findViewById(R.id.dialog_update_title)).getText().toString());
        assertEquals("Faster.", ((TextView) dialog.findViewById(R.id.dialog_release_note)).getText().toString());

        dialog.findViewById(R.id.dialog_update).performClick();
        // The update button starts UpdateService rather than an activity, and the shadow records
        // that intent.
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities(); // the main screen's request for the call log permission
        // The recorded service is created and its start command run by hand with start id 1, since
        // the shadow only records it.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // The download is asynchronous, and the installer intent appears when it completes.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // handed on through the file provider; the package is the server's, in the app's cache
        assertEquals("cn.com.scal.portal.update", install.getData().getAuthority());
        // The file is looked for in the external cache when one exists, else in the internal
        // cache, under the URI's last path segment.
        File cache = main.getExternalCacheDir() != null ? main.getExternalCacheDir() : main.getCacheDir();
        assertArrayEquals(apk, Files.readAllBytes(new File(cache, install.getData().getLastPathSegment()).toPath()));
        // Idling lets the queued dismissal run, after which the forced dialog is no longer
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOptionalUpdateMarksTheMeTabOfTheMainScreen() throws Exception {
        logInAs("zhangwei");
        server.state().seedArray("app_versions").add(JsonParser.parseString("{\"platform\": \"android\", \"version_code\": 2,"
                + " \"version_name\": \"2.0\", \"force_upgrade\": 0, \"download_url\": \"" + server.baseUrl() + "/2.0.apk\"}"));
        RceActivity main = mainScreenTab(R.id.tv_tab_me);
        // The red mark appears only after the background check returns, so it is polled before the
        // three checks.
        await(() -> main.findViewById(R.id.tv_tab_me_update).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_tab_me_update).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rce_about_red).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
