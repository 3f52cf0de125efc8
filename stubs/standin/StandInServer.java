// Stand-in for the remote servers that the shipped playlist points at (they can't be had here): a
// web server with one track, and two internet radio stations, on localhost with the JDK's HTTP
// server. /music/city_lights.wav is a tagged WAV file; /radio/stream and /quiet/stream send a
// live tone for as long as a listener stays; /radio/7.html is that station's status page in the
// 7.html form (current listeners, status, peak, max, unique listeners, bitrate, song on the air),
// counted from the real stream connections. /quiet has no status page; / is an HTML index page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** The port of the addresses in the shipped playlist. */
    public static final int PORT = 18437;

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final long SONG_MILLIS = 180000L;
    private static final String[] SCHEDULE = {"Sunrise Drive", "Blue Hour", "Night Bus"};

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final long startedAt = System.currentTimeMillis();
    private final Set<Object> listeners = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;
    private volatile boolean running = true;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                send(exchange, "text/html", "<html><body><a href=\"/music/city_lights.wav\">City Lights</a></body></html>"
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/music/city_lights.wav")) {
                send(exchange, "audio/x-wav", wav(523, 3, "City Lights", "Street Echo", "Night Drive", "2021"));
            } else if (path.equals("/radio/stream") || path.equals("/quiet/stream")) {
                stream(exchange);
            } else if (path.equals("/radio/7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a 440 Hz tone in real time, a tenth of a second at a time, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        Object listener = new Object();
        listeners.add(listener);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners = Math.max(peakListeners, listeners.size());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] tenth = tone(440, SAMPLE_RATE / 10);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stops.
        } finally {
            listeners.remove(listener);
        }
    }

    private String statusPage() {
        // The song on the air is chosen from elapsed time, a new title every three minutes, rather
        // than taken from a source's metadata as on a real station.
        String song = SCHEDULE[(int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % SCHEDULE.length)];
        int bitrate = SAMPLE_RATE * 8 / 1000;
        // The second field, stream status, is always 1 here, whereas a real station reports 0
        // while no source is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1,"
                + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + song
                + "</body></html>";
    }

    private static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int n = 0; n < samples; n++) {
            data[n] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE));
        }
        return data;
    }

    /** An 8-bit mono WAV file of a tone, with title, artist, album and year in its INFO list. */
    static byte[] wav(int frequency, int seconds, String title, String artist, String album, String year) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        String[][] tags = {{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"ICRD", year}};
        for (String[] tag : tags) {
            info.writeBytes(chunk(tag[0], (tag[1] + "\0").getBytes(StandardCharsets.UTF_8)));
        }
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        format.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
                .putShort((short) 8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(chunk("fmt ", format.array()));
        body.writeBytes(chunk("LIST", info.toByteArray()));
        body.writeBytes(chunk("data", tone(frequency, SAMPLE_RATE * seconds)));
        return chunk("RIFF", body.toByteArray());
    }

    private static byte[] chunk(String id, byte[] data) {
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length + data.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return chunk.array();
    }
}
