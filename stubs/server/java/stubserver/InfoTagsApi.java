// Part of the backend stand-in (see StubServer): InfoTags (list, search, lookup by hashtag,
// view, images and icons, the target link of link-type tags) and the InfoTag suggestion that the
// app posts to an address on its maker's site.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class InfoTagsApi {

    private final StubServer server;
    private final Accounts accounts;
    private final Map<String, JSONObject> tags = new LinkedHashMap<>();
    /** Image name -> colour of the generated picture (tag images and icons). */
    private final Map<String, Integer> images = new HashMap<>();
    private final Map<String, Integer> linkOpens = new HashMap<>();
    private final List<String> suggestions = new ArrayList<>();

    InfoTagsApi(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
        try {
            JSONObject seed = StubServer.seed("infotags");
            JSONArray list = seed.getJSONArray("infotags");
            for (int i = 0; i < list.length(); i++) tags.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            JSONObject colours = seed.getJSONObject("images");
            for (java.util.Iterator<String> it = colours.keys(); it.hasNext(); ) {
                String name = it.next();
                images.put(name, Integer.parseInt(colours.getString(name).substring(1), 16));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        on("mobile_json_infotags.aspx", this::list);
        on("mobile_json_infotags_view.aspx", this::view);
        on("mobile_json_infotags_getphoto.aspx", r -> image(r.param("img")));
        for (JSONObject t : tags.values()) {
            String icon = t.optString("boticon");
            on(icon, r -> image(icon));
        }
        on("getinfotaglinkAsync.aspx", r -> {
            String url = link(r.param("bid"));
            return Response.text(url == null ? "" : url);
        });
        on("getinfotaglink.aspx", r -> {
            String url = link(r.param("bid"));
            return url == null ? Response.html("<p>This InfoTag has no link.</p>") : Response.redirect(url);
        });
        on("sendinfotagsuggestion.asp", r -> {
            String data = r.param("data").trim();
            if (data.isEmpty()) return Response.text("error");
            suggestions.add(data);
            return Response.text("ok");
        });
    }

    private void on(String name, StubServer.Endpoint endpoint) {
        server.on(name, r -> {
            synchronized (accounts) {
                return endpoint.handle(r);
            }
        });
    }

    // ---- for tests ----

    /** The InfoTag suggestions received (the "data" text the app sends). */
    public List<String> suggestions() {
        synchronized (accounts) {
            return new ArrayList<>(suggestions);
        }
    }

    /** How many times the link of a link-type InfoTag was asked for. */
    public int linkOpens(String bid) {
        synchronized (accounts) {
            return linkOpens.getOrDefault(bid, 0);
        }
    }

    // ---- endpoints ----

    private static JSONObject listItem(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"btype", "id", "t", "htag", "boticon", "date", "pop"}) o.put(k, t.getString(k));
        return o;
    }

    /** The list (optionally searched with squery), or the lookup of one hashtag (btag). */
    private Response list(Request r) throws JSONException {
        JSONArray a = new JSONArray();
        String btag = r.param("btag").trim().replaceFirst("^#", "");
        String q = r.param("squery").trim().toLowerCase(Locale.ROOT);
        for (JSONObject t : tags.values()) {
            if (!btag.isEmpty()) {
                if (t.getString("htag").replaceFirst("^#", "").equalsIgnoreCase(btag)) a.put(listItem(t));
                continue;
            }
            String hay = (t.getString("t") + " " + t.getString("htag") + " " + t.getString("txt")).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || hay.contains(q)) a.put(listItem(t));
        }
        return Response.json(new JSONObject().put("infotags", a));
    }

    private Response view(Request r) throws JSONException {
        JSONObject t = tags.get(r.param("bid").trim());
        JSONArray a = new JSONArray();
        if (t != null) {
            JSONObject o = new JSONObject();
            for (String k : new String[]{"t", "txt", "htag", "imgtype", "img", "imgpos", "url", "urlt", "urltype",
                    "imagestitle", "linkstitle", "src", "sharelink", "onotes", "date", "pop"}) {
                o.put(k, t.optString(k));
            }
            o.put("images", t.optJSONArray("images") == null ? new JSONArray() : t.getJSONArray("images"));
            o.put("links", t.optJSONArray("links") == null ? new JSONArray() : t.getJSONArray("links"));
            JSONObject groups = t.optJSONObject("gimages");
            o.put("gimages", groups == null ? "" : groups.toString());
            a.put(o);
        }
        return Response.json(new JSONObject().put("infotag", a));
    }

    private Response image(String name) {
        Integer colour = images.get(name.trim());
        if (colour == null) return Response.status(404, "not found");
        return Response.bytes("image/png", png(240, 160, colour));
    }

    private String link(String bid) throws JSONException {
        JSONObject t = tags.get(bid.trim());
        if (t == null || !t.getString("btype").equals("2")) return null;
        linkOpens.merge(bid.trim(), 1, Integer::sum);
        return t.getString("link");
    }

    /** A plain PNG picture of one colour (used for every generated image of this stand-in). */
    static byte[] png(int width, int height, int rgb) {
        try {
            byte[] raw = new byte[(width * 3 + 1) * height];
            for (int y = 0; y < height; y++) {
                int row = y * (width * 3 + 1);
                for (int x = 0; x < width; x++) {
                    boolean band = y > height / 3 && y < 2 * height / 3;
                    int c = band ? rgb ^ 0xffffff : rgb;
                    raw[row + 1 + x * 3] = (byte) (c >> 16);
                    raw[row + 2 + x * 3] = (byte) (c >> 8);
                    raw[row + 3 + x * 3] = (byte) c;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
