/*
 * STAND-IN FOR THE OUTSIDE API. This is not the real SoundCloud-style service and is not part of
 * the app: it is a small local HTTP server used by the host program and by tests so that
 * SoundCloudTrackLoader and RemoteMusicInfo.fetchInfo can run against something under our control,
 * without the network. It uses only the JDK (com.sun.net.httpserver), binds to 127.0.0.1 and by
 * default picks a free port.
 *
 * What it answers (paths are matched on the request path only; the host/port come from baseUrl()):
 *
 *   GET /tracks?client_id=ID[&created_at[from]=DATE][&limit=N][&offset=N]
 *       (any path ending in "/tracks", e.g. "/v1/tracks", is answered the same way)
 *       200 with a JSON array of track objects, newest first, read from tracks.json. With
 *       created_at[from] only tracks created at or after that moment are listed (see
 *       setFromExclusive). DATE uses the API's format "yyyy/MM/dd HH:mm:ss Z", e.g.
 *       "2024/05/09 17:40:52 +0000"; the loader sends spaces as %20 and leaves '+' raw, and
 *       '+' is taken literally here (it is NOT read as a space). limit/offset are honoured
 *       when present (the loader sends neither). A malformed date or number gives 400.
 *       "{base}" in any string of the data is replaced by baseUrl().
 *   GET /stream/<id>?client_id=ID   (also /tracks/<id>/stream)
 *       302 with Location: baseUrl() + "/audio/<id>.wav"; 404 for an unknown id.
 *   GET /audio/<id>.wav
 *       200 audio/wav: a valid 16-bit mono 8 kHz PCM WAV of AUDIO_SECONDS seconds of silence.
 *   GET /art/<anything>.png
 *       200 image/png: a tiny generated 8x8 grey PNG (used for artwork_url and user.avatar_url).
 *
 * /tracks and /stream need a client_id the stand-in accepts; otherwise they answer 401 (with a
 * small JSON error body and no WWW-Authenticate header, like the real service). The accepted ids
 * are given to the constructor (DEFAULT_ACCEPTED_CLIENT_IDS when not given) and can be changed
 * later with setAcceptedClientIds; null means "any non-empty id".
 *
 * Every request is recorded (method, raw request URI, path, decoded query, answered status), so a
 * test can check e.g. that a second fetch asked only for tracks since the newest cached one, or
 * that a rejected client id was followed by a request with the next id.
 *
 * The data file: by default it is read from the class path as the resource "tracks.json" next to
 * this class if it is there; otherwise from the file
 *   System.getProperty("user.dir") + "/stubs/host/com/pelnotra/music/free/host/tracks.json"
 * (Maven does not copy non-.java files of an added test source root into test-classes, and both
 * surefire and exec:java run with user.dir = the project directory). The constructor that takes a
 * File reads exactly that file instead.
 */
package com.pelnotra.music.free.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public final class ApiStandIn {

    /** Data file location relative to the project directory. */
    public static final String DATA_FILE_RELATIVE = "stubs/host/com/pelnotra/music/free/host/tracks.json";

    /** Client ids accepted when the constructor is not given a set. */
    public static final List<String> DEFAULT_ACCEPTED_CLIENT_IDS =
            Collections.unmodifiableList(Arrays.asList("standin-client-1", "standin-client-2"));

    /** Placeholder in the data file's strings that is replaced by baseUrl(). */
    public static final String BASE_PLACEHOLDER = "{base}";

    /** created_at / created_at[from] format of the API, e.g. "2024/05/09 17:40:52 +0000". */
    public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss Z";

    /** Length of the served silent WAV. */
    public static final int AUDIO_SECONDS = 3;

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss xx", Locale.US);

    /** One received request. status is 0 until the answer has been sent. */
    public static final class Request {
        public final String method;
        /** Raw request URI as received: path plus raw (still percent-encoded) query. */
        public final String uri;
        public final String path;
        /** Decoded query parameters (first value of each name), in request order. */
        public final Map<String, String> query;
        public volatile int status;

        Request(String method, String uri, String path, Map<String, String> query) {
            this.method = method;
            this.uri = uri;
            this.path = path;
            this.query = Collections.unmodifiableMap(query);
        }

        public String param(String name) {
            return query.get(name);
        }

        @Override
        public String toString() {
            return method + " " + uri + " -> " + status;
        }
    }

    private static final class Track {
        final long id;
        final Instant created;
        final Map<String, Object> json;

        Track(long id, Instant created, Map<String, Object> json) {
            this.id = id;
            this.created = created;
            this.json = json;
        }
    }

    private static final Pattern STREAM_PATH = Pattern.compile("^(?:.*/)?stream/(\\d+)/?$");
    private static final Pattern STREAM_PATH_ALT = Pattern.compile("^(?:.*/)?tracks/(\\d+)/stream/?$");
    private static final Pattern AUDIO_PATH = Pattern.compile("^/audio/(\\d+)\\.wav$");
    private static final Pattern ART_PATH = Pattern.compile("^/art/[A-Za-z0-9._-]+\\.png$");

    private final Object lock = new Object();
    private final List<Track> tracks = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private Set<String> acceptedClientIds;
    private Instant cutoff;
    private boolean fromExclusive;
    private boolean gzip;

    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Default data file (see the top comment) and DEFAULT_ACCEPTED_CLIENT_IDS. */
    public ApiStandIn() {
        this(new LinkedHashSet<>(DEFAULT_ACCEPTED_CLIENT_IDS));
    }

    /** Default data file; acceptedClientIds null means any non-empty client id is accepted. */
    public ApiStandIn(Set<String> acceptedClientIds) {
        this(null, acceptedClientIds);
    }

    /**
     * @param dataFile          JSON array of tracks; null for the default (see the top comment)
     * @param acceptedClientIds ids answered normally; null means any non-empty id
     */
    public ApiStandIn(File dataFile, Set<String> acceptedClientIds) {
        setAcceptedClientIds(acceptedClientIds);
        String text = dataFile != null ? readFile(dataFile) : readDefaultData();
        Object parsed = new JsonReader(text).readDocument();
        if (!(parsed instanceof List)) {
            throw new IllegalArgumentException("track data must be a JSON array");
        }
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) {
                throw new IllegalArgumentException("track entries must be JSON objects");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            addTrackJson(m);
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on a free port of 127.0.0.1. Returns this. */
    public ApiStandIn start() throws IOException {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0 picks a free one). Returns this. */
    public ApiStandIn start(int port) throws IOException {
        synchronized (lock) {
            if (server != null) {
                throw new IllegalStateException("already started");
            }
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpServer s = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            s.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
            return this;
        }
    }

    public void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (lock) {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
        }
        if (e != null) {
            e.shutdownNow();
        }
    }

    /** "http://127.0.0.1:PORT", no trailing slash. Valid after start() (kept after stop()). */
    public String baseUrl() {
        synchronized (lock) {
            if (baseUrl == null) {
                throw new IllegalStateException("not started");
            }
            return baseUrl;
        }
    }

    public int port() {
        String b = baseUrl();
        return Integer.parseInt(b.substring(b.lastIndexOf(':') + 1));
    }

    /** baseUrl() + "/tracks": the URL the loader's hard-coded "https://api.soundcloud.com/tracks" maps to. */
    public String tracksUrl() {
        return baseUrl() + "/tracks";
    }

    // ------------------------------------------------------------------ configuration

    /** null means any non-empty client id is accepted. */
    public void setAcceptedClientIds(Set<String> ids) {
        synchronized (lock) {
            acceptedClientIds = ids == null ? null : new LinkedHashSet<>(ids);
        }
    }

    /** A copy, or null when any non-empty id is accepted. */
    public Set<String> acceptedClientIds() {
        synchronized (lock) {
            return acceptedClientIds == null ? null : new LinkedHashSet<>(acceptedClientIds);
        }
    }

    /**
     * Hides tracks created after the given moment (API date format) until cleared with null, so
     * a test can serve part of the data first and the rest "later".
     */
    public void setCutoff(String createdAt) {
        Instant c = createdAt == null ? null : parseDate(createdAt);
        synchronized (lock) {
            cutoff = c;
        }
    }

    /** false (default): created_at[from] includes a track created exactly at that moment. */
    public void setFromExclusive(boolean exclusive) {
        synchronized (lock) {
            fromExclusive = exclusive;
        }
    }

    /** When true, /tracks bodies are gzip-encoded if the request accepts gzip. Default false. */
    public void setGzip(boolean enabled) {
        synchronized (lock) {
            gzip = enabled;
        }
    }

    /**
     * Adds a track shaped like the data file's entries (artwork/stream URLs pointing back at the
     * stand-in). createdAt uses the API date format.
     */
    public void addTrack(long id, String title, String username, long durationMs, String createdAt) {
        Map<String, Object> user = new LinkedHashMap<>();
        long userId = 9000000L + (id % 1000000L);
        String userSlug = slug(username);
        user.put("kind", "user");
        user.put("id", userId);
        user.put("username", username);
        user.put("permalink", userSlug);
        user.put("permalink_url", BASE_PLACEHOLDER + "/" + userSlug);
        user.put("avatar_url", BASE_PLACEHOLDER + "/art/user-" + userId + ".png");
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("kind", "track");
        t.put("id", id);
        t.put("created_at", createdAt);
        t.put("last_modified", createdAt);
        t.put("title", title);
        t.put("description", "Added by the test: " + title);
        t.put("genre", "Electronic");
        t.put("tag_list", "");
        t.put("duration", durationMs);
        t.put("original_content_size", durationMs * 40L);
        t.put("original_format", "mp3");
        t.put("streamable", Boolean.TRUE);
        t.put("downloadable", Boolean.FALSE);
        t.put("playback_count", 0L);
        t.put("permalink", slug(title));
        t.put("permalink_url", BASE_PLACEHOLDER + "/" + userSlug + "/" + slug(title));
        t.put("artwork_url", BASE_PLACEHOLDER + "/art/" + id + ".png");
        t.put("stream_url", BASE_PLACEHOLDER + "/stream/" + id);
        t.put("user", user);
        addTrackJson(t);
    }

    public int trackCount() {
        synchronized (lock) {
            return tracks.size();
        }
    }

    /** All track ids, newest first (ignores the cutoff). */
    public List<Long> trackIds() {
        List<Long> ids = new ArrayList<>();
        for (Track t : sortedTracks()) {
            ids.add(t.id);
        }
        return ids;
    }

    /** created_at of the newest track (ignores the cutoff), in the API format. */
    public String newestCreatedAt() {
        List<Track> s = sortedTracks();
        return s.isEmpty() ? null : (String) s.get(0).json.get("created_at");
    }

    // ------------------------------------------------------------------ request record

    /** Copy of all requests so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Raw request URIs (path + raw query), oldest first. */
    public List<String> requestUris() {
        return requestUris(null);
    }

    /** Raw request URIs whose path equals path (all when path is null), oldest first. */
    public List<String> requestUris(String path) {
        List<String> out = new ArrayList<>();
        for (Request r : requests()) {
            if (path == null || path.equals(r.path)) {
                out.add(r.uri);
            }
        }
        return out;
    }

    /** Requests whose path equals path, oldest first. */
    public List<Request> requestsTo(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) {
            if (path.equals(r.path)) {
                out.add(r);
            }
        }
        return out;
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * Waits until at least count requests to path (all paths when null) have been answered.
     * Returns false on timeout. Useful because the loader fetches on its own thread.
     */
    public boolean awaitRequests(String path, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                int n = 0;
                for (Request r : requests) {
                    if ((path == null || path.equals(r.path)) && r.status != 0) {
                        n++;
                    }
                }
                if (n >= count) {
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                requests.wait(left);
            }
        }
    }

    // ------------------------------------------------------------------ static helpers

    /** Decoded value of a query parameter of a raw request URI or full URL; null if absent. */
    public static String queryParam(String uri, String name) {
        int q = uri.indexOf('?');
        if (q < 0) {
            return null;
        }
        return parseQuery(uri.substring(q + 1)).get(name);
    }

    /** Formats a moment in the API date format, in UTC ("+0000"). */
    public static String formatDate(Instant instant) {
        return DATE_FORMAT.format(instant.atOffset(ZoneOffset.UTC));
    }

    /**
     * Parses the API date format. Lenient about separators so that a value whose spaces were sent
     * as '+' ("2024/05/09+17:40:52++0000") or an ISO form ("2024-05-09T17:40:52Z") still parses.
     * The zone offset may be missing (UTC). Throws IllegalArgumentException when malformed.
     */
    public static Instant parseDate(String s) {
        Matcher m = Pattern.compile(
                "^\\s*(\\d{4})[/-](\\d{2})[/-](\\d{2})[ +T](\\d{2}):(\\d{2}):(\\d{2})"
                        + "(?:[ +]*(?:(Z)|([+-]?)(\\d{2}):?(\\d{2})))?\\s*$").matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("bad date: " + s);
        }
        int offsetSeconds = 0;
        if (m.group(9) != null) {
            offsetSeconds = Integer.parseInt(m.group(9)) * 3600 + Integer.parseInt(m.group(10)) * 60;
            if ("-".equals(m.group(8))) {
                offsetSeconds = -offsetSeconds;
            }
        }
        try {
            return OffsetDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), 0,
                    ZoneOffset.ofTotalSeconds(offsetSeconds)).toInstant();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad date: " + s, e);
        }
    }

    /** A valid RIFF/WAVE file: 16-bit mono PCM at 8000 Hz, all silence. */
    public static byte[] wavBytes(int seconds) {
        int sampleRate = 8000;
        int channels = 1;
        int bits = 16;
        int blockAlign = channels * bits / 8;
        int dataLen = sampleRate * blockAlign * Math.max(0, seconds);
        byte[] out = new byte[44 + dataLen];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'R', 'I', 'F', 'F'});
        b.putInt(36 + dataLen);
        b.put(new byte[]{'W', 'A', 'V', 'E'});
        b.put(new byte[]{'f', 'm', 't', ' '});
        b.putInt(16);                          // fmt chunk size
        b.putShort((short) 1);                 // PCM
        b.putShort((short) channels);
        b.putInt(sampleRate);
        b.putInt(sampleRate * blockAlign);     // byte rate
        b.putShort((short) blockAlign);
        b.putShort((short) bits);
        b.put(new byte[]{'d', 'a', 't', 'a'});
        b.putInt(dataLen);
        // samples are already zero: silence
        return out;
    }

    /** A tiny 8x8 opaque grey PNG. */
    public static byte[] pngBytes() {
        try {
            int w = 8;
            int h = 8;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    raw.write(0x88);
                    raw.write(0x88);
                    raw.write(0x88);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                z.write(buf, 0, n);
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(w);
            ih.writeInt(h);
            ih.writeByte(8);  // bit depth
            ih.writeByte(2);  // colour type: RGB
            ih.writeByte(0);  // compression
            ih.writeByte(0);  // filter
            ih.writeByte(0);  // interlace
            writeChunk(out, "IHDR", ihdr.toByteArray());
            writeChunk(out, "IDAT", z.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            out.flush();
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in until the process is killed; prints baseUrl. Optional args: port, data file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = args.length > 1 ? new File(args[1]) : null;
        ApiStandIn standIn = new ApiStandIn(data, new LinkedHashSet<>(DEFAULT_ACCEPTED_CLIENT_IDS)).start(port);
        System.out.println("ApiStandIn listening at " + standIn.baseUrl()
                + " (accepted client ids: " + DEFAULT_ACCEPTED_CLIENT_IDS + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange ex) throws IOException {
        String rawUri = ex.getRequestURI().toString();
        String path = ex.getRequestURI().getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        Request req = new Request(ex.getRequestMethod(), rawUri, path,
                rawQuery == null ? new LinkedHashMap<>() : parseQuery(rawQuery));
        synchronized (requests) {
            requests.add(req);
        }
        try {
            dispatch(ex, req);
        } catch (RuntimeException e) {
            send(ex, req, 500, "application/json; charset=utf-8",
                    errorJson(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
            synchronized (requests) {
                if (req.status == 0) {
                    req.status = -1;
                }
                requests.notifyAll();
            }
        }
    }

    private void dispatch(HttpExchange ex, Request req) throws IOException {
        String method = req.method;
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            sendJsonError(ex, req, 405, "method not allowed");
            return;
        }
        String path = req.path;
        Matcher m;
        if (path.equals("/tracks") || path.endsWith("/tracks") || path.endsWith("/tracks/")) {
            if (checkClient(ex, req)) {
                serveTracks(ex, req);
            }
        } else if ((m = STREAM_PATH.matcher(path)).matches() || (m = STREAM_PATH_ALT.matcher(path)).matches()) {
            if (checkClient(ex, req)) {
                long id = Long.parseLong(m.group(1));
                if (findTrack(id) == null) {
                    sendJsonError(ex, req, 404, "not found");
                } else {
                    ex.getResponseHeaders().set("Location", baseUrl() + "/audio/" + id + ".wav");
                    send(ex, req, 302, null, null, false);
                }
            }
        } else if ((m = AUDIO_PATH.matcher(path)).matches()) {
            if (findTrack(Long.parseLong(m.group(1))) == null) {
                sendJsonError(ex, req, 404, "not found");
            } else {
                send(ex, req, 200, "audio/wav", wavBytes(AUDIO_SECONDS), false);
            }
        } else if (ART_PATH.matcher(path).matches()) {
            send(ex, req, 200, "image/png", pngBytes(), false);
        } else {
            sendJsonError(ex, req, 404, "not found");
        }
    }

    /** Sends 401 and returns false unless the request's client_id is accepted. */
    private boolean checkClient(HttpExchange ex, Request req) throws IOException {
        String id = req.param("client_id");
        boolean ok;
        synchronized (lock) {
            ok = id != null && !id.isEmpty() && (acceptedClientIds == null || acceptedClientIds.contains(id));
        }
        if (!ok) {
            sendJsonError(ex, req, 401, "invalid client_id");
        }
        return ok;
    }

    private void serveTracks(HttpExchange ex, Request req) throws IOException {
        Instant from = null;
        String fromText = req.param("created_at[from]");
        if (fromText != null && !fromText.isEmpty()) {
            try {
                from = parseDate(fromText);
            } catch (IllegalArgumentException e) {
                sendJsonError(ex, req, 400, "bad created_at[from]");
                return;
            }
        }
        int limit = Integer.MAX_VALUE;
        int offset = 0;
        try {
            if (req.param("limit") != null) {
                limit = Math.max(0, Integer.parseInt(req.param("limit").trim()));
            }
            if (req.param("offset") != null) {
                offset = Math.max(0, Integer.parseInt(req.param("offset").trim()));
            }
        } catch (NumberFormatException e) {
            sendJsonError(ex, req, 400, "bad limit or offset");
            return;
        }
        Instant cut;
        boolean exclusive;
        boolean useGzip;
        synchronized (lock) {
            cut = cutoff;
            exclusive = fromExclusive;
            useGzip = gzip;
        }
        List<Track> selected = new ArrayList<>();
        for (Track t : sortedTracks()) {
            if (cut != null && t.created.isAfter(cut)) {
                continue;
            }
            if (from != null && (exclusive ? !t.created.isAfter(from) : t.created.isBefore(from))) {
                continue;
            }
            selected.add(t);
        }
        int start = Math.min(offset, selected.size());
        int end = (int) Math.min((long) start + limit, selected.size());
        selected = selected.subList(start, end);

        String base = baseUrl();
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            writeJson(sb, selected.get(i).json, base);
        }
        sb.append(']');
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gz = useGzip && accept != null && accept.contains("gzip");
        send(ex, req, 200, "application/json; charset=utf-8", body, gz);
    }

    private void sendJsonError(HttpExchange ex, Request req, int code, String message) throws IOException {
        send(ex, req, code, "application/json; charset=utf-8",
                errorJson(code, message).getBytes(StandardCharsets.UTF_8), false);
    }

    private static String errorJson(int code, String message) {
        StringBuilder sb = new StringBuilder("{\"errors\":[{\"error_message\":");
        writeString(sb, code + " - " + message, null);
        sb.append("}]}");
        return sb.toString();
    }

    private static void send(HttpExchange ex, Request req, int code, String contentType, byte[] body,
                             boolean gzipBody) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body != null && gzipBody) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(bos)) {
                g.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        req.status = code;
        boolean head = "HEAD".equals(req.method);
        if (body == null || body.length == 0 || head) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ data

    private void addTrackJson(Map<String, Object> m) {
        Object id = m.get("id");
        Object created = m.get("created_at");
        if (!(id instanceof Long) || !(created instanceof String)) {
            throw new IllegalArgumentException("each track needs a numeric id and a created_at string: " + m);
        }
        Track t = new Track((Long) id, parseDate((String) created), m);
        synchronized (lock) {
            for (Track other : tracks) {
                if (other.id == t.id) {
                    throw new IllegalArgumentException("duplicate track id " + t.id);
                }
            }
            tracks.add(t);
        }
    }

    private Track findTrack(long id) {
        synchronized (lock) {
            for (Track t : tracks) {
                if (t.id == id) {
                    return t;
                }
            }
        }
        return null;
    }

    private List<Track> sortedTracks() {
        List<Track> copy;
        synchronized (lock) {
            copy = new ArrayList<>(tracks);
        }
        copy.sort(Comparator.comparing((Track t) -> t.created).thenComparingLong(t -> t.id).reversed());
        return copy;
    }

    private static String readDefaultData() {
        try (InputStream in = ApiStandIn.class.getResourceAsStream("tracks.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // fall through to the file
        }
        File f = new File(System.getProperty("user.dir"), DATA_FILE_RELATIVE);
        if (!f.isFile()) {
            throw new IllegalStateException("tracks.json not on the class path and not found at "
                    + f.getAbsolutePath() + " (run from the project directory or pass the File)");
        }
        return readFile(f);
    }

    private static String readFile(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
        }
    }

    private static String slug(String s) {
        String r = s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return r.isEmpty() ? "x" : r;
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ query parsing

    /** Splits a raw query; percent-decodes names and values as UTF-8. '+' stays '+'. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = percentDecode(eq < 0 ? part : part.substring(0, eq));
            String value = eq < 0 ? "" : percentDecode(part.substring(eq + 1));
            if (!out.containsKey(name)) {
                out.put(name, value);
            }
        }
        return out;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    // ------------------------------------------------------------------ minimal JSON

    private static void writeJson(StringBuilder sb, Object v, String base) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            writeString(sb, (String) v, base);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeString(sb, String.valueOf(e.getKey()), null);
                sb.append(':');
                writeJson(sb, e.getValue(), base);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, o, base);
            }
            sb.append(']');
        } else {
            sb.append(v); // Long, Double, Boolean
        }
    }

    private static void writeString(StringBuilder sb, String s, String base) {
        if (base != null) {
            s = s.replace(BASE_PLACEHOLDER, base);
        }
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** Reads objects (LinkedHashMap), arrays (ArrayList), strings, Long/Double, Boolean, null. */
    private static final class JsonReader {
        private final String s;
        private int pos;

        JsonReader(String s) {
            this.s = s;
        }

        Object readDocument() {
            Object v = readValue();
            skipWs();
            if (pos != s.length()) {
                throw error("trailing text");
            }
            return v;
        }

        private Object readValue() {
            skipWs();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            switch (c) {
                case '{': return readObject();
                case '[': return readArray();
                case '"': return readString();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default: return readNumber();
            }
        }

        private Map<String, Object> readObject() {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++; // {
            skipWs();
            if (peek() == '}') {
                pos++;
                return m;
            }
            while (true) {
                skipWs();
                if (peek() != '"') {
                    throw error("expected a key");
                }
                String key = readString();
                skipWs();
                if (peek() != ':') {
                    throw error("expected ':'");
                }
                pos++;
                m.put(key, readValue());
                skipWs();
                char c = peek();
                pos++;
                if (c == '}') {
                    return m;
                }
                if (c != ',') {
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> readArray() {
            List<Object> l = new ArrayList<>();
            pos++; // [
            skipWs();
            if (peek() == ']') {
                pos++;
                return l;
            }
            while (true) {
                l.add(readValue());
                skipWs();
                char c = peek();
                pos++;
                if (c == ']') {
                    return l;
                }
                if (c != ',') {
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String readString() {
            StringBuilder sb = new StringBuilder();
            pos++; // opening quote
            while (true) {
                if (pos >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }

        private Object readNumber() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String n = s.substring(start, pos);
            if (n.isEmpty()) {
                throw error("unexpected character");
            }
            try {
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                    return Long.parseLong(n);
                }
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw error("bad number " + n);
            }
        }

        private void expect(String word) {
            if (!s.startsWith(word, pos)) {
                throw error("expected " + word);
            }
            pos += word.length();
        }

        private char peek() {
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            return s.charAt(pos);
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("tracks JSON: " + what + " at offset " + pos);
        }
    }
}
