/*
 * Keeps the conversation-list rows for one-to-one chats. Each message updates or creates the row
 * for its partner, which carries the last message's content, time and type plus an unread count.
 * Every public method opens the database, runs its statements and closes it again, so calls share
 * no handle. Writes touch only chatType 1 rows, while getChatUserList returns all rows.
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

/**
 * The one-to-one rows (chatType 1) of the conversation list, which shares its table with the
 * group rows of ChatGroupDao (chatType 2).
 */
public class ChatUserDao {

	public static final String TAG = "ChatUserDao";
	private static final String TABLE = ChatGroupDbHelper.TABLE_CHAT_GROUP_USER;
	/**
	 * Limits every write and single-row lookup to chatType 1, so a group row with the same id is
	 * never touched.
	 */
	private static final String WHERE_IMID = ChatGroupDbHelper.FIELD_IM_GROUP_ID + "=? AND "
			+ ChatGroupDbHelper.FIELD_LAST_CHATTYPE + "=1";
	private ChatGroupDbHelper dbHelper;

	public ChatUserDao(Context context) {
		dbHelper = new ChatGroupDbHelper(context.getApplicationContext());
	}

	/**
	 * Runs the helper's create statement on every open, because the platform calls onCreate only
	 * when the database file is new.
	 */
	private SQLiteDatabase open() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(dbHelper.getCreateTableSQL());
		return db;
	}

	/**
	 * Puts the last message of the conversation with imId on its row; an unread message (isRead
	 * false) adds one to the row's unread count.
	 */
	public void addChatUser(String imId, String chatName, String msgContent, long createAt, int msgType, boolean isRead) {
		// A null id returns without writing anything.
		if (imId == null) {
			return;
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open();
			c = db.rawQuery("SELECT * FROM " + TABLE + " WHERE " + WHERE_IMID, new String[] { imId });
			ContentValues values = new ContentValues();
			values.put(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT, msgContent);
			values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TIME, createAt);
			values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE, msgType);
			values.put(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS, isRead ? 2 : 1);
			// A null or empty chatName leaves the name already on the row.
			if (chatName != null && chatName.length() > 0) {
				values.put(ChatGroupDbHelper.FIELD_LAST_ROOMNAME, chatName);
			}
			// For an existing row, an unread message raises the count by one (3 becomes 4); a read
			// message leaves the count as it is.
			if (c.moveToNext()) {
				if (!isRead) {
					values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT,
							c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT)) + 1);
				}
				db.update(TABLE, values, WHERE_IMID, new String[] { imId });
			} else {
				// A new row starts with an unread count of 1 or 0, unpinned, and marked as a
				// one-to-one chat.
				values.put(ChatGroupDbHelper.FIELD_IM_GROUP_ID, imId);
				values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, isRead ? 0 : 1);
				values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TOP, 0);
				values.put(ChatGroupDbHelper.FIELD_LAST_CHATTYPE, 1);
				db.insert(TABLE, null, values);
			}
		} catch (SQLException ex) {
			// Errors are logged and swallowed, so the caller gets no signal that nothing was
			// written.
			BDebug.e(TAG, "addChatUser() Exception:" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Changes only the chatType 1 row for imId; when no such row exists, nothing happens.
	 */
	private void update(ContentValues values, String imId) {
		SQLiteDatabase db = null;
		try {
			db = open();
			db.update(TABLE, values, WHERE_IMID, new String[] { imId });
		} catch (SQLException ex) {
			BDebug.e(TAG, "update() Exception:" + ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Sets the count outright, for example to 0 once the chat is read, and creates no row when
	 * none exists.
	 */
	public void updateChatUserUnreadCount(String imId, int unreadCount) {
		ContentValues values = new ContentValues();
		values.put(ChatGroupDbHelper.FIELD_UN_READ_COUNT, unreadCount);
		update(values, imId);
	}

	/**
	 * Pins or unpins the conversation; a conversation without messages gets an empty row.
	 */
	public void updateMessageTop(String imId, boolean isTop) {
		// update never inserts, so the pin needs a row first. The placeholder row has empty
		// content, type 1, read status and 0 unread.
		if (getUser(imId) == null) {
			addChatUser(imId, "", "", System.currentTimeMillis(), 1, true);
		}
		ContentValues values = new ContentValues();
		values.put(ChatGroupDbHelper.FIELD_LAST_MSG_TOP, isTop ? 1 : 0);
		update(values, imId);
	}

	public void deleteChatUserByImID(String imId) {
		SQLiteDatabase db = null;
		try {
			db = open();
			db.delete(TABLE, WHERE_IMID, new String[] { imId });
		} catch (SQLException ex) {
			BDebug.e(TAG, "deleteChatUserByImID() Exception:" + ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private List<ChatUser> query(String where, String[] args) {
		List<ChatUser> list = new ArrayList<ChatUser>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open();
			// The where text is appended right after the table name, so it must begin with a
			// space. Rows come out pinned first, then by newest last-message time.
			c = db.rawQuery("SELECT * FROM " + TABLE + where + " ORDER BY " + ChatGroupDbHelper.FIELD_LAST_MSG_TOP
					+ " DESC, " + ChatGroupDbHelper.FIELD_LAST_MSG_TIME + " DESC", args);
			while (c.moveToNext()) {
				ChatUser user = new ChatUser();
				user.setImID(c.getString(c.getColumnIndex(ChatGroupDbHelper.FIELD_IM_GROUP_ID)));
				user.setLastMsgContent(c.getString(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_CONTENT)));
				user.setLastMsgTime(c.getLong(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TIME)));
				user.setLastMsgType(c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TYPE)));
				user.setUnReadCount(c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_UN_READ_COUNT)));
				user.setMsgTop(c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_TOP)));
				user.setMsgStatus(c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_MSG_STATUS)));
				user.setRoomName(c.getString(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_ROOMNAME)));
				user.setUsername(c.getString(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_ROOMNAME)));
				user.setMessageType(c.getInt(c.getColumnIndex(ChatGroupDbHelper.FIELD_LAST_CHATTYPE)));
				list.add(user);
			}
		} catch (SQLException ex) {
			BDebug.e(TAG, "query() Exception:" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// On a database error, the rows read so far are returned, which may be none.
		return list;
	}

	private ChatUser getUser(String imId) {
		List<ChatUser> list = query(" WHERE " + WHERE_IMID, new String[] { imId });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Every row of the conversation list, people and groups, pinned ones first, newest first.
	 */
	public List<ChatUser> getChatUserList() {
		return query("", new String[0]);
	}

	public int getUserUnreadCount(String imId) {
		ChatUser user = getUser(imId);
		return user == null ? 0 : user.getUnReadCount();
	}

	/**
	 * Adds up every row of the list, group rows included, because getChatUserList applies no
	 * chat-type filter.
	 */
	public int getUserAndGroupAllMsgUnreadCount() {
		int count = 0;
		for (ChatUser user : getChatUserList()) {
			count += user.getUnReadCount();
		}
		return count;
	}
}
