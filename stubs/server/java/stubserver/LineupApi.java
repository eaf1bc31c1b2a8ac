// Part of the backend stand-in (see StubServer): rate-the-lineup. The lineups of the games are
// seed data; each user rates every player of a game once (1-10), and the game list, the
// per-player vote counts and the players' rating averages are computed from the stored ratings.
// Only our latest played game is open for rating.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LineupApi {

    private final StubServer server;
    private final Map<String, List<String>> lineups = new LinkedHashMap<>();
    /** Ratings: nid -> (uid -> (pid -> 1..10)). */
    private final Map<String, Map<String, Map<String, Integer>>> ratings = new HashMap<>();

    LineupApi(StubServer server) {
        this.server = server;
        JSONObject seed = StubServer.seed("lineup");
        try {
            JSONObject l = seed.getJSONObject("lineups");
            for (java.util.Iterator<String> it = l.keys(); it.hasNext(); ) {
                String nid = it.next();
                List<String> pids = new ArrayList<>();
                for (int i = 0; i < l.getJSONArray(nid).length(); i++) pids.add(l.getJSONArray(nid).getString(i));
                lineups.put(nid, pids);
            }
            // The seed raters' marks are spread over 4..9 by player, game and rater.
            JSONArray raters = seed.getJSONArray("raters"), rated = seed.getJSONArray("rated");
            for (int g = 0; g < rated.length(); g++) {
                String nid = rated.getString(g);
                for (int r = 0; r < raters.length(); r++) {
                    Map<String, Integer> set = new LinkedHashMap<>();
                    for (String pid : lineups.get(nid)) set.put(pid, 4 + (Integer.parseInt(pid) * (7 + r) + Integer.parseInt(nid) * (3 + r * r) + Integer.parseInt(pid) / 3 + r) % 6);
                    ratings.computeIfAbsent(nid, k -> new LinkedHashMap<>()).put(raters.getString(r), set);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("mobile_json_nextgame_lineup.aspx", this::lineup);
        server.on("mobile_json_nextgame_lineup_answer.aspx", this::answer);
        server.on("mobile_json_nextgame_lineup_player.aspx", this::player);
    }

    /** A user's stored ratings of a game (pid -> 1..10), empty when none. */
    public synchronized Map<String, Integer> ratings(String nid, String uid) {
        return new LinkedHashMap<>(ratings.getOrDefault(nid, new HashMap<>()).getOrDefault(uid, new HashMap<>()));
    }

    /** The average rating of a player in a game (0 when unrated). */
    public synchronized double average(String nid, String pid) {
        int[] v = votes(nid, pid);
        return mean(v);
    }

    /**
     * The player's average over the rated league games of a season, "7.3", or "0" (player stats
     * rlavg): the roster opens the player's ratings for the league.
     */
    synchronized String playerAverage(String pid, int season) {
        int[] v = new int[11];
        String league = server.fixtures.compId("Πρωτάθλημα");
        for (FixturesApi.Game g : server.fixtures.games(season, true)) if (g.comp.equals(league)) add(v, votes(g.nid, pid));
        return format(mean(v));
    }

    /** Vote counts per mark (index 1..10) of a player in a game. */
    private int[] votes(String nid, String pid) {
        int[] v = new int[11];
        for (Map<String, Integer> set : ratings.getOrDefault(nid, new HashMap<>()).values()) {
            if (set.containsKey(pid)) v[set.get(pid)]++;
        }
        return v;
    }

    private static void add(int[] into, int[] v) {
        for (int i = 1; i <= 10; i++) into[i] += v[i];
    }

    private static double mean(int[] v) {
        int n = 0, sum = 0;
        for (int i = 1; i <= 10; i++) {
            n += v[i];
            sum += i * v[i];
        }
        return n == 0 ? 0 : sum / (double) n;
    }

    private static String format(double avg) {
        return avg == 0 ? "0" : String.format(Locale.ROOT, "%.1f", avg);
    }

    /** Our latest played game that has a lineup: the one open for rating. */
    private FixturesApi.Game ratable() {
        FixturesApi.Game last = null;
        for (FixturesApi.Game g : server.fixtures.games(0, true)) if (g.played() && lineups.containsKey(g.nid)) last = g;
        return last;
    }

    private String title(FixturesApi.Game g, boolean gr) {
        FixturesApi fx = server.fixtures;
        String h = fx.teamName(g.home, gr), a = fx.teamName(g.away, gr);
        if (g.home.equals(fx.ownTeam())) h = "<b>" + h + "</b>";
        else a = "<b>" + a + "</b>";
        return h + " " + g.score[0] + " - " + g.score[1] + " " + a;
    }

    private String desc(FixturesApi.Game g, boolean gr) {
        return server.fixtures.compName(g.comp, gr) + (g.kickoff == null ? "" : ", " + g.kickoff.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    }

    private static JSONObject entry(String type, String theg, String nid, String desc, String voted, JSONArray players, String dates) throws JSONException {
        return new JSONObject().put("type", type).put("theg", theg).put("nid", nid).put("desc", desc).put("sf", "1")
                .put("voted", voted).put("players", players).put("dates", dates);
    }

    private synchronized Response lineup(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        String uid = FixturesApi.uid(req);
        FixturesApi fx = server.fixtures;
        int season = fx.season(req.param("season"));
        String comp = fx.compId(req.param("compe")), vs = fx.teamId(req.param("vsteam"));
        FixturesApi.Game open = ratable();
        List<FixturesApi.Game> games = new ArrayList<>();
        for (FixturesApi.Game g : fx.games(season, true)) if (g.played() && lineups.containsKey(g.nid)) games.add(g);
        JSONArray rows = new JSONArray();
        rows.put(entry("headerseason", gr ? "Σεζόν" : "Season", "", "", "", new JSONArray(), String.join(".", fx.seasonLabels())));
        rows.put(entry("headercomp", gr ? "Διοργάνωση" : "Competition", "", "", "", new JSONArray(), fx.compOptions(gr)));
        StringBuilder opponents = new StringBuilder(FixturesApi.all(gr) + "|0");
        List<String> seen = new ArrayList<>();
        for (FixturesApi.Game g : games) {
            String o = fx.opponent(g);
            if (!seen.contains(o)) {
                seen.add(o);
                opponents.append('.').append(fx.teamName(o, gr)).append('|').append(o);
            }
        }
        rows.put(entry("headervs", gr ? "Αντίπαλος" : "Opponent", "", "", "", new JSONArray(), opponents.toString()));
        StatsApi stats = server.stats;
        for (int i = games.size() - 1; i >= 0; i--) {
            FixturesApi.Game g = games.get(i);
            if (!comp.isEmpty() && !g.comp.equals(comp) || !vs.isEmpty() && !fx.opponent(g).equals(vs)) continue;
            Map<String, Map<String, Integer>> byUser = ratings.getOrDefault(g.nid, new HashMap<>());
            boolean canRate = g == open && !uid.isEmpty() && !byUser.containsKey(uid);
            JSONArray players = new JSONArray();
            for (String pid : lineups.get(g.nid)) {
                StatsApi.Player p = stats.player(pid);
                players.put(new JSONObject().put("id", pid).put("pname", p.name).put("pface", "pl_" + pid + ".png")
                        .put("pinfo", StatsApi.pinfo(p, gr) + StatsApi.age(p)).put("sf", "1").put("avg", format(mean(votes(g.nid, pid)))));
            }
            String count = byUser.size() + (gr ? " ψήφοι" : " votes");
            rows.put(entry("headergame", title(g, gr), g.nid, desc(g, gr), canRate ? "0" : "1", players, count));
        }
        return Response.json(new JSONObject().put("lineup", rows));
    }

    private synchronized Response answer(Request req) {
        String uid = FixturesApi.uid(req), nid = req.param("nid").trim();
        FixturesApi.Game open = ratable();
        if (uid.isEmpty() || open == null || !open.nid.equals(nid)) return Response.text("error_closed");
        Map<String, Map<String, Integer>> byUser = ratings.computeIfAbsent(nid, k -> new LinkedHashMap<>());
        if (byUser.containsKey(uid)) return Response.text("error_voted");
        Map<String, Integer> set = new LinkedHashMap<>();
        for (String pair : req.param("prates").split(",")) {
            String[] pr = pair.trim().split("\\|");
            if (pr.length != 2 || !lineups.get(nid).contains(pr[0])) return Response.text("error_player");
            int mark;
            try {
                mark = Integer.parseInt(pr[1]);
            } catch (NumberFormatException e) {
                return Response.text("error_rate");
            }
            if (mark < 1 || mark > 10) return Response.text("error_rate");
            set.put(pr[0], mark);
        }
        if (set.size() != lineups.get(nid).size()) return Response.text("error_incomplete");
        byUser.put(uid, set);
        return Response.text("ok");
    }

    private synchronized Response player(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        FixturesApi fx = server.fixtures;
        String nid = req.param("nid").trim(), pid = req.param("pid").trim();
        int season = fx.season(req.param("season"));
        StatsApi.Player p = server.stats.player(pid);
        if (p == null) return Response.json(new JSONObject().put("lineup", new JSONArray()));
        int[] v = new int[11];
        String theg, desc;
        FixturesApi.Game game = nid.isEmpty() ? null : fx.game(nid);
        if (game != null && game.played()) {
            add(v, votes(nid, pid));
            theg = title(game, gr);
            desc = desc(game, gr);
            season = game.season;
        } else {
            String comp = fx.compId(req.param("compe"));
            for (FixturesApi.Game g : fx.games(season, true)) if (comp.isEmpty() || g.comp.equals(comp)) add(v, votes(g.nid, pid));
            theg = (gr ? "Σεζόν <b>" : "Season <b>") + fx.seasonLabel(season) + "</b>";
            desc = comp.isEmpty() ? (gr ? "Όλες οι διοργανώσεις" : "All competitions") : fx.compName(comp, gr);
        }
        int all = 0;
        JSONObject o = new JSONObject();
        for (int i = 1; i <= 10; i++) {
            o.put("v" + i, "" + v[i]);
            all += v[i];
        }
        int[] s = server.stats.stats(p, season);
        o.put("pname", p.name).put("pface", "pl_" + pid + ".png").put("pinfo", StatsApi.pinfo(p, gr) + StatsApi.age(p))
                .put("avg", format(mean(v))).put("allvotes", "" + all).put("sf", "1").put("theg", theg).put("desc", desc).put("dates", "")
                .put("goals", "" + s[2]).put("ycards", "" + s[3]).put("rcards", "" + s[4]).put("appearances", "" + s[0]).put("minsplayed", "" + s[1]);
        return Response.json(new JSONObject().put("lineup", new JSONArray().put(o)));
    }
}
