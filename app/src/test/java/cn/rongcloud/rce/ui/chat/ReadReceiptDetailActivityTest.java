package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ReadReceiptInfo;
import standin.server.StubServer;

/** Read receipts: a group message's detail splits the other members into those who read it and those who did not. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptDetailActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void countsReadAndUnreadMembers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.GROUP, "g1", "Mobile Team");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((RongExtension) chat.findViewById(R.id.rc_extension)).getInputEditText().setText("meeting at 3");
        chat.findViewById(R.id.rc_send_toggle).performClick();
        ListView list = (ListView) chat.findViewById(R.id.rc_list);
        for (int i = 0; i < 250 && (list.getAdapter().getCount() == 0 || ((UIMessage) list.getAdapter().getItem(0)).getSentTime() == 0); i++) {
            LoggedIn.idle();
        }
        list.getAdapter().getView(0, null, list).findViewById(R.id.rc_read_receipt_request).performClick();
        String uid = ((UIMessage) list.getAdapter().getItem(0)).getUId();
        // member u3 reads it: that user's IM client answers the request through the relay
        LoggedIn.peerSends(server, "u3", 3, "g1", "RC:RRRspMsg", "{\"messageUIds\":[\"" + uid + "\"]}");
        for (int i = 0; i < 250; i++) {
            LoggedIn.idle();
            ReadReceiptInfo receipt = ((UIMessage) list.getAdapter().getItem(0)).getReadReceiptInfo();
            if (receipt != null && receipt.getRespondUserIdList() != null) {
                break;
            }
        }

        list.getAdapter().getView(0, null, list).findViewById(R.id.rc_read_receipt_status).performClick();
        // on a device the screen gets its intent, the message in it, through a parcel
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ReadReceiptDetailActivity activity = Robolectric.buildActivity(ReadReceiptDetailActivity.class, intent).setup().get();
        TextView unread = (TextView) activity.findViewById(R.id.tv_title_unread);
        for (int i = 0; i < 250 && !"1人未读".equals(unread.getText().toString()); i++) {
            LoggedIn.idle();
        }

        assertEquals("1人未读", unread.getText().toString());
        assertEquals("1人已读", ((TextView) activity.findViewById(R.id.tv_title_read)).getText().toString());
    }
}
