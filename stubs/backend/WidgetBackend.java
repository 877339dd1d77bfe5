package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the widget backend, written for this project: an HTTP server on loopback, on a
 * free port, that takes POST /user_projects/{id}/increment_counter.json as WidgetService sends it.
 * Its projects come from a JSON data file such as stubs/backend/projects.json: per project its
 * id, the token that may change it, its counters (current_num, current_num2, current_num3; one
 * left out is not in use) and its parts, each with its rows and notes keyed by row.
 */
public class WidgetBackend {
    public final JSONArray projects;
    private final HttpServer server;

    public WidgetBackend(String dataFile) throws IOException, JSONException {
        projects = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getJSONArray("projects");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/user_projects/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject project(int id) {
        for (int i = 0; i < projects.length(); i++) {
            if (projects.optJSONObject(i).optInt("id") == id) {
                return projects.optJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "";
        try {
            JSONObject project = project(Integer.parseInt(exchange.getRequestURI().getPath().split("/")[2]));
            if (project == null) {
                status = 404;
            } else if (!("bearer " + project.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                reply = increment(project, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Adds value to counter 2 or 1; reaching the rows of the current part finishes it. */
    private synchronized JSONObject increment(JSONObject project, JSONObject request) throws JSONException {
        JSONObject counters = project.getJSONObject("counters");
        String key = request.getInt("isSecondary") == 1 ? "current_num2" : "current_num";
        counters.put(key, counters.getInt(key) + request.getInt("value"));
        project.put("timeElapsed", request.getLong("timeElapsed"));
        project.put("updatedAt", request.getLong("updatedAt"));
        JSONArray parts = project.getJSONArray("parts");
        int part = project.optInt("part");
        String finished = null;
        if (counters.getInt("current_num") >= parts.getJSONObject(part).getInt("rows")) {
            if (part + 1 < parts.length()) {
                finished = "part_finished";
                project.put("part", ++part);
                counters.put("current_num", 0);
            } else {
                finished = "finished";
            }
        }
        JSONObject reply = new JSONObject(counters.toString());
        if (finished != null) {
            reply.put(finished, 1);
        }
        JSONObject notes = parts.getJSONObject(part).optJSONObject("notes");
        if (notes != null && notes.has(String.valueOf(counters.getInt("current_num")))) {
            reply.put("comments", notes.getString(String.valueOf(counters.getInt("current_num"))));
        }
        return reply;
    }
}
