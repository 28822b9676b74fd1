/*
 * Runs the share-receiving activity against a small local HTTP server that serves one HTML page,
 * so that a shared link can be fetched and its title read. The server is started before each test
 * and stopped after it, and the link test builds its URL from the port the server got. The first
 * test picks a conversation, waits for the dialog to show the page title, types a remark and
 * confirms it, then checks that both messages went to that conversation. The other tests check
 * that a share without text still lists conversations, and how LinkParser builds a preview from
 * raw HTML.
 */
package cn.rongcloud.rce.share;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.share.model.Link;
import cn.rongcloud.rce.share.parse.LinkParser;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A link shared in from another app goes to a chosen conversation as a rich message with the page's title. */
@RunWith(RobolectricTestRunner.class)
public class SharedReceiverActivityTest extends WithStandInServer {
    /**
     * Set up before each test and stopped after it; the link test reads its port to build the
     * shared URL.
     */
    private HttpServer page;

    @Before
    public void startThePage() throws Exception {
        // Port 0 lets the system choose a free port, so parallel runs don't clash; the port is
        // read back through getAddress().getPort().
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/news", exchange -> {
            // Only the title is asserted later; the og:description meta is there so the page has
            // more than a bare title.
            byte[] html = ("<html><head><title>Quarterly report</title>"
                    + "<meta property=\"og:description\" content=\"Results of the quarter\"></head><body></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The length given is the byte count of the UTF-8 body, which is what the response
            // header needs rather than the character count.
            exchange.sendResponseHeaders(200, html.length);
            // Closing the body stream ends the exchange, so the client's read completes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        page.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        page.stop(0);
    }

    @Test
    public void sharesALinkIntoAConversation() throws Exception {
        logInAs("zhangwei");
        RongIMClient im = RongIMClient.getInstance();
        // Sending a first message creates the private conversation with u2, so the share list has
        // a row at position 0 to tap.
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        // The URL sits after other words in the shared text, so the activity has to pick the link
        // out of free text.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see http://127.0.0.1:" + page.getAddress().getPort() + "/news");
        SharedReceiverActivity activity = Robolectric.buildActivity(SharedReceiverActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rce_share_rv);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // the page is fetched in the background: until it is there, the dialog has no title
        android.app.Dialog[] dialog = {null};
        // Each try dismisses the previous dialog and taps the row again, so that only the newest
        // dialog is read; it repeats until the background fetch has filled in the title.
        await(() -> {
            if (dialog[0] != null) {
                dialog[0].dismiss();
            }
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            dialog[0] = ShadowDialog.getLatestDialog();
            return ((TextView) dialog[0].findViewById(R.id.share_title)).getText().length() > 0;
        });
        assertEquals("Quarterly report", ((TextView) dialog[0].findViewById(R.id.share_title)).getText().toString());
        ((EditText) dialog[0].findViewById(R.id.share_say)).setText("worth a look");
        dialog[0].findViewById(R.id.share_ok).performClick();
        // Three messages are expected in total: the earlier "hello", the rich message and the
        // typed remark.
        await(() -> im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10).size() >= 3);

        List<Message> sent = im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10);
        // The test expects the rich message at index 0 and the remark at index 1 of the list that
        // getHistoryMessages returns.
        assertEquals("Quarterly report", ((RichContentMessage) sent.get(0).getContent()).getTitle());
        assertEquals("worth a look", ((TextMessage) sent.get(1).getContent()).getContent());
    }

    @Test
    public void aShareWithoutTextStillListsTheConversations() throws Exception {
        logInAs("zhangwei");
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        // No EXTRA_TEXT is set, so the activity gets no text at all.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        SharedReceiverActivity activity = Robolectric.buildActivity(SharedReceiverActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rce_share_rv);
        // The only check is that the first conversation row is bound despite the missing text.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
    }

    @Test
    public void aMetaTitleAndARelativePictureMakeThePreview() throws Exception {
        // The page lives at /news/today.html, so the relative "chart.png" resolves against /news/
        // to /news/chart.png, and the og:title "Quarterly report" wins over the title element
        // "Site | News".
        Link link = LinkParser.parse(new URL("http://127.0.0.1/news/today.html"), "<html><head><title>Site | News</title>"
                + "<meta property=\"og:title\" content=\"Quarterly report\"></head><body><img src=\"chart.png\"></body></html>");
        assertEquals("Quarterly report", link.getTitle());
        assertEquals("http://127.0.0.1/news/chart.png", link.getImageUrl());
    }
}
