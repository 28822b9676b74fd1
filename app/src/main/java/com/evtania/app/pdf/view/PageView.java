/*
 * setPage looks up the page size, asks for a new layout and renders. onMeasure keeps the page's
 * aspect ratio at whatever width the parent gives, and a size change renders again. render draws
 * the whole page into a bitmap of the view's size on a background task, and keeps only the result
 * for the page still shown. onDraw stretches that bitmap over the view, then draws search boxes,
 * link boxes and ink strokes, scaling their page-point coordinates by scale().
 */
package com.evtania.app.pdf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.evtania.app.pdf.core.MuPDFCore;
import com.evtania.app.pdf.task.AsyncTask;
import com.evtania.app.pdf.utils.InkMode;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the document: its rendering, its search and link boxes, and the ink drawn on it. Sizes in page
 * points are turned into view pixels by the view's width.
 */
public class PageView extends View {
    /** Whether the current stroke draws or erases; set by the reader for all pages. */
    public static InkMode INK_MODE = InkMode.DEFAULT;

    protected final MuPDFCore core;
    protected int page = -1;
    /**
     * A 1 by 1 placeholder, so measuring before setPage gives a square and never divides by zero.
     */
    protected PointF pageSize = new PointF(1, 1);
    protected Bitmap pageBitmap;
    protected RectF[] searchBoxes;
    protected RectF[] linkBoxes;
    protected boolean highlightLinks;
    /** Strokes in page points. */
    protected final List<List<PointF>> strokes = new ArrayList<>();
    protected List<PointF> currentStroke;
    protected int inkColor = Color.BLACK;
    protected float inkWidth = 8.5f;
    private AsyncTask<Void, Void, Bitmap> drawing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageView(Context context, MuPDFCore core) {
        super(context);
        this.core = core;
        setBackgroundColor(Color.WHITE);
    }

    public void setPage(int page) {
        this.page = page;
        pageSize = core.getPageSize(page);
        requestLayout();
        render();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 612 by 792 point page at 1080 px wide is 1397 px high.
        setMeasuredDimension(width, (int) (width * pageSize.y / pageSize.x));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size, such as after zooming, needs a bitmap of that size.
        render();
    }

    /** View pixels per page point. */
    protected float scale() {
        // For example, 1080 px over 612 points is about 1.76. Before layout the width is 0 and the
        // answer is 1.
        return getWidth() > 0 ? getWidth() / pageSize.x : 1;
    }

    /** Renders the page at the view's size, off the main thread, unless it is drawn at that size already. */
    protected void render() {
        final int w = getWidth(), h = getHeight();
        if (page < 0 || w <= 0 || h <= 0) return;
        if (pageBitmap != null && pageBitmap.getWidth() == w && pageBitmap.getHeight() == h) return;
        // With cancel(false) a running draw may finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so its bitmap is never shown.
        if (drawing != null) drawing.cancel(false);
        // Captured so a result for a page that has since been replaced is dropped in
        // onPostExecute.
        final int drawnPage = page;
        drawing = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    core.drawPage(bitmap, drawnPage, w, h, 0, 0, w, h, new MuPDFCore.Cookie());
                    return bitmap;
                } catch (Exception e) {
                    // A failed draw yields null, which keeps the previous bitmap.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && drawnPage == page) {
                    pageBitmap = bitmap;
                    invalidate();
                }
            }
        };
        drawing.execute();
    }

    public void releaseResources() {
        if (drawing != null) drawing.cancel(false);
        // With the bitmap gone, the next render cannot skip and draws again.
        pageBitmap = null;
    }

    /** A point in the reader's coordinates (where this page is laid out) in page points. */
    protected PointF toPage(float x, float y) {
        float s = scale();
        // For example, with the page laid out at left 0 and top -200 and a scale of 2, the reader
        // point (100, 100) becomes (50, 150).
        return new PointF((x - getLeft()) / s, (y - getTop()) / s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap != null) {
            // Stretched to the view, so an older bitmap still shows while a new size renders.
            canvas.drawBitmap(pageBitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);
        }
        float s = scale();
        paint.setStyle(Paint.Style.FILL);
        if (searchBoxes != null) {
            paint.setColor(0x80FFD600);
            for (RectF box : searchBoxes) {
                canvas.drawRect(box.left * s, box.top * s, box.right * s, box.bottom * s, paint);
            }
        }
        if (highlightLinks && linkBoxes != null) {
            paint.setColor(0x402196F3);
            for (RectF box : linkBoxes) {
                canvas.drawRect(box.left * s, box.top * s, box.right * s, box.bottom * s, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(inkColor);
        // The width is in page points too, so 8.5 at scale 2 draws 17 px.
        paint.setStrokeWidth(inkWidth * s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (List<PointF> stroke : strokes) {
            // Starts at 1, so a stroke with a single point draws nothing.
            for (int i = 1; i < stroke.size(); i++) {
                PointF a = stroke.get(i - 1), b = stroke.get(i);
                canvas.drawLine(a.x * s, a.y * s, b.x * s, b.y * s, paint);
            }
        }
    }
}
