/*
 * Uploads, downloads and app version queries all go through the HTTP helper and work handler held
 * by the inherited taskDispatcher. An upload takes two requests: a media token is fetched from the
 * app server, then the file is posted to the server named in that token. The final URL comes from
 * the upload response, or from the token's domain plus the file name when the response gives no
 * usable path. Downloads and version queries pass the helper's results straight to the caller's
 * callback.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.MediaTokenInfo;
import cn.rongcloud.rce.lib.model.PinResultCallBack;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Singleton for media upload, download and app version queries. The holder class creates the
 * instance on the first getInstance call.
 */
public class ThemeTask extends ITask {
    /**
     * The reply is parsed into a MediaTokenInfo whose token, server and domain are what uploadFile
     * uses.
     */
    private static final String USER_GET_MEDIA_TOKEN = "/user/get_image_token";

    // 获取版本信息
    private static final String APP_VERSION = "/appversion?platform=android&&version_code=%d";

    // 获取所有版本信息
    private static final String APP_VERSION_ALL = "/appversion/all?platforms=android";

    /**
     * Private so that only the holder class can create the single instance.
     */
    private ThemeTask() {
    }

    /**
     * Class initialization runs once under the JVM's lock, so concurrent first calls to
     * getInstance all get the same instance without explicit synchronization.
     */
    private static class SingleTonHolder {
        private static ThemeTask sIns = new ThemeTask();
    }

    public static ThemeTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Adds nothing beyond the base setup.
     */
    @Override
    protected void onInit(Context context, EABConfig config, TaskDispatcher dispatcher) {
        super.onInit(context, config, dispatcher);
    }

    /**
     * Nothing happens here on login.
     */
    @Override
    protected void onLoginSuccess(String token, StaffInfo curUser) {

    }

    public void uploadFile(File localFile, SimpleResultCallback<String> callback) {
        // Uploads with the image_jpeg type.
        uploadFile(localFile, MediaType.FILE_IMAGE.getName(), callback);
    }

    /**
     * Throws at once for a null or missing file, before any request is made. Otherwise it fetches
     * a media token, uploads over https to the token's server, and builds the resulting URL from
     * the token's domain. callback may be null.
     */
    public void uploadFile(final File localFile, final String fileType, final SimpleResultCallback<String> callback) {
        if (localFile == null || !localFile.exists()) {
            throw new IllegalArgumentException(localFile + " file does not exist");
        }

        // The upload starts only after the token arrives, and a token failure passes its error
        // code on unchanged without any upload being tried.
        getMediaToken(new HttpClientHelper.Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(final MediaTokenInfo mediaTokenInfo) {
                // The key is the bare local file name, which is the same name getUploadedUrl uses
                // to build the fallback URL.
                Map<String, Object> map = new HashMap<>();
                map.put("token", mediaTokenInfo.getToken());
                map.put("key", localFile.getName());
                map.put("file", localFile);

                final String filePath = localFile.getAbsolutePath();

                // The token gives only a host, so the https scheme is prefixed here.
                taskDispatcher.getHttpClientHelper().uploadFile(filePath, "https://" + mediaTokenInfo.getServer(), map, fileType, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any I/O failure is reported as NETWORK_ERROR, and the exception itself
                        // is only printed.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail(RceErrorCode.NETWORK_ERROR);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // For a non-2xx reply the body is closed before returning so the
                        // connection is released, and the caller gets the same NETWORK_ERROR as
                        // for an I/O failure.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            RceLog.d(TAG, "upload failed: " + response.code());
                            if (callback != null) {
                                callback.onFail(RceErrorCode.NETWORK_ERROR);
                            }
                            return;
                        }
                        // string() reads the whole body and closes it, so no separate close is
                        // needed on this path.
                        String jsonStr = response.body().string();
                        // The domain base and the local file name give the fallback URL if the
                        // response has no usable path.
                        String uploadedPath = getUploadedUrl("https://" + mediaTokenInfo.getDomain() + "/", localFile.getName(), jsonStr);
                        if (callback != null) {
                            callback.onSuccess(uploadedPath);
                        }
                        RceLog.d(TAG, "uploaded: " + uploadedPath);
                    }
                }, null);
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
     * Cancels through the shared helper, so it applies to whatever requests that helper holds
     * under the tag.
     */
    public void cancelRequest(String tag) {
        taskDispatcher.getHttpClientHelper().cancelRequest(tag);
    }

    /**
     * callBack must not be null. Progress values are passed through unchanged.
     */
    public void downloadFile(String url, final String filePath, final PinResultCallBack callBack) {
        // The result object the helper passes on success is dropped, and the caller only learns
        // that the download finished.
        taskDispatcher.getHttpClientHelper().downloadFile(url, filePath,
                null, new HttpClientHelper.Callback() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        callBack.onFail(errorCode);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        callBack.onSuccess();
                    }
                }, new ProgressCallback() {
                    @Override
                    public void onProgress(int progress) {
                        callBack.onProgress(progress);
                    }
                });
    }


    /**
     * The request is built and sent from the work handler. callback must not be null.
     */
    public void getAppVersion(final int currentVersioin, final SimpleResultCallback<AppVersionInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The version code is formatted as a decimal, so 42 gives
                // "/appversion?platform=android&&version_code=42".
                String api = String.format(Locale.getDefault(), APP_VERSION, currentVersioin);
                taskDispatcher.getHttpClientHelper().get(api, new HttpClientHelper.Callback<AppVersionInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        callback.onFail(errorCode);
                    }

                    @Override
                    public void onSuccess(AppVersionInfo appVersionInfo) {
                        callback.onSuccess(appVersionInfo);
                    }
                });
            }
        });
    }


    /**
     * Unlike getAppVersion, this is not posted to the work handler. callback must not be null.
     */
    public void getHistoryVersionList(final SimpleResultCallback<HistoryVersionInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(APP_VERSION_ALL, new HttpClientHelper.Callback<HistoryVersionInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(HistoryVersionInfo historyVersionInfo) {
                callback.onSuccess(historyVersionInfo);
            }
        });
    }

    /**
     * Wraps the helper callback so that both success and failure reach the caller unchanged.
     */
    private void getMediaToken(final HttpClientHelper.Callback<MediaTokenInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(USER_GET_MEDIA_TOKEN, new HttpClientHelper.Callback<MediaTokenInfo>() {
            @Override
            public void onSuccess(MediaTokenInfo mediaTokenInfo) {
                callback.onSuccess(mediaTokenInfo);
            }

            @Override
            public void onFail(RceErrorCode httpCode) {
                callback.onFail(httpCode);
            }
        });
    }

    /**
     * 获取上传图片的路径
     *
     * @param baseUrl:    https http地址
     * @param filename:   图片名称
     * @param jsonStr: 响应结果
     * @return 返回响应的地址
     */
    private String getUploadedUrl(String baseUrl, String filename, String jsonStr) {
        // Stays null unless the response yields a path, and null selects the fallback at the end.
        String uploadedPath = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Throws when the object has no rc_url, and the catch below turns that into the
                // fallback.
                JSONObject rcUrlObj = jsonObject.getJSONObject("rc_url");
                int type = rcUrlObj.getInt("type");
                uploadedPath = rcUrlObj.getString("path");
                if (type != 1) {
                    uploadedPath = baseUrl + uploadedPath;
                }
            } catch (Exception e) {
                // Any parse failure, including missing type or path fields, ends in the fallback
                // URL instead of an error.
                RceLog.i(TAG, "not private cloud : " + jsonStr);
                uploadedPath = null;
            }
        }
        return uploadedPath == null ? baseUrl + filename : uploadedPath;
    }

    /**
     * name is the fileType string an upload sends, and value is the numeric code setValue matches.
     */
    private enum MediaType {

        FILE_IMAGE(1, "image_jpeg"),
        FILE_AUDIO(2, "audio_amr"),
        FILE_VIDEO(3, "video_3gpp"),
        FILE_TEXT_PLAIN(4, "text_plain");

        /**
         * These defaults are always replaced, because the only constructor sets both fields.
         */
        private int value = 1;
        private String name = "";

        MediaType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * 根据类型的值，返回类型的枚举实例。
         *
         * @param value :
         */
        public static MediaType setValue(int value) {
            // Unknown values fall back to FILE_TEXT_PLAIN. For example, 3 gives FILE_VIDEO and 9
            // gives FILE_TEXT_PLAIN.
            MediaType[] mediaTypes = MediaType.values();
            for (MediaType mediaType : mediaTypes) {
                if (value == mediaType.getValue()) {
                    return mediaType;
                }
            }
            return FILE_TEXT_PLAIN;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }
}
