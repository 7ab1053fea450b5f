// Stand-in for Google Drive (its v3 API on www.googleapis.com), for tests and local runs: files kept in memory.
package gramwlotka.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A stand-in for Google Drive (v3 API on www.googleapis.com), for this machine only: a store of
 * files and folders in memory, serving the requests the app's Drive client makes
 * (GoogleDriveUtils): files.list with a query of ANDed terms (mimeType = / != '...',
 * trashed=false, name='...', '...' in parents), files.create of metadata (a folder) and
 * files.get with alt=media. Any "Authorization: Bearer ..." is accepted (tokens are plain
 * stand-ins); a request without one gets 401.
 */
public final class DriveStub {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** A file or folder held: id, name, mimeType, parents (List), createdTime, bytes (files). */
    private final List<Map<String, Object>> files = new ArrayList<>();
    private int nextId = 1;

    /** Adds a file (or, with bytes null, a folder) under the parent id ("root" for My Drive); returns its id. */
    public synchronized String put(String parentId, String name, byte[] bytes) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", "drv" + (nextId++));
        f.put("name", name);
        f.put("mimeType", bytes == null ? FOLDER : "application/zip");
        f.put("parents", new ArrayList<>(List.of(parentId)));
        f.put("createdTime", Instant.now().toString());
        if (bytes != null) f.put("bytes", bytes);
        files.add(f);
        return (String) f.get("id");
    }

    /** The id of the first folder with this name under the parent, or null. */
    public synchronized String folder(String parentId, String name) {
        for (Map<String, Object> f : files)
            if (FOLDER.equals(f.get("mimeType")) && name.equals(f.get("name")) && ((List<?>) f.get("parents")).contains(parentId))
                return (String) f.get("id");
        return null;
    }

    public synchronized void clear() {
        files.clear();
    }

    void handle(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // The Drive client gzips the bodies it sends.
        byte[] body = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
        if (!auth.startsWith("Bearer ")) {
            send(ex, 401, error(401, "Login Required"));
            return;
        }
        if (path.equals("/drive/v3/files") && ex.getRequestMethod().equals("GET")) {
            List<Map<String, Object>> out = new ArrayList<>();
            synchronized (this) {
                for (Map<String, Object> f : files) if (matches(f, query.getOrDefault("q", ""))) out.add(meta(f));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", "drive#fileList");
            m.put("files", out);
            send(ex, 200, m);
        } else if (path.equals("/drive/v3/files") && ex.getRequestMethod().equals("POST")) {
            Map<String, Object> req = Json.parseObject(new String(body, StandardCharsets.UTF_8));
            Object parents = req.get("parents");
            String parent = parents instanceof List && !((List<?>) parents).isEmpty() ? String.valueOf(((List<?>) parents).get(0)) : "root";
            String id = put(parent, String.valueOf(req.get("name")), FOLDER.equals(req.get("mimeType")) ? null : new byte[0]);
            synchronized (this) {
                send(ex, 200, meta(byId(id)));
            }
        } else if (path.startsWith("/drive/v3/files/") && "media".equals(query.get("alt"))) {
            Map<String, Object> f;
            synchronized (this) {
                f = byId(path.substring("/drive/v3/files/".length()));
            }
            if (f == null || !f.containsKey("bytes")) {
                send(ex, 404, error(404, "File not found"));
                return;
            }
            byte[] out = (byte[]) f.get("bytes");
            ex.getResponseHeaders().set("Content-Type", String.valueOf(f.get("mimeType")));
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } else {
            send(ex, 404, error(404, "Not served by the stand-in: " + path));
        }
    }

    private Map<String, Object> byId(String id) {
        for (Map<String, Object> f : files) if (f.get("id").equals(id)) return f;
        return null;
    }

    private static Map<String, Object> meta(Map<String, Object> f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        for (String k : new String[]{"id", "name", "mimeType", "parents", "createdTime"}) m.put(k, f.get(k));
        if (f.containsKey("bytes")) m.put("webContentLink", "https://drive.google.com/uc?id=" + f.get("id") + "&export=download");
        return m;
    }

    private static final Pattern TERM = Pattern.compile("\\s*(?:(mimeType|name)\\s*(!=|=)\\s*'([^']*)'|trashed\\s*=\\s*false|'([^']*)'\\s+in\\s+parents)\\s*", Pattern.CASE_INSENSITIVE);

    /** Whether the file meets every ANDed term of the query (an unknown term matches nothing). */
    private static boolean matches(Map<String, Object> f, String q) {
        for (String term : q.split("(?i)\\s+AND\\s+")) {
            if (term.trim().isEmpty()) continue;
            Matcher m = TERM.matcher(term);
            if (!m.matches()) return false;
            if (m.group(4) != null) {
                if (!((List<?>) f.get("parents")).contains(m.group(4))) return false;
            } else if (m.group(1) != null) {
                boolean eq = String.valueOf(f.get(m.group(1).equalsIgnoreCase("name") ? "name" : "mimeType")).equals(m.group(3));
                if (eq != m.group(2).equals("=")) return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", e);
        return m;
    }

    private static void send(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
