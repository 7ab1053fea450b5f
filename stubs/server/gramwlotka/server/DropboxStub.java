// Stand-in for Dropbox (its API v2 on api./content.dropboxapi.com), for tests and local runs: files kept in memory.
package gramwlotka.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for Dropbox (API v2 on api.dropboxapi.com and content.dropboxapi.com), for this
 * machine only: files kept in memory by path, serving the two calls the app's Dropbox client makes
 * (RestoreAsyncTask): users/get_current_account and files/download. Any
 * "Authorization: Bearer ..." is accepted (tokens are plain stand-ins); a request without one
 * gets 401.
 */
public final class DropboxStub {
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    /** Keeps a file under its path, e.g. "/backup.zip". */
    public synchronized void put(String path, byte[] bytes) {
        files.put(path.toLowerCase(), bytes);
    }

    public synchronized void clear() {
        files.clear();
    }

    void handle(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String path = ex.getRequestURI().getPath();
        ex.getRequestBody().readAllBytes();
        if (!auth.startsWith("Bearer ") || auth.length() <= 7) {
            send(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/2/users/get_current_account")) {
            Map<String, Object> name = new LinkedHashMap<>();
            for (String k : new String[]{"given_name", "surname", "familiar_name", "display_name", "abbreviated_name"}) name.put(k, "Tester");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("account_id", "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc");
            m.put("name", name);
            m.put("email", "tester@example.com");
            m.put("email_verified", true);
            m.put("disabled", false);
            m.put("locale", "pl");
            m.put("referral_link", "https://www.dropbox.com/referrals/stand-in");
            m.put("is_paired", false);
            m.put("account_type", Map.of(".tag", "basic"));
            Map<String, Object> root = new LinkedHashMap<>();
            root.put(".tag", "user");
            root.put("root_namespace_id", "3235641");
            root.put("home_namespace_id", "3235641");
            m.put("root_info", root);
            send(ex, 200, "application/json", Json.write(m).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/2/files/download")) {
            // Without a Dropbox-API-Arg header this parses the text null and throws, and
            // StubServer then answers 500, where Dropbox answers 400.
            String file = String.valueOf(Json.parseObject(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))).get("path"));
            byte[] bytes;
            synchronized (this) {
                bytes = files.get(file.toLowerCase());
            }
            if (bytes == null) {
                send(ex, 409, "application/json", ("{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Both modified times are the moment of the request, and rev below is one fixed value
            // for every file, whereas Dropbox reports each stored file's own times and revision.
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put(".tag", "file");
            meta.put("name", file.substring(file.lastIndexOf('/') + 1));
            meta.put("id", "id:stand-in" + Math.abs(file.hashCode()));
            meta.put("client_modified", now);
            meta.put("server_modified", now);
            meta.put("rev", "0123456789abcdef");
            meta.put("size", bytes.length);
            meta.put("path_lower", file.toLowerCase());
            meta.put("path_display", file);
            ex.getResponseHeaders().set("Dropbox-API-Result", Json.write(meta));
            send(ex, 200, "application/octet-stream", bytes);
        } else {
            send(ex, 404, "text/plain", ("Not served by the stand-in: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
