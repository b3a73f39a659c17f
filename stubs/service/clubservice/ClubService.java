/*
 * Replacement for the club's web service (members.clubsite.example), which can't be had here.
 * It answers the app's XML requests from the data file beside it (club-data.tsv), computed from
 * that data and each request's query, in the shape the app's parsers read. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort, so it takes requests for the club host in
 * proxy form (GET http://members.clubsite.example/... HTTP/1.1).
 *
 * Run alone: java -cp target/classes clubservice.ClubService [port] [data file]
 */
package clubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class ClubService {
    public static final String HOST = "members.clubsite.example";
    public static final String BASE = "http://" + HOST + "/ma/";
    private static final String WS = "ws.am.partner/";
    /** Rewards within this distance are "nearby", and so are told of in notifications. */
    static final double NEARBY_KM = 10;

    private String appKey;
    private final List<String[]> members = new ArrayList<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private final List<String[]> rewards = new ArrayList<>();
    private final List<String[]> outlets = new ArrayList<>();
    private final Map<String, String> pages = new LinkedHashMap<>();
    private HttpServer server;

    public ClubService(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "key": appKey = f[1]; break;
                case "member": members.add(f); break;
                case "category": categories.put(f[1], f[2]); break;
                case "state": states.put(f[1], f[2]); break;
                case "reward": rewards.add(f); break;
                case "outlet": outlets.add(f); break;
                case "page": pages.put(f[1], f[2]); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Starts serving on 127.0.0.1 at port (0 for any free one). */
    public ClubService start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/service/club-data.tsv");
        ClubService service = new ClubService(data).start(port);
        System.out.println("Club service replacement on 127.0.0.1:" + service.getPort()
                + "; point http.proxyHost/http.proxyPort at it for " + HOST);
    }

    // ----------------------[ Requests ]------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (!path.startsWith("/ma/")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring(4);
            if (name.equals(WS + "membershipcard.php")) {
                send(exchange, 200, "image/png", png(320, 200, new Color(0x1A237E)));
            } else if (name.startsWith(WS)) {
                String xml = answer(name.substring(WS.length()), q);
                if (xml == null) {
                    send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else if (name.startsWith("thumbs/") && reward(name.substring(7).replace(".png", "")) != null) {
                send(exchange, 200, "image/png", png(48, 48, new Color(Integer.parseInt(name.replaceAll("\\D", "")) * 0x2F4F7F)));
            } else if (name.startsWith("rewards/") && reward(name.substring(8).replace(".html", "")) != null) {
                send(exchange, 200, "text/html", rewardPage(reward(name.substring(8).replace(".html", ""))));
            } else if (name.startsWith("pages/") && pages.containsKey(name.substring(6).replace(".html", ""))) {
                String title = esc(pages.get(name.substring(6).replace(".html", "")));
                send(exchange, 200, "text/html", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>" + title + " of the club.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** @return the XML reply to a web service request, or null when it is refused. */
    private String answer(String endpoint, Map<String, String> q) throws IOException {
        switch (endpoint) {
            case "general.php":
                return appKey.equals(q.get("mobile_app_key")) && md5(appKey).equals(q.get("hashstring")) ? urlMap() : null;
            case "login.php":
                return login(q);
            default:
        }
        String[] member = member(q);
        if (member == null) {
            return null;
        }
        switch (endpoint) {
            case "offers.php": {
                List<String[]> found = new ArrayList<>();
                for (String[] r : rewards) {
                    if (r[8].equals("yes")) {
                        found.add(r);
                    }
                }
                return "<plist>" + rows(found, false) + "</plist>";
            }
            case "rewards-atoz.php": {
                TreeMap<String, List<String[]>> letters = new TreeMap<>();
                for (String[] r : rewards) {
                    letters.computeIfAbsent(r[2].substring(0, 1).toUpperCase(), k -> new ArrayList<>()).add(r);
                }
                StringBuilder xml = new StringBuilder("<plist><dict>");
                for (Map.Entry<String, List<String[]>> letter : letters.entrySet()) {
                    letter.getValue().sort(Comparator.comparing(r -> r[2]));
                    xml.append("\n<key>").append(esc(letter.getKey())).append("</key>\n")
                            .append(rows(letter.getValue(), false));
                }
                return xml.append("\n</dict></plist>").toString();
            }
            case "categories.php":
                return "<plist>" + list(categories) + "</plist>";
            case "states.php":
                return "<plist>" + list(states) + "</plist>";
            case "search.php": {
                String keyword = q.getOrDefault("keyword", "").toLowerCase();
                List<String[]> found = new ArrayList<>();
                for (String[] r : rewards) {
                    if (matches(q.get("state"), r[5]) && matches(q.get("category"), r[4])
                            && (r[2] + " " + r[3]).toLowerCase().contains(keyword)) {
                        found.add(r);
                    }
                }
                return "<plist>" + rows(found, false) + "</plist>";
            }
            case "details-map.php": {
                StringBuilder xml = new StringBuilder("<plist><array>");
                for (String[] o : outlets) {
                    if (o[1].equals(q.get("id"))) {
                        xml.append("<dict>").append(fields("name", o[2], "address", o[3], "lat", o[4], "long", o[5]))
                                .append("\n</dict>");
                    }
                }
                return xml.append("</array></plist>").toString();
            }
            case "nearby.php":
                return "<plist>" + rows(nearby(q), true) + "</plist>";
            case "notifications.php":
                return "<plist>" + rows(nearby(q), false) + "</plist>";
            default:
                return null;
        }
    }

    private String urlMap() {
        Map<String, String> map = new LinkedHashMap<>();
        String ws = BASE + WS;
        map.put("login", ws + "login.php");
        map.put("membershipcard", ws + "membershipcard.php");
        map.put("offers", ws + "offers.php");
        map.put("rewards-atoz", ws + "rewards-atoz.php");
        map.put("rewards-search-category", ws + "categories.php");
        map.put("rewards-search-state", ws + "states.php");
        map.put("rewards-search-android", ws + "search.php");
        map.put("rewards-details-map", ws + "details-map.php");
        map.put("notifications", ws + "notifications.php");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            map.put(page.getKey() + "-url", BASE + "pages/" + page.getKey() + ".html");
            map.put(page.getKey() + "-title", page.getValue());
        }
        // Each key's value is its next sibling
        StringBuilder xml = new StringBuilder("<plist><dict>");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            xml.append("\n<key>").append(esc(entry.getKey())).append("</key><string>").append(esc(entry.getValue()))
                    .append("</string>");
        }
        return xml.append("\n</dict></plist>").toString();
    }

    private String login(Map<String, String> q) {
        String username = q.get("username");
        String password = q.get("password");
        if (!appKey.equals(q.get("mobile_app_key")) || !md5(appKey + username + password).equals(q.get("hashstring"))) {
            return null;
        }
        for (String[] m : members) {
            if (m[2].equals(username) && m[3].equals(password)) {
                return "<plist><dict>" + fields("status", "yes", "memberid", m[1], "name", m[4], "cardnumber", m[5],
                        "expiry", m[6], "unread", m[7]) + "\n</dict></plist>";
            }
        }
        return "<plist><dict>" + fields("status", "no") + "\n</dict></plist>";
    }

    /** @return the member whose credentials the request carries, or null. */
    private String[] member(Map<String, String> q) {
        String id = q.containsKey("memberid") ? q.get("memberid") : q.get("memberId");
        for (String[] m : members) {
            if (m[1].equals(id) && m[2].equals(q.get("username")) && m[3].equals(q.get("password"))) {
                return m;
            }
        }
        return null;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    /** The rewards within NEARBY_KM of the request's lat/long, nearest first. */
    private List<String[]> nearby(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("long"));
        List<String[]> found = new ArrayList<>();
        for (String[] r : rewards) {
            if (distanceKm(lat, lon, Double.parseDouble(r[6]), Double.parseDouble(r[7])) <= NEARBY_KM) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingDouble(r -> distanceKm(lat, lon, Double.parseDouble(r[6]), Double.parseDouble(r[7]))));
        return found;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String[] reward(String id) {
        for (String[] r : rewards) {
            if (r[1].equals(id)) {
                return r;
            }
        }
        return null;
    }

    // ----------------------[ Replies ]------------------------------------

    /**
     * An array of reward rows. In a row each value follows its key, both after a whitespace node,
     * so the values are children 3, 7, 11, ...; rows follow each other directly.
     */
    private static String rows(List<String[]> rewards, boolean withPosition) {
        StringBuilder xml = new StringBuilder("<array>");
        for (String[] r : rewards) {
            String thumbnail = BASE + "thumbs/" + r[1] + ".png";
            String link = BASE + "rewards/" + r[1] + ".html";
            xml.append("<dict>").append(withPosition
                    ? fields("id", r[1], "tag", r[3], "title", r[2], "lat", r[6], "long", r[7], "thumbnail", thumbnail, "link", link)
                    : fields("id", r[1], "title", r[2], "thumbnail", thumbnail, "link", link)).append("\n</dict>");
        }
        return xml.append("</array>").toString();
    }

    private static String fields(String... pairs) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append("\n<key>").append(pairs[i]).append("</key>\n<string>").append(esc(pairs[i + 1])).append("</string>");
        }
        return xml.toString();
    }

    /** A list of ids and names: item 0 is skipped; in a row the values are children 2 and 5. */
    private static String list(Map<String, String> entries) {
        StringBuilder xml = new StringBuilder("<array>\n");
        for (Map.Entry<String, String> e : entries.entrySet()) {
            xml.append("<dict><key>id</key>\n<string>").append(esc(e.getKey())).append("</string><key>name</key>\n<string>")
                    .append(esc(e.getValue())).append("</string></dict>");
        }
        return xml.append("</array>").toString();
    }

    /** The reward's page; its three links hold a child, so the app turns them into directions. */
    private byte[] rewardPage(String[] r) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(esc(r[2])).append("</title></head><body><h1>")
                .append(esc(r[2])).append("</h1><p>").append(esc(r[3])).append("</p>");
        for (String label : new String[] { "Directions", "Map", "Outlets" }) {
            html.append("<a href=\"#\"><span>").append(label).append("</span></a> ");
        }
        html.append("<ul>");
        for (String[] o : outlets) {
            if (o[1].equals(r[1])) {
                html.append("<li>").append(esc(o[2])).append(", ").append(esc(o[3])).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
