/*
 * Holds one optional, app-wide generator that draws a portrait Bitmap from an id and a name; the
 * getter returns null until a generator is set.
 */
package cn.rongcloud.rce.lib;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public class RceLibMisc {
    private static CustomPortraitGenerator mPortraitGenerator;

    public static CustomPortraitGenerator getCustomPortraitGenerator() {
        return mPortraitGenerator;
    }

    public static void setCustomPortraitGenerator(CustomPortraitGenerator generator) {
        mPortraitGenerator = generator;
    }

    public interface CustomPortraitGenerator {
        @NonNull
        Bitmap getPortrait(String id, String name);
    }
}
