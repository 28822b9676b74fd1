/*
 * Robolectric tests drive DocumentsCompatAgent against the office app set up by
 * DocumentServices.wire and against the local HTTP server that the base class provides. Each test
 * calls connect() to initialize the agent and install a listener that turns lifecycle calls into
 * strings in events. Command callbacks append their answers to results. After each command the
 * main looper is idled so the reply arrives, and the test then checks events, results or the
 * office app's document. The server tests upload fixtures with store(). The cancellation tests use
 * raw server sockets so that they control when response bytes arrive.
 */
package com.evtania.app.support;

import android.app.Application;
import android.content.Context;
import android.os.IBinder;

import com.evtania.app.office.support.wps.controller.RHalWPSClient;
import com.evtania.app.office.support.wps.service.WPSPersonalFileService;
import com.evtania.app.office.support.wps.params.DocumentProtectionType;
import com.evtania.app.office.support.wps.params.WPSMenuBarViewDisabledList;
import com.evtania.app.office.support.wps.params.WPSMenuBarViewHiddenList;
import com.evtania.app.office.support.wps.params.WPSWordParameters;
import com.evtania.app.support.appcompat.BookmarkList;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.commands.callback.OnBookmarkContentRetrieved;
import com.evtania.app.support.commands.callback.OnBookmarkContentSet;
import com.evtania.app.support.commands.callback.OnBookmarksRetrieved;
import com.evtania.app.support.commands.callback.OnGetPageNumber;
import com.evtania.app.support.commands.callback.OnProtectionModeChanged;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.wps.moffice.client.OfficeServiceClient;
import cn.wps.moffice.client.ViewType;
import cn.wps.moffice.standin.StandInOffice;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import cn.rongcloud.rce.WithStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * WithStandInServer supplies the static server field and the await helper used below, and
 * Robolectric supplies the application and the main looper that the tests idle.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsCompatAgentTest extends WithStandInServer {
    private Application app;
    private StandInOffice office;
    /**
     * Each listener call appends one string here; for example, onDownloadProgress(100, 200, ...)
     * adds "progress 100/200", and tests wait on or search for these exact strings. JUnit builds a
     * new instance for every test, so both lists start empty.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the values handed to command callbacks, in arrival order. Tests compare the whole
     * list, so a callback that fires twice or out of turn fails them.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // wire is called before any agent is created, and the object it returns is what tests
        // query for open files and for document state.
        office = DocumentServices.wire(app);
    }

    private DocumentsCompatAgent connect() {
        // getInstance(app), initialize and setLifecycleListener all run again on every call, which
        // the second-initialize test relies on.
        DocumentsCompatAgent agent = DocumentsCompatAgent.getInstance(app)
                .initialize(Product.OFFICE_ENT, "YOUR_LICENSE_KEY")
                .setLifecycleListener(new DocumentsCompatAgent.LifecycleListenerImpl() {
                    @Override
                    public void onDocServiceAttached(String serviceName) {
                        events.add("attached " + serviceName);
                    }

                    @Override
                    public void onDocumentOpened(int errorCode, Params.OfficeFileType fileType) {
                        events.add("opened " + fileType);
                    }

                    @Override
                    public void onDownloadProgress(long downloaded, long total, int percentage, String message) {
                        // The percentage and the message are dropped, and the downloaded/total
                        // pair is what the download tests match, as in "progress 100/200".
                        events.add("progress " + downloaded + "/" + total);
                    }

                    @Override
                    public void onDownloadComplete(String filePath) {
                        events.add("downloaded");
                    }

                    @Override
                    public void onDownloadFailed(int reason, String url) {
                        events.add("download failed");
                    }

                    @Override
                    public void onUploadSucceed(String batchId, String result) {
                        // The upload result text follows the prefix, so callers match this event
                        // with startsWith("uploaded ").
                        events.add("uploaded " + result);
                    }
                });
        // Runs what initialize queued on the main looper, so the attached callbacks have fired
        // before the caller asserts on them.
        ShadowLooper.idleMainLooper();
        return agent;
    }

    /** Runs the main looper until the condition holds (the office app answers on the SDK's loader thread), else fails. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        WithStandInServer.await(condition);
        // Re-checks after the base class's wait, so an unmet condition fails here with this
        // message rather than showing up as a later, less clear assertion.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A two-page .docx with the bookmarks "title" and "signer". */
    private File contract() throws Exception {
        // The same path is rewritten on every call, so contract().length() still gives the
        // expected byte count after an earlier copy was renamed or uploaded.
        File file = new File(app.getFilesDir(), "contract.docx");
        // The title bookmark spans two runs, "Supply" and " contract" with its space preserved, so
        // its text reads "Supply contract". The page break in the second paragraph makes two
        // pages, and signer starts as "nobody".
        String xml = "<w:document><w:body><w:p><w:bookmarkStart w:id=\"0\" w:name=\"title\"/><w:r><w:t>Supply</w:t>"
                + "</w:r><w:r><w:t xml:space=\"preserve\"> contract</w:t></w:r><w:bookmarkEnd w:id=\"0\"/></w:p>"
                + "<w:p><w:r><w:br w:type=\"page\"/></w:r><w:bookmarkStart w:id=\"1\" w:name=\"signer\"/>"
                + "<w:r><w:t>nobody</w:t></w:r><w:bookmarkEnd w:id=\"1\"/></w:p></w:body></w:document>";
        // The archive holds only word/document.xml. Try-with-resources closes the zip, so the
        // archive is finished before the file is opened.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private DocumentsCompatAgent openContract() throws Exception {
        DocumentsCompatAgent agent = connect();
        // The id "contract" is the document name that the office client's event listener is later
        // queried with.
        agent.openLocalWordDocument("contract", contract().getPath(), Params.OfficeVersion.LATEST);
        await(() -> events.contains("opened WORD_X"));
        return agent;
    }

    @Test
    public void initializeBindsTheDocumentServices() {
        connect();
        // All six service names must have been attached, and the event list serves as the failure
        // message so that a missing one is visible.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("attached kt_document",
                "attached kt_presentation", "attached kt_worksheet", "attached kt_option", "attached kt_file",
                "attached pdf_document")));
    }

    @Test
    public void openLocalWordDocumentOpensItInTheOfficeApp() throws Exception {
        openContract();
        // Exactly one file is open in the office app, at the path that contract() wrote.
        assertEquals(Arrays.asList(new File(app.getFilesDir(), "contract.docx").getPath()), office.getOpenFiles());
    }

    @Test
    public void countPagesThenCurrentPageBothAnswer() throws Exception {
        DocumentsCompatAgent agent = openContract();
        // Each cast fixes the lambda's target callback type. The looper is idled after each
        // command, so the answers arrive in request order.
        agent.countPages((OnGetPageNumber) n -> results.add("pages " + n));
        ShadowLooper.idleMainLooper();
        agent.getCurrentPageIndex((OnGetPageNumber) n -> results.add("page " + n));
        ShadowLooper.idleMainLooper();
        // The two pages come from the page break in contract(), and the current page reads 1.
        assertEquals(Arrays.asList("pages 2", "page 1"), results);
    }

    @Test
    public void bookmarksAreListedReadAndReplaced() throws Exception {
        DocumentsCompatAgent agent = openContract();
        // In order, results gets the bookmark names in document order, then the title text joined
        // from its two runs, then the text passed to the set callback.
        agent.getBookmarks((OnBookmarksRetrieved) (BookmarkList list) -> results.add(list.getList()));
        ShadowLooper.idleMainLooper();
        agent.getBookmarkContent("title", (OnBookmarkContentRetrieved) results::add);
        ShadowLooper.idleMainLooper();
        agent.setBookmarkContent("signer", "Li Lei", (OnBookmarkContentSet) results::add);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(Arrays.asList("title", "signer"), "Supply contract", "替换成功"), results);
        // The replacement must reach the office app's document, not just the callback.
        assertEquals("Li Lei", office.getActiveDocument().getBookmarkText("signer"));
    }

    @Test
    public void aSecondInitializeLeavesTheFirstRequestsCallbackAlone() throws Exception {
        DocumentsCompatAgent agent = openContract();
        agent.getBookmarks((OnBookmarksRetrieved) list -> results.add("first"));
        ShadowLooper.idleMainLooper();
        // a second window of the host initializes the SDK again
        connect();
        agent.getBookmarks((OnBookmarksRetrieved) list -> results.add("second"));
        ShadowLooper.idleMainLooper();
        // Exactly two entries: initializing again must neither replay the first request's callback
        // nor route the second answer to it.
        assertEquals(Arrays.asList("first", "second"), results);
    }

    @Test
    public void revisionsAreDeniedOrAccepted() throws Exception {
        DocumentsCompatAgent agent = openContract();
        agent.enterRevisionMode();
        ShadowLooper.idleMainLooper();
        // Revision mode is confirmed on the document before any tracked change is made.
        assertTrue(office.getActiveDocument().isReviseMode());
        agent.setBookmarkContent("signer", "Han Meimei", null);
        ShadowLooper.idleMainLooper();
        // Denying drops the tracked "Han Meimei" edit, so signer returns to its original "nobody".
        agent.denyAllRevision();
        ShadowLooper.idleMainLooper();
        assertEquals("nobody", office.getActiveDocument().getBookmarkText("signer"));
        agent.setBookmarkContent("signer", "Li Lei", null);
        ShadowLooper.idleMainLooper();
        // Accept and exit are queued together and drained by one idle, so they run in call order
        // and the edit is accepted before revision mode ends.
        agent.acceptAllRevisions();
        agent.exitRevisionMode();
        ShadowLooper.idleMainLooper();
        assertEquals("Li Lei", office.getActiveDocument().getBookmarkText("signer"));
        assertFalse(office.getActiveDocument().isReviseMode());
    }

    @Test
    public void protectThenUnprotect() throws Exception {
        DocumentsCompatAgent agent = openContract();
        // One callback serves both calls, and each entry is the protection state followed by the
        // message, so the expected list shows true and then false.
        OnProtectionModeChanged callback = (on, message) -> results.add(on + " " + message);
        agent.protectDocument("secret", DocumentProtectionType.READONLY, callback);
        ShadowLooper.idleMainLooper();
        agent.unprotectDocument("secret", callback);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("true 设置文档保护成功！", "false 文档解保护成功！"), results);
    }

    @Test
    public void insertPictureAtTheBookmarkNamed() throws Exception {
        DocumentsCompatAgent agent = openContract();
        File picture = new File(app.getFilesDir(), "seal.png");
        // An empty file is enough here, because the assertion checks only the bookmark and the
        // path recorded, not the picture's content.
        new FileOutputStream(picture).close();
        agent.insertPicture("signer", picture.getPath());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("signer:" + picture.getPath()), office.getActiveDocument().getPictures());
    }

    @Test
    public void preparedMenuListsHideAndDisableTheOfficeAppsViews() throws Exception {
        DocumentsCompatAgent agent = connect();
        final WPSWordParameters parameters = new WPSWordParameters();
        WPSMenuBarViewHiddenList hidden = new WPSMenuBarViewHiddenList();
        // Save is hidden while copy is only disabled, so the test can show that the two lists act
        // separately.
        hidden.VT_FILE_SAVE = true;
        WPSMenuBarViewDisabledList disabled = new WPSMenuBarViewDisabledList();
        disabled.VT_EDIT_COPY = true;
        parameters.setMenuBarViewHiddenList(hidden);
        parameters.setMenuBarViewDisabledList(disabled);
        // withParameters hands the menu lists to this open, and the supplier returns the one
        // parameters object built above.
        agent.withParameters(() -> parameters)
                .openLocalWordDocument("contract", contract().getPath(), Params.OfficeVersion.LATEST);
        await(() -> events.contains("opened WORD_X"));
        // Binding the client service yields a binder that is cast to OfficeServiceClient. Its
        // event listener answers per document id, here "contract".
        IBinder client = Robolectric.buildService(RHalWPSClient.class).create().get().onBind(null);
        cn.wps.moffice.client.OfficeEventListener listener = ((OfficeServiceClient) client).getOfficeEventListener();
        assertTrue(listener.isViewInVisible("contract", ViewType.VT_FILE_SAVE));
        // Copy stays visible but is forbidden, so the disabled list does not also hide a view.
        assertFalse(listener.isViewInVisible("contract", ViewType.VT_EDIT_COPY));
        assertTrue(listener.isViewForbidden("contract", ViewType.VT_EDIT_COPY));
    }

    @Test
    public void documentSavedInTheOfficeAppBeforeAnyPersonalEditionRequestIsLeftAlone() throws Exception {
        // There is no connect() here: this product is initialized with no listener, and no
        // document is opened through the agent.
        DocumentsCompatAgent.getInstance(app).initialize(Product.OFFICE_STARTUP, "YOUR_LICENSE_KEY");
        // the personal edition's file service, as its bind creates it
        Robolectric.buildService(WPSPersonalFileService.class).create();
        ShadowLooper.idleMainLooper();
        // the user opens and saves a document in the office app itself
        office.getDocuments().openDocument(contract().getPath(), "", null).save(false);
        // the SDK's save receiver takes the broadcast without throwing
        ShadowLooper.idleMainLooper();
    }

    /** Puts a file into the stand-in server's document store. */
    private static void store(File file) throws Exception {
        // Builds a multipart form whose part "fileUpload" carries the file under its own name and
        // posts it to /documents. The response is closed unread, so the call only blocks until the
        // server answers.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("fileUpload",
                file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "/documents").post(body).build())
                .execute().close();
    }

    @Test
    public void serverWordDocumentIsDownloadedThenOpened() throws Exception {
        File tender = new File(app.getFilesDir(), "tender.docx");
        // Renaming frees contract.docx and puts the bytes under tender.docx, the name that the
        // download URL uses.
        assertTrue(contract().renameTo(tender));
        store(tender);
        DocumentsCompatAgent agent = connect();
        // The id "report" names the local copy, which is why the opened path ends in /report.docx
        // rather than tender.docx.
        agent.openServerWordDocument("report", server.baseUrl() + "/documents/tender.docx", (String) null, null,
                Params.OfficeVersion.LATEST);
        await(() -> events.contains("opened WORD_X"));
        assertTrue(events.toString(), events.contains("downloaded"));
        // contract() writes the same bytes again, so its length is the full download size, and the
        // final progress event must read size/size.
        long size = contract().length();
        assertTrue(events.toString(), events.contains("progress " + size + "/" + size));
        assertTrue(office.getOpenFiles().get(0).endsWith("/report.docx"));
        // The bookmark text shows that the downloaded bytes arrived whole and were opened.
        assertEquals("Supply contract", office.getActiveDocument().getBookmarkText("title"));
    }

    @Test
    public void savedDocumentIsUploaded() throws Exception {
        DocumentsCompatAgent agent = connect();
        // With this upload URL, a save in the office app sends the file to /documents.
        agent.openLocalWordDocument("contract", contract().getPath(), server.baseUrl() + "/documents", null,
                Params.OfficeVersion.LATEST);
        await(() -> events.contains("opened WORD_X"));
        // The save happens in the office app, not through the agent, and the upload is then
        // awaited through the listener.
        office.getActiveDocument().save(false);
        await(() -> events.stream().anyMatch(e -> e.startsWith("uploaded ")));
        Response stored = new OkHttpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + "/documents/contract.docx").build()).execute();
        // The stored copy must match the local file's length. contract() rewrites the same bytes,
        // so its length equals the uploaded one.
        assertEquals(contract().length(), stored.body().bytes().length);
    }

    @Test
    public void licenceServerRefusesAndTheRefusalIsLogged() throws Exception {
        // Points the licence check at the local server for this test only, and the finally block
        // clears it so later tests in the same JVM are unaffected.
        System.setProperty("evtania.license.server", server.baseUrl());
        try {
            openContract();
            // The refusal is awaited in the log under the agent's tag, matching the exact message
            // text.
            await(() -> ShadowLog.getLogsForTag("NTKO Service Agent").stream()
                    .anyMatch(log -> "无效的序列号!".equals(log.msg)));
            // With a default of -1, a missing value fails the assertion, and the code stored under
            // PRODUCT_SERIAL must be 12.
            assertEquals(12, app.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE).getInt("code", -1));
        } finally {
            System.clearProperty("evtania.license.server");
        }
    }

    @Test
    public void cancelledDownloadReportsNothing() throws Exception {
        DocumentsCompatAgent agent = connect();
        // Port 0 picks any free port. The socket accepts the connection but never replies, which
        // leaves the download waiting.
        try (ServerSocket silent = new ServerSocket(0)) {
            agent.openServerWordDocument("report", "http://127.0.0.1:" + silent.getLocalPort() + "/report.docx",
                    (String) null, null, Params.OfficeVersion.LATEST);
            ShadowLooper.idleMainLooper();
            // accept blocks until the agent's download has connected, so the cancel hits a request
            // that is in flight.
            silent.accept();
            agent.cancelAllPendingDownload();
            ShadowLooper.idleMainLooper();
        }
        // After the socket closes, the sleep and the idle let any late callback from the download
        // thread post and run, so the assertion would see it.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(events.toString(), events.contains("download failed") || events.contains("downloaded"));
    }

    @Test
    public void downloadCancelledWhileItsBodyArrivesIsNotReportedDownloaded() throws Exception {
        DocumentsCompatAgent agent = connect();
        try (ServerSocket slow = new ServerSocket(0)) {
            agent.openServerWordDocument("report", "http://127.0.0.1:" + slow.getLocalPort() + "/report.docx",
                    (String) null, null, Params.OfficeVersion.LATEST);
            ShadowLooper.idleMainLooper();
            try (Socket socket = slow.accept()) {
                OutputStream out = socket.getOutputStream();
                // The headers promise 200 bytes but only 100 are sent, so the download stalls
                // halfway and reports 100/200.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 200\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[100]);
                out.flush();
                await(() -> events.contains("progress 100/200"));
                agent.cancelAllPendingDownload();
                ShadowLooper.idleMainLooper();
                // The remaining 100 bytes complete the body after the cancel, and the sleep gives
                // the download thread time to read them.
                out.write(new byte[100]);
                out.flush();
                Thread.sleep(200);
            }
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The whole body did arrive, yet a cancelled download must not report "downloaded".
        assertFalse(events.toString(), events.contains("downloaded"));
    }
}
