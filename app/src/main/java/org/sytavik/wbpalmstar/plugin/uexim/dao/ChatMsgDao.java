/*
 * Stores and queries one conversation's chat messages in SQLite, through a ChatMsgDbHelper built
 * for a single receiver that supplies the table name, the table-creation SQL and the receiver id.
 * Each public method gets a database from that helper, does its work, and closes the database in a
 * finally block, so no connection stays open between calls. Writes map ChatMsg fields to columns,
 * and type 3, 4 and 5 messages add duration, coordinate or bizcard columns. Reads pass their
 * cursors through readCursorData to rebuild ChatMsg lists. Marking a message read can purge all
 * rows with msgStatus 2 when PrivilegeManager disallows saving messages, and clearing the table
 * sends a delete broadcast within the app.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.PrivilegeManager;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;

public class ChatMsgDao {


	public static final String TAG = "uexIM_ChatMsgDao";
	/**
	 * Helper for one receiver's table; every query reads the table name from it.
	 */
	private ChatMsgDbHelper dbHelper;
	/**
	 * Used to send the delete broadcast and to look up the PrivilegeManager save setting.
	 */
	private Context ctx;

	/**
	 * Binds this DAO to one receiver's table. Create one instance per conversation rather than
	 * reusing one across receivers.
	 */
	public ChatMsgDao(Context context, String receiver) {
		dbHelper = new ChatMsgDbHelper(context, receiver);
		ctx=context;
	}

	/**
	 * 添加消息，插入失败时改为按消息id更新
	 * 
	 * @return 插入的行号或更新的行数，失败时为null
	 */
	public String addMsgRecord(ChatMsg chatMsg) {


		if (chatMsg != null) {
			SQLiteDatabase db = null;
			long msgId = -1;
			try {
				db = dbHelper.getWritableDatabase();
				// Runs the helper's table-creation statement on every call, before the insert. If
				// that statement throws an SQLException, the insert is skipped and the method
				// returns null.
				db.execSQL(dbHelper.getCreateTableSQL());
				ContentValues values = new ContentValues();
				// The message's own id is written as _id. updateChatMsgById and every by-id lookup
				// match on this column.
				values.put("_id", chatMsg.getMsgId());
				values.put("content",
						chatMsg.getContent());
				values.put("create_time",
						(Long) chatMsg.getCreateTime());
				values.put("is_send_message", (chatMsg.isSendMsg() ? 1
						: 0));
				values.put("type", chatMsg.getType());
				values.put("send_state", chatMsg.getSendState());
				values.put("msgStatus", chatMsg.getMsgStatus());
				values.put("voiceStatus", chatMsg.getVoiceStatus());
				values.put("serverUrl", chatMsg.getServerUrl());
				values.put("fileStatus",chatMsg.getFileStatus());
				values.put("chatName",chatMsg.getChatName());

				// Only types 3, 4 and 5 store extra columns (duration, longitude and latitude, or
				// bizcard_uid). For other types those columns are left unset.
				switch (chatMsg.getType()) {
				case 3:
					values.put("duration",
							chatMsg.getDuration());
					break;
				case 4:
					values.put("longitude",
							chatMsg.getLongitude());
					values.put("latitude",
							chatMsg.getLatitude());
					break;
				case 5:
					values.put("bizcard_uid",
							chatMsg.getBizCardUid());
					break;
				default:
					break;
				}
				
				// SQLiteDatabase.insert reports a rejected row by returning -1. The catch covers
				// an SQLException raised anyway and leaves msgId at -1, so both paths reach the
				// fallback below.
				try {
					msgId = db.insert(dbHelper.getTableName(), null, values);
				} catch (SQLException e) {
					Log.i(TAG, "insert faild:"+e.getMessage());
				}
				

				// After this fallback, msgId holds an affected-row count instead of a row id.
				// Example: the insert is rejected and returns -1, the update by _id matches 1 row,
				// and the method returns "1". An update matching nothing returns "0", and an
				// update that fails with -1 yields null.
				if(msgId == -1){
					Log.i(TAG, "insert faild: updateChatMsgById");
					msgId = updateChatMsgById(chatMsg);
				}
				
			} catch (SQLException e) {
				BDebug.e(TAG, "addMsgRecord() Exception:"+e.getMessage());
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}			
			return (msgId == -1 ? null : String.valueOf(msgId));
			
		}
		
		return null;
	}
	
	/**
	 * Overwrites a stored message's columns by _id and returns the affected-row count. It returns
	 * -1 when the message or its id is null, or when an SQLException occurs. Unlike addMsgRecord,
	 * it does not write msgStatus, voiceStatus or chatName, so those keep their stored values.
	 */
	public int updateChatMsgById(ChatMsg chatMsg){
		int ret = -1;
		if(chatMsg==null || chatMsg.getMsgId()==null){
			return ret;
		}
		
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			String whereClause = "_id=?";
			
			ContentValues values = new ContentValues();
			values.put("content",
					chatMsg.getContent());
			values.put("create_time",
					(Long) chatMsg.getCreateTime());
			values.put("is_send_message", (chatMsg.isSendMsg() ? 1
					: 0));
			values.put("type", chatMsg.getType());
			values.put("send_state", chatMsg.getSendState());
			values.put("serverUrl", chatMsg.getServerUrl());
			values.put("fileStatus",chatMsg.getFileStatus());
			
			switch (chatMsg.getType()) {
			case 3:
				values.put("duration",
						chatMsg.getDuration());
				break;
			case 4:
				values.put("longitude",
						chatMsg.getLongitude());
				values.put("latitude",
						chatMsg.getLatitude());
				break;
			case 5:
				values.put("bizcard_uid",
						chatMsg.getBizCardUid());
				break;
			default:
				break;
			}
			
			ret = db.update(dbHelper.getTableName(), values,
					whereClause, new String[] { chatMsg.getMsgId() });
			
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(db!=null){
				db.close();
			}
		}
		return ret;
	}
	
	
	/**
	 * 删除消息
	 */
	public boolean deleteMsgRecordById(String msgId) {
		boolean isSuc = false;
		if (msgId != null) {
			SQLiteDatabase db = null;
			int effectedRows = 0;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = "_id=?";
				effectedRows = db.delete(dbHelper.getTableName(), whereClause,
						new String[] { msgId });
			} catch (SQLException e) {
				BDebug.e(TAG, "deleteMsgRecordById() Exception:"+e.getMessage());
				e.printStackTrace();
			}finally {
				if (db != null) {
					db.close();
				}
			}
			// Success means at least one row matched. A null id skips the database entirely and
			// returns false.
			isSuc = effectedRows > 0;
		}
		return isSuc;
	}
	
	public boolean deleteAllMarkMessage(){
		boolean isSuc = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// msgStatus 2 is the value markMsgRead writes. The method returns true whenever the
			// delete raises no SQLException, even if no row matched.
			String whereClause = "msgStatus=2"; 
		db.delete(dbHelper.getTableName(), whereClause,
				null);
		isSuc = true;
		} catch (SQLException e) {
			BDebug.e(TAG, "deleteAllMarkMessage() Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return isSuc;
	}

	/**
	 * 删除所有消息
	 */
	public boolean deleteAllMsgRecords() {
		boolean isSuc = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(dbHelper.getTableName(), null, null);
			isSuc = true;
		} catch (SQLException e) {
			BDebug.e(TAG, "deleteAllMsgRecords() Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}

			// The broadcast sits in finally, so listeners are notified even when the delete threw.
			sendDeleteAllMsgBroadCast(dbHelper.getReceiver());
		}
		return isSuc;
	}
	
	@SuppressLint("NewApi")
	private void sendDeleteAllMsgBroadCast(String receiver) {

		 // The "imid" extra carries the helper's receiver id. setPackage limits delivery to
		 // receivers in this app's own package.
		 Intent intent  = new Intent("com.zywx.xmpp.intent.MESSAGE_DELETE");
				      intent.putExtra("imid",receiver);
				      intent.setPackage(ctx.getPackageName());
				      ctx.sendBroadcast(intent);
	}

	/**
	 * 更新消息发送状态
	 */
	public boolean updateChatMsgSendStateById(String msgId, int sendState) {
		boolean isSuc = false;
		// A null or empty id returns false without opening the database.
		if (msgId != null && msgId.length() != 0) {
			SQLiteDatabase db = null;
			int effectedRows = 0;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = "_id=?";
				ContentValues contentValues = new ContentValues(1);
				contentValues.put("send_state", sendState);
				effectedRows = db.update(dbHelper.getTableName(),
						contentValues, whereClause, new String[] { msgId });
			} catch (SQLException e) {
				BDebug.e(TAG, "updateChatMsgSendStateById() Exception:"+e.getMessage());
				e.printStackTrace();
			}finally {
				if (db != null) {
					db.close();
				}
			}
			isSuc = effectedRows > 0;
		}
		return isSuc;
	}
	
	
	/**
	 * Rewrites create_time, which every list query sorts and filters on, so changing it moves the
	 * message within those results.
	 */
	public boolean updateChatMsgSendTimeById(String msgId, long sendTime) {
		boolean isSuc = false;
		if (msgId != null && msgId.length() != 0) {
			SQLiteDatabase db = null;
			int effectedRows = 0;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = "_id=?";
				ContentValues contentValues = new ContentValues(1);
				contentValues.put("create_time", sendTime);
				effectedRows = db.update(dbHelper.getTableName(),
						contentValues, whereClause, new String[] { msgId });
			} catch (SQLException e) {
				BDebug.e(TAG, "updateChatMsgSendTimeById() Exception:"+e.getMessage());
				e.printStackTrace();
			}finally {
				if (db != null) {
					db.close();
				}
			}
			isSuc = effectedRows > 0;
		}
		return isSuc;
	}
	
	/**
	 * Writes send_state and serverUrl together in one update by _id. It returns true only if a row
	 * matched.
	 */
	public boolean updateChatMsgStateAndserverUrlById(String msgId,
			int sendState,String serverUrl) {
		boolean isSuc = false;
		if (msgId != null && msgId.length() != 0) {
			SQLiteDatabase db = null;
			int effectedRows = 0;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = "_id=?";
				ContentValues contentValues = new ContentValues(2);
				contentValues.put("send_state", sendState);
				contentValues.put("serverUrl",serverUrl);
				effectedRows = db.update(dbHelper.getTableName(),
						contentValues, whereClause, new String[] { msgId });
			} catch (SQLException e) {
				BDebug.e(TAG, "updateChatMsgTimeAndStateById() Exception:"+e.getMessage());
				e.printStackTrace();
			}finally {
				if (db != null) {
					db.close();
				}
			}
			isSuc = effectedRows > 0;
		}
		return isSuc;
	}

	/**
	 * 获取最近count条数据
	 */
	public List<ChatMsg> getRecentChatMsgList(int count) {
		// The inner query picks the ids of the count newest rows by create_time, and the outer
		// query returns them oldest first. Example: times 10, 20, 30, 40 with count 2 select 40
		// and 30, returned as 30, 40. A negative count means no limit in SQLite. The method
		// returns null on SQLException.
		List<ChatMsg> chatMsgList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE "
					+ " _id in ( SELECT _id FROM "
					+ dbHelper.getTableName()
					+ " ORDER BY create_time desc "
					+ " LIMIT " + count + ")"
					+ " ORDER BY create_time";
			cursor = db
					.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getRecentChatMsgList()--->Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * 获取startTime以前的最近的count条数据
	 */
	public List<ChatMsg> getRecentChatMsgList(long startTime, int count) {
		// Same paging as above, but only rows with create_time strictly below startTime qualify.
		// Passing the oldest loaded message's time therefore fetches the page before it without
		// repeating that message. Any exception yields null.
		List<ChatMsg> chatMsgList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE "
					+ " _id in ( SELECT _id FROM "
					+ dbHelper.getTableName() 
					+ " WHERE create_time < "
					+ startTime
					+ " ORDER BY create_time"
					+ " desc LIMIT "
					+ count + ")"
					+ " ORDER BY create_time";
			cursor = db
					.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getRecentChatMsgList()--->Exception:"+e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * 获取会话中的所有消息
	 */
	public List<ChatMsg> getAllChatMsgList() {
		// The query has no ORDER BY, so rows come back in whatever order SQLite yields them.
		List<ChatMsg> chatMsgList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName();
			cursor = db
					.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getAllChatMsgList()--->Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * Column indexes are looked up once, before the loop, and then each row becomes a new ChatMsg.
	 * A null cursor gives an empty list, never null.
	 */
	private List<ChatMsg> readCursorData(Cursor cursor) {
		List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		if (cursor != null) {
			int msgIdCol = cursor.getColumnIndex("_id");
			int contentCol = cursor
					.getColumnIndex("content");
			int timeCol = cursor
					.getColumnIndex("create_time");
			int typeCol = cursor.getColumnIndex("type");
			int isSendCol = cursor
					.getColumnIndex("is_send_message");
			int longitudeCol = cursor
					.getColumnIndex("longitude");
			int latitudeCol = cursor
					.getColumnIndex("latitude");
			int durationCol = cursor
					.getColumnIndex("duration");
			int sendStateCol = cursor
					.getColumnIndex("send_state");
			int bizCardCol = cursor
					.getColumnIndex("bizcard_uid");
			int msgStatusCol = cursor
					.getColumnIndex("msgStatus");
			int voiceStatusCol = cursor
					.getColumnIndex("voiceStatus");
			int serverUrlCol = cursor
					.getColumnIndex("serverUrl");
			int fileStatusCol = cursor
					.getColumnIndex("fileStatus");
			int chatNameIndex = cursor.getColumnIndex("chatName");
			while (cursor.moveToNext()) {
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setMsgId(cursor.getString(msgIdCol));
				chatMsg.setContent(cursor.getString(contentCol));
				chatMsg.setCreateTime(cursor.getLong(timeCol));
				chatMsg.setSendMsg(cursor.getInt(isSendCol) == 1);
				chatMsg.setCreateTime(cursor.getLong(timeCol));
				chatMsg.setSendState(cursor.getInt(sendStateCol));
				chatMsg.setMsgStatus(cursor.getInt(msgStatusCol));
				chatMsg.setVoiceStatus(cursor.getInt(voiceStatusCol));
				int type = cursor.getInt(typeCol);
				chatMsg.setType(type);
				chatMsg.setServerUrl(cursor.getString(serverUrlCol));
				chatMsg.setFileStatus(cursor.getInt(fileStatusCol));
				chatMsg.setChatName(cursor.getString(chatNameIndex));
				// Type-specific fields are read only for the types whose columns addMsgRecord
				// fills. Other messages keep ChatMsg's defaults for those fields.
				switch (type) {
				case 3:
					chatMsg.setDuration(cursor.getInt(durationCol));
					break;
				case 4:
					chatMsg.setLongitude(cursor.getDouble(longitudeCol));
					chatMsg.setLatitude(cursor.getDouble(latitudeCol));
					break;
				case 5:
					chatMsg.setBizCardUid(cursor.getString(bizCardCol));
					break;
				default:
					break;
				}
				
				
				
				chatMsgList.add(chatMsg);
			}
		}

		return chatMsgList;
	}

	/**
	 * 获取startTime以前的消息
	 */
	public List<ChatMsg> getRecentChatMsgList(long startTime) {
		// Like the paged variant but with no LIMIT: it returns every message older than startTime,
		// oldest first.
		List<ChatMsg> chatMsgList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE "
					+ " _id in ( SELECT _id FROM "
					+ dbHelper.getTableName() 
					+ " WHERE create_time < "
					+ startTime
					+ " ORDER BY create_time desc"
					+ ")"
					+ " ORDER BY create_time";
			cursor = db.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getRecentChatMsgList()--->Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	
	public void markMsgRead(String id){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			String whereClause = "_id=?";
			ContentValues values = new ContentValues();
			values.put("msgStatus", 2);
			// a null id marks every message as read
			if(id == null){
				db.update(dbHelper.getTableName(), values, null, null);
			}else{
				db.update(dbHelper.getTableName(), values, whereClause, new String[]{id});
			}
			
			// When PrivilegeManager disallows saving messages, all rows with msgStatus 2 are
			// deleted right after the update, including the ones just marked.
			if(!PrivilegeManager.getIntance(ctx).isEnableSaveMessage()){
				deleteAllMarkMessage();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Counts rows with msgStatus 1 through the cursor's row count, and returns 0 if any exception
	 * occurs.
	 */
	public int getUnreadMsgCount() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int num = 0;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE msgStatus = 1";
			cursor = db.rawQuery(sql, new String[] {});
			num = cursor.getCount();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return num;
	}
	
	
	/**
	 * Sets voiceStatus to 2 for one id. The purge that follows still deletes by msgStatus 2,
	 * whatever the voiceStatus.
	 */
	public void markVoiceRead(String id){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			String whereClause = "_id=?";
			ContentValues values = new ContentValues();
			values.put("voiceStatus", 2);
			db.update(dbHelper.getTableName(), values, whereClause, new String[]{id});
			
			if(!PrivilegeManager.getIntance(ctx).isEnableSaveMessage()){
				deleteAllMarkMessage();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	
	/**
	 * Unlike deleteMsgRecordById, passes id to the delete without a null check. It returns true
	 * only if a row was removed.
	 */
	public boolean deleteRecordById(String id) {
		boolean isSuc = false;
		SQLiteDatabase db = null;
		long effectedLine = -1;
		try {
			db = dbHelper.getWritableDatabase();
			String whereClause = "_id=?";
			effectedLine = db.delete(dbHelper.getTableName(),
					whereClause, new String[] { id });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		isSuc = effectedLine > 0;
		return isSuc;
	}
	
	public ChatMsg getChatMsgById(String id) {
		List<ChatMsg> chatMsgList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
			+ " WHERE _id =?";
			cursor = db
					.rawQuery(sql, new String[] {id});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getChatMsgById()--->Exception:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// Returns the first row of the _id lookup, or null when nothing matched or the query
		// failed.
		return (chatMsgList == null || chatMsgList.size() <= 0) ? null
				: chatMsgList.get(0);
	}
	
	/**
	 * Finds messages of one type older than startTime whose content contains the given text, and
	 * returns up to counts of the newest matches, oldest first. A null content throws
	 * NullPointerException at the contains check, and that exception is not caught here.
	 */
	public List<ChatMsg> getChatMsgByContent(long startTime, String content,
			int counts, int type) {
		List<ChatMsg> list = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "SELECT * FROM " + dbHelper.getTableName()
			+ " WHERE "
			+ " _id in ( SELECT _id FROM "
			+ dbHelper.getTableName()
			+ " WHERE " 
			+ "content"
			+ " LIKE ? AND "
			+ "create_time" 
			+ " < " 
			+ startTime +" AND type = "+type
			+ " ORDER BY create_time DESC LIMIT "
			+ counts + ")"
			+ " ORDER BY create_time";
			// escape LIKE wildcards contained in the search text
			if(content.contains("_") || content.contains("%")){
				// Example: "50%" becomes "50\%", and the bound pattern becomes "%50\%%". The
				// ESCAPE clause makes LIKE treat the backslashed characters literally.
				content=content.replace("_", "\\_").replace("%", "\\%");
				sql = "SELECT * FROM " + dbHelper.getTableName()
				+ " WHERE "
				+ " _id in ( SELECT _id FROM "
				+ dbHelper.getTableName()
				+ " WHERE " 
				+ "content"
				+ " LIKE ? escape '\\' AND "
				+ "create_time" 
				+ " < " 
				+ startTime +" AND type = "+type
				+ " ORDER BY create_time DESC LIMIT "
				+ counts + ")"
				+ " ORDER BY create_time";
			}
			// The search text is bound as a parameter with % on both sides, so it matches anywhere
			// in content.
			cursor = db
					.rawQuery(sql, new String[] { "%" + content + "%" });
			list = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG, "getChatMsgByContent()--->Exception:"+e.getMessage());
			e.printStackTrace();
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
	
	/**
	 * Sets fileStatus for one message by _id. A null or empty id, no matching row, or an
	 * SQLException returns false.
	 */
	public boolean updateChatMsgFileStateById(String msgId, int fileState) {
		boolean isSuc = false;
		if (msgId != null && msgId.length() != 0) {
			SQLiteDatabase db = null;
			int effectedRows = 0;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = "_id=?";
				ContentValues contentValues = new ContentValues(1);
				contentValues.put("fileStatus", fileState);
				effectedRows = db.update(dbHelper.getTableName(),
						contentValues, whereClause, new String[] { msgId });
			} catch (SQLException e) {
				BDebug.e(TAG, "updateChatMsgFileStateById() Exception:"+e.getMessage());
				e.printStackTrace();
			}finally {
				if (db != null) {
					db.close();
				}
			}
			isSuc = effectedRows > 0;
		}
		return isSuc;
	}
	
	/**
	 * 将所有单聊和群聊消息表的文件状态重置为0
	 */
	public boolean updateAllMsgFileState() {
		// isSuc starts true. Each table whose update throws clears it, but the loop continues with
		// the remaining tables.
		boolean isSuc = true;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int effectedRows = 0;
		try {
			db = dbHelper.getWritableDatabase();
			// Selects every table in sqlite_master whose name matches msg_% or group_%, so the
			// reset reaches all those tables in the database, not only this receiver's table.
			String sql = "select name from sqlite_master where type='table' and (name like 'msg_%' or name like 'group_%');";
			cursor = db.rawQuery(sql, null);
			if(cursor != null){
				while(cursor.moveToNext()) { 
					String name = cursor.getString(0);
					try {
						ContentValues contentValues = new ContentValues(1);
						contentValues.put("fileStatus", 0);
						// Example: two tables holding 3 and 0 rows give effectedRows 3, so the
						// method returns true. If every matched table is empty, it returns false.
						effectedRows += db.update(name, contentValues, null, null);
					} catch (Exception e) {
						isSuc = false;
						Log.i("uexIM_updateAllMsgFileState", new StringBuilder(String.valueOf(name))
																.append(" update fial").toString());
					}
				}
			}
			
		} catch (SQLException e) {
			BDebug.e(TAG, "updateAllMsgFileState() Exception:"+e.getMessage());
			isSuc = false;
		}finally {
			if (db != null) {
				db.close();
			}
			if(cursor != null){
				cursor.close();
			}
		}
		// Returns true only when no table update failed and at least one row was updated in total.
		isSuc = isSuc && effectedRows > 0;
		return isSuc;
	}

}
