/*
 * Covers friendship both through the screens and directly through FriendTask. The first test walks
 * from the contacts tab to the friends list, the new requests, the acceptance, the friend's detail
 * and its settings, and deletes the friend there; it then polls friendCount until the list is
 * empty. The search test finds u4 by mobile number and sends an invitation whose greeting holds
 * the user's name. The last two tests call FriendTask directly for the self-invite error and for a
 * name search that must leave out non-friends.
 */
package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.setting.SetUserProfileActivity;
import cn.rongcloud.rce.ui.utils.Const;

/** Friends: a request accepted, listed and deleted; a staff found by mobile and invited with a greeting that names the user. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends ContactsTestSupport {
    /**
     * Written by the friend-list callback and read by await; null means no answer has arrived yet.
     */
    private List<StaffInfo> friends;

    private int friendCount() throws InterruptedException {
        // Reset first, so a list left over from an earlier call cannot end the wait early.
        friends = null;
        FriendTask.getInstance().getFriendList(new SimpleResultCallback<List<StaffInfo>>() {
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                friends = result;
            }
        });
        await(() -> friends != null);
        // The size comes from a fresh answer, so it reflects changes the screens have just made.
        return friends.size();
    }

    /** The contacts tab's My friends row. */
    private static MyFriendsListActivity friendsList() throws InterruptedException {
        RceActivity main = contactsTab();
        // The row is tapped instead of its text; opened then skips any recorded intent that names
        // no screen.
        rowOf(awaitText(main.findViewById(R.id.fl_main_content), "我的好友")).performClick();
        return opened(main, MyFriendsListActivity.class);
    }

    @Test
    public void acceptsARequestListsTheFriendAndDeletesIt() throws Exception {
        MyFriendsListActivity list = friendsList();
        list.findViewById(R.id.rce_ll_newfriend).performClick();
        NewFriendsListActivity requests = opened(list, NewFriendsListActivity.class);
        // The request row is awaited first, so the accept button found next belongs to a loaded
        // row.
        awaitText(requests.findViewById(R.id.list_friends), "Sun Li (visitor)");
        awaitText(requests.findViewById(R.id.list_friends), "接受").performClick();
        // Once the accept succeeds, the row's button text changes to the added state.
        awaitText(requests.findViewById(R.id.list_friends), "已添加");

        // Back on the friends list, which now shows the accepted friend; a count of 1 confirms the
        // friend list agrees.
        rowOf(awaitText(list.findViewById(R.id.list_friends), "Sun Li (visitor)")).performClick();
        assertEquals(1, friendCount());

        // the friend's detail screen, and its settings (the title bar's option)
        UserDetailActivity detail = opened(list, UserDetailActivity.class);
        // The option button is awaited because it only shows once the detail has loaded.
        await(() -> detail.findViewById(R.id.imgbtn_nav_option).isShown());
        detail.findViewById(R.id.imgbtn_nav_option).performClick();
        SetUserProfileActivity settings = opened(detail, SetUserProfileActivity.class);
        await(() -> settings.findViewById(R.id.btn_delete_friend).isShown());
        settings.findViewById(R.id.btn_delete_friend).performClick();
        // Confirms the deletion in the prompt that the delete button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        // the local list drops the friend when the server's notice of the deletion arrives
        for (int i = 0; i < 100 && friendCount() != 0; i++) {
            // Up to 100 rounds run: each calls friendCount, which itself waits for a fresh list,
            // and idles the looper so the deletion notice can be handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The settings screen finishes itself once the deletion has been made.
        assertTrue(settings.isFinishing());
        assertEquals(0, friendCount());
    }

    @Test
    public void findsAStaffByMobileAndInvitesThem() throws Exception {
        // The type extra puts the search screen into add-friends mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("type", SearchActivity.TYPE_ADD_FRIENDS_SEARCH);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("13800000004");
        // Idling 600 ms of looper time lets any delayed search triggered by the text change run
        // before the explicit search tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        search.findViewById(R.id.rl_search).performClick();
        awaitText(search.findViewById(R.id.fragment_container), "Liu Yang");
        search.findViewById(R.id.rce_search_result).performClick();
        // The tap opens the staff member's detail, and only the user id in that intent is checked.
        assertEquals("u4", shadowOf(search).getNextStartedActivity().getStringExtra(Const.USER_ID));

        Intent invite = new Intent(RuntimeEnvironment.getApplication(), InviteFriendActivity.class).putExtra(Const.USER_ID, "u4");
        InviteFriendActivity activity = Robolectric.buildActivity(InviteFriendActivity.class, invite).setup().get();
        // The greeting is prefilled with the logged-in user's display name after a fixed prefix.
        assertEquals("我是Zhang Wei", ((EditText) activity.findViewById(R.id.rce_edit_content)).getText().toString());
        Thread.sleep(900);  // past the double-tap guard (wall-clock) that the search tap set
        // The title bar's right-hand action sends the invitation, and the screen finishes once it
        // succeeds.
        activity.findViewById(R.id.rce_right_title).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.rce_request_friend_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitingOneselfFailsWithTheFriendsCode() throws Exception {
        final RceErrorCode[] error = {null};
        // u1 is the logged-in account, so this asks the server to befriend oneself.
        FriendTask.getInstance().inviteFriend("u1", "hi", new BooleanResultCallback() {
            public void onTrueOnUiThread() {
            }

            public void onFalseOnUiThread(RceErrorCode errorCode) {
                error[0] = errorCode;
            }
        });
        // Only the failure callback sets the error, so a success would just leave await to run
        // out.
        await(() -> error[0] != null);
        assertEquals(RceErrorCode.FRIEND_CAN_NOT_ADD_SELF, error[0]);
    }

    @Test
    public void searchingFriendsLeavesOutStaffWhoAreNotFriends() throws Exception {
        // Waits for u4's staff record in the local database, so an empty result below cannot come
        // from a database that is not yet filled.
        await(() -> UserTask.getInstance().getStaffInfoFromDB("u4") != null);
        final List<List<SearchStaffInfo>> found = new ArrayList<>();
        FriendTask.getInstance().searchFriendsWithName("Liu", new SimpleResultCallback<List<SearchStaffInfo>>() {
            public void onSuccessOnUiThread(List<SearchStaffInfo> result) {
                found.add(result);
            }
        });
        await(() -> !found.isEmpty());
        // u4 matches the name but is not a friend, so the result is an empty list and not null.
        assertEquals(0, found.get(0).size());
    }
}
