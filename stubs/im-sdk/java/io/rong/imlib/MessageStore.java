// Stand-in for the IM SDK's local store: one Android SQLite database per user (in memory while no user is known) with
// messages, conversations and settings.
package io.rong.imlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;

class MessageStore extends SQLiteOpenHelper {
    private static final String MESSAGE_COLUMNS = "id, uid, conversation_type, target_id, sender_id, direction, object_name, content, "
            + "sent_time, received_time, sent_status, received_status, extra, receipt, receipt_users";

    /** Decodes a stored body; the client knows the registered message classes. */
    interface Decoder {
        io.rong.imlib.model.MessageContent decode(String objectName, byte[] data);
    }

    private final Decoder decoder;

    MessageStore(Context context, String userId, Decoder decoder) {
        super(context, userId == null ? null : "rongim_" + userId + ".db", null, 1);
        this.decoder = decoder;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, conversation_type INTEGER, target_id TEXT, "
                + "sender_id TEXT, direction INTEGER, object_name TEXT, content BLOB, sent_time INTEGER, received_time INTEGER, "
                + "sent_status INTEGER, received_status INTEGER, extra TEXT, searchable TEXT, receipt INTEGER DEFAULT 0, receipt_users TEXT)");
        db.execSQL("CREATE INDEX messages_conversation ON messages (conversation_type, target_id)");
        db.execSQL("CREATE TABLE conversations (conversation_type INTEGER, target_id TEXT, is_top INTEGER DEFAULT 0, "
                + "notification_status INTEGER DEFAULT 1, unread INTEGER DEFAULT 0, mentioned INTEGER DEFAULT 0, draft TEXT, "
                + "updated INTEGER DEFAULT 0, PRIMARY KEY (conversation_type, target_id))");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    /** Makes the conversation row when missing and moves it to now. */
    private void touchConversation(SQLiteDatabase db, Conversation.ConversationType type, String targetId, long time) {
        ContentValues values = new ContentValues();
        values.put("conversation_type", type.getValue());
        values.put("target_id", targetId);
        values.put("updated", time);
        db.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE conversations SET updated = MAX(updated, ?) WHERE conversation_type = ? AND target_id = ?",
                new Object[]{time, type.getValue(), targetId});
    }

    synchronized int insertMessage(Message message, byte[] content, String searchable, boolean counted, boolean mentioned) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("uid", message.getUId());
            values.put("conversation_type", message.getConversationType().getValue());
            values.put("target_id", message.getTargetId());
            values.put("sender_id", message.getSenderUserId());
            values.put("direction", message.getMessageDirection().getValue());
            values.put("object_name", message.getObjectName());
            values.put("content", content);
            values.put("sent_time", message.getSentTime());
            values.put("received_time", message.getReceivedTime());
            values.put("sent_status", message.getSentStatus() == null ? 0 : message.getSentStatus().getValue());
            values.put("received_status", message.getReceivedStatus() == null ? 0 : message.getReceivedStatus().getFlag());
            values.put("extra", message.getExtra());
            values.put("searchable", searchable);
            int id = (int) db.insert("messages", null, values);
            touchConversation(db, message.getConversationType(), message.getTargetId(), Math.max(message.getSentTime(), message.getReceivedTime()));
            if (counted) {
                db.execSQL("UPDATE conversations SET unread = unread + 1, mentioned = mentioned + ? WHERE conversation_type = ? AND target_id = ?",
                        new Object[]{mentioned ? 1 : 0, message.getConversationType().getValue(), message.getTargetId()});
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    synchronized void updateSent(int id, Message.SentStatus status, long sentTime) {
        ContentValues values = new ContentValues();
        values.put("sent_status", status.getValue());
        if (sentTime > 0) {
            values.put("sent_time", sentTime);
        }
        getWritableDatabase().update("messages", values, "id = ?", args(id));
    }

    synchronized void updateBody(int id, String objectName, byte[] content, String searchable) {
        ContentValues values = new ContentValues();
        values.put("object_name", objectName);
        values.put("content", content);
        values.put("searchable", searchable);
        getWritableDatabase().update("messages", values, "id = ?", args(id));
    }

    synchronized void updateReceivedStatus(int id, int flag) {
        ContentValues values = new ContentValues();
        values.put("received_status", flag);
        getWritableDatabase().update("messages", values, "id = ?", args(id));
    }

    synchronized void updateExtra(int id, String extra) {
        ContentValues values = new ContentValues();
        values.put("extra", extra);
        getWritableDatabase().update("messages", values, "id = ?", args(id));
    }

    /** Marks the sent messages of a conversation up to that time as read by the other side. */
    synchronized void markSentRead(Conversation.ConversationType type, String targetId, long upTo) {
        getWritableDatabase().execSQL("UPDATE messages SET sent_status = ? WHERE conversation_type = ? AND target_id = ? AND direction = ? "
                + "AND sent_status = ? AND sent_time <= ?", new Object[]{Message.SentStatus.READ.getValue(), type.getValue(), targetId,
                Message.MessageDirection.SEND.getValue(), Message.SentStatus.SENT.getValue(), upTo});
    }

    synchronized void setReceipt(int id, int receipt) {
        ContentValues values = new ContentValues();
        values.put("receipt", receipt);
        getWritableDatabase().update("messages", values, "id = ?", args(id));
    }

    /** Adds a reader to a sent message's receipt list; gives the whole list, or null when this user did not send it. */
    synchronized HashMap<String, Long> addReceiptReader(String uid, String userId, long time) {
        Message message = findByUid(uid);
        if (message == null || message.getMessageDirection() != Message.MessageDirection.SEND) {
            return null;
        }
        HashMap<String, Long> readers = message.getReadReceiptInfo().getRespondUserIdList();
        if (readers == null) {
            readers = new HashMap<>();
        }
        readers.put(userId, time);
        ContentValues values = new ContentValues();
        values.put("receipt_users", new JSONObject(readers).toString());
        values.put("receipt", 1);
        getWritableDatabase().update("messages", values, "id = ?", args(message.getMessageId()));
        return readers;
    }

    synchronized Message findByUid(String uid) {
        List<Message> found = queryMessages("uid = ?", args(uid), null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    synchronized Message getMessage(int id) {
        List<Message> found = queryMessages("id = ?", args(id), null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    synchronized List<Message> queryMessages(String where, String[] whereArgs, String order, String limit) {
        List<Message> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("messages", MESSAGE_COLUMNS.split(", "), where, whereArgs, null, null,
                order == null ? "id DESC" : order, limit)) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    private Message read(Cursor c) {
        Message m = new Message();
        m.setMessageId(c.getInt(0));
        m.setUId(c.getString(1));
        m.setConversationType(Conversation.ConversationType.setValue(c.getInt(2)));
        m.setTargetId(c.getString(3));
        m.setSenderUserId(c.getString(4));
        m.setMessageDirection(Message.MessageDirection.setValue(c.getInt(5)));
        m.setObjectName(c.getString(6));
        m.setContent(decoder.decode(c.getString(6), c.getBlob(7)));
        m.setSentTime(c.getLong(8));
        m.setReceivedTime(c.getLong(9));
        m.setSentStatus(Message.SentStatus.setValue(c.getInt(10)));
        m.setReceivedStatus(new Message.ReceivedStatus(c.getInt(11)));
        m.setExtra(c.getString(12));
        if (c.getInt(13) != 0) {
            ReadReceiptInfo info = new ReadReceiptInfo();
            info.setIsReadReceiptMessage(true);
            info.setHasRespond(c.getInt(13) == 2);
            info.setRespondUserIdList(readers(c.getString(14)));
            m.setReadReceiptInfo(info);
        }
        return m;
    }

    private static HashMap<String, Long> readers(String json) {
        HashMap<String, Long> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getLong(key));
            }
        } catch (JSONException e) {
            return map;
        }
        return map;
    }

    /** Messages of a conversation older than oldestId (all when oldestId is -1 or 0), newest first; objectName null for any type. */
    synchronized List<Message> history(Conversation.ConversationType type, String targetId, String objectName, int oldestId, int count) {
        StringBuilder where = new StringBuilder("conversation_type = ? AND target_id = ?");
        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(String.valueOf(type.getValue()));
        whereArgs.add(targetId);
        if (objectName != null) {
            where.append(" AND object_name = ?");
            whereArgs.add(objectName);
        }
        if (oldestId > 0) {
            where.append(" AND id < ?");
            whereArgs.add(String.valueOf(oldestId));
        }
        return queryMessages(where.toString(), whereArgs.toArray(new String[0]), "id DESC", String.valueOf(count));
    }

    /** Messages of a conversation whose searchable words hold the keyword, newest first, sent before beginTime when it is above 0. */
    synchronized List<Message> search(Conversation.ConversationType type, String targetId, String keyword, int count, long beginTime) {
        String where = "conversation_type = ? AND target_id = ? AND searchable LIKE ? ESCAPE '\\'"
                + (beginTime > 0 ? " AND sent_time < " + "?" : "");
        String[] whereArgs = beginTime > 0 ? args(type.getValue(), targetId, like(keyword), beginTime)
                : args(type.getValue(), targetId, like(keyword));
        return queryMessages(where, whereArgs, "sent_time DESC", count > 0 ? String.valueOf(count) : null);
    }

    static String like(String keyword) {
        return "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    synchronized void deleteMessages(int[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (int id : ids) {
            db.delete("messages", "id = ?", args(id));
        }
    }

    synchronized void clearMessages(Conversation.ConversationType type, String targetId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", "conversation_type = ? AND target_id = ?", args(type.getValue(), targetId));
        db.execSQL("UPDATE conversations SET unread = 0, mentioned = 0 WHERE conversation_type = ? AND target_id = ?",
                new Object[]{type.getValue(), targetId});
    }

    synchronized boolean removeConversation(Conversation.ConversationType type, String targetId) {
        return getWritableDatabase().delete("conversations", "conversation_type = ? AND target_id = ?", args(type.getValue(), targetId)) > 0;
    }

    synchronized void clearUnread(Conversation.ConversationType type, String targetId) {
        getWritableDatabase().execSQL("UPDATE conversations SET unread = 0, mentioned = 0 WHERE conversation_type = ? AND target_id = ?",
                new Object[]{type.getValue(), targetId});
        getWritableDatabase().execSQL("UPDATE messages SET received_status = received_status | 1 WHERE conversation_type = ? "
                + "AND target_id = ? AND direction = ?", new Object[]{type.getValue(), targetId, Message.MessageDirection.RECEIVE.getValue()});
    }

    /** Sets a conversation's column, making the row when missing. */
    synchronized void setConversationValue(Conversation.ConversationType type, String targetId, String column, Object value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conversation_type", type.getValue());
        values.put("target_id", targetId);
        values.put("updated", System.currentTimeMillis());
        db.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues update = new ContentValues();
        update.put(column, String.valueOf(value));
        db.update("conversations", update, "conversation_type = ? AND target_id = ?", args(type.getValue(), targetId));
    }

    synchronized int getUnreadCount(Conversation.ConversationType[] types, String targetId) {
        StringBuilder where = new StringBuilder(targetId == null ? "1 = 1" : "target_id = ?");
        List<String> whereArgs = new ArrayList<>();
        if (targetId != null) {
            whereArgs.add(targetId);
        }
        appendTypes(where, whereArgs, types);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT SUM(unread) FROM conversations WHERE " + where, whereArgs.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static void appendTypes(StringBuilder where, List<String> whereArgs, Conversation.ConversationType[] types) {
        if (types == null || types.length == 0) {
            return;
        }
        where.append(" AND conversation_type IN (");
        for (int i = 0; i < types.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            whereArgs.add(String.valueOf(types[i].getValue()));
        }
        where.append(")");
    }

    /** Conversations of those types (all when none given), top ones first, then the latest first. */
    synchronized List<Conversation> conversations(Conversation.ConversationType[] types, String targetId) {
        StringBuilder where = new StringBuilder(targetId == null ? "1 = 1" : "target_id = ?");
        List<String> whereArgs = new ArrayList<>();
        if (targetId != null) {
            whereArgs.add(targetId);
        }
        appendTypes(where, whereArgs, types);
        List<Conversation> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("conversations", new String[]{"conversation_type", "target_id", "is_top",
                        "notification_status", "unread", "mentioned", "draft", "updated"}, where.toString(),
                whereArgs.toArray(new String[0]), null, null, "is_top DESC, updated DESC")) {
            while (c.moveToNext()) {
                Conversation conversation = Conversation.obtain(Conversation.ConversationType.setValue(c.getInt(0)), c.getString(1), null);
                conversation.setTop(c.getInt(2) == 1);
                conversation.setNotificationStatus(Conversation.ConversationNotificationStatus.setValue(c.getInt(3)));
                conversation.setUnreadMessageCount(c.getInt(4));
                conversation.setMentionedCount(c.getInt(5));
                conversation.setDraft(c.getString(6));
                conversation.setSentTime(c.getLong(7));
                List<Message> latest = history(conversation.getConversationType(), conversation.getTargetId(), null, -1, 1);
                if (!latest.isEmpty()) {
                    Message m = latest.get(0);
                    conversation.setLatestMessage(m.getContent());
                    conversation.setLatestMessageId(m.getMessageId());
                    conversation.setObjectName(m.getObjectName());
                    conversation.setSenderUserId(m.getSenderUserId());
                    conversation.setSentTime(m.getSentTime());
                    conversation.setReceivedTime(m.getReceivedTime());
                    conversation.setSentStatus(m.getSentStatus());
                    conversation.setReceivedStatus(m.getReceivedStatus());
                }
                list.add(conversation);
            }
        }
        return list;
    }

    /** Per conversation of those types, how many messages of those object names (any when none given) hold the keyword. */
    synchronized List<Object[]> searchCounts(String keyword, Conversation.ConversationType[] types, String[] objectNames) {
        StringBuilder where = new StringBuilder("searchable LIKE ? ESCAPE '\\'");
        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(like(keyword));
        appendTypes(where, whereArgs, types);
        if (objectNames != null && objectNames.length > 0) {
            where.append(" AND object_name IN (");
            for (int i = 0; i < objectNames.length; i++) {
                where.append(i == 0 ? "?" : ", ?");
                whereArgs.add(objectNames[i]);
            }
            where.append(")");
        }
        List<Object[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT conversation_type, target_id, COUNT(*), MAX(sent_time) FROM messages WHERE "
                + where + " GROUP BY conversation_type, target_id ORDER BY MAX(sent_time) DESC", whereArgs.toArray(new String[0]))) {
            while (c.moveToNext()) {
                out.add(new Object[]{Conversation.ConversationType.setValue(c.getInt(0)), c.getString(1), c.getInt(2)});
            }
        }
        return out;
    }

    synchronized String getSetting(String name) {
        try (Cursor c = getReadableDatabase().query("settings", new String[]{"value"}, "name = ?", args(name), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    synchronized void setSetting(String name, String value) {
        if (value == null) {
            getWritableDatabase().delete("settings", "name = ?", args(name));
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
