/*
 * Checks the counts on the read-receipt detail screen for group g1, whose two other members are
 * the only possible readers. The first test sends a message from the chat and taps its receipt
 * request. A second member then answers through RelayClient, and the test waits until the
 * message's UIMessage carries the responders before opening the detail from the status tap. The
 * second test opens the detail directly from a Message that nobody has answered, so both other
 * members count as unread.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.message.TextMessage;

/** Read receipts: a group message's detail splits the other members into those who read it and those who did not. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptDetailActivityTest extends LoggedIn {

    @Test
    public void countsReadAndUnreadMembers() throws Exception {
        logInAs("lina");
        ListView list = send(openChat(Conversation.ConversationType.GROUP, "g1", "Mobile Team"), "meeting at 3");
        // The request tap marks the message as asking for receipts; the relayed answer below
        // refers to it by its UId.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rc_read_receipt_request).performClick();
        // The UId read from the list item is the key that the RC:RRRspMsg body lists under
        // messageUIds.
        String uid = ((UIMessage) list.getAdapter().getItem(0)).getUId();
        // member Wang Fang reads it: her IM client answers the request through the relay
        RelayClient.logIn(server, "wangfang").send(3, "g1", "RC:RRRspMsg", "{\"messageUIds\":[\"" + uid + "\"]}");
        // The wait is on the responder list itself and not just on the receipt object, because the
        // receipt info can exist before any member has answered.
        await(() -> {
            ReadReceiptInfo receipt = ((UIMessage) list.getAdapter().getItem(0)).getReadReceiptInfo();
            return receipt != null && receipt.getRespondUserIdList() != null;
        });

        list.getAdapter().getView(0, null, list).findViewById(R.id.rc_read_receipt_status).performClick();
        // on a device the screen gets its intent, the message in it, through a parcel
        Parcel parcel = Parcel.obtain();
        // Without this round trip Robolectric would hand over the very same Intent object, so a
        // Message extra that parcels wrongly would still pass.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().writeToParcel(parcel, 0);
        // Reading restarts from position 0, where writing began; the parcel comes from a pool, and
        // recycle returns it there.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ReadReceiptDetailActivity activity = Robolectric.buildActivity(ReadReceiptDetailActivity.class, intent).setup().get();
        TextView unread = activity.findViewById(R.id.tv_title_unread);
        // One of the two other members has answered, so the titles settle at one unread and one
        // read; the detail loads its counts asynchronously, hence the wait.
        await(() -> "1人未读".equals(unread.getText().toString()));

        assertEquals("1人未读", unread.getText().toString());
        assertEquals("1人已读", ((TextView) activity.findViewById(R.id.tv_title_read)).getText().toString());
    }

    @Test
    public void countsEveryOtherMemberUnreadWhenNoReceiptCameYet() throws Exception {
        logInAs("lina");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadReceiptDetailActivity.class)
                .putExtra(Const.MESSAGE, Message.obtain("g1", Conversation.ConversationType.GROUP, TextMessage.obtain("meeting at 3")));
        ReadReceiptDetailActivity activity = Robolectric.buildActivity(ReadReceiptDetailActivity.class, intent).setup().get();
        TextView unread = activity.findViewById(R.id.tv_title_unread);
        // With two members besides the sender and no responses, the titles show 2 unread and 0
        // read.
        await(() -> "2人未读".equals(unread.getText().toString()));

        assertEquals("2人未读", unread.getText().toString());
        assertEquals("0人已读", ((TextView) activity.findViewById(R.id.tv_title_read)).getText().toString());
    }
}
