package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One tile (a menu entry of an app) for the tile home page. A tile is known by its app id and tile
 * id. addHomePage is "true" or "false" once the user has chosen, "not_set" before; until then a
 * default tab shows on the home page.
 */
public class AppTileBean implements Serializable {
    private String id;
    private String appId;
    private String appName;
    private String tileName;
    private String icon;
    private String linkUrl;
    private String startPage;
    private String version;
    private String defaultTab;
    private String addHomePage;
    private String jsonStr;

    public static boolean isShowAtHomeMark(AppTileBean tile) {
        return "true".equals(tile.getAddHomePage());
    }

    /**
     * The tiles of the home page: all of them when the option says so, else those the user added
     * and the default tabs the user has not removed.
     */
    public static List<AppTileBean> getShowTileList(Context context, ArrayList<AppTileBean> tiles) {
        List<AppTileBean> show = new ArrayList<AppTileBean>();
        if (tiles == null) {
            return show;
        }
        for (AppTileBean tile : tiles) {
            boolean byDefault = "not_set".equals(tile.getAddHomePage()) && "true".equals(tile.getDefaultTab());
            if (AppTileOptionVO.isShowAllTileInMain() || isShowAtHomeMark(tile) || byDefault) {
                show.add(tile);
            }
        }
        return show;
    }

    public static ArrayList<AppTileBean> getTileListFromAppList(List<AppBean> apps) {
        ArrayList<AppTileBean> tiles = new ArrayList<AppTileBean>();
        if (apps != null) {
            for (AppBean app : apps) {
                if (app != null && app.getTilesList() != null) {
                    tiles.addAll(app.getTilesList());
                }
            }
        }
        return tiles;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppTileBean)) {
            return false;
        }
        AppTileBean other = (AppTileBean) obj;
        return TextUtils.equals(appId, other.appId) && TextUtils.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return (appId + "/" + id).hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTileName() {
        return tileName;
    }

    public void setTileName(String tileName) {
        this.tileName = tileName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getStartPage() {
        return startPage;
    }

    public void setStartPage(String startPage) {
        this.startPage = startPage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDefaultTab() {
        return defaultTab;
    }

    public void setDefaultTab(String defaultTab) {
        this.defaultTab = defaultTab;
    }

    public String getAddHomePage() {
        return addHomePage;
    }

    public void setAddHomePage(String addHomePage) {
        this.addHomePage = addHomePage;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }
}
