// Part of the backend stand-in (see StubServer): the season's fixtures and results (seed, kick-off
// dates relative to the server's start), game predictions per user, the top predictors and the
// next game. Results added with addResult change standings, team statistics and rankings.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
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

public final class FixturesApi {

    /** One game of the seed. The result is set at once (null = not played yet). */
    static final class Game {
        String nid, comp, home, away, channel = "", video = "", tickets = "", scorersHome = "", scorersAway = "";
        int season;
        int[] yellow = {0, 0}, red = {0, 0}, poss = {0, 0};
        ZonedDateTime kickoff;
        volatile int[] score;

        boolean played() {
            return score != null;
        }
    }

    private final StubServer server;
    private final String own;
    private final Map<String, JSONObject> teams = new LinkedHashMap<>();
    private final List<JSONObject> competitions = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final Map<String, String> predictorNames = new HashMap<>();
    /** Predictions: nid -> (uid -> 1 win | 2 draw | 3 lose). */
    private final Map<String, Map<String, String>> predictions = new HashMap<>();
    private final int firstSeasonYear;

    FixturesApi(StubServer server) {
        this.server = server;
        JSONObject seed = StubServer.seed("fixtures");
        LocalDate today = LocalDate.now();
        firstSeasonYear = today.getMonthValue() >= 8 ? today.getYear() : today.getYear() - 1;
        try {
            own = seed.getString("ownteam");
            JSONArray t = seed.getJSONArray("teams");
            for (int i = 0; i < t.length(); i++) teams.put(t.getJSONObject(i).getString("id"), t.getJSONObject(i));
            JSONArray c = seed.getJSONArray("competitions");
            for (int i = 0; i < c.length(); i++) competitions.add(c.getJSONObject(i));
            JSONArray f = seed.getJSONArray("fixtures");
            for (int i = 0; i < f.length(); i++) {
                JSONObject o = f.getJSONObject(i);
                Game g = new Game();
                g.nid = o.getString("nid");
                g.season = o.getInt("season");
                g.comp = o.getString("comp");
                g.home = o.getString("home");
                g.away = o.getString("away");
                g.channel = o.optString("channel");
                g.video = o.optString("video");
                g.tickets = o.optString("tickets");
                if (o.has("time")) {
                    g.kickoff = ZonedDateTime.of(today.plusDays(o.getInt("days")), LocalTime.parse(o.getString("time")), ZoneId.systemDefault());
                }
                if (o.has("score")) g.score = pair(o.getJSONArray("score"));
                if (o.has("scorers")) {
                    g.scorersHome = o.getJSONArray("scorers").getString(0);
                    g.scorersAway = o.getJSONArray("scorers").getString(1);
                }
                if (o.has("yellow")) g.yellow = pair(o.getJSONArray("yellow"));
                if (o.has("red")) g.red = pair(o.getJSONArray("red"));
                if (o.has("poss")) g.poss = pair(o.getJSONArray("poss"));
                games.add(g);
            }
            JSONObject names = seed.getJSONObject("predictors");
            for (Iterator<String> it = names.keys(); it.hasNext(); ) {
                String uid = it.next();
                predictorNames.put(uid, names.getString(uid));
            }
            JSONObject p = seed.getJSONObject("predictions");
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String uid = it.next();
                JSONObject byGame = p.getJSONObject(uid);
                for (Iterator<String> it2 = byGame.keys(); it2.hasNext(); ) {
                    String nid = it2.next();
                    predictions.computeIfAbsent(nid, k -> new LinkedHashMap<>()).put(uid, byGame.getString(nid));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("mobile_json_fixtures.aspx", this::fixtures);
        server.on("mobile_json_gameprediction_answer.aspx", this::predict);
        server.on("mobile_json_gameprediction_toppredictors.aspx", this::topPredictors);
        server.on("mobile_json_gameprediction_toppredictors_view.aspx", this::predictor);
        server.on("mobile_json_nextgame.aspx", this::nextGame);
    }

    /** Enters the result of a game (our team's or another league game); it counts as played from now on. */
    public synchronized void addResult(String nid, int homeGoals, int awayGoals) {
        game(nid).score = new int[]{homeGoals, awayGoals};
    }

    /** The stored prediction of a user for a game ("1" win, "2" draw, "3" lose), or "". */
    public synchronized String prediction(String nid, String uid) {
        Map<String, String> p = predictions.get(nid);
        return p == null || !p.containsKey(uid) ? "" : p.get(uid);
    }

    /** The id of the next game of our team (what NextGameBox shows), or "" when none. */
    public synchronized String nextGameId() {
        Game g = next();
        return g == null ? "" : g.nid;
    }

    // ---- read by the lineup and stats areas

    String ownTeam() {
        return own;
    }

    synchronized Game game(String nid) {
        for (Game g : games) if (g.nid.equals(nid)) return g;
        return null;
    }

    /** Games of a season (0 current, -1 previous) in kick-off order, TBA last; ours only or all. */
    synchronized List<Game> games(int season, boolean oursOnly) {
        List<Game> list = new ArrayList<>();
        for (Game g : games) {
            if (g.season == season && (!oursOnly || g.home.equals(own) || g.away.equals(own))) list.add(g);
        }
        list.sort(Comparator.comparing((Game g) -> g.kickoff == null ? ZonedDateTime.now().plusYears(10) : g.kickoff));
        return list;
    }

    List<String> seasonLabels() {
        List<String> list = new ArrayList<>();
        for (int s = 0; s >= -1; s--) list.add(seasonLabel(s));
        return list;
    }

    String seasonLabel(int season) {
        int y = firstSeasonYear + season;
        return y + "-" + String.format("%02d", (y + 1) % 100);
    }

    /** The season of a label; "" or an unknown label gives the current one. */
    int season(String label) {
        for (int s = 0; s >= -1; s--) if (seasonLabel(s).equals(label.trim())) return s;
        return 0;
    }

    String teamName(String id, boolean gr) {
        return teams.get(id).optString(gr ? "gr" : "en");
    }

    String teamShort(String id) {
        return teams.get(id).optString("short");
    }

    /** The team id whose name (in either language) is the label, or "" for "all". */
    String teamId(String label) {
        for (JSONObject t : teams.values()) {
            if (t.optString("en").equalsIgnoreCase(label.trim()) || t.optString("gr").equalsIgnoreCase(label.trim())) return t.optString("id");
        }
        return "";
    }

    String compName(String id, boolean gr) {
        for (JSONObject c : competitions) if (c.optString("id").equals(id)) return c.optString(gr ? "gr" : "en");
        return "";
    }

    /** The competition id whose name (in either language) is the label, or "" for "all". */
    String compId(String label) {
        for (JSONObject c : competitions) {
            if (c.optString("en").equalsIgnoreCase(label.trim()) || c.optString("gr").equalsIgnoreCase(label.trim()) || c.optString("id").equals(label.trim())) return c.optString("id");
        }
        return "";
    }

    /** "All" plus the competition names, "."-separated (the spinner options). */
    String compOptions(boolean gr) {
        StringBuilder sb = new StringBuilder(all(gr));
        for (JSONObject c : competitions) sb.append('.').append(c.optString(gr ? "gr" : "en"));
        return sb.toString();
    }

    static String all(boolean gr) {
        return gr ? "Όλες" : "All";
    }

    String opponent(Game g) {
        return g.home.equals(own) ? g.away : g.home;
    }

    /** 'w', 'd' or 'l' for our team in a played game. */
    char outcome(Game g) {
        int[] s = g.score;
        int ours = g.home.equals(own) ? s[0] : s[1], theirs = g.home.equals(own) ? s[1] : s[0];
        return ours > theirs ? 'w' : ours == theirs ? 'd' : 'l';
    }

    /** "Sun 12/10/2025 19:30" in the device's zone, or "{nil}" when the date is not known. */
    static String dateText(ZonedDateTime t, ZoneId zone, boolean gr) {
        if (t == null) return "{nil}";
        return t.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", gr ? Locale.forLanguageTag("el") : Locale.ENGLISH));
    }

    /** The device's zone from the tzone parameter ("+02:00", whose "+" arrives as a space), else this machine's. */
    static ZoneId zone(Request req) {
        String tz = req.param("tzone").trim();
        if (tz.isEmpty()) return ZoneId.systemDefault();
        try {
            return ZoneOffset.of(tz.startsWith("-") || tz.startsWith("+") ? tz : "+" + tz);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    static boolean gr(Request req) {
        return req.param("lang").equals("gr");
    }

    /** The user of a request: U-ID on GETs, uid (or me) in POST bodies. */
    static String uid(Request req) {
        if (!req.param("uid").isEmpty()) return req.param("uid").trim();
        if (!req.param("me").isEmpty()) return req.param("me").trim();
        return req.header("U-ID").trim();
    }

    // ---- endpoints

    private synchronized Response fixtures(Request req) throws JSONException {
        boolean gr = gr(req), list = req.param("islist").equals("1");
        ZoneId zone = zone(req);
        String uid = uid(req);
        int season = list ? 0 : season(req.param("season"));
        String comp = list ? "" : compId(req.param("compe"));
        String vs = list ? "" : teamId(req.param("vsteam"));
        JSONArray rows = new JSONArray();
        List<Game> all = games(season, true);
        rows.put(row("header", gr ? "Σεζόν" : "Season", String.join(".", seasonLabels()), "0"));
        rows.put(row("headercomp", gr ? "Διοργάνωση" : "Competition", compOptions(gr), "0"));
        StringBuilder opponents = new StringBuilder(all(gr));
        List<String> seen = new ArrayList<>();
        for (Game g : all) {
            if (!seen.contains(opponent(g))) {
                seen.add(opponent(g));
                opponents.append('.').append(teamName(opponent(g), gr));
            }
        }
        rows.put(row("headervs", gr ? "Αντίπαλος" : "Opponent", opponents.toString(), "0"));
        List<Game> upcoming = new ArrayList<>(), finished = new ArrayList<>();
        for (Game g : all) {
            if ((comp.isEmpty() || g.comp.equals(comp)) && (vs.isEmpty() || opponent(g).equals(vs))) (g.played() ? finished : upcoming).add(g);
        }
        StringBuilder form = new StringBuilder();
        for (Game g : finished.subList(Math.max(0, finished.size() - 5), finished.size())) {
            char o = outcome(g);
            if (form.length() > 0) form.append('.');
            form.append(gr ? (o == 'w' ? "Ν" : o == 'd' ? "Ι" : "Η") : String.valueOf(Character.toUpperCase(o)));
        }
        rows.put(row("headerresrow", gr ? "Φόρμα" : "Form", form.toString(), "0"));
        if (!upcoming.isEmpty()) rows.put(row("label", gr ? "Επόμενοι Αγώνες" : "Next games", "", "1"));
        for (int i = 0; i < upcoming.size(); i++) rows.put(gameRow(upcoming.get(i), uid, gr, zone, i == 0 ? "4" : "3", list));
        if (!finished.isEmpty()) rows.put(row("label", gr ? "Προηγούμενοι Αγώνες" : "Finished", "", "1"));
        for (int i = finished.size() - 1; i >= 0; i--) rows.put(gameRow(finished.get(i), uid, gr, zone, "2", list));
        return Response.json(new JSONObject().put("fixtures", rows));
    }

    /** A header, label or result-strip row: the caption in theg and gtype, the options in dates. */
    private static JSONObject row(String type, String title, String options, String vtype) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"vid", "nid", "t1", "t2", "score", "lor", "res", "prewin", "predraw", "prelose", "preall", "mypre",
                "balliper", "ballkata", "tv", "channel", "vtext", "extra", "yellowiper", "yellowkata", "rediper", "redkata", "scoreriper",
                "scorerkata", "played", "year", "month", "day", "hour", "mins", "gipedo", "gipedomap", "ttext", "turl"}) o.put(k, "");
        return o.put("type", type).put("gtype", title).put("theg", title).put("dates", options).put("vtype", vtype);
    }

    private JSONObject gameRow(Game g, String uid, boolean gr, ZoneId zone, String vtype, boolean list) throws JSONException {
        boolean played = g.played();
        boolean home = g.home.equals(own);
        String when = dateText(g.kickoff, zone, gr) + "|" + compName(g.comp, gr);
        Map<String, String> p = predictions.getOrDefault(g.nid, new HashMap<>());
        int[] counts = new int[4];
        for (String v : p.values()) counts[Integer.parseInt(v)]++;
        String mine = p.containsKey(uid) ? p.get(uid) : open(g) ? "0" : "4";
        JSONObject home1 = teams.get(g.home);
        ZonedDateTime k = g.kickoff == null ? null : g.kickoff.withZoneSameInstant(zone);
        boolean countdown = k != null && !played;
        return new JSONObject()
                .put("type", "g").put("vtype", vtype)
                .put("gtype", when).put("dates", when)
                .put("theg", teamName(g.home, gr) + " - " + teamName(g.away, gr))
                .put("vid", played ? g.video : "").put("vtext", played && !g.video.isEmpty() ? (gr ? "Βίντεο" : "Highlights") : "")
                .put("nid", g.nid)
                .put("t1", list ? teamName(opponent(g), gr) : teamName(g.home, gr))
                .put("t2", list ? teamName(opponent(g), gr) : teamName(g.away, gr))
                .put("score", played ? g.score[0] + " - " + g.score[1] : "vs")
                .put("lor", home ? "1" : "0")
                .put("res", played ? String.valueOf(outcome(g)) : "")
                .put("prewin", "" + counts[1]).put("predraw", "" + counts[2]).put("prelose", "" + counts[3]).put("preall", "" + p.size())
                .put("mypre", mine)
                .put("balliper", played && g.poss[0] > 0 ? g.poss[0] + "%" : "0").put("ballkata", played && g.poss[1] > 0 ? g.poss[1] + "%" : "0")
                .put("tv", g.channel.isEmpty() ? "0" : "1").put("channel", g.channel)
                .put("extra", countdown ? String.format("%02d:%02d", k.getHour(), k.getMinute()) : "")
                .put("yellowiper", played ? "" + g.yellow[0] : "").put("yellowkata", played ? "" + g.yellow[1] : "")
                .put("rediper", played ? "" + g.red[0] : "").put("redkata", played ? "" + g.red[1] : "")
                .put("scoreriper", played ? g.scorersHome : "").put("scorerkata", played ? g.scorersAway : "")
                .put("played", played ? "1" : "0")
                .put("year", countdown ? "" + k.getYear() : "").put("month", countdown ? "" + (k.getMonthValue() - 1) : "")
                .put("day", countdown ? "" + k.getDayOfMonth() : "").put("hour", countdown ? "" + k.getHour() : "")
                .put("mins", countdown ? "" + k.getMinute() : "")
                .put("gipedo", home1.optString("stadium")).put("gipedomap", home1.optString("map"))
                .put("ttext", !played && !g.tickets.isEmpty() ? (gr ? "Εισιτήρια" : "Tickets") : "")
                .put("turl", played ? "" : g.tickets);
    }

    /** Predictions are taken until kick-off of a game with a known date. */
    private static boolean open(Game g) {
        return !g.played() && (g.kickoff == null || g.kickoff.isAfter(ZonedDateTime.now()));
    }

    private synchronized Response predict(Request req) {
        String uid = uid(req), pre = req.param("pre").trim();
        Game g = game(req.param("nid").trim());
        if (g == null || uid.isEmpty() || !(pre.equals("1") || pre.equals("2") || pre.equals("3"))) return Response.text("error");
        if (!open(g)) return Response.text("closed");
        Map<String, String> p = predictions.computeIfAbsent(g.nid, k -> new LinkedHashMap<>());
        if (p.containsKey(uid)) return Response.text("already_predicted");
        p.put(uid, pre);
        return Response.text("ok");
    }

    /** Hits and total of one user over the played games of the current season: {hits, total}. */
    private int[] record(String uid) {
        int[] r = new int[2];
        for (Game g : games(0, true)) {
            String p = predictions.getOrDefault(g.nid, new HashMap<>()).get(uid);
            if (!g.played() || p == null) continue;
            r[1]++;
            if ("wdl".charAt(Integer.parseInt(p) - 1) == outcome(g)) r[0]++;
        }
        return r;
    }

    /** Users with a prediction on a played game, best first (hits, then fewer tries). */
    private List<String> ranking() {
        List<String> users = new ArrayList<>();
        for (Map<String, String> p : predictions.values()) {
            for (String uid : p.keySet()) if (!users.contains(uid) && record(uid)[1] > 0) users.add(uid);
        }
        users.sort(Comparator.comparingInt((String u) -> -record(u)[0]).thenComparingInt(u -> record(u)[1]).thenComparing(u -> u));
        return users;
    }

    private String name(String uid) {
        String n = server.accounts.nickname(uid);
        if (!n.isEmpty()) return n;
        return predictorNames.containsKey(uid) ? predictorNames.get(uid) : "User " + uid;
    }

    private synchronized Response topPredictors(Request req) throws JSONException {
        String me = uid(req);
        List<String> ranking = ranking();
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ranking.size(); i++) {
            String uid = ranking.get(i);
            if (i >= 10 && !uid.equals(me)) continue;
            rows.put(new JSONObject().put("id", uid).put("nickname", name(uid)).put("pos", "" + (i + 1))
                    .put("hits", "" + record(uid)[0]).put("isme", uid.equals(me) ? "1" : "0").put("season", seasonLabel(0)));
        }
        return Response.json(new JSONObject().put("toppredictors", rows));
    }

    private synchronized Response predictor(Request req) throws JSONException {
        boolean gr = gr(req);
        String uid = req.param("uid").trim();
        int pos = ranking().indexOf(uid);
        int[] r = record(uid);
        JSONArray rows = new JSONArray();
        List<Game> list = games(0, true);
        for (int i = list.size() - 1; i >= 0; i--) {
            Game g = list.get(i);
            String p = predictions.getOrDefault(g.nid, new HashMap<>()).get(uid);
            if (p == null) continue;
            String mine = String.valueOf("wdl".charAt(Integer.parseInt(p) - 1));
            String res = g.played() ? String.valueOf(outcome(g)) : "";
            String date = g.kickoff == null ? "{nil}" : g.kickoff.format(DateTimeFormatter.ofPattern("dd/MM/yy"));
            rows.put(new JSONObject().put("type", "g").put("theg", teamName(g.home, gr) + " - " + teamName(g.away, gr))
                    .put("gtype", date + "|" + compName(g.comp, gr))
                    .put("t1", teamName(opponent(g), gr)).put("t2", teamName(opponent(g), gr))
                    .put("score", g.played() ? g.score[0] + " - " + g.score[1] : "vs").put("found", mine.equals(res) ? "1" : "0")
                    .put("lor", g.home.equals(own) ? "1" : "0").put("res", res).put("mypre", mine)
                    .put("extra", g.kickoff == null ? "" : g.kickoff.format(DateTimeFormatter.ofPattern("HH:mm"))));
        }
        JSONObject o = new JSONObject().put("nickname", name(uid)).put("uname", "").put("pos", pos < 0 ? "-" : "" + (pos + 1))
                .put("hits", "" + r[0]).put("total", "" + r[1]).put("season", seasonLabel(0)).put("games", rows);
        return Response.json(new JSONObject().put("predictor", new JSONArray().put(o)));
    }

    /** Our next game not yet played: the earliest dated one, else one still without a date. */
    private Game next() {
        for (Game g : games(0, true)) if (!g.played()) return g;
        return null;
    }

    private synchronized Response nextGame(Request req) throws JSONException {
        boolean gr = gr(req);
        Game g = next();
        JSONObject o = new JSONObject();
        if (g == null) {
            for (String k : new String[]{"thegame", "thegame2", "thegamedate", "thegamedate2", "year", "month", "day", "hour", "mins", "gtype", "tv", "channel"}) o.put(k, "");
            return Response.json(new JSONObject().put("nextgame", new JSONArray().put(o.put("hasgame", "0"))));
        }
        String h = teamName(g.home, gr), a = teamName(g.away, gr);
        ZonedDateTime k = g.kickoff == null ? null : g.kickoff.withZoneSameInstant(zone(req));
        String date = dateText(g.kickoff, zone(req), gr);
        o.put("hasgame", "1")
                .put("thegame", g.home.equals(own) ? "<b>" + h + "</b> - " + a : h + " - <b>" + a + "</b>")
                .put("thegame2", h + " - " + a)
                .put("thegamedate", k == null ? "{nil}" : "<b>" + date.substring(0, date.length() - 6) + "</b>" + date.substring(date.length() - 6))
                .put("thegamedate2", date)
                .put("year", k == null ? "" : "" + k.getYear()).put("month", k == null ? "" : "" + (k.getMonthValue() - 1))
                .put("day", k == null ? "" : "" + k.getDayOfMonth()).put("hour", k == null ? "" : "" + k.getHour())
                .put("mins", k == null ? "" : "" + k.getMinute())
                .put("gtype", compName(g.comp, gr) + ", " + teams.get(g.home).optString("stadium"))
                .put("tv", g.channel.isEmpty() ? "0" : "1").put("channel", g.channel);
        return Response.json(new JSONObject().put("nextgame", new JSONArray().put(o)));
    }

    private static int[] pair(JSONArray a) throws JSONException {
        return new int[]{a.getInt(0), a.getInt(1)};
    }
}
