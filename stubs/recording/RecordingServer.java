package recording;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the recording back end (the real one can't be had here): a small HTTP server on this
 * machine. POST /check starts a session for the visitor (kept or assigned) and answers with the
 * recording settings, naming itself as the writer host; POST /init gives the visitor's session a
 * new record id and play URL; POST /upload?sid=..&amp;rid=.. stores a record of ids that it gave.
 */
public final class RecordingServer implements AutoCloseable {
    private final HttpServer server;
    private final String url;
    private final Map<String, String> sessionOfVisitor = new HashMap<>();
    private final Map<String, Integer> recordsOfSession = new HashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private RecordingServer(HttpServer server) {
        this.server = server;
        this.url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/check", exchange -> answer(exchange, this::check));
        server.createContext("/init", exchange -> answer(exchange, this::init));
        server.createContext("/upload", exchange -> answer(exchange, this::upload));
        server.start();
    }

    /** Starts the server at an address such as http://127.0.0.1:8790; port 0 takes a free one. */
    public static RecordingServer start(String address) throws IOException {
        URI uri = URI.create(address);
        return new RecordingServer(HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0));
    }

    public String url() {
        return url;
    }

    /** The records uploaded so far, as text, by "sid/rid". */
    public Map<String, String> uploads() {
        Map<String, String> texts = new HashMap<>();
        uploads.forEach((ids, body) -> texts.put(ids, new String(body, StandardCharsets.UTF_8)));
        return texts;
    }

    /** How many record ids it gave, over all sessions. */
    public synchronized int recordIds() {
        return recordsOfSession.values().stream().mapToInt(Integer::intValue).sum();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        JSONObject handle(URI uri, byte[] body) throws JSONException;
    }

    private static JSONObject refusal(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error).put("message", error);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status;
        byte[] response;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject json = "POST".equals(exchange.getRequestMethod())
                    ? handler.handle(exchange.getRequestURI(), body.toByteArray()) : refusal("POST only");
            status = json.getBoolean("ok") ? 200 : 400;
            response = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            response = ("{\"ok\":false,\"error\":\"" + e.getMessage().replace('"', '\'') + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static JSONObject request(byte[] body) throws JSONException {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        return json.optString("key").isEmpty() ? null : json;
    }

    private synchronized JSONObject check(URI uri, byte[] body) throws JSONException {
        JSONObject request = request(body);
        if (request == null) return refusal("missing key");
        String vid = request.optString("vid");
        if (vid.isEmpty()) vid = UUID.randomUUID().toString();
        String sid = UUID.randomUUID().toString();
        sessionOfVisitor.put(vid, sid);
        recordsOfSession.put(sid, 0);
        return new JSONObject().put("ok", true).put("vid", vid).put("visitorUrl", url + "/visitors/" + vid)
                .put("recording", new JSONObject().put("ok", true).put("writerHost", url).put("sensitive", false))
                .put("options", new JSONObject().put("storeGroup", "local").put("mobileFramerate", 2)
                        .put("mobileBitrate", 512).put("mobileTargetHeight", 720).put("maxRecordDuration", 120)
                        .put("mobileData", true).put("recordNetwork", true).put("canSwitchRenderingMode", true))
                .put("consent", new JSONObject().put("ip", true).put("api", true).put("forms", true));
    }

    private synchronized JSONObject init(URI uri, byte[] body) throws JSONException {
        JSONObject request = request(body);
        if (request == null) return refusal("missing key");
        String sid = sessionOfVisitor.get(request.optString("vid"));
        if (sid == null) return refusal("unknown visitor");
        int record = recordsOfSession.merge(sid, 1, Integer::sum);
        String rid = String.valueOf(record);
        return new JSONObject().put("ok", true).put("sid", sid).put("rid", rid).put("playUrl", url + "/play/" + sid + "/" + rid);
    }

    private synchronized JSONObject upload(URI uri, byte[] body) throws JSONException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) query.put(parts[0], parts[1]);
        }
        String sid = query.get("sid");
        String rid = query.get("rid");
        Integer records = sid == null ? null : recordsOfSession.get(sid);
        if (records == null || rid == null || !rid.matches("\\d+") || Integer.parseInt(rid) < 1 || Integer.parseInt(rid) > records) {
            return refusal("unknown record");
        }
        uploads.put(sid + "/" + rid, body);
        return new JSONObject().put("ok", true).put("message", "stored " + body.length + " bytes");
    }
}
