/*
 * Stand-in for the guide server and the push registration server (hosts www.weedguide.example and
 * www.site.example), which can't be had here: one small HTTP server on a free loopback port. The
 * app reaches it unchanged through the JVM's standard proxy settings, which start() sets.
 *
 * It serves the guide feed computed from its own items (only the items and deletions changed after
 * `from` when that is given), the image bytes at the URLs the feed names (each md5 is the md5 of
 * those bytes), and records the devices that PushNotifications.aspx registers, with the basic auth
 * they were sent with, until "unregister" removes them by regId.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;

public final class GuideServer {

    private static final String BASE = "http://www.weedguide.example";

    /** A guide item: a weed or a help page ("Weed section"), with the time it last changed. */
    private static final class Item {
        final long id;
        final String type;
        final String title;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, List<String>> lists = new LinkedHashMap<>();
        final Map<String, List<UUID>> images = new LinkedHashMap<>();
        final Date changed;

        Item(long id, String type, String title, Date changed) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.changed = changed;
        }
    }

    private final ServerSocket server;
    private final List<Item> items = new ArrayList<>();
    private final Map<Long, Date> deletions = new LinkedHashMap<>();
    private final Map<UUID, byte[]> imageBytes = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean truncateFeed;

    private GuideServer() throws IOException {
        Date changed = new Date(System.currentTimeMillis() - 3600 * 1000L);

        Item paradoxa = weed(108, "Paradoxa grass", "Grass", changed, "Annual canary grass", "Poaceae",
                "Phalaris paradoxa", "<p>Tufted grass whose dense seed heads stay partly wrapped in the upper leaf sheath.</p>",
                "Annual", new String[] {"September", "October", "November"}, "Widespread and common");
        paradoxa.images.put("matureImages", List.of(image(new Color(0x55, 0x8b, 0x2f))));
        items.add(paradoxa);

        Item radish = weed(104, "Wild radish", "Rosettes", changed, "Jointed charlock", "Brassicaceae",
                "Raphanus raphanistrum", "<p>Rosette of rough lobed leaves. Seed pods break into corky segments that each hold one seed.</p>",
                "Annual", new String[] {"April", "May", "June", "July", "August", "September", "October"}, "Widespread and common");
        radish.images.put("matureImages", List.of(image(new Color(0xc0, 0xca, 0x33))));
        items.add(radish);

        Item help = new Item(202, "Weed section", "Herbicide resistance", changed);
        help.fields.put("body", "<p>Rotate herbicide groups and stop weeds setting seed to slow resistance.</p>");
        items.add(help);

        deletions.put(106L, changed);

        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "GuideServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on a free loopback port and points the JVM's HTTP proxy at it. */
    public static GuideServer start() {
        try {
            GuideServer s = new GuideServer();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.port()));
            System.setProperty("http.nonProxyHosts", "");
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops serving; the proxy settings stay, so the app's requests then fail to connect. */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The request URIs seen, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The devices PushNotifications.aspx recorded: deviceId, deviceToken, uteGuideId and authorization. */
    public List<Map<String, String>> devices() {
        return new ArrayList<>(devices);
    }

    /** Cuts the feed off halfway, as a broken transfer would. */
    public void setTruncateFeed(boolean truncate) {
        truncateFeed = truncate;
    }

    private static Item weed(long id, String title, String type, Date changed, String other, String family,
            String scientific, String body, String cycle, String[] months, String distribution) {
        Item w = new Item(id, "Weed", title, changed);
        w.lists.put("weedTypes", List.of(type));
        w.fields.put("hasDistinctiveSmell", "no");
        w.fields.put("isNative", "no");
        w.fields.put("otherName", other);
        w.fields.put("familyName", family);
        w.fields.put("scientificName", scientific);
        w.fields.put("body", body);
        w.lists.put("weedGrowthCycles", List.of(cycle));
        w.lists.put("floweringMonths", List.of(months));
        for (String state : new String[] {"NSW", "VIC", "QLD", "SA", "WA", "NT", "TAS"}) {
            w.fields.put("distribution" + state, state.equals("NT") ? "Not known to occur" : distribution);
        }
        return w;
    }

    private UUID image(Color colour) throws IOException {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                img.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        UUID guid = UUID.randomUUID();
        imageBytes.put(guid, png.toByteArray());
        return guid;
    }

    /**
     * Answers one GET a connection, as a proxy is asked: the request line carries the whole URL.
     * The target is read as it comes, since the push client sends braces unescaped.
     */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                if (line == null) {
                    continue;
                }
                String[] requestLine = line.split(" ");
                String authorization = null;
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    if (header.regionMatches(true, 0, "Authorization:", 0, 14)) {
                        authorization = header.substring(14).trim();
                    }
                }
                respond(requestLine[1], authorization, socket.getOutputStream());
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection ends only that request
            }
        }
    }

    private void respond(String target, String authorization, OutputStream out) throws IOException {
        requests.add(target);
        String path = target.replaceFirst("^https?://[^/]*", "");
        int q = path.indexOf('?');
        Map<String, String> query = parseQuery(q < 0 ? null : path.substring(q + 1));
        path = q < 0 ? path : path.substring(0, q);
        byte[] body;
        String contentType;
        int status = 200;
        if (path.startsWith("/ute-guides-xml")) {
            String feed = feed(query.get("from"));
            body = feed.getBytes(StandardCharsets.UTF_8);
            if (truncateFeed) {
                body = java.util.Arrays.copyOf(body, body.length / 2);
            }
            contentType = "text/xml; charset=utf-8";
        } else if (path.startsWith("/images/")) {
            body = imageBytes.get(UUID.fromString(path.substring("/images/".length())));
            contentType = "image/png";
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } else if (path.endsWith("/PushNotifications.aspx")) {
            Map<String, String> device = new LinkedHashMap<>();
            for (String key : new String[] {"deviceId", "deviceToken", "uteGuideId"}) {
                device.put(key, query.get(key));
            }
            device.put("authorization", authorization);
            devices.add(device);
            body = "OK".getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } else if (path.endsWith("/unregister")) {
            devices.removeIf(device -> device.get("deviceToken").equals(query.get("regId")));
            body = "OK".getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } else {
            status = 404;
            body = new byte[0];
            contentType = "text/plain";
        }
        String head = String.format("HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                status, status == 200 ? "OK" : "Not Found", contentType, body.length);
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The feed of the items and deletions changed after `from` (UTC), or of all of them. */
    private String feed(String from) {
        Date since = null;
        if (from != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                since = f.parse(from);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad from: " + from, e);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<items>\n");
        for (Item item : items) {
            if (since != null && !item.changed.after(since)) {
                continue;
            }
            xml.append(String.format("<item id=\"%d\" type=\"%s\" title=\"%s\">", item.id, esc(item.type), esc(item.title)));
            for (Map.Entry<String, String> f : item.fields.entrySet()) {
                xml.append(String.format("<%s>%s</%1$s>", f.getKey(), esc(f.getValue())));
            }
            for (Map.Entry<String, List<String>> l : item.lists.entrySet()) {
                xml.append('<').append(l.getKey()).append('>');
                for (String value : l.getValue()) {
                    String type = l.getKey().equals("floweringMonths") ? "" : " type=\"taxonomy\"";
                    xml.append(String.format("<value%s>%s</value>", type, esc(value)));
                }
                xml.append("</").append(l.getKey()).append('>');
            }
            for (Map.Entry<String, List<UUID>> l : item.images.entrySet()) {
                xml.append('<').append(l.getKey()).append('>');
                for (UUID guid : l.getValue()) {
                    xml.append(String.format("<value type=\"media\" id=\"{%s}\" url=\"%s/images/%s\" alt=\"%s\" md5=\"%s\"/>",
                            guid.toString().toUpperCase(), BASE, guid, esc(item.title), DigestUtils.md5Hex(imageBytes.get(guid))));
                }
                xml.append("</").append(l.getKey()).append('>');
            }
            xml.append("</item>\n");
        }
        xml.append("<deletions>");
        for (Map.Entry<Long, Date> d : deletions.entrySet()) {
            if (since == null || d.getValue().after(since)) {
                xml.append(String.format("<item id=\"%d\"/>", d.getKey()));
            }
        }
        xml.append("</deletions>\n</items>\n");
        return xml.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
