/*
 * Stand-ins for the three servers the app talks to, which cannot be had here; one JDK HTTP server
 * on a loopback port:
 *   /feedback  replaces the feedback server: keeps each JSON report (numbered, in memory) and answers
 *              {"issue_url": ...}; a body that is not JSON or has no feedback gets a 400 with its reason.
 *   /version   replaces the releases server: answers the release JSON it was given when started.
 *   /verify    replaces the licence server: always refuses, every fingerprint is not valid.
 * Run: java -cp <android-all jar, for org.json> stubs/servers/standin/StandInServers.java PORT RELEASE.json
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServers {
    public final HttpServer server;
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    public StandInServers(int port, String release) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", this::feedback);
        server.createContext("/version", ex -> answer(ex, 200, release));
        server.createContext("/verify", ex -> answer(ex, 200, "{\"valid\":false}"));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app at these servers (the settings that the README names). */
    public void pointApp() {
        System.setProperty("app.feedback.url", url("/feedback"));
        System.setProperty("app.releases.url", url("/version"));
        System.setProperty("app.license.url", url("/verify"));
    }

    private void feedback(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject report;
        try {
            report = new JSONObject(body);
        } catch (JSONException e) {
            answer(ex, 400, "not JSON: " + e.getMessage());
            return;
        }
        if (report.optString("feedback").isEmpty()) {
            answer(ex, 400, "no feedback");
            return;
        }
        int number;
        synchronized (reports) {
            reports.add(report);
            number = reports.size();
        }
        answer(ex, 200, "{\"issue_url\":\"" + url("/feedback/" + number) + "\"}");
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServers s = new StandInServers(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])));
        System.out.println("-Dapp.feedback.url=" + s.url("/feedback") + " -Dapp.releases.url=" + s.url("/version")
                + " -Dapp.license.url=" + s.url("/verify"));
    }
}
