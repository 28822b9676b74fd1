package org.sytavik.wbpalmstar.engine.IT.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class TDevice {

    public static float dipToPx(Resources resources, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }
}
