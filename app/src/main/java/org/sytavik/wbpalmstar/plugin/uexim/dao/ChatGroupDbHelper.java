/*
 * Defines the group-summary table inside the shared message database and creates it when this
 * helper is the first to open the file. ChatGroupDao also runs getCreateTableSQL itself, because
 * the file may already exist at the current version without this table.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.sytavik.wbpalmstar.base.BDebug;

public class ChatGroupDbHelper extends BaseMsgDbHelper {

	public static final String			TAG									= "ChatGroupDbHelper";

	public static final String			TABLE_CHAT_GROUP_USER				= "t_chatgroup";

	public static final String			FIELD_IM_GROUP_ID					= "im_group_id";				//聊天会话的imid
	public static final String			FIELD_LAST_MSG_TYPE					= "lastmsgtype";				//最后一次聊天内容的类型
	public static final String			FIELD_UN_READ_COUNT					= "unreadcount";				//未读消息数量	
	public static final String			FIELD_LAST_MSG_CONTENT				= "lastmsgcontent";				//最后一次聊天内容
	public static final String			FIELD_LAST_MSG_TIME					= "lastmsgtime";				//最后一次聊天内容时间
	public static final String			FIELD_LAST_MSG_TOP					= "msgTop";						//聊天是否置顶	1：是	0：否	
	public static final String			FIELD_LAST_MSG_STATUS				= "msgStatus";					//消息的状态
	public static final String			FIELD_LAST_ROOMNAME					= "roomName";					//群组的名称
	public static final String			FIELD_LAST_CHATTYPE					= "chatType";					//会话类型

	/**
	 * Only _id has a declared type. The other columns have none, so SQLite stores whatever type
	 * each insert supplies, such as the long lastmsgtime and the text roomName.
	 */
	public static final String			CREATE_TABLE_SQL					= "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_GROUP_USER + "(" + BaseMsgDbHelper.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
																					FIELD_IM_GROUP_ID + ", " +
																					FIELD_LAST_MSG_TYPE + ", " + 
																					FIELD_UN_READ_COUNT + ", " + 
																					FIELD_LAST_MSG_CONTENT + ", " + 
																					FIELD_LAST_MSG_TIME + ", " + 
																					FIELD_LAST_MSG_TOP + ", " + 
																					FIELD_LAST_MSG_STATUS+ ", " +
																					FIELD_LAST_ROOMNAME+ ", " +
																					FIELD_LAST_CHATTYPE +
																			")";

	public ChatGroupDbHelper(Context context) {
		super(context);
	}

	public String getCreateTableSQL() {
		return CREATE_TABLE_SQL;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        try {
            // A failure here is logged and swallowed, so the file still opens and the table can be
            // created later by the IF NOT EXISTS call in ChatGroupDao.
            db.execSQL(CREATE_TABLE_SQL);
        } catch (SQLException e) {
            BDebug.e(TAG, "onCreate() Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping and recreating discards every group summary when VERSION rises; only this table
		// is touched.
		String sql = "DROP TABLE IF EXISTS " + TABLE_CHAT_GROUP_USER;
		db.execSQL(sql);
		onCreate(db);
	}
}
