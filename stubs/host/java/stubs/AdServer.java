package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server, on 127.0.0.1 at a free port. It serves the SDK's config
 * (GET /api/init, "ok" when the request's config_ts is the config's own), the publications
 * (GET /api/publications) and the scripts (GET /api/scripts: controller.html, tag.html,
 * player.html) from its data files in server/, every URL in them pointing back at itself. It also
 * answers the ads' tracker, click and VAST URLs under /ssp (the config's ssp_url), plain PNG
 * images at /ssp/img/WIDTHxHEIGHT.png, and the crash-report and DMP posts. Every request is
 * recorded with its body. The request key is not checked. Run alone with main, it prints its
 * address and serves until stopped.
 */
public class AdServer {

    /**
     * One request as it arrived.
     */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Hit(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final Pattern IMAGE = Pattern.compile("/ssp/img/(\\d+)x(\\d+)\\.png");

    private final HttpServer server;
    private final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
    /** Config values that replace those of server/config.json. */
    public final Map<String, Object> configChanges = Collections.synchronizedMap(new HashMap<String, Object>());

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Ad server stand-in at " + adServer.base());
    }

    /**
     * The value for the setting bravotra.server.
     */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /**
     * The requests whose path starts with prefix.
     */
    public List<Hit> hits(String prefix) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : hits()) {
            if (hit.path.startsWith(prefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    private JSONObject config() throws JSONException {
        JSONObject config = new JSONObject(data("config.json"));
        synchronized (configChanges) {
            for (Map.Entry<String, Object> change : configChanges.entrySet()) {
                config.put(change.getKey(), change.getValue());
            }
        }
        return config;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String query = uri.getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            hits.add(new Hit(exchange.getRequestMethod(), path, query, body));

            Matcher image = IMAGE.matcher(path);
            if (path.equals("/api/init")) {
                JSONObject config = config();
                String ts = "config_ts=" + config.getLong("CONFIGURATION_TS");
                boolean current = query != null && ("&" + query + "&").contains("&" + ts + "&");
                reply(exchange, 200, "text/plain", current ? "ok" : config.toString());
            } else if (path.equals("/api/publications")) {
                reply(exchange, 200, "application/json", data("publications.json"));
            } else if (path.equals("/api/scripts")) {
                JSONObject scripts = new JSONObject();
                for (String name : new String[] {"controller.html", "tag.html", "player.html"}) {
                    scripts.put(name, data(name));
                }
                reply(exchange, 200, "application/json", scripts.toString());
            } else if (image.matches()) {
                reply(exchange, 200, "image/png", png(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2))));
            } else if (path.startsWith("/ssp/track/") || path.startsWith("/ssp/click/") || path.startsWith("/ssp/vast/")
                    || path.equals("/dmp") || path.startsWith("/api/logs/")) {
                reply(exchange, 200, "text/plain", "ok");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.getMessage());
        }
    }

    /**
     * A data file of server/, with {base} replaced by this server's address.
     */
    private String data(String name) {
        InputStream in = AdServer.class.getResourceAsStream("/server/" + name);
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next().replace("{base}", base());
        }
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
