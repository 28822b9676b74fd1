package org.sytavik.wbpalmstar.engine.IT.widget.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same space around each cell of a grid.
 */
public class SpaceGridItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceGridItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
