package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryVersionInfoActivityTest {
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
    public void theServersVersionsAreListedAndARowOpensItsReleaseNote() throws Exception {
        HistoryVersionInfoActivity activity = Robolectric.setupActivity(HistoryVersionInfoActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.rce_version_list_view);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            LoggedIn.idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ReleaseNoteActivity note = Robolectric.buildActivity(ReleaseNoteActivity.class, next).setup().get();
        assertEquals("What is new in 1.0", ((TextView) note.findViewById(R.id.introduction_version_title)).getText().toString());
        assertEquals("First release.", ((TextView) note.findViewById(R.id.introduction_release_note)).getText().toString());
    }
}
