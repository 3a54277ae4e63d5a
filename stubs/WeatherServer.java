/*
 * Stand-in for the weather site's server, for running WeatherMan where the real site can't be
 * reached. It is not the real site: it serves just the markup WeatherMan reads, from a local file.
 *
 * Start:  java stubs/WeatherServer.java <port> <observations file>
 *
 * GET /weather/local/<zip>   the zip's line of the observations file as a weather page, or 404.
 *                            The file is read again for every request. One line a zip:
 *                            <zip> <temperature F> <humidity %> <pressure in> <forecast text>
 * GET .../images/maps/current/<name>_<W>x<H>.jpg   a W by H placeholder JPEG with <name> on it,
 *                            also as a proxy's absolute URI (-Dhttp.proxyHost=localhost).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WeatherServer {
    static final Pattern PAGE = Pattern.compile("/weather/local/(\\d+)");
    static final Pattern MAP = Pattern.compile(".*/images/maps/current/(.+)_(\\d+)x(\\d+)\\.jpg");

    public static void main(String[] args) throws IOException {
        Path observations = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
            String path = exchange.getRequestURI().getPath();
            Matcher page = PAGE.matcher(path);
            Matcher map = MAP.matcher(path);
            if (page.matches()) {
                String html = weatherPage(observations, page.group(1));
                if (html == null) {
                    send(exchange, 404, "text/html", "<HTML><BODY>No weather for " + page.group(1) + "</BODY></HTML>\n");
                } else {
                    send(exchange, 200, "text/html", html);
                }
            } else if (map.matches()) {
                send(exchange, 200, "image/jpeg", mapImage(map.group(1), Integer.parseInt(map.group(2)), Integer.parseInt(map.group(3))));
            } else {
                send(exchange, 404, "text/html", "<HTML><BODY>Not found</BODY></HTML>\n");
            }
        });
        server.start();
        System.out.println("Weather stand-in on port " + args[0] + ", observations from " + observations);
    }

    /** The page for a zip from its line in the file, or null when the file has none. */
    static String weatherPage(Path observations, String zip) throws IOException {
        for (String line : Files.readAllLines(observations, StandardCharsets.UTF_8)) {
            String[] field = line.trim().split("\\s+", 5);
            if (field.length == 5 && field[0].equals(zip)) {
                return "<HTML><BODY>\n"
                    + "<TD><B CLASS=obsTempTextA>" + field[1] + "&deg;F</B></TD>\n"
                    + "<TD>Humidity:</TD><TD CLASS=\"obsTextA\">" + field[2] + "%</TD>\n"
                    + "<TD>Pressure:</TD><TD CLASS=\"obsTextA\">" + field[3] + "&nbsp;in</TD>\n"
                    + "<H2>36-Hour Forecast</H2>\n"
                    + "<DIV STYLE=\"padding:5px 5px 5px 0px;\">" + field[4] + "</DIV>\n"
                    + "</BODY></HTML>\n";
            }
        }
        return null;
    }

    static byte[] mapImage(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 110, 60));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.yellow);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawString(name, 4, height - 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
