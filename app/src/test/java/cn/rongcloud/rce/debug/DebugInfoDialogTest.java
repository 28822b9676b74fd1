package cn.rongcloud.rce.debug;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.ui.me.LoggedIn;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoDialogTest {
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
    public void theFirstTopicListsTheServersVersionBranchAndBuildTime() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DebugInfoDialog dialog = new DebugInfoDialog(activity, 0);
        dialog.show();
        ListAdapter rows = findList(dialog.getWindow().getDecorView()).getAdapter();
        for (int i = 0; i < 100 && rows.getCount() == 0; i++) {
            LoggedIn.idle();
        }
        assertEquals(3, rows.getCount());
        assertEquals("Version: 1.0-standin", rows.getItem(0));
        assertEquals("Branch: standin", rows.getItem(1));
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
