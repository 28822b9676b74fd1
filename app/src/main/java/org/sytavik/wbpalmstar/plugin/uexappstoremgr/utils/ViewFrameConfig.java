/*
 * Holds a store view's frame and scale and carries it between components as a Parcelable. The
 * private constructor reads the fields in the same order that writeToParcel writes them.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a store view stands over the page: position and size, the page's scale, and whether a
 * frame has been given at all.
 */
public class ViewFrameConfig implements Parcelable {
    public float x;
    public float y;
    public float width;
    public float height;
    public float scale;
    /**
     * Stays false unless a caller sets it; the no-argument constructor also leaves every number at
     * zero.
     */
    public boolean isInit = false;

    public ViewFrameConfig() {
    }

    /**
     * Must read in exactly the order the fields were written, or values land in the wrong fields.
     * The boolean travels as an int, with 1 for true.
     */
    private ViewFrameConfig(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        scale = in.readFloat();
        isInit = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(scale);
        dest.writeInt(isInit ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ViewFrameConfig> CREATOR = new Creator<ViewFrameConfig>() {
        @Override
        public ViewFrameConfig createFromParcel(Parcel in) {
            return new ViewFrameConfig(in);
        }

        @Override
        public ViewFrameConfig[] newArray(int size) {
            return new ViewFrameConfig[size];
        }
    };

    @Override
    public String toString() {
        return "ViewFrameConfig[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", scale="
                + scale + ", isInit=" + isInit + "]";
    }
}
