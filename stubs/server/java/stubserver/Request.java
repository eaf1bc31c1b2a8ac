// Part of the backend stand-in (see StubServer): one request, with its query, form and multipart
// parameters and headers.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Request {
    public final String method;
    public final URI uri;
    /** Query and form parameters together (form wins). */
    public final Map<String, String> params = new HashMap<>();
    /** Multipart file parts by field name. */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    private Request(String method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request(exchange.getRequestMethod(), exchange.getRequestURI());
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        String rawQuery = r.uri.getRawQuery();
        if (rawQuery != null) decodeForm(rawQuery, r.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = r.header("Content-Type");
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, r.params, r.files);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    static void decodeForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    /** The last path segment, the name endpoints are registered under. */
    public String name() {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The host the request was meant for (differs from this server's when it came by proxy). */
    public String host() {
        return uri.getHost() != null ? uri.getHost() : header("Host");
    }

    /** A parameter, or "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** A header, or "" when absent. */
    public String header(String name) {
        String v = headers.get(name.toLowerCase());
        return v == null ? "" : v;
    }
}
