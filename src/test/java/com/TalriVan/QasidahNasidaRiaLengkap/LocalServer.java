/*
 * Wraps the JDK HttpServer, bound to localhost:8765 and started in the constructor; serve adds one
 * context per path and returns this so calls chain, and close stops it at once.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/** Answers on localhost:8765, the address the track arrays point at. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Backlog 0 takes the system default; opening a second server while one still holds the
        // port makes create throw.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.start();
    }

    LocalServer serve(String path, int status, String body) {
        return serve(path, status, () -> body);
    }

    /** Answers with the body as it is at each request. */
    LocalServer serve(String path, int status, Supplier<String> body) {
        return serve(path, exchange -> {
            // The body is fetched per request, so a test can change it between calls; the length
            // sent matches the UTF-8 bytes.
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    LocalServer serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
