/*
 * Stores one room's messages in a table named after the room id. It offers insert-or-rewrite for
 * messages, paged reads by create time, text search, and updates of read, voice, file and send
 * state. markMsgRead and markVoiceRead also purge read messages whenever PrivilegeManager says
 * messages may not be kept. Every query returns GroupMsg objects whose receiver is the room id.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.PrivilegeManager;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

/**
 * Data access for the message table of one group room ("group_" + room id, in the same database
 * as the one-to-one tables). Like ChatMsgDao, every method opens and closes its own handle.
 */
public class GroupMsgDao {

	public static final String TAG = "uexIM_GroupMsgDao";
	private GroupMsgDbHelper dbHelper;
	/**
	 * Kept in order to reach the PrivilegeManager singleton when messages are marked read.
	 */
	private Context ctx;

	public GroupMsgDao(Context context, String groupId) {
		dbHelper = new GroupMsgDbHelper(context, groupId);
		ctx = context;
	}

	/**
	 * Table helper for one room; it takes its column names from BaseMsgDbHelper and adds the
	 * room-name column.
	 */
	static class GroupMsgDbHelper extends BaseMsgDbHelper {

		public static final String FIELD_ROOM_NAME = "roomName";
		private String groupId;

		GroupMsgDbHelper(Context context, String groupId) {
			super(context);
			// A null or empty id throws here, before any table name is built.
			if (groupId == null || groupId.length() == 0) {
				throw new NullPointerException("groupId can not be null");
			}
			this.groupId = groupId;
		}

		public String getTableName() {
			return "group_" + groupId.replace("-", "_").replace(".", "__").replace(",", "___").replace("@", "____");
		}

		public String getCreateTableSQL() {
			// No column types are declared, so SQLite uses dynamic typing. The message id is the
			// primary key, which makes a second insert of the same id fail in addGroupMsg.
			return "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" + FIELD_ID + " PRIMARY KEY, " + FIELD_CONTENT + ", "
					+ FIELD_CREATE_TIME + ", " + FIELD_LONGITUDE + ", " + FIELD_LATITUDE + ", " + FIELD_DURATION + ", "
					+ FIELD_TYPE + ", " + FIELD_BIZCARD_UID + ", " + FIELD_IS_SEND_MESSAGE + ", " + FIELD_MSG_STATUS + ", "
					+ FIELD_MSG_VOICESTATUS + ", " + FIELD_SEND_STATE + ", " + FIELD_MSG_SERVERURL + ", "
					+ FIELD_MSG_FILESTATUS + ", " + FIELD_MSG_CHATNAME + ", " + FIELD_SENDER + ", " + FIELD_ROOM_NAME + ")";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getCreateTableSQL());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops only this room's table on a version change and leaves the database's other
			// tables as they are.
			db.execSQL("DROP TABLE IF EXISTS " + getTableName());
			onCreate(db);
		}
	}

	private SQLiteDatabase open() {
		// onCreate runs only when the database file is new, and many rooms share that file, so
		// each open creates this room's table if it is missing.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(dbHelper.getCreateTableSQL());
		return db;
	}

	/**
	 * Inserts the message, or rewrites the row with the same id. Returns the row id or the number
	 * of rows rewritten, or null when neither worked.
	 */
	public String addGroupMsg(GroupMsg msg) {
		if (msg == null) {
			return null;
		}
		SQLiteDatabase db = null;
		long result = -1;
		try {
			db = open();
			ContentValues values = toValues(msg);
			// Only a fresh insert writes the id, read state, voice state and chat name.
			values.put(BaseMsgDbHelper.FIELD_ID, msg.getMsgId());
			values.put(BaseMsgDbHelper.FIELD_MSG_STATUS, msg.getMsgStatus());
			values.put(BaseMsgDbHelper.FIELD_MSG_VOICESTATUS, msg.getVoiceStatus());
			values.put(BaseMsgDbHelper.FIELD_MSG_CHATNAME, msg.getChatName());
			result = db.insert(dbHelper.getTableName(), null, values);
			// insert reports a conflict as -1 instead of throwing. The rewrite then uses toValues,
			// so the row keeps its read state, voice state and chat name.
			if (result == -1 && msg.getMsgId() != null) {
				result = db.update(dbHelper.getTableName(), toValues(msg), "_id=?", new String[] { msg.getMsgId() });
			}
		} catch (SQLException e) {
			BDebug.e(TAG, "addGroupMsg() Exception:" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// For example, a new row gives its rowid such as "12", and a rewrite of one existing row
		// gives "1".
		return result == -1 ? null : String.valueOf(result);
	}

	/**
	 * Fields shared by insert and rewrite; id, msgStatus, voiceStatus and chatName are not
	 * included.
	 */
	private ContentValues toValues(GroupMsg msg) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_CONTENT, msg.getContent());
		values.put(BaseMsgDbHelper.FIELD_CREATE_TIME, msg.getCreateTime());
		values.put(BaseMsgDbHelper.FIELD_IS_SEND_MESSAGE, msg.isSendMsg() ? 1 : 0);
		values.put(BaseMsgDbHelper.FIELD_TYPE, msg.getType());
		values.put(BaseMsgDbHelper.FIELD_SEND_STATE, msg.getSendState());
		values.put(BaseMsgDbHelper.FIELD_MSG_SERVERURL, msg.getServerUrl());
		values.put(BaseMsgDbHelper.FIELD_MSG_FILESTATUS, msg.getFileStatus());
		values.put(BaseMsgDbHelper.FIELD_SENDER, msg.getSender());
		values.put(GroupMsgDbHelper.FIELD_ROOM_NAME, msg.getRoomName());
		values.put(BaseMsgDbHelper.FIELD_DURATION, msg.getDuration());
		values.put(BaseMsgDbHelper.FIELD_LONGITUDE, msg.getLongitude());
		values.put(BaseMsgDbHelper.FIELD_LATITUDE, msg.getLatitude());
		values.put(BaseMsgDbHelper.FIELD_BIZCARD_UID, msg.getBizCardUid());
		return values;
	}

	private int update(ContentValues values, String whereClause, String[] args) {
		SQLiteDatabase db = null;
		// Returns 0 both when nothing matched and when the update failed.
		int rows = 0;
		try {
			db = open();
			rows = db.update(dbHelper.getTableName(), values, whereClause, args);
		} catch (SQLException e) {
			BDebug.e(TAG, "update() Exception:" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rows;
	}

	private int delete(String whereClause, String[] args) {
		SQLiteDatabase db = null;
		// Returns -1 for a failed delete, which keeps it apart from 0 rows matched.
		int rows = -1;
		try {
			db = open();
			rows = db.delete(dbHelper.getTableName(), whereClause, args);
		} catch (SQLException e) {
			BDebug.e(TAG, "delete() Exception:" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rows;
	}

	private List<GroupMsg> query(String sql, String[] args) {
		// Stays null when opening the database or running the query throws, so callers check for
		// null. An error while reading rows returns the rows read so far.
		List<GroupMsg> list = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open();
			c = db.rawQuery(sql, args);
			list = new ArrayList<GroupMsg>();
			while (c.moveToNext()) {
				GroupMsg m = new GroupMsg();
				m.setMsgId(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_ID)));
				m.setContent(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_CONTENT)));
				m.setCreateTime(c.getLong(c.getColumnIndex(BaseMsgDbHelper.FIELD_CREATE_TIME)));
				m.setSendMsg(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_IS_SEND_MESSAGE)) == 1);
				m.setType(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_TYPE)));
				m.setSendState(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_SEND_STATE)));
				m.setMsgStatus(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_MSG_STATUS)));
				m.setVoiceStatus(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_MSG_VOICESTATUS)));
				m.setServerUrl(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_MSG_SERVERURL)));
				m.setFileStatus(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_MSG_FILESTATUS)));
				m.setChatName(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_MSG_CHATNAME)));
				m.setSender(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_SENDER)));
				m.setRoomName(c.getString(c.getColumnIndex(GroupMsgDbHelper.FIELD_ROOM_NAME)));
				m.setDuration(c.getInt(c.getColumnIndex(BaseMsgDbHelper.FIELD_DURATION)));
				m.setLongitude(c.getDouble(c.getColumnIndex(BaseMsgDbHelper.FIELD_LONGITUDE)));
				m.setLatitude(c.getDouble(c.getColumnIndex(BaseMsgDbHelper.FIELD_LATITUDE)));
				m.setBizCardUid(c.getString(c.getColumnIndex(BaseMsgDbHelper.FIELD_BIZCARD_UID)));
				// The room id goes into receiver because the table has no receiver column.
				m.setReceiver(dbHelper.groupId);
				list.add(m);
			}
		} catch (SQLException e) {
			BDebug.e(TAG, "query() Exception:" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	public void deleteAllGroupMsg() {
		// A null where clause deletes every row of this room's table; the table itself remains.
		delete(null, null);
	}

	/**
	 * Removes every message marked read (msgStatus 2).
	 */
	public void deleteAllMarkMessage() {
		delete("msgStatus=2", null);
	}

	public boolean deleteRecordById(String id) {
		return delete("_id=?", new String[] { id }) > 0;
	}

	public List<GroupMsg> getAllGroupMsgList() {
		return query("SELECT * FROM " + dbHelper.getTableName() + " ORDER BY create_time", new String[0]);
	}

	/**
	 * The newest count messages, oldest first.
	 */
	public List<GroupMsg> getRecentGroupMsgList(int count) {
		// Long.MAX_VALUE as the upper bound lets every stored message qualify.
		return getRecentGroupMsgList(Long.MAX_VALUE, count);
	}

	/**
	 * The newest count messages written before startTime, oldest first.
	 */
	public List<GroupMsg> getRecentGroupMsgList(long startTime, int count) {
		String table = dbHelper.getTableName();
		// The inner query picks the rows and the outer one re-sorts them. For example, 100 earlier
		// rows with count 20 give the 20 newest, in ascending time. Both values are bound as
		// strings, so CAST turns them into integers for the comparison and for LIMIT.
		return query("SELECT * FROM " + table + " WHERE _id in (SELECT _id FROM " + table
				+ " WHERE create_time < CAST(? AS INTEGER) ORDER BY create_time DESC LIMIT CAST(? AS INTEGER)) ORDER BY create_time",
				new String[] { String.valueOf(startTime), String.valueOf(count) });
	}

	/**
	 * Every message written before startTime, oldest first.
	 */
	public List<GroupMsg> getRecentGroupMsgList(long startTime) {
		// SQLite treats a negative LIMIT as no limit, so -1 returns every earlier message.
		return getRecentGroupMsgList(startTime, -1);
	}

	/**
	 * Up to counts messages of the given type before startTime whose text contains content.
	 */
	public List<GroupMsg> getGroupMsgByContent(long startTime, String content, int counts, int type) {
		String table = dbHelper.getTableName();
		// Backslash, underscore and percent in the search text are escaped so they match
		// literally; for example, "50%" becomes "%50\%%".
		String pattern = "%" + content.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "%";
		return query("SELECT * FROM " + table + " WHERE _id in (SELECT _id FROM " + table
				+ " WHERE content LIKE ? ESCAPE '\\' AND create_time < CAST(? AS INTEGER) AND type = CAST(? AS INTEGER) ORDER BY create_time DESC LIMIT CAST(? AS INTEGER))"
				+ " ORDER BY create_time",
				new String[] { pattern, String.valueOf(startTime), String.valueOf(type), String.valueOf(counts) });
	}

	public GroupMsg getGroupMsgById(String id) {
		List<GroupMsg> list = query("SELECT * FROM " + dbHelper.getTableName() + " WHERE _id=?", new String[] { id });
		// Returns null both for an unknown id and for a failed query.
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	public int getUnreadMsgCount() {
		// Counts the rows with msgStatus 1 by loading them all.
		List<GroupMsg> list = query("SELECT * FROM " + dbHelper.getTableName() + " WHERE msgStatus=1", new String[0]);
		return list == null ? 0 : list.size();
	}

	/**
	 * Marks one message read, or all of them when id is null.
	 */
	public void markMsgRead(String id) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_MSG_STATUS, 2);
		if (id == null) {
			update(values, null, null);
		} else {
			update(values, "_id=?", new String[] { id });
		}
		// When messages may not be kept, every read message is deleted at once, not only the one
		// just marked.
		if (!PrivilegeManager.getIntance(ctx).isEnableSaveMessage()) {
			deleteAllMarkMessage();
		}
	}

	public void markVoiceRead(String id) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_MSG_VOICESTATUS, 2);
		update(values, "_id=?", new String[] { id });
		// This purges messages whose msgStatus is 2; setting voiceStatus alone does not make this
		// message one of them.
		if (!PrivilegeManager.getIntance(ctx).isEnableSaveMessage()) {
			deleteAllMarkMessage();
		}
	}

	public void updateGroupMsgFileStateById(String msgId, int fileState) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_MSG_FILESTATUS, fileState);
		update(values, "_id=?", new String[] { msgId });
	}

	public void updateGroupMsgSendStateById(String msgId, int sendState) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_SEND_STATE, sendState);
		update(values, "_id=?", new String[] { msgId });
	}

	/**
	 * Returns false when no message has this id.
	 */
	public boolean updateGroupMsgSendTimeById(String msgId, long sendTime) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_CREATE_TIME, sendTime);
		// A null id returns false without opening the database.
		return msgId != null && update(values, "_id=?", new String[] { msgId }) > 0;
	}

	public void updateGroupMsgStateAndserverUrlById(String msgId, int sendState, String serverUrl) {
		ContentValues values = new ContentValues();
		values.put(BaseMsgDbHelper.FIELD_SEND_STATE, sendState);
		values.put(BaseMsgDbHelper.FIELD_MSG_SERVERURL, serverUrl);
		update(values, "_id=?", new String[] { msgId });
	}

	public void updateRoomName(String roomName) {
		ContentValues values = new ContentValues();
		values.put(GroupMsgDbHelper.FIELD_ROOM_NAME, roomName);
		// Rewrites roomName on every row of the table, so older messages carry the new name too.
		update(values, null, null);
	}
}
