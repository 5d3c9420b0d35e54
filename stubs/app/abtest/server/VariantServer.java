/*
 * Stand-in for the A/B-test variant server, which can't be had here: an HTTP server on 127.0.0.1
 * at a free port that holds projects and answers the library's POST from them. A project is
 * {id, api_key, revision, interval_seconds, experiments: [{exp_id, layer_id, variants: [{id, info}]}]}.
 */
package app.abtest.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VariantServer {

    private final Map<Long, JSONObject> projects = new ConcurrentHashMap<>();
    /**
     * The bodies of the requests received, oldest first.
     */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VariantServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addProject(JSONObject project) {
        projects.put(project.optLong("id"), project);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            requests.add(request);
            reply = answer(request, exchange.getRequestHeaders().getFirst("x-api-key"));
        } catch (Exception e) {
            reply = status(400, "bad request: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.optInt("status"), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject request, String apiKey) throws Exception {
        JSONObject project = projects.get(request.getLong("project_id"));
        if (project == null) {
            return status(404, "unknown project");
        }
        if (!project.getString("api_key").equals(apiKey)) {
            return status(401, "illegal api key");
        }
        if (request.getLong("revision") == project.getLong("revision")) {
            return status(200, "no new content");
        }
        // One variant of each experiment, picked from the gaid so that a device keeps its variant.
        String gaid = request.getString("gaid");
        JSONArray targetVars = new JSONArray();
        JSONArray experiments = project.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            JSONArray variants = experiment.getJSONArray("variants");
            JSONObject variant = variants.getJSONObject(
                    Math.floorMod((gaid + experiment.getLong("exp_id")).hashCode(), variants.length()));
            targetVars.put(new JSONObject()
                    .put("exp_id", experiment.getLong("exp_id"))
                    .put("layer_id", experiment.getLong("layer_id"))
                    .put("id", variant.getLong("id"))
                    .put("info", variant.getJSONObject("info")));
        }
        JSONObject projectInfo = new JSONObject()
                .put("id", project.getLong("id"))
                .put("revision", project.getLong("revision"))
                .put("interval_seconds", project.getLong("interval_seconds"));
        return status(200, "ok").put("data", new JSONObject()
                .put("target_vars", targetVars)
                .put("project_info", projectInfo));
    }

    private static JSONObject status(int status, String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", status).put("message", message);
        } catch (Exception e) {
            // put fails only for non-finite numbers
        }
        return reply;
    }
}
