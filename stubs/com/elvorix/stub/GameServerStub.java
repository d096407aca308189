/*
 * Stand-in for the game's servers (version, resource, event and crash-report hosts, and the chat
 * push reached through an HTTP proxy setting): one small local HTTP server that serves the files of
 * a folder and records every request it gets. It is not the real game server.
 */
package com.elvorix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class GameServerStub {
    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " body:" + body.length() + "B");
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();

    /** Serves root on 127.0.0.1 at the given port (0 picks a free one). */
    public GameServerStub(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public GameServerStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** The recorded requests whose path starts with the prefix. */
    public List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), host, path, exchange.getRequestURI().getRawQuery(), body.toString("UTF-8")));
        }
        byte[] reply = new byte[0];
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                reply = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
