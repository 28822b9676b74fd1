package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Upgrade progress style 3: the round bar without the arc's dots.
 */
public class CircleGradualProgressBar extends RoundBaseProgressBar {

    public CircleGradualProgressBar(Context context) {
        this(context, null);
    }

    public CircleGradualProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
