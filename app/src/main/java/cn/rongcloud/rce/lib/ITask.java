/*
 * Base class for the app's singleton tasks. onInit stores the context, config and dispatcher that
 * subclasses use, and the other lifecycle hooks (login, logout, re-login, inactive, connect
 * results, data sync) do nothing by default, so each subclass overrides only what it needs.
 * Subclasses that override onInit call super first so these fields are set.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import io.rong.imlib.RongIMClient;

public abstract class ITask {
    /**
     * Simple name of the runtime subclass, used as the log tag.
     */
    protected final String TAG = getClass().getSimpleName();

    protected EABConfig eabConfig;


    protected Context context;

    protected TaskDispatcher taskDispatcher;

    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        this.context = context;
        this.eabConfig = eabConfig;
        this.taskDispatcher = taskDispatcher;
    }

    /**
     * 非激活状态操作
     */
    protected void onInactive() {
    }

    /**
     * 重登录
     */
    protected void onReLogin(ReLoginType reLoginType) {

    }

    /**
     * 退出登录
     */
    protected void onLogout() {

    }

    /**
     * 登录成功
     */
    protected void onLoginSuccess(String token, StaffInfo staffInfo) {

    }

    /**
     * 登录失败
     */
    protected void onLoginFail(RceErrorCode errorCode, LoginInfo info) {
    }

    /**
     * 网络连接成功
     */
    protected void onConnectSuccess(String userId) {
    }

    /**
     * 网络连接失败
     */
    protected void onConnectFail(RongIMClient.ErrorCode errorCode) {
    }


    /**
     * Reports sync completion or failure together with the task that did the work.
     */
    static abstract class SyncDataResultCallback {
        abstract void onSyncDataSuccess(ITask task);

        abstract void onSyncDataFail(ITask task, RceErrorCode e);
    }

    /**
     * 返回需要同步的数据数量
     *
     * @param userType 用户类型
     */
    protected int onSyncDataCount(UserType userType) {
        // By default there is no data to sync.
        return 0;

    }

    /**
     * 准备同步数据
     */
    protected void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
    }

    public enum ReLoginType {
        TYPE_PASSWORD_CHANGED,
        TYPE_LOGIN_EXPIRED,
        TYPE_NOT_LOGIN,
        TYPE_ACCOUNT_DISABLE
    }


}
