// Stand-in server (stubs/server): the IT feedback back end (/feedback/api: the product list, one's feedback, a new
// feedback with its attachments as multipart form data); seed from seed.json's "it_apps" and "it_feedback".
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the app list, one user's feedback and new submissions, all from one Feedback list that
 * the call's state builds from the "it_feedback" seed on first use. A lookup by empNo matches each
 * item's "name" and reverses insertion order; when nothing matches it answers code "-1" with null
 * data. A submit scans the raw body bytes for the multipart boundary, stores the four text fields,
 * counts the parts whose names start with "attachment", numbers the item as list size plus one and
 * leaves the handling fields as JSON null.
 */
public class ITFeedbackApi implements StubServer.BackEnd {

    /** The app reads a field that is not yet set as JSON null, so nulls are written out. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** The feedback held: the seed's, then each one submitted. */
    static final class Feedback {
        final List<JsonObject> items = new ArrayList<>();
    }

    @Override
    public void install(StubServer server) {
        server.route("GET", "/feedback/api/getAppList", call -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", "0");
            answer.put("data", call.state().seedArray("it_apps"));
            return json(answer);
        });
        // one's feedback, newest first; code -1 where there is none
        server.route("GET", "/feedback/api/getListByEmpNo", call -> {
            String empNo = call.query("empNo") == null ? "" : call.query("empNo");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject item : feedback(call).items) {
                if (empNo.equals(item.get("name").getAsString())) mine.add(0, item);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", mine.isEmpty() ? "-1" : "0");
            answer.put("data", mine.isEmpty() ? null : mine);
            return json(answer);
        });
        // a new feedback: fields name, tel, app, suggestions; files attachment1 … attachment6; it waits to be taken on
        server.route("POST", "/feedback/api/submit", call -> {
            Map<String, byte[]> parts = multipart(call);
            JsonObject item = new JsonObject();
            item.addProperty("id", feedback(call).items.size() + 1);
            for (String field : new String[] {"name", "tel", "app", "suggestions"}) {
                byte[] value = parts.get(field);
                item.addProperty(field, value == null ? "" : new String(value, StandardCharsets.UTF_8));
            }
            int attachments = 0;
            for (String name : parts.keySet()) if (name.startsWith("attachment")) attachments++;
            item.addProperty("attachments", attachments);
            item.addProperty("createTime", System.currentTimeMillis());
            for (String none : new String[] {"feedTime", "comments", "donePerson", "plan", "state"}) item.add(none, null);
            feedback(call).items.add(item);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", "0");
            answer.put("msg", "操作成功");
            return json(answer);
        });
    }

    private static Reply json(Object value) {
        return Reply.bytes("application/json;charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Feedback feedback(Call call) {
        return call.state().part(Feedback.class, () -> {
            Feedback feedback = new Feedback();
            for (JsonElement e : call.state().seedArray("it_feedback")) feedback.items.add(e.getAsJsonObject());
            return feedback;
        });
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(Call call) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Fail(-1, "not multipart");
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = call.raw;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
