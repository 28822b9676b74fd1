package cn.rongcloud.rce.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.RceInterceptor;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.GsonResultInfo;
import cn.rongcloud.rce.lib.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import io.rong.common.SSLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.e;
import okhttp3.f;
import okhttp3.r;
import okhttp3.s;
import okhttp3.t;
import okhttp3.u;
import okhttp3.v;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

import okio.c;
import okio.d;
import okio.k;

public class HttpClientHelper {
    private static final String TAG = "HttpClientHelper";
    private static final t JSON = t.a("application/json;charset=utf-8");
    public static final int DEFAULT_LIMIT = Integer.MAX_VALUE;
    public static final int DEFAULT_OFFSET = 0;

    private String BASE_URL;
    private Gson gson;
    private v okHttpClient;
    private CookieStore cookieStore;
    private RceInterceptor interceptor;
    private Context context;

    private <T> void handleResponse(String url, e call, z response, Callback<T> callback) {
        if (callback != null) {
            if (!response.c()) {
                callback.onFail(RceErrorCode.valueOf(response.b()));
            } else {
                // The payload type is read from the callback's own class, so the callback must be
                // a class (such as an anonymous one) whose first declared interface is Callback
                // with a concrete type argument. A lambda or a raw Callback fails this cast with a
                // ClassCastException, which the catches below do not handle.
                Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];

                try {
                    // Asking for GsonBaseInfo hands the whole parsed envelope to onSuccess. Any
                    // other type is treated as the result field of a GsonResultInfo envelope.
                    if (type instanceof Class && type.equals(GsonBaseInfo.class)) {
                        GsonBaseInfo info = gson.fromJson(response.g().string(), GsonBaseInfo.class);
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info);
                        } else {
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                        }
                    } else {
                        // ResultType stands for GsonResultInfo<type>, so Gson builds the result
                        // field as the caller's type rather than as a generic map.
                        GsonResultInfo info = gson.fromJson(new JsonReader(response.g().charStream()), new ResultType(type));
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info.getResult());
                        } else {
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                        }
                    }

                } catch (JsonSyntaxException e) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                } catch (IOException e) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                    e.printStackTrace();
                }
            }
        }
    }

    private <T> void handleResponse(String url, e call, z response, ResultCallback<T> callback) {
        if (callback != null) {
            if (!response.c()) {
                callback.onFail(RceErrorCode.valueOf(response.b()), null);
            } else {
                // Same rule as in the Callback overload: the first generic interface of the
                // callback's class must carry a concrete type argument.
                Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];

                try {
                    if (type instanceof Class && type.equals(GsonBaseInfo.class)) {
                        GsonBaseInfo info = gson.fromJson(response.g().string(), GsonBaseInfo.class);
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info);
                        } else {
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()), null);
                        }
                    } else {
                        GsonResultInfo info = gson.fromJson(new JsonReader(response.g().charStream()), new ResultType(type));
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info.getResult());
                        } else {
                            // Unlike Callback, a ResultCallback still receives the parsed result
                            // when the server code is not SUCCESS.
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()), (T) info.getResult());
                        }
                    }

                } catch (JsonSyntaxException e) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                } catch (IOException e) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                    e.printStackTrace();
                }
            }
        }
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onFail(RceErrorCode errorCode);
    }

    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onFail(RceErrorCode errorCode, T t);
    }

    private void init(Context context) {
        // Cookies are kept in this store, and getCookie and clearAllCookie read and clear the same
        // instance.
        cookieStore = new PersistentCookieStore(context.getApplicationContext());
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        v.a_2 builder = new v.a_2()
                .a(new s(cookieManager))
                .a(new r() {
                    @Override
                    public z intercept(r.a_2 chain) throws IOException {
                        z originalResponse = chain.a(chain.a());
                        t mediaType = originalResponse.g().contentType();//Content-Type是json还是form表单，或是其他
                        String subtype = null;
                        if (mediaType == null) {
                            RceLog.e(TAG, "contentType is null : " + originalResponse.a().a());
                        } else {
                            subtype = mediaType.b();//获取Content-Type子类型
                        }
                        //只有返回的Content-Type等于json，才对body类型进行判断
                        if (originalResponse.c()
                                && chain.a().a().toString().startsWith(BASE_URL)
                                && subtype != null
                                && subtype.equalsIgnoreCase("json")) {
                            okio.e source = originalResponse.g().source();
                            source.b(Long.MAX_VALUE); // Buffer the entire body.
                            c buffer = source.b();
                            Charset charset = Charset.forName("UTF-8");
                            // The body is decoded as UTF-8 whatever charset the Content-Type
                            // declares.
                            String string = buffer.r().a(charset);
                            try {
                                GsonBaseInfo info = gson.fromJson(string, GsonBaseInfo.class);
                                // The interceptor runs for every inspected JSON response,
                                // including ones whose code is SUCCESS.
                                interceptor.intercept(HttpClientHelper.this, RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                            } catch (Exception e) {
                                // Parse and interceptor errors are only logged, so the response
                                // still reaches its caller.
                                printException("init", e);
                            }
                        }

                        return originalResponse;
                    }
                })
                .a(60, TimeUnit.SECONDS)
                .b(60, TimeUnit.SECONDS)
                .c(60, TimeUnit.SECONDS);
        // The scheme of BASE_URL alone decides this. The socket factory then applies to every
        // request on this client, including absolute URLs.
        if (BASE_URL.toLowerCase().startsWith("https")) {
            RceLog.i(TAG, "Enable https for rce server.");
            builder.a(SSLUtils.getSSLContext().getSocketFactory());
        }
        okHttpClient = builder.a();
        // serializeNulls makes null map values appear as JSON null instead of being dropped from
        // request bodies.
        gson = new GsonBuilder().serializeNulls().create();
    }

    private void printException(String url, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The whole stack trace goes into one log entry. The url argument is only a label; init
        // passes "init".
        RceLog.e(TAG, url + " exception : " + sw.toString());
        pw.close();
    }

    public void cancelAllRequest() {
        okHttpClient.s().b();
    }

    public void cancelRequest(String tag) {
        // A null or empty tag cancels nothing. uploadFile passes its tag to the request builder as
        // an Object, and downloadFile passes its url.
        if (!TextUtils.isEmpty(tag)) {
            for (e call : okHttpClient.s().c()) {
                if (tag.equals(call.a().e())) {
                    call.b();
                }
            }
            for (e call : okHttpClient.s().d()) {
                if (tag.equals(call.a().e())) {
                    call.b();
                }
            }
        }
    }

    public void clearAllCookie() {
        cookieStore.removeAll();
    }

    public HttpClientHelper(Context context, String baseUrl, RceInterceptor interceptor) {
        // BASE_URL must be set before init, which reads it for the https check. A null baseUrl
        // fails there.
        BASE_URL = baseUrl;
        this.interceptor = interceptor;
        this.context = context;
        init(context);
    }

    public void downloadFile(String url, final String fileName, Map<String, String> params, final Callback callback, final ProgressCallback progressCallback) {
        v client = okHttpClient;
        if (progressCallback != null) {
            // Progress reporting uses a client derived from the shared one, so the shared client
            // gets no extra interceptor.
            client = okHttpClient.x().b(new r() {
                @Override
                public z intercept(r.a_2 chain) throws IOException {
                    z originalResponse = chain.a(chain.a());
                    return originalResponse.h()
                            .a(new ProgressResponseBody(originalResponse.g(), progressCallback))
                            .a();
                }
            }).a();
        }

        // url is absolute here. BASE_URL is not prepended.
        final HttpUrl.Builder urlBuilder = HttpUrl.e(url)
                .n();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.a(param.getKey(), param.getValue());
            }
        }
        x.a_2 builder = new x.a_2()
                .a(urlBuilder.c())
                .a((Object) url);
        x request = builder.b();
        client.a(request).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                if (callback != null) {
                    if (!response.c()) {
                        callback.onFail(RceErrorCode.valueOf(response.b()));
                        return;
                    }

                    try {
                        okio.e source = response.g().source();
                        // The file is written as fileName inside the attachment download
                        // directory. onSuccess always receives null.
                        d sink = k.a(k.b(new File(Utils.getAttachDownloadDir(context), fileName)));
                        source.a(sink);
                        sink.flush();
                        sink.close();
                        source.close();
                        callback.onSuccess(null);
                    } catch (Exception e) {
                        // Any failure while writing the file is reported as NETWORK_ERROR, the
                        // same as a transport failure.
                        callback.onFail(RceErrorCode.NETWORK_ERROR);
                    }
                }
            }
        });
    }

    public <T> void get(String url, Callback<T> callback) {
        get(url, null, callback);
    }

    public <T> void get(final String url, Map<String, String> params, final Callback<T> callback) {
        // url is a path appended to BASE_URL. Each params entry becomes a query parameter; null
        // params adds none.
        final HttpUrl.Builder urlBuilder = HttpUrl.e(BASE_URL + url)
                .n();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.a(param.getKey(), param.getValue());
            }
        }
        x request = new x.a_2()
                .a(urlBuilder.c())
                .b();
        okHttpClient.a(request).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    // A null callback means the result is dropped, and failures are not logged
                    // either.
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public String getCookie() {
        URI uri = URI.create(BASE_URL);
        List<HttpCookie> cookies = cookieStore.get(uri);
        // Only the first cookie stored for BASE_URL is returned, as "name=value". The result is
        // null when the store has none.
        return (cookies.size() > 0) ? cookies.get(0).getName() + "=" + cookies.get(0).getValue() : null;
    }

    public <T> void getToken(final String url, Map<String, String> params, final Callback<T> callback) {
        final HttpUrl.Builder urlBuilder = HttpUrl.e(BASE_URL + url)
                .n();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.a(param.getKey(), param.getValue());
            }
        }
        x request = new x.a_2()
                .a(urlBuilder.c())
                .b();
        okHttpClient.a(request).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    // Same as get, except transport failures are not logged.
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void myGet(final String url, Map<String, String> params, final Callback<T> callback) {
        // url is absolute, and the body is handed over as raw text with no envelope parsing.
        final HttpUrl.Builder urlBuilder = HttpUrl.e(url)
                .n();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.a(param.getKey(), param.getValue());
            }
        }
        x request = new x.a_2()
                .a(urlBuilder.c())
                .b();
        okHttpClient.a(request).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) throws IOException {
                // Here the callback is not null-checked and the response is not examined, unlike
                // handleResponse. The String is cast unchecked to T.
                callback.onSuccess((T) response.g().string());
            }
        });
    }

    public <T> void post(final String url, Callback<T> callback) {
        post(url, (String) null, callback);
    }

    public <T> void post(final String url, String json, final Callback<T> callback) {
        x.a_2 builder = new x.a_2();
        try {
            // A URL that cannot be parsed throws IllegalArgumentException here. It is reported on
            // the caller's thread as ARGUMENT_ERROR, and no request is sent.
            builder.a(BASE_URL + url);
            if (json == null) {
                // A null json is sent as an empty JSON body.
                json = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            printException(BASE_URL + url, e);
            return;
        }

        builder.a(y.create(JSON, json));
        okHttpClient.a(builder.b()).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                Log.e("HttpClientHelper", "post failure");
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void post(final String url, String json, final ResultCallback<T> callback) {
        x.a_2 builder = new x.a_2();
        try {
            builder.a(BASE_URL + url);
            if (json == null) {
                json = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                // No result is available before the request, so null is passed as the second
                // argument.
                callback.onFail(RceErrorCode.ARGUMENT_ERROR, null);
            }
            printException(BASE_URL + url, e);
            return;
        }

        builder.a(y.create(JSON, json));
        okHttpClient.a(builder.b()).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                Log.e("HttpClientHelper", "post failure");
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void delete(final String url, final Callback<T> callback) {
        delete(url, null, callback);
    }

    public <T> void delete(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        // Unlike post, an unparsable URL here throws to the caller instead of reaching the
        // callback.
        x.a_2 builder = new x.a_2()
                .a(BASE_URL + url);

        if (params != null) {
            // A non-null params map is sent as a JSON body.
            builder.b(y.create(JSON, gson.toJson(params)));
        } else {
            builder.a();
        }
        okHttpClient.a(builder.b()).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void post(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        // A null map becomes an empty body via the String overload.
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    public <T> void post(final String url, Map<String, ? extends Object> params, ResultCallback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    public <T> void put(final String url, String content, final Callback<T> callback) {
        y body = y.create(JSON, content);
        x request = new x.a_2()
                .a(BASE_URL + url)
                .c(body)
                .b();
        okHttpClient.a(request).a(new f() {
            @Override
            public void onFailure(e call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(e call, z response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void put(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        // Gson turns a null map into the text null, so a null map sends the body "null", unlike
        // post.
        put(url, gson.toJson(params), callback);
    }

    /**
     * 文件上传
     */
    public void uploadFile(String tag, String url, Map<String, Object> params, String mediaTypeStr, final f callback, ProgressCallback progressCallback) {
        try {
            u.a_2 multipartBody = new u.a_2();
            multipartBody.a(u.e);

            // params must be non-null. Values that are not File must be Strings, or the cast
            // throws.
            for (String key : params.keySet()) {
                if (params.get(key) instanceof File) {
                    File file = (File) params.get(key);
                    c sink = new c();
                    sink.a(k.a(file));
                    multipartBody.a(key,
                            file.getName(),
                            y.create(t.a(mediaTypeStr), sink.p()));
                } else {
                    multipartBody.a(key, (String) params.get(key));
                }
            }
            y requestBody;
            if (progressCallback != null) {
                // The progress wrapper is placed around the finished multipart body, so the counts
                // cover the whole request.
                requestBody = new ProgressRequestBody(multipartBody.a(), progressCallback);
            } else {
                requestBody = multipartBody.a();
            }
            // The tag is attached to the request so that cancelRequest(tag) can cancel this
            // upload.
            x request = new x.a_2().a(url).a((Object) tag).a(requestBody).b();
            v okHttpClient = this.okHttpClient.x()
                    .c(60, TimeUnit.SECONDS).a();
            okHttpClient.a(request).a(new f() {
                @Override
                public void onFailure(e call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(e call, z response) throws IOException {
                    callback.onResponse(call, response);
                }
            });
        } catch (Exception e) {
            // Any exception while building the request is only printed. The callback then receives
            // neither onFailure nor onResponse.
            e.printStackTrace();
        }
    }

    /**
     * 表示 GsonResultInfo&lt;type&gt; 的参数化类型
     */
    private static class ResultType implements ParameterizedType {
        private final Type type;

        public ResultType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getOwnerType() {
            // GsonResultInfo is used as a top-level type, so there is no owner.
            return null;
        }

        @Override
        public Type getRawType() {
            return GsonResultInfo.class;
        }
    }
}
