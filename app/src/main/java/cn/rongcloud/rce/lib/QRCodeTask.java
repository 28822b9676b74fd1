/*
 * Sends the HTTP requests behind QR-code login. kickOff is sent by user type, and the verify,
 * confirm and reset requests each carry the login uuid in the URL path. Each call posts through
 * the dispatcher's HTTP helper and gives an optional BooleanResultCallback either true or the
 * error code. The singleton needs onInit to have set taskDispatcher before any request.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import java.util.HashMap;
import java.util.Map;

public class QRCodeTask extends ITask {

    /**
     * String.format fills the %s in each QR path with the uuid; for example, uuid abc gives
     * /user/qrcode/login/verify/abc.
     */
    private final static String KICK_OFF = "/user/kickoff";
    private final static String VERIFY_TOKEN = "/user/qrcode/login/verify/%s";
    private final static String CONFIRM_LOGIN = "/user/qrcode/login/confirm/%s";
    private final static String RESET_TOKEN = "/user/qrcode/login/reset/%s";

    private static class SingleTonHolder {
        private static QRCodeTask sIns = new QRCodeTask();
    }

    public static QRCodeTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private QRCodeTask() {
    }

    /**
     * Sends the user type as the only body field; a null callback means nothing is reported.
     */
    public void kickOff(int userType, final BooleanResultCallback callback) {
        Map<String, Object> rcemap = new HashMap<>();
        rcemap.put("type", userType);
        taskDispatcher.getHttpClientHelper().post(KICK_OFF, rcemap, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null)
                    callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode e) {
                if (callback != null)
                    callback.onFail(e);
            }
        });
    }

    public void verifyToken(final String uuid, final BooleanResultCallback callback) {
        // The uuid goes straight into the path, so a null uuid puts the text null in the URL.
        String url = String.format(VERIFY_TOKEN, uuid);
        RceLog.e(TAG, url);
        // Posts with no body; the response content is not read, only whether the call succeeded.
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null)
                    callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode e) {
                if (callback != null)
                    callback.onFail(e);
            }
        });
    }

    /**
     * Same request shape as verifyToken, against the confirm path.
     */
    public void confirmLogin(final String uuid, final BooleanResultCallback callback) {
        String url = String.format(CONFIRM_LOGIN, uuid);
        RceLog.e(TAG, url);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null)
                    callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode e) {
                if (callback != null)
                    callback.onFail(e);
            }
        });
    }

    /**
     * Same request shape as verifyToken, against the reset path.
     */
    public void resetToken(String uuid, final BooleanResultCallback callback) {
        String url = String.format(RESET_TOKEN, uuid);
        RceLog.e(TAG, url);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null)
                    callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode e) {
                if (callback != null)
                    callback.onFail(e);
            }
        });
    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        // Only stores the shared fields; no listeners are registered.
        super.onInit(context, eabConfig, taskDispatcher);
    }

}
