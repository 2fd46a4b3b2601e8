/*
 * Stand-in for the SDK's platform API servers (the *.example hosts the code posts to), which can't be had here.
 * A plain HTTP server on a free loopback port: the JVM proxy settings point every host at it, and it answers the
 * https CONNECT to sdk.example with a self-signed certificate (stubs/server/standin.p12). It keeps what it is sent
 * in memory; each area's routes (standin.*Routes) answer from that state in the code's {"code","msg","data"} form.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * get builds one server the first time it is called. The server loads its TLS key from the
 * trust-store path and points the JVM's http and https proxy properties at its loopback port. Each
 * area's Routes class then registers its handlers by reflection, and a daemon thread accepts
 * connections, starting one daemon thread per connection. Each connection carries one request. A
 * CONNECT is acknowledged, and the socket is wrapped in server-side TLS before the tunnelled
 * request is read. Every response closes the connection. answer parses the headers, a chunked or
 * length-delimited body, and params from both the query and the body. Body fields overwrite query
 * fields of the same name. It records the request for requests(path), then serves a putFile entry
 * first, else the route for the exact raw path, else a 404. A handler that returns null also gives
 * a 404, and one that throws gives a 500.
 */
public class PlatformServer {

    public interface Handler {
        String handle(Req req) throws Exception;
    }

    public static class Req {
        public String method;
        public String path;
        public String host;
        public String body = "";
        public Map<String, String> headers = new LinkedHashMap<>();
        public Map<String, String> params = new LinkedHashMap<>();

        public String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    static final String[] AREAS = {"Core", "Init", "Login", "Pay", "Float", "Union", "Ad"};
    private static PlatformServer instance;

    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Req> received = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;

    public static synchronized PlatformServer get() {
        if (instance == null) {
            try {
                instance = new PlatformServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    private PlatformServer() throws Exception {
        sslContext = loadSsl();
        // set up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the security providers
        sslContext.createSSLEngine().getSupportedCipherSuites();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        for (String area : AREAS) {
            try {
                Class.forName("standin." + area + "Routes").getMethod("register", PlatformServer.class).invoke(null, this);
            } catch (ClassNotFoundException ignored) {
                // area without routes
            }
        }
        Thread accept = new Thread(this::acceptLoop, "standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public List<Req> requests(String path) {
        List<Req> list = new ArrayList<>();
        for (Req r : received) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    public void clearRequests() {
        received.clear();
    }

    public static String ok(String dataJson) {
        return "{\"code\":\"200\",\"msg\":\"ok\",\"data\":" + (dataJson == null ? "{}" : dataJson) + "}";
    }

    public static String fail(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", new JsonObject());
        return o.toString();
    }

    private static SSLContext loadSsl() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/server/standin.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            if (line.startsWith("CONNECT ")) {
                String hostPort = line.split(" ")[1];
                readHeaders(in);
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = hostPort.split(":")[0];
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                InputStream sin = new BufferedInputStream(ssl.getInputStream());
                String sline = readLine(sin);
                if (sline != null) answer(sline, "https://" + host, sin, ssl.getOutputStream());
                ssl.close();
            } else {
                answer(line, null, in, s.getOutputStream());
            }
        } catch (Exception e) {
            // connection dropped by the client
        }
    }

    private void answer(String requestLine, String scheme, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        Req req = new Req();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        req.headers = readHeaders(in);
        URI uri = URI.create(parts[1]);
        req.path = uri.getRawPath();
        req.host = uri.getHost() != null ? uri.getHost() : req.headers.getOrDefault("host", "").split(":")[0];
        byte[] body = readBody(in, req.headers);
        req.body = new String(body, StandardCharsets.UTF_8);
        parseParams(req, uri.getRawQuery());
        received.add(req);

        byte[] file = files.get(req.path);
        if (file != null) {
            respond(out, 200, contentType(req.path), file);
            return;
        }
        Handler handler = routes.get(req.path);
        if (handler == null) {
            respond(out, 404, "application/json", fail("404", "no route " + req.path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String result = handler.handle(req);
            if (result == null) {
                respond(out, 404, "application/json", fail("404", "not found").getBytes(StandardCharsets.UTF_8));
            } else {
                String type = result.startsWith("{") || result.startsWith("[") ? "application/json" : "text/html";
                respond(out, 200, type + "; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            respond(out, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseParams(Req req, String query) {
        if (query != null) parseForm(req.params, query);
        String type = req.headers.getOrDefault("content-type", "");
        String body = req.body.trim();
        if (body.startsWith("{")) {
            try {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    req.params.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } catch (Exception ignored) {
                // not JSON after all
            }
        } else if (type.startsWith("application/x-www-form-urlencoded") || (body.contains("=") && !type.startsWith("multipart"))) {
            parseForm(req.params, body);
        }
    }

    private static void parseForm(Map<String, String> into, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }
}
