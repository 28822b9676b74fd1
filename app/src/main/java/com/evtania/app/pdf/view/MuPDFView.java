/*
 * Only declares methods. An implementation shows search boxes and link highlights, redraws and
 * frees itself, and handles zoom with a high-quality re-render. It answers what a tap or link
 * hits, selects text between two points, and takes ink strokes that begin, continue, finish, save
 * or are purged.
 */
package com.evtania.app.pdf.view;

import android.graphics.PointF;
import android.graphics.RectF;

import com.evtania.app.pdf.core.Hit;
import com.evtania.app.pdf.core.LinkInfo;

import java.util.List;

/**
 * A page as the reader drives it: search hits, links, zoom, text selection and ink.
 */
public interface MuPDFView {
    void setSearchBoxes(RectF[] searchBoxes);

    void setLinkHighlighting(boolean highlight);

    void setChangeReporter(Runnable reporter);

    void update();

    void releaseResources();

    void setScale(float scale);

    void selectText(float x0, float y0, float x1, float y1);

    void updateHq(boolean update);

    void removeHq();

    Hit passClickEvent(float x, float y);

    LinkInfo hitLink(float x, float y);

    void startDraw(float x, float y);

    void continueDraw(float x, float y);

    void finishDraw(float x, float y);

    void saveDraw();

    void purgeDrawings(List<PointF> points);
}
