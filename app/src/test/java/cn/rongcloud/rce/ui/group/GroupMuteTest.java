/*
 * Tests the mute screens and the member list they draw on, each run as a seeded account logged in
 * against the test server. The owner's path runs from detail to management to the mute screen. The
 * first child of the blacklist opens the member picker, whose result is handed back by hand with
 * receiveResult. The server's member list, read through GroupTask, then gives the member's mute
 * state. Other tests check that a member opening the mute screen directly is refused, that a group
 * not stored locally still yields its members, and that the picker's search finds a member by
 * mobile number.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;

/** Muting: the owner mutes everyone and lifts it, then mutes one chosen member; a member may not mute the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupMuteTest extends GroupScreens {

    /** A member has no way to the mute screen: it is opened as the management screen opens it. */
    private static GroupMuteActivity muteScreen() {
        // Only the group id is passed, under Const.GROUP_ID, so the screen is opened the same way
        // for any logged-in account.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMuteActivity.class).putExtra(Const.GROUP_ID, "g1");
        return Robolectric.buildActivity(GroupMuteActivity.class, intent).setup().get();
    }

    /**
     * Reads g1's member list through GroupTask and returns the mute status of the member with the
     * given id. The one-slot array carries the value out of the callback. If the id is not in the
     * list, or its status is null, the slot stays null and the await never succeeds.
     */
    private static GroupTask.GroupMemberMuteStatus muteStatusOf(final String memberId) throws Exception {
        final GroupTask.GroupMemberMuteStatus[] status = {null};
        GroupTask.getInstance().getGroupMemberList("g1", new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                for (GroupMemberInfo member : members) {
                    // There is no break, so if an id appeared twice the last match would be kept.
                    if (member.getMemberId().equals(memberId)) status[0] = member.getMemberMuteStatus();
                }
            }
        });
        await(() -> status[0] != null);
        return status[0];
    }

    @Test
    public void theOwnerMutesEveryoneThenOneMember() throws Exception {
        logInAs("wangfang");
        GroupManagementActivity management = management("g1");
        management.findViewById(R.id.groupMute).performClick();
        // nextStarted skips intents that have no component, so this is the intent the mute entry
        // started.
        final GroupMuteActivity screen = Robolectric.buildActivity(GroupMuteActivity.class, nextStarted(management)).setup().get();
        final View blackList = screen.findViewById(R.id.layoutBlackList);
        CompoundButton all = screen.findViewById(R.id.groupAllMute).findViewById(R.id.switch_button);
        all.performClick();
        // With everyone muted, the blacklist section is hidden. Turning all-mute off shows it
        // again, so the two waits check both directions of the switch.
        await(() -> blackList.getVisibility() == View.GONE);
        assertEquals(View.GONE, blackList.getVisibility());
        all.performClick();
        await(() -> blackList.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, blackList.getVisibility());

        LinearLayout blackMembers = screen.findViewById(R.id.blackListContainer);
        // The container's first child is used as the entry that opens the member picker. The
        // started intent is kept in pick because the result must later be delivered against that
        // same request.
        blackMembers.getChildAt(0).performClick();
        Intent pick = nextStarted(screen);
        final GroupMemberMuteSelectActivity select = Robolectric.buildActivity(GroupMemberMuteSelectActivity.class, pick).setup().get();
        final ListView members = select.findViewById(R.id.list_group_mute_member);
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
        // Clicks every row whose member id is u2. The cast assumes the adapter's items are
        // GroupMemberInfo.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if ("u2".equals(((GroupMemberInfo) members.getAdapter().getItem(i)).getMemberId())) {
                members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
            }
        }
        select.findViewById(R.id.confirmButton).performClick();
        await(select::isFinishing);
        // Robolectric does not pass the picker's result back to the mute screen on its own. The
        // picker's result code and intent are delivered here against the original request intent.
        shadowOf(screen).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The mute is checked on the server's member list, not on the screen.
        assertEquals(GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST, muteStatusOf("u2"));
    }

    @Test
    public void aMemberMayNotMuteEveryone() throws Exception {
        logInAs("lina");
        GroupMuteActivity screen = muteScreen();
        final CompoundButton all = screen.findViewById(R.id.groupAllMute).findViewById(R.id.switch_button);
        all.performClick();
        // The refusal shows as a toast carrying the screen's network-timeout string, and the
        // switch must stay unchecked afterwards.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.rce_group_mute_network_timout), ShadowToast.getTextOfLatestToast());
        assertFalse(all.isChecked());
    }

    @Test
    public void membersOfAGroupNotYetStoredComeFromTheServer() throws Exception {
        // a group left out of the user's saved groups is not stored at log-in
        assertEquals(10000, asUser("u1", "DELETE", "/favgroups/g2", null).get("code").getAsInt());
        // The saved-group deletion has to come before logInAs; after log-in, g2 would already be
        // stored.
        logInAs("zhangwei");
        // Each callback delivery is added as one entry, and the assertion reads only the first.
        final List<List<GroupMemberInfo>> found = new ArrayList<>();
        GroupTask.getInstance().getGroupMemberList("g2", new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                found.add(members);
            }
        });
        await(() -> !found.isEmpty());
        // Three is the member count of g2 in the data the server starts with.
        assertEquals(3, found.get(0).size());
    }

    @Test
    public void aMemberToMuteFoundByMobileNumberIsListedByName() throws Exception {
        logInAs("wangfang");
        GroupManagementActivity management = management("g1");
        management.findViewById(R.id.groupMute).performClick();
        GroupMuteActivity screen = Robolectric.buildActivity(GroupMuteActivity.class, nextStarted(management)).setup().get();
        ((LinearLayout) screen.findViewById(R.id.blackListContainer)).getChildAt(0).performClick();
        GroupMemberMuteSelectActivity select = Robolectric.buildActivity(GroupMemberMuteSelectActivity.class, nextStarted(screen)).setup().get();
        // The picker's option button in the title bar opens the search screen, built from the
        // intent the picker started.
        select.findViewById(R.id.imgbtn_nav_option).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(select)).setup().get();

        ((EditText) search.findViewById(R.id.et_search)).setText("13800000004");
        final ListView results = search.findViewById(R.id.lv_search_result);
        // The wait needs exactly one result for the mobile number, and that row's title must show
        // the member's name rather than the number.
        await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        TextView title = results.getAdapter().getView(0, null, results).findViewById(R.id.rce_title);
        assertEquals("Liu Yang", title.getText().toString());
    }
}
