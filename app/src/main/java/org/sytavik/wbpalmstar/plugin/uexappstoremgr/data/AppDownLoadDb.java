/*
 * Static helpers that record download tasks in the Downloader table, one row per download URL
 * holding local path, total size, bytes done, a timestamp and package type. Most methods open a
 * fresh AppDownLoadDbHelper through creatTaskTable, run one statement, and close both the database
 * and the helper before returning, so no connection is kept between calls. deleteUpdateFromDb and
 * getFilePathFromDownload use the shared AppDownLoadDbHelper instance instead. Every value,
 * including sizes and times, is written as text via String.valueOf.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;

public class AppDownLoadDb implements AppStoreConstant {

	/**
	 * 把用户任务添加到数据库，已存在时不添加
	 * @param ctx
	 *            Context
	 * @param url
	 *            下载地址，用于标识任务
	 * @param filePath
	 *            文件在本地的路径
	 * @param fileSize
	 *            下载文件的大小
	 * @param pkgType
	 *            包类型
	 */
	public static void addTaskToDB(Context ctx, String url, String filePath,
			long fileSize, String pkgType) {
		// When opening fails, creatTaskTable returns null and the task is silently not recorded.
		DataBaseInfo info = creatTaskTable(ctx);
		if (info != null) {
			// selectTaskFromDB opens and closes its own helper, so this check runs on a second
			// connection while info is still open. An existing row for the URL makes the call
			// return without inserting, which keeps one row per URL.
			String[] taskInfo = selectTaskFromDB(ctx, url);
			if (taskInfo != null) {
				info.mDatabase.close();
				info.mDatabaseHelper.close();
				return;
			}
			String content = "INSERT INTO Downloader (url,filePath,fileSize,downSize,time,pkgType) VALUES "
					+ "(?,?,?,?,?,?)";
			// downSize starts at "0" and time at the current SystemTime value. A null url is
			// stored as the text "null" because String.valueOf turns null into that word, and a
			// fileSize of 1024 is stored as "1024".
			info.mDatabase.execSQL(content, new Object[] { String.valueOf(url),
					String.valueOf(filePath), String.valueOf(fileSize), "0",
					String.valueOf(SystemTime.getNowTime()), String.valueOf(pkgType) });
			info.mDatabase.close();
			info.mDatabaseHelper.close();
		}
	}

	/**
	 * Returns a new helper and its database paired in DataBaseInfo, or null if either could not be
	 * created; the caller owns both and must close them.
	 */
	private static DataBaseInfo creatTaskTable(Context ctx) {
		DataBaseInfo info = null;
		try {
			AppDownLoadDbHelper dbHelper = new AppDownLoadDbHelper(ctx);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			info = new DataBaseInfo();
			info.mDatabaseHelper = dbHelper;
			info.mDatabase = db;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 从数据库删除任务
	 * @param ctx
	 *            Context
	 * @param url
	 *            要删除任务的下载地址
	 * @throws SQLException
	 */
	public static void deleteTaskFromDB(Context ctx, String url)
			throws SQLException {
		DataBaseInfo info = creatTaskTable(ctx);
		if (info != null) {
			String content = "DELETE FROM Downloader" + " WHERE url = ?";
			// Deletes every row whose url matches; a URL with no row leaves the table unchanged.
			info.mDatabase.execSQL(content, new Object[] { String.valueOf(url) });
			info.mDatabase.close();
			info.mDatabaseHelper.close();
		}
	}
    
    /**
     * Deletes the row whose url column equals the given appId, using the shared helper's writable
     * database; synchronized on the class so two calls do not interleave.
     */
    public static synchronized void deleteUpdateFromDb( Context context, String appId ){
        SQLiteDatabase database  = AppDownLoadDbHelper.getDB( context );
        try{
            String content = "DELETE FROM Downloader WHERE url=?";
            database.execSQL( content, new Object[]{ String.valueOf( appId ) } );
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if( null != database ){
                database.close();
            }
        }
    }
    
    public static String[] getFilePathFromDownload( Context context, String importUrl ){
        String[] result = null;
        AppDownLoadDbHelper dbHelper = AppDownLoadDbHelper.getInstance( context );
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM Downloader WHERE url=?";
        Cursor cursor = database.rawQuery( sql, new String[]{ String.valueOf( importUrl ) } );
        // Only the first matching row is read; the result is {filePath, fileSize}, or null when no
        // row matches.
        if( null != cursor && cursor.getCount() > 0 ){
            cursor.moveToNext();
            String filePath = cursor.getString( cursor.getColumnIndex( "filePath" ) );
            String fileSize = cursor.getString( cursor.getColumnIndex( "fileSize" ) );
            result = new String[]{ filePath, fileSize };
        }
        if( null != cursor ){
            cursor.close();
        }
        return result;
    }

    /**
     * Returns true when the URL is empty or no Downloader row exists for it, and false only when a
     * task for that URL is still recorded.
     */
    public static boolean isInstallReport (Context context, String importUrl) {
        if (TextUtils.isEmpty(importUrl)) {
            return true;
        }
        String[] appInfo = AppDownLoadDb.selectTaskFromDB(context, importUrl);
        if (appInfo == null) {
            return true;
        }
        return false;
    }

	/**
	 * 根据url从数据库中查找用户任务
	 * @param ctx
	 *            Context
	 * @param url
	 *            任务的下载地址
	 * @return 所查任务的filePath,fileSize,downSize,time,pkgType；没有该任务时返回null
	 */
	public static String[] selectTaskFromDB(Context ctx, String url) {
		DataBaseInfo info = creatTaskTable(ctx);
		String[] taskInfo = null;
		if (info != null) {
			String content = "SELECT * FROM Downloader" + " WHERE url = ?";
			Cursor cursor = info.mDatabase.rawQuery(content,
					new String[] { String.valueOf(url) });
			if (cursor != null) {
				int filePath = cursor.getColumnIndex("filePath");
				int fileSize = cursor.getColumnIndex("fileSize");
				int downSize = cursor.getColumnIndex("downSize");
				int time = cursor.getColumnIndex("time");
				int pkgType = cursor.getColumnIndex("pkgType");
				// If several rows share the URL, each pass overwrites taskInfo, so the last row
				// read is returned.
				while (cursor.moveToNext()) {
					String filePath_value = cursor.getString(filePath);
					String fileSize_value = cursor.getString(fileSize);
					String downSize_value = cursor.getString(downSize);
					String time_value = cursor.getString(time);
					String pkg_type = cursor.getString(pkgType);
					taskInfo = new String[] { filePath_value, fileSize_value,
							downSize_value, time_value, pkg_type };

				}
			}
			cursor.close();
			info.mDatabase.close();
			info.mDatabaseHelper.close();
		}
		// 没有该任务时返回null
		return taskInfo;
	}

	/**
	 * update to the database
	 * @param ctx
	 *            Context
	 * @param url
	 *            任务的下载地址
	 * @param downSize
	 *            需要更新的数据
	 */
	public static void updateTaskFromDB(Context ctx, String url, long downSize) {
		DataBaseInfo info = creatTaskTable(ctx);
		if (info != null) {
			// Refreshes the timestamp with each progress write; rows whose URL does not match are
			// untouched, and no row is created when none matches.
			String content = "UPDATE Downloader SET time = ?,downSize =?  WHERE url = ?";
			info.mDatabase.execSQL(content, new Object[] {
					String.valueOf(SystemTime.getNowTime()), String.valueOf(downSize),
					String.valueOf(url) });
			info.mDatabase.close();
			info.mDatabaseHelper.close();
		}
	}

	public static void updateTaskFromDB(Context ctx, String url,
			String filePath, long downSize) {
		DataBaseInfo info = creatTaskTable(ctx);
		if (info != null) {
			// Works like the two-argument update but also replaces the stored local path.
			String content = "UPDATE Downloader SET time = ?, filePath=?, downSize =?  WHERE url = ?";
			info.mDatabase.execSQL(content, new Object[] {
					String.valueOf(SystemTime.getNowTime()), String.valueOf(filePath),
					String.valueOf(downSize), String.valueOf(url) });
			info.mDatabase.close();
			info.mDatabaseHelper.close();
		}
	}

	/**
	 * Pairs a helper with the database it opened so callers can close both.
	 */
	static class DataBaseInfo {
		AppDownLoadDbHelper mDatabaseHelper;
		SQLiteDatabase mDatabase;
	}
}
