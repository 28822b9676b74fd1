package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;

public class ViewUtils {

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static LinearLayout.LayoutParams getLinearLayoutParams(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = gravity;
        return params;
    }

    /** The width of one tile when the frame's width holds columns of them. */
    public static int getTileItemWidth(float frameWidth, int columns, float scale) {
        return (int) (frameWidth * scale / columns);
    }

    /** The height of one tile when the frame's height, less the reserved part, holds rows of them. */
    public static int getTileItemHight(float frameHeight, int reserved, int rows, float scale) {
        return (int) ((frameHeight * scale - reserved) / rows);
    }

    /**
     * In delete mode, a real tile (not the "add" entry, which has no app) shows its delete button.
     */
    public static boolean isShowTileDelBtn(boolean isDeleteMode, AppTileBean tile) {
        return isDeleteMode && tile != null && !TextUtils.isEmpty(tile.getAppId());
    }
}
