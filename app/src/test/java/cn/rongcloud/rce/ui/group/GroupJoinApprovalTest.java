/*
 * Drives the join-approval list screen against the test server from start to finish. Calls made as
 * other users first turn on the join permit for g1 and file a join request from u1. The screen
 * must then list that one request, approve it through the row's status view, and clear the queue
 * through the title bar's right text and a confirm dialog. Each step waits with await because the
 * screen's loads and the server's answers arrive asynchronously.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;

/** The owner's queue of join requests: listed, one approved (the requester joins), then cleared. */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinApprovalTest extends GroupScreens {

    @Test
    public void theOwnerApprovesARequestAndClearsTheQueue() throws Exception {
        logInAs("wangfang");
        // The permit is set as u3, before u1 asks to join, so the join request is made while
        // need_join_permit is 1.
        assertEquals(10000, asUser("u3", "PUT", "/groups/g1/permission", "{\"need_join_permit\":1}").get("code").getAsInt());
        assertEquals(10000, asUser("u1", "POST", "/groups/g1/join", "{}").get("code").getAsInt());

        GroupJoinApprovalListActivity screen = Robolectric.buildActivity(GroupJoinApprovalListActivity.class).setup().get();
        final ListView list = screen.findViewById(R.id.rce_group_receiver_list);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Zhang Wei", ((TextView) row.findViewById(R.id.approvalReceiverName)).getText().toString());
        final TextView status = row.findViewById(R.id.statusView);
        status.performClick();
        // Each poll asks the adapter for a fresh row view, because the row fetched before the
        // click may not reflect the new state. A disabled status view marks the request as
        // handled.
        await(() -> !list.getAdapter().getView(0, null, list).findViewById(R.id.statusView).isEnabled());
        TextView approved = list.getAdapter().getView(0, null, list).findViewById(R.id.statusView);
        assertEquals(screen.getString(R.string.rce_group_approved), approved.getText().toString());
        // Asks the server, as u1, for u1's own membership in g1, which the approval is meant to
        // create.
        assertEquals(10000, asUser("u1", "GET", "/groups/g1/members/u1", null).get("code").getAsInt());

        screen.findViewById(R.id.tv_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        final View empty = screen.findViewById(R.id.layoutApprovalListEmpty);
        // Clearing runs behind a confirm dialog, and the empty layout only becomes visible once
        // the list has been emptied.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(empty.getVisibility() == View.VISIBLE);
    }
}
