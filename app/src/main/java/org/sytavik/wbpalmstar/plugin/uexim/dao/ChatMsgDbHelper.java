/*
 * Opens the shared message database for one conversation partner, whose id is turned into a table
 * name. Each partner therefore gets a separate message table in the same file.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ChatMsgDbHelper extends BaseMsgDbHelper {

	private String	receiver;

	public ChatMsgDbHelper(Context context, String uid) {
		super(context);
		// An empty id is rejected with the same NullPointerException as a null one.
		if (uid == null || uid.length() == 0) {
			throw new NullPointerException("uid can not be null");
		}
		this.receiver = uid;
	}

	public String getTableName() {
		// Dashes, dots and commas are replaced; for example, "a-b.c" becomes msg_a_b__c.
		String createName = receiver.replace("-", "_").replace(".", "__").replace(",", "___");
		return TABLE_PREFIX + createName;
	}

	public String getReceiver() {
		return receiver;
	}

	//表结构
	public String getCreateTableSQL() {
		String sql = "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" + FIELD_ID + " PRIMARY KEY, " + 
				FIELD_CONTENT + ", " + FIELD_CREATE_TIME + ", " + 
				FIELD_LONGITUDE + ", " + FIELD_LATITUDE + ", " + FIELD_DURATION + ", " + FIELD_TYPE + ", " + FIELD_BIZCARD_UID + ", " + FIELD_IS_SEND_MESSAGE + ", " + FIELD_MSG_STATUS + 
				", " + FIELD_MSG_VOICESTATUS + ", " + FIELD_SEND_STATE + ", " + FIELD_MSG_SERVERURL + ", " + FIELD_MSG_FILESTATUS + ", " + FIELD_MSG_CHATNAME+ ")";
		return sql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getCreateTableSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only this partner's table is dropped and rebuilt, losing its messages.
		String sql = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(sql);
		onCreate(db);
	}

}
