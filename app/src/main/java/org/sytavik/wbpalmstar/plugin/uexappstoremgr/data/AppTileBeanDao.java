/*
 * Stores tiles in an SQLite table from AppDbHelper. Each row is tagged with the current user's
 * tenant account, domain name and login name, and every query, update and delete is limited to
 * that user. Each call opens its own database connection and closes it in a finally block, so no
 * connection is shared across calls. Reads go through query, which maps rows to tiles ordered by
 * _id. Writes match a tile by app id and tile id, and addTile checks for such a row before
 * inserting.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;

/**
 * Data access over the app_tile_list table of AppDbHelper, one user's rows at a time. Values are
 * bound as parameters; the table name is one of the fixed names the callers pass.
 */
public class AppTileBeanDao {

    private Context mContext;

    public AppTileBeanDao(Context context) {
        this.mContext = context;
    }

    /**
     * Maps a tile to its columns and adds the current user's three identity columns, so USER_WHERE
     * can find the row later.
     */
    private ContentValues toValues(AppTileBean tile) {
        ContentValues cv = new ContentValues();
        cv.put("tile_json_str", tile.getJsonStr());
        cv.put("tile_id", tile.getId());
        cv.put("tile_app_id", tile.getAppId());
        cv.put("tile_app_name", tile.getAppName());
        cv.put("tile_name", tile.getTileName());
        cv.put("tile_icon", tile.getIcon());
        cv.put("tile_link_url", tile.getLinkUrl());
        cv.put("tile_start_page", tile.getStartPage());
        cv.put("tile_version", tile.getVersion());
        cv.put("tile_add_home_page", tile.getAddHomePage());
        cv.put("defaultTab", tile.getDefaultTab());
        cv.put("tenantAccount", UserInfoVO.getTenantAccount());
        cv.put("domainName", UserInfoVO.getDomainName());
        cv.put("loginName", UserInfoVO.getUserName());
        return cv;
    }

    private String[] userArgs(String... more) {
        // Example: userArgs("a1", "t1") gives {tenant, domain, user, "a1", "t1"}, matching the
        // order of the placeholders in USER_WHERE followed by the extra conditions.
        String[] args = new String[3 + more.length];
        args[0] = UserInfoVO.getTenantAccount();
        args[1] = UserInfoVO.getDomainName();
        args[2] = UserInfoVO.getUserName();
        System.arraycopy(more, 0, args, 3, more.length);
        return args;
    }

    /**
     * The three placeholders must stay in this order to line up with userArgs.
     */
    private static final String USER_WHERE = "tenantAccount=? and domainName=? and loginName=?";

    private ArrayList<AppTileBean> query(String tableName, String where, String[] args) {
        ArrayList<AppTileBean> list = new ArrayList<AppTileBean>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new AppDbHelper(mContext).getReadableDatabase();
            // A null column list selects every column, and rows are ordered by _id.
            cursor = db.query(tableName, null, where, args, null, null, "_id");
            while (cursor.moveToNext()) {
                AppTileBean tile = new AppTileBean();
                // Every column read here must exist in the table.
                tile.setJsonStr(cursor.getString(cursor.getColumnIndex("tile_json_str")));
                tile.setId(cursor.getString(cursor.getColumnIndex("tile_id")));
                tile.setAppId(cursor.getString(cursor.getColumnIndex("tile_app_id")));
                tile.setAppName(cursor.getString(cursor.getColumnIndex("tile_app_name")));
                tile.setTileName(cursor.getString(cursor.getColumnIndex("tile_name")));
                tile.setIcon(cursor.getString(cursor.getColumnIndex("tile_icon")));
                tile.setLinkUrl(cursor.getString(cursor.getColumnIndex("tile_link_url")));
                tile.setStartPage(cursor.getString(cursor.getColumnIndex("tile_start_page")));
                tile.setVersion(cursor.getString(cursor.getColumnIndex("tile_version")));
                tile.setAddHomePage(cursor.getString(cursor.getColumnIndex("tile_add_home_page")));
                tile.setDefaultTab(cursor.getString(cursor.getColumnIndex("defaultTab")));
                list.add(tile);
            }
        } catch (SQLException e) {
            LogUtils.oe("AppTileBeanDao query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    public ArrayList<AppTileBean> getAppTileList() {
        // Reads only the app_tile_list table.
        return query("app_tile_list", USER_WHERE, userArgs());
    }

    public AppTileBean getSpecifyTile(String tableName, String appId, String tileName) {
        // String.valueOf turns a null id or name into "null". This lookup matches by tile name,
        // while the writes match by tile id, and only the first matching row is returned.
        ArrayList<AppTileBean> list = query(tableName, USER_WHERE + " and tile_app_id=? and tile_name=?",
                userArgs(String.valueOf(appId), String.valueOf(tileName)));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the tile unless the user already has it; returns whether it was inserted.
     */
    public boolean addTile(String tableName, AppTileBean tile) {
        // Example: if the user already has a row with app id "a1" and tile id "t1", nothing is
        // written and false is returned. TileListMgrAdapter takes that as its cue to update
        // instead.
        if (!query(tableName, USER_WHERE + " and tile_app_id=? and tile_id=?",
                userArgs(String.valueOf(tile.getAppId()), String.valueOf(tile.getId()))).isEmpty()) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = new AppDbHelper(mContext).getWritableDatabase();
            // insert returns -1 on failure, so false also covers a failed insert.
            return db.insert(tableName, null, toValues(tile)) != -1;
        } catch (SQLException e) {
            LogUtils.oe("addTile", e);
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void addTileList(String tableName, ArrayList<AppTileBean> tiles) {
        if (tiles == null) {
            return;
        }
        for (AppTileBean tile : tiles) {
            if (tile != null) {
                // Null entries are skipped, and any tile that already exists is left unchanged.
                addTile(tableName, tile);
            }
        }
    }

    /**
     * Updates what the server says of a tile and keeps the user's home page choice.
     */
    public void updateTile(String tableName, AppTileBean tile) {
        ContentValues cv = toValues(tile);
        // Removing the key, instead of setting it to null, leaves that column out of the update.
        cv.remove("tile_add_home_page");
        update(tableName, tile, cv);
    }

    public void updateTileAddHomePage(String tableName, AppTileBean tile) {
        ContentValues cv = new ContentValues();
        cv.put("tile_add_home_page", tile.getAddHomePage());
        update(tableName, tile, cv);
    }

    private void update(String tableName, AppTileBean tile, ContentValues cv) {
        SQLiteDatabase db = null;
        try {
            db = new AppDbHelper(mContext).getWritableDatabase();
            // Changes every row of this user with that app id and tile id; with no matching row,
            // nothing changes and nothing is inserted.
            db.update(tableName, cv, USER_WHERE + " and tile_app_id=? and tile_id=?",
                    userArgs(String.valueOf(tile.getAppId()), String.valueOf(tile.getId())));
        } catch (SQLException e) {
            LogUtils.oe("updateTile", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void deleteTile(String tableName, AppTileBean tile) {
        SQLiteDatabase db = null;
        try {
            db = new AppDbHelper(mContext).getWritableDatabase();
            // Deletes only the current user's matching rows.
            db.delete(tableName, USER_WHERE + " and tile_app_id=? and tile_id=?",
                    userArgs(String.valueOf(tile.getAppId()), String.valueOf(tile.getId())));
        } catch (SQLException e) {
            LogUtils.oe("deleteTile", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void deleteAllFromTable(String tableName) {
        SQLiteDatabase db = null;
        try {
            db = new AppDbHelper(mContext).getWritableDatabase();
            // Clears the table for the current user only; other users' rows stay.
            db.delete(tableName, USER_WHERE, userArgs());
        } catch (SQLException e) {
            LogUtils.oe("deleteAllFromTable", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
