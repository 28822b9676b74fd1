/*
 * Wraps one OkHttp client, with a persistent cookie store, 60-second timeouts and a response
 * interceptor, and offers asynchronous GET, POST, PUT, DELETE, download and upload calls. Requests
 * on relative paths get BASE_URL prepended, are enqueued, and their replies go to handleResponse.
 * handleResponse reads the generic type argument of the caller's callback and parses the JSON body
 * into the server envelope before calling onSuccess or onFail. Replies arrive on OkHttp's
 * dispatcher threads, not the caller's. The constructor runs init before anything else, because
 * init builds the client and Gson that every request method uses. The cookie store is shared by
 * the client's cookie jar, getCookie and clearAllCookie.
 */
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

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

public class HttpClientHelper {
    private static final String TAG = "HttpClientHelper";
    /**
     * Content type for every JSON body sent by post, put and delete.
     */
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    public static final int DEFAULT_LIMIT = Integer.MAX_VALUE;
    public static final int DEFAULT_OFFSET = 0;

    private String BASE_URL;
    private Gson gson;
    private OkHttpClient okHttpClient;
    private CookieStore cookieStore;
    /**
     * Told about every inspected JSON reply from BASE_URL, including replies that carry the
     * success code.
     */
    private RceInterceptor interceptor;
    /**
     * Kept for downloadFile, which uses it to find the attachment download directory.
     */
    private Context context;

    /**
     * A non-2xx HTTP status goes to onFail with the status code. Otherwise success depends only on
     * the envelope code in the body, so a 200 reply that carries an error code still ends in
     * onFail with that code and its message.
     */
    private <T> void handleResponse(String url, Call call, Response response, Callback<T> callback) {
        if (callback != null) {
            if (!response.isSuccessful()) {
                callback.onFail(RceErrorCode.valueOf(response.code()));
            } else {
                // The target type comes from the callback's runtime class. Its first implemented
                // interface must be a parameterized Callback<X> with a concrete X. A raw
                // implementation, or a class whose first interface is something else, breaks this:
                // a raw interface makes the ParameterizedType cast throw ClassCastException, and
                // that exception is not caught here.
                Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];

                try {
                    // Asking for GsonBaseInfo means the caller wants only the code and message, so
                    // the envelope itself is handed to onSuccess.
                    if (type instanceof Class && type.equals(GsonBaseInfo.class)) {
                        // string() reads the whole body and closes it, so no separate close is
                        // needed on this branch.
                        GsonBaseInfo info = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info);
                        } else {
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                        }
                    } else {
                        GsonResultInfo info;
                        try {
                            // Any other type T is parsed as GsonResultInfo<T> through ResultType.
                            // For example, Callback<List<String>> parses the body as
                            // GsonResultInfo<List<String>> and hands the inner result to
                            // onSuccess.
                            info = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(type));
                        } finally {
                            // The body is closed whether parsing succeeds or throws.
                            response.body().close();
                        }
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

    /**
     * Works like the Callback variant, except that onFail takes a second argument. It carries the
     * server's result only when the envelope code is an error on the GsonResultInfo branch, and it
     * is null in every other failure.
     */
    private <T> void handleResponse(String url, Call call, Response response, ResultCallback<T> callback) {
        if (callback != null) {
            if (!response.isSuccessful()) {
                callback.onFail(RceErrorCode.valueOf(response.code()), null);
            } else {
                // The same rule applies: the callback class must directly implement ResultCallback
                // with a concrete type argument.
                Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];

                try {
                    if (type instanceof Class && type.equals(GsonBaseInfo.class)) {
                        GsonBaseInfo info = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info);
                        } else {
                            callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()), null);
                        }
                    } else {
                        GsonResultInfo info;
                        try {
                            info = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(type));
                        } finally {
                            response.body().close();
                        }
                        if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                            callback.onSuccess((T) info.getResult());
                        } else {
                            // The result parsed from the failed envelope is passed on, so a caller
                            // can read data the server returned alongside its error code.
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

    /**
     * Implementations must fix T to a concrete type, because handleResponse finds the parse target
     * by reflection on the implementing class.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onFail(RceErrorCode errorCode);
    }

    /**
     * Unlike Callback, onFail can also receive the parsed result when the server answers with an
     * error code.
     */
    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onFail(RceErrorCode errorCode, T t);
    }

    /**
     * Cookies go to a PersistentCookieStore that is built from the application context. A
     * CookieManager that accepts all cookies feeds them to OkHttp, so cookies the server sets are
     * sent again on later requests and can be read by getCookie.
     */
    private void init(Context context) {
        cookieStore = new PersistentCookieStore(context.getApplicationContext());
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // The request runs first; the interceptor only inspects the finished
                        // response.
                        Response originalResponse = chain.proceed(chain.request());
                        MediaType mediaType = originalResponse.body().contentType();//Content-Type是json还是form表单，或是其他
                        String subtype = null;
                        if (mediaType == null) {
                            RceLog.e(TAG, "contentType is null : " + originalResponse.request().url());
                        } else {
                            subtype = mediaType.subtype();//获取Content-Type子类型
                        }
                        //只有返回的Content-Type等于json，才对body类型进行判断
                        if (originalResponse.isSuccessful()
                                && chain.request().url().toString().startsWith(BASE_URL)
                                && subtype != null
                                && subtype.equalsIgnoreCase("json")) {
                            // Only successful replies whose URL starts with BASE_URL and whose
                            // Content-Type subtype is "json" get here. For example,
                            // "application/json;charset=utf-8" has subtype "json" and is
                            // inspected, while "text/plain" or a file from another host is
                            // skipped.
                            okio.BufferedSource source = originalResponse.body().source();
                            // Loading the whole body into the source's buffer and reading from a
                            // clone leaves that buffer untouched. handleResponse can therefore
                            // still read the full body later. The text is decoded as UTF-8
                            // whatever charset the header declares.
                            source.request(Long.MAX_VALUE); // Buffer the entire body.
                            Buffer buffer = source.buffer();
                            Charset charset = Charset.forName("UTF-8");
                            String string = buffer.clone().readString(charset);
                            try {
                                GsonBaseInfo info = gson.fromJson(string, GsonBaseInfo.class);
                                // Every inspected reply, success or not, reaches RceInterceptor
                                // with its envelope code. Any exception, such as unparsable JSON
                                // or a null interceptor, is logged and swallowed, so the response
                                // is still returned.
                                interceptor.intercept(HttpClientHelper.this, RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                            } catch (Exception e) {
                                printException("init", e);
                            }
                        }

                        return originalResponse;
                    }
                })
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        // The scheme check ignores case. Only HTTPS base URLs get the socket factory from
        // SSLUtils.
        if (BASE_URL.toLowerCase().startsWith("https")) {
            RceLog.i(TAG, "Enable https for rce server.");
            builder.sslSocketFactory(SSLUtils.getSSLContext().getSocketFactory());
        }
        okHttpClient = builder.build();
        // Null values in serialized maps are written as JSON null instead of being left out of
        // request bodies.
        gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Writes the full stack trace into a string and logs it through RceLog, prefixed with the URL
     * or label.
     */
    private void printException(String url, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        RceLog.e(TAG, url + " exception : " + sw.toString());
        pw.close();
    }

    /**
     * Cancels both queued and running calls. Clients made with newBuilder share this dispatcher,
     * so downloads and uploads are cancelled too. Cancelled calls end in onFailure, which reports
     * NETWORK_ERROR.
     */
    public void cancelAllRequest() {
        okHttpClient.dispatcher().cancelAll();
    }

    /**
     * Matches tags with equals and scans both the queued and the running lists. Only downloadFile,
     * which tags with its url, and uploadFile, which takes a tag, set tags explicitly. A null or
     * empty tag cancels nothing.
     */
    public void cancelRequest(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            for (Call call : okHttpClient.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : okHttpClient.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * The client's cookie jar reads this same store, so later requests go out without the removed
     * cookies.
     */
    public void clearAllCookie() {
        cookieStore.removeAll();
    }

    /**
     * The fields must be set before init, because init reads BASE_URL; a null baseUrl fails at its
     * toLowerCase call.
     */
    public HttpClientHelper(Context context, String baseUrl, RceInterceptor interceptor) {
        BASE_URL = baseUrl;
        this.interceptor = interceptor;
        this.context = context;
        init(context);
    }

    /**
     * Takes an absolute url with BASE_URL not prepended. It streams the body into fileName inside
     * the attachment download directory. When progressCallback is given, a derived client wraps
     * the body in ProgressResponseBody. On success, onSuccess gets null because the data is in the
     * file.
     */
    public void downloadFile(String url, final String fileName, Map<String, String> params, final Callback callback, final ProgressCallback progressCallback) {
        OkHttpClient client = okHttpClient;
        if (progressCallback != null) {
            // As a network interceptor it wraps the body that actually comes from the network.
            // Progress then reflects bytes as they are read.
            client = okHttpClient.newBuilder().addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressCallback))
                            .build();
                }
            }).build();
        }

        // HttpUrl.parse returns null for an unparsable url, so a bad url throws
        // NullPointerException here, synchronously on the caller's thread.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                .newBuilder();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        // Tagging with the raw url lets cancelRequest(url) stop this download.
        Request.Builder builder = new Request.Builder()
                .url(urlBuilder.build())
                .tag(url);
        Request request = builder.build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    if (!response.isSuccessful()) {
                        callback.onFail(RceErrorCode.valueOf(response.code()));
                        return;
                    }

                    BufferedSink sink = null;
                    try {
                        okio.BufferedSource source = response.body().source();
                        // Okio.sink on a File truncates any existing file with that name before
                        // writing.
                        sink = Okio.buffer(Okio.sink(new File(Utils.getAttachDownloadDir(context), fileName)));
                        source.readAll(sink);
                        sink.flush();
                        sink.close();
                        source.close();
                        callback.onSuccess(null);
                    } catch (Exception e) {
                        // On any failure the sink is closed quietly, the body is closed and
                        // NETWORK_ERROR is reported. Bytes already written stay in the file.
                        if (sink != null) {
                            try {
                                sink.close();
                            } catch (IOException ignored) {
                            }
                        }
                        response.body().close();
                        callback.onFail(RceErrorCode.NETWORK_ERROR);
                    }
                }
            }
        });
    }

    public <T> void get(String url, Callback<T> callback) {
        get(url, null, callback);
    }

    /**
     * Query parameters are encoded by HttpUrl. For example, url "user" with params {id=1} requests
     * BASE_URL + "user?id=1".
     */
    public <T> void get(final String url, Map<String, String> params, final Callback<T> callback) {
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + url)
                .newBuilder();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure is logged only when a callback is present.
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * Returns only the first cookie stored for the BASE_URL URI, as "name=value". If the store
     * holds [sid=abc, lang=en], this gives "sid=abc". It returns null when no cookie is stored.
     */
    public String getCookie() {
        URI uri = URI.create(BASE_URL);
        List<HttpCookie> cookies = cookieStore.get(uri);
        return (cookies.size() > 0) ? cookies.get(0).getName() + "=" + cookies.get(0).getValue() : null;
    }

    /**
     * Works like get with parameters, except that transport failures are not logged.
     */
    public <T> void getToken(final String url, Map<String, String> params, final Callback<T> callback) {
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + url)
                .newBuilder();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * The url is used as given, without BASE_URL. The interceptor therefore inspects the reply
     * only if the url happens to start with BASE_URL.
     */
    public <T> void myGet(final String url, Map<String, String> params, final Callback<T> callback) {
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                .newBuilder();
        //添加参数
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike handleResponse, the body is not parsed. The String is cast unchecked to T.
                if (callback != null) {
                    if (!response.isSuccessful()) {
                        // The body is closed here, because this path never reads it.
                        response.body().close();
                        callback.onFail(RceErrorCode.valueOf(response.code()));
                    } else {
                        callback.onSuccess((T) response.body().string());
                    }
                }
            }
        });
    }

    /**
     * Sends a POST with an empty JSON-typed body.
     */
    public <T> void post(final String url, Callback<T> callback) {
        post(url, (String) null, callback);
    }

    /**
     * builder.url throws IllegalArgumentException for a malformed URL. It is caught before
     * enqueueing, so onFail(ARGUMENT_ERROR) runs synchronously on the caller's thread. A null json
     * becomes "", and an empty JSON body is still posted.
     */
    public <T> void post(final String url, String json, final Callback<T> callback) {
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(BASE_URL + url);
            if (json == null) {
                json = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            printException(BASE_URL + url, e);
            return;
        }

        builder.post(RequestBody.create(JSON, json));
        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This line is logged even when no callback is given.
                Log.e("HttpClientHelper", "post failure");
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * Same flow as the Callback variant; the second onFail argument is null for argument and
     * transport failures.
     */
    public <T> void post(final String url, String json, final ResultCallback<T> callback) {
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(BASE_URL + url);
            if (json == null) {
                json = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR, null);
            }
            printException(BASE_URL + url, e);
            return;
        }

        builder.post(RequestBody.create(JSON, json));
        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpClientHelper", "post failure");
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * Sends a DELETE without a body.
     */
    public <T> void delete(final String url, final Callback<T> callback) {
        delete(url, null, callback);
    }

    /**
     * A non-null params map is sent as a JSON body; otherwise the DELETE has no body. Unlike post,
     * a malformed URL is not caught, so builder.url's IllegalArgumentException reaches the caller.
     */
    public <T> void delete(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        Request.Builder builder = new Request.Builder()
                .url(BASE_URL + url);

        if (params != null) {
            builder.delete(RequestBody.create(JSON, gson.toJson(params)));
        } else {
            builder.delete();
        }
        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * A null map becomes an empty body through the String overload; any other map is serialized
     * with nulls kept.
     */
    public <T> void post(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    public <T> void post(final String url, Map<String, ? extends Object> params, ResultCallback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    /**
     * The content is sent as the JSON body, and the URL is BASE_URL plus url.
     */
    public <T> void put(final String url, String content, final Callback<T> callback) {
        RequestBody body = RequestBody.create(JSON, content);
        Request request = new Request.Builder()
                .url(BASE_URL + url)
                .put(body)
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(url, call, response, callback);
            }
        });
    }

    public <T> void put(final String url, Map<String, ? extends Object> params, Callback<T> callback) {
        // Gson turns a null map into the text "null", so put with a null map sends the body
        // "null".
        put(url, gson.toJson(params), callback);
    }

    /**
     * 文件上传
     */
    public void uploadFile(String tag, String url, Map<String, Object> params, String mediaTypeStr, final okhttp3.Callback callback, ProgressCallback progressCallback) {
        // Builds a multipart form from params. File values are read fully into memory and sent
        // with mediaTypeStr. Every other value is cast to String, so a value of another type
        // throws ClassCastException, which is handled by the catch below. The url is absolute, and
        // the raw OkHttp callback must be non-null.
        try {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder();
            multipartBody.setType(MultipartBody.FORM);

            // Parts are added in the map's keySet order.
            for (String key : params.keySet()) {
                if (params.get(key) instanceof File) {
                    File file = (File) params.get(key);
                    // The whole file is copied into an in-memory Buffer and then added as a
                    // ByteString. Memory use therefore grows with the file size.
                    Buffer sink = new Buffer();
                    okio.Source fileSource = Okio.source(file);
                    try {
                        sink.writeAll(fileSource);
                    } finally {
                        fileSource.close();
                    }
                    multipartBody.addFormDataPart(key,
                            file.getName(),
                            RequestBody.create(MediaType.parse(mediaTypeStr), sink.readByteString()));
                } else {
                    multipartBody.addFormDataPart(key, (String) params.get(key));
                }
            }
            RequestBody requestBody;
            // The multipart body is wrapped in ProgressRequestBody only when progress reporting is
            // requested.
            if (progressCallback != null) {
                requestBody = new ProgressRequestBody(multipartBody.build(), progressCallback);
            } else {
                requestBody = multipartBody.build();
            }
            // The tag lets cancelRequest(tag) stop this upload.
            Request request = new Request.Builder().url(url).tag(tag).post(requestBody).build();
            // The derived client shares the base client's dispatcher and settings, with its write
            // timeout set to 60 seconds.
            OkHttpClient okHttpClient = this.okHttpClient.newBuilder()
                    .writeTimeout(60, TimeUnit.SECONDS).build();
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Results pass straight to the caller's callback, without envelope parsing or
                    // interceptor-driven error mapping beyond what the shared client does.
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResponse(call, response);
                }
            });
        } catch (Exception e) {
            // Any exception while building the request is printed and handed to onFailure, with
            // no call.
            e.printStackTrace();
            // Non-I/O exceptions are wrapped in IOException, so the original exception stays
            // available as the cause.
            callback.onFailure(null, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    /**
     * 表示 GsonResultInfo&lt;type&gt; 的参数化类型
     */
    private static class ResultType implements ParameterizedType {
        /**
         * The single type argument that fills the T in GsonResultInfo<T>.
         */
        private final Type type;

        public ResultType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            // Returns a new one-element array on each call, so a caller that changes it does not
            // affect this object.
            return new Type[]{type};
        }

        @Override
        public Type getOwnerType() {
            // No owner type, so Gson treats GsonResultInfo as a top-level class.
            return null;
        }

        @Override
        public Type getRawType() {
            // Fixes the raw type, so Gson builds GsonResultInfo with its generic field resolved to
            // the given type.
            return GsonResultInfo.class;
        }
    }
}
