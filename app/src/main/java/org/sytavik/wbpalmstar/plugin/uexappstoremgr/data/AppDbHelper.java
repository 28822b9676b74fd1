/*
 * Opens and maintains the SQLite file gdydappmarket.db at schema version 4 for the app store
 * plugin. On first creation it builds app_list and t_apps from one shared column layout, plus an
 * update_info table and the app_tile_list tile table. Both upgrade and downgrade rerun the create
 * step, whose IF NOT EXISTS clauses leave existing tables alone, and then request columns through
 * AppCanDatabaseUtils.addColumn that older files may lack.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppCanDatabaseUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;

public class AppDbHelper extends SQLiteOpenHelper implements AppStoreConstant {

	/**
	 * 创建更新信息临时表的语句
	 */
	private final static String CREATE_UPDATE = "CREATE TABLE IF NOT EXISTS update_info"
		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "store_id TEXT,"
		+ "appId TEXT,"
		+ "app_name TEXT,"
		+ "app_ver TEXT,"
		+ "file_path TEXT,"
		+ "download_url TEXT)";
	
	/**
	 * 创建应用磁贴表的语句
	 */
	private final static String CREATE_TILE_TABLE = "CREATE TABLE IF NOT EXISTS app_tile_list"
		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "tile_json_str TEXT, "
		+ "tile_id TEXT, "
		+ "tile_app_id TEXT, "
		+ "tile_app_name TEXT, "
		+ "tile_name TEXT, "
		+ "tile_icon TEXT, "
		+ "tile_link_url TEXT, "
		+ "tile_start_page TEXT, "
		+ "tile_version TEXT, "
		+ "tile_add_home_page TEXT, "
		+ "defaultTab TEXT,"
		+ "tenantAccount TEXT,"
		+ "domainName TEXT,"
		+ "loginName TEXT"
		+ ")";

	public AppDbHelper(Context context) {
		// SQLiteOpenHelper compares version 4 with the version stored in the file: a lower stored
		// value triggers onUpgrade, a higher one onDowngrade. No CursorFactory is passed, so
		// default cursors are used.
		super(context, "gdydappmarket.db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// app_list and t_apps share the layout built by createTable, so a column added there
		// appears in both for new installs; existing files get new columns only through the
		// addColumn calls below.
		createTable(db, "app_list");
		createTable(db, "t_apps");
		db.execSQL(CREATE_UPDATE);
		db.execSQL(CREATE_TILE_TABLE);
	}

	/**
	 * 重建缺失的表并补齐旧表中缺少的列
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding downgrade keeps SQLiteOpenHelper from throwing on a file written by a newer
		// schema; onCreate can be reused here because every statement it runs uses IF NOT EXISTS.
		onCreate(db);
		AppCanDatabaseUtils.addColumn(db, "app_list", "wgtAppId", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "wgtAppId", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "default_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "app_list", "remain_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "default_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "remain_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "app_list", "new_app", "INTEGER");
		// A column added to the upgrade list is not requested on downgrade unless it is also added
		// to this list.
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "tile_json_str", "TEXT");
	}

	/**
	 * 重建缺失的表并补齐旧表中缺少的列
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Running onCreate first means a table absent from an older file is built with its full
		// current layout before the column additions run against it.
		onCreate(db);

		AppCanDatabaseUtils.addColumn(db, "app_list", "wgtAppId", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "wgtAppId", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "default_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "app_list", "remain_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "default_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "t_apps", "remain_app", "INTEGER");
		AppCanDatabaseUtils.addColumn(db, "app_list", "new_app", "INTEGER");
		// Columns from isOmmApp onward are requested only for app_list, not for t_apps.
		AppCanDatabaseUtils.addColumn(db, "app_list", "isOmmApp", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "tenantAccount", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "domainName", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "loginName", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_list", "max_ver", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "tile_json_str", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "defaultTab", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "tile_add_home_page", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "tenantAccount", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "domainName", "TEXT");
		AppCanDatabaseUtils.addColumn(db, "app_tile_list", "loginName", "TEXT");
	}

	/**
	 * Splices tableName straight into the SQL, so callers must pass a fixed table name; for
	 * example "t_apps" yields CREATE TABLE IF NOT EXISTS t_apps(_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT, store_id TEXT, ...).
	 */
	private void createTable(SQLiteDatabase db, String tableName) {
		String CREATE_DB_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ tableName
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "store_id TEXT,"
			+ "app_key TEXT,"
			+ "app_name TEXT,"
			+ "type INTEGER,"
			+ "download_url TEXT,"
			+ "icon_url TEXT,"
			+ "state INTEGER,"
			+ "install_path TEXT,"
			+ "mainApp TEXT,"
			+ "app_ver TEXT,"
			+ "max_ver TEXT,"
			+ "certificates_path TEXT,"
			+ "certificates_pwd TEXT,"
			+ "package_name TEXT,"
			+ "certificates_url TEXT,"
			+ "appId TEXT,"
			+ "wgtAppId TEXT,"
			+ "default_app INTEGER,"
			+ "remain_app TEXT,"
			+ "app_size TEXT,"
			+ "new_app INTEGER,"
			+ "isOmmApp TEXT,"
			+ "tenantAccount TEXT,"
			+ "domainName TEXT,"
			+ "loginName TEXT"
			+ ")";

		db.execSQL(CREATE_DB_TABLE);
	}

}
