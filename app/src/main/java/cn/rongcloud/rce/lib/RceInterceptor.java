/*
 * Reacts to a result code: USER_NO_LOGIN or USER_UNAUTHORIZED is logged and triggers a re-login of
 * type login-expired through the dispatcher, and every other code is ignored.
 */
package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

public class RceInterceptor {

    private final static String TAG = RceInterceptor.class.getSimpleName();

    private TaskDispatcher dispatcher;

    public void intercept(HttpClientHelper helper, RceErrorCode code) {
        /**
         * 如果登录过期，则重新登录
         */
        switch (code) {
            case USER_NO_LOGIN:
            case USER_UNAUTHORIZED:
                RceLog.d(TAG, "intercept : " + code);
                dispatcher.reLogin(ITask.ReLoginType.TYPE_LOGIN_EXPIRED);
                break;
        }
    }

    /**
     * Must run before intercept sees either login code, because dispatcher is null until then.
     */
    void setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
