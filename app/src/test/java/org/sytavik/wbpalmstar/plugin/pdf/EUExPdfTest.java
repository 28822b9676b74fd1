/*
 * Tests the uexPdf plug-in end to end under Robolectric with native graphics. Each test starts the
 * engine window and builds a small PDF with PDFBox in the app's files directory. It then calls
 * openPDF as page script would and builds the viewer activity that the SDK asked to start. Taps go
 * straight to the reader view's onSingleTapUp, and the page indicator's text serves as the visible
 * page number. In setUp the order matters: the document services are wired before the window
 * starts, and the plug-in is created before any test calls it.
 */
package org.sytavik.wbpalmstar.plugin.pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtania.app.pdf.PDFNavigationActivity;
import com.evtania.app.pdf.PDFViewerActivity;
import com.evtania.app.pdf.R;
import com.evtania.app.pdf.view.impl.MuPDFReaderView;
import com.evtania.app.support.DocumentServices;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EUExPdfTest {
    /**
     * The engine window for the current test, replaced by setUp before each test.
     */
    private LoadingActivity window;

    @Before
    public void setUp() throws Exception {
        // This runs first, before the window and the plug-in exist, so the plug-in can bind the
        // services when it is created.
        DocumentServices.wire(RuntimeEnvironment.getApplication());
        window = PluginExample.start();
        // the engine creates the plug-in (its onActivityCreate binds the document services) before page script runs
        window.getPlugin("uexPdf");
        // A short looper run lets the work posted while the plug-in was created finish before any
        // test calls it.
        PluginExample.runLooper(100);
    }

    /** Three A6 pages; the first red, with a link in its middle to the third; an outline of two entries. */
    private static File makePdf() throws Exception {
        // The file name is the same every time, so each test writes the file afresh before opening
        // it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) document.addPage(new PDPage(PDRectangle.A6));
            try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(0))) {
                // Red fill over the whole first page lets the drawing test sample one pixel and
                // expect pure red.
                content.setNonStrokingColor(1f, 0f, 0f);
                content.addRect(0, 0, PDRectangle.A6.getWidth(), PDRectangle.A6.getHeight());
                content.fill();
            }
            PDPageFitDestination toLast = new PDPageFitDestination();
            toLast.setPage(document.getPage(2));
            PDAnnotationLink link = new PDAnnotationLink();
            // PDRectangle takes x, y, width and height from the bottom left, so the link spans x
            // 30 to 270 and y 100 to 320. An A6 page is about 298 by 420 points, so its centre at
            // about (149, 210) lies inside the link, and that is where the link test taps.
            link.setRectangle(new PDRectangle(30, 100, 240, 220));
            link.setDestination(toLast);
            document.getPage(0).getAnnotations().add(link);
            PDDocumentOutline outline = new PDDocumentOutline();
            String[] titles = {"Introduction", "Appendix"};
            // Page indexes start at zero, so Introduction points to the first page and Appendix to
            // the third.
            int[] pages = {0, 2};
            for (int i = 0; i < 2; i++) {
                PDPageFitDestination destination = new PDPageFitDestination();
                destination.setPage(document.getPage(pages[i]));
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(titles[i]);
                item.setDestination(destination);
                outline.addLast(item);
            }
            document.getDocumentCatalog().setDocumentOutline(outline);
            document.save(file);
        }
        return file;
    }

    /** Page script's uexPdf.openPDF; answers the viewer the SDK starts. */
    private Activity openPdf(String path) throws Exception {
        // openPDF takes a single JSON string argument that holds the path and the title.
        String params = new JSONObject().put("pdfPath", path).put("pdfTitle", "guide").toString();
        // The 200 ms looper run gives the plug-in time to ask for the viewer to be started.
        PluginExample.call(window, "uexPdf", "openPDF", 200, params);
        Intent started;
        do {
            // the SDK's storage permission request comes first
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started.getComponent() == null);
        // The loop above skips intents that name no component, so the first intent with a
        // component must be the viewer.
        assertEquals(PDFViewerActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started activity but does not launch it, so the test builds the
        // viewer itself from the recorded intent.
        Activity viewer = Robolectric.buildActivity(PDFViewerActivity.class, started).setup().get();
        // The viewer's setup posts work of its own, which this looper run lets finish.
        PluginExample.runLooper(300);
        return viewer;
    }

    private static String pageIndicator(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString();
    }

    private static void tap(MuPDFReaderView reader, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The handler gets a single ACTION_UP event at one instant, with no gesture detector in
        // between.
        reader.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void openPDFShowsThePageCountAndTheDrawnFirstPage() throws Exception {
        Activity viewer = openPdf(makePdf().getPath());
        assertEquals("1 / 3", pageIndicator(viewer));
        // The displayed view is the one for the current page, and its size sets the size of the
        // bitmap that is drawn into.
        View page = ((MuPDFReaderView) viewer.findViewById(R.id.reader_view)).getDisplayedView();
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // the page is drawn by a background task: wait for it, as a person would
        for (long end = System.currentTimeMillis() + 15000; ; PluginExample.runLooper(100)) {
            page.draw(new Canvas(shot));
            // The sample point is the horizontal middle, 95 percent of the way down. For a 300 by
            // 1000 view that is (150, 950), well below the link box. After 15 seconds the loop
            // stops, and the assertion below reports the colour.
            if (shot.getPixel(page.getWidth() / 2, page.getHeight() * 19 / 20) == Color.RED || System.currentTimeMillis() > end) break;
        }
        assertEquals(Color.RED, shot.getPixel(page.getWidth() / 2, page.getHeight() * 19 / 20));
    }

    /** Taps at one edge until the page number shows the page wanted (a tall page scrolls first). */
    private static void tapTo(Activity viewer, boolean forwards, String wanted) throws Exception {
        MuPDFReaderView reader = viewer.findViewById(R.id.reader_view);
        // At most six taps. The loop stops as soon as the indicator shows the wanted text, so the
        // taps that only scroll a tall page count toward the limit.
        for (int i = 0; i < 6 && !wanted.equals(pageIndicator(viewer)); i++) {
            // An x of width minus 1, or of 1, keeps the tap just inside the right or left edge of
            // the view, and y is the vertical middle.
            tap(reader, forwards ? reader.getWidth() - 1 : 1, reader.getHeight() / 2f);
            PluginExample.runLooper(50);
        }
        assertEquals(wanted, pageIndicator(viewer));
    }

    @Test
    public void tapsAtTheEdgesPageForwardAndBack() throws Exception {
        Activity viewer = openPdf(makePdf().getPath());
        // Moving forward twice from page 1 and then back once covers both edges and the last page.
        tapTo(viewer, true, "2 / 3");
        tapTo(viewer, true, "3 / 3");
        tapTo(viewer, false, "2 / 3");
    }

    @Test
    public void tapOnALinkGoesToItsPage() throws Exception {
        Activity viewer = openPdf(makePdf().getPath());
        MuPDFReaderView reader = viewer.findViewById(R.id.reader_view);
        View page = reader.getDisplayedView();
        // The page's left and top plus half its size give its centre in the reader's coordinates.
        // That point lies inside the link, so the tap follows the link instead of turning the
        // page.
        tap(reader, page.getLeft() + page.getWidth() / 2f, page.getTop() + page.getHeight() / 2f);
        // No looper runs between the tap and this check, so the jump must show at once.
        assertEquals("3 / 3", pageIndicator(viewer));
    }

    @Test
    public void tapOnAWebLinkWithNoBrowserInstalledKeepsTheViewer() throws Exception {
        // A one-page PDF whose link carries a URI action instead of a page destination.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "links.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A6));
            PDActionURI web = new PDActionURI();
            web.setURI("https://example.com/guide");
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(30, 100, 240, 220));
            link.setAction(web);
            document.getPage(0).getAnnotations().add(link);
            document.save(file);
        }
        Activity viewer = openPdf(file.getPath());
        // this device has no browser: an activity start that nothing handles fails, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MuPDFReaderView reader = viewer.findViewById(R.id.reader_view);
        View page = reader.getDisplayedView();
        tap(reader, page.getLeft() + page.getWidth() / 2f, page.getTop() + page.getHeight() / 2f);
        // A failed browser start must leave the viewer open and on its only page.
        assertFalse(viewer.isFinishing());
        assertEquals("1 / 1", pageIndicator(viewer));
    }

    @Test
    public void navigationListsThumbnailsAndOutline() throws Exception {
        Activity viewer = openPdf(makePdf().getPath());
        // The navigation button records a start of the navigation activity, which the test builds
        // from the recorded intent just as it did for the viewer.
        viewer.findViewById(R.id.navigation).performClick();
        Intent started = shadowOf(viewer).getNextStartedActivity();
        PDFNavigationActivity navigation = Robolectric.buildActivity(PDFNavigationActivity.class, started).setup().get();
        PluginExample.runLooper(300);
        // -1 remains if no fragment's root view is a RecyclerView.
        int thumbnails = -1;
        ListView outline = null;
        // The thumbnail fragment's root is itself a RecyclerView, while the outline fragment holds
        // a ListView with the id outline_list, and that is how the two are told apart.
        for (Fragment fragment : navigation.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() instanceof RecyclerView) {
                thumbnails = ((RecyclerView) fragment.getView()).getAdapter().getItemCount();
            } else if (fragment.getView() != null && fragment.getView().findViewById(R.id.outline_list) != null) {
                outline = fragment.getView().findViewById(R.id.outline_list);
            }
        }
        assertEquals(3, thumbnails);
        assertEquals(2, outline.getAdapter().getCount());
        // The entries keep the order in which they were added, so index 1 is the second title.
        assertEquals("Appendix", outline.getAdapter().getItem(1));
    }

    @Test
    public void emptyOrMissingPathEndsTheViewerWithInvalidFilePath() throws Exception {
        // Both an empty path and a path to a file that does not exist must end the viewer in the
        // same way. Each pass opens a new viewer through the plug-in.
        for (String path : new String[]{"", "/no/such/guide.pdf"}) {
            Activity viewer = openPdf(path);
            assertTrue(viewer.isFinishing());
            assertEquals(PDFNavigationActivity.INVALID_FILE_PATH, shadowOf(viewer).getResultCode());
        }
        // The rejection is also written to the log under the viewer's tag, with this exact
        // message.
        assertTrue(ShadowLog.getLogsForTag("示例文档组件").stream().anyMatch(log -> "invalid file path!".equals(log.msg)));
    }
}
