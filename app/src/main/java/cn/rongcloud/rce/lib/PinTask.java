/*
 * Acts as a singleton client for PIN messages: it calls the REST paths below through the
 * dispatcher's HttpClientHelper to create, delete, confirm, comment on and list pins, and mirrors
 * fetched data into the local tables t_pin_message, t_pin_inbox, t_pin_outbox, t_pin_comment,
 * t_pin_receiver and t_pin_attachment. Some reads go to the server first and fall back to the
 * cache on failure (box pages, comments), while attachments are read cache-first and fetched only
 * when none are cached. Per-box state, the newest send time and whether the last refresh
 * succeeded, is written inside HTTP callbacks and read through the getters. onInit must run before
 * any observer is added, because it creates the observer list and installs an IM router that
 * forwards the six pin message types to observers on the UI handler.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.message.PinCommentMessage;
import cn.rongcloud.rce.lib.message.PinCommentReadMessage;
import cn.rongcloud.rce.lib.message.PinConfirmMessage;
import cn.rongcloud.rce.lib.message.PinDeletedMessage;
import cn.rongcloud.rce.lib.message.PinMessage;
import cn.rongcloud.rce.lib.message.PinNewReceiverMessage;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinCommentInfo;
import cn.rongcloud.rce.lib.model.PinCountInfo;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalPinMessageListInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PIN 信息流管理
 * 包含拉取 PIN 信息流（inbox，outbox，全部）、单条 PIN 信息、未确认 PIN 数量、PIN 评论及最新评论
 * 创建 PIN 消息
 * 查询 PIN 附件
 * PIN 确认（单条、一键确认）
 * 增加 PIN 消息的新接收方
 * 删除 PIN 消息
 * 取消延迟发送
 * 评论 PIN 消息
 */
public class PinTask extends ITask {
    /***************************************************************************************
     *                          内部数据类型定义区
     **************************************************************************************/
    /**
     * 标记消息的收件箱类型
     */
    public enum PinMessageType{
        OUTGOING(0),
        INCOMING(1);
        int value;

        PinMessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 信息流集合类型,包括收件箱、发件箱、所有信息流三个集合
     */
    public enum PinBoxType{
        /**
         * Public methods take these ints, not the enum, as their type argument, and compare
         * against getValue() in if-chains: ALL is 0, INBOX 1, OUTBOX 2.
         */
        ALL(0),
        INBOX(1),
        OUTBOX(2);
        private int value;
        PinBoxType(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    }
    /***************************************************************************************
     *                          地址及参数定义区
     **************************************************************************************/
    //创建PIN
    //地址：POST /pins
    //参数：title, content, send_sms, delayed, delayed_send_time, receiver_ids(Array), attachments(Array)
    //详见：PinMessageInfo
    private static final String PIN_CREATE = "/pins";

    //删除PIN
    //地址：DELETE /pins/pin_uid
    private static final String PIN_DELETE = "/pins/%s";

    //PIN列表
    //地址：GET  /pins?start=xxx&end=xxx&limit=xx&offset=xx
    //  收件箱：GET  /pins/inbox?start=xxx&end=xxx&limit=xx&offset=xx
    //  发件箱：GET  /pins/outbox?start=xxx&end=xxx&limit=xx&offset=xx
    //结果：类型      InternalPinMessageListInfo
    private static final String PIN_ALL               = "/pins";
    /**
     * getPinFromServer picks this path when the box int equals INBOX and the next one for OUTBOX;
     * every other value falls back to PIN_ALL.
     */
    private static final String PIN_GET_INBOX         = "/pins/inbox";
    private static final String PIN_GET_OUTBOX        = "/pins/outbox";

    //PIN详情
    //地址：GET  /pins/pin_uid
    //结果：类型      PinMessageInfo
    private static final String PIN_GET_ONE       = "/pins/%s";

    //PIN附件列表
    //地址：GET  /pins/pin_uid/attachments
    //结果：类型数组  PinAttachmentInfo
    private static final String PIN_GET_ATTACH_LIST   = "/pins/%s/attachments";

    //未确认PIN列表
    //地址：GET  /pins/inbox/unconfirm
    //结果：类型数组  PinMessageInfo
    private static final String PIN_GET_UNCONFIRMED_LIST  = "/pins/inbox/unconfirm";

    //Pin评论列表，最新评论列表
    //地址：GET  /pins/pin_uid/comments?start=xxx&end=xxx
    //结果：类型数组                PinCommentInfo
    private static final String PIN_GET_COMMENT       = "/pins/%s/comments";

    //未确认Pin列表数量
    //地址：GET  /pins/unconfirmedcount
    //结果：整型
    private static final String PIN_UNCONFIRMED_COUNT = "/pins/unconfirmedcount";

    //未读评论列表
    //地址：GET  /pins/unread
    //  收件箱：GET  /pins/inbox/unread
    //  发件箱：GET  /pins/outbox/unread
    //结果：类型数组  PinMessageInfo
    private static final String PIN_ALL_UNREAD_COMMENT_LIST    = "/pins/unread";
    /**
     * getUnreadCommentPinListFromServer picks among these three; any type other than INBOX or
     * OUTBOX uses PIN_ALL_UNREAD_COMMENT_LIST.
     */
    private static final String PIN_INBOX_UNREAD_COMMENT_LIST  = "/pins/inbox/unread";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_LIST = "/pins/outbox/unread";

    //未读评论数量
    //地址：GET  /pins/unreadcommentcount
    //  收件箱：GET  /pins/inbox/unreadcommentcount
    //  发件箱：GET  /pins/outbox/unreadcommentcount
    //结果：整型
    private static final String PIN_UNREAD_COMMENT_COUNT        = "/pins/unreadcommentcount";
    /**
     * getUnreadComment picks among these three count paths, but unlike the list variant it has no
     * default branch, so for a type outside 0, 1 and 2 its url keeps its initial value.
     */
    private static final String PIN_INBOX_UNREAD_COMMENT_COUNT  = "/pins/inbox/unreadcommentcount";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_COUNT = "/pins/outbox/unreadcommentcount";

    //PIN评论
    //地址：POST  /pins/pin_uid/comments
    //参数：comment
    //结果：类型    PinCommentInfo
    private static final String PIN_COMMENT  = "/pins/%s/comments";

    //Pin确认
    //地址：POST  /pins/pin_uid/confirm
    private static final String PIN_CONFIRM  = "/pins/%s/confirm";

    //一键确认
    //地址：  POST  /pins/confirm
    //参数：  ids(id_string[])
    private static final String PIN_CONFIRM_ONE_KEY  = "/pins/confirm";

    //添加新接收方
    //地址：  POST  /pins/pin_uid/receivers
    //参数：  ids(id_string[])
    private static final String PIN_ADD_NEW_RECEIVERS = "/pins/%s/receivers";

    //获取Pin消息接收方列表
    //地址：  GET  /pins/pin_uid/receivers
    //结果：  类型    PinReceiverInfo列表
    private static final String PIN_GET_RECEIVER_LIST = "/pins/%s/receivers";
    //取消延迟发送
    //地址：DELETE /pins/pin_uid/cancel
    private static final String PIN_CANCEL_DELAY = "/pins/%s/cancel";

    //搜索
    private static final String PIN_SEARCH = "/pins/search";

    /***************************************************************************************
     *                          私有数据成员定义区
     **************************************************************************************/
    private List<NewPinNotificationObserver> newPinNotificationObservers;
    /**
     * Send time of the first pin in the latest non-empty page from getPinFromServer for any box,
     * or the last value given to setNewestPinTime; 0 until either happens.
     */
    private long newestPinTime = 0;
    /**
     * Per-box counterparts of newestPinTime, written only through setNewestInboxTime and
     * setNewestOutboxTime, directly or via either setNewestTime overload.
     */
    private long newestInboxTime = 0;
    private long newestOutboxTime = 0;
    /**
     * Outcome of the last getPinFromServer call for each box: true on success, false on failure,
     * read through isUpdateSuccess. They start true, so before any fetch every box reports
     * success.
     */
    private boolean pinUpdateSuccess = true;
    private boolean inboxPinUpdateSuccess = true;
    private boolean outboxPinUpdateSuccess = true;

    /***************************************************************************************
     *                          内部调用函数定义区
     **************************************************************************************/
    private PinTask(){

    }

    /**
     * Reads cached comments for one pin, newest create_dt first. It returns null, not an empty
     * list, when no row matches, and getPinCommentListFromServer uses that null to choose between
     * returning cached comments and passing on the network error.
     */
    private List<PinCommentInfo> getPinCommentsfromDatabase(String pinUid){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String querysql = "SELECT * \n" +
                "FROM t_pin_comment\n" +
                "WHERE pin_uid = ?\n" +
                "ORDER BY create_dt desc";

        Cursor cursor = db.rawQuery(querysql,
                new String[]{pinUid});

        List<PinCommentInfo> list = null;
        // moveToFirst is false for an empty result, which leaves list null.
        if (cursor.moveToFirst()) {
            list = new ArrayList<>();

            do {
                PinCommentInfo item = new PinCommentInfo();
                item.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                item.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
                item.setPublisherUid(cursor.getString(cursor.getColumnIndex("user_id")));
                item.setParentUid(cursor.getString(cursor.getColumnIndex("parent_comment_id")));
                item.setContent(cursor.getString(cursor.getColumnIndex("content")));
                item.setCommentTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Fans one incoming IM message out to every registered observer by posting one Runnable per
     * observer to the UI handler, so observer code runs from the UI handler's queue in
     * registration order, whichever thread delivered the message.
     */
    private void newPinNotification(Message message){
        for(final NewPinNotificationObserver observer : this.newPinNotificationObservers){
            this.taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    observer.onReceiveNewPinNotification(message);
                }
            });
        }
    }

    /**
     * Upserts one attachment row; INSERT OR REPLACE replaces a row that clashes on the table's
     * unique key, so saving the same server list again does not add duplicates.
     */
    private void savePinAttachmentToDB(PinAttachmentInfo pinAttachmentInfo){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String insertsql = "INSERT OR REPLACE INTO t_pin_attachment" +
                "(uid, pin_uid, name, mime_type, size, url, create_dt) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // Each row gets its own transaction, so saving a list commits row by row rather than all
        // or nothing.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(insertsql);
        stmt.bindString(1, pinAttachmentInfo.getUid());
        stmt.bindString(2, pinAttachmentInfo.getPinUid());
        stmt.bindString(3, pinAttachmentInfo.getName());
        stmt.bindString(4, pinAttachmentInfo.getMimeType());
        stmt.bindLong(5, pinAttachmentInfo.getSize());
        stmt.bindString(6, pinAttachmentInfo.getAttachUrl());
        stmt.bindLong(7, pinAttachmentInfo.getCreateTime());
        stmt.executeInsert();
        stmt.close();
        // The transaction is marked successful before it is ended, the pattern under which
        // endTransaction commits the insert instead of rolling it back.
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Upserts one comment into t_pin_comment; of the text columns only content gets a default, the
     * ids and parent id are bound as given.
     */
    private void savePinCommentToDB(PinCommentInfo commentInfo){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String insertsql = "INSERT OR REPLACE INTO t_pin_comment" +
                "(uid, pin_uid, user_id, parent_comment_id, content, create_dt) VALUES (?, ?, ?, ?, ?, ?)";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(insertsql);
        stmt.bindString(1, commentInfo.getUid());
        stmt.bindString(2, commentInfo.getPinUid());
        stmt.bindString(3, commentInfo.getPublisherUid());
        stmt.bindString(4, commentInfo.getParentUid());
        // Null content is stored as empty text, so a comment read back from the cache has content
        // "" rather than null.
        stmt.bindString(5, commentInfo.getContent()==null ? "" : commentInfo.getContent());
        stmt.bindLong(6, commentInfo.getCommentTime());
        stmt.executeInsert();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts one receiver's confirmation state for a pin, storing the confirmed flag as 1 or 0
     * and the confirm time as a long.
     */
    private void savePinReceiverToDB(PinReceiverInfo receiverInfo){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String insertsql = "INSERT OR REPLACE INTO t_pin_receiver" +
                "(user_id, pin_uid, confirmed, confirm_dt) VALUES (?, ?, ?, ?)";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(insertsql);
        stmt.bindString(1, receiverInfo.getReceiverUid());
        stmt.bindString(2, receiverInfo.getPinUid());
        stmt.bindLong(3, (receiverInfo.getConfirmed()?1:0));
        stmt.bindLong(4, receiverInfo.getConfirmTime());
        stmt.executeInsert();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    /***************************************************************************************
     *                          业务调用函数定义区
     **************************************************************************************/
     public interface NewPinNotificationObserver extends ITaskObserver{
        public abstract void onReceiveNewPinNotification(Message message);
     }

    /**
     * Must not be called before onInit, which creates the list; the list allows duplicates, so an
     * observer added twice is notified twice per message.
     */
    public void addNewPinNotificationObserver(NewPinNotificationObserver observer){
        this.newPinNotificationObservers.add(observer);
    }

    /**
     * Posts the receiver ids as the ids field to /pins/{pinUid}/receivers; the success body
     * carries no data, so the callback only gets true. The local receiver table is not touched,
     * and a later getPinReceiverListFromServer upserts the new receivers.
     */
    public void addPinNewReceivers(String pinUid, List<String> receiverIds, final BooleanResultCallback callback){
        // String.format inserts pinUid as-is; a null pinUid becomes the text "null" in the path.
        String url = String.format(PIN_ADD_NEW_RECEIVERS, pinUid);
        Map<String, Object> map = new HashMap<>();
        map.put("ids", receiverIds);

        this.taskDispatcher.getHttpClientHelper().post(url, map,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {
                        if (callback != null)
                            callback.onSuccess(true);;
                    }
                });
    }

    /**
     * Sends DELETE to /pins/{pinUid}/cancel; cached pin rows keep their delayed flag and time
     * until they are saved again from a later fetch.
     */
    public void cancelDelayedPin(String pinUid, final BooleanResultCallback callback){
        String url = String.format(PIN_CANCEL_DELAY, pinUid);
        this.taskDispatcher.getHttpClientHelper().delete(url,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {
                        if(callback != null)
                            callback.onSuccess(true);
                    }
                });
    }

    /**
     * Empties one whole box table; any type other than ALL or INBOX maps to t_pin_outbox, so for
     * example type 5 clears the outbox. Comments, receivers and attachments are left in their
     * tables.
     */
    public void clearPinMessagesFromDb(int type){
        String tableName = "";
        if(type == PinBoxType.ALL.getValue())
            tableName = "t_pin_message";
        else if(type == PinBoxType.INBOX.getValue()){
            tableName = "t_pin_inbox";
        }else{
            tableName = "t_pin_outbox";
        }

        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        // The table name comes only from the three literals above, which is why it is
        // concatenated; SQL parameters can bind values but not table names.
        String deletesql = "DELETE FROM " + tableName;
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(deletesql);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the JSON body by hand, nesting a receiver id array and, when there is an attachment,
     * a one-element attachments array. The pin the server returns goes to the callback and is not
     * written to any local table here.
     */
    public void createPin(final PinMessageInfo pinMessageInfo, final SimpleResultCallback<PinMessageInfo> callback){

        JSONObject object = new JSONObject();
        try {
            object.put("title", pinMessageInfo.getTitle());
            object.put("content", pinMessageInfo.getContent());
            object.put("send_sms", pinMessageInfo.getNeedSendSms());
            object.put("delayed", pinMessageInfo.getDelayed());
            object.put("delayed_send_time", pinMessageInfo.getDelaySendTime());

            JSONArray receiverIdArr = new JSONArray();
            List<String> receiptIds = pinMessageInfo.getReceiptIdList();
            // A null id list throws inside this try block, so receiver_ids and attachments would
            // be missing from the body that is still sent below.
            for(String id : receiptIds){
                receiverIdArr.put(id);
            }
            object.put("receiver_ids", receiverIdArr);

            // At most one attachment is sent: the pin's single name, size, type and url fields
            // become a one-element array, and attachment_count only decides whether that array is
            // added at all.
            if(pinMessageInfo.getAttachmentCount() > 0) {
                JSONArray attachmentArr = new JSONArray();
                JSONObject attachmentObj = new JSONObject();
                attachmentObj.put("name", pinMessageInfo.getAttachmentName());
                attachmentObj.put("size", pinMessageInfo.getAttachmentSize());
                attachmentObj.put("mime_type", pinMessageInfo.getAttachmentType());
                attachmentObj.put("url", pinMessageInfo.getAttachmentUrl());
                attachmentArr.put(attachmentObj);
                object.put("attachments", attachmentArr);
            }

        }catch (Exception e){
            // Errors are only logged; the post below runs in every case, with whatever fields were
            // put before the exception.
            e.printStackTrace();
        }
        this.taskDispatcher.getHttpClientHelper().post(PIN_CREATE, object.toString(),
            new HttpClientHelper.Callback<PinMessageInfo>(){

                @Override
                public void onFail(RceErrorCode code) {
                    if(callback!=null)
                        callback.onFail(code);
                }

                @Override
                public void onSuccess(PinMessageInfo pinMessageInfo) {
                    if(callback!=null)
                        callback.onSuccess(pinMessageInfo);
                    }
                });
    }

    /**
     * Deletes on the server only; the local rows are removed separately through
     * deletePinDataByUidFromDb.
     */
    public void deletePin(String pinUid, final BooleanResultCallback callback){
        String url = String.format(PIN_DELETE, pinUid);
        this.taskDispatcher.getHttpClientHelper().delete(url,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {
                        if(callback != null)
                            callback.onSuccess(true);
                    }
                });
    }

    /**
     * Removes every attachment row for the pin in one statement; zero matching rows is not an
     * error.
     */
    public void deletePinAttachmentByUidFromDb(String pinUid){

        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        String deletesql = "DELETE FROM t_pin_attachment where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(deletesql);
        stmt.bindString(1, pinUid);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Uses the same type-to-table mapping as clearPinMessagesFromDb: ALL to t_pin_message, INBOX
     * to t_pin_inbox, any other value to t_pin_outbox.
     */
    public void deletePinByUidFromDb(int type, String uid){

        String tableName = "";
        if(type == PinBoxType.ALL.getValue())
            tableName = "t_pin_message";
        else if(type == PinBoxType.INBOX.getValue()){
            tableName = "t_pin_inbox";
        }else{
            tableName = "t_pin_outbox";
        }
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        // Box tables match on uid, the pin's own id column, while the comment, receiver and
        // attachment tables match on pin_uid.
        String deletesql = "DELETE FROM " + tableName + " where uid = ?";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(deletesql);
        stmt.bindString(1, uid);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deletePinCommentByUidFromDb(String pinUid){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        String deletesql = "DELETE FROM t_pin_comment where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(deletesql);
        stmt.bindString(1, pinUid);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Removes every local trace of one pin: its row in all three box tables, then its comments,
     * receivers and attachments. Each step commits in its own transaction, so an exception part
     * way leaves the earlier deletions in place.
     */
    public void deletePinDataByUidFromDb(String pinUid){
        this.deletePinMessageByUidFromDb(pinUid);
        this.deletePinCommentByUidFromDb(pinUid);
        this.deletePinReceiverByUidFromDb(pinUid);
        this.deletePinAttachmentByUidFromDb(pinUid);
    }

    /**
     * A pin can be cached in more than one box table at once, for example both t_pin_message and
     * t_pin_inbox, so its uid is deleted from all three.
     */
    public void deletePinMessageByUidFromDb(String uid){
        this.deletePinByUidFromDb(PinBoxType.ALL.getValue(), uid);
        this.deletePinByUidFromDb(PinBoxType.INBOX.getValue(), uid);
        this.deletePinByUidFromDb(PinBoxType.OUTBOX.getValue(), uid);
    }

    public void deletePinReceiverByUidFromDb(String pinUid){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        String deletesql = "DELETE FROM t_pin_receiver where pin_uid = ?";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(deletesql);
        stmt.bindString(1, pinUid);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Returns whichever was written last: the send time from the latest non-empty getPinFromServer
     * page of any box, or a value set through setNewestPinTime or the ALL branch of setNewestTime.
     */
    public long getNewestPinTime() {
        return newestPinTime;
    }

    /**
     * Cache-first: on the work handler it reads t_pin_attachment and only when that is empty asks
     * the server, whose result getPinAttachListFromServer also saves. A cache hit calls
     * callback.onSuccess directly from the work handler runnable. Once any attachment is cached
     * for a pin, the server is not asked again for it until its rows are deleted, for example by
     * deletePinAttachmentByUidFromDb.
     */
    public void getPinAttachList(final String pinUid, final SimpleResultCallback<List<PinAttachmentInfo>> callback){

        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<PinAttachmentInfo> attachmentInfoList = getPinAttachListFromDb(pinUid);
                // getPinAttachListFromDb returns an empty list rather than null when nothing is
                // cached, and an empty list is what sends the request to the server.
                if(attachmentInfoList != null && attachmentInfoList.size() > 0){
                    callback.onSuccess(attachmentInfoList);
                }else{
                    // The inner callback overrides the OnUiThread variants of
                    // SimpleResultCallback, while getPinAttachListFromServer calls its plain
                    // onSuccess and onFail.
                    getPinAttachListFromServer(pinUid, new SimpleResultCallback<PinAttachmentInfo[]>() {
                        @Override
                        public void onSuccessOnUiThread(PinAttachmentInfo[] pinAttachmentInfos) {
                            // A null or empty server result is reported as an empty list. callback
                            // must not be null here, since every branch calls it without a check.
                            if(pinAttachmentInfos != null && pinAttachmentInfos.length > 0){
                                List<PinAttachmentInfo> attachmentInfoList = new ArrayList<>();
                                for(PinAttachmentInfo attachmentInfo : pinAttachmentInfos){
                                    attachmentInfoList.add(attachmentInfo);
                                }
                                callback.onSuccess(attachmentInfoList);
                            }else{
                                callback.onSuccess(new ArrayList<PinAttachmentInfo>());
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode code) {
                            callback.onFail(code);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns cached attachments for one pin, newest create_dt first, as a new list that is empty
     * rather than null when nothing matches.
     */
    public List<PinAttachmentInfo> getPinAttachListFromDb(String pinUid){

        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        String querySql = "select uid,pin_uid,name,mime_type,size,url,create_dt from t_pin_attachment " +
                "where pin_uid = ? order by create_dt desc";

        // String.valueOf turns a null pinUid into the text "null" instead of passing null as a
        // bind argument.
        Cursor cursor = db.rawQuery(querySql, new String[]{String.valueOf(pinUid)});

        List<PinAttachmentInfo> attachmentInfoList = new ArrayList<>();
        // Starting before the first row, moveToNext visits every row including the first and skips
        // the loop for an empty cursor.
        while(cursor.moveToNext()){
            PinAttachmentInfo attachmentInfo = new PinAttachmentInfo();
            attachmentInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            attachmentInfo.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
            attachmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            attachmentInfo.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
            attachmentInfo.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            attachmentInfo.setAttachUrl(cursor.getString(cursor.getColumnIndex("url")));
            attachmentInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
            attachmentInfoList.add(attachmentInfo);
        }
        cursor.close();

        return attachmentInfoList;

    }

    /**
     * Fetches a pin's attachments, upserts them into t_pin_attachment inside the success callback
     * and then hands the caller an array, so a caller that reads the cache from within its
     * callback already sees the new rows.
     */
    public void getPinAttachListFromServer(String pinUid, final SimpleResultCallback<PinAttachmentInfo[]> callback){
        String url = String.format(PIN_GET_ATTACH_LIST, pinUid);
        this.taskDispatcher.getHttpClientHelper().get(url,
                new HttpClientHelper.Callback<List<PinAttachmentInfo>>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(List<PinAttachmentInfo> pinAttachmentInfoList) {
                        // Each toArray call returns a separate array; the one saved and the one
                        // passed on hold the same element objects.
                        savePinAttachmentListToDb(pinAttachmentInfoList.toArray(new PinAttachmentInfo[0]));
                        if(callback != null)
                            callback.onSuccess(pinAttachmentInfoList.toArray(new PinAttachmentInfo[0]));
                    }
                });
    }

    /**
     * Fetches one pin's detail and passes it through without caching; unlike the list and comment
     * fetches, a failure has no local fallback.
     */
    public void getPinByUidFromServer(String pinUid, final SimpleResultCallback<PinMessageInfo> callback){
        String url = String.format(PIN_GET_ONE, pinUid);
        this.taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<PinMessageInfo>() {
            @Override
            public void onFail(RceErrorCode code) {
                if(callback != null){
                    callback.onFail(code);
                }
            }

            @Override
            public void onSuccess(PinMessageInfo pinMessageInfo) {
                if(callback != null)
                    callback.onSuccess(pinMessageInfo);
            }
        });
    }

    /**
     * Moves the request onto the work handler and asks for the full range 0 to Long.MAX_VALUE, so
     * every comment of the pin is requested; the cache is read only if that request fails.
     */
    public void getPinCommentList(final String pinUid, final SimpleResultCallback<List<PinCommentInfo>> callback){

        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                getPinCommentListFromServer(pinUid, 0, Long.MAX_VALUE, callback);
            }
        });
    }

    /**
     * Server-first with a cache fallback. On success, comments are upserted into t_pin_comment and
     * a copy of the list is passed on; on failure, any cached comments for the pin are passed to
     * onSuccess with nothing marking them as cached, and onFail is reached only when the cache has
     * no rows.
     */
    public void getPinCommentListFromServer(final String pinUid, long start, long end, final SimpleResultCallback<List<PinCommentInfo>> callback){
        String url = String.format(PIN_GET_COMMENT, pinUid);
        Map<String, String> map = new HashMap<>();
        // Times are sent as decimal strings; concatenating with "" gives the same text as
        // String.valueOf, for example "9223372036854775807" for Long.MAX_VALUE.
        map.put("start", "" + start);
        map.put("end", "" + end);

        this.taskDispatcher.getHttpClientHelper().get(url, map,
                new HttpClientHelper.Callback<List<PinCommentInfo>>() {

                    @Override
                    public void onSuccess(List<PinCommentInfo> pinCommentInfos) {
                        // The cache is updated before the callback runs; comments removed on the
                        // server stay cached, since rows are only inserted or replaced here.
                        savePinCommentListToDb(pinCommentInfos.toArray(new PinCommentInfo[0]));
                        // The copy gives the callback its own ArrayList, separate from the list
                        // object the HTTP layer produced.
                        List<PinCommentInfo> list = new ArrayList<PinCommentInfo>();
                        for(PinCommentInfo item : pinCommentInfos){
                            list.add(item);
                        }
                        if(callback != null)
                            callback.onSuccess(list);
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        List<PinCommentInfo> list = getPinCommentsfromDatabase(pinUid);
                        if (callback != null) {
                            if (list != null) {
                                callback.onSuccess(list);
                            } else if (callback != null) {
                                callback.onFail(code);
                            }
                        }

                    }
                });
    }

    /**
     * Fetches one page of a box between start and end using limit and offset. On success it
     * records the first item's send time as the newest time, optionally caches the page, marks the
     * box's update as successful and wraps the page in a PinMessageBoxInfo with fromServer true.
     * On failure it marks the box as failed and answers with that box's cached rows, fromServer
     * false.
     */
    public void getPinFromServer(final int pinType, long start, long end, int limit, int offset,
                                 final boolean saveToDb, final SimpleResultCallback<PinMessageBoxInfo> callback){

        Map<String, String> map = new HashMap<>();
        map.put("start", "" + start);
        map.put("end", "" + end);
        map.put("limit", "" + limit);
        map.put("offset", "" + offset);

        String url;
        if(pinType == PinBoxType.INBOX.getValue()){
            url = PIN_GET_INBOX;
        }else if(pinType == PinBoxType.OUTBOX.getValue()){
            url = PIN_GET_OUTBOX;
        }else{
            url = PIN_ALL;
        }

        this.taskDispatcher.getHttpClientHelper().get(url, map,
                new HttpClientHelper.Callback<InternalPinMessageListInfo>() {

                    @Override
                    public void onSuccess(InternalPinMessageListInfo pinMessageListInfo) {
                        // getData may be null or empty; then the newest times and the cache are
                        // left unchanged, but the callback still receives a box info holding that
                        // null or empty list.
                        List<PinMessageInfo> list = pinMessageListInfo.getData();
                        if(list != null && list.size()>0){
                            // The first element's send time is taken as the newest. newestPinTime
                            // is overwritten for every box type, not only ALL, and setNewestTime
                            // then copies the same value into the box's own field.
                            newestPinTime = list.get(0).getSendTime();
                            setNewestTime(pinType, newestPinTime);

                            if(saveToDb){
                                // savePinMessageListToDb posts its writes to the work handler, so
                                // the rows may not be in the table yet when the callback below
                                // runs.
                                savePinMessageListToDb(pinType, list);
                            }

                        }

                        PinMessageBoxInfo messageBoxInfo = new PinMessageBoxInfo();
                        messageBoxInfo.setPinMessageInfos(list);
                        // Count, total and offset come straight from the server response; the
                        // cache fallback below leaves them unset.
                        messageBoxInfo.setCount(pinMessageListInfo.getCount());
                        messageBoxInfo.setTotalCount(pinMessageListInfo.getTotalCount());
                        messageBoxInfo.setOffset(pinMessageListInfo.getOffset());
                        messageBoxInfo.setFromServer(true);

                        // The flag is set before the callback, so isUpdateSuccess(pinType) already
                        // reads true inside it.
                        if(pinType == PinBoxType.INBOX.getValue()){
                            setInboxPinUpdateSuccess(true);
                        }else if (pinType == PinBoxType.OUTBOX.getValue()){
                            setOutboxPinUpdateSuccess(true);
                        }else {
                            setPinUpdateSuccess(true);
                        }

                        if(callback != null){
                            callback.onSuccess(messageBoxInfo);
                        }

                    }

                    @Override
                    public void onFail(RceErrorCode code) {

                        if(pinType == PinBoxType.INBOX.getValue()){
                            setInboxPinUpdateSuccess(false);
                        }else if (pinType == PinBoxType.OUTBOX.getValue()){
                            setOutboxPinUpdateSuccess(false);
                        }else {
                            setPinUpdateSuccess(false);
                        }

                        // The local fallback reads the requested box's table.
                        // getPinMessagesFromDb returns an empty list rather than null when nothing
                        // is cached.
                        List<PinMessageInfo> list = getPinMessagesFromDb(pinType);

                        // An empty cache is reported as success with an empty list, so the caller
                        // sees fromServer false and no items while the network error code is
                        // dropped.
                        if(callback!=null){
                            if(list!=null){
                                PinMessageBoxInfo messageBoxInfo = new PinMessageBoxInfo();
                                messageBoxInfo.setPinMessageInfos(list);
                                messageBoxInfo.setFromServer(false);
                                callback.onSuccess(messageBoxInfo);
                            }else{
                                callback.onFail(RceErrorCode.PIN_GET_LIST_FROM_DB_ERROR);
                            }
                        }
                    }
        });
    }

    /**
     * Convenience overload: first page (offset 0) with caching turned on.
     */
    public void getPinFromServer(final int pinType, long start, long end, int limit, final SimpleResultCallback<PinMessageBoxInfo> callback){
        getPinFromServer(pinType, start, end, limit, 0, true, callback);
    }

    /**
     * Loads the newest count pins of a box: start 0, end the current wall-clock time, offset 0 and
     * caching on. The end time is read when the runnable runs on the work handler, not when this
     * method is called.
     */
    public void getPinMessageList(final int type, final int count, final SimpleResultCallback<PinMessageBoxInfo> callback){

        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                getPinFromServer(type, 0, System.currentTimeMillis(), count, callback);
            }
        });

    }

    /**
     * Reads every cached row of the box's table (t_pin_inbox, t_pin_outbox, else t_pin_message)
     * with no filter and no ordering. It never returns null.
     */
    public List<PinMessageInfo> getPinMessagesFromDb(int type){
        // Picks the table with the same mapping as the other box helpers, written as a nested
        // conditional.
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String querysql = "SELECT * FROM " + (type == PinBoxType.INBOX.getValue() ? "t_pin_inbox"
                : type == PinBoxType.OUTBOX.getValue() ? "t_pin_outbox" : "t_pin_message");

        // An empty selection-args array is passed because the query has no placeholders.
        Cursor cursor = db.rawQuery(querysql, new String[]{});
        List<PinMessageInfo> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                PinMessageInfo info = new PinMessageInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("uid")));
                info.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_uid")));
                info.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setContent(cursor.getString(cursor.getColumnIndex("content")));
                info.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                info.setSendTime(cursor.getLong(cursor.getColumnIndex("send_dt")));
                info.setConfirmTime(cursor.getLong(cursor.getColumnIndex("confirm_dt")));
                // Flags are stored as 0 or 1 by savePinMessageToDb, and only a stored value of
                // exactly 1 reads back as true.
                info.setDelayed(cursor.getLong(cursor.getColumnIndex("delayed")) == 1);
                info.setConfirmed(cursor.getLong(cursor.getColumnIndex("confirmed")) == 1);
                info.setDelaySendTime(cursor.getLong(cursor.getColumnIndex("delayed_send_dt")));
                info.setNeedSendSms(cursor.getLong(cursor.getColumnIndex("send_sms")) == 1);
                info.setUnreadCommentCount(cursor.getInt(cursor.getColumnIndex("un_read_comment_count")));
                info.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
                info.setAttachmentCount(cursor.getInt(cursor.getColumnIndex("attachment_count")));
                info.setUnconfirmCount(cursor.getInt(cursor.getColumnIndex("un_confirm_count")));

                list.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Fetches the pin's receivers with their confirmation state, upserts each into t_pin_receiver,
     * then passes an array to the callback. Receivers removed on the server stay in the table,
     * since rows are only inserted or replaced.
     */
    public void getPinReceiverListFromServer(String pinUid, final SimpleResultCallback<PinReceiverInfo[]> callback){
        String url = String.format(PIN_GET_RECEIVER_LIST, pinUid);
        this.taskDispatcher.getHttpClientHelper().get(url,
                new HttpClientHelper.Callback<List<PinReceiverInfo>>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(List<PinReceiverInfo> pinReceiverInfoList) {
                        // The save happens before the callback, so the cache already holds the
                        // receivers when the caller is told.
                        savePinReceiverListToDb(pinReceiverInfoList.toArray(new PinReceiverInfo[0]));
                        if(callback != null)
                            callback.onSuccess(pinReceiverInfoList.toArray(new PinReceiverInfo[0]));
                    }
                });
    }

    /**
     * Passes on only the count field of the server's PinCountInfo; nothing is cached, so a failure
     * goes to onFail with no fallback.
     */
    public void getUnconfirmedPinCount(final SimpleResultCallback<Integer> callback){
        this.taskDispatcher.getHttpClientHelper().get(PIN_UNCONFIRMED_COUNT,
                new HttpClientHelper.Callback<PinCountInfo>() {

                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(PinCountInfo pinCountInfo) {
                        if(callback != null)
                            callback.onSuccess(pinCountInfo.getCount());
                    }
                });
    }

    /**
     * Lists the pins from /pins/inbox/unconfirm as an array, without reading or writing the cache.
     */
    public void getUnconfirmedPinsFromServer(final SimpleResultCallback<PinMessageInfo[]> callback){
        this.taskDispatcher.getHttpClientHelper().get(PIN_GET_UNCONFIRMED_LIST,
                new HttpClientHelper.Callback<List<PinMessageInfo>>() {

                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(List<PinMessageInfo> pinMessageInfoList) {
                        if(callback != null)
                            callback.onSuccess(pinMessageInfoList.toArray(new PinMessageInfo[0]));
                    }
                });
    }

    /**
     * Yields the unread-comment count for the chosen box, not the comments themselves; the pins
     * with unread comments come from getUnreadCommentPinListFromServer.
     */
    public void getUnreadComment(int type, final SimpleResultCallback<Integer> callback){
        String url = "";
        if(type == PinBoxType.ALL.getValue()){
            url = PIN_UNREAD_COMMENT_COUNT;
        }else if (type == PinBoxType.INBOX.getValue()){
            url = PIN_INBOX_UNREAD_COMMENT_COUNT;
        }else if(type == PinBoxType.OUTBOX.getValue()){
            url = PIN_OUTBOX_UNREAD_COMMENT_COUNT;
        }
        // Passes null query parameters; the response is parsed as PinCountInfo and only its count
        // reaches the callback.
        this.taskDispatcher.getHttpClientHelper().get(url,
                null,
                new HttpClientHelper.Callback<PinCountInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(PinCountInfo pinCountInfo) {
                        if(callback != null)
                            callback.onSuccess(pinCountInfo.getCount());
                    }
                });
    }

    /**
     * Lists the pins with unread comments in a box as an array; any type other than INBOX or
     * OUTBOX falls back to the all-pins path, and results are not cached.
     */
    public void getUnreadCommentPinListFromServer(int type, final SimpleResultCallback<PinMessageInfo[]>callback){
        String url;
        if(type == PinBoxType.INBOX.getValue()){
            url = PIN_INBOX_UNREAD_COMMENT_LIST;
        }else if(type == PinBoxType.OUTBOX.getValue()){
            url = PIN_OUTBOX_UNREAD_COMMENT_LIST;
        }else{
            url = PIN_ALL_UNREAD_COMMENT_LIST;
        }

        this.taskDispatcher.getHttpClientHelper().get(url,
                new HttpClientHelper.Callback<List<PinMessageInfo>>() {

                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(List<PinMessageInfo> pinMessageInfoList) {
                        if(callback != null)
                            callback.onSuccess(pinMessageInfoList.toArray(new PinMessageInfo[0]));
                    }
                });
    }

    public boolean isInboxPinUpdateSuccess() {
        return inboxPinUpdateSuccess;
    }

    public boolean isOutboxPinUpdateSuccess() {
        return outboxPinUpdateSuccess;
    }

    public boolean isPinUpdateSuccess() {
        return pinUpdateSuccess;
    }

    /**
     * Maps a box int to its flag; a type outside 0, 1 and 2 returns false, so for example
     * isUpdateSuccess(3) is false even before any fetch.
     */
    public boolean isUpdateSuccess(int type){
        boolean result = false;
        if(type == PinBoxType.INBOX.getValue()){
            result = this.isInboxPinUpdateSuccess();
        }else if(type == PinBoxType.OUTBOX.getValue()){
            result = this.isOutboxPinUpdateSuccess();
        }else if(type == PinBoxType.ALL.getValue()){
            result = this.isPinUpdateSuccess();
        }
        return result;
    }

    /**
     * Posts the comment text as the comment field and returns the server's PinCommentInfo; the new
     * comment is not written to t_pin_comment, so it reaches the cache only with the next comment
     * fetch.
     */
    public void pinComment(String pinUid, String commentContent, final SimpleResultCallback<PinCommentInfo> callback){
        String url = String.format(PIN_COMMENT, pinUid);
        Map<String, Object> map = new HashMap<>();
        map.put("comment", commentContent);

        this.taskDispatcher.getHttpClientHelper().post(url, map,
                new HttpClientHelper.Callback<PinCommentInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(PinCommentInfo pinCommentInfo) {
                        if(callback != null)
                            callback.onSuccess(pinCommentInfo);
                    }
                });
    }

    /**
     * Posts with no body to /pins/{pinUid}/confirm; success is reported as true, and the cached
     * confirmed columns are not changed here.
     */
    public void pinConfirm(String pinUid, final BooleanResultCallback callback){
        String url = String.format(PIN_CONFIRM, pinUid);

        this.taskDispatcher.getHttpClientHelper().post(url,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {
                        if(callback != null)
                            callback.onSuccess(true);
                    }
                });
    }

    /**
     * Confirms several pins in one request by posting their ids as the ids field; the callback
     * gets a single true or an error, with no per-pin result.
     */
    public void pinConfirmOneKey(List<String> list, final BooleanResultCallback callback){

        Map<String, Object> map = new HashMap<>();
        map.put("ids", list);

        this.taskDispatcher.getHttpClientHelper().post(PIN_CONFIRM_ONE_KEY,
                map,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if(callback != null)
                            callback.onFail(code);
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {
                        if(callback != null)
                            callback.onSuccess(true);
                    }
                });
    }

    /**
     * ArrayList.remove drops only the first equal entry, so an observer that was added twice stays
     * registered once.
     */
    public void removeNewPinNotificationObserver(NewPinNotificationObserver observer){
        this.newPinNotificationObservers.remove(observer);
    }

    /**
     * A null or empty array does nothing; otherwise each attachment is upserted in its own
     * transaction, so an exception part way keeps the rows already written.
     */
    public void savePinAttachmentListToDb(PinAttachmentInfo[] pinAttachmentInfos){

        if(pinAttachmentInfos != null && pinAttachmentInfos.length > 0){
            for (PinAttachmentInfo attachmentInfo : pinAttachmentInfos){
                savePinAttachmentToDB(attachmentInfo);
            }
        }
    }

    /**
     * Same loop as the attachment saver: null or empty input is skipped and each comment commits
     * separately.
     */
    public void savePinCommentListToDb(PinCommentInfo[] pinCommentInfos){
        if(pinCommentInfos != null && pinCommentInfos.length > 0){
            for (PinCommentInfo commentInfo : pinCommentInfos){
                savePinCommentToDB(commentInfo);
            }
        }
    }

    /**
     * Unlike the comment, receiver and attachment savers, this defers the writes to the work
     * handler and returns at once. The list is read when the runnable runs, so changing it after
     * the call changes what gets saved.
     */
    public void savePinMessageListToDb(final int type, final List<PinMessageInfo> pinMessageInfoList){
        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {

                String tableName = "";
                if(type == PinBoxType.ALL.getValue())
                    tableName = "t_pin_message";
                else if(type == PinBoxType.INBOX.getValue()){
                    tableName = "t_pin_inbox";
                }else{
                    tableName = "t_pin_outbox";
                }

                // Rows are written in list order, one transaction each, so a later item with the
                // same uid replaces an earlier one.
                if(pinMessageInfoList != null && pinMessageInfoList.size() > 0){
                    for(PinMessageInfo messageInfo : pinMessageInfoList){
                        savePinMessageToDb(tableName, messageInfo);
                    }
                }
            }
        });

    }

    /**
     * Asynchronous single-row variant: resolves the table name on the work handler and then calls
     * the synchronous String overload.
     */
    public void savePinMessageToDb(final int type, final PinMessageInfo pinMessageInfo){

        this.taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {

                String tableName = "";
                if(type == PinBoxType.ALL.getValue())
                    tableName = "t_pin_message";
                else if(type == PinBoxType.INBOX.getValue()){
                    tableName = "t_pin_inbox";
                }else{
                    tableName = "t_pin_outbox";
                }

                // tableName is a String, so this resolves to savePinMessageToDb(String,
                // PinMessageInfo) and does not call itself again.
                savePinMessageToDb(tableName, pinMessageInfo);
            }
        });

    }

    /**
     * Synchronous upsert of one pin into the named table. tableName is concatenated into the SQL,
     * so it must be one of the three box tables produced by the mappings above.
     */
    public void savePinMessageToDb(String tableName, PinMessageInfo pinMessageInfo){
        SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
        final String insertsql = "INSERT OR REPLACE INTO " + tableName +
            "(uid, creator_uid, title, type, content, create_dt, send_dt, confirm_dt, delayed, confirmed,"
                + " delayed_send_dt, send_sms, un_read_comment_count, comment_count, attachment_count, un_confirm_count)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(insertsql);
        stmt.bindString(1, pinMessageInfo.getUid());
        stmt.bindString(2, pinMessageInfo.getCreatorId());
        // Null title and content are stored as empty strings, so a reloaded pin has "" there
        // rather than null; uid and creator id are bound as given.
        stmt.bindString(3, pinMessageInfo.getTitle() == null ? "" : pinMessageInfo.getTitle());
        stmt.bindLong(4, pinMessageInfo.getType());
        stmt.bindString(5,  pinMessageInfo.getContent() == null ? "" : pinMessageInfo.getContent());
        stmt.bindLong(6, pinMessageInfo.getCreateTime());
        stmt.bindLong(7, pinMessageInfo.getSendTime());
        stmt.bindLong(8, pinMessageInfo.getConfirmTime());
        // Booleans become 1 or 0, matching the == 1 tests in getPinMessagesFromDb.
        stmt.bindLong(9, pinMessageInfo.getDelayed() ? 1 : 0);
        stmt.bindLong(10, pinMessageInfo.getConfirmed() ? 1 : 0);
        stmt.bindLong(11, pinMessageInfo.getDelaySendTime());
        stmt.bindLong(12, pinMessageInfo.getNeedSendSms() ? 1 : 0);
        stmt.bindLong(13, pinMessageInfo.getUnreadCommentCount());
        stmt.bindLong(14, pinMessageInfo.getCommentCount());
        stmt.bindLong(15, pinMessageInfo.getAttachmentCount());
        stmt.bindLong(16, pinMessageInfo.getUnconfirmCount());

        stmt.executeInsert();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void savePinReceiverListToDb(PinReceiverInfo[] pinReceiverInfos){

        if(pinReceiverInfos != null && pinReceiverInfos.length>0){
            for(PinReceiverInfo receiverInfo : pinReceiverInfos){
                savePinReceiverToDB(receiverInfo);
            }
        }

    }

    public void setInboxPinUpdateSuccess(boolean inboxPinUpdateSuccess) {
        this.inboxPinUpdateSuccess = inboxPinUpdateSuccess;
    }

    public void setNewestInboxTime(long newestInboxTime) {
        this.newestInboxTime = newestInboxTime;
    }

    public void setNewestOutboxTime(long newestOutboxTime) {
        this.newestOutboxTime = newestOutboxTime;
    }

    public void setNewestPinTime(long newestPinTime) {
        this.newestPinTime = newestPinTime;
    }

    /**
     * Routes a time to the box's own field; a type outside 0, 1 and 2 is ignored.
     */
    public void setNewestTime(int type, long time){
        if(type == PinBoxType.ALL.getValue()){
            this.setNewestPinTime(time);
        }else if(type == PinBoxType.INBOX.getValue()){
            this.setNewestInboxTime(time);
        }else if(type == PinBoxType.OUTBOX.getValue()){
            this.setNewestOutboxTime(time);
        }
    }

    /**
     * Each box takes a different timestamp from the pin: sort time for ALL, send time for INBOX,
     * create time for OUTBOX. getPinFromServer uses the long overload with the send time instead,
     * so for ALL or OUTBOX the two overloads can record different values for the same pin.
     */
    public void setNewestTime(int type, PinMessageInfo pinMessageInfo){
        if(type == PinBoxType.ALL.getValue()){
            this.setNewestPinTime(pinMessageInfo.getSortTime());
        }else if(type == PinBoxType.INBOX.getValue()){
            this.setNewestInboxTime(pinMessageInfo.getSendTime());
        }else if(type == PinBoxType.OUTBOX.getValue()){
            this.setNewestOutboxTime(pinMessageInfo.getCreateTime());
        }
    }

    public void setOutboxPinUpdateSuccess(boolean outboxPinUpdateSuccess) {
        this.outboxPinUpdateSuccess = outboxPinUpdateSuccess;
    }

    public void setPinUpdateSuccess(boolean pinUpdateSuccess) {
        this.pinUpdateSuccess = pinUpdateSuccess;
    }
    /***************************************************************************************
     *                          重写函数定义区
     **************************************************************************************/
    @Override
    protected void onInit(Context context, EABConfig config, TaskDispatcher dispatcher) {
        super.onInit(context, config, dispatcher);
        // The six pin content types are registered with RongIM so incoming messages of these types
        // are built as the classes that the router below tests with instanceof.
        RongIM.registerMessageType(PinMessage.class);
        RongIM.registerMessageType(PinCommentMessage.class);
        RongIM.registerMessageType(PinNewReceiverMessage.class);
        RongIM.registerMessageType(PinConfirmMessage.class);
        RongIM.registerMessageType(PinDeletedMessage.class);
        RongIM.registerMessageType(PinCommentReadMessage.class);

        this.context = context;
        // Created here rather than in the constructor, so observers can only be added after
        // onInit; running onInit again would replace the list and drop every registered observer.
        this.newPinNotificationObservers = new ArrayList<>();
        // The router returns true for any of the six pin content types after notifying observers,
        // and false for every other message; the left count is ignored.
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                boolean result = false;
                if(message.getContent() instanceof PinMessage||
                        message.getContent() instanceof PinCommentMessage||
                        message.getContent() instanceof PinNewReceiverMessage||
                        message.getContent() instanceof PinConfirmMessage||
                        message.getContent() instanceof PinDeletedMessage||
                        message.getContent() instanceof PinCommentReadMessage){
                    newPinNotification(message);
                    result = true;
                }
                return result;
            }
        });

    }

    /**
     * Only delegates to the base class; pin state such as the newest times and the update flags is
     * not reset on login.
     */
    @Override
    protected void onLoginSuccess(String pwd, StaffInfo staffInfo) {
        super.onLoginSuccess(pwd,staffInfo);
    }


    /***************************************************************************************
     *                          单例区
     **************************************************************************************/
    private static class SingleTonHolder{
        /**
         * Holder-class idiom: the JVM creates the instance when getInstance first touches the
         * holder, once and without explicit locking, and the private constructor keeps it the only
         * instance.
         */
        private static PinTask sIns = new PinTask();
    }

    public static PinTask getInstance(){
        return SingleTonHolder.sIns;
    }
}
