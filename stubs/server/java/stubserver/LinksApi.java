// Part of the backend stand-in (see StubServer): news links and videos of the link sources (seed,
// dates relative to the server's start), the user's chosen sources, latest / popular / videos /
// search lists with paging, the view counter behind viewlink, source suggestions, the article
// pages (with the Open Graph tags a link preview reads) and the logo and thumbnail images.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class LinksApi {

    /** A news link or a video. */
    private static final class Link {
        String id, source, title, text, type = "1", url = "", tapAction = "";
        ZonedDateTime time;
        int views;
        boolean video;
    }

    private final StubServer server;
    private final Map<String, JSONObject> sources = new LinkedHashMap<>();
    private final Map<String, JSONObject> videoSources = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    /** Chosen sources per user (saved from LinksSources). */
    private final Map<String, Set<String>> chosen = new HashMap<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();

    LinksApi(StubServer server) {
        this.server = server;
        JSONObject seed = StubServer.seed("links");
        ZonedDateTime now = ZonedDateTime.now();
        try {
            for (String key : new String[]{"sources", "videosources"}) {
                JSONArray a = seed.getJSONArray(key);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject s = a.getJSONObject(i);
                    (key.equals("sources") ? sources : videoSources).put(s.getString("id"), s);
                    String color = s.getString("color");
                    server.on(s.getString("logo"), req -> Response.bytes("image/png", png(48, 48, color)));
                }
            }
            for (String key : new String[]{"links", "videos"}) {
                JSONArray a = seed.getJSONArray(key);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Link l = new Link();
                    l.id = o.getString("id");
                    l.source = o.getString("source");
                    l.title = o.getString("title");
                    l.text = o.optString("text", l.title);
                    l.time = now.minusMinutes(o.getInt("minutes"));
                    l.views = o.getInt("views");
                    l.video = key.equals("videos");
                    l.type = o.optString("type", l.video ? "2" : "1");
                    l.url = o.optString("url");
                    l.tapAction = o.optString("tapaction");
                    links.add(l);
                    String color = (l.video ? videoSources : sources).get(l.source).getString("color");
                    server.on("linkimg_" + l.id + ".png", req -> Response.bytes("image/png", png(160, 90, color)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        links.sort(Comparator.comparing((Link l) -> l.time).reversed());
        server.on("logo_0.png", req -> Response.bytes("image/png", png(48, 48, "#757575")));
        server.on("mobile_json_sources.aspx", req -> sourceList(req, sources));
        server.on("mobile_json_sources_videos.aspx", req -> sourceList(req, videoSources));
        server.on("mobile_json_user_sources.aspx", this::userSources);
        server.on("mobile_json_user_save_sources.aspx", this::saveSources);
        server.on("mobile_json_sources_suggest.aspx", this::suggest);
        server.on("mobile_json_latest.aspx", req -> list(req, "latest"));
        server.on("mobile_json_popular.aspx", req -> list(req, "popular"));
        server.on("mobile_json_videos.aspx", req -> list(req, "videos"));
        server.on("mobile_json_search.aspx", req -> list(req, "search"));
        server.on("viewlinkAsync.aspx", this::viewAsync);
        server.on("viewlink.aspx", this::view);
        server.on("article.aspx", this::article);
        server.on("mobile_get_notimg.aspx", this::notificationImage);
    }

    /** The sources a user saved ("1" ones), or the default ones when the user saved none. */
    public synchronized Set<String> userSources(String uid) {
        if (chosen.containsKey(uid)) return new LinkedHashSet<>(chosen.get(uid));
        Set<String> set = new LinkedHashSet<>();
        for (JSONObject s : sources.values()) if (s.optString("checked").equals("1")) set.add(s.optString("id"));
        return set;
    }

    /** How often a link or video was opened (seed count plus viewlink hits). */
    public synchronized int views(String linkId) {
        Link l = link(linkId);
        return l == null ? 0 : l.views;
    }

    /** The stored source suggestions (sname, surl, uid, deviceid). */
    public synchronized List<Map<String, String>> sourceSuggestions() {
        return new ArrayList<>(suggestions);
    }

    private Link link(String id) {
        for (Link l : links) if (l.id.equals(id)) return l;
        return null;
    }

    /** The panels' source list: first the "all sources" row (id "0", no source filter in the app), then the sources. */
    private synchronized Response sourceList(Request req, Map<String, JSONObject> map) throws JSONException {
        JSONArray a = new JSONArray().put(new JSONObject().put("id", "0")
                .put("source", FixturesApi.gr(req) ? "Όλες οι πηγές" : "All sources").put("sourcelogo", "logo_0.png"));
        for (JSONObject s : map.values()) {
            a.put(new JSONObject().put("id", s.getString("id")).put("source", s.getString("name")).put("sourcelogo", s.getString("logo")));
        }
        return Response.json(new JSONObject().put("sources", a));
    }

    private synchronized Response userSources(Request req) throws JSONException {
        Set<String> set = userSources(FixturesApi.uid(req));
        JSONArray a = new JSONArray();
        for (JSONObject s : sources.values()) {
            a.put(new JSONObject().put("id", s.getString("id")).put("source", s.getString("name")).put("checked", set.contains(s.getString("id")) ? "1" : "0"));
        }
        return Response.json(new JSONObject().put("sources", a));
    }

    private synchronized Response saveSources(Request req) {
        String uid = FixturesApi.uid(req);
        if (uid.isEmpty()) return Response.text("error");
        Set<String> set = new LinkedHashSet<>();
        for (String id : req.param("sources").split(",")) if (sources.containsKey(id.trim())) set.add(id.trim());
        chosen.put(uid, set);
        return Response.text("saved_ok");
    }

    private synchronized Response suggest(Request req) {
        if (req.param("sname").trim().isEmpty() || req.param("surl").trim().isEmpty()) return Response.text("error");
        Map<String, String> s = new LinkedHashMap<>();
        for (String k : new String[]{"sname", "surl", "uid", "deviceid"}) s.put(k, req.param(k).trim());
        suggestions.add(s);
        return Response.text("suggest_ok");
    }

    /**
     * The sources whose links the latest list shows: with the app's usources/uexsources lists, the
     * listed "1" ones plus the unlisted default ones; without them, the user's saved choice.
     */
    private Set<String> shown(Request req) {
        String inc = req.param("usources").trim(), exc = req.param("uexsources").trim();
        if (inc.isEmpty() && exc.isEmpty()) return userSources(FixturesApi.uid(req));
        List<String> in = List.of(inc.split(",")), ex = List.of(exc.split(","));
        Set<String> set = new LinkedHashSet<>();
        for (JSONObject s : sources.values()) {
            String id = s.optString("id");
            if (in.contains(id) || !ex.contains(id) && s.optString("checked").equals("1")) set.add(id);
        }
        return set;
    }

    private synchronized Response list(Request req, String kind) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        ZoneId zone = FixturesApi.zone(req);
        String source = req.param("source").trim(), query = req.param("squery").trim().toLowerCase(Locale.ROOT);
        Set<String> shown = kind.equals("latest") && source.isEmpty() ? shown(req) : null;
        List<Link> ordered = new ArrayList<>(links), items = new ArrayList<>();
        if (kind.equals("popular")) ordered.sort(Comparator.comparingInt((Link l) -> -l.views));
        for (Link l : ordered) {
            if (l.video != kind.equals("videos") && !kind.equals("search")) continue;
            if (!source.isEmpty() && !l.source.equals(source)) continue;
            if (shown != null && !shown.contains(l.source)) continue;
            if (kind.equals("search") && (query.isEmpty() || !(l.title.toLowerCase(Locale.ROOT).contains(query)
                    || sourceOf(l).optString("name").toLowerCase(Locale.ROOT).contains(query)))) continue;
            items.add(l);
        }
        int limit = 40;
        try {
            limit = Math.max(1, Integer.parseInt(req.param("limit").trim()));
        } catch (NumberFormatException ignored) {
        }
        // "lr" is the last link shown: the page goes on after it in the list's order.
        int start = 0, after = ordered.indexOf(link(req.param("lr").trim()));
        while (after >= 0 && start < items.size() && ordered.indexOf(items.get(start)) <= after) start++;
        JSONArray rows = new JSONArray();
        LocalDate day = start > 0 ? items.get(start - 1).time.withZoneSameInstant(zone).toLocalDate() : null;
        int end = Math.min(items.size(), start + limit);
        for (int i = start; i < end; i++) {
            Link l = items.get(i);
            LocalDate d = l.time.withZoneSameInstant(zone).toLocalDate();
            if (kind.equals("latest") && !d.equals(day)) rows.put(headline(dayTitle(d, zone, gr)));
            day = d;
            rows.put(row(l, zone, gr));
        }
        if (end < items.size() && !kind.equals("search")) {
            rows.put(new JSONObject().put("id", items.get(end - 1).id).put("title", "").put("src", gr ? "Περισσότερα" : "Load more")
                    .put("surl", "").put("slogo", "").put("img", "").put("date", "").put("pdate", "").put("type", "-1").put("extra", "").put("tapaction", ""));
        }
        return Response.json(new JSONObject().put("links", rows));
    }

    private JSONObject sourceOf(Link l) {
        return (l.video ? videoSources : sources).get(l.source);
    }

    private static JSONObject headline(String title) throws JSONException {
        return new JSONObject().put("id", "").put("title", title).put("src", "").put("surl", "").put("slogo", "").put("img", "")
                .put("date", "").put("pdate", "").put("type", "0").put("extra", "").put("tapaction", "");
    }

    private static String dayTitle(LocalDate d, ZoneId zone, boolean gr) {
        LocalDate today = LocalDate.now(zone);
        if (d.equals(today)) return gr ? "Σήμερα" : "Today";
        if (d.equals(today.minusDays(1))) return gr ? "Χθες" : "Yesterday";
        return d.format(DateTimeFormatter.ofPattern("EEEE dd/MM", gr ? Locale.forLanguageTag("el") : Locale.ENGLISH));
    }

    /** A link row; pdate is "<age>|<1 when under an hour old>", date the full date. */
    private JSONObject row(Link l, ZoneId zone, boolean gr) throws JSONException {
        JSONObject s = sourceOf(l);
        long mins = Math.max(0, Duration.between(l.time, ZonedDateTime.now()).toMinutes());
        String age = mins < 60 ? mins + (gr ? "λ" : "m") : mins < 1440 ? mins / 60 + (gr ? "ω" : "h") : mins / 1440 + (gr ? "μ" : "d");
        return new JSONObject().put("id", l.id).put("title", l.title).put("src", s.getString("name")).put("surl", s.optString("site"))
                .put("slogo", s.getString("logo")).put("img", server.baseUrl() + "linkimg_" + l.id + ".png")
                .put("date", l.time.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")))
                .put("pdate", age + "|" + (mins < 60 ? "1" : "0")).put("type", l.type)
                .put("extra", l.video ? server.baseUrl() + "article.aspx?link=" + l.id : l.url).put("tapaction", l.tapAction);
    }

    /** The address a link opens: its own URL for type 2 links, else its article page. */
    private String target(Link l) {
        return l.url.isEmpty() ? server.baseUrl() + "article.aspx?link=" + l.id : l.url;
    }

    private synchronized Response viewAsync(Request req) {
        Link l = link(req.param("link").trim());
        if (l == null) return Response.text("");
        l.views++;
        return Response.text(target(l));
    }

    private synchronized Response view(Request req) {
        Link l = link(req.param("link").trim());
        if (l == null) return Response.status(404, "Link not found");
        l.views++;
        return Response.redirect(target(l));
    }

    private synchronized Response article(Request req) throws JSONException {
        Link l = link(req.param("link").trim());
        if (l == null) return Response.status(404, "Link not found");
        String site = sourceOf(l).getString("name"), img = server.baseUrl() + "linkimg_" + l.id + ".png";
        String date = l.time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        return Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(l.title) + "</title>"
                + "<meta property=\"og:title\" content=\"" + esc(l.title) + "\">"
                + "<meta property=\"og:description\" content=\"" + esc(l.text) + "\">"
                + "<meta property=\"og:image\" content=\"" + esc(img) + "\">"
                + "<meta property=\"og:site_name\" content=\"" + esc(site) + "\">"
                + "<meta property=\"og:url\" content=\"" + esc(server.baseUrl() + "article.aspx?link=" + l.id) + "\">"
                + "<meta property=\"og:type\" content=\"" + (l.video ? "video.other" : "article") + "\">"
                + "</head><body><h1>" + esc(l.title) + "</h1><p>" + esc(site) + ", " + date + "</p>"
                + "<img src=\"" + esc(img) + "\" alt=\"\"><p>" + esc(l.text) + "</p></body></html>");
    }

    /** The image of a pushed link (large icon of the notification), as a plain-text URL. */
    private synchronized Response notificationImage(Request req) {
        Link l = link(req.param("lid").trim());
        return Response.text(l == null ? "" : server.baseUrl() + "linkimg_" + l.id + ".png");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain PNG of one colour ("#rrggbb"), the placeholder art of logos, photos and thumbnails. */
    static byte[] png(int w, int h, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
