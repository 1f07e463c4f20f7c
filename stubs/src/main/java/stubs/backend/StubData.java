/*
 * Stand-in for the SDK's backend server, which can't be had: the data it serves (apps, videos,
 * redirect pages), read from a plain java.util.Properties file (stubs/backend/data.properties).
 * The file's header describes its keys.
 */
package stubs.backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class StubData {

    static final class App {
        String name, key, vc, coin;
        boolean police, gigs, web, doubleVideo;
        int passiveInterval;
    }

    static final class Video {
        String gid, title, channel, src, type, ourl;
        boolean featured, continuous, enableTouch;
        int category, minWatchTime, maxErrorTime, coinDp, rounds;
        double coins;
    }

    static final class Page {
        String gid, title, site, url;
        int minWatchTime;
        double coins;
    }

    /** In file order, keyed by App-Key / gid. */
    final Map<String, App> apps = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Page> pages = new LinkedHashMap<>();

    private final Properties p = new Properties();

    StubData(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String name : list("apps")) {
            App a = new App();
            String k = "app." + name + ".";
            a.name = name;
            a.key = req(k + "key");
            a.police = bool(k + "police", false);
            a.gigs = bool(k + "gigs", true);
            a.web = bool(k + "web", false);
            a.doubleVideo = bool(k + "double", false);
            a.passiveInterval = num(k + "passive_interval", 0);
            a.vc = p.getProperty(k + "vc", "Coins").trim();
            a.coin = p.getProperty(k + "coin", "").trim();
            apps.put(a.key, a);
        }
        for (String gid : list("videos")) {
            Video v = new Video();
            String k = "video." + gid + ".";
            v.gid = gid;
            v.title = req(k + "title");
            v.channel = p.getProperty(k + "channel", "").trim();
            v.src = req(k + "src");
            v.type = p.getProperty(k + "type", "videotasks").trim();
            v.ourl = p.getProperty(k + "ourl", "").trim();
            v.featured = bool(k + "featured", false);
            v.category = num(k + "category", 0);
            v.minWatchTime = num(k + "min_watch_time", 10);
            v.maxErrorTime = num(k + "max_error_time", 15);
            v.coins = Double.parseDouble(p.getProperty(k + "coins", "1").trim());
            v.coinDp = num(k + "coin_dp", 2);
            v.continuous = bool(k + "continuous", false);
            v.rounds = num(k + "rounds", 2);
            v.enableTouch = bool(k + "enable_touch", false);
            videos.put(gid, v);
        }
        for (String gid : list("pages")) {
            Page g = new Page();
            String k = "page." + gid + ".";
            g.gid = gid;
            g.title = req(k + "title");
            g.site = p.getProperty(k + "site", "").trim();
            g.url = req(k + "url");
            g.minWatchTime = num(k + "min_watch_time", 5);
            g.coins = Double.parseDouble(p.getProperty(k + "coins", "0").trim());
            pages.put(gid, g);
        }
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String s : p.getProperty(key, "").split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private String req(String key) {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException("data file: missing " + key);
        }
        return v.trim();
    }

    private boolean bool(String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    private int num(String key, int def) {
        String v = p.getProperty(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }
}
