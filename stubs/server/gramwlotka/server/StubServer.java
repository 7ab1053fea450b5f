// Stand-in for the app's backend (which can't be had), for this machine: the HTTPS server the app's URLs reach.
package gramwlotka.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the app's backend, for this machine only. It answers, over HTTPS on 127.0.0.1,
 * every endpoint the app calls (api.lotto-service.example, secure.service.example, ...; point those
 * names at 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts). Answers are worked out from the data
 * in its data directory (games.json, draws.json, accounts.json), re-read on every request, plus
 * what it has received; device ids and uuids are kept in memory (and in a state file if set).
 * TLS uses stubs/tls/server.key with stubs/tls/server-chain.pem (or server.pem).
 * <p>
 * Start: {@code java -cp <classes> gramwlotka.server.StubServer [port=443] [dataDir] [tlsDir] [stateFile]}.
 * restore.php (backup.service.example) sends the backup held for the device (putBackup or
 * data/backups/<uuid or account>.zip). Requests for www.googleapis.com and *.dropboxapi.com go to
 * the Google Drive and Dropbox stand-ins (DriveStub, DropboxStub).
 * ocr_image.php (secure.scanner-app.example) reads the uploaded scan with Debian's tesseract (OcrImage).
 */
public final class StubServer {
    private static final char[] PW = "stub".toCharArray();
    private static final String OK = "OK", FAILED = "FAILED";

    private final Path dataDir, tlsDir;
    private HttpsServer http;
    private ExecutorService pool;
    private volatile boolean blocked;
    private volatile int minAppVersion;
    private volatile Path stateFile;
    private final List<Map<String, Object>> addedDraws = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> testers = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Map<String, String> accountUuids = new LinkedHashMap<>();
    private final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final Map<String, Long> backupTimes = new ConcurrentHashMap<>();
    private final DriveStub drive = new DriveStub();
    private final DropboxStub dropbox = new DropboxStub();

    public StubServer(Path dataDir, Path tlsDir) {
        this.dataDir = dataDir;
        this.tlsDir = tlsDir;
    }

    /** Starts a server on 127.0.0.1:port with stubs/server/data and stubs/tls under the working directory. */
    public static StubServer start(int port) throws Exception {
        return start(port, Paths.get("stubs/server/data"));
    }

    public static StubServer start(int port, Path dataDir) throws Exception {
        return new StubServer(dataDir, Paths.get("stubs/tls")).listen(port);
    }

    public synchronized StubServer listen(int port) throws Exception {
        http = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.server.address", "127.0.0.1"), port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Path dataDir() {
        return dataDir;
    }

    // ---- switches and getters for tests ----

    /** While set, every JSON endpoint answers FAILED with app_blocked 1 (msgId 4). */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** When above 0, requests whose app_ver is lower get FAILED with app_version_min (msgId 3). */
    public void setMinAppVersion(int version) {
        this.minAppVersion = version;
    }

    /** A device id, uuid or account name that czy_tester.php confirms (besides accounts.json "testers"). */
    public void addTester(String id) {
        testers.add(id);
    }

    /** Adds a draw (same shape as an entry of draws.json "wyniki") to those read from the data directory. */
    public void addDraw(String json) {
        addedDraws.add(Json.parseObject(json));
    }

    /** Keeps issued device ids and uuids in this JSON file across restarts (loaded now if it exists). */
    @SuppressWarnings("unchecked")
    public synchronized void setStateFile(Path file) throws IOException {
        stateFile = file;
        if (Files.exists(file)) {
            Map<String, Object> s = Json.parseObject(Files.readString(file));
            ((Map<String, Object>) s.getOrDefault("devices", Map.of())).forEach((k, v) -> {
                Map<String, String> d = new LinkedHashMap<>();
                ((Map<String, Object>) v).forEach((a, b) -> d.put(a, Compute.str(b)));
                devices.put(k, d);
            });
            ((Map<String, Object>) s.getOrDefault("accounts", Map.of())).forEach((k, v) -> accountUuids.put(k, Compute.str(v)));
        }
    }

    /** The requests received on an endpoint (e.g. "zglos_kupon.php"), oldest first: the fields sent
     *  (multipart files as byte[]) plus "_host" (the Host header). */
    public List<Map<String, Object>> requests(String endpoint) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (received) {
            for (Map<String, Object> r : received)
                if (endpoint.equals(r.get("_endpoint"))) out.add(new LinkedHashMap<>(r));
        }
        return out;
    }

    public Map<String, Object> lastRequest(String endpoint) {
        List<Map<String, Object>> l = requests(endpoint);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public void clearRequests() {
        received.clear();
    }

    /** Holds a backup archive (backup.zip as the app restores it) for a uuid or account, dated now. */
    public void putBackup(String id, byte[] zip) {
        backups.put(id, zip);
        backupTimes.put(id, System.currentTimeMillis());
    }

    /** The server knows of a backup made at this time (ms) for a uuid or account, kept elsewhere (Drive, Dropbox). */
    public void putBackupDate(String id, long time) {
        backupTimes.put(id, time);
    }

    /** The Google Drive stand-in (www.googleapis.com) answered on the same address. */
    public DriveStub drive() {
        return drive;
    }

    /** The Dropbox stand-in (api.dropboxapi.com, content.dropboxapi.com) answered on the same address. */
    public DropboxStub dropbox() {
        return dropbox;
    }

    /** The devices known, by dev_id: uuid, regId, account, device, ... */
    public synchronized Map<String, Map<String, String>> devices() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        devices.forEach((k, v) -> out.put(k, new LinkedHashMap<>(v)));
        return out;
    }

    // ---- data ----

    private Map<String, Object> catalogue() throws IOException {
        return Json.parseObject(Files.readString(dataDir.resolve("games.json")));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> games() throws IOException {
        return (List<Map<String, Object>>) catalogue().get("gry");
    }

    private Map<String, Object> game(List<Map<String, Object>> games, Object id) {
        for (Map<String, Object> g : games) if (Compute.num(g.get("id"), -1) == Compute.num(id, -2)) return g;
        return null;
    }

    /** Every draw held, by id. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> draws() throws IOException {
        List<Map<String, Object>> l = new ArrayList<>((List<Map<String, Object>>) Json.parseObject(Files.readString(dataDir.resolve("draws.json"))).get("wyniki"));
        synchronized (addedDraws) {
            l.addAll(addedDraws);
        }
        l.sort(Comparator.comparingLong(d -> Compute.num(d.get("id"), 0)));
        return l;
    }

    private List<Map<String, Object>> drawsOf(List<Map<String, Object>> draws, Object gameId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> d : draws) if (Compute.num(d.get("gra_id"), -1) == Compute.num(gameId, -2)) l.add(d);
        l.sort(Comparator.comparingLong(Compute::termin));
        return l;
    }

    private Map<String, Object> accounts() throws IOException {
        Path p = dataDir.resolve("accounts.json");
        return Files.exists(p) ? Json.parseObject(Files.readString(p)) : new HashMap<>();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (host.equals("www.googleapis.com") || host.endsWith(".dropboxapi.com")) {
            try {
                if (host.equals("www.googleapis.com")) drive.handle(ex);
                else dropbox.handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
            return;
        }
        Map<String, Object> reply;
        int code = 200;
        try {
            String endpoint = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Object> req = type.startsWith("multipart/form-data") ? multipart(body, type.replaceFirst(".*boundary=", ""))
                    : body.length == 0 ? new LinkedHashMap<>() : Json.parseObject(new String(body, StandardCharsets.UTF_8));
            Map<String, String> p = new LinkedHashMap<>();
            req.forEach((k, v) -> p.put(k, v instanceof String || v == null ? Compute.str(v) : v instanceof byte[] ? "" : Json.write(v)));
            Map<String, Object> logged = new LinkedHashMap<>(req);
            logged.put("_endpoint", endpoint);
            logged.put("_host", ex.getRequestHeaders().getFirst("Host"));
            received.add(logged);
            if (endpoint.equals("restore.php")) {
                byte[] zip = backup(p);
                if (zip != null) {
                    ex.getResponseHeaders().set("Content-Type", "application/zip");
                    ex.sendResponseHeaders(200, zip.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(zip);
                    }
                    return;
                }
            }
            reply = answer(endpoint, p, req);
            if (reply == null) {
                code = 404;
                reply = failed(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = failed(0);
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> failed(int msgId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", FAILED);
        m.put("msgId", msgId);
        return m;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", OK);
        return m;
    }

    private Map<String, Object> answer(String endpoint, Map<String, String> p, Map<String, Object> req) throws IOException {
        if (blocked) {
            Map<String, Object> m = failed(4);
            m.put("app_blocked", 1);
            return m;
        }
        if (minAppVersion > 0 && Compute.num(p.get("app_ver"), 0) < minAppVersion) {
            Map<String, Object> m = failed(3);
            m.put("app_version_min", minAppVersion);
            return m;
        }
        switch (endpoint) {
            case "get_gry.php": return games(p);
            case "get_wyniki.php": return results(p);
            case "get_wynik.php": return result(p);
            case "stat_hotmap.php": return stats(p, 1);
            case "stat_parka.php": return stats(p, 2);
            case "stat_trojka.php": return stats(p, 3);
            case "register.php": return register(p);
            case "get_uuid.php": return uuidReply(device(p, true));
            case "account_change.php": return accountChange(p);
            case "czy_tester.php": return tester(p);
            case "get_backup_data.php": return backupDate(p);
            case "synchronizacja_konf.php": return syncConfig(p);
            case "gen_zaklady_skrocone.php": return reducedSystem(p);
            case "ocr_image.php":
                return OcrImage.answer(req.get("scan_file") instanceof byte[] ? (byte[]) req.get("scan_file") : null, game(games(), p.get("gra")));
            case "unregister.php": {
                Map<String, String> d = device(p, false);
                if (d == null) return failed(2);
                synchronized (this) {
                    d.put("unregistered", "1");
                }
                saveState();
                return ok();
            }
            case "update_user_data.php": {
                Map<String, String> d = device(p, true);
                synchronized (this) {
                    for (String k : new String[]{"account", "regId"}) if (!Compute.str(p.get(k)).isEmpty()) d.put(k, p.get(k));
                }
                saveState();
                return ok();
            }
            case "wyslij_sugestie.php": return Compute.str(p.get("message")).trim().isEmpty() ? failed(1) : ok();
            case "zglos_kupon.php": {
                try {
                    Json.parseObject(p.get("kupon"));
                    Json.parse(p.get("wyniki"));
                } catch (RuntimeException e) {
                    return failed(1);
                }
                return ok();
            }
            case "store_purchase.php": return Compute.str(p.get("orderId")).isEmpty() ? failed(1) : ok();
            case "update_message_status.php":
            case "update_purchase_status.php":
            case "send_ocr.php":
                return ok();
            default:
                return null;
        }
    }

    // ---- game data ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> games(Map<String, String> p) throws IOException {
        Map<Long, Long> have = new HashMap<>();
        for (String item : Compute.str(p.get("ids")).split(";")) {
            String[] a = item.split(",");
            if (a.length == 2) have.put(Compute.num(a[0], -1), Compute.num(a[1], 0));
        }
        Map<String, Object> catalogue = catalogue();
        List<Map<String, Object>> games = (List<Map<String, Object>>) catalogue.get("gry"), draws = draws(), gra = new ArrayList<>(), jackpots = new ArrayList<>();
        for (Map<String, Object> g : games) {
            long id = Compute.num(g.get("id"), 0);
            if (!have.containsKey(id) || have.get(id) < Compute.num(g.get("wersja_ustawien"), 0)) {
                Map<String, Object> out = new LinkedHashMap<>();
                g.forEach((k, v) -> {
                    if (!k.startsWith("_")) out.put(k, k.endsWith("_losowanie") && v instanceof String ? Compute.seconds((String) v) : v);
                });
                List<Map<String, Object>> versions = new ArrayList<>();
                for (Map<String, Object> v : (List<Map<String, Object>>) g.getOrDefault("dodatkowe", List.of())) {
                    Map<String, Object> o = new LinkedHashMap<>(v);
                    if (o.get("data_zmiany") instanceof String) o.put("data_zmiany", Compute.seconds((String) o.get("data_zmiany")));
                    versions.add(o);
                }
                out.put("dodatkowe", versions);
                gra.add(out);
            }
            Map<String, Object> j = Compute.jackpot(g, drawsOf(draws, id));
            if (j != null) jackpots.add(j);
        }
        Map<String, Object> m = ok();
        m.put("app_ver_new", Compute.num(catalogue.get("app_ver_new"), 1));
        m.put("gra", gra);
        if ("1".equals(p.get("kumulacja"))) m.put("kumulacja", jackpots);
        return m;
    }

    /** get_wyniki: every draw whose id is at least the given one (all for ""). */
    private Map<String, Object> results(Map<String, String> p) throws IOException {
        long from = Compute.num(p.get("id"), 0);
        List<Map<String, Object>> games = games(), out = new ArrayList<>();
        for (Map<String, Object> d : draws())
            if (Compute.num(d.get("id"), 0) >= from) out.add(Compute.drawReply(game(games, d.get("gra_id")), d));
        Map<String, Object> m = ok();
        m.put("wyniki", out);
        return m;
    }

    /** get_wynik: the draw with the given id, else the game's draws from "data" to "data_do" (Warsaw time, a bare date ends at 23:59:59). */
    private Map<String, Object> result(Map<String, String> p) throws IOException {
        long id = Compute.num(p.get("id"), 0);
        String gameId = Compute.str(p.get("gra_id")), to = Compute.str(p.get("data_do")).trim();
        long fromT = Compute.seconds(p.get("data"));
        long toT = to.isEmpty() ? Long.MAX_VALUE : Compute.seconds(to) + (to.length() <= 10 ? 86399 : 0);
        List<Map<String, Object>> games = games(), out = new ArrayList<>();
        for (Map<String, Object> d : draws()) {
            if (!gameId.isEmpty() && Compute.num(d.get("gra_id"), -1) != Compute.num(gameId, -2)) continue;
            long t = Compute.termin(d);
            if (id > 0 ? Compute.num(d.get("id"), 0) == id : !gameId.isEmpty() && t >= fromT && t <= toT)
                out.add(Compute.drawReply(game(games, d.get("gra_id")), d));
        }
        Map<String, Object> m = ok();
        m.put("wyniki", out);
        return m;
    }

    private Map<String, Object> stats(Map<String, String> p, int size) throws IOException {
        Map<String, Object> m = ok();
        Map<String, Object> g = game(games(), p.get("gra_id"));
        List<Map<String, Object>> draws = g == null ? List.of() : drawsOf(draws(), g.get("id"));
        String ver = Compute.statsVersion(draws);
        if (g == null || ver.isEmpty()) {
            m.put("type", "error");
            m.put("msg", g == null ? "Nieznana gra." : "Brak losowań tej gry.");
            return m;
        }
        m.put("ver", ver);
        if (ver.equals(p.get("ver"))) {
            m.put("type", "nochange");
        } else {
            m.put("type", "upgrade");
            m.put("stats", Compute.stats(g, draws, size));
        }
        return m;
    }

    private Map<String, Object> reducedSystem(Map<String, String> p) {
        int k = (int) Compute.num(p.get("ilskr"), 0), v = (int) Compute.num(p.get("illi"), 0), b = (int) Compute.num(p.get("ilza"), 0);
        List<Integer> pool;
        try {
            pool = Compute.numbers(p.get("wybr"));
        } catch (NumberFormatException e) {
            return failed(1);
        }
        if (k < 1 || k > v || pool.size() != v || pool.stream().distinct().count() != v || b < 1 || b > 2000) return failed(1);
        Map<String, Object> m = ok();
        m.put("zaklad", Compute.reducedSystem(pool, k, b, (p.get("wybr") + ";" + k + ";" + b).hashCode()));
        return m;
    }

    // ---- devices and accounts ----

    /** The device of a request (by dev_id, else by uuid); created with a new uuid when asked. */
    private synchronized Map<String, String> device(Map<String, String> p, boolean create) {
        String devId = Compute.str(p.get("dev_id")), uuid = Compute.str(p.get("uuid")), account = Compute.str(p.get("account"));
        Map<String, String> d = devices.get(devId);
        if (d == null && !uuid.isEmpty())
            for (Map<String, String> x : devices.values()) if (uuid.equals(x.get("uuid"))) d = x;
        if (d == null && create) {
            d = new LinkedHashMap<>();
            d.put("dev_id", devId);
            d.put("uuid", !uuid.isEmpty() ? uuid : accountUuids.getOrDefault(account, UUID.randomUUID().toString()));
            if (!account.isEmpty()) {
                d.put("account", account);
                accountUuids.putIfAbsent(account, d.get("uuid"));
            }
            devices.put(devId.isEmpty() ? d.get("uuid") : devId, d);
        }
        if (d != null && !Compute.str(p.get("regId")).isEmpty()) d.put("regId", p.get("regId"));
        if (d != null) saveState();
        return d;
    }

    private static Map<String, Object> uuidReply(Map<String, String> d) {
        Map<String, Object> m = ok();
        m.put("uuid", d.get("uuid"));
        return m;
    }

    private Map<String, Object> register(Map<String, String> p) {
        if (Compute.str(p.get("dev_id")).isEmpty()) return failed(1);
        Map<String, String> d = device(p, true);
        synchronized (this) {
            for (String k : new String[]{"regId", "device", "account", "width", "height", "ordered", "os_ver", "app_ver", "cpu"})
                if (p.get(k) != null) d.put(k, p.get(k));
            d.remove("unregistered");
        }
        saveState();
        return uuidReply(d);
    }

    private Map<String, Object> accountChange(Map<String, String> p) {
        String account = Compute.str(p.get("newAccount"));
        if (account.isEmpty()) return failed(1);
        Map<String, String> d = device(p, true);
        synchronized (this) {
            String uuid = accountUuids.get(account);
            if (uuid != null) d.put("uuid", uuid);
            else accountUuids.put(account, d.get("uuid"));
            d.put("account", account);
        }
        saveState();
        return uuidReply(d);
    }

    private List<String> ids(Map<String, String> p) {
        List<String> ids = new ArrayList<>();
        for (String k : new String[]{"uuid", "dev_id", "account"}) if (!Compute.str(p.get(k)).isEmpty()) ids.add(p.get(k));
        Map<String, String> d = device(p, false);
        if (d != null) {
            ids.add(Compute.str(d.get("uuid")));
            ids.add(Compute.str(d.get("account")));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> tester(Map<String, String> p) throws IOException {
        List<Object> fromFile = (List<Object>) accounts().getOrDefault("testers", List.of());
        for (String id : ids(p)) if (!id.isEmpty() && (testers.contains(id) || fromFile.contains(id))) return ok();
        return failed(0);
    }

    /** get_backup_data: the time (ms) of the backup held for the uuid or account: data/backups/<id>.zip, else accounts.json "backups". */
    @SuppressWarnings("unchecked")
    private Map<String, Object> backupDate(Map<String, String> p) throws IOException {
        long date = 0;
        Map<String, Object> listed = (Map<String, Object>) accounts().getOrDefault("backups", Map.of());
        for (String id : ids(p)) {
            if (id.isEmpty() || date != 0) continue;
            Path f = dataDir.resolve("backups").resolve(id.replaceAll("[^A-Za-z0-9@._-]", "_") + ".zip");
            date = backupTimes.containsKey(id) ? backupTimes.get(id) : Files.isRegularFile(f) ? Files.getLastModifiedTime(f).toMillis() : Compute.num(listed.get(id), 0);
        }
        Map<String, Object> m = ok();
        m.put("date", date);
        return m;
    }

    /** restore.php: the backup held for the uuid or account (putBackup, else data/backups/<id>.zip); null when none (404). */
    private byte[] backup(Map<String, String> p) throws IOException {
        for (String id : ids(p)) {
            if (id.isEmpty()) continue;
            if (backups.containsKey(id)) return backups.get(id);
            Path f = dataDir.resolve("backups").resolve(id.replaceAll("[^A-Za-z0-9@._-]", "_") + ".zip");
            if (Files.isRegularFile(f)) return Files.readAllBytes(f);
        }
        return null;
    }

    /** synchronizacja_konf: the account's stored settings (accounts.json "config") and its uuid. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> syncConfig(Map<String, String> p) throws IOException {
        String account = Compute.str(p.get("account"));
        Map<String, Object> m = new LinkedHashMap<>();
        if (account.isEmpty()) return m;
        Object conf = ((Map<String, Object>) accounts().getOrDefault("config", Map.of())).get(account);
        if (conf instanceof Map) ((Map<String, Object>) conf).forEach((k, v) -> m.put(k, Compute.str(v)));
        synchronized (this) {
            if (accountUuids.containsKey(account)) m.put("uuid", accountUuids.get(account));
        }
        return m;
    }

    private synchronized void saveState() {
        if (stateFile == null) return;
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("devices", devices);
        s.put("accounts", accountUuids);
        try {
            Files.createDirectories(stateFile.toAbsolutePath().getParent());
            Files.writeString(stateFile, Json.write(s));
        } catch (IOException e) {
            System.err.println("state not saved: " + e);
        }
    }

    // ---- multipart and TLS ----

    /** multipart/form-data fields as String, files as byte[]. */
    static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> out = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary.replace("\"", "");
        String[] parts = all.split(Pattern.quote(delim));
        for (int n = 1; n < parts.length; n++) {
            String part = parts[n];
            if (part.startsWith("--")) break;
            int he = part.indexOf("\r\n\r\n");
            if (he < 0) continue;
            String head = part.substring(0, he), content = part.substring(he + 4);
            content = content.replaceFirst("\r\n$", "");
            if (n + 1 < parts.length && parts[n + 1].startsWith("--")) content = content.replaceFirst("\r\n$", "");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            out.put(name.group(1), head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return out;
    }

    private SSLContext sslContext() throws Exception {
        Path chainFile = Files.exists(tlsDir.resolve("server-chain.pem")) ? tlsDir.resolve("server-chain.pem") : tlsDir.resolve("server.pem");
        List<Certificate> chain = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (byte[] der : pem(chainFile, "CERTIFICATE")) chain.add(cf.generateCertificate(new ByteArrayInputStream(der)));
        byte[] key = pem(tlsDir.resolve("server.key"), "PRIVATE KEY").get(0);
        PrivateKey pk;
        try {
            pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (Exception e) {
            pk = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", pk, PW, chain.toArray(new Certificate[0]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The DER blocks of a PEM file with the given label (PKCS#8 "PRIVATE KEY", "CERTIFICATE"). */
    private static List<byte[]> pem(Path file, String label) throws IOException {
        List<byte[]> out = new ArrayList<>();
        Matcher m = Pattern.compile("-----BEGIN " + label + "-----(.*?)-----END " + label + "-----", Pattern.DOTALL).matcher(Files.readString(file));
        while (m.find()) out.add(Base64.getMimeDecoder().decode(m.group(1)));
        if (out.isEmpty()) throw new IOException("no " + label + " block (PKCS#8 expected) in " + file);
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        StubServer s = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"), Paths.get(args.length > 2 ? args[2] : "stubs/tls"));
        s.setStateFile(Paths.get(args.length > 3 ? args[3] : System.getProperty("java.io.tmpdir") + "/gramwlotka-stub-state.json"));
        s.listen(port);
        System.out.println("stub server on https://" + s.http.getAddress().getHostString() + ":" + s.port() + "/ (data " + s.dataDir.toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }
}
