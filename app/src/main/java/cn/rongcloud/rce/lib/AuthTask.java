/*
 * Runs account operations through a singleton: login, cached login, logout, password change and
 * reset, verification codes, visitor registration, server info and token refresh. Each request is
 * posted through taskDispatcher's HttpClientHelper, and its result goes to a per-call callback.
 * Login results go instead to taskDispatcher.loginSuccess or loginFail and are saved through
 * UserTask and CacheTask. The ITask hooks for login success, failure, re-login, inactivity and
 * connection notify every registered LoginStateObserver on the UI handler and keep reLoginType
 * current. onInit must run first: it stores context, creates the observer list and installs a
 * message router for inactive and password-updated commands.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.InactiveCommandMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.RefreshTokenInfo;
import cn.rongcloud.rce.lib.model.RegisterInfo;
import cn.rongcloud.rce.lib.model.ServerInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.VerificationCodeInfo;
import cn.rongcloud.rce.lib.model.VerifyCodeInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.eventbus.EventBus;
import io.rong.imlib.common.DeviceUtils;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AuthTask cn.rongcloud.rce.lib
 */
public class AuthTask extends ITask {

    /**
     * Endpoint paths are relative. The ones containing %s are filled by String.format with caller
     * values before posting; for example, phone 123 turns the reset send-code path into
     * /user/resetpwd/send_code/123.
     */
    private static final String USER_LOGIN = "/user/login";
    private static final String USER_LOGOUT = "/user/logout";
    private static final String USER_LOGIN_REFRESH = "/user/login_refresh";
    private static final String USER_REFRESH_TOKEN = "/user/refresh_token";
    private static final String USER_CHANGE_PWD = "/user/change_password";
    private static final String USER_REQUEST_CODE = "/user/resetpwd/send_code/%s";
    private static final String USER_VERIFY_CODE = "/user/verify_code/%s/%s";
    private static final String USER_RESET_PWD = "/user/reset_password";
    private static final String SERVER_INFO = "/misc/version";
    private static final String USER_REGISTER_GET_VERIFY_CODE = "/user/register/send_code/%s";
    private static final String USER_REGISTRE = "/user/register";

    private Context context;
    /**
     * Reason the user must log in again. onReLogin sets it to the given reason and onInactive to
     * TYPE_ACCOUNT_DISABLE. It is reset to null when login or loginWithCache starts and when
     * onLoginSuccess runs.
     */
    private ReLoginType reLoginType;
    /**
     * Created in onInit, so adding, removing, clearing or notifying before onInit dereferences
     * null. The hooks iterate it inside runnables posted to the UI handler.
     */
    private List<LoginStateObserver> loginStateObservers;

    /**
     * Latest login status list from a login or login-refresh response. It is null until one
     * succeeds, and each new value is also posted as a LoginStatusEvent.
     */
    private List<LoginInfo.LoginStatusEntity> loginStatuses;

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily. JVM class initialisation ensures it is created only once.
     */
    private static class SingleTonHolder {
        private static AuthTask sIns = new AuthTask();
    }

    private AuthTask() {

    }

    public static AuthTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * 添加登录状态监听
     *
     * @param observer
     */
    public void addLoginStateObserver(LoginStateObserver observer) {
        // Duplicates are not checked, so an observer added twice is notified twice per event.
        loginStateObservers.add(observer);
    }

    /**
     * 修改密码
     *
     * @param newPassword
     * @param oldPassword
     * @param callback
     */
    public void changePassword(String newPassword, String oldPassword,
                               final BooleanResultCallback callback) {
        // Sends both passwords under new_password and old_password. On success the callback gets
        // true, and on failure the error code; a null callback is allowed.
        Map<String, Object> bodyProvider = new HashMap<>();
        bodyProvider.put("new_password", newPassword);
        bodyProvider.put("old_password", oldPassword);
        taskDispatcher.getHttpClientHelper().post(USER_CHANGE_PWD, bodyProvider,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo response) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }
                });
    }

    /**
     * clear loginStateObservers
     */
    public void clearLoginStateObserver() {
        // Removes every observer, so later events reach no one until new observers are added.
        loginStateObservers.clear();
    }

    public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
        return loginStatuses;
    }

    /**
     * get the relogin type
     */
    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    /**
     * get server info
     */
    public void getServerInfo(final SimpleResultCallback<ServerInfo> callback) {
        // The callback is called without a null check, so callers must pass one. It receives the
        // parsed ServerInfo or the error code.
        taskDispatcher.getHttpClientHelper().get(SERVER_INFO, new HttpClientHelper.Callback<ServerInfo>() {

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }

            @Override
            public void onSuccess(ServerInfo response) {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Builds the login body: username, password, an agent map with platform Android and the device
     * id, and the status enum's name, such as online. It uses ResultCallback, whose failure path
     * also passes a LoginInfo, and relays both outcomes to loginCallback when that is not null.
     */
    private void internalLogin(String account, String loginPwd,
                               LoginStatus.LOGIN_STATUS loginStatus, String deviceId,
                               final LoginCallback loginCallback) {
        Map<String, Object> bodyProvider = new HashMap<>();
        bodyProvider.put("username", account);
        bodyProvider.put("password", loginPwd);
        Map<String, String> agent = new HashMap<>();
        agent.put("platform", "Android");
        agent.put("device_id", deviceId);
        bodyProvider.put("agent", agent);
        bodyProvider.put("status", loginStatus.name());
        taskDispatcher.getHttpClientHelper().post(USER_LOGIN, bodyProvider,
                new HttpClientHelper.ResultCallback<LoginInfo>() {
                    @Override
                    public void onFail(RceErrorCode errCode, LoginInfo info) {
                        if (loginCallback != null) {
                            loginCallback.onFail(errCode, info);
                        }
                    }

                    @Override
                    public void onSuccess(LoginInfo response) {
                        if (loginCallback != null) {
                            loginCallback.onSuccess(response);
                        }
                    }
                });

    }

    /**
     * Same body as internalLogin without the password, posted to the login-refresh path.
     * loginWithCache calls it with the cached account and device id and the online status.
     */
    private void internalRefreshLogin(String account, String deviceId,
                                      LoginStatus.LOGIN_STATUS loginStatus, final LoginCallback loginCallback) {

        Map<String, Object> bodyProvider = new HashMap<>();
        bodyProvider.put("username", account);
        Map<String, String> agent = new HashMap<>();
        agent.put("platform", "Android");
        agent.put("device_id", deviceId);
        bodyProvider.put("agent", agent);
        bodyProvider.put("status", loginStatus.name());
        taskDispatcher.getHttpClientHelper().post(USER_LOGIN_REFRESH,
                bodyProvider, new HttpClientHelper.ResultCallback<LoginInfo>() {

                    @Override
                    public void onFail(RceErrorCode errCode, LoginInfo info) {
                        if (loginCallback != null) {
                            loginCallback.onFail(errCode, info);
                        }
                    }

                    @Override
                    public void onSuccess(LoginInfo response) {
                        if (loginCallback != null) {
                            loginCallback.onSuccess(response);
                        }
                    }
                });
    }

    /**
     * 登录
     *
     * @param account
     * @param loginPwd
     * @param loginStatus
     */
    public void login(final String account, String loginPwd,
                      LoginStatus.LOGIN_STATUS loginStatus) {
        // The device id is computed from context and the configured app key, so this depends on
        // onInit having stored context. The same id is sent with the request and cached on
        // success.
        final String deviceId = DeviceUtils.getDeviceId(context, eabConfig.getAppKey());
        // Clearing reLoginType here drops any reason left from an earlier forced logout before the
        // new attempt starts.
        reLoginType = null;
        internalLogin(account, loginPwd, loginStatus, deviceId,
                new LoginCallback() {
                    @Override
                    public void onFail(RceErrorCode errCode, LoginInfo info) {
                        // login takes no callback, so a failure, with its error code and any
                        // LoginInfo, reaches others only through taskDispatcher.loginFail.
                        taskDispatcher.loginFail(errCode, info);
                    }

                    @Override
                    public void onSuccess(LoginInfo response) {
                        // The user type arrives on the response rather than on the staff record,
                        // so it is copied onto the staff info before the dispatcher and the
                        // database receive it. The third argument is false here and true in
                        // loginWithCache.
                        StaffInfo info = response.getStaffInfo();
                        info.setUserType(response.getUserType());
                        taskDispatcher.loginSuccess(response.getToken(), info, false);

                        // Everything loginWithCache later reads is saved here. The staff record
                        // goes to the database, and user id, account, token and device id go to
                        // CacheTask, along with the code, app key and password-security value.
                        UserTask.getInstance().saveStaffInfoToDb(info);

                        CacheTask.getInstance().cacheCode(info.getCode());
                        CacheTask.getInstance().cacheAppKey(eabConfig.getAppKey());
                        CacheTask.getInstance().cacheLoginInfo(response.getStaffInfo().getUserId(),
                                account, response.getToken(), deviceId, response.getPwdSecurity());

                        // Stored for getLoginStatuses and broadcast on the default EventBus.
                        loginStatuses = response.getLoginStatus();
                        EventBus.getDefault()
                                .post(new Event.LoginStatusEvent(loginStatuses));
                    }
                });
    }

    /**
     * 使用本地缓存进行登录
     */
    public void loginWithCache() {
        // Restores a session from CacheTask without a password. The database is prepared for the
        // cached user id before the current staff is read. If that read returns null, the
        // dispatcher is told to re-login with TYPE_NOT_LOGIN.
        RceLog.i(TAG, "loginWithCache");
        final String account = CacheTask.getInstance().getAccount();
        final String token = CacheTask.getInstance().getToken();
        final String deviceId = CacheTask.getInstance().getDeviceId();
        taskDispatcher.initDBIfNeed(CacheTask.getInstance().getUserId());
        StaffInfo myStaff = taskDispatcher.getCurrentUserInfo();
        reLoginType = null;
        // The refresh request is not awaited: loginSuccess runs at once with the cached token and
        // the stored staff. A refresh failure is only logged and does not undo the login, while a
        // success updates and broadcasts loginStatuses.
        if (myStaff != null) {
            internalRefreshLogin(account, deviceId,
                    LoginStatus.LOGIN_STATUS.online, new LoginCallback() {
                        @Override
                        public void onFail(RceErrorCode errCode, LoginInfo info) {
                            RceLog.e(TAG, "internalRefreshLogin : " + errCode);
                        }

                        @Override
                        public void onSuccess(LoginInfo response) {
                            loginStatuses = response.getLoginStatus();
                            EventBus.getDefault()
                                    .post(new Event.LoginStatusEvent(loginStatuses));
                            RceLog.i(TAG,
                                    "internalRefreshLogin : " + loginStatuses);
                        }
                    });
            taskDispatcher.loginSuccess(token, myStaff, true);
        } else {
            RceLog.w(TAG, "can not get myStaff from db, db upgrade maybe. need relogin");
            taskDispatcher.reLogin(ReLoginType.TYPE_NOT_LOGIN);
        }
    }

    /**
     * 退出登录
     *
     * @param callback
     */
    public void logout(final BooleanResultCallback callback) {
        // The cache is cleared on both server outcomes. The callback's onTrueOnUiThread and
        // taskDispatcher.logout run at once without waiting for the response, so the local logout
        // proceeds whatever the server answers.
        RceLog.i(TAG, "logout");
        taskDispatcher.getHttpClientHelper().post(USER_LOGOUT,
                new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onFail(RceErrorCode errCode) {
                        CacheTask.getInstance().clearAllCache();
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo response) {
                        CacheTask.getInstance().clearAllCache();
                    }
                });
        if (callback != null) {
            callback.onTrueOnUiThread();
        }
        taskDispatcher.logout();
    }

    @Override
    protected void onConnectSuccess(String userId) {
        // Observers are notified inside a runnable posted to the UI handler, so they run on that
        // handler's thread, not the caller's.
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onConnectSuccess();
                }
            }
        });
    }

    @Override
    protected void onInactive() {
        // The cache is cleared synchronously before observers are told. TYPE_ACCOUNT_DISABLE then
        // becomes the value getReLoginType reports.
        CacheTask.getInstance().clearAllCache();
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onInactive();
                }
            }
        });
        reLoginType = ReLoginType.TYPE_ACCOUNT_DISABLE;
    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        super.onInit(context, eabConfig, taskDispatcher);
        this.context = context;
        // The observer list is created here, which is why add, remove and every hook require
        // onInit to have run.
        loginStateObservers = new ArrayList<>();

        // The message type is registered before the router is added. The router claims a message
        // by returning true: InactiveCommandMessage triggers taskDispatcher.inactive(), every
        // UpdateStatusMessage is consumed, and any other content returns false and stays
        // unclaimed.
        IMTask.IMKitApi.registerMessageType(InactiveCommandMessage.class);
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof InactiveCommandMessage) {
                    AuthTask.this.taskDispatcher.inactive();
                    return true;
                } else if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updatePwdMsg = (UpdateStatusMessage) message.getContent();
                    // Only the Password_Updated command acts; other UpdateStatusMessage commands
                    // still return true below.
                    if (updatePwdMsg.getCommandType() == UpdateStatusMessage.CommandType.Password_Updated) {
                        SharedPreferences userInfo = context.getSharedPreferences("RceSp", Context.MODE_PRIVATE);
                        // Missing preferences read as lastLoginTime 0 and isFirstResetPwd false.
                        // For example, version 1500 with lastLoginTime 1000 and the flag true
                        // triggers re-login, while lastLoginTime 2000 or a false flag does
                        // nothing.
                        long lastLoginTime = userInfo.getLong("lastLoginTime", 0);
                        boolean isFirstResetPwd = userInfo.getBoolean("isFirstResetPwd", false);
                        long msgTime = updatePwdMsg.getVersion();
                         /* version > lastLoginTime
                          *  && 密码重置成功过 isFirstResetPwd=true
                          *  需要重新登录
                          */
                        if (msgTime > lastLoginTime && isFirstResetPwd) {
                            AuthTask.this.taskDispatcher.reLogin(ReLoginType.TYPE_PASSWORD_CHANGED);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onLoginFail(final RceErrorCode errorCode,
                               final LoginInfo loginInfo) {
        // The error code and the LoginInfo are captured as finals so the posted runnable can hand
        // both to each observer.
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginFailure(errorCode, loginInfo);
                }
            }
        });
    }

    @Override
    protected void onLoginSuccess(String token, StaffInfo myStaff) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginSuccess();
                }
            }
        });
        // A successful login clears any pending re-login reason.
        reLoginType = null;
    }

    @Override
    protected void onReLogin(final ReLoginType reason) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onReLogin(reason);
                }
            }
        });
        // The reason is kept for getReLoginType until the next login or login success clears it.
        reLoginType = reason;
    }

    /**
     * 刷新token
     *
     * @param callback
     */
    public void refreshToken(final SimpleResultCallback<String> callback) {
        // Only the token string from the response reaches the callback, and a null callback is
        // allowed.
        taskDispatcher.getHttpClientHelper().post(USER_REFRESH_TOKEN,
                new HttpClientHelper.Callback<RefreshTokenInfo>() {

                    @Override
                    public void onSuccess(RefreshTokenInfo response) {
                        if (callback != null) {
                            callback.onSuccess(response.getToken());
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });

    }

    /**
     * 注册请求验证码
     * 被邀请 注册验证码
     *
     * @param phoneNum
     * @param callback
     */
    public void registerRequestCode(String phoneNum, final SimpleResultCallback<String> callback) {
        // phoneNum is inserted into the path as given; for example, 123 gives
        // /user/register/send_code/123. The callback receives the code field of the response.
        String url = String.format(USER_REGISTER_GET_VERIFY_CODE, phoneNum);
        taskDispatcher.getHttpClientHelper().post(url,
                new HttpClientHelper.Callback<VerifyCodeInfo>() {
                    @Override
                    public void onFail(RceErrorCode code) {
                        if (callback != null) {
                            callback.onFail(code);
                        }
                    }

                    @Override
                    public void onSuccess(VerifyCodeInfo response) {
                        if (callback != null) {
                            callback.onSuccess(response.getCode());
                        }
                    }
                });
    }

    /**
     * remove the loginStateObserver
     *
     * @param observer
     */
    public void removeLoginStateObserver(LoginStateObserver observer) {
        loginStateObservers.remove(observer);
    }

    /**
     * 请求验证码
     *
     * @param phoneNum
     * @param callback
     */
    public void requestCode(String phoneNum, final SimpleResultCallback<String> callback) {
        // Same flow as registerRequestCode, but on the reset-password send-code path.
        String url = String.format(USER_REQUEST_CODE, phoneNum);
        taskDispatcher.getHttpClientHelper().post(url,
                new HttpClientHelper.Callback<VerifyCodeInfo>() {

                    @Override
                    public void onSuccess(VerifyCodeInfo response) {
                        if (callback != null) {
                            callback.onSuccess(response.getCode());
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });
    }

    /**
     * 重设密码
     *
     * @param name
     * @param password
     * @param verificationCode
     * @param callback
     */
    public void resetPassword(String name, String password,
                              String verificationCode, final BooleanResultCallback callback) {
        // The verificationCode argument is sent under the key verify_token, together with
        // new_password and user_name. Success reports true.
        Map<String, Object> bodyProvider = new HashMap<>();
        bodyProvider.put("verify_token", verificationCode);
        bodyProvider.put("new_password", password);
        bodyProvider.put("user_name", name);
        taskDispatcher.getHttpClientHelper().post(USER_RESET_PWD, bodyProvider,
                new HttpClientHelper.Callback<GsonBaseInfo>() {


                    @Override
                    public void onSuccess(GsonBaseInfo response) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }

                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });

    }


    /**
     * 验证码校验
     *
     * @param phoneNum
     * @param verificationCode
     * @param callback
     */
    public void verifyCode(String phoneNum, String verificationCode,
                           final SimpleResultCallback<String> callback) {
        // The phone number fills the first placeholder and the code the second; for example, 123
        // and 456 give /user/verify_code/123/456. The callback receives the response's code field.
        String url = String
                .format(USER_VERIFY_CODE, phoneNum, verificationCode);
        taskDispatcher.getHttpClientHelper().post(url,
                new HttpClientHelper.Callback<VerificationCodeInfo>() {

                    @Override
                    public void onSuccess(VerificationCodeInfo response) {
                        if (callback != null) {
                            callback.onSuccess(response.getCode());
                        }
                    }


                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });
    }

    /**
     * 访客注册
     *
     * @param username
     * @param zip
     * @param tel
     * @param verifyToken
     * @param password
     * @param callback
     */
    public void visitorRegister(String username, String zip, String tel, String verifyToken, String password, @NonNull final SimpleResultCallback<RegisterInfo> callback) {
        // The callback is marked @NonNull and called without a check. The body carries name, zip,
        // tel, verify_token and password, and success passes the whole RegisterInfo.
        Map<String, Object> bodyProvider = new HashMap<>();
        bodyProvider.put("name", username);
        bodyProvider.put("zip", zip);
        bodyProvider.put("tel", tel);
        bodyProvider.put("verify_token", verifyToken);
        bodyProvider.put("password", password);
        taskDispatcher.getHttpClientHelper().post(USER_REGISTRE, bodyProvider, new HttpClientHelper.Callback<RegisterInfo>() {
            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }

            @Override
            public void onSuccess(RegisterInfo response) {
                callback.onSuccess(response);
            }
        });

    }

    /**
     * Each method is called from a runnable posted to the UI handler by the matching hook of this
     * task.
     */
    public interface LoginStateObserver extends ITaskObserver {
        void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo);

        void onLoginSuccess();

        void onInactive();

        void onReLogin(ReLoginType reason);

        void onConnectSuccess();
    }

    /**
     * Private bridge between the internal login requests and their callers. Unlike the public
     * callbacks, its onFail also receives a LoginInfo.
     */
    private interface LoginCallback {
        void onFail(RceErrorCode errCode, LoginInfo info);

        void onSuccess(LoginInfo info);
    }
}
