// Stand-in for the portal server that the app calls at https://portal.service.example (OAuthApi) and
// https://portal.service.example/api/v2 (RestApi): a small HTTP server on 127.0.0.1 (the JDK's
// HttpServer, Gson for JSON) that answers every route of both interfaces from the in-memory
// PortalState. What the real server would mail or text (activation link, 2FA code) goes to the outbox.
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts on a free port of 127.0.0.1: {@code String base = server.start();} gives
 * {@code http://127.0.0.1:<port>}, the stand-in for {@code https://portal.service.example}; the
 * RestApi base is {@code base + "/api/v2"}. Tests read {@link #outbox()} or {@link #lastMail}.
 * For tries from outside the JVM, {@code GET /_standin/outbox} answers the outbox as JSON.
 */
public class PortalServer {

    /** One message that a real server would have mailed or texted; code is the activation key or 2FA code. */
    public record Mail(String to, String subject, String text, String code) {
    }

    /** An HTTP status with an optional JSON body. */
    record Reply(int status, JsonElement body) {

        static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        static Reply noContent() {
            return new Reply(204, null);
        }

        /** Every error carries {"error": code}; the app reads it from 401 and 403 bodies. */
        static Reply error(int status, String code) {
            return new Reply(status, PortalState.json("error", code));
        }
    }

    private static final String API = "/api/v2";
    /** The routes with an id: group 1 names the route, group 2 the item kind, group 3 the id. */
    private static final Pattern WITH_ID = Pattern.compile(
            API + "/(data/(glucose|insulin|carbohydrate)|app/devices|doctors/delete_access|evaluation)/([^/]+)");

    private final PortalState state = new PortalState();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** Starts on a free port and returns the base URL that stands in for the portal. */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return baseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + API;
    }

    /** Everything sent so far, oldest first. */
    public List<Mail> outbox() {
        return state.outbox();
    }

    /** The newest message to that address, or null. */
    public Mail lastMail(String to) {
        return state.outbox().stream().filter(mail -> mail.to().equalsIgnoreCase(to)).reduce((a, b) -> b).orElse(null);
    }

    /** The DiGA switch: answered by /no_auth/diga_switch/ and in each profile (default true). */
    public void setDigaEnabled(boolean enabled) {
        state.setDigaEnabled(enabled);
    }

    /** Ends every session of the account, as a sign-out elsewhere would: its tokens are no longer valid, nor refreshed. */
    public void revokeSessions(String email) {
        state.revokeSessions(email);
    }

    /** Moves the stand-in's clock forward, so that tokens and codes expire without waiting. */
    public void advanceClock(long seconds) {
        state.advanceClock(seconds);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (JsonParseException | NumberFormatException e) {
            reply = Reply.error(400, "invalid_request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "server_error");
        }
        byte[] bytes = reply.body() == null ? new byte[0] : gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        boolean german = language != null && language.startsWith("de");

        String route = method + " " + path;

        // OAuthApi and the routes that need no user token
        switch (route) {
            case "POST /auth/token/":
                return state.token(form(body), auth);
            case "POST " + API + "/profile/register":
                return state.register(auth, object(body));
            case "POST " + API + "/profile/activate/":
                return state.activate(auth, object(body));
            case "GET " + API + "/no_auth/diga_switch/":
                return state.digaStatus();
            case "GET /_standin/outbox":
                return Reply.ok(gson.toJsonTree(state.outbox()));
            default:
                break;
        }

        // RestApi: every route needs "<token_type> <access_token>" of a full (2FA) session
        PortalState.Account user = state.user(auth);
        if (!path.startsWith(API + "/")) {
            return Reply.error(404, "not_found");
        } else if (user == null) {
            return Reply.error(401, "invalid_token");
        }
        switch (route) {
            case "GET " + API + "/profile/details/":
                return state.profile(user);
            case "POST " + API + "/profile/glucose_limits/":
                return state.glucoseLimits(user, object(body));
            case "POST " + API + "/profile/carbohydrate_unit/":
                return state.carbohydrateUnit(user, JsonParser.parseString(body));
            case "POST " + API + "/profile/change_privacy_contact_other/":
                return state.consent(user, object(body), "consent_contact_other");
            case "POST " + API + "/profile/change_privacy_study_survey/":
                return state.consent(user, object(body), "consent_inform_study_survey");
            case "POST " + API + "/profile/voucher/":
                return state.voucher(object(body));
            case "GET " + API + "/app/settings/":
                return state.appSettings(user, null);
            case "POST " + API + "/app/settings/":
                return state.appSettings(user, object(body));
            case "GET " + API + "/app/devices/":
                return state.devices(user);
            case "POST " + API + "/app/devices/":
                return state.createDevice(user, object(body));
            case "GET " + API + "/data/diary/list":
                return state.entries(user, number(query.get("from")), number(query.get("to")),
                        number(query.get("daylimit")));
            case "POST " + API + "/data/glucose":
            case "POST " + API + "/data/insulin":
            case "POST " + API + "/data/carbohydrate":
                return state.createItem(user, path.substring(path.lastIndexOf('/') + 1), object(body));
            case "GET " + API + "/data/expectedhba1c":
                return state.expectedHba1c(user, number(query.get("timestamp")));
            case "GET " + API + "/evaluation/current":
                return state.currentEvaluation(user, german);
            case "GET " + API + "/evaluation/score":
                return state.empowermentScore(user);
            case "POST " + API + "/doctors/list":
                return state.searchDoctors(object(body));
            case "POST " + API + "/doctors/grant_access":
                return state.grantDoctor(user, object(body));
            case "GET " + API + "/doctors/access_list":
                return state.doctorAccessList(user);
            default:
                break;
        }

        Matcher m = WITH_ID.matcher(path);
        String id = m.matches() ? decode(m.group(3)) : null;
        switch (id == null ? "" : method + " " + (m.group(2) != null ? "data" : m.group(1))) {
            case "PUT data":
                return state.updateItem(user, m.group(2), id, object(body));
            case "DELETE data":
                return state.deleteItem(user, m.group(2), id);
            case "PUT app/devices":
                return state.updateDevice(user, id, object(body));
            case "DELETE app/devices":
                return state.deleteDevice(user, id);
            case "DELETE doctors/delete_access":
                return state.revokeDoctor(user, id);
            case "GET evaluation":
                return state.daysEvaluation(user, id, german);
            default:
                return Reply.error(id == null ? 404 : 405, id == null ? "not_found" : "method_not_allowed");
        }
    }

    /** A JSON object body, or null when the body is empty or not an object. */
    private static JsonObject object(String body) {
        JsonElement element = body.isEmpty() ? null : JsonParser.parseString(body);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static Long number(String value) {
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    /** Form fields (application/x-www-form-urlencoded) or query parameters. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                fields.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Runs the stand-in alone: {@code [port] [--diga=false]}; prints what it would mail. */
    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer();
        int port = 0;
        for (String arg : args) {
            if (arg.startsWith("--diga=")) {
                portal.setDigaEnabled(Boolean.parseBoolean(arg.substring(7)));
            } else {
                port = Integer.parseInt(arg);
            }
        }
        portal.state.echoMail(true);
        String base = portal.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(portal::stop));
        System.out.println("Portal stand-in: " + base + "  (RestApi " + portal.apiUrl() + ", outbox "
                + base + "/_standin/outbox)");
    }
}
