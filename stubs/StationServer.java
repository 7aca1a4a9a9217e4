/*
 * Stand-in for the radio and podcast host that the collections talk to: a small JDK-only HTTP
 * server, not the real station. Run it from the project root with
 *
 *     java stubs/StationServer.java
 *
 * It serves the WAV files of stubs/station on port 8765 (the properties station.port and
 * station.folder change both):
 *   /files/NAME   the file NAME;
 *   /podcast.xml  an RSS 2.0 feed with one item and enclosure for each file;
 *   /stream       the files one after another, endlessly and at their own pace, to each listener;
 *   /7.html       the SHOUTcast v1 status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE, counted
 *                 from the stream's listeners and the file now on air.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {
    /** The listeners a status page reports as the server's limit. */
    private static final int MAX_LISTENERS = 32;
    private static final int HEADER_BYTES = 44;

    private final File[] files;
    /** Each file's byte rate and playing time, read once from its WAV header. */
    private final int[] byteRates;
    private final long[] millis;
    private final long startMillis = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private final int port;

    StationServer(File folder, int port) throws IOException {
        files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
        if (files == null || files.length == 0) {
            throw new IOException("No WAV files in " + folder);
        }
        Arrays.sort(files);
        byteRates = new int[files.length];
        millis = new long[files.length];
        for (int i = 0; i < files.length; i++) {
            byte[] header = Arrays.copyOf(Files.readAllBytes(files[i].toPath()), HEADER_BYTES);
            byteRates[i] = Math.max(1, ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28));
            millis[i] = Math.max(1, (files[i].length() - HEADER_BYTES) * 1000 / byteRates[i]);
        }
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("station.port", 8765);
        File folder = new File(System.getProperty("station.folder", "stubs/station"));
        StationServer station = new StationServer(folder, port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/files/", station::file);
        server.createContext("/podcast.xml", station::feed);
        server.createContext("/stream", station::stream);
        server.createContext("/7.html", station::status);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station on http://localhost:" + port + "/ with " + station.files.length + " files");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (File file : files) {
            if (file.getName().equals(name)) {
                send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
    }

    private void feed(HttpExchange exchange) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<rss version=\"2.0\"><channel><title>Station</title><link>http://localhost:").append(port)
            .append("/</link><description>The station's files</description>\n");
        for (int i = 0; i < files.length; i++) {
            rss.append("<item><title>").append(title(files[i])).append("</title><description>")
                .append(millis[i] / 1000.0).append(" seconds</description><enclosure url=\"http://localhost:")
                .append(port).append("/files/").append(files[i].getName()).append("\" length=\"")
                .append(files[i].length()).append("\" type=\"audio/wav\"/></item>\n");
        }
        send(exchange, 200, "application/rss+xml; charset=UTF-8", rss.append("</channel></rss>\n").toString()
            .getBytes(StandardCharsets.UTF_8));
    }

    private void status(HttpExchange exchange) throws IOException {
        int onAir = onAir();
        String line;
        synchronized (this) {
            // The status field is always 1 here, while a real SHOUTcast v1 server reports 0 there
            // when no source is connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + byteRates[onAir] * 8 / 1000 + "," + title(files[onAir]);
        }
        send(exchange, 200, "text/html; charset=UTF-8",
            ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the file now on air and each one after it, paced at its byte rate, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int index = onAir(); ; index = (index + 1) % files.length) {
                byte[] bytes = Files.readAllBytes(files[index].toPath());
                int chunk = Math.max(1, byteRates[index] / 10);
                for (int at = 0; at < bytes.length; at += chunk) {
                    out.write(bytes, at, Math.min(chunk, bytes.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** The index of the file the station's clock is in: the files play in turn from the start, endlessly. */
    private int onAir() {
        long at = (System.currentTimeMillis() - startMillis) % Arrays.stream(millis).sum();
        int index = 0;
        while (at >= millis[index]) {
            at -= millis[index++];
        }
        return index;
    }

    private static String title(File file) {
        return file.getName().substring(0, file.getName().length() - ".wav".length());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
