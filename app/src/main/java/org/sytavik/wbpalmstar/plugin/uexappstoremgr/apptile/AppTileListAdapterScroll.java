package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.ScrollLayout;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;

/**
 * The tiles of the paged home page: the same tile views as the one-page grid's adapter makes, one
 * per position, for a ScrollLayout that lays them out page by page and is told when they change.
 */
public class AppTileListAdapterScroll {

    public interface OnDataChangeListener {
        void ondataChange();
    }

    private final AppTileListAdapter adapter;
    private final ScrollLayout layout;
    private OnDataChangeListener onDataChangeListener;

    public AppTileListAdapterScroll(AppTileMainView appTileMainView, Context context, List<AppTileBean> list,
            ScrollLayout layout, JSONObject configObj) {
        this.layout = layout;
        adapter = new AppTileListAdapter(appTileMainView, context, list, null, configObj);
    }

    public int getCount() {
        return adapter.getCount();
    }

    public View getView(int position) {
        return adapter.getView(position, null, layout);
    }

    public void delete(int position) {
        adapter.removeItemAtPostion(position);
        if (onDataChangeListener != null) {
            onDataChangeListener.ondataChange();
        }
    }

    public void setOnDataChangeListener(OnDataChangeListener listener) {
        onDataChangeListener = listener;
    }
}
