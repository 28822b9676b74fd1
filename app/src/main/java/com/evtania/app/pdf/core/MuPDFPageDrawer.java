/*
 * Renders single pages to bitmaps sized from the width and height fixed at construction. Each
 * drawPage call runs a task that borrows itself as a ticket from the shared DrawingState in
 * onPreExecute, rasterizes in doInBackground, returns the ticket in onPostExecute, and then
 * reports the page number and bitmap to the callback.
 */
package com.evtania.app.pdf.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.evtania.app.pdf.task.AsyncTask;

import java.io.Serializable;

public class MuPDFPageDrawer extends MuPDFCore {
    private final int w,h;

    public MuPDFPageDrawer(Context context, String filePath, int w, int h) throws Exception{
        super(context, filePath);
        this.w = w;
        this.h = h;
    }

    public void drawPage(final int pageNumber, final Callback callback){
        new PageDrawingWithTicket(pageNumber, w, h){
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The ticket is handed back before the callback runs, so DrawingState's finish
                // event comes first.
                super.onPostExecute(bitmap);
                if (callback != null)
                    callback.onComplete(this._page, bitmap);
            }
        }.execute();
    }

    private class PageDrawingWithTicket extends AsyncTask<Void, Void, Bitmap> implements Serializable {
        final int _page,_w,_h;
        PageDrawingWithTicket(int page, int w, int h){
            this._page = page;
            this._w = w;
            this._h = h;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap myBitmap;
            try {
                PointF pageSize = getPageSize(_page);
                // The larger ratio makes the bitmap cover both targets: a 600x800 page with
                // w=h=300 gives max(0.5, 0.375)=0.5, so 300x400.
                float scale = Math.max(_w / pageSize.x, _h / pageSize.y);
                final Point size =
                        new Point((int) (pageSize.x * scale), (int) (pageSize.y * scale));
                myBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                drawPage(myBitmap, _page, size.x, size.y, 0, 0, size.x, size.y, new Cookie());
            }catch (Exception e){
                // Any failure, including size lookup or allocation, yields a null bitmap for the
                // callback.
                myBitmap = null;
            }

            return myBitmap;
        }

        /**
         * Tasks for the same page and size are equal, so DrawingState's contains check makes
         * borrow skip a duplicate ticket.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PageDrawingWithTicket)) return false;
            PageDrawingWithTicket that = (PageDrawingWithTicket) o;
            return _page == that._page &&
                    _w == that._w &&
                    _h == that._h;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            DrawingState.getInstance().safeReturn(this);
        }

        @Override
        protected void onPreExecute() {
            DrawingState.getInstance().borrow(this);
        }
    }

    public interface Callback{
        void onComplete(int pageNumber, Bitmap bitmap);
    }
}
