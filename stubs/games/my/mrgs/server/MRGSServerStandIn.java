// A stand-in for the MRGS server, which can't be had here: a small HTTP server on loopback that
// answers the paths the SDK calls from what it is sent and from the data files in
// stubs/mrgs-server-data/, and records every request so runs and tests can look at them.
package games.my.mrgs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start it, point the SDK at it with {@link #useAsMRGSHost()} (the setting "games.my.mrgs.host"),
 * and read {@link #requests()}. Other paths are added with {@link #handle(String, Handler)}.
 * <ul>
 * <li>api.php?action=NAME: {"action": NAME, "currentTime": now, "isTest": "1" for the apps of
 * testApps.json else "0", "response": ...}, the response being the data file NAME.json when there
 * is one, else "OK";</li>
 * <li>application/run/: {"response": "OK", "currentTime": now} for a body with an appId, else 400;</li>
 * <li>event/..., metrics/, purchase/custom/, pub/gdprEvent.php, pub/gdprMetric.php (age gate events):
 * {"response": "OK"} for a body with an appId, else 400;</li>
 * <li>pub/complianceInfo.php?appId=ID: {"serverTimeUnix": now, "response": the compliance info}, see
 * complianceInfo.json.</li>
 * <li>pub/validateGooglePurchase.php: {"action": "payments_android_purchase", "status": 200, "response": the validation}, see
 * {@link GooglePurchaseValidation};</li>
 * <li>pub/checkUmp.php: {"response": {"showUmp": 1 or 0}}, whether the "Ump" regions of complianceInfo.json hold
 * the default project's country (the request names no project), for a body with an appVersion, else 400.</li>
 * </ul>
 */
public final class MRGSServerStandIn {

    /**
     * One request the server got.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /**
         * The body read as a form (a=1&b=2) or as a JSON object's top-level keys.
         */
        public Map<String, String> form() {
            return parseQuery(body);
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " /" + path + " " + query + " " + body;
        }
    }

    public static final class Reply {
        public final int code;
        public final String body;

        public Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final File dataDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private MRGSServerStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        handle("api.php", this::api);
        handle("application/run/", request -> ok(request, new JSONObject().put("response", "OK").put("currentTime", now())));
        handle("event/", request -> ok(request, new JSONObject().put("response", "OK")));
        handle("metrics/", request -> ok(request, new JSONObject().put("response", "OK")));
        handle("purchase/custom/", request -> ok(request, new JSONObject().put("response", "OK")));
        handle("pub/complianceInfo.php", this::complianceInfo);
        handle("pub/gdprEvent.php", request -> ok(request, new JSONObject().put("response", "OK")));
        handle("pub/gdprMetric.php", request -> ok(request, new JSONObject().put("response", "OK")));
        handle("pub/validateGooglePurchase.php", new GooglePurchaseValidation(this));
        handle("pub/checkUmp.php", this::checkUmp);
    }

    /**
     * Starts on a free port, with the data files of stubs/mrgs-server-data.
     */
    public static MRGSServerStandIn start() throws IOException {
        return start(0);
    }

    public static MRGSServerStandIn start(int port) throws IOException {
        MRGSServerStandIn standIn = new MRGSServerStandIn(port, new File(System.getProperty("mrgs.server.data", "stubs/mrgs-server-data")));
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    /**
     * Points the SDK's host setting at this server.
     */
    public MRGSServerStandIn useAsMRGSHost() {
        System.setProperty("games.my.mrgs.host", baseUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers requests whose path starts with the prefix (the longest prefix wins).
     */
    public void handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    public List<Request> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /**
     * Waits up to timeoutMillis for a request that matches; null when none came.
     */
    public Request await(Predicate<Request> predicate, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Request request : requests) {
                if (predicate.test(request)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Waits for a request to api.php with the action.
     */
    public Request awaitAction(String action, long timeoutMillis) throws InterruptedException {
        return await(r -> r.path.equals("api.php") && action.equals(r.query.get("action")), timeoutMillis);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Request request = new Request(exchange.getRequestMethod(), path,
                parseQuery(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()));
        requests.add(request);
        Reply reply;
        try {
            Handler handler = null;
            String best = null;
            for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
                if (path.startsWith(entry.getKey()) && (best == null || entry.getKey().length() > best.length())) {
                    best = entry.getKey();
                    handler = entry.getValue();
                }
            }
            reply = handler != null ? handler.handle(request) : new Reply(404, "{\"errorText\":\"unknown path\"}");
        } catch (Exception e) {
            reply = new Reply(500, "{\"errorText\":\"" + e + "\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply api(Request request) throws Exception {
        String action = request.query.get("action");
        if (action == null || request.query.get("appId") == null) {
            return new Reply(400, new JSONObject().put("errorText", "action and appId are required").toString());
        }
        JSONObject reply = new JSONObject()
                .put("action", action)
                .put("currentTime", now())
                .put("isTest", isTestApp(request.query.get("appId")) ? "1" : "0");
        String data = data(action);
        reply.put("response", data != null ? new JSONObject(data) : "OK");
        return new Reply(200, reply.toString());
    }

    private Reply checkUmp(Request request) throws Exception {
        JSONObject body = request.json();
        if (body == null || !body.has("appVersion")) {
            return new Reply(400, "{\"errorText\":\"appVersion is required\"}");
        }
        JSONObject data = new JSONObject(data("complianceInfo"));
        String country = data.getJSONObject("projects").getJSONObject("default").getString("country");
        boolean ump = data.getJSONObject("regions").getJSONArray("Ump").toString().contains("\"" + country + "\"");
        return new Reply(200, new JSONObject().put("response", new JSONObject().put("showUmp", ump ? 1 : 0)).toString());
    }

    /**
     * pub/complianceInfo.php?appId=ID: the project's place and agreement from complianceInfo.json ("default" for
     * an unknown project); each regulation applies where its list of regions holds the country or country-region.
     */
    private Reply complianceInfo(Request request) throws Exception {
        String appId = request.query.get("appId");
        if (appId == null || appId.isEmpty()) {
            return new Reply(400, new JSONObject().put("errorText", "appId is required").toString());
        }
        JSONObject data = new JSONObject(data("complianceInfo"));
        JSONObject projects = data.getJSONObject("projects");
        JSONObject project = projects.getJSONObject(projects.has(appId) ? appId : "default");
        String country = project.getString("country");
        String place = country + "-" + project.optString("region");
        JSONObject regions = data.getJSONObject("regions");
        JSONObject response = new JSONObject(project.toString());
        for (String regulation : (Iterable<String>) regions::keys) {
            String list = regions.getJSONArray(regulation).toString();
            boolean applies = list.contains("\"" + country + "\"") || list.contains("\"" + place + "\"");
            response.put("show" + regulation, applies ? 1 : 0);
        }
        if (project.optInt("childDirected") == 0) {
            response.put("showCOPPA", 0);
        }
        return new Reply(200, new JSONObject().put("serverTimeUnix", now()).put("response", response).toString());
    }

    /**
     * Apps listed in testApps.json ({"apps": [...]}) are answered as test apps (isTest "1").
     */
    private boolean isTestApp(String appId) throws IOException, JSONException {
        String data = data("testApps");
        return data != null && new JSONObject(data).getJSONArray("apps").toString().contains("\"" + appId + "\"");
    }

    /**
     * The data file NAME.json, null when there is none.
     */
    public String data(String name) throws IOException {
        File file = new File(dataDir, name + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static Reply ok(Request request, JSONObject reply) {
        JSONObject body = request.json();
        if (body == null || !body.has("appId")) {
            return new Reply(400, "{\"errorText\":\"appId is required\"}");
        }
        return new Reply(200, reply.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static Map<String, String> parseQuery(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                for (String key : (Iterable<String>) json::keys) {
                    result.put(key, String.valueOf(json.get(key)));
                }
            } catch (JSONException ignored) {
                // not JSON: nothing to read
            }
            return result;
        }
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            String key = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the server alone: java ... games.my.mrgs.server.MRGSServerStandIn [port].
     */
    public static void main(String[] args) throws IOException {
        MRGSServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MRGS server stand-in at " + standIn.baseUrl());
    }
}
