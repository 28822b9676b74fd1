/*
 * Opens plugin_appstoremgr_downloader.db at schema version 2, creating the Downloader task table
 * and an update_info table with IF NOT EXISTS. Callers either construct their own instance or
 * share one that getInstance creates lazily; getDB returns the shared instance's writable
 * database.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppCanDatabaseUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;

public class AppDownLoadDbHelper extends SQLiteOpenHelper implements
		AppStoreConstant {
	Context context;
	private static final String F_CREATETABLE_SQL = "CREATE TABLE IF  NOT EXISTS Downloader(_id INTEGER PRIMARY KEY,url TEXT,filePath TEXT,fileSize TEXT,downSize TEXT,time TEXT, pkgType TEXT)";
	private static AppDownLoadDbHelper mDatabaseHelper;


	public AppDownLoadDbHelper(Context context) {
		super(context, "plugin_appstoremgr_downloader.db", null, 2);
		this.context = context;
	}


	public static synchronized AppDownLoadDbHelper getInstance(
			Context context) {

		if (mDatabaseHelper == null) {
			// The first Context passed is kept for the life of the process; later contexts are
			// ignored.
			mDatabaseHelper = new AppDownLoadDbHelper(context);
		}
		return mDatabaseHelper;
	}
	public static synchronized SQLiteDatabase getDB(Context context) { 
		return getInstance(context).getWritableDatabase(); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = F_CREATETABLE_SQL;
		db.execSQL(sql);
			db.execSQL(CREATE_UPDATE_TABLE);
	}
	
	private final static String CREATE_UPDATE_TABLE = "CREATE TABLE IF  NOT EXISTS update_info(_id INTEGER PRIMARY KEY, position INTEGER, " +
	        "appId TEXT, filePath TEXT, ver TEXT)";

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns the create statements so absent tables are built, then requests pkgType for files
		// whose Downloader table predates it.
		onCreate(db);
		AppCanDatabaseUtils.addColumn(db, "Downloader", "pkgType", "TEXT");
	}
}
