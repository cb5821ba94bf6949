package com.el.alfa.aslam;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.rules.ExternalResource;

/**
 * Stand-in for the audio server, as a test rule: a local HTTP server on 127.0.0.1, on a free
 * port, for the length of each test. /song.mp3 is
 * audio, /page.html a web page, /missing.mp3 is not found, and /slow.mp3 sends half its bytes,
 * then waits for release().
 */
final class AudioServer extends ExternalResource {
    static final byte[] SONG = new byte[100000];

    private HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            if (path.equals("/page.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else if (path.equals("/song.mp3") || slow) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                if (slow) {
                    released.await();
                }
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    protected void after() {
        release();
        server.stop(0);
    }
}
