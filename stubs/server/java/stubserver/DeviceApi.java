// Part of the backend stand-in (see StubServer): device registration (push token), the device's
// notification switches, the crash/error report, the ad server stand-in (mobilerequestad /
// mobilesettingsad, ad images, impression beacon) and the maker's terms, privacy and help pages.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every handler and test accessor synchronizes on the Accounts instance, so device, ad, error and
 * impression state share one lock with the account data.
 */
public final class DeviceApi {

    /**
     * Created on first use by register or nots. nots maps a notification type to "on" or "off".
     */
    private static final class Device {
        String registrationId = "";
        String vcode = "";
        String osver = "";
        String advid = "";
        final Map<String, String> nots = new HashMap<>();
    }

    private final StubServer server;
    private final Accounts accounts;
    private final Map<String, Device> devices = new HashMap<>();
    private final List<String> errors = new ArrayList<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final JSONObject adSettings;
    /**
     * Keyed by the raw aid parameter, so ids that are not among the stored ads are counted too.
     */
    private final Map<String, Integer> impressions = new HashMap<>();

    DeviceApi(StubServer server) {
        this.server = server;
        // server.accounts must already be set when this constructor runs. Otherwise the
        // synchronized blocks would lock on null and throw.
        this.accounts = server.accounts;
        try {
            JSONObject seed = StubServer.seed("ads");
            JSONArray list = seed.getJSONArray("ads");
            for (int i = 0; i < list.length(); i++) ads.add(list.getJSONObject(i));
            adSettings = seed.getJSONObject("settings");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        on("mobile_store_android_device.aspx", this::register);
        on("mobile_store_android_device_nots.aspx", this::nots);
        on("mobile_catch_error.aspx", r -> {
            // Blank reports are refused; the others are kept in arrival order and errorReports
            // returns them.
            String error = r.param("error").trim();
            if (error.isEmpty()) return Response.text("error empty");
            errors.add(error);
            return Response.text("error ok");
        });
        on("mobilerequestad.aspx", this::requestAd);
        // The single settings object is wrapped in a one-element array under adteamsettings.
        on("mobilesettingsad.aspx", r -> Response.json(new JSONObject().put("adteamsettings", new JSONArray().put(adSettings))));
        on("mobileadimp.aspx", r -> {
            // Only imp=yes counts; merge starts a new id at 1 and adds 1 to an existing count.
            if (r.param("imp").equals("yes")) impressions.merge(r.param("aid"), 1, Integer::sum);
            return Response.text("ok");
        });
        for (JSONObject ad : ads) {
            // The colour is a hex string after its first character, so "#FF0000" gives 16711680.
            // An ad with no color makes substring throw, which fails the constructor.
            int colour = Integer.parseInt(ad.optString("color").substring(1), 16);
            // Each stored ad gets its own image route, and each lambda keeps the colour of its own
            // loop pass.
            on("adimg_" + ad.optString("id") + ".png", r -> Response.bytes("image/png", InfoTagsApi.png(600, 100, colour)));
        }
        on("appsterms.aspx", r -> page(r, "Terms of use", "Όροι χρήσης",
                "By using this app you agree to use it lawfully and to respect the other fans.",
                "Χρησιμοποιώντας την εφαρμογή συμφωνείτε να τη χρησιμοποιείτε νόμιμα και να σέβεστε τους άλλους φιλάθλους."));
        on("appsprivacy.aspx", r -> page(r, "Privacy policy", "Πολιτική απορρήτου",
                "We keep your nickname, your posts and a hashed device id. You can download or delete your data from the settings.",
                "Κρατάμε το ψευδώνυμό σας, τις αναρτήσεις σας και ένα κρυπτογραφημένο αναγνωριστικό συσκευής."));
        on("verifieduser.aspx", r -> page(r, "Verified users", "Επιβεβαιωμένοι χρήστες",
                "Verify your account with your e-mail address to sign in on any device and to add friends.",
                "Επιβεβαιώστε τον λογαριασμό σας με το e-mail σας για να συνδέεστε από κάθε συσκευή και να προσθέτετε φίλους."));
        on("whatsnew.aspx", r -> page(r, "What's new", "Τι νέο υπάρχει",
                "Friends and private messages, InfoTags and hashtags on the Wall.",
                "Φίλοι και προσωπικά μηνύματα, InfoTags και hashtags στο Wall."));
        on("", r -> page(r, "Help", "Βοήθεια",
                "Pull down to refresh a list. Tap a post to reply, tap a hashtag to see its posts.",
                "Σύρετε προς τα κάτω για ανανέωση. Πατήστε μια ανάρτηση για απάντηση."));
    }

    private void on(String name, StubServer.Endpoint endpoint) {
        server.on(name, r -> {
            synchronized (accounts) {
                return endpoint.handle(r);
            }
        });
    }

    // ---- for tests ----

    /** The push registration id stored for a device hash, or "". */
    public String pushToken(String deviceHash) {
        synchronized (accounts) {
            Device d = devices.get(deviceHash);
            return d == null ? "" : d.registrationId;
        }
    }

    /** A device's notification switch ("on" / "off") for links, wall, polls, lineup or privatemsgs, or "". */
    public String notification(String deviceHash, String type) {
        synchronized (accounts) {
            Device d = devices.get(deviceHash);
            return d == null ? "" : d.nots.getOrDefault(type, "");
        }
    }

    /** The error reports received (mobile_catch_error). */
    public List<String> errorReports() {
        synchronized (accounts) {
            return new ArrayList<>(errors);
        }
    }

    /** How many impressions an ad of the stored ad list got. */
    public int impressions(String adId) {
        synchronized (accounts) {
            return impressions.getOrDefault(adId, 0);
        }
    }

    // ---- endpoints ----

    private Device device(String hash) {
        // Both register and nots create the device entry, so switches can be stored before a push
        // token is.
        return devices.computeIfAbsent(hash, h -> new Device());
    }

    private Response register(Request r) {
        String hash = r.param("deviceID").trim();
        if (hash.isEmpty()) return Response.text("error");
        Device d = device(hash);
        // Only the hash and registrationID are trimmed; vcode, osver and diaf are stored as sent.
        d.registrationId = r.param("registrationID").trim();
        d.vcode = r.param("vcode");
        d.osver = r.param("osver");
        d.advid = r.param("diaf");
        return Response.text("ok");
    }

    private Response nots(Request r) {
        String hash = r.param("deviceID").trim();
        String type = r.param("type").trim();
        String value = r.param("value").trim();
        // The value must be exactly "on" or "off", so "ON" is refused. Any non-empty type is
        // accepted.
        if (hash.isEmpty() || type.isEmpty() || !(value.equals("on") || value.equals("off"))) return Response.text("error");
        device(hash).nots.put(type, value);
        return Response.text("ok");
    }

    /** The stored ads of the asked kind (ad= or the Ad-Selector header), built for the asking host. */
    private Response requestAd(Request r) throws JSONException {
        // The ad parameter takes precedence; the Ad-Selector header is read only when that
        // parameter is empty.
        String kind = r.param("ad").isEmpty() ? r.header("Ad-Selector") : r.param("ad");
        // The image and beacon links point back to whatever host the app used, falling back to
        // r.host() when the Host header is empty.
        String host = "http://" + (r.header("Host").isEmpty() ? r.host() : r.header("Host")) + "/";
        int start = 0;
        try {
            // A missing or non-numeric startpos leaves 0. startpos 10 with a stored pos of 3 gives
            // "13".
            start = Integer.parseInt(r.param("startpos").trim());
        } catch (NumberFormatException ignored) {
        }
        JSONArray a = new JSONArray();
        for (JSONObject ad : ads) {
            if (!ad.getString("ad").equals(kind)) continue;
            String id = ad.getString("id");
            JSONObject o = new JSONObject();
            o.put("pos", String.valueOf(start + ad.getInt("pos")));
            for (String k : new String[]{"ftype", "border", "label", "labelsmall", "title", "text", "action", "actiontbold",
                    "actionbcolor", "actiontcolor", "lbltcolor", "lblbcolor", "lblsmalltcolor", "lblsmallbcolor",
                    "titlecolor", "textcolor", "background", "url2", "adsby", "adsbytcolor", "adsbybcolor", "adsbyurl", "insave"}) {
                // getString throws if a stored ad lacks any of these keys, which fails the whole
                // request.
                o.put(k, ad.getString(k));
            }
            o.put("img", host + "adimg_" + id + ".png");
            // url1 points at mobileadimp.aspx with this ad's id, so the impressions counted there
            // use the ids from this list.
            o.put("url1", host + "mobileadimp.aspx?aid=" + id);
            a.put(o);
        }
        return Response.json(new JSONObject().put("adobject", a));
    }

    private static Response page(Request r, String title, String titleGr, String text, String textGr) {
        // Only lang=gr exactly gives the Greek text; any other value gives English.
        boolean gr = r.param("lang").equals("gr");
        return Response.html("<h4>" + (gr ? titleGr : title) + "</h4><p>" + (gr ? textGr : text) + "</p>");
    }
}
