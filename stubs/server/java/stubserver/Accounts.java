// Part of the backend stand-in (see StubServer): accounts and identities (guest, pending_linked,
// pending_new, verified, deleted), login, the "e-mailed" passwords, nicknames and the user's data
// export. It also holds the lock that every area of this stand-in written here synchronizes on.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The constructor registers each endpoint wrapped in synchronized(this), and the public accessors
 * are synchronized too, so they all share this object's monitor. The package helpers below take no
 * lock; DeviceApi, for one, wraps its handlers in synchronized on this same Accounts.
 */
public final class Accounts {

    /** One account. Fields are read by the other areas of this stand-in. */
    static final class User {
        long uid;
        String uname;
        String nickname = "";
        /**
         * verified() compares this exactly, so only the lower-case value "verified" counts.
         */
        String status;
        String email = "";
        String password = "";
        /**
         * An empty token means no session; byToken never matches an empty token.
         */
        String token = "";
        /**
         * The hashed device id given at creation. checkUser reuses a guest whose device matches
         * it.
         */
        String device = "";
        String wallKey = "";
        /**
         * Defaults to now; the constructor moves seeded accounts back by their daysago.
         */
        long created = System.currentTimeMillis();

        boolean verified() {
            return status.equals("verified");
        }

        /**
         * Falls back to the username, so an account with nickname "" and uname "user10007" shows
         * as "user10007".
         */
        String nick() {
            return nickname.isEmpty() ? uname : nickname;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final StubServer server;
    /**
     * Insertion order makes byLogin, byUname and byToken return the first match in creation order,
     * and gives all() that same order.
     */
    private final Map<Long, User> users = new LinkedHashMap<>();
    /**
     * Maps a lower-cased e-mail address to the last password mail() generated for it; a later mail
     * overwrites the earlier one.
     */
    private final Map<String, String> mailbox = new HashMap<>();
    /** Device hash -> uid of the account signed in on it (login/activate). */
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<String> badWords = new ArrayList<>();
    /**
     * Raised past every seeded uid, so seeds 10001 and 10005 leave it at 10006, and new accounts
     * never reuse a seeded id.
     */
    private long nextUid = 10001;

    Accounts(StubServer server) {
        this.server = server;
        try {
            JSONObject seed = StubServer.seed("accounts");
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                User u = new User();
                u.uid = o.getLong("uid");
                u.uname = o.getString("uname");
                u.nickname = o.optString("nickname");
                u.status = o.getString("status");
                u.email = o.optString("email");
                u.password = o.optString("password");
                u.token = o.optString("token");
                // optLong gives 0 when daysago is absent, which keeps created at now; daysago 2
                // subtracts 172800000 ms.
                u.created = System.currentTimeMillis() - o.optLong("daysago") * 86400000L;
                users.put(u.uid, u);
                nextUid = Math.max(nextUid, u.uid + 1);
            }
            JSONArray words = seed.getJSONArray("badwords");
            // Lower-cased with the same Locale.ROOT rule that badWords(text) applies to the text,
            // so the matching is case-insensitive.
            for (int i = 0; i < words.length(); i++) badWords.add(words.getString(i).toLowerCase(Locale.ROOT));
        } catch (JSONException e) {
            // A malformed or incomplete seed fails construction instead of leaving a partly filled
            // account list.
            throw new IllegalStateException(e);
        }

        on("mobile_json_checkuser.aspx", this::checkUser);
        on("mobile_json_app_user_authenticate.aspx", this::authenticate);
        on("mobile_json_app_user_forgotpass.aspx", this::forgotPass);
        on("mobile_json_app_user_register.aspx", this::register);
        on("mobile_json_app_user_activate.aspx", this::activate);
        on("mobile_json_app_user_logout.aspx", this::logout);
        on("mobile_json_app_user_delete_account.aspx", this::deleteAccount);
        on("mobile_json_saveuser.aspx", this::saveUser);
        on("mobile_json_app_user_download_info.aspx", this::downloadInfo);
    }

    private void on(String name, StubServer.Endpoint endpoint) {
        server.on(name, r -> {
            synchronized (this) {
                return endpoint.handle(r);
            }
        });
    }

    // ---- for tests and the other areas ----

    /** The nickname of a user id, or "" when unknown. */
    public synchronized String nickname(String uid) {
        User u = user(uid);
        return u == null ? "" : u.nickname;
    }

    /** Whether the token is the user's current token. */
    public synchronized boolean tokenOk(String uid, String token) {
        User u = user(uid);
        // The given token is trimmed and null counts as "", so an account whose token is ""
        // matches both a null and a blank token.
        return u != null && u.token.equals(token == null ? "" : token.trim());
    }

    /** The last password the stand-in "e-mailed" to this address (register, forgot), or null. */
    public synchronized String mailedPassword(String email) {
        // Uses the same lower-cased key that mail() stores, after trimming the given address.
        return mailbox.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The account status of a user id (guest, pending_linked, pending_new, verified, deleted), or "". */
    public synchronized String status(String uid) {
        User u = user(uid);
        return u == null ? "" : u.status;
    }

    /** The current token of a user id, or "". */
    public synchronized String token(String uid) {
        User u = user(uid);
        return u == null ? "" : u.token;
    }

    /** The user id of a username (with or without "@") or e-mail address, or "". */
    public synchronized String uid(String unameOrEmail) {
        User u = byLogin(unameOrEmail);
        return u == null ? "" : String.valueOf(u.uid);
    }

    // ---- package helpers ----

    User user(String uid) {
        try {
            // A null, blank or non-numeric uid makes trim or parseLong throw; the catch turns that
            // into null, the same result as an unknown id.
            return users.get(Long.parseLong(uid.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    User user(long uid) {
        return users.get(uid);
    }

    User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (u.token.equals(token)) return u;
        return null;
    }

    User byUname(String uname) {
        String n = uname.trim();
        // Only one leading "@" is stripped, and the comparison ignores case, so "@User10002" finds
        // "user10002".
        if (n.startsWith("@")) n = n.substring(1);
        for (User u : users.values()) if (u.uname.equalsIgnoreCase(n)) return u;
        return null;
    }

    List<User> all() {
        // A copy, so callers can iterate it while handlers change the map.
        return new ArrayList<>(users.values());
    }

    /** Bad words found in a text, joined with ", " ("" when none). */
    String badWords(String text) {
        StringBuilder found = new StringBuilder();
        // Every run of characters that are neither letters nor digits becomes one space, and the
        // text is padded, so "Hello, World!" becomes " hello world ". That text matches the list
        // word "world" as a whole word, but not "wor".
        String lower = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        for (String w : badWords) {
            // Matches are reported in list order, not in the order they appear in the text.
            if (lower.contains(" " + w + " ")) found.append(found.length() > 0 ? ", " : "").append(w);
        }
        return found.toString();
    }

    static String random(int length) {
        // A 32-character alphabet; the letters l and o and the digits 0 and 1 are left out.
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    static String utc(long millis, String pattern) {
        // A fresh formatter on each call, so no formatter state is shared between calls.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String p(Request r, String name) {
        return r.param(name).trim();
    }

    // ---- endpoints ----

    private User newUser(String status, String device) {
        User u = new User();
        // Post-increment, so uids only grow and the uid of a deleted account is never handed out
        // again.
        u.uid = nextUid++;
        u.uname = "user" + u.uid;
        u.status = status;
        u.device = device;
        // New accounts start with a session token; register and saveUser blank it afterwards for
        // accounts that must not have a session yet.
        u.token = random(24);
        users.put(u.uid, u);
        return u;
    }

    private User byLogin(String login) {
        String l = login.trim();
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(l)) return u;
        // E-mail addresses of all accounts are searched first, then usernames; a blank login
        // returns null without searching usernames.
        return l.isEmpty() ? null : byUname(l);
    }

    private static String nilNick(User u) {
        return u.nickname.isEmpty() ? "{nil}" : u.nickname;
    }

    private String mail(String email) {
        String pass = random(8);
        // Lower-cased but not trimmed; every caller passes an address that is already trimmed.
        mailbox.put(email.toLowerCase(Locale.ROOT), pass);
        return pass;
    }

    /** Get-or-create the guest identity of the device (headers U-ID, U-Name, Hashed-ID). */
    private Response checkUser(Request r) {
        User u = user(r.header("U-ID"));
        // Every "@" is removed from the U-Name header before the case-insensitive comparison; a
        // missing or mismatched identity falls back to the device lookup.
        if (u == null || !u.uname.equalsIgnoreCase(r.header("U-Name").replace("@", ""))) {
            u = null;
            String device = r.header("Hashed-ID");
            for (User g : users.values()) {
                // The loop does not break, so the last matching guest in creation order wins. An
                // empty Hashed-ID never matches.
                if (!device.isEmpty() && device.equals(g.device) && g.status.equals("guest")) u = g;
            }
            if (u == null) {
                u = newUser("guest", device);
                u.password = random(8);
            }
        }
        // Pipe-separated fields: uid|uname|password|nickname|status|token, for example
        // "10007|user10007|k3mz8apq||guest|…".
        return Response.text(u.uid + "|" + u.uname + "|" + u.password + "|" + u.nickname + "|" + u.status + "|" + u.token);
    }

    private Response authenticate(Request r) {
        User u = byLogin(p(r, "umail"));
        // An empty password never authenticates. The deleted-status accounts made by newUser get
        // no password, so they cannot sign in.
        if (u == null || u.password.isEmpty() || !u.password.equals(p(r, "upass"))) {
            return Response.text("Wrong email/username or password");
        }
        // The password is checked before verification, so only a caller with the right password
        // learns that the account is unverified.
        if (!u.verified()) {
            return Response.text("Please activate your account first with the password we e-mailed you");
        }
        // An existing token is kept, so signing in on a second device does not end the session on
        // the first.
        if (u.token.isEmpty()) u.token = random(24);
        // Records which account the device signed in with; logout later ends that account's token
        // too. A second login from the same deviceid replaces the entry.
        sessions.put(p(r, "deviceid"), u.uid);
        return Response.text("login_ok|" + u.uid + "|" + u.uname + "|" + nilNick(u) + "|" + u.token);
    }

    private Response forgotPass(Request r) {
        String email = p(r, "umail");
        // Only inputs containing "@" are looked up, so a username alone cannot trigger a reset.
        // Guests are refused.
        User u = email.contains("@") ? byLogin(email) : null;
        if (u == null || u.status.equals("guest")) {
            return Response.text("We could not find an account with this e-mail address");
        }
        // The old password stops working at once; the new one is readable through mailedPassword.
        u.password = mail(u.email);
        return Response.text("forgot_ok");
    }

    private Response register(Request r) {
        String email = p(r, "umail");
        if (!email.matches("[^@\\s|]+@[^@\\s|]+\\.[^@\\s|]+")) {
            return Response.text("Please enter a valid e-mail address");
        }
        User u = user(p(r, "uid"));
        // Unlike checkUser, the uname parameter is only trimmed, not stripped of "@".
        if (u == null || !u.uname.equalsIgnoreCase(p(r, "uname"))) {
            return Response.text("Your account was not found. Please restart the app and try again");
        }
        User owner = byLogin(email);
        // Re-registering the caller's own address is allowed. The empty-email test leaves aside an
        // account that byLogin found only by a username equal to the address.
        if (owner != null && owner != u && !owner.email.isEmpty()) {
            return Response.text("This e-mail address is already registered. Please sign in instead");
        }
        if (u.verified()) return Response.text("Your account is already verified");
        // Creates a separate pending_new account with no token and leaves the calling account
        // unchanged. A deleted-status caller always takes this path, whatever the linktype.
        if (p(r, "linktype").equals("newuseraccount") || u.status.equals("deleted")) {
            User n = newUser("pending_new", p(r, "deviceid"));
            n.token = "";
            n.email = email;
            n.password = mail(email);
            return Response.text("register_ok_new|" + n.uid + "|" + n.uname);
        }
        // Otherwise the address is linked to the calling account, which becomes pending_linked
        // until it is activated.
        u.email = email;
        u.status = "pending_linked";
        u.password = mail(email);
        return Response.text("register_ok_linked|" + u.uid + "|" + u.uname);
    }

    private Response activate(Request r) {
        User u = user(p(r, "uid"));
        // Found by uid and confirmed by the e-mail address, so the same call activates both
        // pending_linked and pending_new accounts.
        if (u == null || !u.email.equalsIgnoreCase(p(r, "umail"))) {
            return Response.text("No pending registration was found for this e-mail address");
        }
        if (!u.password.equals(p(r, "upass"))) {
            return Response.text("Wrong password. Please use the password we e-mailed you");
        }
        u.status = "verified";
        // Any earlier token is replaced, so sessions opened before activation end.
        u.token = random(24);
        sessions.put(p(r, "deviceid"), u.uid);
        return Response.text("activate_ok|" + u.uid + "|" + u.uname + "|" + nilNick(u) + "|" + u.token);
    }

    /**
     * The app sends the uid and token of the account that signs out; the account signed in on the
     * device (recorded at login) is ended too.
     */
    private Response logout(Request r) throws JSONException {
        boolean done = false;
        User u = user(p(r, "uid"));
        // Only a verified account whose token matches is signed out; it is signed out by rotating
        // its token, not by clearing it.
        if (u != null && u.verified() && u.token.equals(p(r, "utoken"))) {
            u.token = random(24);
            done = true;
        }
        // The device entry is removed in every case. If it names a different account, that
        // account's token rotates too; for example, uid 10002 with a stale token while the device
        // holds 10005 still returns "ok" and ends 10005's session.
        Long signedIn = sessions.remove(p(r, "deviceid"));
        User s = signedIn == null ? null : users.get(signedIn);
        if (s != null && s != u) {
            s.token = random(24);
            done = true;
        }
        // Unlike the other endpoints here, this one answers with JSON.
        return Response.json(new JSONObject().put("status", done ? "ok" : "error"));
    }

    private Response deleteAccount(Request r) {
        User u = user(p(r, "uid"));
        if (u == null || !u.token.equals(p(r, "utoken"))) {
            return Response.text("Your session has expired. Please sign in again");
        }
        // Only verified accounts must repeat their password; guests and pending accounts are
        // deleted with the token alone.
        if (u.verified() && !u.password.equals(p(r, "upass"))) {
            return Response.text("Wrong password");
        }
        // The wall and friends data are dropped before the account itself is removed.
        server.wall.forget(u.uid);
        server.friends.forget(u.uid);
        users.remove(u.uid);
        // Removes every device entry that points to the account. The Long values are unboxed for
        // ==, so the ids are compared by value.
        sessions.values().removeIf(v -> v == u.uid);
        // The device gets a fresh deleted-status identity with a new uid and token. register later
        // always creates a new account for it.
        User n = newUser("deleted", p(r, "deviceid"));
        return Response.text("delete_ok|" + n.uid + "|" + n.uname + "|" + n.token);
    }

    private Response saveUser(Request r) {
        String nick = p(r, "nickname");
        User u = user(p(r, "uid"));
        if (u != null && u.status.equals("deleted")) return Response.text("A deleted account cannot set a nickname");
        // The checks run in order: deleted account, length of the trimmed nickname, forbidden
        // characters, bad words, then uniqueness. The first failure is the reply.
        if (nick.length() < 2) return Response.text("The nickname must have at least 2 characters");
        if (nick.contains("|") || nick.contains(",") || nick.contains("@")) {
            return Response.text("The nickname cannot contain | , or @");
        }
        if (!badWords(nick).isEmpty()) return Response.text("bad_words");
        for (User o : users.values()) {
            // The uniqueness check ignores case. "admin" is refused inside this loop, so it is
            // refused only when some other account exists.
            if (o != u && (o.nickname.equalsIgnoreCase(nick) || nick.equalsIgnoreCase("admin"))) {
                return Response.text("This nickname is already taken");
            }
        }
        boolean created = u == null;
        // An unknown or missing uid creates a guest with a password but no token.
        if (created) {
            u = newUser("guest", p(r, "deviceid"));
            u.token = "";
            u.password = random(8);
        }
        u.nickname = nick;
        // The last field is "new" for a created account and a single space otherwise.
        return Response.text("nickname_ok|" + u.uid + "|" + u.uname + "|" + (created ? "new" : " "));
    }

    /** A zip of what the stand-in holds for the user: account, wall posts, friends, messages. */
    private Response downloadInfo(Request r) throws Exception {
        User u = user(r.param("uid"));
        // The uid and uname parameters are not trimmed here, unlike the other endpoints, which
        // read them through p().
        if (u == null || !u.uname.equalsIgnoreCase(r.param("uname").replace("@", "")) || u.status.equals("deleted")) {
            return Response.status(404, "not found");
        }
        JSONObject account = new JSONObject().put("uid", String.valueOf(u.uid)).put("uname", u.uname)
                .put("nickname", u.nickname).put("status", u.status).put("email", u.email)
                .put("created", utc(u.created, "yyyy-MM-dd HH:mm:ss"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so toByteArray must
        // come after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "account.json", account.toString(2));
            entry(zip, "wallposts.json", server.wall.export(u.uid).toString(2));
            entry(zip, "friends.json", server.friends.exportFriends(u.uid).toString(2));
            entry(zip, "messages.json", server.friends.exportMessages(u.uid).toString(2));
        }
        Response res = Response.bytes("application/zip", bytes.toByteArray());
        // The Team-Selector header value is prefixed to the file name as it is.
        res.headers.put("Content-Disposition", "attachment; filename=\"" + r.header("Team-Selector") + "links_" + u.uname + "_data.zip\"");
        return res;
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
