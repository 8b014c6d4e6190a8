/*
 * Runs an in-process HTTP server on the loopback address for tests. Each path registered through
 * serve answers with its fixed body, and url builds the address a client needs once the port is
 * bound.
 */
package tv.solvinia.mytvonline.exolib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 (free port) serving fixed bodies for tests. */
public final class LocalHttp implements AutoCloseable {
    public final HttpServer server;

    public LocalHttp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // real port is read back in url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Serves body at path; live bodies go out chunked, without a Content-Length. */
    public LocalHttp serve(String path, byte[] body, boolean live) {
        server.createContext(path, exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 sends no body, which is right for HEAD; 0 selects chunked encoding,
            // and any other value is sent as Content-Length.
            exchange.sendResponseHeaders(200, head ? -1 : live ? 0 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the response even for HEAD, when no body stream was
            // opened.
            exchange.close();
        });
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
