/*
 * Stand-in for the SDK's backend server, which can't be had. JDK only.
 *
 * It listens on 127.0.0.1:443 over HTTPS for the SDK's fixed hosts (www.sdk-vendor.example,
 * app.videotasks.example, www.offerwall.example), which runs and tests point at this machine
 * through JVM settings (-Djdk.net.hosts.file, a trust store with the certificate made at build
 * time; see the pom's stub.jvm.args). Every answer is computed from the request and the data file
 * stubs/backend/data.properties (see StubData):
 *   POST /sdk_notice/  the notice: App-Key header + sub_pubid -> NoticeResponse JSON, and a session
 *   POST /task/        op=get_video | watched | skip | report_prob | get_page -> EmbedGigsResponse or
 *                      AutoRedirectGigsResponse JSON
 *   GET  /task/?view=web&op=get_video[&vc=2]  the web-mode video page (JSON with video_html)
 *   GET  the redirect pages of the data file (www.offerwall.example/...): a small HTML page
 * One line per answered request goes to stdout.
 *
 * Start it in-process with BackendStub.start() (idempotent), or alone:
 *   java -cp <classes> stubs.backend.BackendStub      (from the project root, as root for port 443)
 * Key store: target/stub/stub.p12 (password changeit, made by the pom), data file:
 * stubs/backend/data.properties; both relative to the project root (-Dstub.root, default the
 * working directory) and overridable with -Dstub.keystore / -Dstub.data.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    static final int PORT = 443;
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /** video_info.url: the base URL of the player pages (native and web mode). */
    static final String BASE_URL = "https://app.videotasks.example/";
    static final String COOKIE = "stub_sid";
    /** The AES key and IV of the SDK's video.core.MCrypt (AES/CBC/NoPadding, zero padding). */
    private static final byte[] AES_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_IV = "malaysia12345678".getBytes(StandardCharsets.US_ASCII);

    private static boolean started;

    /** A notice opens one: the app, the user, and what was issued and done in it. */
    static final class Session {
        final String id;
        final StubData.App app;
        final String user;
        /** gids watched, skipped or reported in this session: not served again. */
        final Set<String> done = new HashSet<>();
        /** gid -> the ts values issued for it and not yet used up by a watched. */
        final Map<String, Set<Integer>> issued = new HashMap<>();
        /** gid -> rounds of a continuous video already credited. */
        final Map<String, Integer> rounds = new HashMap<>();

        Session(String id, StubData.App app, String user) {
            this.id = id;
            this.app = app;
            this.user = user;
        }
    }

    /** An answer: status, type, body, extra headers, and the result part of the log line. */
    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        String log;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private final StubData data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> latestByKey = new HashMap<>();
    /** appKey + "|" + user -> coins credited (kept across sessions). */
    private final Map<String, Double> balances = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastTs;

    private BackendStub(StubData data) {
        this.data = data;
    }

    /**
     * Starts the stand-in on 127.0.0.1:443 with daemon threads, once per class loader. If the port
     * is already taken (another class loader or process runs it), it is taken as running.
     */
    public static synchronized void start() {
        if (!started) {
            startServer();
            started = true;
        }
    }

    /** Runs the stand-in in the foreground. */
    public static void main(String[] args) throws Exception {
        if (!startServer()) {
            System.err.println("[backend-stub] port " + PORT + " is taken: already running?");
            System.exit(1);
        }
        System.out.println("[backend-stub] serving; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /** @return true when this call bound the port, false when it was already taken. */
    private static boolean startServer() {
        String root = System.getProperty("stub.root", System.getProperty("user.dir"));
        Path keyStore = Paths.get(System.getProperty("stub.keystore", root + "/target/stub/stub.p12"));
        Path dataFile = Paths.get(System.getProperty("stub.data", root + "/stubs/backend/data.properties"));
        try {
            StubData data = new StubData(dataFile);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                ks.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(
                        InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT), 0);
            } catch (BindException e) {
                if (String.valueOf(e.getMessage()).contains("Permission denied")) {
                    throw new IllegalStateException("port " + PORT + " needs root", e);
                }
                System.out.println("[backend-stub] 127.0.0.1:" + PORT + " already bound; taken as running");
                return false;
            }
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            BackendStub stub = new BackendStub(data);
            server.createContext("/", stub::handle);
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            Thread starter = new Thread(server::start, "backend-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println("[backend-stub] listening on https://127.0.0.1:" + PORT + " (data "
                    + dataFile + ": " + data.apps.size() + " apps, " + data.videos.size() + " videos, "
                    + data.pages.size() + " pages)");
            return true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: cannot start (key store " + keyStore
                    + ", data " + dataFile + "): " + e, e);
        }
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Reply reply;
        try {
            Map<String, String> q = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            if ("POST".equals(method)) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            }
            synchronized (this) {
                if (path.startsWith("/sdk_notice")) {
                    reply = notice(ex, q);
                } else if (path.startsWith("/task")) {
                    reply = task(ex, q);
                } else {
                    reply = page(host, path);
                }
            }
        } catch (Exception e) {
            reply = new Reply();
            reply.status = 500;
            reply.type = "text/plain; charset=utf-8";
            reply.body = "backend stand-in error: " + e;
            reply.log = "500 " + e;
        }
        System.out.println("[backend-stub] " + method + " " + host + path + " " + reply.log);
        try {
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.out.println("[backend-stub] cannot answer: " + e);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Reply json(Map<String, Object> body, String log) {
        Reply r = new Reply();
        r.body = toJson(body);
        r.log = log;
        return r;
    }

    private static Reply fail(String msg, String log) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("msg", msg);
        return json(m, log + " -> fail: " + msg);
    }

    // ---- notice ------------------------------------------------------------------------------

    private Reply notice(HttpExchange ex, Map<String, String> q) {
        String key = ex.getRequestHeaders().getFirst("App-Key");
        String user = q.get("sub_pubid");
        StubData.App app = key == null ? null : data.apps.get(key);
        String log = "notice key=" + key + " user=" + user + " ty=" + q.get("ty");
        String msg;
        boolean ok = false;
        Reply reply;
        if (app == null) {
            msg = "Unknown app key";
        } else if (user == null || user.isEmpty()) {
            msg = "Missing user id (sub_pubid)";
        } else {
            ok = true;
            msg = "OK";
        }
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("success", ok);
        credential.put("app_key", key == null ? "" : key);
        credential.put("msg", msg);
        Map<String, Object> enable = new LinkedHashMap<>();
        enable.put("enable_gigs", app != null && app.gigs);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("credential", credential);
        m.put("vc", app == null ? "" : app.vc);
        m.put("coin", app == null ? "" : app.coin);
        m.put("enable", enable);
        m.put("is_police", app != null && app.police);
        m.put("video_webview_control", app != null && app.web);
        m.put("double_video", app != null && app.doubleVideo);
        m.put("passive_video_interval", app == null ? 0 : app.passiveInterval);
        if (!ok) {
            return json(m, log + " -> refused: " + msg);
        }
        Session s = new Session(newId(), app, user);
        sessions.put(s.id, s);
        latestByKey.put(app.key, s);
        m.put("balance", balance(s));
        reply = json(m, log + " -> ok app=" + app.name + " police=" + app.police + " gigs=" + app.gigs
                + " web=" + app.web + " double=" + app.doubleVideo + " session=" + s.id);
        reply.headers.put("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; Secure; HttpOnly");
        return reply;
    }

    /**
     * The session of a task call: the cookie's when it is sent and belongs to the App-Key. The
     * notice host (www.sdk-vendor.example) and the task host (app.videotasks.example) differ, so the
     * notice's host-only cookie does not reach task calls (and a Domain=.example cookie would be
     * dropped as a public suffix); then the latest session opened for the request's App-Key is
     * used.
     */
    private Session session(HttpExchange ex, StubData.App app) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && COOKIE.equals(kv[0])) {
                        Session s = sessions.get(kv[1]);
                        if (s != null && s.app == app) {
                            return s;
                        }
                    }
                }
            }
        }
        return latestByKey.get(app.key);
    }

    // ---- tasks -------------------------------------------------------------------------------

    private Reply task(HttpExchange ex, Map<String, String> q) {
        String key = ex.getRequestHeaders().getFirst("App-Key");
        String op = q.get("op");
        boolean web = "web".equals(q.get("view"));
        boolean ft = "1".equals(q.get("ft"));
        int cid = 0;
        try {
            cid = q.containsKey("cid") ? Integer.parseInt(q.get("cid").trim()) : 0;
        } catch (NumberFormatException e) {
            // not a category id: no category filter
        }
        Set<String> exclude = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().startsWith("exclude_gid[")) {
                exclude.add(e.getValue());
            }
        }
        String tid = q.get("tid");
        String log = "task op=" + op + " view=" + q.get("view") + " key=" + key
                + (ft ? " ft=1" : "") + (cid > 0 ? " cid=" + cid : "")
                + (exclude.isEmpty() ? "" : " exclude=" + exclude) + (tid != null ? " tid=" + tid : "");

        StubData.App app = key == null ? null : data.apps.get(key);
        if (app == null) {
            return fail("Unknown app key", log);
        }
        if (!app.gigs) {
            return fail("Gigs are disabled for this app", log);
        }
        Session s = session(ex, app);
        if (s == null) {
            return fail("No session: the notice was not requested", log);
        }
        log += " user=" + s.user;
        if (op == null) {
            return fail("Missing op", log);
        }
        switch (op) {
            case "get_video": {
                if (web) {
                    return webPage(s, ft, cid, exclude, "2".equals(q.get("vc")) ? 2 : 1, log);
                }
                return videoAnswer(s, ft, cid, exclude, new LinkedHashMap<>(), log);
            }
            case "get_page":
                return pageAnswer(s, exclude, new LinkedHashMap<>(), log);
            case "watched":
                return watched(s, tid, q.get("hsh"), ft, cid, exclude, log);
            case "skip":
            case "report_prob": {
                if (tid == null || !data.videos.containsKey(tid) || !s.issued.containsKey(tid)) {
                    return fail("Unknown tid", log);
                }
                // Skipped or reported: not credited and not served again in this session.
                s.done.add(tid);
                s.issued.remove(tid);
                s.rounds.remove(tid);
                if (op.equals("report_prob")) {
                    log += " sid=" + q.get("sid");
                }
                return videoAnswer(s, ft, cid, exclude, new LinkedHashMap<>(), log + " -> " + op + " ok");
            }
            default:
                return fail("Unknown op", log);
        }
    }

    private Reply watched(Session s, String tid, String hsh, boolean ft, int cid, Set<String> exclude, String log) {
        StubData.Video v = tid == null ? null : data.videos.get(tid);
        StubData.Page pg = tid == null ? null : data.pages.get(tid);
        if (v == null && pg == null) {
            return fail("Unknown tid", log);
        }
        Integer ts = null;
        for (Integer issued : s.issued.getOrDefault(tid, Set.of())) {
            if (hash(tid + "," + issued).equalsIgnoreCase(String.valueOf(hsh))) {
                ts = issued;
            }
        }
        if (ts == null) {
            return fail("Bad hash or ts not issued for this tid", log);
        }
        double coins = v != null ? v.coins : pg.coins;
        String bk = s.app.key + "|" + s.user;
        balances.put(bk, round(balances.getOrDefault(bk, 0.0) + coins));
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("credited", coins);
        log += " ts=" + ts + " -> credited " + coins + " (balance " + balance(s) + ")";

        if (v != null && v.continuous && s.rounds.getOrDefault(tid, 0) + 1 < v.rounds) {
            // Another round of the same continuous video: success without video_info; the SDK keeps
            // the ts it has, so the issued ts stays valid.
            int round = s.rounds.merge(tid, 1, Integer::sum);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("gid", tid);
            m.put("ts", ts);
            m.put("continuous", true);
            m.putAll(extra);
            m.put("balance", balance(s));
            return json(m, log + ", continuous round " + (round + 1) + "/" + v.rounds);
        }
        s.done.add(tid);
        s.issued.remove(tid);
        s.rounds.remove(tid);
        return v != null ? videoAnswer(s, ft, cid, exclude, extra, log)
                : pageAnswer(s, exclude, extra, log);
    }

    /** The first video of the data file that fits ft/cid and is neither excluded nor done. */
    private StubData.Video nextVideo(Session s, boolean ft, int cid, Set<String> exclude) {
        for (StubData.Video v : data.videos.values()) {
            if ((!ft || v.featured) && (cid <= 0 || v.category == cid)
                    && !exclude.contains(v.gid) && !s.done.contains(v.gid)) {
                return v;
            }
        }
        return null;
    }

    private Reply videoAnswer(Session s, boolean ft, int cid, Set<String> exclude, Map<String, Object> extra, String log) {
        StubData.Video v = nextVideo(s, ft, cid, exclude);
        if (v == null) {
            return noneLeft(s, "video", extra, log);
        }
        int ts = issue(s, v.gid);
        Map<String, Object> m = videoJson(v, ts, "");
        m.putAll(extra);
        m.put("balance", balance(s));
        return json(m, log + " -> gid=" + v.gid + " ts=" + ts);
    }

    /** The answer when no video or page is left for this user: success false, with the balance. */
    private Reply noneLeft(Session s, String what, Map<String, Object> extra, String log) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("msg", "No " + what + " available");
        m.putAll(extra);
        m.put("balance", balance(s));
        return json(m, log + " -> no " + what + " left");
    }

    private Map<String, Object> videoJson(StubData.Video v, int ts, String html) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("type", v.type);
        info.put("id", v.src);
        info.put("title", v.title);
        info.put("url", BASE_URL);
        info.put("channel_title", v.channel);
        info.put("ourl", v.ourl);
        info.put("min_watch_time", v.minWatchTime);
        info.put("max_error_time", v.maxErrorTime);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("ts", ts);
        m.put("gid", v.gid);
        m.put("coin", (int) Math.round(v.coins));
        m.put("coin_dp", v.coinDp);
        m.put("video_type", v.type);
        m.put("continuous", v.continuous);
        m.put("video_html", html);
        m.put("enable_touch", v.enableTouch);
        m.put("coins_converted", v.coins);
        m.put("video_info", info);
        return m;
    }

    private Reply pageAnswer(Session s, Set<String> exclude, Map<String, Object> extra, String log) {
        StubData.Page pg = null;
        for (StubData.Page p : data.pages.values()) {
            if (!exclude.contains(p.gid) && !s.done.contains(p.gid)) {
                pg = p;
                break;
            }
        }
        if (pg == null) {
            return noneLeft(s, "page", extra, log);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        int ts = issue(s, pg.gid);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("type", "page");
        info.put("id", pg.gid);
        info.put("title", pg.title);
        info.put("url", pg.url);
        info.put("channel_title", pg.site);
        info.put("ourl", pg.url);
        info.put("min_watch_time", pg.minWatchTime);
        info.put("max_error_time", 0);
        m.put("success", true);
        m.put("gid", pg.gid);
        m.put("ts", ts);
        m.put("page_info", info);
        m.putAll(extra);
        m.put("balance", balance(s));
        return json(m, log + " -> page gid=" + pg.gid + " ts=" + ts);
    }

    /**
     * The web-mode video screen: EmbedGigsResponse JSON whose video_html shows one player, or two
     * for vc=2, and whose video_info.url is the base URL the page is loaded with. The page posts
     * watched itself (with the tid, ts and hash issued here) once a video played long enough.
     * With no video left it still carries a page and video_info.url (the SDK loads them as is).
     */
    private Reply webPage(Session s, boolean ft, int cid, Set<String> exclude, int players, String log) {
        List<StubData.Video> shown = new ArrayList<>();
        Set<String> skip = new HashSet<>(exclude);
        while (shown.size() < players) {
            StubData.Video v = nextVideo(s, ft, cid, skip);
            if (v == null) {
                break;
            }
            shown.add(v);
            skip.add(v.gid);
        }
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(esc(s.app.vc)).append(" videos</title><style>")
                .append("body{margin:0;background:#000;color:#fff;font-family:sans-serif}")
                .append("video{width:100%;max-height:45vh;background:#222}.v{padding:4px 8px}p{margin:4px 0}")
                .append("</style></head><body>");
        if (shown.isEmpty()) {
            h.append("<p>No video available right now.</p>");
        }
        List<Object> items = new ArrayList<>();
        List<String> logIds = new ArrayList<>();
        Map<String, Object> first = null;
        for (int i = 0; i < shown.size(); i++) {
            StubData.Video v = shown.get(i);
            int ts = issue(s, v.gid);
            if (first == null) {
                first = videoJson(v, ts, null);
            }
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("tid", v.gid);
            it.put("ts", ts);
            it.put("hsh", hash(v.gid + "," + ts));
            it.put("min", v.minWatchTime);
            items.add(it);
            logIds.add(v.gid + "@" + ts);
            h.append("<div class=\"v\"><video id=\"p").append(i).append("\" src=\"").append(esc(v.src))
                    .append("\" playsinline preload=\"auto\"").append(i > 0 ? " muted" : "").append("></video>")
                    .append("<p>").append(esc(v.title)).append(" &middot; ").append(esc(v.channel)).append("</p>")
                    .append("<p id=\"s").append(i).append("\">Watch ").append(v.minWatchTime).append("s to earn ")
                    .append(v.coins).append(' ').append(esc(s.app.vc)).append("</p></div>");
        }
        h.append("<p class=\"v\"><button onclick=\"PlayerBridge.onFinish()\">Close</button></p><script>")
                .append("var key=").append(toJson(s.app.key)).append(",vc=").append(toJson(s.app.vc))
                .append(",items=").append(toJson(items)).append(";")
                .append("function each(f){for(var i=0;i<items.length;i++){f(document.getElementById('p'+i),items[i],i);}}")
                .append("function playVideo(){each(function(v){var r=v.play();if(r&&r.catch){r.catch(function(){});}});}")
                .append("function pauseVideo(){each(function(v){v.pause();});}")
                .append("function watched(it,i){var x=new XMLHttpRequest();x.open('POST','/task/?');")
                .append("x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');")
                .append("x.setRequestHeader('App-Key',key);x.onload=function(){var r=JSON.parse(x.responseText);")
                .append("document.getElementById('s'+i).textContent=r.credited?('+'+r.credited+' '+vc+', balance '+r.balance):'Not credited';};")
                .append("x.send('view=json&v=3&op=watched&tid='+encodeURIComponent(it.tid)+'&ts='+it.ts+'&hsh='+it.hsh);}")
                .append("each(function(v,it,i){v.addEventListener('timeupdate',function(){")
                .append("if(!it.sent&&v.currentTime>=it.min){it.sent=true;watched(it,i);}});});")
                // the SDK's playVideo() on resume comes before the page has loaded
                .append("playVideo();</script></body></html>");

        Map<String, Object> m;
        if (first == null) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("url", BASE_URL);
            m = new LinkedHashMap<>();
            m.put("success", false);
            m.put("msg", "No video available");
            m.put("video_html", h.toString());
            m.put("video_info", info);
        } else {
            m = first;
            m.put("video_html", h.toString());
        }
        m.put("balance", balance(s));
        return json(m, log + " vc=" + players + " -> web page " + (shown.isEmpty() ? "with no video left" : logIds));
    }

    // ---- redirect pages (www.offerwall.example) ----------------------------------------------

    private Reply page(String host, String path) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        for (StubData.Page p : data.pages.values()) {
            if (p.url.replaceFirst("[?#].*$", "").equals("https://" + host + path)) {
                r.body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(p.title)
                        + "</title></head><body><h1>" + esc(p.title) + "</h1><p>" + esc(p.site)
                        + "</p><p>Stay " + p.minWatchTime + " seconds on this page.</p></body></html>";
                r.log = "page gid=" + p.gid;
                return r;
            }
        }
        r.status = 404;
        r.type = "text/plain; charset=utf-8";
        r.body = "Not served by the backend stand-in";
        r.log = "-> 404";
        return r;
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** A fresh ts for gid: seconds since the epoch, always above the last one issued. */
    private int issue(Session s, String gid) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        lastTs = Math.max(now, lastTs + 1);
        s.issued.computeIfAbsent(gid, k -> new HashSet<>()).add(lastTs);
        return lastTs;
    }

    /** What the SDK sends as hsh: hex of AES/CBC/NoPadding over text zero-padded as MCrypt does. */
    static String hash(String text) {
        try {
            int pad = 16 - text.length() % 16;
            byte[] in = (text + "\0".repeat(pad)).getBytes(StandardCharsets.US_ASCII);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
            StringBuilder hex = new StringBuilder();
            for (byte b : c.doFinal(in)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private double balance(Session s) {
        return balances.getOrDefault(s.app.key + "|" + s.user, 0.0);
    }

    private static double round(double d) {
        return Math.round(d * 10000.0) / 10000.0;
    }

    private String newId() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String toJson(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Boolean || o instanceof Number) {
            return o.toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object x : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(x));
            }
            return sb.append(']').toString();
        }
        String s = o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
