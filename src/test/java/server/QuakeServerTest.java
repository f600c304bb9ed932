package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QuakeServerTest {
    private static final String LIST = "http://android.quakeapp.example/earthquake/get_quakes.php";
    private QuakeServer server;

    @Before
    public void start() throws Exception {
        server = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private String request(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(list);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    @Test
    public void listFollowsTheRequestFilters() throws Exception {
        assertEquals(List.of("1001", "1003"), ids(request(LIST, "{\"minMag\":5,\"days\":1}")));
        assertEquals(List.of("1001"), ids(request(LIST,
                "{\"minLat\":30,\"maxLat\":45,\"minLon\":130,\"maxLon\":150,\"days\":7}")));
        // a box across the date line
        assertEquals(List.of("1006", "1010"), ids(request(LIST, "{\"minLon\":170,\"maxLon\":-170,\"days\":7}")));
        assertEquals(List.of("1003", "1010"), ids(request(LIST + "?minMag=6", null)));
        assertTrue(request(LIST, "{\"minMag\":9}").contains("\"type\":\"empty\""));
        assertTrue(request(LIST, "minMag=5").contains("\"type\":\"error\""));
    }
}
