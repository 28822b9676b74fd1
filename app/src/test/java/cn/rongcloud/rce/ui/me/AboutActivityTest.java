/*
 * Opens the about screen from the me tab and checks its hidden debug entry. The entry stays gone
 * until the logo is tapped three times and the prompt is confirmed. The debug menu's server
 * version row then asks the server and shows the answer in a list dialog.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.rongcloud.rce.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends LoggedIn {
    @Test
    public void threeQuickTapsOnTheLogoOpenTheDebugMenuWhoseServerVersionRowAsksTheServer() throws Exception {
        logInAs("zhangwei");
        AboutActivity about = tap(mainScreenTab(R.id.tv_tab_me), R.id.rce_about_item, AboutActivity.class);
        View debugRow = about.findViewById(R.id.rl_rce_debug);
        assertEquals(View.GONE, debugRow.getVisibility());
        // Advances the main looper one second before tapping, so any delayed work already queued
        // by the screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View logo = about.findViewById(R.id.rce_about_logo);
        logo.performClick();
        logo.performClick();
        // Two taps are not enough, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog());
        logo.performClick();
        // The third tap opens the prompt, and its positive button reveals the debug row.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        assertEquals(View.VISIBLE, debugRow.getVisibility());

        DebugActivity debug = tap(about, R.id.rl_rce_debug, DebugActivity.class);
        RecyclerView menu = debug.findViewById(R.id.list);
        String serverVersion = debug.getString(R.string.rce_about_debug_server_version);
        // The row is found by its title text rather than by position, and only rows already laid
        // out as children are searched.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (serverVersion.equals(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content is a FrameLayout whose second child is the list of lines, so index
        // 1 depends on that layout.
        ListView lines = (ListView) ((FrameLayout) shadowOf(info).getView()).getChildAt(1);
        // The server answer arrives asynchronously, so the adapter is polled until it has a row.
        await(() -> lines.getAdapter().getCount() > 0);
        assertEquals("Version: 1.0-standin", lines.getAdapter().getItem(0));
    }
}
