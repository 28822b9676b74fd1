package cn.rongcloud.rce.ui.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.calllog.CallStatus;
import cn.rongcloud.rce.ui.me.LoggedIn;
import io.rong.callkit.CallScreenActivity;
import io.rong.callkit.RongCallKit;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallKitHelperTest {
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
    public void anOutgoingAudioCallHungUpLeavesAnOutgoingCallLog() throws Exception {
        CallContext.init(RuntimeEnvironment.getApplication());
        Activity chat = Robolectric.setupActivity(Activity.class);
        RongCallKit.startSingleCall(chat, "u2", RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO);
        Intent call = shadowOf(chat).getNextStartedActivity();
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, call).setup().get();
        for (int i = 0; i < 20; i++) {
            LoggedIn.idle();
        }
        screen.onBackPressed();

        final List<?>[] logs = {null};
        for (int i = 0; i < 100 && (logs[0] == null || logs[0].isEmpty()); i++) {
            CallLogTask.getInstance().getCallLogList(new SimpleResultCallback<List<CallLogInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<CallLogInfo> result) {
                    logs[0] = result;
                }
            });
            LoggedIn.idle();
        }
        assertEquals(1, logs[0].size());
        CallLogInfo log = (CallLogInfo) logs[0].get(0);
        assertEquals("u1", log.getInitiator());
        assertEquals(CallStatus.OUTGOING, log.getStatus());
        assertEquals("u2", log.getSingleCallTargetId());
    }
}
