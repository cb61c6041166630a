/*
 * STAND-IN FOR THE OUTSIDE TRACK API (host code, not the real service, not part of the app): a
 * small JDK HTTP server on 127.0.0.1 (a free port) that the start command and tests point
 * RemoteConfig's API host at. It answers
 *   GET /tracks?client_id=ID[&created_at[from]=DATE]  200, the tracks of tracks.json newest first
 *       ("{base}" in it replaced by baseUrl()); with created_at[from] only those created at or
 *       after DATE ("yyyy/MM/dd HH:mm:ss Z", as created_at)
 *   GET /stream/<id>?client_id=ID                      302, Location: baseUrl()/audio/<id>.wav?client_id=ID
 *   GET /audio/<id>.wav                                200, a 3-second silent WAV
 *   GET /art/<name>.png                                200, a small grey PNG (covers)
 * /tracks and /stream answer 401 to a client_id not in {@link #accepted}. Every request's URI is
 * recorded in {@link #requests}. tracks.json is read from the project directory (the working
 * directory of the start command and of the tests).
 */
package com.pelnotra.music.free.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiStandIn {
    public static final List<String> DEFAULT_ACCEPTED_CLIENT_IDS =
            Collections.unmodifiableList(Arrays.asList("standin-client-1", "standin-client-2"));
    static final File DATA = new File("stubs/host/com/pelnotra/music/free/host/tracks.json");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss Z");
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAAB"
            + "LbSncAAAAD0lEQVR4nGPowAEYhpYEANsRZgG2EIOkAAAAAElFTkSuQmCC");

    /** The client ids answered; others get 401. */
    public final Set<String> accepted = ConcurrentHashMap.newKeySet();
    /** The URIs (path and query, as sent) of the requests received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private byte[] wav;

    public ApiStandIn() {
        accepted.addAll(DEFAULT_ACCEPTED_CLIENT_IDS);
    }

    public ApiStandIn start() throws IOException {
        File audio = File.createTempFile("standin", ".wav");
        wav = Files.readAllBytes(WavWriter.write(audio, 3, null, null, null).toPath());
        audio.delete();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI().toString());
        String clientId = param(query, "client_id");
        if (path.equals("/tracks") || path.startsWith("/stream/")) {
            if (clientId == null || !accepted.contains(clientId)) {
                send(ex, 401, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}".getBytes());
            } else if (path.equals("/tracks")) {
                send(ex, 200, tracks(param(query, "created_at[from]")).getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Location", baseUrl() + "/audio/" + path.substring(8) + ".wav?" + query);
                send(ex, 302, null);
            }
        } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            send(ex, 200, wav);
        } else if (path.startsWith("/art/") && path.endsWith(".png")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            send(ex, 200, PNG);
        } else {
            send(ex, 404, null);
        }
    }

    /** tracks.json's tracks created at or after from (all when from is null), newest first. */
    private String tracks(String from) throws Exception {
        String text = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        JSONArray all = new JSONArray(text.replace("{base}", baseUrl()));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (from == null || !time(t.getString("created_at")).isBefore(time(from))) list.add(t);
        }
        list.sort((a, b) -> time(b.optString("created_at")).compareTo(time(a.optString("created_at"))));
        return new JSONArray(list).toString();
    }

    private static OffsetDateTime time(String s) {
        return OffsetDateTime.parse(s, DATE);
    }

    /** A query parameter, percent-decoded ('+' stays a plus, as in the dates' offsets). */
    private static String param(String query, String name) throws Exception {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : pair.substring(eq + 1).replace("+", "%2B");
            if (key.equals(name)) return URLDecoder.decode(value, "UTF-8");
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
