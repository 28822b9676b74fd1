/*
 * Draws a translucent full ring and, over it, an arc for the progress that starts at the top and
 * runs clockwise. Each setter triggers a redraw at once.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download's progress drawn as a ring over the app icon: the done part as an arc, grey while
 * paused.
 */
public class Arcs extends View {

    private int progress;
    private boolean pause;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public Arcs(Context context) {
        super(context);
    }

    public Arcs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamped to 0-100, so 150 draws a full ring and -5 draws none.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public boolean getPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is at least 4 px, or else a twelfth of the width, so 96 px wide gives 8. The
        // bounds are inset by the stroke so the ring's edge stays inside the view.
        float stroke = Math.max(4, getWidth() / 12f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0x66000000);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(pause ? Color.LTGRAY : 0xFF2E7D32);
        // -90 degrees is the top, and each percent is 3.6 degrees, so 50 sweeps 180.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
    }
}
