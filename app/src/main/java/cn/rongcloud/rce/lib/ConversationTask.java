/*
 * Keeps per-conversation settings (pinned flag, do-not-disturb flag and background image URL) in
 * the local table t_conversation, mirroring the server. Each setter sends an HTTP PUT first and
 * writes the row locally only after the server accepts it. A full fetch sends the stored version,
 * wipes the table, rewrites it from the response and then saves the returned version in both
 * VersionHelper and conversationStateVersion. That fetch runs at sync, on a lookup when the
 * version is -1, and on an incoming conversation-setting UpdateStatusMessage, which then notifies
 * observers. onInit creates the observer list, so it must run before observers are added or
 * removed.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalConversationInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationTask extends ITask {
    /**
     * Endpoint paths passed to the HTTP helper; the three setting endpoints take PUT, and the base
     * path serves the full fetch with GET.
     */
    private static final String CONVERSATION = "/conversation";
    private static final String CONVERSATION_TOP = CONVERSATION + "/top";
    private static final String CONVERSATION_NOT_DISTURB = CONVERSATION + "/notdisturb";
    private static final String CONVERSATION_BACKGROUD = CONVERSATION + "/background";

    /**
     * Called with the full list returned by a server refresh, not just the conversations that
     * changed.
     */
    public interface ConversationStateChangedObserver extends ITaskObserver {
        void onChanged(List<ConversationInfo> conversationInfos);
    }

    /**
     * Stays null until onInit assigns it.
     */
    private List<ConversationStateChangedObserver> observerList;

    /**
     * Server version of the last snapshot written to the table; onPrepareSyncData loads it from
     * VersionHelper, and a successful fetch that returns data replaces it.
     */
    private long conversationStateVersion;


    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class.
     */
    private static class SingleTonHolder {
        private static ConversationTask sIns = new ConversationTask();
    }

    public static ConversationTask getInstance() {
        return SingleTonHolder.sIns;
    }


    private ConversationTask() {

    }

    /**
     * 清除数据库中的所有会话数据
     */
    private void clearConversationInfosFromDB() {
        // Deletes every row in one transaction; the replace step that follows then refills the
        // table in its own transaction.
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("DELETE FROM t_conversation");
        statement.executeUpdateDelete();
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 从DB中获取指定会话的会话信息
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     */
    private ConversationInfo getConversationInfoFromDb(int conversationType, String targetId) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        // The type is concatenated into the SQL as an int while targetId is bound; when no row
        // matches, the method returns null.
        Cursor cursor = database.rawQuery("SELECT * from t_conversation WHERE cid = ? and type = " + conversationType, new String[]{targetId});
        ConversationInfo conversationInfo = null;
        if (cursor.moveToFirst()) {
            conversationInfo = new ConversationInfo();
            conversationInfo.setTargetId(targetId);
            conversationInfo.setConversationType(conversationType);
            conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
            // Flags are stored as integers, and only the value 1 reads as true; 0 or any other
            // value reads as false.
            conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
            conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
        }
        cursor.close();
        return conversationInfo;
    }

    /**
     * 通过调用服务器接口获取用户的会话设置
     *
     * @param version  版本号
     * @param callback
     */
    private void getConversationInfoListFromServer(long version, final Callback<List<ConversationInfo>> callback) {
        // The version goes out as its decimal text, for example 42 becomes "42".
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(CONVERSATION, paramMap, new HttpClientHelper.Callback<InternalConversationInfo>() {
            @Override
            public void onSuccess(InternalConversationInfo responseBean) {
                if (responseBean != null) {
                    // The table and the stored version change only when the response carries data;
                    // a response with null data leaves both as they were.
                    if (responseBean.getData() != null) {
                        syncConversationInfoToDB(responseBean.getData());
                        // Runs after the table rewrite, so an exception during the rewrite leaves
                        // the old version in place.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION, responseBean.getVersion());
                        conversationStateVersion = responseBean.getVersion();
                    }
                    if (callback != null) {
                        // The callback gets the response's data, which may be null.
                        callback.onSuccess(responseBean.getData());
                    }
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * 将指定的背景图以会话ID的方式保存到数据库
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param backgroundUrl    图片的url
     */
    private void insertOrUpdateBackground(int conversationType, String targetId, String backgroundUrl) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        // The existence check decides between an UPDATE, which keeps the row's top and dnd values,
        // and an INSERT, which sets only cid, type and bg.
        Cursor cursor = database.rawQuery("select * from t_conversation where type = " + conversationType + " and cid = ?", new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement statement = database.compileStatement("update t_conversation set bg = ? where type = ? and cid = ?");
            statement.bindString(1, backgroundUrl);
            statement.bindLong(2, conversationType);
            statement.bindString(3, targetId);
            statement.executeUpdateDelete();
            statement.close();
        } else {
            // top and dnd are not listed, so they take the table's column defaults on a new row.
            SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, bg)  VALUES(?, ?, ?)");
            statement.bindString(1, targetId);
            statement.bindLong(2, conversationType);
            statement.bindString(3, backgroundUrl);
            statement.executeInsert();
            statement.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 将指定会话的会话免打扰状态保存到数据库
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param disturbState     免打扰状态的值
     */
    private void insertOrUpdateDisturbState(int conversationType, String targetId, int disturbState) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        // Same update-or-insert pattern as the background method, applied to the dnd column; a new
        // row leaves top and bg at their defaults.
        Cursor cursor = database.rawQuery("select * from t_conversation where type = " + conversationType + " and cid = ?", new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement statement = database.compileStatement("update t_conversation set dnd = ? where type = ? and cid = ?");
            statement.bindLong(1, disturbState);
            statement.bindLong(2, conversationType);
            statement.bindString(3, targetId);
            statement.executeUpdateDelete();
            statement.close();
        } else {
            SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, dnd)  VALUES(?, ?, ?)");
            statement.bindString(1, targetId);
            statement.bindLong(2, conversationType);
            statement.bindLong(3, disturbState);
            statement.executeInsert();
            statement.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 将指定会话保存到DB中
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param topState         置顶状态
     */
    private void insertOrUpdateTopState(int conversationType, String targetId, int topState) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        // Same update-or-insert pattern, applied to the top column; a new row leaves dnd and bg at
        // their defaults.
        Cursor cursor = database.rawQuery("select * from t_conversation where type = " + conversationType + " and cid = ?", new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement statement = database.compileStatement("update t_conversation set top = ? where type = ? and cid = ?");
            statement.bindLong(1, topState);
            statement.bindLong(2, conversationType);
            statement.bindString(3, targetId);
            statement.executeUpdateDelete();
            statement.close();
        } else {
            SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top)  VALUES(?, ?, ?)");
            statement.bindString(1, targetId);
            statement.bindLong(2, conversationType);
            statement.bindLong(3, topState);
            statement.executeInsert();
            statement.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 将从服务器获取的会话信息更新到DB中
     *
     * @param conversationList 会话信息列表
     */
    private void syncConversationInfoToDB(List<ConversationInfo> conversationList) {
        // Clearing first means conversations missing from the server list lose their local rows,
        // so the table ends up matching the response exactly.
        clearConversationInfosFromDB();
        updateConversationInfoToDB(conversationList);
    }

    /**
     * 更新数据库中的会话信息
     *
     * @param conversationList 会话信息列表
     */
    private void updateConversationInfoToDB(List<ConversationInfo> conversationList) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        // Compiled once and reused for every row; clearBindings resets the previous row's values
        // before each new bind.
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top, dnd, bg)  VALUES(?, ?, ?, ?, ?)");
        database.beginTransaction();
        // An empty list inserts nothing but still commits, so together with the earlier clear it
        // leaves the table empty.
        for (ConversationInfo conversationInfo : conversationList) {
            statement.clearBindings();
            statement.bindString(1, conversationInfo.getTargetId());
            statement.bindLong(2, conversationInfo.getConversationType());
            // Booleans are written as 1 or 0 to match the == 1 checks used when reading.
            statement.bindLong(3, conversationInfo.isTop() ? 1 : 0);
            statement.bindLong(4, conversationInfo.isMute() ? 1 : 0);
            // A null background is bound as an empty value instead of null.
            statement.bindString(5, conversationInfo.getBackground() == null ? "" : conversationInfo.getBackground());
            statement.executeInsert();
        }
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void addConversationStateChangedObserver(ConversationStateChangedObserver observer) {
        observerList.add(observer);
    }

    /**
     * 以会话类型和会话ID的方式获取会话信息
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param callback         成功时返回会话信息对象（不存在时为null）
     */
    public void getConversationInfo(final Conversation.ConversationType conversationType, final String targetId, final SimpleResultCallback<ConversationInfo> callback) {
        // The lookup runs on the dispatcher's work handler rather than the caller's thread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A version of -1 sends a fetch first, and the table is read only after the fetch
                // succeeds.
                if (conversationStateVersion == -1) {
                    getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<ConversationInfo> response) {
                            // Reads the row back from the table refreshed by the fetch rather than
                            // searching the response list.
                            ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                            callback.onSuccess(conversationInfo);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode error) {
                            callback.onFailOnUiThread(error);
                        }
                    });
                } else {
                    ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                    callback.onSuccess(conversationInfo);
                }
            }
        });
    }

    /**
     * 获取DB中的所有会话信息
     */
    public ArrayList<ConversationInfo> getConversationInfoListFromDb() {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        // Maps every row in the table; an empty table gives an empty list rather than null.
        Cursor cursor = database.rawQuery("SELECT * from t_conversation", new String[]{});
        ArrayList<ConversationInfo> conversationInfos = new ArrayList<>();
        while (cursor.moveToNext()) {
            ConversationInfo conversationInfo = new ConversationInfo();
            conversationInfo.setTargetId(cursor.getString(cursor.getColumnIndex("cid")));
            conversationInfo.setConversationType(cursor.getInt(cursor.getColumnIndex("type")));
            conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
            conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
            conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
            conversationInfos.add(conversationInfo);
        }
        cursor.close();
        return conversationInfos;
    }

    @Override
    protected void onInit(Context applicationContext, EABConfig config, TaskDispatcher dispatcher) {
        super.onInit(applicationContext, config, dispatcher);
        observerList = new ArrayList<>();
        // Registers a single router for this task's lifetime to watch incoming IM messages.
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                boolean handled = false;
                if (message.getContent() instanceof UpdateStatusMessage) {
                    // Refreshes only when left is 0 and the command is
                    // Conversation_Setting_Updated; observers are called on the UI thread after
                    // the fetch succeeds.
                    if (left == 0 && ((UpdateStatusMessage) message.getContent()).getCommandType() == UpdateStatusMessage.CommandType.Conversation_Setting_Updated) {
                        getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<ConversationInfo> response) {
                                for (ConversationStateChangedObserver observer : observerList) {
                                    observer.onChanged(response);
                                }
                            }
                        });
                    }
                    // Every UpdateStatusMessage is reported as handled, including those that start
                    // no refresh; other content types return false.
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        // Loads the persisted version so the fetch request sends the last stored snapshot version.
        conversationStateVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION);
        getConversationInfoListFromServer(conversationStateVersion, new Callback<List<ConversationInfo>>() {
            @Override
            public void onSuccess(List<ConversationInfo> responseBean) {
                // The field is read when the callback runs, so it already holds the new version if
                // the response carried data.
                taskDispatcher.handleSyncResult(callback, ConversationTask.this, conversationStateVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode code) {
                taskDispatcher.handleSyncResult(callback, ConversationTask.this, conversationStateVersion, code);
            }
        });
    }

    @Override
    public int onSyncDataCount(UserType userType) {
        // This task counts as one unit of sync work.
        return 1;
    }

    /**
     * 移除数据库中的指定会话
     */
    public void removeConversationInfoFromDb(int conversationType, String targetId) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        // Both the type and the id are bound; only the matching row is deleted.
        SQLiteStatement statement = database.compileStatement("DELETE FROM t_conversation where type = ? and cid = ?");
        statement.bindLong(1, conversationType);
        statement.bindString(2, targetId);
        statement.executeUpdateDelete();
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void removeConversationStateChangedObserver(ConversationStateChangedObserver observer) {
        observerList.remove(observer);
    }

    /**
     * 设置会话背景图
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param fileName         背景图本地地址
     * @param callback         成功时返回true，失败时返回错误码
     */
    public void setConversationBackground(final Conversation.ConversationType conversationType
            , final String targetId, String fileName, final BooleanResultCallback callback) {
        // Uploads the local file first and passes the URL returned by the upload to the PUT; a
        // failed upload skips the PUT and reports the upload's error.
        ThemeTask.getInstance().uploadFile(new File(fileName), new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(final String response) {
                RceLog.d(TAG, "uploaded : " + response);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("conversation_type", conversationType.getValue());
                paramMap.put("target_id", targetId);
                paramMap.put("background_url", response);
                taskDispatcher.getHttpClientHelper().put(CONVERSATION_BACKGROUD, paramMap, new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo responseBean) {
                        // Saves the uploaded URL locally only after the server accepts it, so a
                        // failed PUT leaves the local background unchanged.
                        insertOrUpdateBackground(conversationType.getValue(), targetId, response);
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        callback.onFail(code);
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode error) {
                callback.onFail(error);
            }
        });
    }

    /**
     * 设置会话为免打扰
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param disturb          需要免打扰时传入true, 否则传入false
     * @param callback         成功时返回true，失败时返回错误码
     */
    public void setConversationMuteStatus(final Conversation.ConversationType conversationType, final String targetId, final boolean disturb, final BooleanResultCallback callback) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("conversation_type", conversationType.getValue());
        paramMap.put("target_id", targetId);
        // Sent as 1 or 0, the same encoding later written to the dnd column.
        paramMap.put("not_disturb", disturb ? 1 : 0);

        taskDispatcher.getHttpClientHelper().put(CONVERSATION_NOT_DISTURB, paramMap, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo responseBean) {
                // Written to the local table only after the PUT succeeds; a failure leaves the row
                // as it was.
                insertOrUpdateDisturbState(conversationType.getValue(), targetId, disturb ? 1 : 0);
                callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }
        });
    }

    /**
     * 设置会话为置顶状态
     *
     * @param conversationType 会话类型
     * @param targetId         会话ID
     * @param isTop            必须置顶时传入true,否则传入false
     * @param callback         成功时返回true，失败时返回错误码
     */
    public void setConversationTop(final Conversation.ConversationType conversationType, final String targetId, final boolean isTop, final BooleanResultCallback callback) {
        if (targetId == null) {
            // A null id is rejected before any request is sent.
            throw new IllegalArgumentException("targetId : " + targetId);
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("conversation_type", conversationType.getValue());
        paramMap.put("target_id", targetId);
        paramMap.put("top", isTop ? 1 : 0);
        taskDispatcher.getHttpClientHelper().put(CONVERSATION_TOP, paramMap, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo responseBean) {
                // Written to the local table only after the PUT succeeds, so a failed request
                // leaves the row as it was.
                insertOrUpdateTopState(conversationType.getValue(), targetId, isTop ? 1 : 0);
                callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }
        });
    }
}
