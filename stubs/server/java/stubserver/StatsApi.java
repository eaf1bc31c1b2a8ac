// Part of the backend stand-in (see StubServer): the squad with per-player season statistics (seed),
// likes and dislikes of players per user, and the standings and team statistics, which are computed
// from the results in FixturesApi. Also serves the player photos and flag images.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StatsApi {

    /** One squad member of the seed. stats: season -> {appearances, minutes, goals, yellow, red, man of the match}. */
    static final class Player {
        String id, name, pos, age, country, flag, value, captain, status, scolor, notes, extra, url;
        int likes, nolikes;
        final Map<Integer, int[]> stats = new HashMap<>();
    }

    private static final String[] SORTS_EN = {"Position", "Goals", "Appearances", "Minutes", "Rating", "Likes"};
    private static final String[] SORTS_GR = {"Θέση", "Γκολ", "Συμμετοχές", "Λεπτά", "Βαθμολογία", "Likes"};

    private final StubServer server;
    private final List<Player> players = new ArrayList<>();
    private final List<JSONObject> positions = new ArrayList<>();
    /** Reactions: player id -> (uid -> 1 like | 2 dislike). */
    private final Map<String, Map<String, String>> reactions = new HashMap<>();

    StatsApi(StubServer server) {
        this.server = server;
        JSONObject seed = StubServer.seed("stats");
        try {
            JSONArray pos = seed.getJSONArray("positions");
            for (int i = 0; i < pos.length(); i++) positions.add(pos.getJSONObject(i));
            JSONArray list = seed.getJSONArray("players");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Player p = new Player();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.pos = o.getString("pos");
                p.age = o.getString("age");
                p.country = o.getString("country");
                p.flag = o.getString("flag");
                p.value = o.getString("value");
                p.captain = o.getString("captain");
                p.status = o.getString("status");
                p.scolor = o.getString("scolor");
                p.notes = o.getString("notes");
                p.extra = o.getString("extra");
                p.url = o.getString("url");
                p.likes = o.getInt("likes");
                p.nolikes = o.getInt("nolikes");
                JSONObject st = o.getJSONObject("stats");
                for (Iterator<String> it = st.keys(); it.hasNext(); ) {
                    String s = it.next();
                    JSONArray a = st.getJSONArray(s);
                    int[] v = new int[a.length()];
                    for (int k = 0; k < v.length; k++) v[k] = a.getInt(k);
                    p.stats.put(Integer.parseInt(s), v);
                }
                players.add(p);
                server.on("pl_" + p.id + ".png", req -> Response.bytes("image/png", LinksApi.png(96, 96, "#f5c400")));
            }
            JSONObject flags = seed.getJSONObject("flags");
            for (Iterator<String> it = flags.keys(); it.hasNext(); ) {
                String f = it.next();
                String color = flags.getString(f);
                server.on(f, req -> Response.bytes("image/png", LinksApi.png(24, 16, color)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("mobile_json_player_stats.aspx", this::playerStats);
        server.on("mobile_json_player_stats_likesnolikes.aspx", this::like);
        server.on("mobile_json_standings.aspx", this::standings);
        server.on("mobile_json_stats.aspx", this::stats);
    }

    /** Likes of a player (seed plus users). */
    public synchronized int likes(String pid) {
        return player(pid).likes + count(pid, "1");
    }

    /** Dislikes of a player (seed plus users). */
    public synchronized int nolikes(String pid) {
        return player(pid).nolikes + count(pid, "2");
    }

    /** A user's reaction to a player: "1" like, "2" dislike, "0" none. */
    public synchronized String reaction(String pid, String uid) {
        return reactions.getOrDefault(pid, new HashMap<>()).getOrDefault(uid, "0");
    }

    // ---- read by the lineup area

    Player player(String id) {
        for (Player p : players) if (p.id.equals(id)) return p;
        return null;
    }

    int[] stats(Player p, int season) {
        return p.stats.getOrDefault(season, new int[6]);
    }

    /** "GK, age 31" split as pinfo "GK, age " and age "31"; the coach's pinfo is "Coach". */
    static String pinfo(Player p, boolean gr) {
        return p.pos.equals("Coach") ? (gr ? "Προπονητής" : "Coach") : p.pos + (gr ? ", ηλικία " : ", age ");
    }

    static String age(Player p) {
        return p.pos.equals("Coach") ? "" : p.age;
    }

    // ---- endpoints

    private int count(String pid, String v) {
        int n = 0;
        for (String r : reactions.getOrDefault(pid, new HashMap<>()).values()) if (r.equals(v)) n++;
        return n;
    }

    private String posLabel(String pos, boolean gr) {
        for (JSONObject o : positions) if (o.optString("id").equals(pos)) return o.optString(gr ? "gr" : "en");
        return pos;
    }

    private synchronized Response playerStats(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        String uid = FixturesApi.uid(req);
        FixturesApi fx = server.fixtures;
        int season = fx.season(req.param("season"));
        JSONArray rows = new JSONArray();
        if (!req.param("pid").isEmpty()) {
            Player p = player(req.param("pid").trim());
            if (p != null) {
                int games = 0;
                for (FixturesApi.Game g : fx.games(season, true)) if (g.played()) games++;
                int[] s = stats(p, season);
                rows.put(playerRow(p, season, uid, gr).put("totalgames", "" + games).put("totalmins", "" + games * 90)
                        .put("appearperc", "" + (games == 0 ? 0 : Math.min(100, s[0] * 100 / games)))
                        .put("minsperc", "" + (games == 0 ? 0 : Math.min(100, s[1] * 100 / (games * 90))))
                        .put("url", p.url));
            }
            return Response.json(new JSONObject().put("playerstats", rows));
        }
        boolean lineupBuilder = req.param("getfor").equals("lineupb");
        String posFilter = "";
        for (JSONObject o : positions) {
            if (o.optString("en").equalsIgnoreCase(req.param("pos").trim()) || o.optString("gr").equals(req.param("pos").trim())) posFilter = o.optString("id");
        }
        int sort = 0;
        try {
            sort = Integer.parseInt(req.param("sortpos").trim());
        } catch (NumberFormatException ignored) {
        }
        if (!lineupBuilder) {
            StringBuilder pos = new StringBuilder(gr ? "Όλοι" : "All");
            for (JSONObject o : positions) pos.append('.').append(o.optString(gr ? "gr" : "en"));
            rows.put(header("headerseason", gr ? "Σεζόν" : "Season", String.join(".", fx.seasonLabels())));
            rows.put(header("headerpositions", gr ? "Θέση" : "Position", pos.toString()));
            rows.put(header("headersort", gr ? "Ταξινόμηση" : "Sort by", String.join(".", gr ? SORTS_GR : SORTS_EN)));
        }
        List<Player> list = new ArrayList<>();
        for (Player p : players) if (posFilter.isEmpty() || p.pos.equals(posFilter)) list.add(p);
        if (sort > 0 && !lineupBuilder) {
            final int field = sort;
            list.sort(Comparator.comparingDouble((Player p) -> -sortValue(p, season, field)).thenComparing(p -> p.name));
            for (Player p : list) rows.put(playerRow(p, season, uid, gr));
        } else {
            String group = "";
            for (Player p : list) {
                if (!p.pos.equals(group)) {
                    group = p.pos;
                    rows.put(header("label", posLabel(group, gr), ""));
                }
                rows.put(playerRow(p, season, uid, gr));
            }
        }
        return Response.json(new JSONObject().put("playerstats", rows));
    }

    private double sortValue(Player p, int season, int field) {
        int[] s = stats(p, season);
        switch (field) {
            case 1: return s[2];
            case 2: return s[0];
            case 3: return s[1];
            case 4: return Double.parseDouble(server.lineup.playerAverage(p.id, season));
            default: return likes(p.id);
        }
    }

    private static JSONObject header(String type, String caption, String options) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "pface", "sf", "injured", "goals", "ycards", "rcards", "appearances", "minsplayed", "mnm", "notes",
                "extra", "rlavg", "age", "pstatus", "pscolor", "likes", "nolikes", "mylike", "moneyvalue", "pcflag", "pcountry", "iscaptain"}) o.put(k, "");
        return o.put("type", type).put("pname", caption).put("pinfo", options).put("id", "0");
    }

    private JSONObject playerRow(Player p, int season, String uid, boolean gr) throws JSONException {
        int[] s = stats(p, season);
        return new JSONObject().put("type", "player").put("pname", p.name).put("id", p.id).put("pface", "pl_" + p.id + ".png")
                .put("pinfo", pinfo(p, gr)).put("age", age(p)).put("sf", "1").put("injured", p.status.equals("Injured") ? "1" : "0")
                .put("goals", "" + s[2]).put("ycards", "" + s[3]).put("rcards", "" + s[4]).put("appearances", "" + s[0])
                .put("minsplayed", "" + s[1]).put("mnm", "" + s[5]).put("notes", p.notes).put("extra", p.extra)
                .put("rlavg", server.lineup.playerAverage(p.id, season)).put("pstatus", p.status).put("pscolor", p.scolor)
                .put("likes", "" + likes(p.id)).put("nolikes", "" + nolikes(p.id)).put("mylike", reaction(p.id, uid))
                .put("moneyvalue", p.value).put("pcflag", p.flag).put("pcountry", p.country).put("iscaptain", p.captain);
    }

    private synchronized Response like(Request req) {
        String uid = FixturesApi.uid(req), pid = req.param("pid").trim(), v = req.param("likenolike").trim();
        if (player(pid) == null || uid.isEmpty() || !(v.equals("1") || v.equals("2"))) return Response.text("Please try again");
        Map<String, String> r = reactions.computeIfAbsent(pid, k -> new HashMap<>());
        if (v.equals(r.get(uid))) r.remove(uid);
        else r.put(uid, v);
        return Response.text("post_ok|" + pid + "|" + likes(pid) + "|" + nolikes(pid) + "|" + reaction(pid, uid));
    }

    /** League table of a season from the played league games, up to (excluding) a date if given. */
    private List<int[]> table(List<FixturesApi.Game> games, ZonedDateTime before) {
        Map<String, int[]> t = new LinkedHashMap<>();
        for (FixturesApi.Game g : games) {
            if (!g.comp.equals("league")) continue;
            t.putIfAbsent(g.home, new int[]{Integer.parseInt(g.home), 0, 0, 0, 0, 0, 0, 0});
            t.putIfAbsent(g.away, new int[]{Integer.parseInt(g.away), 0, 0, 0, 0, 0, 0, 0});
            int[] s = g.score;
            if (s == null || (before != null && g.kickoff != null && !g.kickoff.isBefore(before))) continue;
            add(t.get(g.home), s[0], s[1]);
            add(t.get(g.away), s[1], s[0]);
        }
        // {team, played, points, wins, draws, losses, goals for, goals against}
        List<int[]> rows = new ArrayList<>(t.values());
        rows.sort(Comparator.comparingInt((int[] r) -> -r[2]).thenComparingInt(r -> -(r[6] - r[7])).thenComparingInt(r -> -r[6]).thenComparingInt(r -> r[0]));
        return rows;
    }

    private static void add(int[] r, int gf, int ga) {
        r[1]++;
        r[2] += gf > ga ? 3 : gf == ga ? 1 : 0;
        r[gf > ga ? 3 : gf == ga ? 4 : 5]++;
        r[6] += gf;
        r[7] += ga;
    }

    private Response standings(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        FixturesApi fx = server.fixtures;
        int season = fx.season(req.param("season"));
        List<FixturesApi.Game> games = fx.games(season, false);
        ZonedDateTime last = null;
        for (FixturesApi.Game g : games) if (g.comp.equals("league") && g.played() && g.kickoff != null && (last == null || g.kickoff.isAfter(last))) last = g.kickoff;
        List<int[]> now = table(games, null), before = table(games, last == null ? null : last.toLocalDate().atStartOfDay(last.getZone()));
        String updated = last == null ? "" : last.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        JSONArray rows = new JSONArray();
        rows.put(new JSONObject().put("type", "header").put("id", "-1").put("omada", gr ? "Σεζόν" : "Season")
                .put("gamesplayed", String.join(".", fx.seasonLabels())).put("points", "").put("updown", "").put("wins", "")
                .put("loses", "").put("draws", "").put("goalsiper", "").put("goalskata", "").put("updated", updated));
        for (int i = 0; i < now.size(); i++) {
            int[] r = now.get(i);
            int was = 0;
            for (int k = 0; k < before.size(); k++) if (before.get(k)[0] == r[0]) was = k;
            rows.put(new JSONObject().put("type", "team").put("id", "" + r[0]).put("omada", fx.teamName("" + r[0], gr))
                    .put("gamesplayed", "" + r[1]).put("points", "" + r[2]).put("updown", was > i ? "1" : was < i ? "-1" : "0")
                    .put("wins", "" + r[3]).put("loses", "" + r[5]).put("draws", "" + r[4])
                    .put("goalsiper", "" + r[6]).put("goalskata", "" + r[7]).put("updated", updated));
        }
        return Response.json(new JSONObject().put("vathmologia", rows));
    }

    /**
     * One chart entry. StatisticsFragment hands the keys to the chart as (width = names, first
     * series = length, second = extra, third = plots1, labels = dates, max = plots2, colors =
     * plots3, titles = colors); the keys are filled for that order.
     */
    private static JSONObject chart(String type, String title, String width, String first, String second, String third,
                                    String labels, String max, String colors, String titles) throws JSONException {
        return new JSONObject().put("type", type).put("title", title).put("names", width).put("length", first).put("extra", second)
                .put("plots1", third).put("dates", labels).put("plots2", max).put("plots3", colors).put("colors", titles);
    }

    private Response stats(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        FixturesApi fx = server.fixtures;
        int season = fx.season(req.param("season"));
        String comp = fx.compId(req.param("compe"));
        List<FixturesApi.Game> games = new ArrayList<>();
        for (FixturesApi.Game g : fx.games(season, true)) if (g.played() && (comp.isEmpty() || g.comp.equals(comp))) games.add(g);
        JSONArray rows = new JSONArray();
        rows.put(chart("header", gr ? "Σεζόν" : "Season", "", "", "", "", String.join(".", fx.seasonLabels()), "", "", ""));
        rows.put(chart("headercomp", gr ? "Διοργάνωση" : "Competition", "", "", "", "", fx.compOptions(gr), "", "", ""));
        List<String> points = new ArrayList<>(), scored = new ArrayList<>(), conceded = new ArrayList<>(), labels = new ArrayList<>();
        int w = 0, d = 0, l = 0, gf = 0, ga = 0, maxGoals = 1;
        for (FixturesApi.Game g : games) {
            boolean home = g.home.equals(fx.ownTeam());
            int f = home ? g.score[0] : g.score[1], a = home ? g.score[1] : g.score[0];
            char o = fx.outcome(g);
            points.add(o == 'w' ? "3" : o == 'd' ? "1" : "0");
            scored.add("" + f);
            conceded.add("" + a);
            labels.add(fx.teamShort(fx.opponent(g)));
            if (o == 'w') w++;
            else if (o == 'd') d++;
            else l++;
            gf += f;
            ga += a;
            maxGoals = Math.max(maxGoals, Math.max(f, a));
        }
        int n = games.size();
        String width = "" + (90 * (n + 1));
        String perGame = gr ? "ανά αγώνα" : "per game";
        rows.put(chart("1areachart", gr ? "Πορεία (βαθμοί ανά αγώνα)" : "Form (points per game)", width, String.join("-", points), "", "",
                String.join("-", labels), "3", "#72aa00", gr ? "Ν-Ι-Η" : "W-D-L"));
        rows.put(chart("2linechart", gr ? "Γκολ ανά αγώνα" : "Goals per game", width, String.join("-", scored), String.join("-", conceded), "",
                String.join("-", labels), "" + maxGoals, "#72aa00-#cc0000", gr ? "Υπέρ-Κατά" : "Scored-Conceded"));
        rows.put(chart("3barchart", gr ? "Αποτελέσματα" : "Results", "600", "" + w, "" + d, "" + l, "", "" + Math.max(1, n),
                "#578511-#f26522-#ff0000", gr ? "Νίκες-Ισοπαλίες-Ήττες" : "Wins-Draws-Losses"));
        rows.put(chart("2barchart", gr ? "Γκολ" : "Goals", "600", "" + gf, "" + ga, "", "", "" + Math.max(1, Math.max(gf, ga)),
                "#72aa00-#cc0000", gr ? "Υπέρ-Κατά" : "Scored-Conceded"));
        rows.put(chart("2averageschart", gr ? "Μέσοι όροι" : "Averages", "500", avg(gf, n), avg(ga, n), "", "", perGame,
                "#72aa00-#cc0000", gr ? "Υπέρ-Κατά" : "Scored-Conceded"));
        rows.put(chart("3averageschart", gr ? "Βαθμοί" : "Points", "700", "" + (3 * w + d), avg(3 * w + d, n), n == 0 ? "0%" : (100 * w / n) + "%", "",
                n + (gr ? " αγώνες" : " games"), "#578511-#f26522-#0d5eaf", gr ? "Βαθμοί-Ανά αγώνα-Νίκες" : "Points-Per game-Wins"));
        return Response.json(new JSONObject().put("stats", rows));
    }

    private static String avg(int total, int n) {
        return n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", total / (double) n);
    }
}
