/*
 * Goes from the me tab through settings to the version history, which lists the versions the
 * server publishes. It then opens a row's release note screen from the intent the click records.
 * The server here publishes exactly one version, titled 1.0.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryVersionInfoActivityTest extends LoggedIn {
    @Test
    public void theServersVersionsAreListedAndARowOpensItsReleaseNote() throws Exception {
        logInAs("zhangwei");
        SettingActivity settings = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_setting, SettingActivity.class);
        HistoryVersionInfoActivity activity = tap(settings, R.id.liv_setting_version, HistoryVersionInfoActivity.class);
        ListView list = activity.findViewById(R.id.rce_version_list_view);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());

        // performItemClick with a null view still calls the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The release note screen is built from the recorded intent, so its title and text come
        // from what the row click put there.
        ReleaseNoteActivity note = Robolectric.buildActivity(ReleaseNoteActivity.class, next).setup().get();
        assertEquals("What is new in 1.0", ((TextView) note.findViewById(R.id.introduction_version_title)).getText().toString());
        assertEquals("First release.", ((TextView) note.findViewById(R.id.introduction_release_note)).getText().toString());
    }
}
