// Stand-in for the sticker catalogue web server the app downloads from: a small
// HTTP/1.1 server (com.sun.net.httpserver) that serves the files of one folder
// on 127.0.0.1, so the app's HTTP clients can fetch http://<host>/<path> from it.
package com.fenvelio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogueServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;

    private CatalogueServer(HttpServer server, ExecutorService executor, File root) {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /**
     * Serves the files under root on 127.0.0.1:port (port 0 picks any free port).
     * All threads are daemon threads, so they never keep a JVM alive.
     */
    public static CatalogueServer start(File root, int port) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        if (!canonicalRoot.isDirectory()) {
            throw new IOException("Not a folder: " + root);
        }
        // The JDK binds its server channel with SO_REUSEADDR set (on Linux/macOS),
        // so a port can be bound again straight after stop().
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        final AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "CatalogueServer-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        final CatalogueServer catalogueServer = new CatalogueServer(server, executor, canonicalRoot);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                catalogueServer.handle(exchange);
            }
        });
        // The server's dispatcher thread inherits the daemon flag of the thread that
        // starts it, so start it from a daemon thread.
        final RuntimeException[] failure = new RuntimeException[1];
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.start();
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }
        }, "CatalogueServer-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            catalogueServer.stop();
            throw new IOException("Interrupted while starting", e);
        }
        if (failure[0] != null) {
            catalogueServer.stop();
            throw new IOException("Could not start server", failure[0]);
        }
        return catalogueServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                sendText(exchange, 405, "Method Not Allowed", false);
                return;
            }
            File file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                sendText(exchange, 404, "Not Found", head);
                return;
            }
            long length = file.length();
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // A length of -1 tells HttpServer there is no body (0 would mean chunked).
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            if (length > 0) {
                InputStream in = new FileInputStream(file);
                try {
                    OutputStream out = exchange.getResponseBody();
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The regular file under root for a URL path, or null if missing or outside root. */
    private File resolve(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..") || segment.indexOf('\\') >= 0 || segment.indexOf('\0') >= 0) {
                return null;
            }
            file = new File(file, segment);
        }
        File canonical = file.getCanonicalFile();
        if (!canonical.getPath().startsWith(root.getPath() + File.separator)
                || !canonical.isFile()) {
            return null;
        }
        return canonical;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String text, boolean head)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (head) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
