package io.rong.imkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

/** A conversation opened the way the kit opens it, and a text sent from its input. */
@RunWith(RobolectricTestRunner.class)
public class RongIMTest {
    private StubServer server;

    @Before
    public void connect() throws Exception {
        server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        RongIM.setServerInfo("127.0.0.1:" + server.port(), null);
        RongIM.init(app, "appKey");
        RongIM.connect(server.state().imToken("u1"), null);
        waitFor(() -> RongIMClient.getInstance().getCurrentUserId() != null);
    }

    @After
    public void stop() {
        RongIM.getInstance().logout();
        server.stop();
    }

    @Test
    public void startConversationOpensTheConversationWhoseInputSendsText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Bob");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("rong://" + app.getPackageName() + "/conversation/private?targetId=u2&title=Bob", started.getDataString());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, started).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commitNow();
        RongExtension extension = (RongExtension) activity.findViewById(R.id.rc_extension);
        EditText input = extension.getInputEditText();
        input.setText("hello");
        activity.findViewById(R.id.rc_send_toggle).performClick();

        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView drawn = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("hello", drawn.getText().toString());
        assertEquals("", input.getText().toString());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
