// Stand-in for the servers the app talks to and that can't be had here: the Firebase Realtime
// Database (its REST form, used by the com.google.firebase.database stand-in), the sign-in
// service, the card service, S3 and Cognito (the AWS SDK reaches the last two through the regions
// file that AwsRegionsFile points it to), Google's reverse geocoding and the app store's page. It is one
// small HTTP server on 127.0.0.1, at the port of the address in the JVM system property
// yellowcard.standin, holding one JSON tree loaded from stubs/data.json (or the file named by
// yellowcard.standin.data) and answering every request from that tree.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    public static final String ADDRESS_PROPERTY = "yellowcard.standin";
    public static final String DATA_PROPERTY = "yellowcard.standin.data";
    private static final String DEFAULT_DATA_FILE = "stubs/data.json";

    /** One request as an endpoint sees it. */
    public static final class Request {
        /** GET, PUT, POST, PATCH; a POST with X-HTTP-Method-Override carries the override. */
        public final String method;
        /** The path without the query string, still URL-encoded. */
        public final String path;
        /** The query string's parameters, decoded, in their order. */
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body parsed as JSON; JsonParseException when it is not JSON. */
        public JsonElement bodyJson() {
            return JsonParser.parseString(bodyText());
        }
    }

    /** What an endpoint answers. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Adds a header to the answer. */
        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Response json(int status, JsonElement body) {
            return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(int status, String contentType, byte[] body) {
            return new Response(status, contentType, body);
        }
    }

    /** One endpoint: answers a request from the tree. It runs holding the tree's lock. */
    public interface Endpoint {
        Response handle(Request request, JsonObject tree) throws Exception;
    }

    private static final class Route {
        final String method;
        final String path;
        final Endpoint endpoint;

        Route(String method, String path, Endpoint endpoint) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
        }

        boolean matches(String method, String path) {
            if (!this.method.equals(method)) {
                return false;
            }
            return this.path.endsWith("*") ? path.startsWith(this.path.substring(0, this.path.length() - 1)) : path.equals(this.path);
        }
    }

    /**
     * The endpoints, tried in order; the first that matches answers. A path ending in "*" matches every path that
     * starts with the rest.
     */
    private static final List<Route> routes = new ArrayList<>();

    static {
        route("GET", "/firebase/*", FirebaseEndpoint::handle);
        route("PUT", "/firebase/*", FirebaseEndpoint::handle);
        route("PATCH", "/firebase/*", FirebaseEndpoint::handle);
        route("POST", "/users/login", SignInEndpoint::login);
        route("PUT", AwsRegionsFile.S3_PATH + "/*", S3Endpoint::put);
        route("GET", AwsRegionsFile.S3_PATH + "/*", S3Endpoint::get);
        route("POST", AwsRegionsFile.COGNITO_PATH + "/*", CognitoEndpoint::handle);
        route("GET", "/v1/notificationRules", NotificationRulesEndpoint::get);
        route("PUT", "/v1/notificationRules", NotificationRulesEndpoint::put);
        route("GET", "/v1/yellowcards/filter", CardsEndpoint::filter);
        route("GET", "/v1/yellowcards/submitted", CardsEndpoint::submitted);
        route("GET", "/v1/assignees", AssigneesEndpoint::handle);
        route("GET", "/maps/api/geocode/json", GeocodeEndpoint::handle);
        route("GET", "/store/apps/details", StorePageEndpoint::handle);
        // S3's public path-style URLs, https://s3.amazonaws.com/<bucket>/<key>.
        route("GET", "/*", S3Endpoint::get);
    }

    private static void route(String method, String path, Endpoint endpoint) {
        routes.add(new Route(method, path, endpoint));
    }

    private static HttpServer server;
    private static JsonObject tree;

    private StandInServer() {
    }

    /** Starts the server once, with the data file loaded; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (address == null || address.isEmpty()) {
            throw new IllegalStateException("Set the system property " + ADDRESS_PROPERTY + " (for example http://127.0.0.1:8719)");
        }
        int port = URI.create(address).getPort();
        if (port <= 0) {
            throw new IllegalStateException(ADDRESS_PROPERTY + " must name a port: " + address);
        }
        if (tree == null) {
            reset();
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            created.createContext("/", StandInServer::dispatch);
            created.start();
            server = created;
            AwsRegionsFile.pointAwsAt(address);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start the stand-in server on 127.0.0.1:" + port, e);
        }
    }

    /** The tree's JSON text as it stands, for a test to read what the app sent. */
    public static synchronized String treeText() {
        return tree.toString();
    }

    /**
     * Reloads the data file into memory, dropping every change made since. "{standin}" in the file stands for the
     * server's address.
     */
    public static synchronized void reset() {
        String name = System.getProperty(DATA_PROPERTY, DEFAULT_DATA_FILE);
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("user.dir"), name);
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject loaded = JsonParser.parseString(text.replace("{standin}", System.getProperty(ADDRESS_PROPERTY, ""))).getAsJsonObject();
            FirebaseEndpoint.normalizeTree(loaded);
            tree = loaded;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the stand-in data file " + file, e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) {
                method = override.toUpperCase();
            }
            Request request = new Request(method, exchange.getRequestURI().getRawPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody()));
            response = null;
            for (Route route : routes) {
                if (route.matches(request.method, request.path)) {
                    synchronized (StandInServer.class) {
                        response = route.endpoint.handle(request, tree);
                    }
                    break;
                }
            }
            if (response == null) {
                response = Response.json(404, error("No stand-in endpoint for " + request.method + " " + request.path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, error(e.toString()));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    /** The card and sign-in services' error body: {"Error":true,"Message":...}. */
    static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Error", true);
        body.addProperty("Message", message);
        return body;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                query.put(decode(pair), "");
            } else {
                query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
