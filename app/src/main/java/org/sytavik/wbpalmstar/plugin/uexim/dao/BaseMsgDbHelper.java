/*
 * Chooses the SQLite file that every message helper opens, and holds the shared schema constants.
 * Each subclass goes through this constructor, so all of them open the same file at the same
 * VERSION, and each creates only its own table. The file path depends on the login id stored in
 * shared preferences at the moment a helper is built.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public abstract class BaseMsgDbHelper extends SQLiteOpenHelper {

	private static final String		TAG							= "BaseMsgDbHelper";

	public static final String		DB_NAME						= "message.db";

	public static final String		TABLE_PREFIX				= "msg_";

	/**
	 * Shared by every subclass. Raising it makes each helper's onUpgrade run when it next opens
	 * the file, and both ChatGroupDbHelper and ChatMsgDbHelper drop and recreate their table
	 * there.
	 */
	public static final int			VERSION						= 2;

	public static final String		FIELD_ID					= "_id";
	public static final String		FIELD_CONTENT				= "content";
	public static final String		FIELD_LONGITUDE				= "longitude";
	public static final String		FIELD_LATITUDE				= "latitude";
	public static final String		FIELD_BIZCARD_UID			= "bizcard_uid";
	public static final String		FIELD_DURATION				= "duration";
	public static final String		FIELD_TYPE					= "type";
	public static final String		FIELD_SENDER				= "sender";
	public static final String		FIELD_CREATE_TIME			= "create_time";
	public static final String		FIELD_SEND_STATE			= "send_state";
	public static final String		FIELD_IS_SEND_MESSAGE		= "is_send_message";
	public static final String		FIELD_MSG_STATUS			= "msgStatus";
	public static final String 		FIELD_MSG_VOICESTATUS		= "voiceStatus";
	public static final String		FIELD_MSG_SERVERURL			= "serverUrl";
	public static final String		FIELD_MSG_FILESTATUS		= "fileStatus";
	public static final String		FIELD_MSG_CHATNAME			= "chatName";
		
	public BaseMsgDbHelper(Context context) {
		super(context, getMyDatabaseName(context), null, VERSION);
	}

	/**
	 * With imid "u1" stored, the result is <filesDir>/u1/message.db, and the folder is made first.
	 * With no imid, the bare name makes SQLiteOpenHelper use the app's default database folder.
	 */
	public static String getMyDatabaseName(Context context) {

		String databasename = DB_NAME;
		String status = Environment.getExternalStorageState();
		if ((Environment.MEDIA_MOUNTED.equals(status))) {
		}
		SharedPreferences sp = context.getSharedPreferences(
				"xmpp_info", Context.MODE_PRIVATE);
		String username = sp.getString("imid", null);
		if (username != null) {
			// one database per logged-in user, stored under the app files dir
			String filePath = context.getFilesDir().getPath() + "/" + username
					+ "/";
			File f = new File(filePath);
			if (!f.exists()) {
				f.mkdirs();
			}
			databasename = filePath + DB_NAME;
		} else {
			Log.e(TAG, "username is null!!!");
		}
		return databasename;
	}

}
