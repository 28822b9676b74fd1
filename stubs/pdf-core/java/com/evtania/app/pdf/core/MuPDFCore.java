// Stand-in for the PDF viewer's native rendering core: page count, page size, links, outline and drawing a page
// (or a patch of it) into a Bitmap, handed on to Apache PDFBox.
package com.evtania.app.pdf.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {

    /** Lets a running drawPage be given up. */
    public static class Cookie {
        private volatile boolean aborted;

        public void abort() {
            aborted = true;
        }
    }

    /** One entry of the document outline: its title, depth and target page (-1: none). */
    public static class OutlineItem {
        public final int level;
        public final String title;
        public final int page;

        public OutlineItem(int level, String title, int page) {
            this.level = level;
            this.title = title;
            this.page = page;
        }
    }

    private final PDDocument document;
    private final PDFRenderer renderer;

    public MuPDFCore(Context context, String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        document = Loader.loadPDF(file);
        renderer = new PDFRenderer(document);
    }

    public synchronized int countPages() {
        return document.getNumberOfPages();
    }

    /** The page's size in points. */
    public synchronized PointF getPageSize(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the bitmap's top left.
     */
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) throws IOException {
        if (cookie != null && cookie.aborted) return;
        PointF size = getPageSize(page);
        float scale = Math.min(pageW / size.x, pageH / size.y);
        // The stub renders the whole page and then copies the patch out, checking the cookie only
        // before and after, whereas MuPDF draws just the patch and can stop partway once the
        // cookie is aborted.
        BufferedImage image = renderer.renderImage(page, scale);
        int w = Math.min(Math.min(patchW, bitmap.getWidth()), image.getWidth() - patchX);
        int h = Math.min(Math.min(patchH, bitmap.getHeight()), image.getHeight() - patchY);
        if (w <= 0 || h <= 0 || (cookie != null && cookie.aborted)) return;
        int[] pixels = image.getRGB(patchX, patchY, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** The page's links, in page points from the top left. */
    public synchronized LinkInfo[] getPageLinks(int page) throws IOException {
        PDPage pdPage = document.getPage(page);
        float height = pdPage.getCropBox().getHeight();
        List<LinkInfo> links = new ArrayList<>();
        for (PDAnnotation annotation : pdPage.getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink)) continue;
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            PDRectangle r = link.getRectangle();
            float l = r.getLowerLeftX(), t = height - r.getUpperRightY(), rt = r.getUpperRightX(), b = height - r.getLowerLeftY();
            PDAction action = link.getAction();
            PDDestination destination = link.getDestination();
            if (action instanceof PDActionURI) {
                links.add(new LinkInfoExternal(l, t, rt, b, ((PDActionURI) action).getURI()));
                continue;
            }
            if (action instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) action).getDestination();
            }
            if (destination instanceof PDPageDestination) {
                links.add(new LinkInfoInternal(l, t, rt, b, ((PDPageDestination) destination).retrievePageNumber()));
            }
        }
        return links.toArray(new LinkInfo[0]);
    }

    /** The outline, depth first; empty when the document has none. */
    public synchronized OutlineItem[] getOutline() throws IOException {
        List<OutlineItem> items = new ArrayList<>();
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) addOutline(outline, 0, items);
        return items.toArray(new OutlineItem[0]);
    }

    private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDDestination destination = item.getDestination();
            if (destination == null && item.getAction() instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) item.getAction()).getDestination();
            }
            int page = destination instanceof PDPageDestination
                    ? ((PDPageDestination) destination).retrievePageNumber() : -1;
            items.add(new OutlineItem(level, item.getTitle(), page));
            addOutline(item, level + 1, items);
        }
    }

    public synchronized void onDestroy() {
        try {
            document.close();
        } catch (IOException ignored) {
            // closing a read-only document
        }
    }
}
