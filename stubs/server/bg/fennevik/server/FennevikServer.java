/*
 * Stand-in for the app's server and every host it names: the API (*.php), avatar and picture
 * uploads, thumbnails and full pictures, avatars by phone, conversation id and profile id, and
 * geoip. Served over https (JDK HttpsServer) with the self-signed key in stubs/server/local.p12;
 * the app reaches it through the "fennevik.server" setting (helper/URLS). State lives in Api.
 */
package bg.fennevik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FennevikServer {

    /** Relative to the project root, where tests, the launcher and main run. */
    public static final String KEY_STORE = "stubs/server/local.p12";

    public final Api api = new Api();
    private HttpsServer server;

    /** Serves on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sc));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new FennevikServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Fennevik server replacement on https://127.0.0.1:" + port);
    }

    /** One dispatcher on the path; API types go to Api.call. */
    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/json/")) {
                json(ex, api.geoip(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.equals("/post_avatar.php")) {
                postAvatar(ex, parts(ex, body));
            } else if (path.equals("/upload_image.php")) {
                uploadImage(ex, parts(ex, body));
            } else if (path.equals("/get_avatar.php")) {
                String p = query(ex, "p");
                byte[] a = api.avatar(p, false);
                image(ex, a != null ? a : solid(p.startsWith("g") ? 0x1E88E5 : p.equals("_1") ? 0xFB8C00 : 0x9E9E9E));
            } else if (path.startsWith("/users50avatars/") && path.endsWith(".jpg")) {
                byte[] a = api.avatar(path.substring(16, path.length() - 4), true);
                image(ex, a != null ? a : solid(0x9E9E9E));
            } else if (path.matches("/media/(thmb|norm)/[0-9]+\\.jpg")) {
                Api.Upload up = api.upload(Long.parseLong(path.substring(12, path.length() - 4)));
                byte[] img = up == null ? null : path.startsWith("/media/thmb/") ? up.thumb : up.norm;
                if (img == null) send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
                else image(ex, img);
            } else {
                JSONObject reply = path.endsWith(".php") ? api.call(path.substring(1, path.length() - 4), new JSONObject(new String(body, StandardCharsets.UTF_8))) : null;
                if (reply == null) send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                else json(ex, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    /** Multipart part "avatar" with phone and mltoken; st 2 for a wrong pair, 3 for a file that is no picture. */
    void postAvatar(HttpExchange ex, Map<String, byte[]> parts) throws Exception {
        Api.User u = api.user(text(parts, "phone"), text(parts, "mltoken"));
        if (u == null) {
            json(ex, new JSONObject().put("st", 2));
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(parts.getOrDefault("", new byte[0])));
        if (img == null) {
            json(ex, new JSONObject().put("st", 3));
            return;
        }
        api.setAvatar(u, jpeg(scaled(img, 500)));
        json(ex, new JSONObject().put("st", 0));
    }

    /** The picture (multipart file part, or the whole body) is kept with a thumbnail; the reply is the message body {id,tw,th,s}. */
    void uploadImage(HttpExchange ex, Map<String, byte[]> parts) throws Exception {
        if (parts.containsKey("phone") && api.user(text(parts, "phone"), text(parts, "mltoken")) == null) {
            send(ex, 403, "text/plain", "wrong phone or mltoken".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] norm = parts.getOrDefault("", new byte[0]);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(norm));
        if (img == null) {
            send(ex, 415, "text/plain", "not a picture".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage thumb = scaled(img, 200);
        long id = api.upload(norm, jpeg(thumb), thumb.getWidth(), thumb.getHeight());
        json(ex, new JSONObject().put("id", id).put("tw", thumb.getWidth()).put("th", thumb.getHeight()).put("s", norm.length));
    }

    /** Form fields by name; the first file part also under "". A body that is not multipart is the file. */
    static Map<String, byte[]> parts(HttpExchange ex, byte[] body) {
        Map<String, byte[]> r = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            r.put("", body);
            return r;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return r;
        byte[] sep = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(body, sep, 0);
        while (i >= 0) {
            int head = i + sep.length + 2;
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = indexOf(body, sep, content + 4);
            if (content < 0 || next < 0) break;
            String headers = new String(body, head, content - head, StandardCharsets.ISO_8859_1);
            byte[] value = Arrays.copyOfRange(body, content + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) r.put(name.group(1), value);
            if (headers.contains("filename=")) r.putIfAbsent("", value);
            i = next;
        }
        return r;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            int j = 0;
            while (j < b.length && a[i + j] == b[j]) j++;
            if (j == b.length) return i;
        }
        return -1;
    }

    static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8);
    }

    static String query(HttpExchange ex, String name) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    /** At most max pixels on the longer side, never enlarged. */
    static BufferedImage scaled(BufferedImage img, int max) {
        double f = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * f)), h = Math.max(1, (int) Math.round(img.getHeight() * f));
        BufferedImage r = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = r.createGraphics();
        g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        return r;
    }

    /** A plain placeholder picture: one solid square of the given colour. */
    static byte[] solid(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        return jpeg(img);
    }

    static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void json(HttpExchange ex, JSONObject reply) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void image(HttpExchange ex, byte[] jpeg) throws Exception {
        send(ex, 200, "image/jpeg", jpeg);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
