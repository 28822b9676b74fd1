/*
 * Stores app-store entries in a local SQLite database reached through AppDbHelper, using the
 * app_list, t_apps and update_info tables, and also clears the Downloader table through the
 * AppDownLoadDbHelper singleton. Reads run synchronously on the caller's thread. They turn cursor
 * rows into AppBean objects through one shared private mapper. Every write starts its own
 * background thread, opens a writable database, runs its statements, logs or prints any exception
 * and closes the database, so callers get no result and no ordering between successive writes.
 * Many statements append the condition returned by UserInfoVO.toDbSqlString(), and inserts copy
 * the UserInfoVO tenant, domain and login values onto each row.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;

/**
 * Each public method builds a new AppDbHelper and opens and closes its own database, so no
 * connection or cursor outlives a single call.
 */
public class AppBeanDao implements AppStoreConstant{

    /**
     * Used only to construct the database helpers for each read and write.
     */
    private Context mContext;

    private String TAG = "AppBeanDao";

    public AppBeanDao(Context context) {
        this.mContext = context;
    }

    /**
     * 根据用户信息及指定字段查询唯一appBean
     */
    private AppBean getAppBeanByUserInfoAndOtherKey(String tableName, String otherKey, String key) {
        // Table and column names are concatenated into the text and only the value is bound, so
        // callers must pass real identifiers; the UserInfoVO condition is ANDed in front of the
        // key match.
        String sql = "SELECT * FROM " + tableName + " WHERE " + UserInfoVO.toDbSqlString()  + " and " + otherKey + "=?";
        // String.valueOf turns a null key into the text "null", so a null key matches rows whose
        // column holds that text rather than SQL NULL. When several rows match, only the first one
        // in cursor order is returned.
        List<AppBean> plist = getAppBeanList(sql, new String[]{String.valueOf(key)});
        if (null != plist && plist.size()!=0) {
            return plist.get(0);
        }
        return null;

    }

    /**
     * Shared mapper behind every AppBean read: runs the query on a readable database and builds
     * one AppBean per row. The number of "?" placeholders in sql must equal args.length. The
     * result is never null; it is empty when nothing matches or the query fails before the first
     * row.
     */
    private List<AppBean> getAppBeanList(String sql, String[] args) {
        List<AppBean> plist = new ArrayList<AppBean>();
        AppDbHelper dbHelper = new AppDbHelper(mContext);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                // getColumnIndex returns -1 for a missing column. Only wgtAppId and new_app are
                // guarded below; the other columns are expected to be present because the callers
                // select "*".
                int store_id = cursor.getColumnIndex("store_id");
                int app_name = cursor.getColumnIndex("app_name");
                int type = cursor.getColumnIndex("type");
                int download_url = cursor.getColumnIndex("download_url");
                int icon_url = cursor.getColumnIndex("icon_url");
                int state = cursor.getColumnIndex("state");
                int install_path = cursor.getColumnIndex("install_path");
                int app_ver = cursor.getColumnIndex("app_ver");
                int max_ver = cursor.getColumnIndex("max_ver");
                int cer_path = cursor.getColumnIndex("certificates_path");
                int cer_pwd = cursor.getColumnIndex("certificates_pwd");
                int pack_name = cursor.getColumnIndex("package_name");
                int cer_url = cursor.getColumnIndex("certificates_url");
                int appId = cursor.getColumnIndex("appId");
                int wgtAppId = cursor.getColumnIndex("wgtAppId");
                int mainApp = cursor.getColumnIndex("mainApp");
                int new_app = cursor.getColumnIndex("new_app");
                int size = cursor.getColumnIndex("app_size");
                int app_key = cursor.getColumnIndex("app_key");
                int isOmmApp = cursor.getColumnIndex("isOmmApp");
                while (cursor.moveToNext()) {
                    AppBean vo = new AppBean();
                    vo.setId(cursor.getString(store_id));
                    vo.setAppName(cursor.getString(app_name));
                    vo.setType(cursor.getInt(type));
                    vo.setDownloadUrl(cursor.getString(download_url));
                    vo.setIconLoc(cursor.getString(icon_url));
                    vo.setState(cursor.getInt(state));
                    vo.setInstallVersion(cursor.getString(app_ver));
                    vo.setMaxVersion(cursor.getString(max_ver));
                    vo.setCertificatesPath(cursor.getString(cer_path));
                    vo.setCertificatesPwd(cursor.getString(cer_pwd));
                    vo.setPackageName(cursor.getString(pack_name));
                    vo.setCertificatesUrl(cursor.getString(cer_url));
                    vo.setAppId(cursor.getString(appId));
                    vo.setAppSize(cursor.getString(size));
                    vo.setAppKey(cursor.getString(app_key));
                    // Skipping the read when the column is absent keeps the bean's default
                    // wgtAppId instead of reading column -1.
                    if(wgtAppId > -1){
                        vo.setWgtAppId(cursor.getString(wgtAppId));
                    }
                    vo.setMainApp(cursor.getString(mainApp));
                    // install_path is copied only for type 3 entries; for any other type the bean
                    // keeps whatever default AppBean gives it.
                    if (vo.getType() == 3) {
                        vo.setInstallPath(cursor.getString(install_path));
                    }
                    // Same guard as wgtAppId, so tables without a new_app column can still be
                    // mapped.
                    if(new_app >= 0) {
                        vo.setNewApp(cursor.getInt(new_app));
                    }
                    vo.setIsOMMApp(cursor.getString(isOmmApp));
                    plist.add(vo);
                }
            }
        } catch (SQLException e) {
            // Rows already added to plist before the exception stay in the returned list, so a
            // failure can yield a partial result rather than an empty one.
            LogUtils.oe("getAppBeanList", e);
        } finally {
            // The cursor is closed before the database that owns it.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return plist;
    }

    /**
     * Asynchronous insert-if-absent keyed by appId under the UserInfoVO condition; the method
     * returns at once and the caller cannot learn whether a row was written.
     */
    public void addAppBean(final String tableName,final AppBean appBean) {
        new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = null;
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                try {
                    db = dbHelper.getWritableDatabase();
                    String sql = "SELECT * FROM " + tableName + " WHERE " + UserInfoVO.toDbSqlString() + " and appId=?";
                    Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(appBean.getAppId())});
                    // The count is taken before the cursor is closed because a closed cursor can
                    // no longer be queried; a matching row ends the thread without writing
                    // anything.
                    boolean exists = cursor != null && cursor.getCount() > 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (exists) {
                        return;
                    }
                    // 7 is only an initial capacity hint; the ContentValues grows to hold all 25
                    // columns put below.
                    ContentValues cv = new ContentValues(7);
                    cv.put("store_id", appBean.getId());
                    cv.put("app_key", appBean.getAppKey());
                    cv.put("app_name", appBean.getAppName());
                    cv.put("type", appBean.getType());
                    cv.put("download_url", appBean.getDownloadUrl());
                    cv.put("icon_url", appBean.getIconLoc());
                    cv.put("state", appBean.getState());
                    cv.put("install_path", appBean.getInstallPath());
                    // The stored version comes from AppUtils.getAppInstallVersion rather than
                    // directly from a bean getter.
                    cv.put("app_ver", AppUtils.getAppInstallVersion(appBean));
                    cv.put("max_ver", appBean.getMaxVersion());
                    cv.put("certificates_path", appBean.getCertificatesPath());
                    cv.put("certificates_pwd", appBean.getCertificatesPwd());
                    cv.put("package_name", appBean.getPackageName());
                    cv.put("certificates_url", appBean.getCertificatesUrl());
                    cv.put("appId", appBean.getAppId());
                    cv.put("mainApp", appBean.getMainApp());
                    cv.put("wgtAppId", appBean.getWgtAppId());
                    cv.put("default_app", appBean.getDefaultApp());
                    cv.put("remain_app", appBean.getRemainApp());
                    cv.put("new_app", appBean.getNewApp());
                    cv.put("app_size", appBean.getAppSize());
                    cv.put("isOmmApp", appBean.getIsOMMApp());
                    // These three columns record the current UserInfoVO identity on the row next
                    // to the app data.
                    cv.put("tenantAccount", UserInfoVO.getTenantAccount());
                    cv.put("domainName", UserInfoVO.getDomainName());
                    cv.put("loginName", UserInfoVO.getUserName());
                    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
                    // so a failed insert shows up only as rowId -1 in the debug log.
                    long rowId = db.insert(tableName, null, cv);
                    LogUtils.logDebug( "addAppBean rowId = " + rowId);
                } catch (SQLException e) {
                    LogUtils.oe("addAppBean", e);
                } finally {
                    db.close();
                }
            }
        }).start();
    }

    /**
     * Null or empty lists return immediately and null entries are skipped. Each remaining bean
     * gets its own addAppBean thread, so the inserts run concurrently and finish in no fixed
     * order.
     */
    public void addAppList(String table, List<AppBean> appList) {
        if (appList == null || appList.size() < 1) {
            return;
        }
        try {
            int count = appList.size();
            for (int i = 0; i < count; i++) {
                AppBean appBean = appList.get(i);
                if (appBean == null) {
                    continue;
                }
                addAppBean(table, appBean);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one pending-update row into update_info with the new version, download URL and local
     * file path. There is no duplicate check, so repeated calls for the same appId add more rows;
     * getUpdate reads only the first, and deleteUpdate removes them all.
     */
    public void addUpdate(final AppBean oldApp, final String appVer, final String ota,final String filePath) {
        new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = null;
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                try {
                    db = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues(6);
                    cv.put("store_id", oldApp.getId());
                    cv.put("appId", oldApp.getAppId());
                    cv.put("app_name", oldApp.getAppName());
                    cv.put("app_ver", appVer);
                    cv.put("download_url", ota);
                    cv.put("file_path", filePath);
                    long insertId = db.insert("update_info", null, cv);
                    LogUtils.logDebug( "insertId========="+insertId);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }).start();
    }

    /**
     * Empties the named table in the background; the name is concatenated into the statement, so
     * it must be a real table name.
     */
    public void deleteAllFromTable(final String tableName) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    String sql = "DELETE FROM " + tableName ;
                    db.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }).start();
    }

    public void deleteApp(final String table, final String appId) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    // Both an empty id and the literal text "null" (what String.valueOf yields for
                    // a null reference) are ignored. No UserInfoVO condition is added, so every
                    // row with that appId in the table is deleted.
                    if (!TextUtils.isEmpty(appId) && !"null".equalsIgnoreCase(appId)) {
                        String sql = "DELETE FROM " + table + " WHERE appId=?";
                        db.execSQL(sql, new Object[]{appId});
                        LogUtils.logDebug("deleteSql:"+sql);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }).start();
    }
    
    //删除默认应用要更新应用状态
    public void deleteDefaultApp(final String appId) {
        // Reads the app_ver recorded in t_apps for this appId and writes it back into the matching
        // app_list row while resetting that row's state flags. If appId is empty the thread does
        // nothing.
        new Thread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(appId)) {
                    AppDbHelper dbHelper = new AppDbHelper(mContext);
                    SQLiteDatabase db = null;
                    try {
                        db = dbHelper.getWritableDatabase();
                        String querySql = "SELECT app_ver FROM t_apps WHERE " + UserInfoVO.toDbSqlString() 
                                + " and appId=?";
                        String defaultVersion = null;
                        Cursor cursor = db.rawQuery(querySql, new String[]{appId});
                        try {
                            // moveToNext on a fresh cursor moves to the first row; only that row's
                            // version is kept.
                            if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()){
                                defaultVersion = cursor.getString(cursor.getColumnIndex("app_ver"));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        
                        // Sets state to 0, default_app to 0 and remain_app to 1. When t_apps held
                        // no row, defaultVersion is still null and String.valueOf stores the text
                        // "null" as app_ver.
                        String exeSql = "Update app_list set state=0, app_ver=?, " 
                                +"default_app=0, remain_app=1 where "+ UserInfoVO.toDbSqlString() + " and appId = ?";
                        LogUtils.logDebug("deleteDefaultApp sql\uff1a"+exeSql);
                        db.execSQL(exeSql, new Object[]{String.valueOf(defaultVersion), appId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != db) {
                            db.close();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Removes the Downloader rows whose url equals the bean's download URL. It does nothing for a
     * null bean or an empty URL. This uses the download database singleton rather than
     * AppDbHelper.
     */
    public void deleteDownFileWithDB(final AppBean appBean) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (null != appBean && !TextUtils.isEmpty(appBean.getDownloadUrl())) {
                        SQLiteDatabase db = AppDownLoadDbHelper.getInstance(mContext).getWritableDatabase();
                        String sql = "DELETE FROM Downloader WHERE url=?";
                        db.execSQL(sql, new Object[]{appBean.getDownloadUrl()});
                        db.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Deletes this appId's t_apps rows under the UserInfoVO condition. An empty appId skips the
     * work.
     */
    public void deleteDownloadApp(final String appId) {
        new Thread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(appId)) {
                    AppDbHelper dbHelper = new AppDbHelper(mContext);
                    SQLiteDatabase db = null;
                    try {
                        db = dbHelper.getWritableDatabase();
                        String sql = "DELETE FROM t_apps where "+ UserInfoVO.toDbSqlString() + " and appId = ?";
                        LogUtils.logDebug("deleteDownloadApp sql:"+sql);
                        db.execSQL(sql, new Object[]{appId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != db) {
                            db.close();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes every update_info row for the appId, with no UserInfoVO condition. An empty appId
     * skips the work.
     */
    public void deleteUpdate(final String appId) {
        new Thread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(appId)) {
                    AppDbHelper dbHelper = new AppDbHelper(mContext);
                    SQLiteDatabase db = null;
                    try {
                        db = dbHelper.getWritableDatabase();
                        String sql = "DELETE FROM update_info WHERE  appId=?";
                        db.execSQL(sql, new Object[]{appId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != db) {
                            db.close();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Synchronous lookup of one app_list row by appId under the UserInfoVO condition; returns null
     * when nothing matches.
     */
    public AppBean getAppBean(String appId) {
        return getAppBeanByUserInfoAndOtherKey("app_list", "appId", appId);
    }

    /**
     * Returns the app_list rows matching the UserInfoVO condition ordered by _id. The argument
     * array is empty because the query text contains no placeholders.
     */
    public List<AppBean> getAppBeanList() {
        String sql = "SELECT * FROM app_list WHERE " + UserInfoVO.toDbSqlString() + " ORDER BY _id" ;
        return getAppBeanList(sql, new String[]{});
    }

    /**
     * Same single-row lookup as getAppBean, matched on package_name instead of appId.
     */
    public AppBean getAppByPkgName(String pkgName) {
        return getAppBeanByUserInfoAndOtherKey("app_list", "package_name", pkgName);
    }

    /**
     * Returns {file_path, app_ver} from the first update_info row for appId. The result is null
     * when appId is empty, when no row exists or when the query throws.
     */
    public String[] getUpdate(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            String[] info = null;
            Cursor cursor = null;
            AppDbHelper dbHelper = new AppDbHelper(mContext);
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                String sql = "SELECT * FROM update_info WHERE  appId=?";
                cursor = db.rawQuery(sql, new String[]{appId});
                if (cursor != null && cursor.getCount() > 0) {
                    // The break means only the first matching row is read even when addUpdate
                    // stored several.
                    while (cursor.moveToNext()) {
                        int pathIndex = cursor.getColumnIndex("file_path");
                        int ver = cursor.getColumnIndex("app_ver");
                        info = new String[]{cursor.getString(pathIndex), cursor.getString(ver)};
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
            return info;
        }
        return null;
    }

    /**
     * Overwrites the catalog fields of every app_list row with this appId in the background; no
     * UserInfoVO condition is applied. state, app_ver, install_path and new_app are left
     * unchanged. Every value is bound through String.valueOf, so a null bean field is stored as
     * the text "null".
     */
    public void updateAppLocatData( final AppBean appBean) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    String exeSql = "Update app_list set store_id = ?, app_key = ?" +
                             ", app_name = ?, type = ?, download_url = ?"
                             + ", icon_url = ?, mainApp = ?"
                             + ", certificates_path = ?, certificates_pwd = ?" + 
                             ", certificates_url = ?, package_name = ?" + 
                             ", default_app = ?, remain_app = ?"
                             + ", app_size = ?, isOmmApp = ?, max_ver=?"
                              +" where appId = ?";
                    // The array order must match the placeholders one for one, with appId last for
                    // the WHERE clause.
                    Object[] args = new Object[]{String.valueOf(appBean.getId()), String.valueOf(appBean.getAppKey()),
                            String.valueOf(appBean.getAppName()), String.valueOf(appBean.getType()), String.valueOf(appBean.getDownloadUrl()),
                            String.valueOf(appBean.getIconLoc()), String.valueOf(appBean.getMainApp()),
                            String.valueOf(appBean.getCertificatesPath()), String.valueOf(appBean.getCertificatesPwd()),
                            String.valueOf(appBean.getCertificatesUrl()), String.valueOf(appBean.getPackageName()),
                            String.valueOf(appBean.getDefaultApp()), String.valueOf(appBean.getRemainApp()),
                            String.valueOf(appBean.getAppSize()), String.valueOf(appBean.getIsOMMApp()), String.valueOf(appBean.getMaxVersion()),
                            String.valueOf(appBean.getAppId())};
                    LogUtils.logDebug("updateAppLocatData sql\uff1a"+exeSql);
                    db.execSQL(exeSql, args);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Sets state and install_path for every app_list row with this appId. state is an int, so the
     * inlined literal holds only digits; for example, state 2 produces "state = '2'". A null
     * installPath is stored as the text "null".
     */
    public void updateAppState( final String appId, final int state, final String installPath) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    String exeSql = "Update app_list set state = '" + state + "', install_path=?" 
                            + " where appId = ?";
                    LogUtils.logDebug("updateAppState sql\uff1a"+exeSql);
                    db.execSQL(exeSql, new Object[]{String.valueOf(installPath), String.valueOf(appId)});
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Sets app_ver to installVer and copies max_ver and install_path from the bean, for the appId
     * row under the UserInfoVO condition. Null values become the text "null" through
     * String.valueOf.
     */
    public void updateAppVer(final AppBean appBean, final String installVer) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    String exeSql = "Update app_list set app_ver = ?,max_ver = ?,install_path = ?"
                            + " where " + UserInfoVO.toDbSqlString() +" and appId = ?";
                    LogUtils.logDebug("updateAppVer sql:"+exeSql);
                    db.execSQL(exeSql, new Object[]{String.valueOf(installVer), String.valueOf(appBean.getMaxVersion()),
                            String.valueOf(appBean.getInstallPath()), String.valueOf(appBean.getAppId())});
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }

            }
        }).start();
    }
    
    /**
     * Sets the new_app flag of the appId row under the UserInfoVO condition. upstate is an int
     * concatenated as a bare number, so only appId is bound.
     */
    public void updateNewAppState( final String appId, final int upstate) {
        new Thread(new Runnable() {
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(mContext);
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    String exeSql = "Update app_list set new_app = " + upstate
                            + " where " + UserInfoVO.toDbSqlString() +" and appId = ?";
                    db.execSQL(exeSql, new Object[]{String.valueOf(appId)});
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }
            }
        }).start();
    }

}
