// Part of the backend stand-in (see StubServer): users (search, browse, profile), friend requests
// and friendships, private messages in threads, read state, blocks and user reports.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps friend requests, friendships, blocks, message threads, messages and user reports in
 * memory, loads its starting data from the "friends" seed at construction, and serves them through
 * endpoints registered on the server. Each handler registered through on, and each test query,
 * runs while holding the lock on the shared accounts object. Relations are stored as "a:b" id
 * strings: pair puts the lower id first, so friendship and thread keys are the same whichever user
 * acts, while request and block keys keep their direction. Thread and message ids come from two
 * counters that start at 1 and only grow.
 */
public final class FriendsApi {

    private static final class Message {
        long id;
        long thread;
        long sender;
        long receiver;
        String text;
        String guid;
        String type;
        long date;
        boolean read;
    }

    private final StubServer server;
    private final Accounts accounts;
    /** Pending requests as "from:to". */
    private final Set<String> requests = new LinkedHashSet<>();
    /** Friendships as "low:high". */
    private final Set<String> friendships = new LinkedHashSet<>();
    /** Blocks as "blocker:blocked". */
    private final Set<String> blocks = new LinkedHashSet<>();
    /** Thread id by "low:high". */
    private final Map<String, Long> threads = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private long nextThread = 1;
    private long nextMessage = 1;

    FriendsApi(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
        try {
            JSONObject seed = StubServer.seed("friends");
            JSONArray f = seed.getJSONArray("friendships");
            for (int i = 0; i < f.length(); i++) friendships.add(pair(f.getJSONArray(i).getLong(0), f.getJSONArray(i).getLong(1)));
            JSONArray q = seed.getJSONArray("requests");
            for (int i = 0; i < q.length(); i++) requests.add(q.getJSONArray(i).getLong(0) + ":" + q.getJSONArray(i).getLong(1));
            JSONArray m = seed.getJSONArray("messages");
            long now = System.currentTimeMillis();
            for (int i = 0; i < m.length(); i++) {
                JSONObject o = m.getJSONObject(i);
                store(o.getLong("sender"), o.getLong("receiver"), o.getString("msg"), "", now - o.getLong("minutesago") * 60000L).read = true;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        on("mobile_json_app_users.aspx", this::users);
        on("mobile_json_app_user_info.aspx", this::userInfo);
        on("mobile_json_friends_newrequest.aspx", this::newRequest);
        on("mobile_json_friends_acceptrequest.aspx", this::acceptRequest);
        on("mobile_json_friends_newrequest_delete.aspx", this::deleteRequest);
        on("mobile_json_friends_unfriend.aspx", this::unfriend);
        on("mobile_json_friends_block.aspx", this::block);
        on("mobile_json_friends_unblock.aspx", this::unblock);
        on("mobile_json_friends_report.aspx", this::report);
        on("mobile_json_friends_newmessage.aspx", this::newMessage);
        on("mobile_json_friends_newmessage_readstate.aspx", this::readState);
        on("mobile_json_friends_messages.aspx", this::messages);
    }

    private void on(String name, StubServer.Endpoint endpoint) {
        server.on(name, r -> {
            synchronized (accounts) {
                return endpoint.handle(r);
            }
        });
    }

    // ---- for tests ----

    public boolean friends(String uidA, String uidB) {
        synchronized (accounts) {
            return friendships.contains(pair(id(uidA), id(uidB)));
        }
    }

    /** Whether a friend request from one user to the other is pending. */
    public boolean requested(String fromUid, String toUid) {
        synchronized (accounts) {
            return requests.contains(id(fromUid) + ":" + id(toUid));
        }
    }

    public boolean blocked(String blockerUid, String blockedUid) {
        synchronized (accounts) {
            return blocks.contains(id(blockerUid) + ":" + id(blockedUid));
        }
    }

    /** The texts of the messages between two users, oldest first. */
    public List<String> messages(String uidA, String uidB) {
        synchronized (accounts) {
            List<String> l = new ArrayList<>();
            Long t = threads.get(pair(id(uidA), id(uidB)));
            for (Message m : messages) if (t != null && m.thread == t) l.add(m.text);
            return l;
        }
    }

    /** Whether the message was read by its receiver. */
    public boolean read(String msgId) {
        synchronized (accounts) {
            for (Message m : messages) if (m.id == id(msgId)) return m.read;
            return false;
        }
    }

    /** The stored user reports (JSON text: reporter, user, thread, reason, reasontxt, block). */
    public List<String> reports() {
        synchronized (accounts) {
            List<String> l = new ArrayList<>();
            for (JSONObject o : reports) l.add(o.toString());
            return l;
        }
    }

    // ---- package helpers for the other areas ----

    /** The request status of another user seen by the viewer: -2 none, -1 sent, 0 received, 1 friends. */
    String reqstatus(long viewer, long other) {
        if (friendships.contains(pair(viewer, other))) return "1";
        if (requests.contains(viewer + ":" + other)) return "-1";
        if (requests.contains(other + ":" + viewer)) return "0";
        return "-2";
    }

    /** The friends list of nicknameinfo: friends (1), requests sent (-1) and received (0). */
    JSONArray friendsOf(long uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (Accounts.User o : accounts.all()) {
            if (o.uid == uid) continue;
            String s = reqstatus(uid, o.uid);
            if (s.equals("-2")) continue;
            a.put(new JSONObject().put("nickname", o.nick()).put("username", "@" + o.uname)
                    .put("user", o.uid).put("status", Integer.parseInt(s)));
        }
        return a;
    }

    void forget(long uid) {
        String me = uid + ":";
        String you = ":" + uid;
        requests.removeIf(k -> k.startsWith(me) || k.endsWith(you));
        friendships.removeIf(k -> k.startsWith(me) || k.endsWith(you));
        blocks.removeIf(k -> k.startsWith(me) || k.endsWith(you));
        threads.keySet().removeIf(k -> k.startsWith(me) || k.endsWith(you));
        messages.removeIf(m -> m.sender == uid || m.receiver == uid);
    }

    JSONArray exportFriends(long uid) throws JSONException {
        JSONArray a = friendsOf(uid);
        for (String b : blocks) {
            if (b.startsWith(uid + ":")) a.put(new JSONObject().put("blocked", b.substring(b.indexOf(':') + 1)));
        }
        return a;
    }

    JSONArray exportMessages(long uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (Message m : messages) if (m.sender == uid || m.receiver == uid) a.put(json(m));
        return a;
    }

    // ---- endpoints ----

    private static long id(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private Message store(long sender, long receiver, String text, String guid, long date) {
        String key = pair(sender, receiver);
        Long t = threads.get(key);
        if (t == null) threads.put(key, t = nextThread++);
        Message m = new Message();
        m.id = nextMessage++;
        m.thread = t;
        m.sender = sender;
        m.receiver = receiver;
        m.text = text;
        m.guid = guid;
        m.type = "1";
        m.date = date;
        messages.add(m);
        return m;
    }

    private static JSONObject json(Message m) throws JSONException {
        return new JSONObject().put("type", "message").put("id", m.id).put("msg", m.text)
                .put("msgdate", Accounts.utc(m.date, "yyyy-MM-dd HH:mm:ss"))
                .put("sender", m.sender).put("receiver", m.receiver).put("thread", m.thread);
    }

    /** The user sending a POST with a valid token (uid or me), or null. */
    private Accounts.User sender(Request r, String field) {
        Accounts.User u = accounts.user(Accounts.p(r, field));
        return u != null && u.token.equals(Accounts.p(r, "utoken")) ? u : null;
    }

    private static Response status(String s) throws JSONException {
        return Response.json(new JSONObject().put("status", s));
    }

    private Response users(Request r) throws JSONException {
        Accounts.User viewer = accounts.user(r.header("U-ID"));
        long me = viewer == null ? 0 : viewer.uid;
        String q = r.param("squery").trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("@")) q = q.substring(1);
        List<Accounts.User> found = new ArrayList<>();
        for (Accounts.User u : accounts.all()) {
            if (u.uid == me || u.nickname.isEmpty() || u.nickname.equals("admin") || u.status.equals("deleted")) continue;
            if (!q.isEmpty() && !u.nickname.toLowerCase(Locale.ROOT).contains(q) && !u.uname.toLowerCase(Locale.ROOT).contains(q)) continue;
            found.add(u);
        }
        found.sort(Comparator.comparing(u -> u.nickname.toLowerCase(Locale.ROOT)));
        JSONArray a = new JSONArray();
        boolean gr = r.param("lang").equals("gr");
        String label = q.isEmpty() ? (gr ? "Μέλη" : "Members") : (gr ? "Αποτελέσματα" : "Search results");
        a.put(new JSONObject().put("nname", found.isEmpty() ? (gr ? "Δεν βρέθηκαν χρήστες" : "No users found") : label)
                .put("uname", "").put("uid", "-1").put("reqstatus", "-2").put("isverified", "0").put("vtype", "2"));
        for (Accounts.User u : found.subList(0, Math.min(50, found.size()))) {
            a.put(new JSONObject().put("nname", u.nickname).put("uname", "@" + u.uname).put("uid", String.valueOf(u.uid))
                    .put("reqstatus", reqstatus(me, u.uid)).put("isverified", u.verified() ? "1" : "0").put("vtype", "1"));
        }
        return Response.json(new JSONObject().put("users", a));
    }

    private Response userInfo(Request r) throws JSONException {
        Accounts.User viewer = accounts.user(r.header("U-ID"));
        Accounts.User u = accounts.byUname(r.param("uname"));
        JSONArray a = new JSONArray();
        if (u != null) {
            JSONObject s = server.wall.stats(u);
            a.put(new JSONObject().put("tposts", s.getString("tposts")).put("treplies", s.getString("treplies"))
                    .put("msince", s.getString("msince")).put("myrepscore", s.getString("myrepscore"))
                    .put("myrep", s.getString("myrep")).put("reqstatus", viewer == null ? "-2" : reqstatus(viewer.uid, u.uid))
                    .put("mybadges", s.getString("mybadges")));
        }
        return Response.json(new JSONObject().put("userinfo", a));
    }

    private Response newRequest(Request r) throws JSONException {
        Accounts.User u = sender(r, "uid");
        Accounts.User to = accounts.user(Accounts.p(r, "receiver"));
        if (u == null || to == null || to == u || !u.verified() || !to.verified()) return status("error");
        if (blocks.contains(to.uid + ":" + u.uid) || blocks.contains(u.uid + ":" + to.uid)) return status("error");
        if (!reqstatus(u.uid, to.uid).equals("-2")) return status("exists");
        requests.add(u.uid + ":" + to.uid);
        return status("ok");
    }

    private Response acceptRequest(Request r) throws JSONException {
        Accounts.User u = sender(r, "uid");
        Accounts.User from = accounts.user(Accounts.p(r, "receiver"));
        if (u == null || from == null) return status("error");
        if (friendships.contains(pair(u.uid, from.uid))) return status("exists");
        if (!requests.remove(from.uid + ":" + u.uid)) return status("error");
        friendships.add(pair(u.uid, from.uid));
        return status("ok");
    }

    private Response deleteRequest(Request r) throws JSONException {
        Accounts.User u = sender(r, "uid");
        Accounts.User other = accounts.user(Accounts.p(r, "receiver"));
        if (u == null || other == null) return status("error");
        boolean removed = requests.remove(u.uid + ":" + other.uid) | requests.remove(other.uid + ":" + u.uid);
        return status(removed ? "ok" : "error");
    }

    private Response unfriend(Request r) {
        Accounts.User u = sender(r, "me");
        if (u == null) return Response.text("error|Your session has expired. Please sign in again");
        long other = id(Accounts.p(r, "user"));
        if (!friendships.remove(pair(u.uid, other))) return Response.text("error|You are not friends with this user");
        Long t = threads.remove(pair(u.uid, other));
        if (t != null) messages.removeIf(m -> m.thread == t);
        return Response.text("unfriend_ok");
    }

    private Response block(Request r) {
        Accounts.User u = sender(r, "me");
        if (u == null) return Response.text("error|Your session has expired. Please sign in again");
        Accounts.User other = accounts.user(Accounts.p(r, "user"));
        if (other == null || other == u) return Response.text("error|User not found");
        blocks.add(u.uid + ":" + other.uid);
        return Response.text("blocked_ok|" + other.nick() + " is blocked and cannot send you messages");
    }

    private Response unblock(Request r) {
        Accounts.User u = sender(r, "me");
        if (u == null) return Response.text("error|Your session has expired. Please sign in again");
        if (!blocks.remove(u.uid + ":" + id(Accounts.p(r, "user")))) return Response.text("error|This user is not blocked");
        return Response.text("unblocked_ok");
    }

    private Response report(Request r) throws JSONException {
        Accounts.User u = sender(r, "me");
        if (u == null) return Response.text("error|Your session has expired. Please sign in again");
        Accounts.User other = accounts.user(Accounts.p(r, "user"));
        if (other == null || other == u) return Response.text("error|User not found");
        boolean block = Accounts.p(r, "block").equals("1");
        reports.add(new JSONObject().put("reporter", String.valueOf(u.uid)).put("user", String.valueOf(other.uid))
                .put("thread", Accounts.p(r, "thread")).put("reason", Accounts.p(r, "reason"))
                .put("reasontxt", Accounts.p(r, "reasontxt")).put("block", block ? "1" : "0"));
        if (block) blocks.add(u.uid + ":" + other.uid);
        return Response.text("report_ok|Thank you. Your report has been sent to the moderators");
    }

    private Response newMessage(Request r) throws JSONException {
        Accounts.User u = sender(r, "uid");
        Accounts.User to = accounts.user(Accounts.p(r, "receiver"));
        String text = Accounts.p(r, "rtext");
        if (u == null || to == null || to == u || text.isEmpty()) return status("error");
        if (blocks.contains(to.uid + ":" + u.uid)) return status("blocked");
        if (!friendships.contains(pair(u.uid, to.uid))) return status("notfriends");
        Message m = store(u.uid, to.uid, text, Accounts.p(r, "msgguid"), System.currentTimeMillis());
        m.type = Accounts.p(r, "msgtype");
        return Response.json(new JSONObject().put("status", "ok").put("thread", m.thread).put("msgid", m.id)
                .put("tempguid", m.guid));
    }

    private Response readState(Request r) throws JSONException {
        Accounts.User u = sender(r, "receiver");
        if (u == null) return status("error");
        long id = id(Accounts.p(r, "msgid"));
        for (Message m : messages) if (m.id == id && m.receiver == u.uid) m.read = true;
        return status("ok");
    }

    /** The viewer comes from the Access-Token header only. */
    private Response messages(Request r) throws JSONException {
        Accounts.User u = accounts.byToken(r.header("Access-Token"));
        if (u == null) {
            return new Response(401, "application/json; charset=utf-8",
                    new JSONObject().put("messages", new JSONArray()).put("status", "invalid_token").toString().getBytes(StandardCharsets.UTF_8));
        }
        long other = id(r.param("p"));
        int limit = (int) Math.max(0, id(r.param("limit")));
        long lastId = Math.max(0, id(r.param("lastid")));
        Long t = threads.get(pair(u.uid, other));
        List<Message> thread = new ArrayList<>();
        for (Message m : messages) if (t != null && m.thread == t && m.id > lastId) thread.add(m);
        JSONArray a = new JSONArray();
        if (lastId == 0 && limit > 0 && thread.size() > limit) {
            thread = thread.subList(thread.size() - limit, thread.size());
            a.put(new JSONObject().put("type", "showall"));
        }
        for (Message m : thread) {
            a.put(json(m));
            if (m.receiver == u.uid) m.read = true;
        }
        if (blocks.contains(u.uid + ":" + other)) a.put(new JSONObject().put("type", "info").put("id", other).put("msg", "blocked"));
        return Response.json(new JSONObject().put("messages", a));
    }
}
