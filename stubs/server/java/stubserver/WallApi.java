// Part of the backend stand-in (see StubServer): the Wall. Posts and replies, likes/dislikes,
// reports, edits within the edit window, photos, hashtags, the profile (nicknameinfo), the wall
// key and the wall terms page.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WallApi {

    /** Seconds a post stays editable after it was made. */
    static final int EDIT_SECONDS = 300;
    /** Distinct reports that hide a post. */
    static final int REPORTS_TO_HIDE = 3;
    private static final Pattern HASHTAG = Pattern.compile("#\\w+", Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern LINK = Pattern.compile("(?i)\\b((https?|ftp)://|www\\.)\\S+");

    private static final class Post {
        long id;
        long parent;
        long uid;
        String nick = "";
        String text = "";
        String mentions = "";
        long date;
        boolean edited;
        boolean pinned;
        int wptype = 1;
        boolean isalert;
        String np = "";
        String bg = "";
        String img = "";
        byte[] photo;
        String url = "";
        String urlt = "";
        String urltype = "0";
        final Map<Long, Integer> reactions = new LinkedHashMap<>();
        final Set<Long> reports = new LinkedHashSet<>();
    }

    private final StubServer server;
    private final Accounts accounts;
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final Map<String, String> hashtagInfo = new LinkedHashMap<>();
    private long nextId = 1;

    WallApi(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
        try {
            JSONObject seed = StubServer.seed("wall");
            long now = System.currentTimeMillis();
            JSONArray list = seed.getJSONArray("posts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Post p = new Post();
                p.id = o.getLong("id");
                p.parent = o.optLong("parent");
                p.uid = o.optLong("uid");
                Accounts.User u = accounts.user(p.uid);
                p.nick = o.optString("t", u == null ? "" : u.nick());
                p.text = o.getString("c");
                p.mentions = o.optString("mentions");
                p.date = now - o.getLong("minutesago") * 60000L;
                p.pinned = o.optBoolean("pinned");
                p.wptype = o.optInt("wptype", 1);
                p.isalert = o.optBoolean("isalert");
                p.np = o.optString("np");
                p.bg = o.optString("bg");
                p.img = o.optString("img");
                if (o.has("photocolor")) p.photo = InfoTagsApi.png(320, 200, Integer.parseInt(o.getString("photocolor").substring(1), 16));
                p.url = o.optString("url");
                p.urlt = o.optString("urlt");
                p.urltype = o.optString("urltype", "0");
                JSONArray likes = o.optJSONArray("likes");
                for (int k = 0; likes != null && k < likes.length(); k++) p.reactions.put(likes.getLong(k), 1);
                JSONArray dislikes = o.optJSONArray("dislikes");
                for (int k = 0; dislikes != null && k < dislikes.length(); k++) p.reactions.put(dislikes.getLong(k), 2);
                posts.put(p.id, p);
                nextId = Math.max(nextId, p.id + 1);
            }
            JSONArray tags = seed.getJSONArray("hashtags");
            for (int i = 0; i < tags.length(); i++) {
                hashtagInfo.put(tags.getJSONObject(i).getString("hashtag"), tags.getJSONObject(i).getString("hashinfo"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        on("mobile_json_wall_posts.aspx", this::wallPosts);
        on("mobile_json_wall_newpost.aspx", this::newPost);
        on("mobile_json_wall_post_edit.aspx", this::postEdit);
        on("mobile_json_wall_post_edit_update.aspx", this::postEditUpdate);
        on("mobile_json_wall_likesnolikes.aspx", this::likeNoLike);
        on("mobile_json_wall_viewlikesnolikes.aspx", this::viewLikes);
        on("mobile_json_wall_report.aspx", this::report);
        on("mobile_json_wall_nicknameinfo.aspx", this::nicknameInfo);
        on("mobile_json_wall_hashtags.aspx", this::hashtags);
        on("mobile_json_wall_key.aspx", this::wallKey);
        on("wall_terms_rules.aspx", this::terms);
        on("mobile_json_wall_posts_getphoto.aspx", this::photo);
    }

    private void on(String name, StubServer.Endpoint endpoint) {
        server.on(name, r -> {
            synchronized (accounts) {
                return endpoint.handle(r);
            }
        });
    }

    // ---- for tests ----

    /** The id of the newest post or reply, or "" when there is none. */
    public String lastPostId() {
        synchronized (accounts) {
            long last = 0;
            for (long id : posts.keySet()) last = Math.max(last, id);
            return last == 0 ? "" : String.valueOf(last);
        }
    }

    /** The stored text of a post or reply, or null when it does not exist. */
    public String text(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p == null ? null : p.text;
        }
    }

    /** The parent post id of a reply, "0" for a top-level post, null when it does not exist. */
    public String parent(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p == null ? null : String.valueOf(p.parent);
        }
    }

    /** The stored mentions of a post or reply, or null when it does not exist. */
    public String mentionsOf(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p == null ? null : p.mentions;
        }
    }

    public boolean edited(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p != null && p.edited;
        }
    }

    public int likes(String pid) {
        return count(pid, 1);
    }

    public int dislikes(String pid) {
        return count(pid, 2);
    }

    public int reports(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p == null ? 0 : p.reports.size();
        }
    }

    /** Whether the post is hidden by moderation (shown with bp "1"). */
    public boolean hidden(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p != null && blocked(p);
        }
    }

    /** The stored photo bytes of a post or reply, or null. */
    public byte[] photoBytes(String pid) {
        synchronized (accounts) {
            Post p = post(pid);
            return p == null ? null : p.photo;
        }
    }

    /** The hashtags found in the posts' texts. */
    public List<String> hashtags() {
        synchronized (accounts) {
            return new ArrayList<>(postTags().keySet());
        }
    }

    /** The Wall-Key of a user, "" until the key page was asked for. */
    public String wallKey(String uid) {
        synchronized (accounts) {
            Accounts.User u = accounts.user(uid);
            return u == null ? "" : u.wallKey;
        }
    }

    private int count(String pid, int kind) {
        synchronized (accounts) {
            Post p = post(pid);
            if (p == null) return 0;
            int n = 0;
            for (int v : p.reactions.values()) if (v == kind) n++;
            return n;
        }
    }

    // ---- package helpers for the other areas ----

    /** Removes a deleted account's posts, replies and reactions. */
    void forget(long uid) {
        Set<Long> gone = new HashSet<>();
        for (Post p : posts.values()) if (p.uid == uid && p.parent == 0) gone.add(p.id);
        posts.values().removeIf(p -> p.uid == uid || gone.contains(p.parent));
        for (Post p : posts.values()) {
            p.reactions.remove(uid);
            p.reports.remove(uid);
        }
    }

    JSONArray export(long uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (Post p : posts.values()) {
            if (p.uid != uid) continue;
            a.put(new JSONObject().put("id", String.valueOf(p.id)).put("parentid", String.valueOf(p.parent))
                    .put("text", p.text).put("date", Accounts.utc(p.date, "yyyy-MM-dd HH:mm:ss"))
                    .put("photo", p.photo != null ? "1" : "0"));
        }
        return a;
    }

    /**
     * A user's wall figures: tposts, treplies, msince, tlikesin, tdislikesin, tlikesout,
     * tdislikesout, myrepscore, myrep, mybadges, verified.
     */
    JSONObject stats(Accounts.User u) throws JSONException {
        int tposts = 0, treplies = 0, likesIn = 0, dislikesIn = 0, likesOut = 0, dislikesOut = 0;
        for (Post p : posts.values()) {
            if (p.wptype != 1) continue;
            if (p.uid == u.uid) {
                if (p.parent == 0) tposts++; else treplies++;
                for (int v : p.reactions.values()) if (v == 1) likesIn++; else dislikesIn++;
            }
            Integer mine = p.reactions.get(u.uid);
            if (mine != null && mine == 1) likesOut++;
            if (mine != null && mine == 2) dislikesOut++;
        }
        int years = (int) ((System.currentTimeMillis() - u.created) / (365L * 86400000L));
        String badges = "0|" + stars(tposts + treplies) + "|" + (float) years + "|" + (tposts + treplies) / 1000 + "|"
                + likesIn / 1000 + "|" + (u.verified() ? "1" : "0") + "|0|" + (u.verified() ? "1" : "0");
        return new JSONObject().put("tposts", String.valueOf(tposts)).put("treplies", String.valueOf(treplies))
                .put("msince", "Member since " + Accounts.utc(u.created, "dd MMM yyyy"))
                .put("tlikesin", String.valueOf(likesIn)).put("tdislikesin", String.valueOf(dislikesIn))
                .put("tlikesout", String.valueOf(likesOut)).put("tdislikesout", String.valueOf(dislikesOut))
                .put("myrepscore", String.valueOf(likesIn - dislikesIn)).put("myrep", rep(likesIn, dislikesIn))
                .put("mybadges", badges).put("verified", u.verified() ? "1" : "0");
    }

    private static int stars(int posts) {
        return Math.min(5, posts / 5);
    }

    private static String rep(int likes, int dislikes) {
        if (likes + dislikes == 0) return "-1";
        return String.format(Locale.ROOT, "%.1f", 5.0 * likes / (likes + dislikes));
    }

    // ---- endpoints ----

    private Post post(String pid) {
        try {
            return posts.get(Long.parseLong(pid.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean blocked(Post p) {
        return p.reports.size() >= REPORTS_TO_HIDE;
    }

    private List<Post> replies(Post p) {
        List<Post> l = new ArrayList<>();
        for (Post r : posts.values()) if (r.parent == p.id) l.add(r);
        l.sort(Comparator.comparingLong(r -> r.date));
        return l;
    }

    private static String ago(long date) {
        long s = (System.currentTimeMillis() - date) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return s / 60 + (s / 60 == 1 ? " min ago" : " mins ago");
        if (s < 86400) return s / 3600 + (s / 3600 == 1 ? " hour ago" : " hours ago");
        return Accounts.utc(date, "dd MMM yyyy HH:mm");
    }

    private boolean matches(Post p, String filter, long viewer, String tag) {
        List<Post> thread = replies(p);
        thread.add(0, p);
        for (Post t : thread) {
            switch (filter) {
                case "30": if (t.photo != null || !t.img.isEmpty()) return true; break;
                case "40": if (viewer != 0 && t.uid == viewer) return true; break;
                case "50":
                    for (String m : t.mentions.split(",")) if (viewer != 0 && m.startsWith(viewer + "|")) return true;
                    break;
                case "60": if (!t.url.isEmpty() || LINK.matcher(t.text).find()) return true; break;
                case "70": if (t.isalert || t.wptype == 4) return true; break;
                case "80":
                    Matcher m = HASHTAG.matcher(t.text);
                    while (m.find()) if (m.group().equalsIgnoreCase(tag)) return true;
                    break;
                default: return true;
            }
        }
        return false;
    }

    private long activity(Post p) {
        long last = p.date;
        for (Post r : replies(p)) last = Math.max(last, r.date);
        return last;
    }

    private Response wallPosts(Request r) throws JSONException {
        long viewer = viewer(r);
        String filter = r.param("filter").isEmpty() ? "10" : r.param("filter");
        String tag = r.param("ht").trim();
        if (!tag.isEmpty() && !tag.startsWith("#")) tag = "#" + tag;
        boolean newRepliesOnTop = !r.param("nrot").equals("0");
        List<Post> top = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.parent == 0 && matches(p, filter, viewer, tag)) top.add(p);
        }
        Comparator<Post> order = Comparator.comparing((Post p) -> p.wptype != 4).thenComparing(p -> !p.pinned);
        if (filter.equals("20")) {
            top.removeIf(p -> count(String.valueOf(p.id), 1) == 0);
            order = order.thenComparing(p -> -count(String.valueOf(p.id), 1));
        }
        order = order.thenComparing(p -> -(newRepliesOnTop ? activity(p) : p.date));
        top.sort(order);
        JSONArray a = new JSONArray();
        for (Post p : top) {
            JSONObject o = item(p, viewer, false);
            JSONArray sub = new JSONArray();
            for (Post s : replies(p)) sub.put(item(s, viewer, true));
            o.put("sub", sub);
            a.put(o);
        }
        return Response.json(new JSONObject().put("wallposts", a));
    }

    private JSONObject item(Post p, long viewer, boolean reply) throws JSONException {
        Accounts.User u = accounts.user(p.uid);
        boolean hide = blocked(p);
        boolean alert = p.wptype == 4;
        String nick = u != null ? u.nick() : p.nick;
        String uname = alert || u == null ? "" : "@" + u.uname;
        int likes = 0, nolikes = 0;
        for (int v : p.reactions.values()) if (v == 1) likes++; else nolikes++;
        Integer mine = p.reactions.get(viewer);
        long left = EDIT_SECONDS - (System.currentTimeMillis() - p.date) / 1000;
        boolean editable = p.uid == viewer && viewer != 0 && left > 0 && !hide && !alert;
        JSONObject s = u == null ? null : stats(u);
        String img = hide ? "" : p.photo != null ? "p" + p.id + ".png" : p.img;
        JSONObject o = new JSONObject();
        o.put(reply ? "subid" : "id", String.valueOf(p.id));
        o.put(reply ? "c" : "t", nick);
        o.put(reply ? "t" : "c", hide ? "This post has been hidden because it was reported by other users" : p.text);
        if (!reply) {
            o.put("wptype", String.valueOf(p.wptype));
            o.put("pop", p.pinned ? "1" : "0");
        }
        o.put("date", ago(p.date));
        o.put("np", alert ? p.np : (System.currentTimeMillis() - p.date < 3600000L ? "NEW" : ""));
        o.put("bp", alert ? p.bg : hide ? "1" : "0");
        o.put("likes", String.valueOf(likes));
        o.put("nolikes", String.valueOf(nolikes));
        o.put("mylike", mine == null ? "0" : String.valueOf(mine));
        o.put("type", p.photo != null ? "1" : "0");
        o.put("img", img);
        o.put("url", hide ? "" : p.url);
        o.put("urlt", hide ? "" : p.urlt);
        o.put("urltype", p.urltype);
        o.put("pa", "1");
        o.put("pstxt", "");
        o.put("isalert", p.isalert ? "1" : "0");
        o.put("uname", uname);
        o.put("uid", String.valueOf(p.uid));
        o.put("mentions", p.mentions);
        o.put("myrep", s == null || alert ? "-1" : s.getString("myrep"));
        o.put("allowe", editable ? "1" : "0");
        o.put("allowetime", String.valueOf(Math.max(0, left)));
        o.put("edited", p.edited ? "1" : "0");
        o.put("mystar", s == null ? "0" : s.getString("mybadges").split("[|]")[1]);
        o.put("mystarclr", "#f5b800");
        o.put("isver", u != null && u.verified() ? "1" : "0");
        o.put("vericlr", "#1da1f2");
        return o;
    }

    private long viewer(Request r) {
        Accounts.User u = accounts.user(r.header("U-ID"));
        return u == null ? 0 : u.uid;
    }

    private static String rtext(Request r) {
        String t = Accounts.p(r, "rtext");
        return t.equals("null") ? "" : t;
    }

    /** Checks a writer; "" when allowed, else the refusal text. */
    private String refusal(Accounts.User u, Request r) {
        if (u == null) return "Your account was not found. Please restart the app and try again";
        if (!u.token.equals(Accounts.p(r, "utoken"))) return "Your session has expired. Please sign in again";
        if (u.status.equals("deleted")) return "Cannot post using a deleted account";
        if (u.nickname.isEmpty()) return "Please set a nickname first";
        return "";
    }

    private Response newPost(Request r) {
        Accounts.User u = accounts.user(Accounts.p(r, "uid"));
        String refused = refusal(u, r);
        if (!refused.isEmpty()) return Response.text(refused);
        String text = rtext(r);
        byte[] photo = r.files.get("rphoto");
        if (photo != null && photo.length == 0) photo = null;
        if (text.isEmpty() && photo == null) return Response.text("Please write something first");
        String bad = accounts.badWords(text);
        if (!bad.isEmpty()) return Response.text("bad_words|" + bad);
        long parent = 0;
        String parentId = Accounts.p(r, "parentid");
        if (!parentId.isEmpty() && !parentId.equals("0")) {
            Post target = post(parentId);
            if (target == null || target.wptype != 1) return Response.text("The post you are replying to no longer exists");
            parent = target.parent == 0 ? target.id : target.parent;
        }
        Post p = new Post();
        p.id = nextId++;
        p.parent = parent;
        p.uid = u.uid;
        p.nick = u.nick();
        p.text = text;
        p.mentions = mentions(Accounts.p(r, "mentions"));
        p.date = System.currentTimeMillis();
        p.photo = photo;
        posts.put(p.id, p);
        return Response.text("post_ok");
    }

    /** Keeps the "uid|uname|@nick" entries whose user exists. */
    private String mentions(String raw) {
        StringBuilder b = new StringBuilder();
        for (String m : raw.split(",")) {
            String[] f = m.trim().split("[|]");
            if (f.length >= 3 && accounts.user(f[0]) != null) b.append(b.length() > 0 ? "," : "").append(m.trim());
        }
        return b.toString();
    }

    private boolean editable(Post p, long uid) {
        return p != null && p.uid == uid && p.wptype == 1 && !blocked(p)
                && System.currentTimeMillis() - p.date < EDIT_SECONDS * 1000L;
    }

    private Response postEdit(Request r) {
        Accounts.User u = accounts.user(Accounts.p(r, "uid"));
        Post p = post(Accounts.p(r, "pid"));
        return Response.text(u != null && editable(p, u.uid) ? p.text : "");
    }

    private Response postEditUpdate(Request r) {
        Accounts.User u = accounts.user(Accounts.p(r, "uid"));
        String refused = refusal(u, r);
        if (!refused.isEmpty()) return Response.text(refused);
        Post p = post(Accounts.p(r, "pid"));
        if (p == null) return Response.text("This post no longer exists");
        if (p.uid != u.uid) return Response.text("You can only edit your own posts");
        if (!editable(p, u.uid)) return Response.text("The time for editing this post has passed");
        if (p.parent == 0 && !replies(p).isEmpty()) return Response.text("A post with replies cannot be edited");
        String text = rtext(r);
        if (text.isEmpty() && p.photo == null) return Response.text("Please write something first");
        String bad = accounts.badWords(text);
        if (!bad.isEmpty()) return Response.text("bad_words|" + bad);
        p.text = text;
        p.mentions = mentions(Accounts.p(r, "mentions"));
        p.edited = true;
        return Response.text("post_ok");
    }

    private Response likeNoLike(Request r) {
        Accounts.User u = accounts.user(Accounts.p(r, "uid"));
        if (u == null) return Response.text("Your account was not found. Please restart the app and try again");
        Post p = post(Accounts.p(r, "pid"));
        if (p == null || p.wptype != 1 || blocked(p)) return Response.text("This post is not available");
        int vote;
        try {
            vote = Integer.parseInt(Accounts.p(r, "likenolike"));
        } catch (NumberFormatException e) {
            vote = 0;
        }
        if (vote != 1 && vote != 2) return Response.text("Unknown vote");
        Integer mine = p.reactions.get(u.uid);
        if (mine != null && mine == vote) p.reactions.remove(u.uid); else p.reactions.put(u.uid, vote);
        Integer now = p.reactions.get(u.uid);
        return Response.text("post_ok|" + p.id + "|" + count(String.valueOf(p.id), 1) + "|" + count(String.valueOf(p.id), 2)
                + "|" + (now == null ? 0 : now));
    }

    private Response viewLikes(Request r) throws JSONException {
        Post p = post(r.param("pid"));
        JSONArray a = new JSONArray();
        if (p != null) {
            int row = 1;
            for (Map.Entry<Long, Integer> e : p.reactions.entrySet()) {
                Accounts.User u = accounts.user(e.getKey());
                if (u == null) continue;
                a.put(new JSONObject().put("ltype", String.valueOf(e.getValue())).put("id", String.valueOf(row++))
                        .put("nname", u.nick()).put("uname", "@" + u.uname).put("uid", String.valueOf(u.uid)));
            }
        }
        return Response.json(new JSONObject().put("likesnolikes", a));
    }

    private Response report(Request r) {
        Accounts.User u = accounts.user(Accounts.p(r, "uid"));
        if (u == null) return Response.text("report_error|Your account was not found. Please restart the app and try again");
        Post p = post(Accounts.p(r, "pid"));
        if (p == null || p.wptype != 1) return Response.text("report_error|This post no longer exists");
        if (p.uid == u.uid) return Response.text("report_error|You cannot report your own post");
        if (!p.reports.add(u.uid)) return Response.text("report_exists|You have already reported this post");
        return Response.text("report_ok|Thank you. The post has been reported to the moderators");
    }

    private Response nicknameInfo(Request r) throws JSONException {
        Accounts.User u = accounts.user(r.header("U-ID"));
        JSONArray a = new JSONArray();
        if (u != null) {
            JSONObject o = stats(u);
            o.put("tnickname", u.nickname.isEmpty() ? r.param("nickname") : u.nickname);
            o.put("friends", server.friends.friendsOf(u.uid));
            a.put(o);
        }
        return Response.json(new JSONObject().put("wallnickname", a));
    }

    /** Hashtags found in posts, with how many posts carry each, most used first. */
    private Map<String, Integer> postTags() {
        Map<String, Integer> found = new LinkedHashMap<>();
        Map<String, String> spelling = new LinkedHashMap<>();
        for (Post p : posts.values()) {
            if (blocked(p)) continue;
            Set<String> seen = new HashSet<>();
            Matcher m = HASHTAG.matcher(p.text);
            while (m.find()) {
                String key = m.group().toLowerCase(Locale.ROOT);
                spelling.putIfAbsent(key, m.group());
                if (seen.add(key)) found.merge(key, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> l = new ArrayList<>(found.entrySet());
        l.sort((x, y) -> y.getValue() - x.getValue());
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : l) out.put(spelling.get(e.getKey()), e.getValue());
        return out;
    }

    private Response hashtags(Request r) throws JSONException {
        String q = r.param("squery").trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("#")) q = q.substring(1);
        Map<String, String> all = new LinkedHashMap<>(hashtagInfo);
        Set<String> lower = new HashSet<>();
        for (String t : all.keySet()) lower.add(t.toLowerCase(Locale.ROOT));
        for (Map.Entry<String, Integer> e : postTags().entrySet()) {
            if (lower.add(e.getKey().toLowerCase(Locale.ROOT))) {
                all.put(e.getKey(), e.getValue() + (e.getValue() == 1 ? " post" : " posts"));
            }
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (!q.isEmpty() && !e.getKey().toLowerCase(Locale.ROOT).contains(q)) continue;
            a.put(new JSONObject().put("hashtag", e.getKey()).put("hashinfo", e.getValue()).put("vtype", "1"));
        }
        return Response.json(new JSONObject().put("hashtags", a));
    }

    private Response wallKey(Request r) {
        Accounts.User u = accounts.user(r.header("U-ID"));
        boolean gr = r.param("lang").equals("gr");
        if (u == null || u.status.equals("deleted")) {
            return Response.text(gr ? "<p>Ο λογαριασμός δεν βρέθηκε.</p>" : "<p>Your account was not found.</p>");
        }
        if (u.wallKey.isEmpty()) u.wallKey = Accounts.random(12).toUpperCase(Locale.ROOT);
        return Response.text(gr
                ? "<p>Το κλειδί σας για το Wall είναι <b>" + u.wallKey + "</b></p><p>Κρατήστε το μυστικό.</p>"
                : "<p>Your Wall key is <b>" + u.wallKey + "</b></p><p>Keep it secret: it identifies your account "
                + "if you need to contact us about your posts.</p>");
    }

    private Response terms(Request r) {
        if (r.param("lang").equals("gr")) {
            return Response.html("<h4>Όροι χρήσης του Wall</h4><p>Σεβαστείτε τους άλλους χρήστες.</p>"
                    + "<p>Δεν επιτρέπονται υβριστικές λέξεις, spam ή προσωπικά δεδομένα τρίτων.</p>"
                    + "<p>Αναρτήσεις που αναφέρονται από " + REPORTS_TO_HIDE + " χρήστες αποκρύπτονται.</p>");
        }
        return Response.html("<h4>Wall terms and rules</h4><p>Respect the other fans.</p>"
                + "<p>No abusive words, no spam and no personal data of others.</p>"
                + "<p>Posts reported by " + REPORTS_TO_HIDE + " users are hidden.</p>"
                + "<p>You can edit a post for " + EDIT_SECONDS / 60 + " minutes after posting it, while it has no replies.</p>");
    }

    private Response photo(Request r) {
        Post p = post(r.param("id"));
        if (p == null || p.photo == null || blocked(p)) return Response.status(404, "not found");
        return Response.bytes(imageType(p.photo), p.photo);
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "image/jpeg";
    }
}
