/*
 * Stores one summary row per group conversation in the t_chatgroup table, holding the last
 * message, unread count, pin flag, room name and status. Every method opens the database, does its
 * work and closes it in finally, so no connection is held between calls. addChatGroup,
 * updateMessageTop and updateMessageRoomName first run the CREATE TABLE IF NOT EXISTS statement,
 * because the file is shared with other helpers and onCreate only runs for whichever helper opened
 * it first. SQL errors are caught and printed, leaving a false, zero, empty or null result where
 * the method returns one.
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
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;

public class ChatGroupDao {

	private ChatGroupDbHelper	dbHelper	= null;
	public static final String			TAG			= "ChatGroupDao";

	public ChatGroupDao(Context context) {
		// Built from the application context, so the helper does not keep the caller's context
		// alive.
		dbHelper = new ChatGroupDbHelper(context.getApplicationContext());
	}

	/**
	 * Upserts the summary for one group after a message. An existing row gets the new content,
	 * time, type and room name; a new row starts with pin 0 and chat type 2. isMsg false marks the
	 * message unread, so an existing count of 3 becomes 4 and a new row starts at 1. isMsg true
	 * leaves an existing count unchanged and starts a new row at 0. Returns true unless a
	 * SQLException occurs, and false at once for a null id.
	 */
	public boolean addChatGroup(String imAteGroupID, String roomName, String msgContent, long createAt, int msgType, boolean isMsg) {
		if (imAteGroupID == null) {
            return false;
        }
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getWritableDatabase();
			// The table may be missing if another helper created the shared file, since onCreate
			// ran only for that helper.
			db.execSQL(dbHelper.getCreateTableSQL());
			String sql = "SELECT * FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " where " + ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
			c = db.rawQuery(sql, new String[] { imAteGroupID });
			// moveToNext on a fresh cursor tests whether any row matches and, if one does,
			// positions on the first.
			if (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT, msgContent);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TIME, createAt);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE, msgType);
				values.put(ChatGroupDbHelper.FIELD_LAST_ROOMNAME, roomName);
				if (!isMsg) {// 消息未读
					// The increment builds on the count stored in the first matching row only.
					int unMsg = c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT)) + 1;// 添加未读消息数据
					values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, unMsg);
				}
				String whereClause = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
				// The update changes every row with this id. The loop below then removes all but
				// the first by _id, so the group ends with a single row.
				db.update(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, values, whereClause, new String[] { imAteGroupID });
				while (c.moveToNext()) {
					int index = c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_ID));
					db.delete(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, ChatGroupDbHelper.FIELD_ID + "=?", new String[] { index + "" });
				}
			} else {
				ContentValues values = new ContentValues();
				values.put(ChatGroupDbHelper.FIELD_IM_GROUP_ID, imAteGroupID);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT, msgContent);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TIME, createAt);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE, msgType);
				if (!isMsg) {// 消息未读
					values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, 1);
				} else {
                    values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, 0);
                }
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TOP, 0);
				// A new row gets status 2 when the message counts as read and 1 when unread. On
				// the update path the status column is left as it was.
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS, isMsg ? 2 : 1);
				values.put(ChatGroupDbHelper.FIELD_LAST_ROOMNAME, roomName);
				values.put(ChatGroupDbHelper.FIELD_LAST_CHATTYPE, 2);
				db.insert(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, null, values);
			}
			result = true;
		} catch (SQLException ex) {
			BDebug.e(TAG, ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (c != null) {
                c.close();
            }
			// Closing here means the next call reopens the database through the helper.
			if (db != null) {
                db.close();
            }
		}
		return result;
	}

	/**
	 * Sets the stored count to the given value rather than adding to it. A null id, or a group
	 * with no row, changes nothing.
	 */
	public void updateChatGroupUnreadCount(String imGroupID, int unreadcount) {
		if (imGroupID != null) {
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
				String whereClause = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
				ContentValues values = new ContentValues(1);
				values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, unreadcount);
				db.update(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, values, whereClause, new String[] { imGroupID });
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				if (db != null) {
                    db.close();
                }
			}
		}
	}

	/**
	 * Returns true only when at least one row was removed, so an unknown id and a SQL error both
	 * give false.
	 */
	public boolean deleteChatGroupByImGroupID(String imGroupID) {
		boolean result = false;
		if (imGroupID != null) {
			SQLiteDatabase db = null;
			int deldb = 0;
			try{
				db = dbHelper.getWritableDatabase();
				String whereClause = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
				deldb = db.delete(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, whereClause, new String[] { imGroupID });
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			if(deldb > 0){
				result = true;
			}
		}
		return result;
	}

	public void deleteAllChatGroup() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// A null where clause deletes every row; the table itself is kept.
			db.delete(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, null, new String[0]);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
                db.close();
            }
		}
	}

	/**
	 * Pinned rows (msgTop 1) come before unpinned ones, and within each of those sets the newest
	 * lastmsgtime comes first. Both roomName and username are filled from the roomName column. If
	 * an exception is thrown partway, the list keeps the rows read so far.
	 */
	public List<ChatUser> getChatGroupList() {
		List<ChatUser> list = new ArrayList<ChatUser>();
		String sql = "SELECT * FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " ORDER BY " + ChatGroupDbHelper.FIELD_LAST_MSG_TOP + " DESC ," + ChatGroupDbHelper.FIELD_LAST_MSG_TIME + " DESC ";
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(sql, new String[0]);
			if (c != null) {
				int index_im_group_id = c.getColumnIndex(ChatGroupDbHelper.FIELD_IM_GROUP_ID);
				int index_last_msg_content = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT);
				int index_last_msg_time = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TIME);
				int index_last_msg_type = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE);
				int index_msg_unread_count = c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT);
				int index_msg_istop = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TOP);
				int index_msg_status = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS);
				int index_room_name = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_ROOMNAME);
				int index_chat_type = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_CHATTYPE);
				while (c.moveToNext()) {
					ChatUser chatUser = new ChatUser();
					chatUser.setImID(c.getString(index_im_group_id));
					chatUser.setLastMsgContent(c.getString(index_last_msg_content));
					chatUser.setLastMsgTime(c.getLong(index_last_msg_time));
					chatUser.setLastMsgType(c.getInt(index_last_msg_type));
					chatUser.setUnReadCount(c.getInt(index_msg_unread_count));
					chatUser.setMsgTop(c.getInt(index_msg_istop));
					chatUser.setMsgStatus(c.getInt(index_msg_status));
					chatUser.setRoomName(c.getString(index_room_name));
					chatUser.setUsername(c.getString(index_room_name));
					chatUser.setMessageType(c.getInt(index_chat_type));
					list.add(chatUser);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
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

	/**
	 * Returns 0 when the group has no row. If several rows share the id, the last one read wins.
	 */
	public int getGroupUnreadCount(String imGroupId) {
		String sql = "SELECT " + ChatGroupDbHelper.FIELD_UN_READ_COUNT + " FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " WHERE " + ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
		SQLiteDatabase db = null;
		Cursor c = null;
		int unMsg = 0;
		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(sql, new String[] { imGroupId });
			if (c != null) {
				while (c.moveToNext()) {
					unMsg = c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
                c.close();
            }
			if (db != null) {
                db.close();
            }
		}
		return unMsg;
	}

	/**
	 * Sums unreadcount over every group row; for example, rows holding 2, 0 and 5 give 7. An empty
	 * table gives 0.
	 */
	public int getUnreadMsgCount() {
		String sql = "SELECT " + ChatGroupDbHelper.FIELD_UN_READ_COUNT + " FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER;
		SQLiteDatabase db = null;
		Cursor c = null;
		int unMsg = 0;
		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(sql, new String[0]);
			if (c != null) {
				while (c.moveToNext()) {
					int count = c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT));
					unMsg = unMsg + count;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
                c.close();
            }
			if (db != null) {
                db.close();
            }
		}
		return unMsg;
	}

	/**
	 * Sets the pin flag to 1 or 0. When the group has no row yet, it inserts a placeholder with
	 * empty content and room name, the current time, type 1, unread 0, status 2 and chat type 2.
	 * The pin then survives later addChatGroup calls, which never touch msgTop.
	 */
	public void updateMessageTop(String imGroupID, boolean isTop) {
		if (imGroupID != null) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getWritableDatabase();
				db.execSQL(dbHelper.getCreateTableSQL());
				String sql = "SELECT * FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " where " + ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
				c = db.rawQuery(sql, new String[] { imGroupID });
				// Existence check as in addChatGroup. The single-column update leaves all other
				// fields of the row untouched.
				if (c.moveToNext()) {
					// 更新
					String whereClause = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
					ContentValues values = new ContentValues(1);
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TOP, isTop ? 1 : 0);
					db.update(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, values, whereClause, new String[] { imGroupID });
				} else {
					// 新增
					ContentValues values = new ContentValues();
					values.put(ChatGroupDbHelper.FIELD_IM_GROUP_ID, imGroupID);
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT, "");
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TIME, System.currentTimeMillis());
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE, 1);
					values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, 0);
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TOP, isTop ? 1 : 0);
					values.put(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS, 2);
					values.put(ChatGroupDbHelper.FIELD_LAST_ROOMNAME, "");
					values.put(ChatGroupDbHelper.FIELD_LAST_CHATTYPE, 2);
					db.insert(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, null, values);
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				if (c != null) {
                    c.close();
                }
				if (db != null) {
                    db.close();
                }
			}
		}
	}
	
	/**
	 * Unlike updateMessageTop, a missing group is not inserted. The method returns false in that
	 * case, and true once the existing row's room name has been updated.
	 */
	public boolean updateMessageRoomName(String imGroupID, String changeRoomName) {
		boolean result = false;
		if (imGroupID != null) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getWritableDatabase();
				db.execSQL(dbHelper.getCreateTableSQL());
				String sql = "SELECT * FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " where " + ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
				c = db.rawQuery(sql, new String[] { imGroupID });
				if (c.moveToNext()) {
					// 更新
					String whereClause = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
					ContentValues values = new ContentValues(1);
					values.put(ChatGroupDbHelper.FIELD_LAST_ROOMNAME, changeRoomName);
					db.update(ChatGroupDbHelper.TABLE_CHAT_GROUP_USER, values, whereClause, new String[] { imGroupID });
					result = true;
				} 
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				if (c != null) {
                    c.close();
                }
				if (db != null) {
                    db.close();
                }
			}
		}
		return result;
	}

	/**
	 * Looks up one group by the id stored in im_group_id. Returns null when no row matches, and
	 * the last row read when several do.
	 */
	public ChatUser getChatGroupByRoomJid(String roomJid) {
		String sql = "SELECT * FROM " + ChatGroupDbHelper.TABLE_CHAT_GROUP_USER + " WHERE " + ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=?";
		SQLiteDatabase db = null;
		Cursor c = null;
		ChatUser chatUser = null;
		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(sql, new String[] { roomJid });
			if (c != null) {
				int index_im_group_id = c.getColumnIndex(ChatGroupDbHelper.FIELD_IM_GROUP_ID);
				int index_last_msg_content = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT);
				int index_last_msg_time = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TIME);
				int index_last_msg_type = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE);
				int index_msg_unread_count = c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT);
				int index_room_name = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_ROOMNAME);
				int index_msg_istop = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TOP);
				int index_msg_status = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS);
				int index_chat_type = c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_CHATTYPE);
				while (c.moveToNext()) {
					
					chatUser = new ChatUser();
					chatUser.setImID(c.getString(index_im_group_id));
					chatUser.setLastMsgContent(c.getString(index_last_msg_content));
					chatUser.setLastMsgTime(c.getLong(index_last_msg_time));
					chatUser.setLastMsgType(c.getInt(index_last_msg_type));
					chatUser.setUnReadCount(c.getInt(index_msg_unread_count));
					chatUser.setMsgTop(c.getInt(index_msg_istop));
					chatUser.setMsgStatus(c.getInt(index_msg_status));
					chatUser.setRoomName(c.getString(index_room_name));
					chatUser.setUsername(c.getString(index_room_name));
					chatUser.setMessageType(c.getInt(index_chat_type));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
                c.close();
            }
			if (db != null) {
                db.close();
            }
		}
		return chatUser;
	}

}
