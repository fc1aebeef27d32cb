/*
 * Stand-in for the DMS management server (a host, not rebuilt here). A plain HTTPS server on loopback that
 * answers the API paths the device client calls (SYApiFunction, under /api/) from plain in-memory state and
 * a data folder (stubs/server-data: device.json, records/, apps/, rustdesk.json, files/), serves that
 * folder's files (and those the build makes in target/server-files) under /files/, stores OSS-style objects
 * (PUT, HEAD, GET on any other path) and logs every request (requests.log in its work folder, and requests()
 * in memory).
 * Its host names (dms-stub.test, oss-stub.test) reach it through the JVM's hosts file (-Djdk.net.hosts.file)
 * and its certificate comes from the JVM's key store (-Djavax.net.ssl.keyStore, keyStorePassword), which
 * the build makes with keytool (pom.xml, target/stub-tls).
 * Run: java -cp ... com.selvero.stub.server.DmsServerStub [port] [dataDir] [workDir]
 */
package com.selvero.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DmsServerStub {

    /** One request as it came in, with the status it got. */
    public static final class Request {
        public final String method, host, path, query, authorization, body;
        public final int status;

        Request(String method, String host, String path, String query, String authorization, String body, int status) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + " -> " + status
                    + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** HTTP method of each API endpoint, by its name (the path segment after admin/rest/de/). */
    private static final Map<String, String> METHODS = new HashMap<>();
    /** Endpoints that only record what they get and acknowledge it. */
    private static final Set<String> REPORTS = Set.of("deviceReport", "deviceStatusReport", "deviceAccessoriesReport",
            "deviceAccessoriesUpdate", "logReport", "updateRemoteOperation", "appReport", "updateRecordInfo");

    static {
        for (String get : new String[] {"deviceInfo", "updateRecordInfo", "recordInfo", "appInfo", "lastEvent", "rustdesk"}) {
            METHODS.put(get, "GET");
        }
        for (String post : new String[] {"token", "deviceStatusReport", "deviceAccessoriesReport", "logReport", "appReport"}) {
            METHODS.put(post, "POST");
        }
        for (String put : new String[] {"deviceReport", "deviceAccessoriesUpdate", "updateRemoteOperation"}) {
            METHODS.put(put, "PUT");
        }
    }

    private final File dataDir;
    private final File workDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** access token -> SN */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** SN -> device record */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** endpoint name -> bodies it got */
    private final Map<String, List<Object>> reports = new ConcurrentHashMap<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextDeviceId = new AtomicLong(1001);
    private HttpsServer server;
    private ExecutorService executor;

    public DmsServerStub(File dataDir, File workDir) {
        this.dataDir = dataDir;
        this.workDir = workDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data");
        File work = new File(args.length > 2 ? args[2] : "target/stub-server");
        DmsServerStub stub = new DmsServerStub(data, work);
        stub.start(port);
        System.out.println("DMS server stand-in: https://dms-stub.test:" + stub.port() + "/api/ (OSS https://oss-stub.test:"
                + stub.port() + "), data " + data + ", log " + new File(work, "requests.log"));
    }

    /** Listens on loopback; port 0 takes a free one (see port()). */
    public synchronized void start(int port) throws Exception {
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        if (keyStore == null) {
            throw new IllegalStateException("set -Djavax.net.ssl.keyStore and -Djavax.net.ssl.keyStorePassword (README)");
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "PKCS12"));
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        new File(workDir, "objects").mkdirs();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "dms-server-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The device record of an SN, as deviceInfo serves it (null before its first login). */
    public JSONObject device(String sn) {
        return devices.get(sn);
    }

    /** What an endpoint got, in order (JSON bodies; updateRecordInfo: {id, state}). */
    public List<Object> reports(String endpoint) {
        return new ArrayList<>(reports.getOrDefault(endpoint, List.of()));
    }

    /** A stored object, or null. */
    public File object(String key) {
        File file = new File(workDir, "objects/" + key);
        return file.isFile() ? file : null;
    }

    /** While refused, an endpoint (a name of METHODS) answers with an error: the login with HTTP 400, the others code 1. */
    public void refuse(String endpoint, boolean refuse) {
        if (refuse) refused.add(endpoint); else refused.remove(endpoint);
    }

    /** Forgets every token issued, so the next API call gets 401. */
    public void expireTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            if (path.startsWith("/api/")) {
                reply = api(exchange, path.substring(5), query(query), new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                reply = file(exchange, path.substring(7));
            } else {
                reply = object(exchange.getRequestMethod(), path.substring(1), body);
            }
        } catch (Exception failure) {
            reply = Reply.json(500, envelope(500, String.valueOf(failure), null));
        }
        String text = path.startsWith("/api/") ? new String(body, StandardCharsets.UTF_8) : body.length == 0 ? "" : "<" + body.length + " bytes>";
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"), path, query,
                exchange.getRequestHeaders().getFirst("Authorization"), text, reply.status);
        requests.add(request);
        synchronized (this) {
            Files.writeString(new File(workDir, "requests.log").toPath(), Instant.now() + " " + request + "\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        reply.send(exchange);
    }

    private Reply api(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String[] segments = path.split("/");
        String name = path.equals("admin/oauth2/token") ? "token"
                : path.startsWith("admin/rest/de/") && segments.length > 3 ? segments[3]
                : path.equals("admin/rest/rustdesk/config") ? "rustdesk" : null;
        if (name == null || !METHODS.containsKey(name)) {
            return Reply.json(404, envelope(404, "no such path: " + path, null));
        }
        if (!METHODS.get(name).equals(exchange.getRequestMethod())) {
            return Reply.json(405, envelope(405, "method not allowed", null));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (name.equals("token")) {
            return login(authorization, query);
        }
        String sn = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        if (sn == null) {
            return Reply.json(401, envelope(401, "token invalid", null));
        }
        if (refused.contains(name)) {
            return Reply.json(200, envelope(1, "refused by server", null));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (REPORTS.contains(name)) {
            Object received = name.equals("updateRecordInfo") && segments.length > 5
                    ? new JSONObject().fluentPut("id", segments[4]).fluentPut("state", segments[5])
                    : body.isEmpty() ? null : JSON.parse(body);
            reports.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(received);
            if (name.equals("deviceReport") && received instanceof JSONObject) {
                JSONObject flags = new JSONObject((JSONObject) received);
                flags.remove("id");
                flags.remove("deviceSn");
                devices.get(sn).putAll(flags);
            }
            // A firmware record the server doesn't hold is answered "false" (state not taken).
            boolean known = !name.equals("updateRecordInfo") || record("records", segments.length > 4 ? segments[4] : "", host) != null;
            return Reply.json(200, envelope(0, "success", known ? "true" : "false"));
        }
        switch (name) {
            case "deviceInfo":
                return Reply.json(200, envelope(0, "success", devices.get(sn)));
            case "lastEvent":
                return Reply.json(200, envelope(0, "success", null));
            case "rustdesk":
                return found(record(".", "rustdesk", host));
            default: // recordInfo, appInfo
                return found(record(name.equals("recordInfo") ? "records" : "apps", segments.length > 4 ? segments[4] : "", host));
        }
    }

    /** admin/oauth2/token: a token for the SN given as "mobile"; the device record is made at its first login. */
    private Reply login(String authorization, Map<String, String> query) {
        String sn = query.get("mobile");
        if (authorization == null || !authorization.startsWith("Basic ") || sn == null || sn.trim().isEmpty()
                || !"mobile".equals(query.get("grant_type")) || refused.contains("token")) {
            return Reply.json(400, new JSONObject().fluentPut("error", "invalid_grant")
                    .fluentPut("error_description", "device login refused"));
        }
        JSONObject device = devices.computeIfAbsent(sn, key -> {
            JSONObject record = readJson(new File(dataDir, "device.json"));
            record.put("id", nextDeviceId.getAndIncrement());
            record.put("deviceSn", key);
            return record;
        });
        String token = UUID.randomUUID().toString();
        tokens.put(token, sn);
        return Reply.json(200, new JSONObject().fluentPut("access_token", token).fluentPut("token_type", "bearer")
                .fluentPut("user_id", String.valueOf(device.get("id"))).fluentPut("expires_in", 43200)
                .fluentPut("scope", query.getOrDefault("scope", "server")));
    }

    private static Reply found(JSONObject record) {
        return record == null ? Reply.json(200, envelope(1, "record not found", null))
                : Reply.json(200, envelope(0, "success", record));
    }

    /**
     * A record of the data folder (folder/id.json). Each "file" in it that names a file of files/ becomes
     * its download URL on this server, with "size" and "sign" (SHA-256) of that file beside it.
     */
    private JSONObject record(String folder, String id, String host) throws Exception {
        File file = new File(new File(dataDir, folder), id + ".json");
        if (id.isEmpty() || id.contains("..") || !file.isFile()) {
            return null;
        }
        JSONObject record = readJson(file);
        resolveFiles(record, host);
        return record;
    }

    private void resolveFiles(Object node, String host) throws Exception {
        if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) resolveFiles(item, host);
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            Object name = object.get("file");
            File file = name instanceof String ? dataFile((String) name) : null;
            if (file != null && !((String) name).contains("..") && file.isFile()) {
                object.put("file", "https://" + host + "/files/" + name);
                object.put("size", String.valueOf(file.length()));
                object.put("sign", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
            }
            for (Object value : object.values()) resolveFiles(value, host);
        }
    }

    /** A file of the data folder's files/, or else one that the build made (target/server-files: the stand-in app). */
    private File dataFile(String name) {
        File file = new File(dataDir, "files/" + name);
        return file.isFile() ? file : new File("target/server-files", name);
    }

    /** GET or HEAD of a data-folder file, with a "bytes=N-" range for resumed downloads. */
    private Reply file(HttpExchange exchange, String name) throws IOException {
        File file = dataFile(URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (name.contains("..") || !file.isFile()) {
            return new Reply(404, null, null);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (from >= file.length() && from > 0) {
            return new Reply(416, null, null);
        }
        byte[] bytes = new byte[(int) (file.length() - from)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(bytes);
        }
        Reply reply = new Reply(from > 0 ? 206 : 200, "application/octet-stream", bytes);
        if (from > 0) reply.headers.put("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    /** OSS-style objects: PUT stores, HEAD finds, GET fetches; the key is the path. */
    private Reply object(String method, String key, byte[] body) throws Exception {
        File file = new File(workDir, "objects/" + key);
        if (key.isEmpty() || key.contains("..")) {
            return new Reply(400, null, null);
        }
        // Object requests are stored and served without reading the Authorization header, unlike
        // OSS, which checks the request signature and refuses a wrong one with 403.
        switch (method) {
            case "PUT":
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                Reply stored = new Reply(200, null, null);
                stored.headers.put("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)).toUpperCase() + "\"");
                return stored;
            case "HEAD":
            case "GET":
                // A key that is not stored gets a bare 404 with no body, unlike OSS, which sends
                // an XML error body with the code NoSuchKey. A Range header is ignored here and
                // the whole object comes back with 200, unlike OSS, which answers a valid range
                // with 206 and only those bytes.
                return file.isFile() ? new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()))
                        : new Reply(404, null, null);
            // Every other method, DELETE among them, gets 405, unlike OSS, which deletes an object
            // on DELETE.
            default:
                return new Reply(405, null, null);
        }
    }

    private static JSONObject envelope(int code, String msg, Object data) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("ok", code == 0)
                .fluentPut("data", data);
    }

    private static JSONObject readJson(File file) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new IllegalStateException("cannot read " + file, failure);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json;charset=UTF-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
        }

        void send(HttpExchange exchange) throws IOException {
            if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
            headers.forEach(exchange.getResponseHeaders()::set);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head && body != null) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, head || body == null || body.length == 0 ? -1 : body.length);
            if (!head && body != null && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        }
    }
}
