/*
 * Each test has alice (u1) send to bob (u2) and then waits on bob's queue. Setup logs both users
 * in with tokens from the server state and waits for their user ids, and teardown logs both out.
 * Assertions cover the delivered content, the receiver's unread count and history, and the
 * sender's sent status.
 */
package io.rong.imlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

/** Two users of the SDK stand-in talking through the stand-in server's relay (as the program's start points it there), with the project's own message classes. */
@RunWith(RobolectricTestRunner.class)
public class RongIMClientTest extends WithStandInServer {
    private RongIMClient alice;
    private RongIMClient bob;
    /**
     * The listener runs off the test thread, so messages pass through a blocking queue. Its poll
     * waits up to 10 s and returns null if nothing arrives.
     */
    private final BlockingQueue<Message> bobReceived = new LinkedBlockingQueue<>();

    @Before
    public void connectTwoUsers() throws Exception {
        alice = new RongIMClient();
        bob = new RongIMClient();
        // The listener is set before bob opens his connection, so it is in place for the first
        // delivery.
        bob.onReceiveMessageListener = (message, left) -> bobReceived.add(message);
        alice.open(server.state().imToken("u1"), null);
        bob.open(server.state().imToken("u2"), null);
        // Polls up to 100 times at 50 ms, about 5 s in all, until both clients report a user id;
        // it does not fail if they never do.
        for (int i = 0; i < 100 && (alice.getCurrentUserId() == null || bob.getCurrentUserId() == null); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stop() {
        // Each test builds new clients, so both are logged out after it.
        alice.logout();
        bob.logout();
    }

    @Test
    public void projectMessageArrivesAndCountsAsUnread() throws Exception {
        // The type is registered before sending, so the received content is built as
        // ApprovalMessage, which the casts below rely on.
        RongIMClient.registerMessageType(ApprovalMessage.class);
        alice.sendMessage(Message.obtain("u2", Conversation.ConversationType.PRIVATE, new ApprovalMessage("leave request")), null, null, null);

        Message received = bobReceived.poll(10, TimeUnit.SECONDS);
        assertEquals("u1", received.getSenderUserId());
        // At the receiver, the conversation target is the sender, u1.
        assertEquals("u1", received.getTargetId());
        assertEquals("leave request", ((ApprovalMessage) received.getContent()).getContent());
        assertEquals(1, bob.getUnreadCount(Conversation.ConversationType.PRIVATE, "u1"));
        assertEquals("leave request", ((ApprovalMessage) bob.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u1", -1, 10).get(0).getContent()).getContent());
        // At the sender, the newest history entry for u2 is marked SENT.
        assertEquals(Message.SentStatus.SENT, alice.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10).get(0).getSentStatus());
    }

    @Test
    public void recallReplacesTheMessageAtTheReceiver() throws Exception {
        Message sent = Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("oops"));
        alice.sendMessage(sent, null, null, null);
        // Takes the original message off the queue, so the next poll returns the recall.
        bobReceived.poll(10, TimeUnit.SECONDS);

        alice.recallMessage(sent, null, null);

        Message recalled = bobReceived.poll(10, TimeUnit.SECONDS);
        assertTrue(recalled.getContent() instanceof RecallNotificationMessage);
        assertEquals("u1", ((RecallNotificationMessage) recalled.getContent()).getOperatorId());
        // Bob's stored history also shows the recall notice in place of the text.
        assertTrue(bob.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u1", -1, 10).get(0).getContent() instanceof RecallNotificationMessage);
    }
}
