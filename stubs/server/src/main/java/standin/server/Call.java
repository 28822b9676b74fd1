// Stand-in server (stubs/server): one request: path segments matched by '*', query, JSON body, session cookie.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Call {
    public static final String SESSION_COOKIE = "rce_session";

    public final StubServer server;
    public final HttpExchange exchange;
    public final byte[] raw;
    private final List<String> args;
    private final Map<String, String> query = new HashMap<>();
    private JsonObject body;

    Call(StubServer server, HttpExchange exchange, List<String> args, byte[] raw) {
        this.server = server;
        this.exchange = exchange;
        this.args = args;
        this.raw = raw;
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    public State state() {
        return server.state();
    }

    public String arg(int i) {
        return args.get(i);
    }

    public String query(String name) {
        return query.get(name);
    }

    public long queryLong(String name, long def) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) return def;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The JSON body; an empty body or "null" (PUT without a map) reads as {}. */
    public JsonObject body() {
        if (body == null) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
            body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        return body;
    }

    public String str(String name) {
        JsonElement e = body().get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public int integer(String name, int def) {
        JsonElement e = body().get(name);
        if (e == null || e.isJsonNull()) return def;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public long lng(String name, long def) {
        JsonElement e = body().get(name);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public boolean bool(String name) {
        return integer(name, 0) != 0;
    }

    /** A list of strings from a JSON array (or a single value). */
    public List<String> list(String name) {
        List<String> out = new ArrayList<>();
        JsonElement e = body().get(name);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) if (!item.isJsonNull()) out.add(item.getAsString());
        } else {
            out.add(e.getAsString());
        }
        return out;
    }

    public String required(String name) {
        String v = str(name);
        if (v == null || v.isEmpty()) throw new Fail(10006, "invalid parameter: " + name);
        return v;
    }

    public String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The logged-in user of this request's session cookie; 10108 (no login) without one. */
    public State.Staff user() {
        State.Staff user = state().sessionUser(cookie(SESSION_COOKIE));
        if (user == null) throw new Fail(10108, "no login");
        return user;
    }
}
