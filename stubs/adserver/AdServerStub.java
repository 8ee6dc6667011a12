// Stand-in for the ad server (an ad service is not rebuilt here): a small HTTP server on 127.0.0.1
// that serves a folder it is given. A POST to the manifest path answers the manifest file with an
// ETag (304 when If-None-Match matches) and X-Client-IP; a GET answers the file at its path or 404
// (an error answers its status as text).
// "{{server}}" in a served file becomes the stand-in's own address, so a data folder can name its
// own urls. Responses are gzipped when the request accepts gzip. It keeps every request it served.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class AdServerStub {

    /** One request the stand-in served. */
    public static class Served {
        public final String method;
        public final String uri;
        public final com.sun.net.httpserver.Headers headers;
        public final String body;
        public final int status;

        Served(String method, String uri, com.sun.net.httpserver.Headers headers, String body, int status) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + uri + " -> " + status;
        }
    }

    public final List<Served> served = Collections.synchronizedList(new ArrayList<Served>());
    private final File root;
    private final String manifestPath;
    private final HttpServer server;

    public AdServerStub(File root, String manifestPath) throws IOException {
        this.root = root;
        this.manifestPath = manifestPath;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        File file = new File(root, exchange.getRequestURI().getPath());
        byte[] content = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
                .replace("{{server}}", url("")).getBytes(StandardCharsets.ISO_8859_1) : null;
        int status = file.isFile() ? 200 : 404;
        if ("POST".equals(exchange.getRequestMethod()) && manifestPath.equals(exchange.getRequestURI().getPath())) {
            exchange.getResponseHeaders().set("X-Client-IP", exchange.getRemoteAddress().getAddress().getHostAddress());
            if (content != null) {
                String etag = "\"" + Integer.toHexString(Arrays.hashCode(content)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    status = 304;
                    content = null;
                }
            }
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        }
        if (status >= 400) {
            content = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
        }
        served.add(new Served(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders(), body, status));
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (content != null && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(content);
            }
            content = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, content == null ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }
}
