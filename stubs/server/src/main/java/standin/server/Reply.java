// Stand-in server (stubs/server): one HTTP answer; ok/fail build the app server's envelope {code, msg, result}.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
    public static final int SUCCESS = 10000;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    int status = 200;
    String contentType = "application/json;charset=utf-8";
    byte[] body = new byte[0];
    final Map<String, String> headers = new LinkedHashMap<>();

    public static Reply ok() {
        return ok(null);
    }

    public static Reply ok(Object result) {
        return fail(SUCCESS, "success", result);
    }

    public static Reply fail(int code, String msg) {
        return fail(code, msg, null);
    }

    public static Reply fail(int code, String msg, Object result) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("msg", msg);
        if (result != null) envelope.put("result", result);
        return json(envelope);
    }

    /** Raw JSON, no envelope. */
    public static Reply json(Object value) {
        return bytes("application/json;charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        Reply reply = new Reply();
        reply.contentType = contentType;
        reply.body = body;
        return reply;
    }

    public static Reply status(int status, String text) {
        Reply reply = bytes("text/plain;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        reply.status = status;
        return reply;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** An answer computed outside the server's state lock (the relay's long poll). */
    public abstract static class Deferred extends Reply {
        public abstract Reply await() throws Exception;
    }
}
