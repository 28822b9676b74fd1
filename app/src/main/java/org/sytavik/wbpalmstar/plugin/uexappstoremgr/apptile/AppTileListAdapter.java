/*
 * Turns a list of app tiles into grid cells and can add an empty "add tile" placeholder entry at
 * the front or the end. getView sizes each new cell from tile dimensions stored in shared
 * preferences. It then looks the tile up in the local tile table to decide whether to show the
 * home-page marker, and attaches click, long-click and delete listeners. On the home page a long
 * click turns on delete mode, held in a static flag shared by all adapter instances and turned off
 * by the main view's OK button. On other pages a long click marks the tile as added to the home
 * page.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTileBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;

public class AppTileListAdapter extends BaseAdapter implements AppStoreConstant {
    public static final String TAG ="AppsSubModuleListAdapter";
    private ResoureFinder finder;
    private List<AppTileBean> list = new ArrayList<AppTileBean>();
    /**
     * Icon size of 48 dp in pixels; with density 2 this is 96.
     */
    private int  destSize = 0;
    private float density = 1f;
    public int mChildsInParent;
    /** 是否显示了删除按钮 **/
    private static boolean isShowDeleteView = false;


    private AppTileMainView appTileMainView;
    private Context mContext;
    public LayoutInflater inflater;
    private Drawable defaultItemBg;

    private ImageLoaderManager loaderManager;


    private HeaderGridView mGridView = null;
    /**
     * These three flags start with the defaults below, which the constructor replaces with the
     * config values when they are present.
     */
    private boolean isAddTileIconIcon = true;
    private boolean isHomePage=true;
    private boolean isAddTileIconFirst =false;

    public AppTileListAdapter(AppTileMainView appTileMainView,Context context, List<AppTileBean> list, HeaderGridView gridView,
                              JSONObject configObj) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        finder = ResoureFinder.getInstance(context);
        // Keys missing from the config keep the field defaults, so an empty config gives a
        // home-page adapter with the placeholder last.
        isHomePage=configObj.optBoolean("IS_HOME_PAGE",isHomePage);
        isAddTileIconIcon = configObj.optBoolean("IS_SHOW_ADD_TILE_ICON",isAddTileIconIcon);
        isAddTileIconFirst = configObj.optBoolean("IS_ADD_TILE_ICON_FIRST",isAddTileIconFirst);
        defaultItemBg = finder.getDrawable("plugin_appstoremgr_icon_bg");
        loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
        density = context.getResources().getDisplayMetrics().density;
        destSize =(int)(48*density);
        mGridView = gridView;
        setAppTileList(list);
        // Only the home page stores the main view and connects its OK button, which ends delete
        // mode.
        if (isHomePage){
            this.appTileMainView = appTileMainView;
            this.appTileMainView.getDeltetAppOkButton().setOnClickListener(new DelTileCompleteClick());
        }
    }

    /**
     * Copies the given tiles into the adapter's own list, and the placeholder is a fresh empty
     * AppTileBean. A null or empty list leaves only the placeholder, or nothing if the placeholder
     * is turned off. With three tiles and the placeholder last, the size is 4 and the placeholder
     * sits at index 3.
     */
    private void setAppTileList(List<AppTileBean> list){
        this.list.clear();
        if (isAddTileIconFirst){
            if (isAddTileIconIcon)    this.list.add(new AppTileBean());
            if (list!=null &&list.size()>0) this.list.addAll(list);
        }else {
            if (list!=null &&list.size()>0) this.list.addAll(list);
            if (isAddTileIconIcon)    this.list.add(new AppTileBean());
        }
    }

    /**
     * Finds the placeholder by position alone, so it depends on the order built by setAppTileList.
     * With the placeholder last and four entries, only position 3 matches. When the placeholder is
     * turned off, no position matches.
     */
    private boolean isAddTileIcon(int position){
        boolean isAddTileIcon = false;
        if (isAddTileIconFirst){
            if (position==0 && isAddTileIconIcon) isAddTileIcon =true;
        }else {
            if ((list.size() - 1) == position && isAddTileIconIcon) {
                isAddTileIcon = true;
            }
        }
        return isAddTileIcon;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public AppTileBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when an item is removed.
        return position;
    }

    /**
     * Returns the internal list itself, placeholder included, so a caller's changes reach the grid
     * without a notify.
     */
    public List<AppTileBean> getData() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppTileBean item = getItem(position);
        int height;
        final TileViewHolder holder;
        // A new cell is inflated and sized once here. A recycled cell keeps its layout and only
        // reads the height again for the placeholder's icon margin.
        if (convertView == null) {
            holder = new TileViewHolder();
            convertView = inflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_tile_grid_item"), null, false);
            holder.tileIconName =convertView.findViewById(EUExUtil.getResIdID("plugin_appstore_tile_icon_name"));
            holder.ivTileIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_tile_icon"));
            holder.tvTileName = (TextView) convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_tile_name"));
            holder.ivDelIcon = (ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_del_tile_icon"));
            holder.pushIcon =(TextView) convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_push_icon"));
            holder.ivAddHomeMarker =(ImageView) convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_tile_add_home_icon"));
            // Both values fall back to 0 if they were never stored. With height 200 and width 150:
            // bottom padding 8, name block margins 24 and 8, icon min(112,105)=105, and name row
            // 40 high with a top margin of 16.
            int width = SharedPrefUtils.getInt(mContext,"pluginAppStoreTileViewConfig","pluginAppStoreTileWidth",0);
            height =SharedPrefUtils.getInt(mContext,"pluginAppStoreTileViewConfig","pluginAppStoreTileHeight",0);
            convertView.setLayoutParams(new AbsListView.LayoutParams(width,height));
            convertView.setPadding(convertView.getPaddingLeft(),convertView.getPaddingTop(),convertView.getPaddingRight(),(int)(height*0.04f));
            RelativeLayout.LayoutParams tileIconNameParam =(RelativeLayout.LayoutParams) holder.tileIconName.getLayoutParams();
            tileIconNameParam.topMargin =(int)(height*0.12f);
            tileIconNameParam.bottomMargin =(int)(height*0.04f);
            holder.tileIconName.setLayoutParams(tileIconNameParam);
            int icon_params_wh =Math.min((int)(height*0.56f),(int)(width*0.70f));
            holder.ivTileIcon.setLayoutParams(ViewUtils.getLinearLayoutParams(icon_params_wh,icon_params_wh, Gravity.CENTER));
            LinearLayout.LayoutParams param = ViewUtils.getLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(height*0.2f), Gravity.CENTER);
            param.topMargin = (int)(height*0.08f);
            holder.tvTileName.setLayoutParams(param);
            convertView.setTag(holder);
        } else {
            holder = (TileViewHolder) convertView.getTag();
            height =SharedPrefUtils.getInt(mContext,"pluginAppStoreTileViewConfig","pluginAppStoreTileHeight",0);
        }
        holder.position = position;
        // One database lookup per bind, matched on app id and tile name. The marker shows only off
        // the home page and only when the stored tile says it is on the home page.
        AppTileBeanDao dao = new AppTileBeanDao(mContext);
        AppTileBean appTile = dao.getSpecifyTile("app_tile_list", item.getAppId(),item.getTileName());
        holder.ivAddHomeMarker.setVisibility((!isHomePage && appTile!=null && AppTileBean.isShowAtHomeMark(appTile)) ? View.VISIBLE : View.INVISIBLE);
        // Listeners are rebuilt on each bind so they capture the cell's current position, since a
        // recycled view may have shown another position before.
        convertView.setOnClickListener(new TileClickListener(list,mGridView,holder.ivDelIcon,position));
        convertView.setOnLongClickListener(new OnLongClick(position,list.get(position)));

        // Each branch resets what the other branch changes (background, icon top margin, name
        // visibility), because a recycled cell may last have shown the other kind of entry.
        if (isAddTileIcon(position)) {
            holder.ivTileIcon.setBackgroundDrawable(finder.getDrawable("plugin_appstoremgr_add_tile"));
            holder.ivTileIcon.setImageDrawable(null);
            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) holder.ivTileIcon.getLayoutParams();
            param1.topMargin = (int) (height * 0.06f);
            holder.ivTileIcon.setLayoutParams(param1);
            holder.tvTileName.setVisibility(View.GONE);
            holder.ivDelIcon.setVisibility(View.GONE);
            holder.pushIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.ivTileIcon.setBackgroundDrawable(null);
            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.ivTileIcon.getLayoutParams();
            param2.topMargin = 0;
            holder.ivTileIcon.setLayoutParams(param2);
            // The delete icon depends on the static delete-mode flag and on the item, as judged by
            // ViewUtils.
            holder.ivDelIcon.setVisibility(ViewUtils.isShowTileDelBtn(isShowDeleteView, getItem(position)) ? View.VISIBLE : View.GONE);
            String icon = item.getIcon();
            NetworkUtils.asyncLoadImage(mContext, holder.ivTileIcon, icon, defaultItemBg, loaderManager);
            holder.tvTileName.setText(item.getTileName());
            if (holder.tvTileName.getVisibility() != View.VISIBLE) {
                holder.tvTileName.setVisibility(View.VISIBLE);
            }
            holder.ivDelIcon.setOnClickListener(new DeleteClickListener(item,holder.ivTileIcon));
        }
        return convertView;
    }

    /**
     * Returns the position stored in the cell's holder, or -1 for null or for views without a
     * holder tag.
     */
    public int indexOfBindView(View view){
        Object tag = view == null ? null : view.getTag();
        return tag instanceof TileViewHolder ? ((TileViewHolder) tag).position : -1;
    }
    /**
     * Out-of-range positions are ignored, and positions after the removed item move down by one.
     */
    public void removeItemAtPostion(int pos){
        if (pos>=0 && pos<=getCount()-1) {
            list.remove(pos);
            notifyDataSetChanged();
        }
    }

    class TileClickListener implements View.OnClickListener{
        private List<AppTileBean> appTileBeans ;
        GridView gridView;
        ImageView deleteView;
        int position ;
        public TileClickListener(List<AppTileBean> appTileBeans, GridView gridView,ImageView deleteView,int position) {
            this.appTileBeans = appTileBeans;
            this.gridView = gridView;
            this.deleteView = deleteView;
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            try{
                // A click does nothing while the cell's delete icon is visible or delete mode is
                // on. Otherwise the placeholder opens the more-tiles view with no arguments, and
                // any other tile sends its JSON to the plugin singleton. Exceptions are printed
                // and not rethrown.
                if (deleteView==null || deleteView.getVisibility()!=View.VISIBLE){
                   System.out.println("============ App Name: "+appTileBeans.get(position).getAppName());
                    if (!isShowDeleteView ){
                        if (isAddTileIcon(position)){
                            appTileMainView.getEUExAppStoreMgrInstance().openMoreTiles(new String[0]);
                        }else{
                            EUExAppStoreMgr.getInstance().onTileClick(appTileBeans.get(position).getJsonStr());
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public static  class TileViewHolder {
        public View tileIconName ;
        public ImageView ivTileIcon;
        public TextView tvTileName;
        public ImageView ivDelIcon;
        public TextView pushIcon;
        public ImageView ivAddHomeMarker;
        /**
         * Stays -1 until getView binds the cell, which makes indexOfBindView return -1 for it.
         */
        public int position = -1;
    }


    class OnLongClick implements View.OnLongClickListener{
        private int pos;
        private AppTileBean  appTile;
        public OnLongClick(int pos,AppTileBean appTile) {
           this.pos = pos;
           this.appTile = appTile;
        }
        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long click as handled. On the home page the placeholder
            // returns false, and a long click on any other tile turns on delete mode only if it is
            // not already on.
            boolean vibrate = true;
            if (isHomePage){
                if (isAddTileIcon(pos)){
                    vibrate = false;
                }else if (!isShowDeleteView){
                    View okBtnView =appTileMainView.getDeltetAppOkButton();
                    chengeViewStatus(true,okBtnView);
                }
            }else {
                addOrRemoveTileFromHome(pos, appTile);
            }

            return vibrate;
        }
    }


    class DeleteClickListener implements View.OnClickListener {
        AppTileBean appTile;
        ImageView appIcon ;
        int position;
        View convertView;

        public DeleteClickListener( AppTileBean appTile, ImageView appIcon) {
            this.appTile = appTile;
            this.appIcon = appIcon;
        }
        @Override
        public void onClick(View v) {
              // Removes the tile only from the home page by storing "false", and leaves the
              // adapter list unchanged. The main view then reloads its tile data to show the
              // change.
              appTile.setAddHomePage("false");
            new AppTileBeanDao(mContext).updateTileAddHomePage("app_tile_list", appTile);
            appTileMainView.refreshLocalAppTileData();
        }
    }

    class DelTileCompleteClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            chengeViewStatus(false, v);
        }
    }

    /**
     * Shows or hides the OK button, sets the static flag for every adapter, and rebinds the
     * visible cells so their delete icons update.
     */
    private void chengeViewStatus(boolean isShowDeleteView, View okView) {
        okView.setVisibility(isShowDeleteView ? View.VISIBLE : View.GONE);
        AppTileListAdapter.isShowDeleteView = isShowDeleteView;
        notifyDataSetChanged();
    }
    /**
     * Only adds, never removes: it acts when the marker is hidden. If addTile returns false, the
     * existing row is updated instead. The marker is then shown directly on the view, without a
     * notify.
     */
    private void addOrRemoveTileFromHome(int pos, AppTileBean appTile){
        View maker = getAddHomeMark(pos);
        if(View.INVISIBLE==maker.getVisibility()){
            AppTileBeanDao dao = new AppTileBeanDao(mContext);
            appTile.setAddHomePage("true");
            if (!dao.addTile("app_tile_list",appTile)){
                dao.updateTileAddHomePage("app_tile_list",appTile);
            }
            maker.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Searches only the grid's current child views for the cell bound to pos. It returns null if
     * the grid is null or no visible cell matches.
     */
    private View getAddHomeMark(int pos){
        View addHomeMark =null;
        if (null!= mGridView ){
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                View   convertView = mGridView.getChildAt(i);
                if (indexOfBindView(convertView) == pos) {
                    addHomeMark = convertView.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_tile_add_home_icon"));
                    break;
                }
            }
        }
        return addHomeMark;
    }

}
