// Stand-in for an internet radio server (SHOUTcast-style), for trying and testing the app on this machine; not part of the app.
// Run: java stubs/RadioServer.java PORT AUDIOFILE   (PORT 0 = pick a free port)
package stubs;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    public static final int MAX_LISTENERS = 32;
    public static final int DEFAULT_BITRATE_KBPS = 128;
    public static final String STATION_NAME = "Local Test Radio";

    private final int requestedPort;
    private final File audioFile;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueIps = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;
    private byte[] audio;
    private int bitrateKbps;

    public RadioServer(int port, File audioFile) {
        this.requestedPort = port;
        this.audioFile = audioFile;
    }

    public synchronized void start() throws IOException {
        audio = Files.readAllBytes(audioFile.toPath());
        if (audio.length == 0) throw new IOException("empty audio file: " + audioFile);
        bitrateKbps = computeBitrate();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public int getPort() {
        HttpServer s = server;
        return s != null ? s.getAddress().getPort() : requestedPort;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean known = path.equals("/listen.pls") || path.equals("/stream") || path.equals("/7.html");
            if (!known) {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            } else if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n");
            } else if (path.equals("/listen.pls")) {
                send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\n"
                        + "File1=http://127.0.0.1:" + getPort() + "/stream\n"
                        + "Title1=" + STATION_NAME + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/7.html")) {
                // The second field is always 1 here, whereas a SHOUTcast server puts its real
                // stream status in that slot.
                String stats = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + uniqueIps.size() + "," + bitrateKbps + "," + songTitle();
                send(ex, 200, "text/html; charset=utf-8", "<html><body>" + stats + "</body></html>");
            } else {
                stream(ex);
            }
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        uniqueIps.add(ex.getRemoteAddress().getAddress().getHostAddress());
        // Nothing caps listeners here: MAX_LISTENERS is only reported in 7.html, while a SHOUTcast
        // server turns new clients away once it is full.
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", contentType());
            ex.getResponseHeaders().set("icy-name", STATION_NAME);
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
            // The reply starts with a plain HTTP 200 status line, whereas a SHOUTcast v1 server
            // answers with an "ICY 200 OK" line. No icy-metaint header is ever sent and a client's
            // Icy-MetaData request header is ignored, so title metadata never appears inside the
            // stream as it does on a real server.
            ex.sendResponseHeaders(200, 0); // 0 = chunked, no length
            OutputStream out = ex.getResponseBody();
            // Pace roughly at the bitrate: one tenth of a second of audio per write.
            int chunk = Math.max(512, bitrateKbps * 1000 / 8 / 10);
            int pos = 0;
            while (running) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or server stopping
        } finally {
            current.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String extension() {
        String name = audioFile.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private String songTitle() {
        String name = audioFile.getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private String contentType() {
        switch (extension()) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            default: return "application/octet-stream";
        }
    }

    // WAV: byte rate from the "fmt " chunk; other formats: a fixed default.
    private int computeBitrate() {
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        if (audio.length >= 12 && tag(0).equals("RIFF") && tag(8).equals("WAVE")) {
            int off = 12;
            while (off + 8 <= audio.length) {
                int size = b.getInt(off + 4);
                if (tag(off).equals("fmt ") && off + 20 <= audio.length) {
                    return Math.max(1, Math.round(b.getInt(off + 16) * 8 / 1000f));
                }
                if (size < 0) break;
                off += 8 + size + (size & 1);
            }
        }
        return DEFAULT_BITRATE_KBPS;
    }

    private String tag(int off) {
        return new String(audio, off, 4, StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/RadioServer.java PORT AUDIOFILE");
            System.exit(2);
        }
        RadioServer rs = new RadioServer(Integer.parseInt(args[0]), new File(args[1]));
        rs.start();
        Runtime.getRuntime().addShutdownHook(new Thread(rs::stop));
        System.out.println("http://127.0.0.1:" + rs.getPort() + "/");
        Thread.currentThread().join();
    }
}
