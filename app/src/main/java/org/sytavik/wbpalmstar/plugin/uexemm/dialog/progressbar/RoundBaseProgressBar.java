/*
 * Draws a circular progress indicator on a square view. A ring is sized from the view's width on
 * every draw, and a clockwise arc starting at 12 o'clock is laid over it. A percentage label sits
 * in the centre. setProgress clamps the value and asks for a redraw from any thread, so onDraw
 * always works from the current progress and maxValue. When hasSpecialEffects is set, onDraw
 * paints only the background ring.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.CoordinateVO;

/**
 * A round progress bar: a ring with the progress drawn as an arc from the top, and the percentage in the middle.
 */
public class RoundBaseProgressBar extends View {

    /** style: the arc is a stroke. */
    public static final int STROKE = 0;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is set in onDraw, so getCircleCenterVO gives a usable point only after the first draw.
     */
    protected float centre;
    protected int radius;
    protected int progressRadius;
    protected RectF progressOval;
    protected int roundColor = Color.LTGRAY;
    protected int roundProgressColor = Color.rgb(0x2e, 0x7d, 0xd2);
    protected int textColor = Color.DKGRAY;
    protected float textSize = 36f;
    protected float progressWidth = 12f;
    /**
     * Android counts angles clockwise from 3 o'clock, so -90 puts the arc's start at 12 o'clock.
     */
    protected float startAngle = -90f;
    protected int maxValue = 100;
    /**
     * setProgress keeps this within 0..maxValue.
     */
    protected int progress;
    protected boolean textIsDisplayable = true;
    protected boolean hasSpecialEffects = false;
    protected int style = STROKE;

    public RoundBaseProgressBar(Context context) {
        this(context, null);
    }

    public RoundBaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width is read, so the ring assumes a square view. A 200 px wide view gives a
        // centre of 100.
        centre = getWidth() / 2f;
        // The radius is pulled in by half the stroke so the stroke stays inside the view. With
        // width 200 and stroke 12, the radius is 94 and the stroke spans 88..100 from the centre.
        radius = (int) (centre - progressWidth / 2f);
        drawCircle(canvas, paint, new CoordinateVO(centre, centre), radius, roundColor, progressWidth, Paint.Style.STROKE);
        if (!hasSpecialEffects) {
            RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
            // The sweep is the share of a full turn. Progress 25 of 100 gives 90°, which ends at 3
            // o'clock.
            drawArc(canvas, paint, style, roundProgressColor, progressWidth, startAngle, 360f * progress / maxValue,
                    oval, progress);
            if (textIsDisplayable) {
                // The percentage is truncated to an int, so progress 1 of 3 shows "33%".
                drawProgressText(canvas, paint, centre, centre, (int) (100f * progress / maxValue), textSize, textColor);
            }
        }
    }

    /** The percentage, centred on (centreX, centreY). */
    protected void drawProgressText(Canvas canvas, Paint paint, float centreX, float centreY, int progress,
            float radiusGap, int textColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(radiusGap);
        String text = progress + "%";
        // The text is centred horizontally by its measured width. Lowering the baseline by a third
        // of the text size sets the digits roughly on the vertical centre.
        canvas.drawText(text, centreX - paint.measureText(text) / 2, centreY + radiusGap / 3, paint);
    }

    /** A circle; color -1 is white. */
    protected void drawCircle(Canvas canvas, Paint paint, CoordinateVO centreVO, float circleRadius, int color,
            float strokeWidth, Paint.Style paintStyle) {
        paint.setColor(color);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centreVO.x, centreVO.y, circleRadius, paint);
    }

    protected void drawArc(Canvas canvas, Paint paint, int arcStyle, int color, float width, float start, float sweep,
            RectF oval, int value) {
        // At value 0, nothing is drawn, so an empty bar shows only the grey ring.
        if (value == 0) {
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(arcStyle == STROKE ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        // useCenter is true only for non-stroke styles, which turns the arc into a filled wedge.
        canvas.drawArc(oval, start, sweep, arcStyle != STROKE, paint);
    }

    /** The centre of the arc's head after sweep degrees from the top, on the progress ring. */
    protected CoordinateVO getCircleCenterVO(double sweep) {
        // The start angle is added so that a sweep of 0 points to 12 o'clock. A sweep of 90 gives
        // angle 0 rad, which places the point at (centre + progressRadius, centre).
        double angle = Math.toRadians(sweep + startAngle);
        return new CoordinateVO((float) (centre + progressRadius * Math.cos(angle)),
                (float) (centre + progressRadius * Math.sin(angle)));
    }

    public synchronized int getMax() {
        return maxValue;
    }

    public synchronized void setProgress(int progress) {
        // The value is clamped to 0..maxValue: 150 becomes 100 and -5 becomes 0. postInvalidate
        // allows calls from a download thread.
        this.progress = Math.max(0, Math.min(progress, maxValue));
        postInvalidate();
    }

    public void setHasSpecialEffects(boolean hasSpecialEffects) {
        this.hasSpecialEffects = hasSpecialEffects;
    }
}
