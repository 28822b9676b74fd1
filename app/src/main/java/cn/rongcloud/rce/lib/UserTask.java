/*
 * Keeps the local staff directory, star (favourite) contacts, staff aliases and robot users in
 * SQLite in step with the server, and answers lookups and keyword searches from those tables.
 * Reads and searches are posted to the dispatcher's work handler and answer through callbacks.
 * Server calls go through the HTTP helper and write their results to the database as well as
 * notifying the caller. During the dispatcher's sync phase it pulls staff changes since the stored
 * STAFF version and the star-contact list. Afterwards an IM message router reacts to pushed
 * notices by refetching one staff, the star list, or a delayed staff diff. Version numbers for
 * each data kind are kept through VersionHelper, and observers are told when the star list or a
 * staff record changes.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.FavContactInfo;
import cn.rongcloud.rce.lib.model.RobotUserInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffAliasInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalAliasInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFavContactListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalStaffList;
import cn.rongcloud.rce.lib.model.internal.InternalUpdateResultInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A process-wide singleton reached through getInstance; onInit must run before any observer is
 * added or removed, because it is where the two observer lists are created.
 */
public class UserTask extends ITask {
    /**
     * Fetching and adding star contacts share this path and differ only by HTTP method: GET with a
     * version query parameter versus POST with an ids field.
     */
    private static final String GET_STAR_CONTACT_LIST = "/userrelation/starcontacts";
    private static final String ADD_STAR_CONTACT = "/userrelation/starcontacts";
    /**
     * Takes the contact id for the DELETE request; String.format turns a null id into the literal
     * text null in the path.
     */
    private static final String DELETE_STAR_CONTACT = "/userrelation/starcontacts/%s";
    /**
     * Filled with one staff id for a single GET, e.g. id u42 gives /staffs/u42.
     */
    private static final String STAFF_INFO = "/staffs/%s";
    /**
     * Posted with an ids list; the deleted-user fallback uses it to look up users that are no
     * longer in t_staff.
     */
    private static final String STAFF_BATCH = "/staffs/batch";
    private static final String STAFF_UPDATE_PORTRAIT = "/staffs/%s/portrait";
    private static final String STAFF_UPDATE_ALIAS = "/userrelation/alias/%s";
    /**
     * Filled with a stored STAFF version written in decimal, e.g. version 1500 gives
     * /staffs/diff/1500.
     */
    private static final String STAFF_DIFF = "/staffs/diff/%s";
    private static final String GET_ALIAS_LIST = "/userrelation/alias";
    /**
     * Robot users are fetched through this path, separate from the staff paths, and cached in
     * t_robot.
     */
    private static final String USER_INFO = "/user/%s";

    /**
     * Walked in insertion order on every star-contact notice; adding the same observer twice makes
     * it notified twice, and remove drops only the first occurrence.
     */
    private List<StarContactChangedObserver> starContactChangedObservers;
    /**
     * Walked after every successful Staff_Updated refetch; same duplicate and removal rules as the
     * star-contact list.
     */
    private List<StaffChangedObserver> staffChangedObservers;
    /**
     * Last known star-contact version: read from VersionHelper in onPrepareSyncData, replaced by
     * every successful server fetch, and sent as the version parameter of the next fetch triggered
     * by a push notice.
     */
    private long starContactVersion;

    /**
     * The staff diff still waiting on the work handler, kept so that a newer Depart_Member_Updated
     * notice can cancel it before scheduling its own; null until the first such notice.
     */
    private Runnable userRunnable;


    /**
     * Private so that the holder's single instance is the only one.
     */
    private UserTask() {

    }

    /**
     * The JVM creates the instance when SingleTonHolder is first initialised, which happens on the
     * first call here.
     */
    public static UserTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Creates the observer lists and registers a router with IMTask; the router handles pushed
     * UpdateStatusMessage and ApprovalMessage contents and reports both kinds as routed.
     */
    @Override
    protected void onInit(Context context, EABConfig config, TaskDispatcher dispatcher) {
        super.onInit(context, config, dispatcher);
        starContactChangedObservers = new ArrayList<>();
        staffChangedObservers = new ArrayList<>();
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                boolean isRouted = false;

                // Every UpdateStatusMessage counts as routed whatever its command type, including
                // command types that no case below handles.
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    switch (updateStatusMessage.getCommandType()) {
                        case Fav_Contact_Updated:
                            // Sends the cached star version; observers are notified only when the
                            // fetch succeeds, after saveStarContactListToDB has rewritten
                            // t_fav_contact.
                            getStarContactListFromServer(starContactVersion, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Iterator courtIterator = starContactChangedObservers.iterator();
                                    while (courtIterator.hasNext()) {
                                        StarContactChangedObserver observer = (StarContactChangedObserver) courtIterator.next();
                                        observer.onStarContactChanged();
                                    }
                                }
                            });
                            break;
                        case Staff_Updated:
                            // getStaffInfoFromServer stores the record through updateStaffInfo
                            // before calling back, so observers read the fresh row; on
                            // STAFF_NOT_FOUND the deleted-user record is delivered here instead.
                            getStaffInfoFromServer(updateStatusMessage.getId(), new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                    // Called for whichever staff the message names, before the
                                    // observers run.
                                    taskDispatcher.updateCurrentUserInfo(staffInfo);

                                    Iterator courtIterator = staffChangedObservers.iterator();
                                    while (courtIterator.hasNext()) {
                                        StaffChangedObserver observer = (StaffChangedObserver) courtIterator.next();
                                        observer.onChanged(staffInfo);
                                    }

                                }
                            });
                            break;
                        case Depart_Member_Updated:
                            // The message's sent time is compared with the stored STAFF version:
                            // stored 500 and sent 800 schedules a diff, while sent 400 does
                            // nothing.
                            final long dbVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF);
                            long serverVersion = message.getSentTime();
                            if (dbVersion < serverVersion) {
                                Random random = new Random();
                                // nextInt(300) yields 0 to 299 seconds, so a notice waits up to
                                // just under five minutes before its diff runs.
                                int time = random.nextInt(300);

                                // Cancels a diff still waiting from an earlier notice, so a burst
                                // of notices leads to one diff that uses the dbVersion read for
                                // the latest notice.
                                if (userRunnable != null) {
                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                }

                                userRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // dbVersion was captured when the notice arrived; a diff
                                        // that finished during the delay does not move it forward.
                                        diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                            @Override
                                            public void onFail(RceErrorCode errorCode) {
                                                RceLog.e(TAG, "diffStaff failed errorCode : " + errorCode.getValue());
                                            }

                                            @Override
                                            public void onSuccess(List<StaffInfo> staffInfoList) {
                                                // After the staff diff, aliases are pulled relative
                                                // to their own stored version;
                                                // getStaffAliasListFromServer writes them itself, so
                                                // the empty success handler below loses nothing.
                                                long version = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS);
                                                getStaffAliasListFromServer(version, new Callback<List<StaffAliasInfo>>() {
                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        RceLog.e(TAG, "get staff alias failed errorCode : " + errorCode.getValue());
                                                    }


                                                    @Override
                                                    public void onSuccess(List<StaffAliasInfo> aliasInfoList) {

                                                    }
                                                });
                                            }
                                        });
                                    }
                                };
                                // time * 1000 turns the random seconds into the handler's
                                // milliseconds, e.g. 42 becomes 42000.
                                taskDispatcher.getWorkHandler().postDelayed(userRunnable,time * 1000);
                            }
                            break;

                    }
                    isRouted = true;

                } else if (message.getContent() instanceof ApprovalMessage) {
                    // Only a robot missing from t_robot triggers a fetch; the server result is
                    // stored by getRobotUserInfoFromServer and no callback is needed.
                    RobotUserInfo robot = getRobotUserInfoFromDb(message.getSenderUserId());
                    if (robot == null) {
                        getRobotUserInfoFromServer(message.getSenderUserId(), null);
                    }

                    isRouted = true;
                }
                // False for every content type other than the two handled above.
                return isRouted;
            }
        });
    }


    /**
     * Writes the logged-in user's record with saveStaffInfoToDb, which replaces any existing row
     * with the same uid.
     */
    @Override
    protected void onLoginSuccess(String token, final StaffInfo info) {
        //刷新当前用户的个人信息
        saveStaffInfoToDb(info);
    }


    /**
     * Starts up to two independent server syncs and reports each to the dispatcher through
     * handleSyncResult; the number started matches onSyncDataCount: two for STAFF users, one
     * otherwise.
     */
    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        final long staffVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF);
        // Caching the star version here gives the push handler a starting value before any star
        // fetch has completed.
        starContactVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF);

        // Only staff users diff the staff directory; all other user types sync star contacts
        // alone.
        if (UserType.STAFF.equals(userType)) {

            diffStaff(staffVersion, new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfoList) {
                    // Success is reported before the alias fetch starts, so the alias sync is not
                    // among the counted results and its outcome never affects sync completion.
                    taskDispatcher.handleSyncResult(callback, UserTask.this, 1, RceErrorCode.SUCCESS);
                    long version = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS);
                    // A null callback is accepted; the aliases are still written, the IM cache
                    // refreshed and the alias version stored.
                    getStaffAliasListFromServer(version, null);

                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    // On failure the version read before the request is reported, since diffStaff
                    // updates the stored version only on success.
                    taskDispatcher.handleSyncResult(callback, UserTask.this, staffVersion, errorCode);
                }
            });

        }

        // Runs for every user type, alongside the staff diff; both branches report the current
        // starContactVersion, which a successful fetch has already replaced.
        getStarContactListFromServer(starContactVersion, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                taskDispatcher.handleSyncResult(callback, UserTask.this, starContactVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback, UserTask.this, starContactVersion, errorCode);
            }
        });
    }

    /**
     * Must equal the number of handleSyncResult calls made by onPrepareSyncData: the staff diff
     * plus star contacts for STAFF, star contacts alone otherwise.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        if (UserType.STAFF.equals(userType)) {
            return 2;
        } else {
            return 1;
        }

    }

    /**
     * Reads every star contact from the database on the work handler, most recently updated first,
     * with no filter and no server call.
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(null);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Fetches one staff by id, stores it with updateStaffInfo and passes it on. A null body calls
     * neither callback method. STAFF_NOT_FOUND falls back to getDeletedStaffInfo, whose record the
     * caller receives as a success, so a removed user still comes back with a name and portraits.
     */
    public void getStaffInfoFromServer(final String staffId, final SimpleResultCallback<StaffInfo> callback) {
        String suffix = String.format(STAFF_INFO, staffId);

        taskDispatcher.getHttpClientHelper().get(suffix, new HttpClientHelper.Callback<StaffInfo>() {
            @Override
            public void onSuccess(StaffInfo data) {
                if (data != null) {
                    updateStaffInfo(data);
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // Any other error goes straight to the caller without the deleted-user fallback.
                if (errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
                    getDeletedStaffInfo(staffId, callback);
                } else {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Answers from t_staff when a row with a non-empty name exists, and otherwise asks the server.
     * The local branch also requires a callback, so a null callback always causes a server fetch,
     * which is how updateStaffInfo(String) refreshes a record.
     */
    public void getStaffInfo(final String id, final SimpleResultCallback<StaffInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo staffInfo = getStaffInfoFromDB(id);
                if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName()) && callback != null) {
                    // 本地获取到，直接返回
                    callback.onSuccess(staffInfo);
                } else {
                    // 否则从服务器获取后再返回
                    getStaffInfoFromServer(id, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            // A server record with an empty name, including one from the
                            // deleted-user fallback, is reported as STAFF_NOT_FOUND rather than as
                            // a success.
                            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName()) && callback != null) {
                                callback.onSuccess(staffInfo);
                            } else {
                                RceLog.e(TAG, "'" + id + "' STAFF_NOT_FOUND");
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                                }
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            if (callback != null) {
                                callback.onFailOnUiThread(errorCode);
                            }
                            // The caller has already been told; the super call keeps whatever
                            // handling the base callback does for failures.
                            super.onFailOnUiThread(errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives two answers: localDataCallback gets what the device already knows, and
     * serverDataCallback gets the fresh server record. With no t_staff row, the deleted-user store
     * or the batch endpoint stands in for local data, and the server is asked only if that lookup
     * succeeds; when it fails, serverDataCallback is never called.
     */
    public void getStaffInfo(final String staffId, final SimpleResultCallback<StaffInfo> localDataCallback, final SimpleResultCallback<StaffInfo> serverDataCallback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo info = getStaffInfoFromDB(staffId);

                if (info == null) {
                    getDeletedStaffInfo(staffId, new Callback<StaffInfo>() {
                        @Override
                        public void onSuccess(StaffInfo response) {
                            if (localDataCallback != null) {
                                localDataCallback.onSuccess(response);
                            }
                            getStaffInfoFromServer(staffId, serverDataCallback);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            if (localDataCallback != null) {
                                localDataCallback.onFail(errorCode);
                            }
                        }
                    });
                } else {
                    // With a local row the server request is started first and the local answer
                    // delivered after it.
                    getStaffInfoFromServer(staffId, serverDataCallback);
                    if (localDataCallback != null) {
                        localDataCallback.onSuccess(info);
                    }
                }
            }
        });
    }

    /**
     * Wraps one number in a list for the shared query and returns only the first row; when nothing
     * matches, the callback is never invoked.
     */
    public void getStaffInfoByPhoneNumber(final String phoneNumber, final SimpleResultCallback<StaffInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> phoneNumberList = new ArrayList<>();
                phoneNumberList.add(phoneNumber);

                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                // No onFail is sent for an empty result, so callers must not wait on this callback
                // to finish.
                if (staffInfoList != null && staffInfoList.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfoList.get(0));
                    }
                }
            }
        });
    }

    /**
     * A null or empty id list answers at once on the calling thread with an empty list. Otherwise
     * rows are read on the work handler in idList order, and ids with no t_staff row are left out.
     */
    public void getStaffInfoList(final List<String> idList, final SimpleResultCallback<List<StaffInfo>> callback) {
        if (idList == null || idList.size() == 0) {
            if (callback != null) {
                callback.onSuccessOnUiThread(new ArrayList<StaffInfo>());
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> staffInfoList = getStaffInfoList(idList);
                if (callback != null)
                    callback.onSuccess(staffInfoList);
            }
        });
    }

    /**
     * Unlike the id version there is no empty-list shortcut; a null or empty list still posts and
     * returns an empty list.
     */
    public void getStaffInfoListByPhoneNumber(final List<String> phoneNumberList, final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (callback != null)
                    callback.onSuccess(staffInfoList);
            }
        });

    }

    /**
     * An empty id is rejected by exception on the calling thread, not through the callback. An id
     * that is not a star contact, or whose staff row is missing, yields null in onSuccess.
     */
    public void getStarContact(final String contactId, final SimpleResultCallback<StaffInfo> callback) {
        if (TextUtils.isEmpty(contactId)) {
            throw new IllegalArgumentException("contact : " + contactId);
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo info = getStarContactFromDB(contactId);
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }

    /**
     * Same query as the unfiltered overload; the filter sees each row and keeps those it returns
     * true for.
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback, final Filter filter) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(filter);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Checks t_fav_contact only, so an id counts as a star contact even when it has no t_staff
     * row.
     */
    public void isStarContact(final String uid, final BooleanResultCallback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean bool = false;
                //查找本地数据库，看是否是收藏联系人
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                String query = "SELECT * FROM t_fav_contact WHERE contact_id = ?;";
                Cursor cursor = db.rawQuery(query, new String[]{uid});
                if (cursor.getCount() > 0) {
                    bool = true;
                }
                cursor.close();

                if (callback != null) {
                    callback.onSuccess(bool);
                }
            }
        });
    }

    /**
     * The server is told first, and only after success is the id added locally; the callback runs
     * before the local insert.
     */
    public void addStarContact(final String contact, final BooleanResultCallback callback) {
        Map<String, String> map = new HashMap<>();
        // The ids field carries the single id passed in.
        map.put("ids", contact);
        taskDispatcher.getHttpClientHelper().post(ADD_STAR_CONTACT, map, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                // INSERT OR IGNORE leaves an id that is already present untouched, so adding twice
                // is harmless locally.
                addStarContactToDB(contact);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Server delete first; on success the local row is removed after the callback has run.
     */
    public void deleteStarContact(final String contact, final BooleanResultCallback callback) {
        String suffix = String.format(DELETE_STAR_CONTACT, contact);
        taskDispatcher.getHttpClientHelper().delete(suffix, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeStarContactFromDb(contact);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void addStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.add(observer);
    }

    /**
     * Adds to the list walked after each successful Staff_Updated refetch.
     */
    public void addStaffChangedObserverObserver(StaffChangedObserver observer) {
        staffChangedObservers.add(observer);
    }

    public void removeStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.remove(observer);
    }

    public void removeStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.remove(observer);
    }

    /**
     * Runs the same notification loop the push handler uses after a star fetch, for callers that
     * change the star list themselves.
     */
    public void onStarContactChanged() {
        Iterator courtIterator = starContactChangedObservers.iterator();
        while (courtIterator.hasNext()) {
            StarContactChangedObserver observer = (StarContactChangedObserver) courtIterator.next();
            observer.onStarContactChanged();
        }
    }

    /**
     * The WHERE on t_fav_contact means a row is returned only when both a star entry and a staff
     * row exist for the id. Columns are read by position, so the select list and the getString
     * indexes must change together.
     */
    private StaffInfo getStarContactFromDB(String uid) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String query = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_depart.name,\n" +
                "       t_staff.alias\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
                "WHERE t_fav_contact.contact_id = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{uid});


        StaffInfo info = null;
        // Only the first row is read; null is returned when the query finds none.
        if (cursor.moveToFirst()) {
            info = new StaffInfo();
            info.setId(cursor.getString(0));
            info.setEmail(cursor.getString(1));
            info.setName(cursor.getString(2));
            info.setMobile(cursor.getString(3));
            info.setTel(cursor.getString(4));
            info.setPortraitUrl(cursor.getString(5));
            info.setDepartmentId(cursor.getString(6));
            info.setDuty(cursor.getString(7));
            info.setDepartmentName(cursor.getString(8));
            info.setAlias(cursor.getString(9));
        }

        cursor.close();

        return info;
    }

    /**
     * Returns staff rows whose uid appears in t_fav_contact, newest star update first; indexes 0
     * to 11 follow the select list order.
     */
    private List<StaffInfo> getStarContactListFromDB(Filter filter) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String query = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_depart.name,\n" +
                "       t_depart.depart_path, \n" +
                "       t_staff.alias,\n" +
                "       t_staff.executive_level\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
                "WHERE t_staff.uid IN\n" +
                "    ( SELECT t_fav_contact.contact_id FROM t_fav_contact )\n" +
                "ORDER BY t_fav_contact.update_dt DESC";
        Cursor cursor = db.rawQuery(query, new String[]{});

        List<StaffInfo> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            StaffInfo info = new StaffInfo();
            info.setId(cursor.getString(0));
            info.setEmail(cursor.getString(1));
            info.setName(cursor.getString(2));
            info.setMobile(cursor.getString(3));
            info.setTel(cursor.getString(4));
            info.setPortraitUrl(cursor.getString(5));
            info.setDepartmentId(cursor.getString(6));
            info.setDuty(cursor.getString(7));
            info.setDepartmentName(cursor.getString(8));
            info.setDepartPath(cursor.getString(9));
            info.setAlias(cursor.getString(10));
            // Only the stored value 1 counts as executive; 0, 2 or NULL all give false.
            info.setExecutive(cursor.getInt(11) == 1);

            // A null filter keeps every row.
            if (filter == null || (filter != null && filter.filter(info))) {
                list.add(info);
            }
        }

        cursor.close();
        return list;
    }

    //调用接口，从服务器同步数据
    private void getStarContactListFromServer(long version, final Callback<Boolean> callback) {
        // On success the server's version replaces starContactVersion, the returned list is merged
        // into t_fav_contact, and the version is persisted. A null body still reports success
        // without touching the field or the table.
        Map<String, String> map = new HashMap<>();
        map.put("version", "" + version);

        taskDispatcher.getHttpClientHelper().get(GET_STAR_CONTACT_LIST, map, new HttpClientHelper.Callback<InternalFavContactListInfo>() {
            @Override
            public void onSuccess(InternalFavContactListInfo json) {
                if (json != null) {
                    starContactVersion = json.getVersion();
                    if (json.getData() != null) {
                        saveStarContactListToDB(json.getData());
                    }

                    // Persisted even when the data list is null, so the next fetch sends the new
                    // version.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF, starContactVersion);
                }

                if (callback != null) {

                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Treats the list as the complete set of star contacts: every entry is upserted, then every
     * row whose id is not in the list is deleted. An empty list clears the table. For ids a and b
     * the delete reads DELETE FROM t_fav_contact WHERE contact_id NOT IN ('a', 'b').
     */
    private void saveStarContactListToDB(List<FavContactInfo> list) {
        List<String> idList = new ArrayList<>();
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // Compiled once and rebound for each entry; clearBindings before binding resets the
        // parameters from the previous entry.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_fav_contact (contact_id, create_dt, update_dt) VALUES (?, ?, ?)");

        for (FavContactInfo info : list) {
            idList.add(info.getId());
            statement.clearBindings();
            statement.bindString(1, info.getId());
            statement.bindLong(2, info.getCreate_dt());
            statement.bindLong(3, info.getUpdate_dt());
            statement.executeInsert();

        }

        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        // The delete runs in a second transaction, after the inserts are committed.
        String deleteSql;

        if (idList.size() > 0) {
            deleteSql = "DELETE FROM t_fav_contact WHERE contact_id NOT IN (";
            for (int i = 0; i < idList.size(); i++) {
                // Quotes are doubled because each id is placed inside an SQL string literal.
                String id = escapeQuotes(idList.get(i));
                if (i == idList.size() - 1) {
                    deleteSql = deleteSql + "'" + id + "')";
                } else {
                    deleteSql = deleteSql + "'" + id + "', ";
                }
            }
        } else {
            deleteSql = "DELETE FROM t_fav_contact";
        }

        db.beginTransaction();
        db.execSQL(deleteSql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores a non-null result in t_robot, then passes the result on, null included; the null
     * callback used by the message router is allowed.
     */
    public void getRobotUserInfoFromServer(final String robotUserId, final SimpleResultCallback<RobotUserInfo> callback) {
        String url = String.format(USER_INFO, robotUserId);

        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<RobotUserInfo>() {
            @Override
            public void onSuccess(RobotUserInfo data) {
                if (data != null) {
                    saveRobotInfoToDB(data);
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

        });
    }


    /**
     * Replaces the robot's row by uid; name and portrait go through bindString, so both must be
     * non-null.
     */
    private void saveRobotInfoToDB(RobotUserInfo info) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_robot(uid, name, portrait_url, user_type) VALUES(?, ?, ?, ?)");
        statement.bindString(1, info.getId());
        statement.bindString(2, info.getName());
        statement.bindString(3, info.getPortraitUrl());
        statement.bindLong(4, info.getUserType().getValue());

        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }


    /**
     * Answers from t_robot when a row exists, otherwise fetches from the server, which stores the
     * robot before the callback is forwarded.
     */
    public void getRobotUserInfo(final String robotId, final SimpleResultCallback<RobotUserInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                RobotUserInfo robotInfo = getRobotUserInfoFromDb(robotId);

                if (robotInfo != null) {
                    if (callback != null) {
                        callback.onSuccess(robotInfo);
                    }
                } else {
                    getRobotUserInfoFromServer(robotId, new SimpleResultCallback<RobotUserInfo>() {
                        @Override
                        public void onSuccessOnUiThread(RobotUserInfo robotUserInfo) {
                            if (callback != null) {
                                callback.onSuccess(robotUserInfo);
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            if (callback != null) {
                                callback.onFail(errorCode);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Returns null when no row has that uid; columns are found by name, so the SELECT * column
     * order does not matter.
     */
    public RobotUserInfo getRobotUserInfoFromDb(String robotId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        RobotUserInfo userInfo = null;
        String sql = "SELECT * FROM t_robot WHERE uid = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{robotId});

        if (cursor.moveToFirst()) {
            userInfo = new RobotUserInfo();
            userInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            userInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            userInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            // The stored integer is mapped back through UserType.valueOf, the reverse of getValue
            // used when saving.
            userInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
        }
        cursor.close();

        return userInfo;
    }

    /**
     * Reuses the list query with a one-element list and returns its first row, or null when the id
     * is not in t_staff.
     */
    public StaffInfo getStaffInfoFromDB(String id) {
        List<String> list = new ArrayList<>(1);
        list.add(id);
        List<StaffInfo> result = getStaffInfoList(list);
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        // e.g. O'Neil becomes O''Neil; a null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one query for all ids: an IN list selects the rows and an ORDER BY CASE ranks each
     * uid by its position in idList, so results come back in request order. For ids b and a the
     * ranking reads WHEN 'b' THEN 1 WHEN 'a' THEN 2. Ids with no t_staff row are absent, so result
     * indexes need not match idList indexes.
     */
    private List<StaffInfo> getStaffInfoList(List<String> idList) {
        List<StaffInfo> destStaffList = new ArrayList<>();

        if (idList != null && !idList.isEmpty()) {
            String preIdSql = "(";
            for (int i = 0; i < idList.size(); i++) {
                if (i > 0) {
                    preIdSql = preIdSql + ",";
                }
                // e.g. ids x and y build ('x','y'); the comma is added before every element except
                // the first.
                preIdSql = preIdSql + "'" + escapeQuotes(idList.get(i)) + "'";
            }

            String endSql = preIdSql + ")";
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.int_p1,\n" +
                    "       t_staff.int_p2,\n" +
                    "       t_staff.vchar_p3,\n" +
                    "       t_staff.executive_level,\n" +
                    "       t_staff.extra\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                    "WHERE t_staff.uid IN " + endSql;

            // A repeated id adds a second WHEN that never fires, since CASE takes the first
            // matching branch, and the IN list returns its row only once.
            String recordkeeperSql = " ORDER BY CASE t_staff.uid \n";
            for (int i = 0; i < idList.size(); i++) {
                String id = escapeQuotes(idList.get(i));
                recordkeeperSql = recordkeeperSql +
                        ("WHEN '" + id + "' THEN " + (i + 1) + "\n");
            }

            sql += recordkeeperSql + "END";

            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            // No bind arguments are passed, because every value is already written into the SQL
            // text.
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                StaffInfo info = new StaffInfo();
                // Columns are read by name; depart_name depends on the AS alias in the select,
                // since t_staff and t_depart both have a name column.
                info.setId(cursor.getString(cursor.getColumnIndex("uid")));
                info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                info.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                info.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                info.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                info.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                info.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                info.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                info.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                info.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                info.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                info.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                destStaffList.add(info);
            }

            cursor.close();
        }

        return destStaffList;
    }

    /**
     * Finds staff whose mobile or tel equals any of the given numbers; the same quoted list is
     * built twice, once for each column. A null or empty list returns an empty list without
     * querying.
     */
    private List<StaffInfo> getStaffInfoListByPhoneNumber(List<String> phoneNumberList) {
        List<StaffInfo> destStaffList = new ArrayList<>();

        if (phoneNumberList != null && !phoneNumberList.isEmpty()) {
            String preIdSql = "(";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    preIdSql = preIdSql + ",";
                }
                preIdSql = preIdSql + "'" + escapeQuotes(phoneNumberList.get(i)) + "'";
            }

            String endSql = preIdSql + ")";
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.executive_level\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                    "WHERE t_staff.mobile IN " + endSql;

            sql = sql + " OR t_staff.tel IN ";

            preIdSql = "(";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    preIdSql = preIdSql + ",";
                }
                preIdSql = preIdSql + "'" + escapeQuotes(phoneNumberList.get(i)) + "'";
            }

            endSql = preIdSql + ")";
            sql = sql + endSql;

            String recordkeeperSql = " ORDER BY CASE t_staff.uid \n";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                String id = escapeQuotes(phoneNumberList.get(i));
                recordkeeperSql = recordkeeperSql +
                        ("WHEN '" + id + "' THEN " + (i + 1) + "\n");
            }

            sql += recordkeeperSql + "END";

            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                StaffInfo info = new StaffInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("uid")));
                info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                info.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                info.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                info.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                info.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                info.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                info.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                info.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                info.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);

                destStaffList.add(info);
            }

            cursor.close();
        }

        return destStaffList;
    }


    /**
     * Upserts a full staff row keyed by uid. Null text fields stay unbound and are stored as NULL;
     * an empty department id is stored as "0" and empty supervisor fields as empty strings. Name,
     * alias and duty pinyin columns are derived through SearchUtils for the search queries.
     * Columns missing from the list, such as alias, int_p1 to vchar_p3 and extra, return to their
     * column defaults when INSERT OR REPLACE replaces an existing row.
     */
    public void saveStaffInfoToDb(StaffInfo info) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name, state, executive_level,duty_pinyin_initial,duty_pinyin_full) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)");
        // bindString rejects null, so getUserId must be non-null here.
        statement.bindString(1, info.getUserId());
        if (info.getEmail() != null)
            statement.bindString(2, info.getEmail());
        if (info.getName() != null)
            statement.bindString(3, info.getName());
        if (info.getMobile() != null)
            statement.bindString(4, info.getMobile());
        if (info.getTel() != null)
            statement.bindString(5, info.getTel());
        if (info.getPortraitUrl() != null)
            statement.bindString(6, info.getPortraitUrl());
        if (info.getPortraitBigUrl() != null)
            statement.bindString(7, info.getPortraitBigUrl());
        statement.bindString(8, TextUtils.isEmpty(info.getDepartmentId()) ? "0" : info.getDepartmentId());
        if (info.getCompanyId() != null)
            statement.bindString(9, info.getCompanyId());
        if (info.getDuty() != null)
            statement.bindString(10, info.getDuty());
        statement.bindLong(11, info.getVersion());
        // These derived columns are what the LIKE clauses of the search queries match against, so
        // they must be rewritten whenever name, alias or duty changes.
        statement.bindString(12, SearchUtils.initialSearchableString(info.getName()));
        statement.bindString(13, SearchUtils.fullSearchableString(info.getName()));
        statement.bindString(14, SearchUtils.initialSearchableString(info.getAlias()));
        statement.bindString(15, SearchUtils.fullSearchableString(info.getAlias()));
        statement.bindString(16, TextUtils.isEmpty(info.getSupervisorId()) ? "" : info.getSupervisorId());
        statement.bindLong(17, info.getUserType().getValue());
        statement.bindString(18, TextUtils.isEmpty(info.getSupervisorName()) ? "" : info.getSupervisorName());
        statement.bindLong(19, info.getState().getValue());
        statement.bindLong(20, info.isExecutive() ? 1 : 0);
        statement.bindString(21, SearchUtils.initialSearchableString(info.getDuty()));
        statement.bindString(22, SearchUtils.fullSearchableString(info.getDuty()));
        statement.executeInsert();

        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Only contact_id is set and the timestamps take their column defaults; INSERT OR IGNORE
     * leaves an existing row and its timestamps unchanged.
     */
    private void addStarContactToDB(String contact) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "INSERT OR IGNORE INTO t_fav_contact (contact_id) VALUES (?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, contact);
        statement.executeInsert();
        statement.close();
    }

    /**
     * Deleting an id that is not present changes nothing.
     */
    private void removeStarContactFromDb(String contact) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "DELETE FROM t_fav_contact where contact_id = ?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, contact);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Refreshes one staff from the server: with a null callback getStaffInfo skips the local
     * answer and fetches, and the fetch writes the row through updateStaffInfo.
     */
    public void updateStaffInfo(String staffId) {
        getStaffInfo(staffId, null);
    }

    /**
     * 更新用户头像
     *
     * @param staffId   用户id
     * @param smallUrl  小头像的地址
     * @param bigUrl    大头像的地址
     * @param callback  回调事件
     */
    public void updateStaffPortrait(final String staffId, final String smallUrl, final String bigUrl, final BooleanResultCallback callback) {
        // The server is updated first; the local row changes only after success, using the version
        // the server returns.
        String suffix = String.format(STAFF_UPDATE_PORTRAIT, staffId);
        Map<String, String> map = new HashMap<>();
        map.put("portrait_url", smallUrl);
        map.put("portrait_big_url", bigUrl);

        taskDispatcher.getHttpClientHelper().put(suffix, map, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // The returned version is stored together with the new URLs, after the caller has
                // been told of success.
                updateStaffPortrait(staffId, smallUrl, bigUrl, data.getVersion());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * After the server accepts the alias, writes it and its pinyin forms to the local row by
     * reusing the list updater with a one-entry list. The IM user cache is not refreshed here,
     * unlike in the alias sync.
     */
    public void updateStaffAlias(final String staffId, final String alias, final BooleanResultCallback callback) {
        String suffix = String.format(STAFF_UPDATE_ALIAS, staffId);
        Map<String, String> map = new HashMap<>();
        map.put("alias", alias);

        taskDispatcher.getHttpClientHelper().put(suffix, map, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                // A one-element list lets the same transaction-based updater serve both single and
                // bulk alias changes.
                List<StaffAliasInfo> list = new ArrayList<>();
                StaffAliasInfo info = new StaffAliasInfo();
                info.setId(staffId);
                info.setAlias(alias);
                list.add(info);
                updateStaffAliasToDB(list);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 更新本地数据库中的头像地址。
     *
     * @param staffId   用户id
     * @param smallUrl  小头像的地址
     * @param bigUrl    大头像的地址
     * @param version   用户信息的版本号
     */
    private void updateStaffPortrait(String staffId, String smallUrl, String bigUrl, int version) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE t_staff SET portrait_url = ?, portrait_big_url = ?, version = ?  where uid = ? ";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, smallUrl);
        statement.bindString(2, bigUrl);
        statement.bindLong(3, version);
        statement.bindString(4, staffId);
        // Changes no row when the uid is not in t_staff.
        statement.executeUpdateDelete();

        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes every local trace of one user in a single transaction: the staff row, a star entry,
     * group memberships, a conversation whose cid equals the user id, and department memberships.
     * A null staffInfo does nothing.
     */
    private void deleteStaff(StaffInfo staffInfo) {
        if (staffInfo != null) {
            // uid: 删除用户
            // contact_id: 删除收藏联系人
            // staff_id: 删除群成员
            // cid: 删除会话
            // member_id: 删除部门成员

            String[] sqlList = new String[]{"DELETE FROM t_staff WHERE uid = ?", "DELETE FROM t_fav_contact WHERE contact_id = ?", "DELETE FROM t_group_member WHERE staff_id = ?"
                    , "DELETE FROM t_conversation WHERE cid = ?", "DELETE FROM t_depart_member WHERE member_id = ?"};
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            db.beginTransaction();

            // Each statement is compiled, bound to the same user id, run and closed in turn, so
            // all five share one transaction.
            for (String sql : sqlList) {
                SQLiteStatement statement = db.compileStatement(sql);
                statement.bindString(1, staffInfo.getUserId());
                statement.executeUpdateDelete();
                statement.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * A null or empty list does nothing; each user gets a transaction of their own.
     */
    private void deleteStaffs(List<StaffInfo> list) {
        if (list != null && list.size() != 0) {
            for (StaffInfo info : list) {
                deleteStaff(info);
            }
        }
    }

    /**
     * Keeps the name and portraits of a removed user in t_deleted_user, replacing an earlier entry
     * for the same uid. All four values go through bindString, so none may be null.
     */
    private void saveDeletedStaff(StaffInfo staffInfo) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)");
        statement.clearBindings();
        statement.bindString(1, staffInfo.getUserId());
        statement.bindString(2, staffInfo.getName());
        statement.bindString(3, staffInfo.getPortraitUrl());
        statement.bindString(4, staffInfo.getPortraitBigUrl());


        statement.executeInsert();

        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * An empty id calls no callback. A t_deleted_user hit answers synchronously. Otherwise the
     * batch endpoint is asked, and only an entry whose id equals staffId is stored and returned;
     * no matching entry fails with STAFF_NOT_FOUND.
     */
    private void getDeletedStaffInfo(final String staffId, final Callback<StaffInfo> callback) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Log.e("getDeletedStaffInfo", "staffId" + staffId);

        if (!TextUtils.isEmpty(staffId)) {
            String deletedSql = "SELECT * FROM t_deleted_user where uid = ? ";
            Cursor cursor = db.rawQuery(deletedSql, new String[]{staffId});
            // Only name and portraits are read, so every other field of the returned record keeps
            // its StaffInfo default.
            StaffInfo staffInfo = new StaffInfo();
            if (cursor.moveToFirst()) {
                staffInfo.setId(staffId);
                staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));

                if (callback != null) {
                    callback.onSuccess(staffInfo);
                }
            } else {
                // The batch endpoint takes ids as a list even for one id, which is why this map
                // holds Object values.
                Map<String, Object> map = new HashMap<>();
                List<String> list = new ArrayList<>();
                list.add(staffId);
                map.put("ids", list);

                taskDispatcher.getHttpClientHelper().post(STAFF_BATCH, map, new HttpClientHelper.Callback<InternalStaffList>() {
                    @Override
                    public void onSuccess(InternalStaffList internalStaffList) {
                        if (internalStaffList != null && internalStaffList.getStaffInfoList() != null) {
                            for (StaffInfo staffInfo : internalStaffList.getStaffInfoList()) {
                                // The response may carry other ids; only the requested one is
                                // saved and returned.
                                if (staffInfo != null && staffId.equals(staffInfo.getUserId())) {
                                    saveDeletedStaff(staffInfo);
                                    if (callback != null) {
                                        callback.onSuccess(staffInfo);
                                    }
                                    return;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }
            // Closed after the request is issued; the network answer does not use the cursor.
            cursor.close();
        }
    }

    /**
     * Keyword-only search with no department, group or id limits, so the visibility rule for the
     * current user applies.
     */
    List<SearchStaffInfo> searchStaff(String keyword) {
        return searchStaffFromDb(keyword, null, null);
    }

    /**
     * An empty department or id list returns no rows rather than searching everything.
     */
    List<SearchStaffInfo> searchStaffFromDepartmentAndInList(String keyword, String depId, List<String> filterIds) {
        if (TextUtils.isEmpty(depId)) {
            return new ArrayList<>();
        }
        if (filterIds == null || filterIds.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, depId, filterIds);
    }

    /**
     * Rejects an empty department or id list with ARGUMENT_ERROR before any query is posted.
     */
    public void searchStaffFromDepartmentAndInList(String keyword, String filterDepartId, List<String> filterIdList, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(filterDepartId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        if (filterIdList == null || filterIdList.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, filterDepartId, null, filterIdList, callback, null);
    }

    /**
     * Searches only among the given ids; an id list being present means the visibility rule is
     * skipped.
     */
    public List<SearchStaffInfo> searchStaffInList(String keyword, List<String> filterIds) {
        if (filterIds == null || filterIds.size() == 0) {
            return new ArrayList<>();
        }

        return searchStaffFromDb(keyword, null, filterIds);
    }

    /**
     * Rejects a null or empty id list with ARGUMENT_ERROR; otherwise the keyword is checked by the
     * async search.
     */
    public void searchStaffInList(String keyword, List<String> filterIdList, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (filterIdList == null || filterIdList.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, null, null, filterIdList, callback, null);
    }

    /**
     * An empty gid leaves groupId empty, so the query searches all staff and applies the
     * visibility rule instead of a group filter.
     */
    List<SearchStaffInfo> searchStaffFromGroup(String gid, String keyword) {
        return searchStaffFromDb(keyword, null, gid, null, null);
    }


    /**
     * Both the group id and the keyword must be non-empty, or ARGUMENT_ERROR is reported.
     */
    public void searchStaffFromGroup(String keyword, String gid, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, gid, null, callback, null);
    }

    /**
     * An empty department id returns an empty list without querying.
     */
    List<SearchStaffInfo> searchStaffFromDepartment(String keyword, String departId) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }

        return searchStaffFromDb(keyword, departId, null);
    }

    /**
     * Rejects an empty department id with ARGUMENT_ERROR; the department match itself is a
     * substring test on depart_path.
     */
    public void searchStaffFromDepartment(String keyword, String filterDepartId, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(filterDepartId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, filterDepartId, null, null, callback, null);
    }

    /**
     * Searches all staff visible to the current user, with no post-filter.
     */
    public void searchStaff(String keyword, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        searchStaffFromDb(keyword, null, null, null, callback, null);
    }

    /**
     * searchFilter sees each hit after its name and alias ranges are set and keeps those it
     * returns true for.
     */
    public void searchStaff(String keyword, SimpleResultCallback<List<SearchStaffInfo>> callback, SearchFilter searchFilter) {
        searchStaffFromDb(keyword, null, null, null, callback, searchFilter);
    }

    /**
     * An empty keyword fails with ARGUMENT_ERROR only when a callback exists; with no callback the
     * posted task returns without querying. When a duty is given the keyword must still be
     * non-empty, though the duty query itself has no keyword condition.
     */
    public void searchStaffPosition(final String keyword, final String duty, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffPositionFromDb(keyword, duty);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Checks the keyword, copies the arguments into finals for the posted task and runs the query
     * on the work handler. An empty keyword with a callback fails at once; with no callback the
     * posted task returns without querying.
     */
    private void searchStaffFromDb(final String keyword, String filterDepartId, String groupId, List<String> filterIdList, final SimpleResultCallback<List<SearchStaffInfo>> callback, SearchFilter searchFilter) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        final String innerKeyword = keyword;
        final String departId = filterDepartId;
        final String gid = groupId;
        final List<String> idList = filterIdList;
        final SearchFilter filter = searchFilter;

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffFromDb(innerKeyword, departId, gid, idList, filter);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Convenience form with no group and no post-filter.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String filterDepartId, List<String> filterIdList) {
        return searchStaffFromDb(keyword, filterDepartId, null, filterIdList, null);
    }

    /**
     * Builds the SQL text by concatenation and then substitutes the escaped keyword for every '?'
     * in it, so no bind arguments are used. Each row gets match ranges for display: name first,
     * then alias or group alias, and, only when neither matched, mobile and tel.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String filterDepartId, String groupId, List<String> filterIdList, SearchFilter searchFilter) {
        List<SearchStaffInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return list;
        }

        // The escaped form goes into the LIKE patterns, while the raw keyword is kept for
        // computing match ranges against the stored text.
        String escapedKeyword = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(escapedKeyword)) {
            return list;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "";
        String mobileOrTel = "";
        // Phone fields are searched only for escaped keywords of four or more characters, e.g.
        // 1234 can match a mobile containing 1234, while 123 does not search phones at all.
        if (escapedKeyword.length() >= 4) {
            mobileOrTel += " OR t_staff.mobile LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }
        // No wildcards here, so a hit needs the whole email to equal the keyword, apart from ASCII
        // case, which SQLite LIKE ignores.
        mobileOrTel += " OR t_staff.email LIKE '?' ESCAPE '/'";


        // Without a group the staff table is joined only to departments. With one, t_group_member
        // is joined too, and its galias column is selected and searched.
        if (TextUtils.isEmpty(groupId)) {
            // The full-pinyin columns use '%$?%', so the keyword must follow a '$' in the stored
            // value; every LIKE declares '/' as its escape character.
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.tel, t_staff.email" +
                    " FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid" +
                    " WHERE ( t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'"
                    + mobileOrTel +
                    ") ";

        } else {
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_group_member.galias, t_staff.mobile, t_staff.tel, t_staff.email" +
                    " FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id" +
                    " WHERE ( t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_group_member.galias LIKE '%?%' ESCAPE '/'" +
                    mobileOrTel +
                    ") ";
        }

        if (!TextUtils.isEmpty(filterDepartId)) {
            // Keeps staff whose department's depart_path contains the given id as a substring.
            sql += "AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%" + escapeQuotes(filterDepartId) + "%" + "' )";
        }

        if (!TextUtils.isEmpty(groupId)) {
            // Restricts rows to that group's members; the join produces one row per group
            // membership.
            sql += "AND t_group_member.group_id = '" + escapeQuotes(groupId) + "'";
        }

        if (filterIdList != null && filterIdList.size() > 0) {
            // For ids a and b this appends AND t_staff.uid IN ('a', 'b' ).
            sql += " AND t_staff.uid IN (";
            for (int i = 0; i < filterIdList.size(); i++) {
                String id = escapeQuotes(filterIdList.get(i));

                if (i != filterIdList.size() - 1) {
                    sql += "'" + id + "', ";
                } else {
                    sql += "'" + id + "' ";
                }
            }
            sql += " )";
        }
        // Only an unrestricted search applies a visibility rule, and only when the current user's
        // record is cached. Visitors see only uids in t_friends; other users see user types 0 and
        // 2, plus type 1 users that are in t_friends.
        if (TextUtils.isEmpty(filterDepartId) && TextUtils.isEmpty(groupId) && (filterIdList == null || filterIdList.size() == 0)) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null) {
                if (UserType.VISITOR.equals(staffInfo.getUserType())) {
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                } else {
                    sql += "AND ((t_staff.user_type = 0 OR t_staff.user_type = 2) OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                }
            }
        }

        // full is the name pinyin with '|' removed, so hits are ordered by pinyin and then by uid.
        sql += " ORDER BY full asc, t_staff.uid asc";

        // Replaces every '?' placeholder in the SQL text, e.g. keyword li turns name LIKE '%?%'
        // into name LIKE '%li%'.
        sql = sql.replace("?", escapedKeyword);

        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));

            String name = cursor.getString(1);

            info.setName(name);

            if (name != null) {
                // The end is stored one past the range end, e.g. a range of 2 to 3 becomes start 2
                // and end 4.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    info.setNameMatchEnd(range.getEnd() + 1);
                }
            }

            String alias = cursor.getString(2);
            String galias = null;

            // galias is selected only in the group query; elsewhere getColumnIndex returns -1 and
            // the group alias stays null.
            int index = cursor.getColumnIndex("galias");
            if (index != -1) {
                galias = cursor.getString(index);
            }

            // A personal alias takes precedence over a group alias for both display and match
            // range.
            if (!TextUtils.isEmpty(alias)) {
                info.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range != null) {
                    info.setAliasMatchStart(range.getStart());
                    info.setAliasMatchEnd(range.getEnd() + 1);
                }
            } else if (!TextUtils.isEmpty(galias)) {
                info.setAlias(galias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(galias, keyword);
                if (range != null) {
                    info.setAliasMatchStart(range.getStart());
                    info.setAliasMatchEnd(range.getEnd() + 1);
                }
            }

            // A start still at -1 after the matching above is changed to -2; the phone ranges
            // below are filled only when both name and alias starts are -2.
            if (info.getNameMatchStart() == -1) {
                info.setNameMatchStart(-2);
            }
            if (info.getAliasMatchStart() == -1) {
                info.setAliasMatchStart(-2);
            }

            info.setDepartName(cursor.getString(3));
            info.setPortraitUrl(cursor.getString(4));
            info.setExecutive(cursor.getInt(5) == 1);
            // The row is added before mobile and tel are set; the list holds the same object, so
            // those later fields still appear in the result.
            if (searchFilter == null || (searchFilter != null && searchFilter.filter(info)))
                list.add(info);


            info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            info.setTel(cursor.getString(cursor.getColumnIndex("tel")));

            //搜索结果不在名称、备注中需要将手机号显示在result
            if (info.getAliasMatchStart() == -2 && info.getNameMatchStart() == -2) {
                // Phone ranges store the range end as is, without the +1 applied to name and alias
                // ends.
                if (!TextUtils.isEmpty(info.getMobile())) {
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(info.getMobile(), keyword);
                    if (range != null) {
                        info.setMobileMatchStart(range.getStart());
                        info.setMobileMatchEnd(range.getEnd());
                    }
                }

                if (!TextUtils.isEmpty(info.getTel())) {
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(info.getTel(), keyword);
                    if (range != null) {
                        info.setTelMatchStart(range.getStart());
                        info.setTelMatchEnd(range.getEnd());
                    }
                }
            }

        }

        cursor.close();
        return list;
    }

    /**
     * Without a duty it returns one row per distinct duty matching the keyword, with count giving
     * how many staff share it. With a duty it lists each staff of exactly that duty, one row per
     * uid. Name and alias ranges are set to 0 and only the position range is filled.
     */
    private List<SearchStaffInfo> searchStaffPositionFromDb(String keyword, String duty) {
        List<SearchStaffInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return list;
        }

        String escapedKeyword = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(escapedKeyword)) {
            return list;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "";

        if (TextUtils.isEmpty(duty)) {
            // In the grouped form the uid, name and other plain columns come from one row of each
            // duty group, as SQLite allows for columns outside the GROUP BY.
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid),  " +
                    "t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile, t_staff.tel" +
                    " FROM t_staff" +
                    " WHERE (t_staff.duty LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') GROUP BY t_staff.duty";
        } else {
            sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, " +
                    "count(t_staff.uid),  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile, t_staff.tel" +
                    " FROM t_staff WHERE t_staff.duty = '" + escapeQuotes(duty) + "' GROUP BY t_staff.uid";
        }

        // full here is the duty pinyin without '|', not the name pinyin used by the staff search.
        sql += " ORDER BY full ASC, t_staff.uid ASC";
        sql = sql.replace("?", escapedKeyword);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SearchStaffInfo info = new SearchStaffInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));

            info.setAlias(cursor.getString(2));
            info.setPortraitUrl(cursor.getString(3));
            String text = cursor.getString(4);
            info.setPosition(text);
            info.setCount(cursor.getInt(5));
            info.setExecutive(cursor.getInt(6) == 1);
            info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            info.setTel(cursor.getString(cursor.getColumnIndex("tel")));

            info.setNameMatchStart(0);
            info.setNameMatchEnd(0);
            info.setAliasMatchStart(0);
            info.setAliasMatchEnd(0);

            if (text != null) {
                // The position end is stored one past the range end, as for name and alias in the
                // staff search.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(text, keyword);
                if (range != null) {
                    info.setPositionMatchStart(range.getStart());
                    info.setPositionMatchEnd(range.getEnd() + 1);
                }
            }

            list.add(info);
        }
        cursor.close();

        return list;
    }

    /**
     * Writes alias and its pinyin forms for each entry with a non-null id, all in one transaction;
     * ids not in t_staff change nothing. A null or empty list returns before the database is
     * opened.
     */
    private void updateStaffAliasToDB(List<StaffAliasInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "UPDATE t_staff SET alias = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?  where uid = ? ";
        SQLiteStatement statement = db.compileStatement(sql);
        for (StaffAliasInfo staffAliasInfo : list) {
            if (staffAliasInfo.getId() != null) {
                statement.clearBindings();
                // bindString rejects null, so each alias must arrive as a string, empty for a
                // removed alias.
                statement.bindString(1, staffAliasInfo.getAlias());
                statement.bindString(2, SearchUtils.initialSearchableString(staffAliasInfo.getAlias()));
                statement.bindString(3, SearchUtils.fullSearchableString(staffAliasInfo.getAlias()));

                statement.bindString(4, staffAliasInfo.getId());
                statement.executeUpdateDelete();
            }

        }
        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes a server record, using REPLACE when no local row exists and UPDATE otherwise, each in
     * a form with or without the alias pinyin columns. With a non-empty alias uid is parameter 25,
     * otherwise 23. The alias text itself is not among the written columns, and with an empty
     * alias an existing row keeps its alias pinyin.
     */
    private void updateStaffInfo(StaffInfo info) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        StaffInfo oldInfo = getStaffInfoFromDB(info.getUserId());
        String sql = "";

        if (oldInfo == null) {
            if (!TextUtils.isEmpty(info.getAlias())) {
                sql = "REPLACE INTO t_staff(email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, supervisor_id, user_type, supervisor_name, state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, alias_pinyin_initial, alias_pinyin_full, uid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
            } else {
                sql = "REPLACE INTO t_staff(email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, supervisor_id, user_type, supervisor_name, state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, uid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
            }

        } else {
            if (!TextUtils.isEmpty(info.getAlias())) {
                sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ? where uid = ? ";
            } else {
                sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ? where uid = ? ";
            }

        }

        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(sql);
        // Parameters left unbound are NULL, so a null email, name, mobile and so on clears that
        // column in the UPDATE form.
        statement.clearBindings();

        if (info.getEmail() != null)
            statement.bindString(1, info.getEmail());
        if (info.getName() != null)
            statement.bindString(2, info.getName());
        if (info.getMobile() != null)
            statement.bindString(3, info.getMobile());
        if (info.getTel() != null)
            statement.bindString(4, info.getTel());
        if (info.getPortraitUrl() != null)
            statement.bindString(5, info.getPortraitUrl());
        if (info.getPortraitBigUrl() != null)
            statement.bindString(6, info.getPortraitBigUrl());
        // An empty department id is stored as "0", the same rule saveStaffInfoToDb and
        // saveDiffStaff keep.
        statement.bindString(7, TextUtils.isEmpty(info.getDepartmentId()) ? "0" : info.getDepartmentId());
        if (info.getCompanyId() != null)
            statement.bindString(8, info.getCompanyId());
        if (info.getDuty() != null)
            statement.bindString(9, info.getDuty());
        statement.bindLong(10, info.getVersion());
        statement.bindString(11, SearchUtils.initialSearchableString(info.getName()));
        statement.bindString(12, SearchUtils.fullSearchableString(info.getName()));
        statement.bindString(13, TextUtils.isEmpty(info.getSupervisorId()) ? "" : info.getSupervisorId());
        statement.bindLong(14, info.getUserType().getValue());
        statement.bindString(15, TextUtils.isEmpty(info.getSupervisorName()) ? "" : info.getSupervisorName());
        statement.bindLong(16, info.getState().getValue());
        statement.bindLong(17, info.isExecutive() ? 1 : 0);
        statement.bindLong(18, info.getExtra1());
        statement.bindLong(19, info.getExtra2());
        statement.bindString(20, info.getExtra3());
        statement.bindString(21, SearchUtils.initialSearchableString(info.getDuty()));
        statement.bindString(22, SearchUtils.fullSearchableString(info.getDuty()));

        // The bind positions must match the chosen SQL: the alias pinyin occupy 23 and 24 only in
        // the alias forms, which push uid to 25.
        if (!TextUtils.isEmpty(info.getAlias())) {
            statement.bindString(23, SearchUtils.initialSearchableString(info.getAlias()));
            statement.bindString(24, SearchUtils.fullSearchableString(info.getAlias()));
            statement.bindString(25, info.getUserId());
        } else {
            statement.bindString(23, info.getUserId());
        }

        statement.executeUpdateDelete();

        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns true to keep a star contact in the filtered getStarContactList.
     */
    public static interface Filter {
        boolean filter(StaffInfo info);
    }

    /**
     * Returns true to keep a hit in the filtered searchStaff.
     */
    public interface SearchFilter {
        boolean filter(SearchStaffInfo info);
    }

    /**
     * Asks for staff changes since version, applies them through saveDiffStaff, passes the list
     * on, and then stores the response timestamp as the new STAFF version. An empty change list
     * still moves the version forward.
     */
    private void diffStaff(long version, final Callback<List<StaffInfo>> callback) {
        String url = String.format(STAFF_DIFF, version);

        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalStaffList>() {
            @Override
            public void onSuccess(final InternalStaffList internalStaffList) {

                List<StaffInfo> staffInfoList = internalStaffList.getStaffInfoList();

                if (staffInfoList != null && staffInfoList.size() > 0)
                    saveDiffStaff(staffInfoList);

                if (callback != null) {
                    callback.onSuccess(staffInfoList);
                }
                // Stored after the callback has run, so code in the callback that rereads the
                // STAFF version synchronously still sees the old value.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, internalStaffList.getTimestamp());

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * Applies a change list in one transaction, with four statements compiled once and rebound per
     * entry. A deleted entry is copied into t_deleted_user and removed from t_staff and
     * t_fav_contact. Any other entry upserts its full row with the same null and default rules as
     * saveStaffInfoToDb, plus the int_p1, int_p2, vchar_p3 and extra columns.
     */
    private void saveDiffStaff(List<StaffInfo> staffInfoList) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement insertStatement = db.compileStatement("INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name,state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        SQLiteStatement deleteUserStatement = db.compileStatement("INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)");
        SQLiteStatement deleteStaffStatement = db.compileStatement("DELETE FROM t_staff WHERE uid = ?");
        SQLiteStatement deleteFavContactStatement = db.compileStatement("DELETE FROM t_fav_contact WHERE contact_id = ?");

        for (StaffInfo staffInfo : staffInfoList) {
            if (staffInfo.isDeleted()) {
                deleteUserStatement.clearBindings();
                deleteUserStatement.bindString(1, staffInfo.getUserId());
                // Name and portraits of a deleted entry go through bindString, so they must be
                // non-null.
                deleteUserStatement.bindString(2, staffInfo.getName());
                deleteUserStatement.bindString(3, staffInfo.getPortraitUrl());
                deleteUserStatement.bindString(4, staffInfo.getPortraitBigUrl());
                deleteUserStatement.executeInsert();

                deleteStaffStatement.clearBindings();
                deleteStaffStatement.bindString(1, staffInfo.getUserId());
                deleteStaffStatement.executeUpdateDelete();

                deleteFavContactStatement.clearBindings();
                deleteFavContactStatement.bindString(1, staffInfo.getUserId());
                deleteFavContactStatement.executeUpdateDelete();
            } else {
                // Clearing first makes every optional field skipped below NULL, instead of a value
                // left over from the previous entry.
                insertStatement.clearBindings();
                insertStatement.bindString(1, staffInfo.getUserId());
                if (staffInfo.getEmail() != null)
                    insertStatement.bindString(2, staffInfo.getEmail());
                if (staffInfo.getName() != null)
                    insertStatement.bindString(3, staffInfo.getName());
                if (staffInfo.getMobile() != null)
                    insertStatement.bindString(4, staffInfo.getMobile());
                if (staffInfo.getTel() != null)
                    insertStatement.bindString(5, staffInfo.getTel());
                if (staffInfo.getPortraitUrl() != null)
                    insertStatement.bindString(6, staffInfo.getPortraitUrl());
                if (staffInfo.getPortraitBigUrl() != null)
                    insertStatement.bindString(7, staffInfo.getPortraitBigUrl());
                insertStatement.bindString(8, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
                if (staffInfo.getCompanyId() != null)
                    insertStatement.bindString(9, staffInfo.getCompanyId());
                if (staffInfo.getDuty() != null)
                    insertStatement.bindString(10, staffInfo.getDuty());
                insertStatement.bindLong(11, staffInfo.getVersion());
                insertStatement.bindString(12, SearchUtils.initialSearchableString(staffInfo.getName()));
                insertStatement.bindString(13, SearchUtils.fullSearchableString(staffInfo.getName()));
                insertStatement.bindString(14, SearchUtils.initialSearchableString(staffInfo.getAlias()));
                insertStatement.bindString(15, SearchUtils.fullSearchableString(staffInfo.getAlias()));
                insertStatement.bindString(16, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
                insertStatement.bindLong(17, staffInfo.getUserType().getValue());
                insertStatement.bindString(18, TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName());
                insertStatement.bindLong(19, staffInfo.getState().getValue());
                insertStatement.bindLong(20, staffInfo.isExecutive() ? 1 : 0);
                insertStatement.bindLong(21, staffInfo.getExtra1());
                insertStatement.bindLong(22, staffInfo.getExtra2());
                insertStatement.bindString(23, staffInfo.getExtra3());
                insertStatement.bindString(24, SearchUtils.initialSearchableString(staffInfo.getDuty()));
                insertStatement.bindString(25, SearchUtils.fullSearchableString(staffInfo.getDuty()));
                insertStatement.bindString(26, staffInfo.getExtra());
                insertStatement.executeInsert();
            }
        }

        deleteStaffStatement.close();
        deleteFavContactStatement.close();
        deleteUserStatement.close();
        insertStatement.close();

        // All inserts and deletes of the batch become visible together, or none do if an exception
        // stops the loop first.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Pulls aliases changed since version, writes them to t_staff, refreshes the IM user cache for
     * each, and stores the new STAFF_ALIAS version. A null body reports success with null and
     * leaves the version unchanged.
     */
    private void getStaffAliasListFromServer(final long version, final Callback<List<StaffAliasInfo>> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(GET_ALIAS_LIST, map, new HttpClientHelper.Callback<InternalAliasInfo>() {
            @Override
            public void onSuccess(InternalAliasInfo data) {
                if (data != null) {
                    List<StaffAliasInfo> aliasList = data.getStaffAliasInfoList();
                    // The database is updated first because updateStaffAliasToChatsList rereads
                    // each staff and must see the new alias.
                    updateStaffAliasToDB(aliasList);
                    updateStaffAliasToChatsList(aliasList);

                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS, data.getVersion());

                    if (callback != null) {
                        callback.onSuccess(aliasList);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * For each alias, loads the staff record, local row first, and pushes its id, display name and
     * generated default-avatar URI into the IM user cache. A null or empty list does nothing.
     */
    private void updateStaffAliasToChatsList(List<StaffAliasInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (StaffAliasInfo aliasInfo : list) {
            getInstance().getStaffInfo(aliasInfo.getId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    Uri uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                    String name = staffInfo.getName();
                    // A non-empty alias replaces the name shown in chats.
                    if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                        name = staffInfo.getAlias();
                    }

                    UserInfo userInfo = new UserInfo(staffInfo.getUserId(), name, uri);
                    IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                }
            });
        }
    }

    /**
     * Told after a star-contact fetch triggered by a push notice succeeds, or when
     * onStarContactChanged is called directly.
     */
    public interface StarContactChangedObserver extends ITaskObserver {
        void onStarContactChanged();
    }

    /**
     * Receives the refreshed record after a Staff_Updated notice and its server refetch succeed.
     */
    public interface StaffChangedObserver extends ITaskObserver {
        void onChanged(StaffInfo info);
    }


    /**
     * Holder class whose static field is initialised on first access, which makes the single
     * instance lazily and once.
     */
    private static class SingleTonHolder {
        private static UserTask sIns = new UserTask();
    }
}
