package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.contact.MyGroupActivity;
import io.rong.imlib.model.Conversation;

/** The group screens' tests: the program's start against the stand-in server, and the ways to the group screens. */
abstract class GroupScreens extends WithStandInServer {

    /** The detail screen of group g1. */
    static GroupChatDetailActivity detail() throws Exception {
        return detail("g1");
    }

    /** The group's chat screen, opened as the contacts' group list opens it, then its title bar's detail button. */
    static GroupChatDetailActivity detail(String groupId) throws Exception {
        IMTask.IMKitApi.startConversation(RuntimeEnvironment.getApplication(), Conversation.ConversationType.GROUP, groupId, "Mobile Team");
        return detail(Robolectric.buildActivity(ChatActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get());
    }

    /** The group's chat screen as the user opens it from my groups (once the log-in's sync has stored the group there), then its detail button. */
    static GroupChatDetailActivity detailFromMyGroups(String groupId, String name) throws Exception {
        final boolean[] mine = {false};
        await(() -> {
            GroupTask.getInstance().isFavGroup(groupId, new SimpleResultCallback<Boolean>() {
                @Override
                public void onSuccessOnUiThread(Boolean fav) {
                    mine[0] = fav;
                }
            });
            return mine[0];
        });
        MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
        RecyclerView.ViewHolder row = row(groups.findViewById(R.id.recyclerView), name);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }   // the log-in's starts
        row.itemView.performClick();
        return detail(Robolectric.buildActivity(ChatActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get());
    }

    private static GroupChatDetailActivity detail(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        return Robolectric.buildActivity(GroupChatDetailActivity.class, nextStarted(chat)).setup().get();
    }

    /** The management screen as the owner reaches it: the group's detail screen, then its management entry. */
    static GroupManagementActivity management(String groupId) throws Exception {
        return management(detail(groupId));
    }

    /** The management screen opened from the given detail screen by its management entry. */
    static GroupManagementActivity management(GroupChatDetailActivity detail) throws Exception {
        final View entry = detail.findViewById(R.id.layoutGroupManagement);
        await(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        Intent intent = nextStarted(detail);
        assertEquals(GroupManagementActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GroupManagementActivity.class, intent).setup().get();
    }

    /** The next screen that the activity started (permission requests and other intents without a screen skipped). */
    static Intent nextStarted(android.app.Activity activity) throws Exception {
        final Intent[] next = {null};
        await(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return next[0];
    }

}
