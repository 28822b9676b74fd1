package io.rong.imkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginStatus;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

/** The kit as the data layer sets it up (IMTask) after a log-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RongIMTest {
    private StubServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        TaskManager.init(app, new EABConfig.Builder().setAppKey("appKey").setAppServer(server.baseUrl())
                .setNaviServer("127.0.0.1:" + server.port()).build(), null);
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        waitFor(() -> RongIMClient.getInstance().getCurrentUserId() != null);
    }

    @After
    public void stop() {
        RongIM.getInstance().logout();
        server.stop();
    }

    /** Sends "hello" from the input of the conversation that startConversation opens, and gives its list. */
    private ListView sendInOpenedConversation() throws Exception {
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("rong://" + app.getPackageName() + "/conversation/private?targetId=u2&title=Li%20Na", started.getDataString());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, started).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commitNow();
        ((RongExtension) activity.findViewById(R.id.rc_extension)).getInputEditText().setText("hello");
        activity.findViewById(R.id.rc_send_toggle).performClick();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    @Test
    public void startConversationOpensTheConversationWhoseInputSendsText() throws Exception {
        ListView list = sendInOpenedConversation();

        TextView drawn = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("hello", drawn.getText().toString());
    }

    @Test
    public void conversationListNamesThePeerThroughTheDataLayersProvider() throws Exception {
        sendInOpenedConversation();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConversationListFragment fragment = new ConversationListFragment();
        fragment.setUri(Uri.parse("rong://" + app.getPackageName() + "/conversationlist?private=false&group=true"));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);

        waitFor(() -> "Li Na".equals(title(list)));
        assertEquals("Li Na", title(list));
        assertEquals("hello", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_conversation_content)).getText().toString());
    }

    private static String title(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_conversation_title)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
