package com.telbevik.jassmanaknewsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * The server that the shipped lists' server tracks name, on this machine's port 8765: the stream
 * server's status page /7.html, two track files with ID3v1 tags, and an HTML page under a track's
 * name. statusPage null makes /7.html answer 404.
 */
final class LocalServer {
    static volatile String statusPage = "<html><body>5,1,10,100,4,128,Live, Loud Song</body></html>";
    static volatile int requests;
    /** Makes the track files arrive slowly, so that a download can be cancelled meanwhile. */
    static volatile boolean slow;
    private static HttpServer server;

    private LocalServer() {
    }

    static synchronized void start() throws IOException {
        statusPage = "<html><body>5,1,10,100,4,128,Live, Loud Song</body></html>";
        requests = 0;
        slow = false;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "audio/mpeg";
            int code = 200;
            if (path.equals("/7.html")) {
                type = "text/html";
                code = statusPage != null ? 200 : 404;
                body = (statusPage != null ? statusPage : "not found").getBytes("UTF-8");
            } else if (path.endsWith(".mp3")) {
                body = track(path.substring(1, path.length() - 4));
            } else {
                type = "text/html";
                body = "<html><body>Not a track</body></html>".getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < body.length; sent += 1000) {
                    out.write(body, sent, Math.min(1000, body.length - sent));
                    if (slow) sleep();
                }
            }
        });
        server.start();
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Some silent audio frames followed by an ID3v1 tag naming the track, "Server Band" and "2022". */
    static byte[] track(String name) {
        byte[] data = new byte[40000 + TrackInfo.ID3V1_SIZE];
        byte[] tag = Arrays.copyOfRange(data, 0, TrackInfo.ID3V1_SIZE);
        put(tag, 0, "TAG");
        put(tag, 3, name);
        put(tag, 33, "Server Band");
        put(tag, 63, "Online");
        put(tag, 93, "2022");
        System.arraycopy(tag, 0, data, 40000, tag.length);
        return data;
    }

    private static void put(byte[] into, int offset, String text) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, into, offset, Math.min(bytes.length, 30));
    }
}
