/*
 * Stores call history in two tables: t_call_log holds one summary row per uid, and
 * t_call_log_detail holds one row per call. Each summary points through detail_id at the detail
 * row written by its most recent insert. All database work is posted to the dispatcher's work
 * handler, and insertCallLog and deleteCallLog post a CallLogUpdateEvent on the default EventBus
 * when they finish. The uid is a short MD5 of the sorted participant ids and phone numbers, so the
 * same people map to the same uid whatever their order. Phone-contact lookups query the system
 * contacts provider through an AsyncQueryHandler and use the context that init stores.
 */
package cn.rongcloud.rce.lib;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.calllog.CallLogDetailInfo;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.calllog.CallStatus;
import cn.rongcloud.rce.lib.calllog.CallType;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.eventbus.EventBus;
import io.rong.imlib.common.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CallLogTask extends ITask {


    private final static String TAG = CallLogTask.class.getSimpleName();
    private CallLogTask() {
    }

    private static class SingletonHolder {
        static CallLogTask sInstance = new CallLogTask();
    }

    public static CallLogTask getInstance() {
        return CallLogTask.SingletonHolder.sInstance;
    }

    /**
     * Collects the participant ids and, when present, the phone numbers, sorts them together, then
     * hashes the array with DeviceUtils.ShortMD5. For example, [b, a] and [a, b] give the same
     * uid. getParticipantIds must not be null, because addAll throws on a null collection.
     */
    private String getUId(CallLogInfo callLogInfo) {
        ArrayList<String> ids = new ArrayList<>();
        ids.addAll(callLogInfo.getParticipantIds());
        if (callLogInfo.getParticipantPhoneNumbers() != null && callLogInfo.getParticipantPhoneNumbers().size() > 0) {
            ids.addAll(callLogInfo.getParticipantPhoneNumbers());
        }
        Collections.sort(ids);
        return DeviceUtils.ShortMD5(ids.toArray(new String[ids.size()]));
    }

    /**
     * Stores the context whose content resolver getPhoneContactsByNumbers queries, so it must be
     * called before any contact lookup.
     */
    public static void init(Context context) {
        getInstance().context = context;
    }

    /**
     * Inside one transaction, deletes the summary row and every detail row that share the given
     * log's uid, then posts CallLogUpdateEvent from the work thread.
     */
    public void deleteCallLog(final CallLogInfo calllog)
    {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                String deleteLog = "DELETE FROM t_call_log where uid = ? ";
                String deleteDetailLog = "DELETE FROM t_call_log_detail where uid = ? ";
                db.beginTransaction();
                SQLiteStatement statement = db.compileStatement(deleteLog);
                statement.bindString(1, calllog.getUId());
                statement.executeUpdateDelete();

                statement.clearBindings();
                statement.close();
                statement = db.compileStatement(deleteDetailLog);
                statement.bindString(1, calllog.getUId());
                statement.executeUpdateDelete();

                statement.close();

                db.setTransactionSuccessful();
                db.endTransaction();
                EventBus.getDefault().post(new Event.CallLogUpdateEvent());
            }
        });
    }


    /**
     * Pairs each summary row with the detail row its detail_id points at, and orders them by that
     * call's start time, newest first. The callback's onSuccess is called from the work thread
     * with the full list, which is empty when no rows exist.
     */
    public void getCallLogList(final SimpleResultCallback<List<CallLogInfo>> simpleResultCallback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {

                String sql = "SELECT t_call_log.uid, \n" +
                        "t_call_log.initiator, \n" +
                        "t_call_log.participant_ids, \n" +
                        "t_call_log.participant_numbers, \n" +
                        "t_call_log.portrait_url, \n" +
                        "t_call_log_detail.call_type, \n" +
                        "t_call_log_detail.call_status, \n" +
                        "t_call_log_detail.start_time \n" +
                        "FROM t_call_log \n" +
                        "LEFT JOIN t_call_log_detail ON t_call_log.detail_id = t_call_log_detail._id \n" +
                        "ORDER BY t_call_log_detail.start_time DESC";

                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                Cursor cursor = db.rawQuery(sql, new String[]{});
                List<CallLogInfo> callLogs = new ArrayList<>();
                while (cursor.moveToNext()) {
                    CallLogInfo callLogInfo = new CallLogInfo();
                    callLogInfo.setUId(cursor.getString(0));
                    callLogInfo.setInitiator(cursor.getString(1));
                    String ids = cursor.getString(2);
                    if (ids != null) {
                        // Splits on the separator that insertCallLog writes: "u1;;;u2" becomes
                        // [u1, u2]. Arrays.asList returns a fixed-size list, and a NULL column
                        // leaves the field unset.
                        callLogInfo.setParticipantIds(Arrays.asList(ids.split(";;;")));
                    }
                    String numbers = cursor.getString(3);
                    if (numbers != null) {
                        callLogInfo.setParticipantPhoneNumbers(Arrays.asList(numbers.split(";;;")));
                    }
                    callLogInfo.setPortraitUrl(cursor.getString(4));
                    callLogInfo.setType(CallType.valueOf(cursor.getInt(5)));
                    callLogInfo.setStatus(CallStatus.valueOf(cursor.getInt(6)));
                    callLogInfo.setStartTime(cursor.getLong(7));
                    callLogs.add(callLogInfo);
                }
                cursor.close();

                if (simpleResultCallback != null) {
                    simpleResultCallback.onSuccess(callLogs);
                }

            }
        });

    }

    /**
     * Wraps the single number in a list and reuses the batch lookup, then passes on the first
     * contact found or null. A null or empty number returns null at once without any query.
     */
    public void getPhoneContactByNumber(final String phoneNumber, final SimpleResultCallback<PhoneContact> callback) {
        if (TextUtils.isEmpty(phoneNumber)) {
            if (callback != null)
                callback.onSuccess(null);
            return;
        }

        List<String> phoneNumbers = new ArrayList<>();
        phoneNumbers.add(phoneNumber);

        getPhoneContactsByNumbers(phoneNumbers, new SimpleResultCallback<List<PhoneContact>>() {
            @Override
            public void onSuccessOnUiThread(List<PhoneContact> phoneContacts) {
                // The batch match is a substring LIKE, so several contacts can match; only the
                // first row the provider returns is used.
                if (phoneContacts == null || phoneContacts.size() < 1) {
                    if (callback != null)
                        callback.onSuccess(null);
                } else {
                    if (callback != null)
                        callback.onSuccess(phoneContacts.get(0));
                }
            }
        });


    }

    /**
     * Finds phone entries whose stored number, with spaces removed, contains any of the requested
     * numbers. A null or empty list returns an empty list at once without any query. Results are
     * delivered from onQueryComplete, and if startQuery throws, the still-empty list is returned
     * instead.
     */
    public void getPhoneContactsByNumbers(final List<String> phoneNumbers, final SimpleResultCallback<List<PhoneContact>> simpleResultCallback) {
        final List<PhoneContact> phoneContactList = new ArrayList<>();
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            if (simpleResultCallback != null)
                simpleResultCallback.onSuccess(phoneContactList);
            return;
        }

        // A new handler is built for each call. AsyncQueryHandler is a Handler, so it needs a
        // Looper on the calling thread, and onQueryComplete runs on that thread.
        final AsyncQueryHandler mAsyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        // The column indexes follow the projection order: 1 is the name, 2 the
                        // number, 3 the contact id, 4 the photo URI and 5 the lookup key, while
                        // index 0 (_ID) is not read.
                        String name = cursor.getString(1);
                        String number = cursor.getString(2).trim();
                        // Removes inner spaces the same way the selection's REPLACE does, so "123
                        // 456" becomes "123456".
                        if (number.contains(" ")) {
                            String[] array = number.split(" ");
                            number = "";
                            for (String string : array) {
                                number = number + string;
                            }
                        }
                        int contactId = cursor.getInt(3);
                        String photoUri = cursor.getString(4);
                        String LOOKUP_KEY = cursor.getString(5);
                        PhoneContact phoneContact = new PhoneContact();
                        phoneContact.setDisplayName(name);
                        phoneContact.setPhoneNum(number);
                        phoneContact.setContactId(contactId);
                        phoneContact.setPhotoUri(photoUri);
                        phoneContact.setLookUpKey(LOOKUP_KEY);
                        phoneContactList.add(phoneContact);
                    }
                }
                if (cursor != null)
                    cursor.close();
                if (simpleResultCallback != null)
                    simpleResultCallback.onSuccess(phoneContactList);
            }
        };

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;  //设置查询的Uri
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
        };
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        boolean isFirst = true;
        for (String number : phoneNumbers) {
            // A number that starts with "+86" loses that text, so it can match contacts stored
            // without the country prefix.
            if (number.startsWith("+86")) {
                number = number.replace("+86", "");
            }
            // Adds one clause per number, joined with OR. For example, two numbers give
            // "REPLACE(number,...) LIKE ? OR REPLACE(number,...) LIKE ?" with the arguments "%n1%"
            // and "%n2%".
            if (isFirst) {
                selection.append(
                        "REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",\" \",\"\")" +
                                " LIKE ? ");
                isFirst = false;
            } else {
                selection.append("OR " +
                        "REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",\" \",\"\")" +
                        " LIKE ? ");

            }
            //号码作为参数绑定，不拼接进查询语句
            selectionArgs.add("%" + number + "%");
        }

        // A failure to start the query is reported as a success with an empty list, not as an
        // error.
        try {
            mAsyncQueryHandler.startQuery(0, null, uri, projection, selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]), null);
        } catch (Exception e) {
            if (simpleResultCallback != null)
                simpleResultCallback.onSuccess(phoneContactList);
        }
    }

    /**
     * On the work thread, first reads any portrait already stored for the uid. Then, in one
     * transaction, it inserts a new detail row and writes the summary row pointing at it, and
     * afterwards it posts CallLogUpdateEvent.
     */
    public void insertCallLog(final CallLogInfo callLogInfo, final CallLogDetailInfo callLogDetailInfo) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {

                String uid = getUId(callLogInfo);


                final String insertDetailSql = "INSERT INTO t_call_log_detail" +
                        "(uid, call_type, call_status, start_time, duration) VALUES (?, ?, ?, ?, ?)";
                final String insertLogSql = "INSERT OR REPLACE INTO t_call_log" +
                        "(uid, initiator, participant_ids, participant_numbers, portrait_url, detail_id) VALUES (?, ?, ?, ?, ?, ?)";

                String idString = null;
                String numberString = null;
                String portrait = null;

                //获得数据库中头像url
                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                Cursor cursor = null;
                // The read happens before the write because INSERT OR REPLACE rewrites the whole
                // row when it replaces one. Rebinding this value keeps a portrait set earlier by
                // updateCallLogPortrait.
                cursor = db.rawQuery("SELECT t_call_log.portrait_url FROM t_call_log WHERE uid = ?;", new String[]{uid});
                if (cursor.moveToNext()) {
                    portrait = cursor.getString(0);
                }
                cursor.close();

                //保存数据库数据
                db.beginTransaction();
                SQLiteStatement statement = db.compileStatement(insertDetailSql);
                statement.bindString(1, uid);
                statement.bindLong(2, callLogDetailInfo.getType().getValue());
                statement.bindLong(3, callLogDetailInfo.getStatus().getValue());
                statement.bindLong(4, callLogDetailInfo.getStartTime());
                statement.bindLong(5, callLogDetailInfo.getDuration());
                // executeInsert returns the new detail row's id, which is bound below as detail_id
                // so the summary points at this call.
                long detailId = statement.executeInsert();

                statement.clearBindings();
                statement.close();
                statement = db.compileStatement(insertLogSql);
                statement.bindString(1, uid);
                statement.bindString(2, callLogInfo.getInitiator());
                // Joins the ids with ";;;" and trims the trailing separator, so [u1, u2] gives
                // "u1;;;u2", which getCallLogList splits back. An empty list leaves parameter 3
                // unbound, and SQLite stores an unbound parameter as NULL.
                if (callLogInfo.getParticipantIds() != null && callLogInfo.getParticipantIds().size() > 0) {
                    idString = "";
                    for (String userId : callLogInfo.getParticipantIds()) {
                        idString += userId;
                        idString += ";;;";
                    }
                    idString = idString.substring(0, idString.length() - 3);
                }
                if (idString != null) {
                    statement.bindString(3, idString);
                }

                // Phone numbers use the same separator and the same unbound-means-NULL rule for
                // parameter 4.
                if (callLogInfo.getParticipantPhoneNumbers() != null && callLogInfo.getParticipantPhoneNumbers().size() > 0) {
                    numberString = "";
                    for (String phoneNumber : callLogInfo.getParticipantPhoneNumbers()) {
                        numberString += phoneNumber;
                        numberString += ";;;";
                    }
                    numberString = numberString.substring(0, numberString.length() - 3);
                }

                if (numberString != null) {
                    statement.bindString(4, numberString);
                }

                if (portrait != null) {
                    statement.bindString(5, portrait);
                }
                statement.bindLong(6, detailId);
                statement.executeInsert();
                statement.close();

                db.setTransactionSuccessful();
                db.endTransaction();

                EventBus.getDefault().post(new Event.CallLogUpdateEvent());

            }
        });


    }

    /**
     * Sets portrait_url for the uid on the work thread inside a transaction; unlike insert and
     * delete, it posts no CallLogUpdateEvent.
     */
    public void updateCallLogPortrait(final String uId, final String portrait) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                String updateSql = "UPDATE t_call_log SET portrait_url = ?  where uid = ? ";
                db.beginTransaction();
                SQLiteStatement statement = db.compileStatement(updateSql);
                statement.bindString(1, portrait);
                statement.bindString(2, uId);
                statement.executeUpdateDelete();
                statement.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        });
    }
}
