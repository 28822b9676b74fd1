/*
 * Backs an expandable list in which each group is an app and each child is one of its tiles, shown
 * as a checkbox. A child's tick is read from the app_tile_list table, matched by app id and tile
 * name. Ticking or unticking stores the choice: the tile is inserted if the user has no row for it
 * yet, and otherwise only its home page flag is updated. The tile home view, if one exists, is
 * then asked to reload.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTileBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XExpandableListView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;

/**
 * More tiles: the installed apps, each opening to its tiles, and a tick on each tile that puts it
 * on the home page or takes it off.
 */
public class TileListMgrAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * A copy of the given list, so later changes to the caller's list do not reach the adapter;
     * null gives no groups.
     */
    private final List<AppBean> apps = new ArrayList<AppBean>();

    public TileListMgrAdapter(Context context, List<AppBean> apps, XExpandableListView listView) {
        mContext = context;
        if (apps != null) {
            this.apps.addAll(apps);
        }
    }

    @Override
    public int getGroupCount() {
        return apps.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each app's tile list must be non-null, or this throws.
        return apps.get(groupPosition).getTilesList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return apps.get(groupPosition);
    }

    @Override
    public AppTileBean getChild(int groupPosition, int childPosition) {
        return apps.get(groupPosition).getTilesList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // 12 dp in pixels. At density 2 that is 24 px, so the left padding is 72 px and the other
        // sides 24 px.
        int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(pad * 3, pad, pad, pad);
        view.setText(apps.get(groupPosition).getAppName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        CheckBox view = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(mContext);
        final AppTileBean tile = getChild(groupPosition, childPosition);
        final AppTileBeanDao dao = new AppTileBeanDao(mContext);
        // Reads the stored row on each bind, so the tick follows the table rather than the
        // in-memory tile.
        AppTileBean stored = dao.getSpecifyTile("app_tile_list", tile.getAppId(), tile.getTileName());
        // The old listener is cleared first, so setChecked on a reused checkbox does not fire the
        // listener of the tile it showed before and write that tile.
        view.setOnCheckedChangeListener(null);
        view.setText(tile.getTileName());
        view.setChecked(stored != null && AppTileBean.isShowAtHomeMark(stored));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                tile.setAddHomePage(isChecked ? "true" : "false");
                // addTile returns false when a row with this app id and tile id exists, and then
                // only the home page flag is written. For example, unticking a stored tile runs
                // the update with "false".
                if (!dao.addTile("app_tile_list", tile)) {
                    dao.updateTileAddHomePage("app_tile_list", tile);
                }
                if (AppTileMainView.getInstance() != null) {
                    AppTileMainView.getInstance().refreshLocalAppTileData();
                }
            }
        });
        return view;
    }
}
