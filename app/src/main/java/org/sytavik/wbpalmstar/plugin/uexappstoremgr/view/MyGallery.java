/*
 * Subclasses Gallery without changes: both constructors pass straight to the platform Gallery, so
 * it behaves exactly like one.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The strip of an app's screenshots.
 */
public class MyGallery extends Gallery {

    public MyGallery(Context context) {
        super(context);
    }

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
