// Stand-in server (stubs/server): the document server the document SDK downloads documents from and uploads saved
// ones to: POST /documents takes a multipart form (its file part is stored under its file name), GET /documents/NAME
// answers the stored file.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentStore implements StubServer.BackEnd {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public void install(StubServer server) {
        server.route("POST", "/documents", call -> {
            String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) return Reply.status(400, "multipart/form-data expected");
            Map<String, Object> stored = new LinkedHashMap<>();
            for (Part part : Part.split(call.raw, type.substring(at + "boundary=".length()))) {
                if (part.fileName != null) {
                    files.put(part.fileName, part.data);
                    stored.put("file", part.fileName);
                    stored.put("size", part.data.length);
                } else {
                    stored.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            return stored.containsKey("file") ? Reply.json(stored) : Reply.status(400, "no file part");
        });
        server.route("GET", "/documents/*", call -> {
            byte[] file = files.get(call.arg(0));
            return file == null ? Reply.status(404, "no such document") : Reply.bytes("application/octet-stream", file);
        });
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String fileName;
        byte[] data;

        static java.util.List<Part> split(byte[] body, String boundary) {
            java.util.List<Part> parts = new java.util.ArrayList<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersFrom = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersFrom);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersFrom);
                if (next < 0 || headersEnd < 0 || headersEnd > next) break;
                String headers = new String(body, headersFrom, headersEnd - headersFrom, StandardCharsets.UTF_8);
                Part part = new Part();
                part.name = attribute(headers, "name");
                part.fileName = attribute(headers, "filename");
                int dataFrom = headersEnd + 4;
                part.data = java.util.Arrays.copyOfRange(body, dataFrom, next - 2);
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static String attribute(String headers, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
