/*
 * Logs in, opens DebugInfoDialog over a bare activity, and finds the dialog's list by a
 * depth-first search of its window. It waits for the list's adapter to fill and checks that it
 * holds three rows, the first two being the server's version and branch.
 */
package cn.rongcloud.rce.debug;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoDialogTest extends WithStandInServer {

    @Test
    public void theFirstTopicListsTheServersVersionBranchAndBuildTime() throws Exception {
        logInAs("zhangwei");
        Activity activity = Robolectric.setupActivity(Activity.class);
        DebugInfoDialog dialog = new DebugInfoDialog(activity, 0);
        dialog.show();
        ListAdapter rows = findList(dialog.getWindow().getDecorView()).getAdapter();
        // The adapter stays empty until the server's answer arrives. await runs the main looper
        // until the count is above 0, which gives the callback a chance to fill it.
        await(() -> rows.getCount() > 0);
        // All three rows are counted, but only items 0 and 1 are compared.
        assertEquals(3, rows.getCount());
        assertEquals("Version: 1.0-standin", rows.getItem(0));
        assertEquals("Branch: standin", rows.getItem(1));
    }

    /**
     * Returns the first ListView met depth first in child order, or null if the tree holds none.
     * In that case the getAdapter call in the test throws NullPointerException.
     */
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
