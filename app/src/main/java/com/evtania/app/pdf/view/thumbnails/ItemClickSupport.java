/*
 * Gives RecyclerView items click and long-click callbacks that report the adapter position. One
 * shared pair of listeners is set on each child view as it attaches to the window. Those listeners
 * read the current listener fields at click time, so callbacks can be set or replaced after addTo.
 */
package com.evtania.app.pdf.view.thumbnails;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Click and long-click listeners for the items of a RecyclerView.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getChildAdapterPosition gives RecyclerView.NO_POSITION when the view has no
                // adapter position, so receivers may see -1.
                onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
            }
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // With no long-click listener this returns false, leaving the long press unhandled.
            return onItemLongClickListener != null
                    && onItemLongClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Setting the listeners on attach, not on creation, covers newly created and recycled item
        // views alike.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Each call makes a new instance that registers its own attach listener on the RecyclerView.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
