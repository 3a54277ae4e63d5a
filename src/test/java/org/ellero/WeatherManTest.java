/*
 * Exercises WeatherMan.main through its static settings, which setUp resets before each test,
 * against a local server that a daemon thread runs in serve. The server records each request line
 * and answers any ".jpg" request with a small JPEG, any "/weather/local/" request with a fixed
 * weather page, and anything else with an empty body. Map URLs reach the same port because the
 * JVM's http proxy points there, so their request lines carry the full absolute URI. Tests poll
 * with waitFor until fields of the window or its weatherThread, or the recorded requests, show the
 * expected result. tearDown restores System.err, disposes every frame and closes the server.
 */
package org.ellero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs WeatherMan as its main joins it, against a page and map server on localhost that the test
 * starts itself. The map URLs reach it through the JVM's http proxy settings.
 */
public class WeatherManTest {
    ServerSocket server;
    /**
     * The serving thread appends while test threads stream the list, so it must tolerate
     * concurrent reads and writes.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread changes it while the serving thread reads it, which lets a
     * test see a later fetch pick up a new value.
     */
    volatile String temperature = "72";
    byte[] map;
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldErr;

    @Before
    public void setUp() throws Exception {
        // The 167 by 113 size is what the tests check: the large-map test waits for width 167, and
        // scaling to width 300 gives 300*113/167 = 202 in integer arithmetic.
        BufferedImage image = new BufferedImage(167, 113, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        map = jpeg.toByteArray();
        // Port 0 takes any free port; that one port serves both the weather pages and, as the
        // proxy, the map requests.
        server = new ServerSocket(0);
        Thread serving = new Thread(this::serve);
        // A daemon thread does not keep the JVM alive after the tests end.
        serving.setDaemon(true);
        serving.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));

        WeatherMan.pageHost = "localhost";
        WeatherMan.pagePort = server.getLocalPort();
        // Each test's arguments to main may change these static fields, so they are set back to
        // known values before every test.
        WeatherMan.zipcode = 0;
        WeatherMan.checkInterval = 0;
        WeatherMan.initialWidth = 168;
        WeatherMan.initialHeight = 114;
        WeatherMan.dontMerge = false;
        WeatherMan.scaleImage = false;
        WeatherMan.dontShowBig = true;
        WeatherMan.dontShowDetail = true;

        oldErr = System.err;
        // Autoflush makes messages reach the buffer as soon as they are printed, so a test polling
        // err sees them at once.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setErr(oldErr);
        // The fetch threads never end: a long interval keeps those of short-interval tests quiet.
        WeatherMan.checkInterval = 1000 * 60 * 15;
        // Disposing every frame leaves no displayable WeatherMan window behind for the next test's
        // start to find.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        // Closing the socket makes the blocked accept throw, and serve's loop then stops because
        // the socket is closed.
        server.close();
        Thread.sleep(500);
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String request = in.readLine();
                // Reads and discards header lines up to the blank line that ends the request; only
                // the first line is kept.
                for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                }
                requests.add(request);
                byte[] body;
                if (request.contains(".jpg")) {
                    body = map;
                }
                else if (request.contains("/weather/local/")) {
                    // The page holds the temperature, humidity, pressure and forecast markup that
                    // the tests expect WeatherMan to read.
                    body = ("<HTML><B CLASS=obsTempTextA>" + temperature + "&deg;F</B>"
                            + "<TD>Humidity:</TD><TD CLASS=\"obsTextA\">45%</TD>"
                            + "<TD>Pressure:</TD><TD CLASS=\"obsTextA\">30.12&nbsp;in</TD>"
                            + "<H2>36-Hour Forecast</H2><DIV STYLE=\"padding:5px 5px 5px 0px;\">Sunny, high near 75.</DIV>"
                            + "</HTML>\n").getBytes();
                }
                else {
                    body = new byte[0];
                }
                OutputStream out = socket.getOutputStream();
                // The socket is closed after each response, so Content-Length tells the client
                // where the body ends.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body);
                out.flush();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts the condition once more with
     * the message.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    boolean requested(String part) {
        return requests.stream().anyMatch(request -> request.contains(part));
    }

    long pageRequests() {
        return requests.stream().filter(request -> request.contains("/weather/local/")).count();
    }

    /**
     * Returns the first displayable WeatherMan frame after main returns; the last argument, the
     * zip, names the failed case in the error.
     */
    static WeatherMan start(String... args) {
        WeatherMan.main(args);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof WeatherMan && frame.isDisplayable()) {
                return (WeatherMan) frame;
            }
        }
        throw new AssertionError("no WeatherMan window: " + args[args.length - 1]);
    }

    /**
     * Returns null when no showing frame has exactly that title.
     */
    static Frame frameTitled(String title) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().equals(title)) {
                return frame;
            }
        }
        return null;
    }

    @Test
    public void badOrMissingZipIsToldAndOpensNoWindow() {
        int frames = Frame.getFrames().length;
        // Each case pairs with the message at the same index in told: a non-numeric zip gets usage
        // text, and a flag with no zip gets the missing-zip message.
        String[][] cases = { { "1234" }, { "123456" }, { "12a45" }, { "-rv" } };
        String[] told = { "Invalid zipcode: 1234", "Invalid zipcode: 123456", "Usage:", "Must provide a zipcode." };
        for (int i = 0; i < cases.length; i++) {
            err.reset();
            WeatherMan.main(cases[i]);
            assertTrue(err.toString(), err.toString().contains(told[i]));
        }
        // After the loop, err holds only the last case's output, so the "-rv" case must also print
        // usage.
        assertTrue(err.toString().contains("Usage:"));
        assertEquals(frames, Frame.getFrames().length);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void currentWeatherIsReadFromTheZipsPage() throws Exception {
        temperature = "-5";
        WeatherMan weatherMan = start("02134");
        // Polls on barometer, the page's 30.12 pressure, as the sign that the page has been read.
        waitFor("weather read", () -> weatherMan.weatherThread.barometer != 0);
        assertEquals("GET /weather/local/02134 HTTP/1.1", requests.get(0));
        assertEquals(-5, weatherMan.weatherThread.currentTemp);
        assertEquals(45, weatherMan.weatherThread.relativeHumidity);
        assertEquals(30.12f, weatherMan.weatherThread.barometer, 0.001f);
    }

    @Test
    public void showDetailsShowsTheForecast() throws Exception {
        WeatherMan weatherMan = start("-showDetails", "12345");
        waitFor("forecast read", () -> weatherMan.weatherThread.detailedWeather.contains("Sunny, high near 75."));
        assertTrue(frameTitled("Detailed Weather Frame") != null);
    }

    @Test
    public void mapTypeChoosesTheMaps() throws Exception {
        start("-mapType", "NE", "12345");
        assertEquals(WeatherMan.neMapSmall, WeatherMan.currentImageURL);
        assertEquals(WeatherMan.neMapLarge, WeatherMan.currentBigImageURL);
        waitFor("NE map loaded", () -> requested("GET http://image.weather.com/images/maps/current/cur_ne_167x113.jpg"));

        // A custom map URL that points at the stub itself; it is served as the map because it
        // contains ".jpg".
        String url = "http://localhost:" + server.getLocalPort() + "/own_map.jpg";
        start("-mapType", url, "12345");
        assertEquals(url, WeatherMan.currentImageURL);
        assertEquals(url, WeatherMan.currentBigImageURL);
        waitFor("own map loaded", () -> requested("/own_map.jpg"));
    }

    @Test
    public void showBigPictureLoadsTheLargeMap() throws Exception {
        WeatherMan weatherMan = start("-showBigPicture", "-mapType", "sw", "12345");
        Frame big = frameTitled("Large Current Weather");
        assertSame(weatherMan.bigPicture, big);
        waitFor("large map loaded", () -> requested("/cur_sw_277x187.jpg"));
        // The stub sends the same 167-wide JPEG for every map name, so width 167 shows the large
        // map has loaded.
        waitFor("large map drawn", () -> weatherMan.currentBigImage.getWidth(null) == 167);
    }

    @Test
    public void dontMergeSplitsPictureAndText() throws Exception {
        WeatherMan weatherMan = start("-dontMerge", "-mapType", "se", "-x", "200", "-y", "260", "12345");
        assertTrue(weatherMan.getLayout() instanceof GridLayout);
        assertSame(weatherMan.picture, weatherMan.getComponent(0));
        assertSame(weatherMan.text, weatherMan.getComponent(1));
        assertEquals(200, weatherMan.getWidth());
        assertEquals(260, weatherMan.getHeight());
        assertTrue(weatherMan.text.getY() >= weatherMan.picture.getHeight());
        waitFor("map loaded in its panel", () -> requested("/cur_se_167x113.jpg"));
    }

    @Test
    public void scaleImageScalesTheMapToTheWindowOnce() throws Exception {
        WeatherMan weatherMan = start("-scaleImage", "-mapType", "mw", "-x", "300", "-y", "250", "12345");
        waitFor("map scaled", () -> weatherMan.currentImage != null && weatherMan.currentImage.getWidth(null) == 300);
        assertEquals(202, weatherMan.currentImage.getHeight(null));
        // Repainting at an unchanged size must keep the same scaled image object.
        Image scaled = weatherMan.currentImage;
        weatherMan.repaint();
        Thread.sleep(300);
        assertSame(scaled, weatherMan.currentImage);

        // A new width should give a new scaled image 200 wide.
        weatherMan.setSize(200, 250);
        weatherMan.repaint();
        waitFor("map scaled again", () -> weatherMan.currentImage.getWidth(null) == 200);
    }

    @Test
    public void pageIsFetchedAgainAfterTheInterval() throws Exception {
        // Set before start so the fetch thread sees a 200 ms interval; tearDown raises it again.
        WeatherMan.checkInterval = 200;
        WeatherMan weatherMan = start("12345");
        waitFor("first fetch", () -> weatherMan.weatherThread.currentTemp == 72);
        temperature = "75";
        waitFor("refreshed", () -> weatherMan.weatherThread.currentTemp == 75);
        assertTrue(pageRequests() >= 2);
    }

    @Test
    public void failedConnectionIsToldAndTheThreadGoesOn() throws Exception {
        // Opening and then closing a socket yields a port with nothing listening, so the fetch's
        // connection fails.
        ServerSocket closed = new ServerSocket(0);
        WeatherMan.pagePort = closed.getLocalPort();
        closed.close();
        WeatherMan.checkInterval = 200;
        WeatherMan weatherMan = start("12345");
        waitFor("failure told", () -> err.toString().contains("Cannot open socket"));
        assertEquals(0, weatherMan.weatherThread.currentTemp);

        // Pointing the page port back at the server shows the thread keeps fetching after a
        // failure.
        WeatherMan.pagePort = server.getLocalPort();
        waitFor("next fetch read", () -> weatherMan.weatherThread.currentTemp == 72);
    }
}
