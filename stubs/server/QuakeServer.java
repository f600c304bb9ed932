// Stand-in for the app's earthquake server (the hosts *.example in the code), which is not
// reachable here. Java's proxy settings send the app's plain-http requests to it
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); it reads the absolute URI of the request
// line, whatever host it names, and answers from a file of sample quakes (stubs/server/quakes.csv).
//   /earthquake/get_quakes.php            quake list {"quakeArr":[...]}, filtered (see README)
//   /earthquake/readkp.php                the Kp index as text
//   /earthquake/readkp_image.php          the Kp page (HTML)
//   /earthquake/seismo_img/<id>/status    the seismogram status, one step further each poll
//   /earthquake/get_seismo.php?id=<id>    the seismogram page (HTML)
//   /earthquake/register.php              "ok"
//   /generate_204                         204, no body
// Run: java -cp target/classes server.QuakeServer [port] [data file]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuakeServer {

    static final class Quake {
        long id;
        long time;
        double lat, lon, depth, mag, magIni;
        String magtype, region;
        String[] seismo;
        int polls;
    }

    private final List<Quake> quakes = new ArrayList<>();
    private String kp = "0";
    private final HttpServer http;

    private QuakeServer(int port, Path data) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split(",", 10);
            if (f[0].equals("kp")) {
                kp = f[1].trim();
                continue;
            }
            Quake q = new Quake();
            q.id = Long.parseLong(f[0]);
            q.time = (now - Long.parseLong(f[1]) * 60000L) / 1000 * 1000;
            q.lat = Double.parseDouble(f[2]);
            q.lon = Double.parseDouble(f[3]);
            q.depth = Double.parseDouble(f[4]);
            q.mag = Double.parseDouble(f[5]);
            q.magIni = Double.parseDouble(f[6]);
            q.magtype = f[7];
            q.seismo = f[8].split(">");
            q.region = f[9].trim();
            quakes.add(q);
        }
        quakes.sort((a, b) -> Long.compare(b.time, a.time));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on port (0 picks a free one) with the quakes of the data file. */
    public static QuakeServer start(int port, Path data) throws IOException {
        QuakeServer server = new QuakeServer(port, data);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/quakes.csv");
        QuakeServer server = start(port, data);
        System.out.println("Stand-in server on 127.0.0.1:" + server.port() + " with " + server.quakes.size()
                + " quakes; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Matcher status = Pattern.compile("/earthquake/seismo_img/(\\d+)/status").matcher(path);
            if (path.equals("/generate_204")) {
                ex.sendResponseHeaders(204, -1);
            } else if (path.equals("/earthquake/get_quakes.php")) {
                Map<String, String> params = query;
                if (ex.getRequestMethod().equals("POST")) {
                    params = json(form(readBody(ex)).get("json"));
                }
                reply(ex, 200, "application/json", params == null ? errorList() : quakeList(params));
            } else if (path.equals("/earthquake/readkp.php")) {
                reply(ex, 200, "text/plain", kp);
            } else if (path.equals("/earthquake/readkp_image.php")) {
                reply(ex, 200, "text/html", page("Kp index", "<p>Planetary K-index now: <b>" + kp + "</b></p>"));
            } else if (path.equals("/earthquake/register.php")) {
                readBody(ex);
                reply(ex, 200, "text/plain", "ok");
            } else if (status.matches() && find(Long.parseLong(status.group(1))) != null) {
                reply(ex, 200, "text/plain", poll(find(Long.parseLong(status.group(1)))));
            } else if (path.equals("/earthquake/get_seismo.php") && query.containsKey("id")
                    && find(parseLong(query.get("id"))) != null) {
                reply(ex, 200, "text/html", seismogramPage(find(parseLong(query.get("id")))));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** The filtered list, newest first; the "empty" entry when nothing matches. */
    String quakeList(Map<String, String> p) {
        double minMag = number(p, "minMag", -10), minDepth = number(p, "minDepth", -100),
                maxDepth = number(p, "maxDepth", 10000), minLat = number(p, "minLat", -90),
                maxLat = number(p, "maxLat", 90), minLon = number(p, "minLon", -180), maxLon = number(p, "maxLon", 180),
                days = number(p, "days", 1);
        long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
        try {
            if (p.containsKey("start") || p.containsKey("end")) {
                SimpleDateFormat iso = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
                from = p.containsKey("start") ? iso.parse(p.get("start")).getTime() : from;
                to = p.containsKey("end") ? iso.parse(p.get("end")).getTime() : to;
            } else if (p.containsKey("days")) {
                from = System.currentTimeMillis() - (long) (days * 86400000L);
            }
        } catch (java.text.ParseException | NumberFormatException e) {
            return errorList();
        }
        if (Double.isNaN(minMag + minDepth + maxDepth + minLat + maxLat + minLon + maxLon + days)) {
            return errorList();
        }
        StringBuilder out = new StringBuilder("{\"quakeArr\":[");
        SimpleDateFormat server = utc("yyyy-MM-dd HH:mm:ss");
        int count = 0;
        for (Quake q : quakes) {
            boolean lonInside = minLon <= maxLon ? q.lon >= minLon && q.lon <= maxLon : q.lon >= minLon || q.lon <= maxLon;
            if (q.mag < minMag || q.depth < minDepth || q.depth > maxDepth || q.lat < minLat || q.lat > maxLat
                    || !lonInside || q.time < from || q.time > to) {
                continue;
            }
            out.append(count++ == 0 ? "" : ",\n")
                    .append("{\"action\":\"create\",\"data\":{\"type\":\"Feature\",\"id\":").append(q.id)
                    .append(",\"properties\":{\"lastupdate\":\"").append(server.format(new Date(q.time + 120000)))
                    .append("\",\"magtype\":\"").append(q.magtype).append("\",\"lon\":").append(q.lon)
                    .append(",\"auth\":\"\",\"lat\":").append(q.lat).append(",\"depth\":").append(q.depth)
                    .append(",\"mag\":").append(q.mag).append(",\"magIni\":").append(q.magIni)
                    .append(",\"time\":\"").append(server.format(new Date(q.time)))
                    .append("\",\"flynn_region\":\"").append(q.region).append("\"}}}");
        }
        if (count == 0) {
            out.append("{\"action\":\"create\",\"data\":{\"type\":\"empty\"}}");
        }
        return out.append("]}").toString();
    }

    static String errorList() {
        return "{\"quakeArr\":[{\"action\":\"create\",\"data\":{\"type\":\"error\"}}]}";
    }

    /** The status for this poll; each poll moves one step on, the last step stays. */
    synchronized String poll(Quake q) {
        return q.seismo[Math.min(q.polls++, q.seismo.length - 1)];
    }

    private String seismogramPage(Quake q) {
        String title = "M" + q.mag + q.magtype + " " + q.region;
        String state = q.seismo[Math.min(Math.max(q.polls - 1, 0), q.seismo.length - 1)];
        String body = "<p>" + utc("yyyy-MM-dd HH:mm:ss").format(new Date(q.time)) + " UTC, depth " + q.depth + " km</p>";
        if (state.equals("done")) {
            StringBuilder trace = new StringBuilder();
            for (int x = 0; x <= 300; x += 3) {
                double amp = x < 100 ? 2 : 40 * Math.exp(-(x - 100) / 60.0) * q.mag / 6;
                trace.append(x == 0 ? "M" : " L").append(x).append(',').append(Math.round(50 + amp * Math.sin(x * 0.7)));
            }
            body += "<svg width=\"300\" height=\"100\"><path d=\"" + trace + "\" stroke=\"black\" fill=\"none\"/></svg>";
        } else if (state.equals("nodata")) {
            body += "<p>No seismogram data was found for this event.</p>";
        } else {
            body += "<p>The seismograms are being prepared (" + state + "). This page reloads when they are ready.</p>";
        }
        return page(title, body);
    }

    private Quake find(long id) {
        for (Quake q : quakes) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double number(Map<String, String> p, String key, double otherwise) {
        if (!p.containsKey(key)) {
            return otherwise;
        }
        try {
            return Double.parseDouble(p.get(key));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A flat JSON object of strings, numbers and booleans; null when the text is not one. */
    static Map<String, String> json(String text) {
        if (text == null || !text.trim().startsWith("{") || !text.trim().endsWith("}")) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String inner = text.trim().substring(1, text.trim().length() - 1);
        Matcher m = Pattern.compile("\\s*\"([^\"]*)\"\\s*:\\s*(\"([^\"]*)\"|[-+0-9.eE]+|true|false)\\s*(,|$)").matcher(inner);
        int end = 0;
        while (m.find() && m.start() == end) {
            map.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            end = m.end();
        }
        return end == inner.length() ? map : null;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
