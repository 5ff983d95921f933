// Stand-in for the app's servers (shop API, image upload, web shell config/API/pages): one in-memory JDK HTTP server.
// The code's *.example hosts reach it through -Djdk.net.hosts.file=stubs/hosts; it listens on 127.0.0.1 (or -Dstub.ip), port 80
// (or -Dstub.port). Its data is seeded from stubs/data.json and changed by the requests it serves.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    /** One endpoint: the request's fields in, the reply (a JSONObject, String or byte[]) out. */
    public interface Route {
        Object handle(Request r) throws Exception;
    }

    public static class Request {
        public final String path;
        public final Map<String, String> p = new HashMap<String, String>();
        public byte[] file;          // the multipart upload's file part, if any
        Request(String path) { this.path = path; }
        public String get(String k) { String v = p.get(k); return v == null ? "" : v; }
        public int num(String k, int dflt) {
            try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return dflt; }
        }
    }

    static final Map<String, Route> ROUTES = new HashMap<String, Route>();
    private static HttpServer server;
    public static Db db;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        ShopApi.register(ROUTES);
        WebApi.register(ROUTES);
        int port = Integer.getInteger("stub.port", 80);
        server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 0);
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Forgets every change: the data is the seed again. */
    public static synchronized void reset() throws Exception {
        ShopApi.db = db = new Db(new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), "UTF-8")));
        WebApi.load();
    }

    static File dataFile() {
        File f = new File("stubs/data.json");
        return f.exists() ? f : new File(System.getProperty("user.dir"), "../stubs/data.json");
    }

    /** Requests being served now (tests wait for them to end before the next test). */
    public static final AtomicInteger BUSY = new AtomicInteger();

    private static void serve(HttpExchange ex) {
        BUSY.incrementAndGet();
        try {
            Request r = new Request(ex.getRequestURI().getPath());
            parse(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                r.file = filePart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parse(new String(body, "UTF-8"), r.p);
            }
            Route route = ROUTES.get(r.path);
            if (route == null && r.path.matches(".+\\.(png|jpg)")) route = x -> ShopApi.png(x.path);
            if (route == null) {
                send(ex, 404, "text/plain", "no such path".getBytes("UTF-8"));
                return;
            }
            Object reply;
            synchronized (db) {
                reply = route.handle(r);
            }
            if (reply instanceof byte[]) {
                send(ex, 200, r.path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", (byte[]) reply);
            } else {
                String text = String.valueOf(reply);
                send(ex, 200, text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                        text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8")); } catch (Exception ignored) { }
        } finally {
            BUSY.decrementAndGet();
        }
    }

    static void parse(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** The bytes of the only part's content: between the blank line after its headers and the closing boundary. */
    static byte[] filePart(byte[] body, String boundary) throws Exception {
        String s = new String(body, "ISO-8859-1");
        int start = s.indexOf("\r\n\r\n");
        int end = s.indexOf("\r\n--" + boundary + "--", start);
        if (start < 0 || end < 0) return new byte[0];
        return s.substring(start + 4, end).getBytes("ISO-8859-1");
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + Integer.getInteger("stub.port", 80));
    }
}
