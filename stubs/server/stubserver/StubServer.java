// Stand-in of the app's server (for local runs and tests): an HTTPS server on 127.0.0.1 that
// answers the app's web service, image, page, device check (MCP), log upload (HyperLog) and
// cash-register signing calls from the data file it loads. Requests are routed by the last
// segment of the URL path, so any path prefix works.
// Usage: StubServer <port> <data-file> <keystore.p12> <storepass>
package stubserver;

import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private final HttpsServer server;
    private final Store store;
    private final WebService webService;
    private final Pages pages;
    /** The signing service's own key (ES256). */
    private final KeyPair signKey;
    private final String base;

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("StubServer läuft: " + s.getBaseUrl());
    }

    public static StubServer start(int port, String dataFile, String keystore, String pass) throws Exception {
        return new StubServer(port, dataFile, keystore, pass);
    }

    private StubServer(int port, String dataFile, String keystore, String pass) throws Exception {
        store = new Store(dataFile);
        pages = new Pages(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort() + "/";

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        signKey = kpg.generateKeyPair();
        byte[] fp = MessageDigest.getInstance("SHA-256").digest(signKey.getPublic().getEncoded());
        JsonObject cert = Store.obj("ZertifikatsseriennummerHex", String.format("%016x", new java.math.BigInteger(1, java.util.Arrays.copyOf(fp, 8))));
        cert.addProperty("OeffentlicherSchluessel", Base64.getEncoder().encodeToString(signKey.getPublic().getEncoded()));
        webService = new WebService(store, new Queries(store, base + "Finance/%user/%method", cert.toString()));
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** https://localhost:<port>/ - the base the app's URLs are built from. */
    public String getBaseUrl() {
        return base;
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                switch (last) {
                    case "WebService.ashx": send(ex, 200, "text/plain", webService.call(json(body))); break;
                    case "ImageService.ashx":
                    case "Download.aspx": image(ex, q); break;
                    case "Main.aspx": page(ex, store.user(q.get("mobilehash")) != null, () -> pages.responsive(q)); break;
                    case "StatisticsService.ashx": page(ex, store.user(str(json(body), "hash")) != null, () -> pages.statistics(json(body))); break;
                    case "ReportService.ashx": page(ex, store.user(q.get("hash")) != null, () -> pages.report(q)); break;
                    case "MCP.ashx": send(ex, 200, "application/json", mcp(json(body))); break;
                    case "HyperLog.ashx": hyperLog(body); send(ex, 200, "text/plain", "OK"); break;
                    case "JWS": sign(ex, path.split("/"), json(body)); break;
                    default: send(ex, 404, "text/plain", "ERROR not found");
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", "ERROR " + e);
            } catch (Exception ignore) {
            }
        }
    }

    private interface PageSource {
        String get();
    }

    private void page(HttpExchange ex, boolean allowed, PageSource src) throws Exception {
        String html = allowed ? src.get() : Pages.html("Zugriff verweigert", "");
        if (html == null) send(ex, 404, "text/html", Pages.html("Nicht gefunden", ""));
        else send(ex, allowed ? 200 : 403, "text/html", html);
    }

    private void image(HttpExchange ex, Map<String, String> q) throws Exception {
        byte[] img = store.user(q.get("hash")) == null ? null : pages.image(Long.parseLong(q.getOrDefault("id", "0").trim()));
        if (img == null) send(ex, 404, "text/plain", "ERROR not found");
        else send(ex, 200, img.length > 1 && img[0] == (byte) 0xFF && img[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", img);
    }

    /** Device check: listed devices are approved, any other waits for approval under a PIN derived from its id. */
    private String mcp(JsonObject r) {
        JsonObject o = new JsonObject();
        String id = "unbekannt";
        boolean approved = false;
        for (String k : new String[] {"imei", "deviceManagementId", "deviceId"}) {
            approved |= store.devices.contains(str(r, k));
            if (!str(r, k).isEmpty()) id = str(r, k);
        }
        if (approved) o.addProperty("status", "OK");
        else {
            String pin = store.pendingDevices.computeIfAbsent(id, k -> String.format("%06d", Math.floorMod(Store.md5(k).hashCode(), 1000000)));
            o.addProperty("status", "APPROVAL_PENDING");
            o.addProperty("pin", pin);
        }
        JsonArray a = new JsonArray();
        a.add(o);
        return a.toString();
    }

    private void hyperLog(byte[] body) throws Exception {
        InputStream in = new ByteArrayInputStream(body);
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) in = new GZIPInputStream(in);
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) if (!line.isBlank()) store.logs.add(line);
    }

    /** .../<user>/Sign/JWS: signs the receipt line as a compact JWS (ES256) for a known finance user and password. */
    private void sign(HttpExchange ex, String[] seg, JsonObject r) throws Exception {
        String user = seg.length > 2 ? URLDecoder.decode(seg[seg.length - 3], StandardCharsets.UTF_8) : "";
        boolean known = store.list("CashRegisterDevices").stream().anyMatch(d -> !user.isEmpty()
                && str(d, "FINANCE_USER").equals(user) && str(d, "FINANCE_PW").equals(str(r, "password")));
        if (!known) {
            send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(str(r, "jws_payload").getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(signKey.getPrivate());
        s.update(signed.getBytes(StandardCharsets.US_ASCII));
        send(ex, 200, "application/json", Store.obj("result", signed + "." + b64.encodeToString(s.sign())).toString());
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws Exception {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }
}
