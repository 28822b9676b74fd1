/*
 * Fans out session events to registered ITask objects in registration order and tracks a login
 * state that gates some of them. TaskManager builds one dispatcher and adds tasks through init.
 * loginSuccess sets the state to LOGIN, opens a per-user DbHelper and starts each task's data
 * sync, counting results in syncDataRecord until every task that announced work has finished.
 * logout, inactive and reLogin set the state to LOGOUT. The DbHelper, HTTP helper and both
 * handlers are handed to tasks through getters.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.DbHelperCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDispatcher {
    private static final String TAG = TaskDispatcher.class.getSimpleName();
    private Context context;
    private EABConfig config;
    private DbHelperCallback dbHelperCallback;
    private DbHelper dbHelper;
    /**
     * Null until the first init call; init sets INIT, loginSuccess sets LOGIN, and logout,
     * inactive and reLogin set LOGOUT.
     */
    private TaskState curTaskState;
    private StaffInfo curUser;
    private HttpClientHelper httpClientHelper;
    private Handler workHandler;
    private Handler uiHandler;
    private List<ITask> taskList = new ArrayList<>();
    /**
     * Remaining sync results per task for the current login. It is created in loginSuccess, so it
     * is null before the first login, and tasks whose count was zero never get an entry.
     */
    private Map<ITask, Integer> syncDataRecord;

    TaskDispatcher(Context context, EABConfig config,
                   HttpClientHelper httpClientHelper,
                   Handler workHandler, Handler uiHandler,
                   DbHelperCallback callback) {
        this.context = context;
        this.config = config;
        this.httpClientHelper = httpClientHelper;
        this.workHandler = workHandler;
        this.uiHandler = uiHandler;
        this.dbHelperCallback = callback;
    }

    private String getDbPassword() {
        return dbHelperCallback == null ? "" : dbHelperCallback.onQueryPassword();
    }

    void connectFail(RongIMClient.ErrorCode errorCode) {
        RceLog.d(TAG, "connectFail : " + errorCode);
        for (ITask task : taskList) {
            task.onConnectFail(errorCode);
        }
    }

    /**
     * Forwarded only while logged in; a connection that succeeds in INIT or LOGOUT state is only
     * logged.
     */
    void connectSuccess(String userId) {
        RceLog.d(TAG, "connectSuccess : " + userId);
        if (curTaskState.equals(TaskState.LOGIN)) {
            for (ITask task : taskList) {
                task.onConnectSuccess(userId);
            }
        }
    }

    StaffInfo getCurrentUserInfo() {
        return curUser;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    /**
     * Counts down one task's expected sync results, and is synchronized so concurrent results
     * cannot lose a decrement. Example: a task that announced 2 syncs has entry 2; a first SUCCESS
     * stores 1, and a second reaches 0 and calls onSyncDataSuccess, whose callback from
     * loginSuccess removes the entry.
     */
    synchronized void handleSyncResult(ITask.SyncDataResultCallback callback, ITask task, long count, RceErrorCode errorCode) {
        Integer task_sync_count = syncDataRecord.get(task);
        int offset = task_sync_count != null ? task_sync_count : 0;
        RceLog.i(TAG, task.TAG + " syncResult : offset = " + offset + ", version = " + count + ", errorCode = " + errorCode);
        // A task with no entry is ignored, whether it announced zero syncs or its entry was
        // removed or cleared.
        if (offset != 0) {
            // SUCCESS, NOT_MODIFIED or any positive count is progress, except that USER_NO_LOGIN
            // and USER_UNAUTHORIZED fail even with a positive count.
            if (((errorCode.equals(RceErrorCode.SUCCESS) || count > 0) || errorCode.equals(RceErrorCode.NOT_MODIFIED))
                    && !errorCode.equals(RceErrorCode.USER_NO_LOGIN) && !errorCode.equals(RceErrorCode.USER_UNAUTHORIZED)) {
                if (--offset == 0) {
                    callback.onSyncDataSuccess(task);
                } else {
                    syncDataRecord.put(task, offset);
                }
            } else {
                // A failure leaves the stored count unchanged, so a later good result for the same
                // task still decrements it.
                callback.onSyncDataFail(task, errorCode);
            }
        }
    }

    /**
     * Does nothing when already LOGOUT, so repeated calls notify tasks only once.
     */
    void inactive() {
        RceLog.d(TAG, "inactive: curTaskState = " + curTaskState);
        if (curTaskState != TaskState.LOGOUT) {
            curTaskState = TaskState.LOGOUT;
            // The map exists only after a login, hence the null check.
            if (syncDataRecord != null) {
                syncDataRecord.clear();
            }
            for (ITask task : taskList) {
                task.onInactive();
            }
            curUser = null;
        }
    }

    /**
     * Also resets the state to INIT, including when called after a login.
     */
    void init(ITask task) {
        curTaskState = TaskState.INIT;
        taskList.add(task);
        task.onInit(context, config, this);
    }

    /**
     * Returns false for an empty id. For a different user it reopens the database and loads that
     * user's StaffInfo, so the result depends on the record being found; for the same user it
     * returns true.
     */
    synchronized boolean initDB(String userId) {
        RceLog.d(TAG, "initDB : " + userId + ", curUser = " + curUser);
        if (TextUtils.isEmpty(userId)) {
            return false;
        } else {
            if (curUser == null || !curUser.getUserId().equals(userId)) {
                dbHelper = new DbHelper(context, userId, dbHelperCallback);
                curUser = UserTask.getInstance().getStaffInfoFromDB(userId);
            }
            return curUser != null;
        }
    }

    /**
     * Unlike initDB it never switches users: it opens the database only when no user is loaded.
     */
    synchronized void initDBIfNeed(String userId) {
        RceLog.d(TAG, "initDBIfNeed : " + userId + ", curUser = " + curUser);
        if (!TextUtils.isEmpty(userId) && curUser == null) {
            dbHelper = new DbHelper(context, userId, dbHelperCallback);
            curUser = UserTask.getInstance().getStaffInfoFromDB(userId);
        }
    }

    void loginFail(RceErrorCode errorCode, LoginInfo loginInfo) {
        RceLog.d(TAG, "loginFail : " + errorCode);
        for (ITask task : taskList) {
            task.onLoginFail(errorCode, loginInfo);
        }
    }

    /**
     * With cacheLogin true, each task gets onLoginSuccess at once and sync failures are only
     * logged. With it false, onLoginSuccess waits until every tracked task has finished syncing,
     * and any sync failure is reported as loginFail.
     */
    void loginSuccess(final String token, final StaffInfo curUser, final boolean cacheLogin) {
        RceLog.d(TAG, "loginSuccess : " + curUser + ", cacheLogin = " + cacheLogin);
        dbHelper = new DbHelper(context, curUser.getUserId(), dbHelperCallback);
        this.curUser = curUser;
        curTaskState = TaskState.LOGIN;
        // Rebuilt on each login so counts from an earlier session never carry over.
        syncDataRecord = new HashMap<>(taskList.size());

        for (ITask task : taskList) {
            int syncCount = task.onSyncDataCount(curUser.getUserType());
            // Only tasks announcing work are tracked, but every task still gets onPrepareSyncData
            // below.
            if (syncCount != 0) {
                syncDataRecord.put(task, syncCount);
                RceLog.i(TAG, task.TAG + " will sync data, syncDataCount=" + syncCount);
            }
        }

        for (final ITask task : taskList) {
            if (cacheLogin) {
                task.onLoginSuccess(token, this.curUser);
            }
            task.onPrepareSyncData(curUser.getUserType(), new ITask.SyncDataResultCallback() {
                @Override
                void onSyncDataFail(ITask task, RceErrorCode errorCode) {
                    RceLog.e(TAG, task.TAG + " sync " + errorCode);
                    if (!cacheLogin) {
                        loginFail(errorCode, null);
                    }
                }

                @Override
                void onSyncDataSuccess(ITask task) {
                    // A late success after logout cleared the map is skipped here and cannot
                    // trigger onLoginSuccess.
                    if (syncDataRecord.size() != 0) {
                        syncDataRecord.remove(task);
                        // The last removal notifies every task, including those that had nothing
                        // to sync.
                        if (syncDataRecord.size() == 0 && !cacheLogin) {  //全部都同步完毕
                            for (ITask syncedTask : taskList) {
                                syncedTask.onLoginSuccess(token, TaskDispatcher.this.curUser);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike inactive, this runs even when already logged out.
     */
    void logout() {
        RceLog.d(TAG, "logout: curTaskState = " + curTaskState);
        curTaskState = TaskState.LOGOUT;
        syncDataRecord.clear();
        for (ITask task : taskList) {
            task.onLogout();
        }
        curUser = null;
    }

    /**
     * Tasks get onReLogin only if a login was active, but the state, cookies and pending requests
     * are reset in every case.
     */
    synchronized void reLogin(ITask.ReLoginType reLoginType) {
        RceLog.d(TAG, "reLogin : curState = " + curTaskState);
        if (curTaskState.equals(TaskState.LOGIN)) {
            for (ITask task : taskList) {
                task.onReLogin(reLoginType);
            }
        }
        curTaskState = TaskState.LOGOUT;
        httpClientHelper.clearAllCookie();
        httpClientHelper.cancelAllRequest();
    }

    void updateCurrentUserInfo(StaffInfo curUser) {
        this.curUser = curUser;
    }

    private enum TaskState {
        INIT,
        LOGIN,
        LOGOUT
    }
}
