// Stand-in for the app's backend (and the maker's web pages and ad server): a small working
// server on the JDK's com.sun.net.httpserver that answers every endpoint the app calls from
// in-memory state and small seed-data files (seed/stubserver/seed-<area>.json). It binds to the loopback
// interface only. Tests and the start command run it in-process; `main` runs it alone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StubServer {

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    /** Accounts and identities, shared by every area. */
    public final Accounts accounts;
    public final WallApi wall;
    public final InfoTagsApi infoTags;
    public final FriendsApi friends;
    public final DeviceApi device;
    public final PollsApi polls;
    public final LineupApi lineup;
    public final FixturesApi fixtures;
    public final StatsApi stats;
    public final LinksApi links;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newFixedThreadPool(4));
        accounts = new Accounts(this);
        wall = new WallApi(this);
        infoTags = new InfoTagsApi(this);
        friends = new FriendsApi(this);
        device = new DeviceApi(this);
        polls = new PollsApi(this);
        lineup = new LineupApi(this);
        fixtures = new FixturesApi(this);
        stats = new StatsApi(this);
        links = new LinksApi(this);
    }

    /** Starts a server on the loopback interface; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    /** The base URL the app is configured with (ends in '/'). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /**
     * Registers an endpoint under the last segment of the request path (e.g.
     * "mobile_json_latest.aspx"), so doubled slashes and requests that reach this server through
     * the JVM's HTTP proxy setting (absolute URLs of other hosts) find it too.
     */
    public void on(String name, Endpoint endpoint) {
        routes.put(name.toLowerCase(), endpoint);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.parse(exchange);
            Endpoint endpoint = routes.get(request.name().toLowerCase());
            response = endpoint == null ? Response.status(404, "not found") : endpoint.handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body = response.body;
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + server.baseUrl());
    }

    /** Reads an area's seed data, /stubserver/seed-AREA.json on the class path. */
    public static JSONObject seed(String area) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed-" + area + ".json")) {
            if (in == null) throw new IllegalStateException("no seed data for " + area);
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
