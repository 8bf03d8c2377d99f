// Stands in for the game's backend server. Instead of the real services it is a
// small JDK-only HTTP server on 127.0.0.1 that serves one folder: the version
// file, a made-up upload authorization, multipart uploads, authorized PUTs and
// plain file downloads (streamed in chunks).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request runs on a cached thread pool and goes through serve, which picks a handler by
 * method and path; the exchange is closed afterwards even when the client drops. Upload
 * authorization is an HMAC-SHA1 of the request path under a random 20-byte secret drawn per
 * instance, so a value handed out by the auth path works only for a PUT to that same path on that
 * same running server. Multipart uploads and PUTs both write through resolve, which turns any path
 * leading outside the folder into a 400.
 */
public class GameServer {
    private static final String VERSION_PATH = "/gameproxy/api/gamehall/clientver.do";
    private static final String AUTH_PATH = "/gameproxy/api/gamelive/qqcosauth.do";
    private static final String UPLOAD_PATH = "/gamecomm/file/upload.do";
    private static final String VERSION_FILE = "version.json";

    private final int port;
    private final File folder;
    private final byte[] secret = new byte[20];
    private HttpServer server;
    private ExecutorService executor;

    public GameServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
        new SecureRandom().nextBytes(secret);
    }

    // Usage: GameServer <port> <folder>
    public static void main(String[] args) throws IOException {
        GameServer gs = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
        gs.start();
        System.out.println("http://127.0.0.1:" + gs.getPort() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (IOException e) {
                    // the client went away early; nothing to do
                } finally {
                    ex.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    // "q-sign-" + hex(HMAC-SHA1(secret, path))
    private String authorization(String path) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            StringBuilder sb = new StringBuilder("q-sign-");
            for (byte b : mac.doFinal(path.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(method) && VERSION_PATH.equals(path)) {
            sendFile(ex, new File(folder, VERSION_FILE), "application/json");
        } else if ("GET".equals(method) && AUTH_PATH.equals(path)) {
            String p = queryParam(ex.getRequestURI().getRawQuery(), "path");
            send(ex, p == null ? 400 : 200, p == null ? "missing path" : authorization(p));
        } else if ("POST".equals(method) && UPLOAD_PATH.equals(path)) {
            upload(ex);
        } else if ("PUT".equals(method)) {
            File target = resolve(path);
            if (!authorization(path).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 403, "forbidden");
            } else if (target == null) {
                send(ex, 400, "bad path");
            } else {
                save(target, readAll(ex.getRequestBody()));
                send(ex, 200, "ok");
            }
        } else if ("GET".equals(method)) {
            File f = resolve(path);
            sendFile(ex, f, f == null ? null : contentType(f.getName()));
        } else {
            send(ex, 405, "method not allowed");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            send(ex, 400, "not multipart");
            return;
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        String key = null;
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String headers = new String(body, start, headEnd - start, "UTF-8");
            byte[] content = new byte[next - headEnd - 4];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = headerValue(headers, "name");
            if ("key".equals(name)) {
                key = new String(content, "UTF-8").trim();
            } else if ("file".equals(name)) {
                file = content;
            }
            pos = next + 2;
        }
        File target = key == null || key.isEmpty() ? null : resolve("/" + key);
        if (target == null || file == null) {
            send(ex, 400, "bad upload");
            return;
        }
        save(target, file);
        send(ex, 200, "ok");
    }

    // The file under the folder for a request path, or null when it leads outside.
    private File resolve(String path) throws IOException {
        File root = folder.getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        InputStream in = new FileInputStream(f);
        try {
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static void save(File target, byte[] data) throws IOException {
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // Value of name="..." in a part's Content-Disposition header.
    private static String headerValue(String headers, String attr) {
        Matcher m = Pattern.compile("[;\\s]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String queryParam(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }
}
