/*
 * Binds page thumbnails to grid items: each item shows its one-based page number at once and
 * receives its bitmap later through the page drawer's callback. The item's tag holds the page it
 * is bound to, which both guards against late bitmaps and lets click handlers find the page.
 */
package com.evtania.app.pdf.view.thumbnails;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtania.app.pdf.R;
import com.evtania.app.pdf.core.MuPDFPageDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * A thumbnail and the page number of each listed page; each item's tag is its page index.
 */
public class ThumbnailsRecyclerViewAdapter extends RecyclerView.Adapter<ThumbnailsRecyclerViewAdapter.ViewHolder> {
    private final MuPDFPageDrawer pageDrawer;
    private List<Integer> pages;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView pageNumber;

        ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            pageNumber = (TextView) view.findViewById(R.id.page_number);
        }
    }

    public ThumbnailsRecyclerViewAdapter(MuPDFPageDrawer pageDrawer, List<Integer> pages) {
        this.pageDrawer = pageDrawer;
        // A null list becomes an empty one, so getItemCount gives 0.
        this.pages = pages == null ? new ArrayList<Integer>() : pages;
    }

    public void setPages(List<Integer> pages) {
        // Does not notify the RecyclerView; the shown items change only after a notify call.
        this.pages = pages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pdv_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int page = pages.get(position);
        holder.itemView.setTag(page);
        holder.pageNumber.setText(String.valueOf(page + 1));
        // Clears a recycled holder's image so it does not show its previous page while the new one
        // is drawn.
        holder.thumbnail.setImageBitmap(null);
        if (pageDrawer != null) {
            pageDrawer.drawPage(page, new MuPDFPageDrawer.Callback() {
                @Override
                public void onComplete(int pageNumber, Bitmap bitmap) {
                    // Drops a bitmap that arrives after the holder was rebound: if the holder was
                    // bound to page 3 and then rebound to page 10, its tag is 10 and the late page
                    // 3 bitmap is ignored.
                    if (Integer.valueOf(pageNumber).equals(holder.itemView.getTag())) {
                        holder.thumbnail.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
