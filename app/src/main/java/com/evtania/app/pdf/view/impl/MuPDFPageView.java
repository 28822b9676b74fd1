/*
 * A page view that overlays the page's links, a text selection box and freehand ink. setPage loads
 * the links before handing over to the base view. startDraw, continueDraw and finishDraw either
 * grow strokes in page coordinates or, in CLEAR mode, erase strokes near the touch. saveDraw,
 * purgeDrawings and hasUnsavedDrawings share savedStrokes to tell saved ink from new ink.
 */
package com.evtania.app.pdf.view.impl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evtania.app.pdf.PDFConstants;
import com.evtania.app.pdf.core.Hit;
import com.evtania.app.pdf.core.LinkInfo;
import com.evtania.app.pdf.core.MuPDFCore;
import com.evtania.app.pdf.utils.InkMode;
import com.evtania.app.pdf.view.MuPDFView;
import com.evtania.app.pdf.view.PageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A page of the reader: links from the core, a selection box, and ink strokes drawn with the signature colour and
 * width of PDFConstants (erased when the ink mode is CLEAR).
 */
public class MuPDFPageView extends PageView implements MuPDFView {
    /** How near (in page points) an erasing touch must come to a stroke's point. */
    private static final float ERASE_RADIUS = 12f;

    private LinkInfo[] links = new LinkInfo[0];
    private Runnable changeReporter;
    private RectF selectBox;
    /**
     * Number of strokes at the last saveDraw; -1 once a saved stroke is erased, which keeps
     * hasUnsavedDrawings true until the next save.
     */
    private int savedStrokes;

    public MuPDFPageView(Context context, MuPDFCore core) {
        super(context, core);
    }

    @Override
    public void setPage(int page) {
        // A page whose links cannot be read gets none, instead of the whole page change failing.
        try {
            links = core.getPageLinks(page);
        } catch (Exception e) {
            links = new LinkInfo[0];
        }
        // linkBoxes mirrors links index for index and is filled before super.setPage moves the
        // base view.
        linkBoxes = new RectF[links.length];
        for (int i = 0; i < links.length; i++) linkBoxes[i] = links[i].rect;
        super.setPage(page);
    }

    @Override
    public void setSearchBoxes(RectF[] searchBoxes) {
        this.searchBoxes = searchBoxes;
        invalidate();
    }

    @Override
    public void setLinkHighlighting(boolean highlight) {
        highlightLinks = highlight;
        invalidate();
    }

    @Override
    public void setChangeReporter(Runnable reporter) {
        changeReporter = reporter;
    }

    @Override
    public void update() {
        invalidate();
    }

    @Override
    public void setScale(float scale) {
        // the reader measures the page at its zoomed width; the page is drawn again when it settles
    }

    @Override
    public void selectText(float x0, float y0, float x1, float y1) {
        // Both corners go to page coordinates and min and max order them, so any drag direction
        // gives the same box: (100, 50) to (20, 80) becomes left 20, top 50, right 100, bottom 80.
        PointF a = toPage(x0, y0), b = toPage(x1, y1);
        selectBox = new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
        invalidate();
    }

    @Override
    public void updateHq(boolean update) {
        render();
    }

    @Override
    public void removeHq() {
    }

    @Override
    public Hit passClickEvent(float x, float y) {
        return Hit.Nothing;
    }

    @Override
    public LinkInfo hitLink(float x, float y) {
        PointF p = toPage(x, y);
        // The first link in array order whose rectangle holds the page point wins; null when none
        // does.
        for (LinkInfo link : links) {
            if (link.rect.contains(p.x, p.y)) return link;
        }
        return null;
    }

    @Override
    public void startDraw(float x, float y) {
        PDFConstants settings = PDFConstants.getInstance();
        inkColor = settings.getSignatureColor();
        inkWidth = settings.getSignatureDrawingWidth();
        // The view point goes to purgeDrawings unchanged, since touches() converts it to page
        // coordinates itself.
        if (INK_MODE == InkMode.CLEAR) {
            List<PointF> touched = new ArrayList<>();
            touched.add(new PointF(x, y));
            purgeDrawings(touched);
            return;
        }
        currentStroke = new ArrayList<>();
        currentStroke.add(toPage(x, y));
        strokes.add(currentStroke);
        invalidate();
    }

    @Override
    public void continueDraw(float x, float y) {
        // Each move in CLEAR mode erases again; a move with no open stroke, as after saveDraw,
        // begins a new stroke.
        if (INK_MODE == InkMode.CLEAR || currentStroke == null) {
            startDraw(x, y);
            return;
        }
        currentStroke.add(toPage(x, y));
        invalidate();
    }

    @Override
    public void finishDraw(float x, float y) {
        if (currentStroke != null && INK_MODE != InkMode.CLEAR) currentStroke.add(toPage(x, y));
        currentStroke = null;
        invalidate();
        // Runs in CLEAR mode too, so erasing also reports a change.
        if (changeReporter != null) changeReporter.run();
    }

    @Override
    public void saveDraw() {
        currentStroke = null;
        savedStrokes = strokes.size();
    }

    @Override
    public void purgeDrawings(List<PointF> points) {
        int index = 0;
        boolean savedErased = false;
        for (Iterator<List<PointF>> it = strokes.iterator(); it.hasNext(); index++) {
            List<PointF> stroke = it.next();
            if (touches(stroke, points)) {
                it.remove();
                if (index < savedStrokes) savedErased = true;
            }
        }
        // Example: 3 strokes saved and 5 present. Erasing stroke index 4 keeps min(3, 4) = 3, and
        // 4 > 3 still shows unsaved ink; erasing index 1 sets -1, so even an empty list reports 0
        // > -1.
        savedStrokes = savedErased ? -1 : Math.min(savedStrokes, strokes.size());
        invalidate();
    }

    private boolean touches(List<PointF> stroke, List<PointF> points) {
        for (PointF viewPoint : points) {
            PointF p = toPage(viewPoint.x, viewPoint.y);
            for (PointF q : stroke) {
                // Any point of the stroke within ERASE_RADIUS, by straight-line distance, of any
                // touch point marks the whole stroke for removal.
                if (Math.hypot(p.x - q.x, p.y - q.y) <= ERASE_RADIUS) return true;
            }
        }
        return false;
    }

    public boolean hasUnsavedDrawings() {
        return strokes.size() > savedStrokes;
    }

    public void deselectAnnotation() {
        selectBox = null;
        invalidate();
    }

    /** Draws the page again with the ink on it. */
    public void rebuildSimDrawingCache() {
        invalidate();
    }
}
