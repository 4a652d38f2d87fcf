/*
 * Serves fixed bodies by request path from an HTTP server on a free loopback port, and for its
 * lifetime points the JVM's http.proxyHost and http.proxyPort at that port. Any plain-HTTP request
 * routed through those properties therefore reaches this server whatever host it names. Tests call
 * put before the code under test fetches, call remove to make a later fetch get a 404, and call
 * close to clear the properties and stop the server.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that stands in for the hosts the app's arrays name: it is set as the JVM's HTTP proxy,
 * so a request for http://any.host/path is answered with what was put under /path here (404 otherwise).
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Concurrent maps, because the handler reads them on the server's thread while the test thread
     * puts and removes entries.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port; it is read back below for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Set only after start, so the chosen port is known and the server already answers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalServer put(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    LocalServer put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the body is dropped; the content type stays but is never read, because the handler goes
     * by the body alone.
     */
    void remove(String path) {
        bodies.remove(path);
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
