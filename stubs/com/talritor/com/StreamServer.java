// A stand-in for the radio stream server: a local HTTP server on 127.0.0.1 that serves a remote
// audio file, a live stream of it, the live stream's Shoutcast-style status page and a playlist
// file. The port is the system property "stream.port" or the first argument (default 8737).
package com.talritor.com;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final int DEFAULT_PORT = 8737;
    static final String AUDIO_FILE =
            "src/main/assets/Audio77320/playlist_510289_544672_77320/tone.wav";
    static final String AUDIO_PATH = "/audio/";
    static final String STREAM_PATH = "/stream";
    static final String STATUS_PATH = "/7.html";
    static final String PLAYLIST_PATH = "/playlist.m3u";
    static final int MAX_LISTENERS = 32;

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean running;
    private static final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private static int peakListeners;

    private static byte[] audio;
    private static int dataStart;
    private static int dataLength;
    private static int byteRate;
    private static String song;

    private StreamServer() {
    }

    public static int port() {
        return Integer.getInteger("stream.port", DEFAULT_PORT);
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        readAudio(Files.readAllBytes(Paths.get(AUDIO_FILE)));
        peakListeners = 0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(AUDIO_PATH, StreamServer::serveFile);
        server.createContext(STREAM_PATH, StreamServer::serveStream);
        server.createContext(STATUS_PATH, StreamServer::serveStatus);
        server.createContext(PLAYLIST_PATH, StreamServer::servePlaylist);
        running = true;
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        running = false;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : port());
        System.out.println("stream server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // Walks the RIFF chunks: the PCM data, its byte rate and the INFO tags naming the song.
    private static void readAudio(byte[] bytes) {
        String title = "";
        String artist = "";
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4, StandardCharsets.US_ASCII);
            int size = le32(bytes, pos + 4);
            if (id.equals("fmt ")) {
                byteRate = le32(bytes, pos + 16);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                dataLength = size;
            } else if (id.equals("LIST")) {
                for (int p = pos + 12; p + 8 <= pos + 8 + size; p += 8 + ((le32(bytes, p + 4) + 1) & ~1)) {
                    String tag = new String(bytes, p, 4, StandardCharsets.US_ASCII);
                    String text = new String(bytes, p + 8, le32(bytes, p + 4), StandardCharsets.US_ASCII).trim();
                    if (tag.equals("INAM")) {
                        title = text;
                    } else if (tag.equals("IART")) {
                        artist = text;
                    }
                }
            }
            pos += 8 + ((size + 1) & ~1);
        }
        audio = bytes;
        song = artist + " - " + title;
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Any name under /audio/ is the file: /audio/tone.wav, and the playlist's entries.
    private static void serveFile(HttpExchange exchange) throws IOException {
        send(exchange, "audio/wav", audio);
    }

    // The file's PCM data, looped in real time behind a header without an end, while the client reads.
    private static void serveStream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            byte[] header = new byte[dataStart];
            System.arraycopy(audio, 0, header, 0, dataStart);
            for (int i : new int[] {4, dataStart - 4}) {
                header[i] = header[i + 1] = header[i + 2] = header[i + 3] = (byte) 0xff;
            }
            out.write(header);
            int chunk = byteRate / 10;
            int pos = 0;
            while (running) {
                int n = Math.min(chunk, dataLength - pos);
                out.write(audio, dataStart + pos, n);
                out.flush();
                pos = (pos + n) % dataLength;
                Thread.sleep(100L * n / chunk);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
            exchange.close();
        }
    }

    // Shoutcast's 7.html: CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,SongTitle
    private static void serveStatus(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (listeners) {
            // StreamStatus is fixed at 1 in this stub, whereas a Shoutcast server reports 0 when
            // no source is connected.
            figures = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<InetAddress>(listeners).size() + "," + bitrate() + "," + song;
        }
        send(exchange, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + figures + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // The expandable entry: a playlist of two more names under /audio/ for the same file.
    private static void servePlaylist(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 2; i++) {
            list.append("#EXTINF:").append(dataLength / byteRate).append(',').append(song).append(" (").append(i)
                    .append(")\nhttp://127.0.0.1:").append(exchange.getLocalAddress().getPort())
                    .append(AUDIO_PATH).append("tone-").append(i).append(".wav\n");
        }
        send(exchange, "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int bitrate() {
        return byteRate * 8 / 1000;
    }
}
