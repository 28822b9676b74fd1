/*
 * Circular progress view drawn on a canvas: each onDraw fills the inner disc, draws a percentage
 * text for style 0, and, when special effects are on, draws the progress arc and a round dot at
 * each end of it. Geometry is taken from the base class's centre and progressWidth on the first
 * draw and cached in progressOval. setProgress stores the value through the base class and posts
 * an invalidate, so a new frame follows each update.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.CoordinateVO;

public class CircleProgressBar extends RoundBaseProgressBar {

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawProgressText(Canvas canvas, Paint paint, float centreX, float centreY, int progress, float radiusGap, int textColor) {
        super.drawProgressText(canvas, paint, centreX, centreY, progress, radiusGap, textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radii and oval are computed once and reused; later changes to centre or progressWidth
        // are not picked up. Example: centre 100, progressWidth 10 gives radius 95, progressRadius
        // 80 and an oval from 20 to 180 on both axes.
        if (null == progressOval) {
            this.radius = (int) (centre - progressWidth / 2f);
            this.progressRadius = (int) (centre * 0.85 - progressWidth / 2f);
            this.progressOval = new RectF(centre - progressRadius, centre - progressRadius, centre + progressRadius, centre + progressRadius);
        }
        //1. 填充内圆的底色
        this.drawCircle(canvas, paint, new CoordinateVO(centre, centre), centre, -1, centre, Paint.Style.FILL);

        //2. 绘制进度条文字(只有style==0的时候才绘制，否则都是一片空白)
        if (textIsDisplayable && style == 0) {
            // Example: progress 30 with maxValue 120 gives 0.25 times 100, which is 25, printed as
            // a whole percent; the text is placed at x centre and y radius.
            int percent = (int) (((float) progress / (float) maxValue) * 100);
            drawProgressText(canvas, paint, centre, radius, percent, textSize, textColor);
        }
        //3. 绘制进度条
        final int PERENTAGE = 360;
        // Maps progress to a sweep angle out of 360; progress 50 with maxValue 100 gives 180
        // degrees, half a circle.
        double percent = (progress * PERENTAGE) / maxValue;
        if (hasSpecialEffects) {
            drawArc(canvas, paint, style, this.roundProgressColor, progressWidth, startAngle, (float) percent, progressOval, progress);
        }
        //4. 绘制小圆点
        if (hasSpecialEffects) {
            float littleCirclePointRadius = progressWidth / 2f;
            CoordinateVO tailCircleCenterVO = new CoordinateVO(centre, (centre - progressRadius));
            CoordinateVO headCircleCenterVO = getCircleCenterVO(percent);//得到转动中的那部分的圆心
            // The order of the two dots decides which one ends up on top where they overlap near
            // the start: above 20 the head dot is drawn last, and at 20 or below the tail dot is.
            // At progress 0 the head dot uses the same -1 colour as the tail.
            if (progress > 20) {
                this.drawCircle(canvas, paint, tailCircleCenterVO, littleCirclePointRadius, -1, 0, Paint.Style.FILL);
                this.drawCircle(canvas, paint, headCircleCenterVO, littleCirclePointRadius, this.roundProgressColor, 0, Paint.Style.FILL);
            } else {
                int fillColor = (progress == 0) ? -1 : this.roundProgressColor;
                this.drawCircle(canvas, paint, headCircleCenterVO, littleCirclePointRadius, fillColor, 0, Paint.Style.FILL);
                this.drawCircle(canvas, paint, tailCircleCenterVO, littleCirclePointRadius, -1, 0, Paint.Style.FILL);
            }
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // postInvalidate can be called from a non-UI thread, so a download thread can report
        // progress straight to this view.
        postInvalidate();
    }

}
