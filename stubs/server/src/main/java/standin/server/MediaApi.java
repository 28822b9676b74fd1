// Stand-in server (stubs/server): media upload and download (ThemeTask): GET /user/get_image_token gives an upload
// token and the upload host (this server's https listener), the multipart POST (with that token or an IM token) stores
// the file, and the answer's rc_url (type 1 = a full URL) points at GET /media/{id}/{name}, which serves the bytes back.
package standin.server;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MediaApi implements StubServer.BackEnd {
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();

    @Override
    public void install(StubServer server) {
        server.route("GET", "/user/get_image_token", call -> {
            call.user();
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("token", token);
            result.put("server", "127.0.0.1:" + server.httpsPort() + "/media/upload");
            result.put("domain", "127.0.0.1:" + server.httpsPort() + "/media");
            return Reply.ok(result);
        });
        server.route("POST", "/media/upload", call -> {
            Map<String, Object> parts = multipart(call);
            Object token = parts.get("token");
            // an upload token from /user/get_image_token, or the IM token with which the IM SDK uploads a message's file
            if (!(token instanceof String) || !tokens.contains(token) && call.state().tokenUser((String) token) == null) {
                return Reply.status(401, "invalid upload token");
            }
            Object file = parts.get("file");
            if (!(file instanceof byte[])) return Reply.status(400, "no file");
            String key = parts.get("key") instanceof String ? (String) parts.get("key") : "file";
            String id = UUID.randomUUID().toString().replace("-", "");
            files.put(id + "/" + key, (byte[]) file);
            String url = server.baseUrl() + "/media/" + id + "/" + java.net.URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
            return Reply.json(Map.of("rc_url", Map.of("type", 1, "path", url)));
        });
        server.route("GET", "/media/*/*", call -> {
            byte[] bytes = files.get(call.arg(0) + "/" + call.arg(1));
            if (bytes == null) return Reply.status(404, "no such file");
            String type = URLConnection.guessContentTypeFromName(call.arg(1));
            return Reply.bytes(type == null ? "application/octet-stream" : type, bytes);
        });
    }

    /** The parts of a multipart/form-data body: text fields as Strings, file parts as bytes. */
    static Map<String, Object> multipart(Call call) {
        Map<String, Object> parts = new HashMap<>();
        String contentType = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundaryText = contentType.substring(b + 9).replace("\"", "");
        if (boundaryText.contains(";")) boundaryText = boundaryText.substring(0, boundaryText.indexOf(';'));
        byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.raw;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;                       // after the boundary's CRLF
            int next = indexOf(body, boundary, start);
            if (next < 0 || start >= body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4, dataEnd = next - 2;          // minus the CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            String name = attribute(headers, "name");
            if (name != null) parts.put(name, attribute(headers, "filename") != null ? data : new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
