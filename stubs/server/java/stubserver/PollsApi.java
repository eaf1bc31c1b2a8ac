// Part of the backend stand-in (see StubServer): polls. The polls and their earlier vote counts are
// seed data; each user votes once per poll, and the results shown add the stored votes. Poll
// suggestions are stored.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PollsApi {

    private final List<JSONObject> polls = new ArrayList<>();
    /** Votes: poll id -> (uid -> qid). */
    private final Map<String, Map<String, String>> votes = new HashMap<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();

    PollsApi(StubServer server) {
        try {
            JSONArray list = StubServer.seed("polls").getJSONArray("polls");
            for (int i = 0; i < list.length(); i++) polls.add(list.getJSONObject(i));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.on("mobile_json_polls.aspx", this::list);
        server.on("mobile_json_polls_answer.aspx", this::answer);
        server.on("mobile_json_polls_suggest.aspx", this::suggest);
    }

    /** The stored poll suggestions, each with the fields the app sent. */
    public synchronized List<Map<String, String>> pollSuggestions() {
        return new ArrayList<>(suggestions);
    }

    /** The answer (qid) a user voted in a poll, or "" when none. */
    public synchronized String vote(String pollId, String uid) {
        return votes.getOrDefault(pollId, new HashMap<>()).getOrDefault(uid, "");
    }

    /** The votes of one answer: the seed count plus the stored votes. */
    public synchronized int votes(String pollId, String qid) {
        for (JSONObject p : polls) {
            if (!p.optString("id").equals(pollId) || !p.has("answers")) continue;
            JSONArray answers = p.optJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.optJSONObject(i);
                if (!a.optString("qid").equals(qid)) continue;
                int n = a.optInt("votes");
                for (String v : votes.getOrDefault(pollId, new HashMap<>()).values()) if (v.equals(qid)) n++;
                return n;
            }
        }
        return 0;
    }

    private JSONObject poll(String id) {
        for (JSONObject p : polls) if (p.optString("type").equals("poll") && p.optString("id").equals(id)) return p;
        return null;
    }

    private synchronized Response list(Request req) throws JSONException {
        boolean gr = FixturesApi.gr(req);
        String uid = FixturesApi.uid(req);
        JSONArray out = new JSONArray();
        for (JSONObject p : polls) {
            String id = p.getString("id");
            JSONObject o = new JSONObject().put("type", p.getString("type")).put("id", id)
                    .put("voted", !uid.isEmpty() && !vote(id, uid).isEmpty() ? "1" : "0")
                    .put("title", p.has("title") ? p.getString("title") : p.optString(gr ? "gr" : "en"))
                    .put("sby", p.optString("sby")).put("purlt", p.optString("purlt")).put("purl", p.optString("purl"));
            JSONArray questions = new JSONArray();
            JSONArray answers = p.optJSONArray("answers");
            if (answers != null) {
                int all = 0;
                for (int i = 0; i < answers.length(); i++) all += votes(id, answers.getJSONObject(i).getString("qid"));
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject a = answers.getJSONObject(i);
                    questions.put(new JSONObject().put("qid", a.getString("qid")).put("q", a.getString("q"))
                            .put("votes", "" + votes(id, a.getString("qid"))).put("all", "" + all));
                }
            }
            out.put(o.put("questions", questions));
        }
        return Response.json(new JSONObject().put("polls", out));
    }

    private synchronized Response answer(Request req) throws JSONException {
        String uid = FixturesApi.uid(req), pid = req.param("pid").trim(), qid = req.param("qid").trim();
        JSONObject p = poll(pid);
        boolean known = false;
        if (p != null) {
            JSONArray answers = p.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) if (answers.getJSONObject(i).getString("qid").equals(qid)) known = true;
        }
        if (!known || uid.isEmpty()) return Response.text("error");
        Map<String, String> byUser = votes.computeIfAbsent(pid, k -> new LinkedHashMap<>());
        if (byUser.containsKey(uid)) return Response.text("already_voted");
        byUser.put(uid, qid);
        return Response.text("ok");
    }

    private synchronized Response suggest(Request req) {
        boolean gr = FixturesApi.gr(req);
        if (req.param("question").trim().isEmpty() || req.param("a1").trim().isEmpty() || req.param("a2").trim().isEmpty()) {
            return Response.text(gr ? "Συμπληρώστε την ερώτηση και δύο τουλάχιστον απαντήσεις" : "Please fill in the question and at least two answers");
        }
        Map<String, String> s = new LinkedHashMap<>();
        for (String k : new String[]{"question", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10", "suggestby", "suggestemail", "deviceID", "team"}) {
            s.put(k, req.param(k).trim());
        }
        suggestions.add(s);
        return Response.text("post_ok|" + (gr ? "Ευχαριστούμε! Η πρότασή σας στάλθηκε." : "Thank you! Your poll suggestion was sent."));
    }
}
