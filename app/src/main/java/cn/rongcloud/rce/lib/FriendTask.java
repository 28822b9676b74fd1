/*
 * Keeps the current user's friends and friend requests in step between HTTP endpoints and the
 * local SQLite tables t_friends, t_friend_request and t_staff, and answers friend queries from
 * those tables on the work handler. Sync starts in onPrepareSyncData, which records the user type
 * in curUserType and then runs the friend-list and request-list fetches side by side. Their save
 * helpers upsert rows and mirror visitor-related users into t_staff. Later changes come through
 * the message router registered in onInit, which reacts to add, accept and delete notifications by
 * refetching, patching the cached id list or deleting local rows. Shared state is the lazily
 * loaded friendIdList, the last read unread-request count and curUserType, and unInit resets only
 * the id list.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.FriendNotificationMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.FriendRelationship;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.RobotUserInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFriendRequestInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFriendsInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lazily created singleton driven by the ITask lifecycle hooks it overrides below:
 * initialisation, data sync, inactivity, logout and re-login.
 */
public class FriendTask extends ITask {
    private static final String TAG = "FriendTask";
    /**
     * Search endpoint, used with a POST whose "keywords" parameter carries the mobile string
     * exactly as the caller gave it.
     */
    private static final String FRIEND_SEARCH = "/staffs/search/mobile";
    /**
     * The %s slots in these templates are filled with String.format, either with a version number
     * or with a user or request id. For example, version 12 gives
     * "/friends/request_list?version=12".
     */
    private static final String FRIENDS_REQUEST_LIST = "/friends/request_list?version=%s";
    private static final String FRIENDS = "/friends?version=%s";
    private static final String FRIEND_INFO = "/friends/%s";
    private static final String FRIEND_INVITE = "/friends/invite";
    private static final String FRIEND_ACCEPT = "/friends/accept/%s";
    private static final String FRIEND_CLEAR_UNREAD = "/friends/clear_unread";
    /**
     * Same path shape as FRIEND_INFO. Only the HTTP verb differs: GET reads a friend and DELETE
     * removes one.
     */
    private static final String FRIEND_DELETE = "/friends/%s";
    private static final String FRIEND_REQUEST_DELETE = "/friends/request_list/%s";
    /**
     * Last unread request count read back from t_friend_request. It is set on request-list success
     * and failure and set to zero by clearFriendRequestUnreadCount, and it is the value posted
     * with the count event.
     */
    private int requestUnReadCount;
    /**
     * Null means "not loaded yet". Once loaded, it is patched in place by the notification router
     * so isFriend(String) can answer without a query.
     */
    private List<String> friendIdList;
    /**
     * Stays null until the first onPrepareSyncData. Until then, only the other user's own type
     * decides whether the staff-saving methods write a row.
     */
    private UserType curUserType;

    /**
     * The holder class creates the single instance on first access through class loading.
     */
    private static class SingleTonHolder {
        private static FriendTask sIns = new FriendTask();
    }

    /**
     * Private so that getInstance is the only way to obtain the shared instance and its cached
     * state.
     */
    private FriendTask() {
    }

    public static FriendTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Resets the cached friend ids on inactive, logout and re-login, so the next user starts from
     * the database.
     */
    private void unInit() {
        if (friendIdList != null) {
            friendIdList.clear();
            friendIdList = null;
        }
    }

    /**
     * The callback may be null. The notification router calls this with a null callback and only
     * wants the side effects on the tables and the count event.
     */
    private void getFriendsRequestList(long version, final Callback<List<FriendRequestInfo>> callback) {
        String url = String.format(FRIENDS_REQUEST_LIST, version);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalFriendRequestInfo>() {
            @Override
            public void onSuccess(InternalFriendRequestInfo info) {
                // An empty or null list leaves the stored requests as they are. Only a non-empty
                // list wipes the table and replaces it.
                List<FriendRequestInfo> requestList = info.getFriendRequestInfoList();
                if (requestList != null && requestList.size() > 0) {
                    // The table is wiped only after a non-empty list arrives, so a failed or empty
                    // response never leaves the user with no stored requests.
                    clearFriendRequest();
                    saveFriendRequest(requestList);
                }
                // The unread count is read back from the database after saving, so the event
                // carries the stored count rather than anything in the response.
                requestUnReadCount = getFriendRequestUnreadCount();
                friendRequestUnreadCountChanged(requestUnReadCount);
                if (callback != null) {
                    callback.onSuccess(requestList);
                }
                // The version is saved only after the callback has run.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FRIEND_REQUEST, info.getVersion());
            }

            @Override
            public void onFail(RceErrorCode error) {
                // On failure the cached count is refreshed from the database, but no count event
                // is posted.
                requestUnReadCount = getFriendRequestUnreadCount();
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Removes every stored request in one transaction. The only caller here is the request-list
     * success path, just before the fresh list is saved.
     */
    private void clearFriendRequest() {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stm = db.compileStatement("DELETE FROM t_friend_request");
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Unlike the request list, friends are upserted and never cleared here. Rows that are missing
     * from a response stay in t_friends until a delete notification removes them.
     */
    private void getFriendsList(long version, final Callback<List<FriendInfo>> callback) {
        String url = String.format(FRIENDS, version);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<InternalFriendsInfo>() {
            @Override
            public void onSuccess(InternalFriendsInfo info) {
                // A null list is still passed to the callback as is. Only saving is skipped for
                // null or empty input.
                List<FriendInfo> friendInfoList = info.getFriendInfoList();
                if (friendInfoList != null && friendInfoList.size() > 0) {
                    saveFriends(friendInfoList);
                }
                if (callback != null) {
                    callback.onSuccess(friendInfoList);
                }
                // The FRIEND version is stored after the callback, just as the request version is
                // stored in the request-list path.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FRIEND, info.getVersion());
            }

            @Override
            public void onFail(RceErrorCode error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });

    }

    /**
     * Writes friend rows in one transaction, then mirrors the visitor-related entries into t_staff
     * in a second one.
     */
    private void saveFriends(List<FriendInfo> infos) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // The optional date columns stay NULL when the model carries no value, because bindings
        // are cleared for each row.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_friends" +
                "(uid, create_dt, update_dt)" +
                " VALUES (?,?,?)" );
        for (FriendInfo friendInfo: infos) {
            // clearBindings makes every optional column left unbound below go in as NULL.
            statement.clearBindings();
            // The id is bound unconditionally. Each friend must carry a non-null id, since
            // bindString is given it directly.
            statement.bindString(1, friendInfo.getId());
            if (friendInfo.getCreate_dt() != null) {
                statement.bindLong(2, friendInfo.getCreate_dt());
            }
            if (friendInfo.getUpdate_dt() != null) {
                statement.bindLong(3, friendInfo.getUpdate_dt());
            }
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        // The staff mirror runs in its own transaction after the friend rows have been committed,
        // so the friend rows stay in place even if the staff step does not complete.
        saveFriendsInfoIntoStaff(infos);
    }

    /**
     * Upserts t_staff rows for the friends, with mobile and portrait columns left NULL when the
     * model has no value for them.
     */
    private void saveFriendsInfoIntoStaff(List<FriendInfo> infos) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // INSERT OR REPLACE rewrites the whole conflicting row, so columns not listed here come
        // back as their defaults.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_staff" +
                "(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full,user_type)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?)" );
        for (FriendInfo friendInfo: infos) {
            // Only rows that involve a visitor, either the current user or this friend, are
            // written into the staff table.
            if (UserType.VISITOR.equals(curUserType) || UserType.VISITOR.equals(friendInfo.getUserType())) {
                statement.clearBindings();
                // uid and name are bound without null checks, so every visitor-related friend is
                // expected to carry both.
                statement.bindString(1, friendInfo.getId());
                statement.bindString(2, friendInfo.getName());
                if (friendInfo.getTel() != null) {
                    statement.bindString(3, friendInfo.getTel());
                }
                if (friendInfo.getPortraitUrl() != null) {
                    statement.bindString(4, friendInfo.getPortraitUrl());
                }
                // The two pinyin columns are derived from the name here. They are the columns that
                // searchFriendsFromDb matches with its LIKE patterns.
                statement.bindString(5, SearchUtils.initialSearchableString(friendInfo.getName()));
                statement.bindString(6, SearchUtils.fullSearchableString(friendInfo.getName()));
                // The user type is stored as its integer value, and getFriendListFromDB turns it
                // back into an enum with UserType.valueOf.
                statement.bindLong(7, friendInfo.getUserType().getValue());
                statement.executeInsert();
            }

        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts request rows in one transaction, then hands the same list to the staff mirror.
     */
    private void saveFriendRequest(List<FriendRequestInfo> requestInfos) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_friend_request" +
                "(uid, requestId, content, state, read_state, create_dt, update_dt)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?)" );
        for (FriendRequestInfo info : requestInfos) {
            // Requests in INVITE or ACCEPTED state are not stored, but the full list, skipped
            // entries included, still goes to the staff table below.
            if (info.getState() == FriendStatus.INVITE || info.getState() == FriendStatus.ACCEPTED) {
                continue;
            }
            statement.clearBindings();
            // uid and requestId are bound directly. getRequestIdByUid and getUidByRequestId later
            // map between these two columns.
            statement.bindString(1, info.getUid());
            statement.bindString(2, info.getRequestId());
            // A null or empty content is stored as an empty string instead of NULL.
            statement.bindString(3, TextUtils.isEmpty(info.getContent()) ? "" : info.getContent());
            statement.bindLong(4, info.getState().getValue());
            // read_state is stored exactly as received. A value of 0 is what
            // getFriendRequestUnreadCount counts as unread.
            statement.bindLong(5, info.getRead_state());
            if (info.getCreate_dt() != null) {
                statement.bindLong(6, info.getCreate_dt());
            }
            if (info.getUpdate_dt() != null) {
                statement.bindLong(7, info.getUpdate_dt());
            }
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        saveFriendRequestInfoIntoStaff(requestInfos);
    }

    /**
     * Mirrors request senders into t_staff. Unlike the friend mirror, it has no mobile column,
     * since request models supply no phone number here.
     */
    private void saveFriendRequestInfoIntoStaff(List<FriendRequestInfo> infos) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // INSERT OR IGNORE keeps any existing staff row, so request data never overwrites a known
        // staff entry.
        SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO t_staff" +
                "(uid, name, portrait_url, name_pinyin_initial, name_pinyin_full, user_type)" +
                " VALUES (?, ?, ?, ?, ?, ?)" );
        for (FriendRequestInfo friendRequestInfo: infos) {
            if (UserType.VISITOR.equals(curUserType) || UserType.VISITOR.equals(friendRequestInfo.getUserType())) {
                statement.clearBindings();
                // Skipped request states still reach this loop, so the sender of an INVITE or
                // ACCEPTED request can still get a staff row.
                statement.bindString(1, friendRequestInfo.getUid());
                statement.bindString(2, friendRequestInfo.getName());
                if (friendRequestInfo.getPortraitUrl() != null) {
                    statement.bindString(3, friendRequestInfo.getPortraitUrl());
                }
                statement.bindString(4, SearchUtils.initialSearchableString(friendRequestInfo.getName()));
                statement.bindString(5, SearchUtils.fullSearchableString(friendRequestInfo.getName()));
                statement.bindLong(6, friendRequestInfo.getUserType().getValue());
                statement.executeInsert();
            }
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only the server is asked here. Local rows are removed when the matching ACTION_DELETE
     * notification comes back through the message router.
     */
    public void deleteFriend(final String uid, final BooleanResultCallback callback) {
        // For example, uid "u1" gives "/friends/u1", sent as an HTTP DELETE.
        String url = String.format(FRIEND_DELETE, uid);
        taskDispatcher.getHttpClientHelper().delete(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    // Success is reported as soon as the server confirms. Local tables still list
                    // the friend until the delete notification arrives.
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Runs on the work handler. The star-contact check reads t_staff and the relationship before
     * the friend and request rows are removed.
     */
    private void deleteFriendFromDb(final String uid) {
        // All three steps run one after another on the work handler thread, outside any single
        // transaction.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs first, because it reads the staff row for this uid to decide whether the
                // star contact has to go.
                doDeleteStarVisitor(uid);
                doDeleteFriend(uid);
                deleteFriendRequestByUid(uid);
            }
        });
    }

    private void doDeleteStarVisitor(final String uid) {
        // The staff row may be missing. In that case only the current user's type can trigger the
        // star removal.
        StaffInfo staff = UserTask.getInstance().getStaffInfoFromDB(uid);
        // The star contact is dropped when either side of the relationship is a visitor.
        if ((staff != null && UserType.VISITOR.equals(staff.getUserType())) ||
                UserType.VISITOR.equals(curUserType)) {
            // Only the true result is handled, by announcing a star-contact change. Other outcomes
            // are not reported.
            UserTask.getInstance().deleteStarContact(uid, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    UserTask.getInstance().onStarContactChanged();
                }
            });
        }
    }

    private void doDeleteFriend(final String uid) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // Removes the friend row for this uid. If there is no such row, nothing changes.
        SQLiteStatement stm = db.compileStatement("DELETE FROM t_friends WHERE uid = ?;");
        stm.bindString(1,uid);
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The request id has to be read before the local row is deleted, since the server delete below
     * needs it. If there is no local request row, neither side is touched.
     */
    private void deleteFriendRequestByUid(final String uid) {
        String requestId = getRequestIdByUid(uid);
        if (requestId != null) {
            deleteFriendRequestFromDb(uid);
            deleteFriendRequestFromServer(requestId);
        }
    }

    /**
     * Returns null when no request row exists for the uid. deleteFriendRequestByUid relies on that
     * null to skip both deletes.
     */
    private String getRequestIdByUid(String uid) {
        String requestId = null;
        String sql = "SELECT requestId FROM t_friend_request WHERE uid = ?;";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{uid});
        // If several rows match, the last one read wins.
        while (cursor.moveToNext()) {
            requestId = cursor.getString(cursor.getColumnIndex("requestId"));
        }
        cursor.close();
        return requestId;
    }

    /**
     * Reverse lookup of getRequestIdByUid. It returns null when the request id is not stored
     * locally, and the last matching row wins if several match.
     */
    private String getUidByRequestId(String requestId) {
        String uid = null;
        String sql = "SELECT uid FROM t_friend_request WHERE requestId = ?;";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{requestId});
        while (cursor.moveToNext()) {
            uid = cursor.getString(cursor.getColumnIndex("uid"));
        }
        cursor.close();
        return uid;
    }

    private void deleteFriendRequestFromDb(final String uid){
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // Deletes every request row for the uid, not just the one whose id was read before.
        SQLiteStatement stm = db.compileStatement("DELETE FROM t_friend_request WHERE uid = ?;");
        stm.bindString(1, uid);
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a server failure leaves no trace here and the
     * local row is already gone.
     */
    private void deleteFriendRequestFromServer(String requestId){
        // For example, request id "r9" gives "/friends/request_list/r9".
        String requestDeleteUrl = String.format(FRIEND_REQUEST_DELETE, requestId);
        taskDispatcher.getHttpClientHelper().delete(requestDeleteUrl, null, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
            }

            @Override
            public void onFail(RceErrorCode error) {
            }
        });
    }

    /**
     * Only the first search hit is returned, or null when nothing matches. Hits are cached into
     * t_staff before the callback runs.
     */
    public void searchFriendsWithMobile(String mobiles, final SimpleResultCallback<FriendInfo> callback) {
        String url = FRIEND_SEARCH;
        Map<String, String> params = new HashMap<>();
        // The single "keywords" entry is the whole request body for the mobile search.
        params.put("keywords", mobiles);
        taskDispatcher.getHttpClientHelper().post(url, params, new HttpClientHelper.Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> friendInfos) {
                saveSearchInfoIntoStaff(friendInfos);
                if (friendInfos != null && friendInfos.size() > 0) {
                    // Extra hits beyond the first are cached in t_staff but not handed to the
                    // caller.
                    callback.onSuccess(friendInfos.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                callback.onFail(error);
            }
        });
    }

    /**
     * Caches search hits into t_staff under the same visitor rule as the friend mirror. It differs
     * in that rows that already exist are kept.
     */
    private void saveSearchInfoIntoStaff(List<FriendInfo> infos) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // INSERT OR IGNORE keeps existing staff rows, so search results never overwrite them.
        SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO t_staff" +
                "(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full,user_type)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?)" );
        for (FriendInfo friendInfo: infos) {
            // A hit is written only if the current user or the hit is a visitor. Other hits reach
            // the caller but are not cached.
            if (UserType.VISITOR.equals(curUserType) || UserType.VISITOR.equals(friendInfo.getUserType())) {
                statement.clearBindings();
                statement.bindString(1, friendInfo.getId());
                statement.bindString(2, friendInfo.getName());
                if (friendInfo.getTel() != null) {
                    statement.bindString(3, friendInfo.getTel());
                }
                if (friendInfo.getPortraitUrl() != null) {
                    statement.bindString(4, friendInfo.getPortraitUrl());
                }
                statement.bindString(5, SearchUtils.initialSearchableString(friendInfo.getName()));
                statement.bindString(6, SearchUtils.fullSearchableString(friendInfo.getName()));
                statement.bindLong(7, friendInfo.getUserType().getValue());
                statement.executeInsert();
            }

        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void inviteFriend(final String uid, final String content, final BooleanResultCallback callback) {
        String url = FRIEND_INVITE;
        Map<String, String> params = new HashMap<>();
        // The server receives the target user id and the invitation text as form parameters named
        // "id" and "content".
        params.put("id", uid);
        params.put("content", content);
        taskDispatcher.getHttpClientHelper().post(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null){
                    // Success only means the invite was sent. Friend tables change later, through
                    // the accept notification.
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                // If the server says the friendship already exists, the friend is fetched so local
                // tables catch up. The caller is still told the invite failed.
                if (error.getValue() == RceErrorCode.FRIEND_ALREADY_CREATED.getValue()) {
                    // The null callback means this fetch only refreshes local tables through
                    // saveFriends. Nothing is reported back from it.
                    getFriendInfoFromServer(uid, null);
                }
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Reads from the database on the work handler and passes the list to the callback. The
     * callback is skipped entirely when it is null.
     */
    public void getFriendRequestList(final SimpleResultCallback<List<FriendRequestInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getFriendRequestListFromDb());
                }
            }
        });
    }

    /**
     * Returns only requests in the INVITED, ACCEPT or TIME_OUT states. The LEFT JOIN keeps
     * requests that have no staff row, so name and portrait may then be null.
     */
    private List<FriendRequestInfo> getFriendRequestListFromDb() {
        final String sql = "SELECT t_friend_request.uid,\n" +
                "       t_staff.name,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_friend_request.requestId,\n" +
                "       t_friend_request.content,\n" +
                "       t_friend_request.state,\n" +
                "       t_friend_request.read_state FROM t_friend_request LEFT JOIN t_staff ON t_staff.uid = t_friend_request.uid\n" +
                "WHERE t_friend_request.state = ? OR t_friend_request.state = ? OR t_friend_request.state = ?";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        // The three state values are bound as strings, in the same order as the placeholders in
        // the WHERE clause.
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(FriendStatus.INVITED.getValue()),
                String.valueOf(FriendStatus.ACCEPT.getValue()),
                String.valueOf(FriendStatus.TIME_OUT.getValue())
        });
        List<FriendRequestInfo> infos = new ArrayList<>();
        while (cursor.moveToNext()) {
            FriendRequestInfo info = new FriendRequestInfo();
            info.setUid(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setPortraitUrl(cursor.getString(2));
            info.setRequestId(cursor.getString(3));
            info.setContent(cursor.getString(4));
            // The stored integer state is mapped back to the enum with getFriendStatus, the
            // inverse of getValue used when saving.
            info.setState(cn.rongcloud.rce.lib.model.FriendStatus.getFriendStatus(cursor.getInt(5)));
            info.setRead_state(cursor.getInt(6));
            infos.add(info);
        }
        cursor.close();
        return infos;
    }

    /**
     * Public alias that simply returns getFriendRequestUnreadCount.
     */
    public int getRequestUnReadCountFromDb() {
        return getFriendRequestUnreadCount();
    }

    public int getFriendRequestUnreadCount(){
        // Counts requests whose read_state is 0.
        final String sql = "SELECT read_state\n" +
                "FROM t_friend_request \n" +
                "where read_state = 0";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // The count comes from the number of returned rows rather than a COUNT(*) aggregate. For
        // example, three unread rows give 3.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The friend list is built from t_staff rows whose uid appears in t_friends. A friend with no
     * staff row is left out of the result.
     */
    private List<StaffInfo> getFriendListFromDB() {
        final String sql = "SELECT t_staff.uid,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.user_type,\n" +
                "       t_staff.alias,\n" +
                "       t_depart.name\n" +
                "FROM t_staff\n" +
                " left join t_depart on t_staff.depart_id = t_depart.uid WHERE t_staff.uid IN\n" +
                "    ( SELECT t_friends.uid FROM t_friends )";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        List<StaffInfo> infos = new ArrayList<>();
        while (cursor.moveToNext()) {
            StaffInfo info = new StaffInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setTel(cursor.getString(2));
            info.setPortraitUrl(cursor.getString(3));
            // user_type is read as an integer and mapped with UserType.valueOf, matching the
            // bindLong of getValue in the staff-saving methods.
            info.setUserType(UserType.valueOf(cursor.getInt(4)));
            info.setAlias(cursor.getString(5));
            // The department name comes from a LEFT JOIN on depart_id, so it is null for staff
            // without a matching department.
            info.setDepartmentName(cursor.getString(6));
            infos.add(info);
        }
        cursor.close();
        return infos;
    }

    public void getFriendList(final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getFriendListFromDB());
                }
            }
        });
    }

    /**
     * Unlike isFriend(String), this overload queries t_friends each time on the work handler and
     * does not use the cached id list.
     */
    public void isFriend(final String uid, final SimpleResultCallback<Boolean> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(isFiendRelationShip(uid));
                }
            }
        });
    }

    /**
     * Answers from the in-memory id list, which is loaded from the database on first use. The
     * callback overload queries t_friends directly.
     */
    public boolean isFriend(final String uid) {
        return getFriendIdList().contains(uid);
    }

    public void getFriendRelationShip(final String uid, final SimpleResultCallback<FriendRelationship> resultCallback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    boolean isFriend = isFiendRelationShip(uid);
                    FriendRelationship relationship = new FriendRelationship(isFriend);
                    // The staff info may be null when the user has no t_staff row. It is attached
                    // to the relationship either way.
                    StaffInfo info = UserTask.getInstance().getStaffInfoFromDB(uid);
                    relationship.setStaffInfo(info);
                    // Request details are looked up only when the user is not yet a friend.
                    if (isFriend) {
                        resultCallback.onSuccess(relationship);
                    } else {
                        FriendRequestInfo friendRequestInfo = getFriendRequestInfo(uid);
                        if (friendRequestInfo != null) {
                            // If no stored request matches, status, content and request id keep
                            // whatever defaults FriendRelationship has.
                            relationship.setStatus(friendRequestInfo.getState());
                            relationship.setContent(friendRequestInfo.getContent());
                            relationship.setRequestId(friendRequestInfo.getRequestId());
                        }
                        resultCallback.onSuccess(relationship);
                    }
                }
            }
        });
    }

    /**
     * Finds one request for this uid in the INVITED, ACCEPT or TIME_OUT state, or returns null.
     * Requests in other states are ignored.
     */
    private FriendRequestInfo getFriendRequestInfo(String uid) {
        final String sql = "SELECT t_friend_request.uid,\n" +
                "       t_staff.name,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_friend_request.requestId,\n" +
                "       t_friend_request.content,\n" +
                "       t_friend_request.state\n" +
                "FROM t_friend_request LEFT JOIN t_staff ON t_staff.uid = t_friend_request.uid\n" +
                "WHERE (t_friend_request.state = ? OR t_friend_request.state = ? OR t_friend_request.state = ?) AND t_friend_request.uid = ? ";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(FriendStatus.INVITED.getValue()),
                String.valueOf(FriendStatus.ACCEPT.getValue()),
                String.valueOf(FriendStatus.TIME_OUT.getValue()),
                uid
        });
        FriendRequestInfo info = null;
        // Only the first matching request row is used.
        if (cursor.moveToNext()) {
            info = new FriendRequestInfo();
            info.setUid(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setPortraitUrl(cursor.getString(2));
            info.setRequestId(cursor.getString(3));
            info.setContent(cursor.getString(4));
            info.setState(cn.rongcloud.rce.lib.model.FriendStatus.getFriendStatus(cursor.getInt(5)));
        }
        cursor.close();
        return info;
    }

    /**
     * Any row in t_friends for the uid counts as a friendship. The row's dates are not looked at.
     */
    private boolean isFiendRelationShip(String uid) {
        String sql = "SELECT * FROM t_friends WHERE uid = ?;";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{uid});
        boolean isFriend = cursor.getCount() > 0;
        cursor.close();
        return isFriend;
    }

    public void getFriendInfo(final String uid, final SimpleResultCallback<StaffInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The local staff table is checked first. A server round trip happens only when
                // the row is missing or has an empty name.
                StaffInfo staff = UserTask.getInstance().getStaffInfoFromDB(uid);
                // A cached staff entry counts only if it has a name; otherwise the friend is
                // fetched from the server.
                if (staff != null && !TextUtils.isEmpty(staff.getName()) && callback != null) {
                    callback.onSuccess(staff);
                } else {
                    // The server fetch goes through saveFriends, which writes the user into
                    // t_friends and, in visitor cases, into t_staff.
                    getFriendInfoFromServer(uid, new SimpleResultCallback<FriendInfo>() {
                        @Override
                        public void onSuccessOnUiThread(FriendInfo info) {
                            // A server answer without a name is treated the same as not finding
                            // the friend.
                            if (info != null && !TextUtils.isEmpty(info.getName()) && callback != null) {
                                callback.onSuccess(convertFriendInfoToStaffInfo(info));
                            }else {
                                RceLog.e(TAG, "'" + uid + "' Friend_NOT_FOUND");
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.FRIEND_NOT_FOUND);
                                }
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode error) {
                            if (callback != null) {
                                callback.onFail(error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one friend and stores it through saveFriends before calling back. A null body gives
     * FRIEND_NOT_FOUND when there is a callback.
     */
    private void getFriendInfoFromServer(String uid, final SimpleResultCallback<FriendInfo> callback) {
        final String url = String.format(FRIEND_INFO, uid);
        taskDispatcher.getHttpClientHelper().get(url, new HttpClientHelper.Callback<FriendInfo>() {
            @Override
            public void onSuccess(FriendInfo info) {
                if (info != null) {
                    List<FriendInfo> infos = new ArrayList<>();
                    infos.add(info);
                    // saveFriends also writes visitor-related entries into t_staff, so later local
                    // lookups find this friend.
                    saveFriends(infos);
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                } else if (callback != null) {
                    callback.onFail(RceErrorCode.FRIEND_NOT_FOUND);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Copies only id, name, mobile, portrait and user type. Alias and department stay unset on the
     * result.
     */
    private StaffInfo convertFriendInfoToStaffInfo(FriendInfo info) {
        StaffInfo staffInfo = null;
        // A null input gives a null result.
        if (info != null) {
            staffInfo = new StaffInfo();
            staffInfo.setId(info.getId());
            staffInfo.setName(info.getName());
            staffInfo.setMobile(info.getTel());
            staffInfo.setPortraitUrl(info.getPortraitUrl());
            staffInfo.setUserType(info.getUserType());
        }
        return staffInfo;
    }

    public void clearFriendRequestUnreadCount(final BooleanResultCallback callback) {
        // Local state and the UI are set to zero before the server is asked. A server failure does
        // not restore them.
        requestUnReadCount = 0;
        // The event is posted on the UI handler, so subscribers see zero before the local rows are
        // marked read on this thread.
        friendRequestUnreadCountChanged(requestUnReadCount);
        // Marks every unread row as read, which keeps later getFriendRequestUnreadCount calls at
        // zero until new unread requests are saved.
        updateFriendRequestUnreadCount();
        String url = FRIEND_CLEAR_UNREAD;
        Map<String, String> params = new HashMap<>();
        // PUT with an empty parameter map. The endpoint path alone says what to clear.
        taskDispatcher.getHttpClientHelper().put(url, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    public void acceptRequest(final String requestId, final BooleanResultCallback callback) {
        // For example, request id "r9" gives "/friends/accept/r9".
        String url = String.format(FRIEND_ACCEPT, requestId);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                // The uid comes from the local request table, so the request must already be
                // stored here.
                final String uid = getUidByRequestId(requestId);
                // Only success is handled, so a failed friend fetch posts no events and does not
                // change the result passed to the caller.
                getFriendInfoFromServer(uid, new SimpleResultCallback<FriendInfo>() {
                    @Override
                    public void onSuccessOnUiThread(FriendInfo info) {
                        // Events are posted only after the friend info has been fetched and saved.
                        RongContext.getInstance().getEventBus().post(new Event.FriendInfoEvent(info));
                        RongContext.getInstance().getEventBus().post(new Event.FriendAcceptRequestEvent(uid));
                    }
                });
                // The local state update runs right after the fetch has started, without waiting
                // for it, so the request shows ACCEPT before the friend info arrives.
                updateFriendRequestStatus(requestId, FriendStatus.ACCEPT);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {
                // A timed-out request is marked TIME_OUT locally, so the request list keeps
                // showing it in that state.
                if(error.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)){
                    // Other failure codes leave the local request state unchanged.
                    updateFriendRequestStatus(requestId, FriendStatus.TIME_OUT);
                }
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    public void getFileTransferHelperInfo(final Callback<RobotUserInfo> callback) {
        String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
        // An empty robot id fails at once. Otherwise the database is tried before the server.
        if (TextUtils.isEmpty(fileTransferRobotId)){
            callback.onFail(RceErrorCode.USER_NOT_FOUND);
        }else {
            // The cached robot record is checked first. The UserTask server call happens only when
            // it is missing or there is no callback.
            RobotUserInfo info = UserTask.getInstance().getRobotUserInfoFromDb(fileTransferRobotId);
            if (info != null && (callback != null)) {
                callback.onSuccess(info);
            } else {
                // Both outcomes are forwarded as they are, and each is skipped when the callback
                // is null.
                UserTask.getInstance().getRobotUserInfo(fileTransferRobotId, new SimpleResultCallback<RobotUserInfo>() {
                    @Override
                    public void onSuccessOnUiThread(RobotUserInfo result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode error) {
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                });
            }
        }
    }

    public void searchFriendsWithName(final String name, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // An empty name fails at once when there is a callback. searchFriendsFromDb returns an
        // empty list for an empty name as well.
        if(TextUtils.isEmpty(name) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
        }else {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        // The search runs on the work handler, and only when a callback is present
                        // to receive the list.
                        List<SearchStaffInfo> infos = searchFriendsFromDb(name);
                        callback.onSuccess(infos);
                    }
                }
            });
        }
    }

    /**
     * Posts a FriendRequestEvent with the given count through the UI handler, so event subscribers
     * receive it on the UI thread.
     */
    public void friendRequestUnreadCountChanged(final int count) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                RongContext.getInstance().getEventBus().post(new Event.FriendRequestEvent(count));
            }
        });
    }

    /**
     * Flips read_state from 0 to 1 for every stored request in one transaction.
     */
    private void updateFriendRequestUnreadCount() {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        db.beginTransaction();
        SQLiteStatement stm = db.compileStatement("UPDATE t_friend_request SET read_state = 1  \n" +
                "where read_state = 0");
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Searches only users in t_friends, across name, alias and both pinyin forms of each. The
     * results are ordered by full pinyin and come with highlight ranges for name and alias.
     */
    private List<SearchStaffInfo> searchFriendsFromDb(String name) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        if(!TextUtils.isEmpty(name)){
            // The keyword is escaped so that '%', '_' and '/' typed by the user match literally
            // under the ESCAPE '/' clause.
            String escapedName = escapeLikePattern(name);
            if (!TextUtils.isEmpty(escapedName)) {
                // The six placeholders are bound in column order: name, name initials, name full
                // pinyin, alias, alias initials, alias full pinyin.
                final String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url FROM t_staff WHERE ( t_staff.name LIKE ? ESCAPE '/' OR t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR t_staff.alias LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_full LIKE ? ESCAPE '/' ) AND t_staff.uid IN (SELECT uid FROM t_friends) ORDER BY t_staff.name_pinyin_full";
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                // the escaped keyword is bound into the LIKE patterns
                String pattern = "%" + escapedName + "%";
                // The pinyin-full columns only match where the keyword comes right after a '$' in
                // the stored value. Name and alias columns match the keyword anywhere.
                String pinyinFullPattern = "%$" + escapedName + "%";
                Cursor cursor = db.rawQuery(sql, new String[]{
                        pattern, pattern, pinyinFullPattern, pattern, pattern, pinyinFullPattern
                });
                // Each row becomes one SearchStaffInfo. Uid and portrait are copied as they are,
                // and name and alias get match ranges when the raw keyword is found in them.
                while (cursor.moveToNext()) {
                    SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                    searchStaffInfo.setId(cursor.getString(0));
                    String resultName = cursor.getString(1);
                    searchStaffInfo.setName(resultName);
                    if (resultName != null) {
                        // Highlight ranges are computed with the raw keyword, not the escaped one
                        // used in SQL.
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(resultName, name);
                        if (range != null) {
                            searchStaffInfo.setNameMatchStart(range.getStart());
                            // The stored end is one past range.getEnd(). For example, a range of
                            // 2..3 gives start 2 and end 4.
                            searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                        }
                    }
                    String alias = cursor.getString(2);
                    if (alias != null) {
                        searchStaffInfo.setAlias(alias);
                        // A null range leaves the alias match fields unset, for example when the
                        // row matched only through its pinyin columns.
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, name);
                        if (range != null) {
                            searchStaffInfo.setAliasMatchStart(range.getStart());
                            searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                        }
                    }
                    // Column 3 is portrait_url, copied as it is and possibly null.
                    searchStaffInfo.setPortraitUrl(cursor.getString(3));
                    searchStaffInfoList.add(searchStaffInfo);
                }
                cursor.close();
            }
        }
        return searchStaffInfoList;
    }

    /**
     * '/' is escaped first so the escapes added for '%' and '_' are not doubled. For example,
     * "a_%/" becomes "a/_/%//", matching the ESCAPE '/' clause in the search SQL.
     */
    private static String escapeLikePattern(String keyword) {
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * Sets the state on every row with this request id. When the id is not stored, no row changes
     * and no error is raised.
     */
    public void updateFriendRequestStatus(String requestId, FriendStatus status){
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stm = db.compileStatement("UPDATE t_friend_request SET state = ? WHERE requestId = ?");
        stm.bindLong(1,status.getValue());
        stm.bindString(2,requestId);
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Like updateFriendRequestStatus, but keyed on uid, so every request row of that user gets the
     * new state.
     */
    private void updateFriendRequestByUid(String uid, FriendStatus status) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stm = db.compileStatement("UPDATE t_friend_request SET state = ? WHERE uid = ?;");
        stm.bindLong(1, status.getValue());
        stm.bindString(2, uid);
        stm.executeUpdateDelete();
        stm.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Lazily filled from t_friends. unInit sets it back to null so the next call reloads it.
     */
    public List<String> getFriendIdList() {
        // The list is built only on the first call after a reset, so each later call returns the
        // same list that the router patches in place.
        if (friendIdList == null) {
            friendIdList = new ArrayList<>();
            // Read in table order, with one entry per t_friends row.
            Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT uid FROM t_friends", null);
            while (cursor.moveToNext()) {
                friendIdList.add(cursor.getString(0));
            }
            cursor.close();
        }
        return friendIdList;
    }

    /**
     * Two sync steps report back: the friend list and the friend request list, each calling
     * handleSyncResult once from onPrepareSyncData. Keep this count in step if a sync request is
     * added or removed.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 2;
    }

    @Override
    protected void onInactive() {
        // The cache is dropped before the base class handles inactivity, so nothing reads stale
        // ids while it does.
        unInit();
        super.onInactive();
    }

    @Override
    protected void onInit(final Context context, EABConfig config, TaskDispatcher taskDispatcher) {
        super.onInit(context, config, taskDispatcher);
        // The message type is registered so that incoming friend notifications are decoded as
        // FriendNotificationMessage before the router below inspects them.
        RongIM.registerMessageType(FriendNotificationMessage.class);
        // The router runs for each received message. It handles friend notifications and returns
        // false for every other content type.
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                boolean isRouter = false;
                if (message.getContent() instanceof FriendNotificationMessage) {
                    final FriendNotificationMessage friendNotificationMessage = (FriendNotificationMessage) message.getContent();
                    // Id is the user who performed the action, and targetId is the user it was
                    // done to.
                    final String Id = friendNotificationMessage.getOperatorUserId();
                    String targetId = friendNotificationMessage.getTargetUserId();
                    // The current user's id comes from the cached staff info. It tells whether
                    // this user was the one who performed the action.
                    String myId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                    RceLog.d(TAG, "onReceived friendNotificationMessage :" + friendNotificationMessage.getActionType());
                    // Action types other than add, accept and delete do nothing here, but the
                    // message still counts as handled.
                    switch (friendNotificationMessage.getActionType()) {
                        case ACTION_ADD:
                            // Version 0 refetches the full request list.
                            getFriendsRequestList(0, null);
                            break;
                        case ACTION_ACCEPT:
                            // When someone else accepted, the new friend is the operator rather
                            // than the target.
                            if (!Id.equals(myId)) {
                                // For example, if B accepts A's request, A receives operator B and
                                // target A, so targetId becomes B, the new friend.
                                targetId = Id;
                            }
                            // The cache is only patched if it is already loaded; a null cache is
                            // read from the database on next use.
                            if (friendIdList != null) {
                                friendIdList.add(targetId);
                            }
                            // The fetched friend is saved through saveFriends, and the info event
                            // is posted only on success.
                            getFriendInfoFromServer(targetId, new SimpleResultCallback<FriendInfo>() {
                                @Override
                                public void onSuccessOnUiThread(FriendInfo info) {
                                    RongContext.getInstance().getEventBus().post(new Event.FriendInfoEvent(info));
                                }
                            });
                            // The request list is reloaded from version 0, so the accepted
                            // request's new state replaces the stored rows.
                            getFriendsRequestList(0, null);
                            InformationNotificationMessage notificationMessage;
                            // The text names the target when this user accepted, and names the
                            // operator otherwise. Both strings are looked up by resource name at
                            // runtime.
                            if (Id.equals(myId)) {
                                // The format string gets the target's name, so the notice names
                                // the person this user accepted.
                                String displayStr = String.format(context.getResources().getString(context.getResources().getIdentifier("rce_add_friends_agreed_by_you", "string", context.getPackageName())), friendNotificationMessage.getTargetUserName());
                                notificationMessage = InformationNotificationMessage.obtain(displayStr);

                            } else {
                                // Here the operator's name is used, because the other side did the
                                // accepting.
                                String displayStr = String.format(context.getResources().getString(context.getResources().getIdentifier("rce_add_friends_agreed", "string", context.getPackageName())), friendNotificationMessage.getOperatorUerName());
                                notificationMessage = InformationNotificationMessage.obtain(displayStr);
                            }
                            // The notice goes into the private conversation with the new friend,
                            // using the notification's sent time.
                            IMTask.IMKitApi.insertOutgoingMessage(Conversation.ConversationType.PRIVATE, targetId, Message.SentStatus.SENT, notificationMessage, message.getSentTime(), null);
                            break;
                        case ACTION_DELETE:
                            // Local rows and the conversation are removed only when this user
                            // performed the delete.
                            if (Id.equals(myId)) {
                                // The star check and the row deletes run later on the work
                                // handler. The cached list and the conversation are updated right
                                // away, before those deletes run.
                                deleteFriendFromDb(targetId);
                                if (friendIdList != null) {
                                    // List.remove(Object) takes out the first occurrence of the
                                    // id.
                                    friendIdList.remove(targetId);
                                }
                                // The private conversation with the removed friend is deleted,
                                // with no completion callback.
                                IMTask.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, targetId, null);
                            }
                            break;
                    }
                    // Every friend notification is reported as handled, whatever its action type.
                    isRouter = true;
                }
                return isRouter;
            }
        });
    }

    @Override
    protected void onLogout() {
        // Clears the cached ids before the base logout runs, so the next account reloads them from
        // the database.
        unInit();
        super.onLogout();

    }

    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        // curUserType must be set before either request starts, because the staff-saving methods
        // only write rows when the current user or the other user is a visitor.
        curUserType = userType;
        // Both stored versions are read up front. They are the versions sent in the URLs, and 0
        // when nothing was stored.
        final long friendVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FRIEND);
        final long friendRequestVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FRIEND_REQUEST);
        // Both requests run at the same time and each reports on its own. The version handed to
        // handleSyncResult is the one read before the sync, not the one the server returns.
        getFriendsList(friendVersion, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> friendInfos) {
                RceLog.i(TAG, "getFriendsList : " + friendInfos);
                // The sync result is reported whatever the list contained, even null. Only an HTTP
                // failure reports an error code.
                taskDispatcher.handleSyncResult(callback, FriendTask.this, friendVersion, RceErrorCode.SUCCESS);
            }
            @Override
            public void onFail(RceErrorCode error) {
                taskDispatcher.handleSyncResult(callback, FriendTask.this, friendVersion, error);
            }
        });
        getFriendsRequestList(friendRequestVersion, new Callback<List<FriendRequestInfo>>() {
            @Override
            public void onSuccess(List<FriendRequestInfo> friendRequestInfos) {
                RceLog.i(TAG, "getFriendsRequestList : " + friendRequestInfos);
                // This reports the request half of the sync. Together with the friend half, it
                // accounts for the two results that onSyncDataCount declares.
                taskDispatcher.handleSyncResult(callback, FriendTask.this, friendRequestVersion, RceErrorCode.SUCCESS);
            }
            @Override
            public void onFail(RceErrorCode error) {
                taskDispatcher.handleSyncResult(callback, FriendTask.this, friendRequestVersion, error);
            }
        });
    }

    @Override
    protected void onReLogin(ReLoginType reLoginType) {
        // Re-login drops the cached ids, like logout and inactivity, before the base class
        // continues.
        unInit();
        super.onReLogin(reLoginType);
    }

}
