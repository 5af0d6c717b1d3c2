/*
 * Stand-in for the reader's web service (the hosts wap.reader.example and wap.ebooks.example named in
 * the code), which can't be had here. A small HTTP server on 127.0.0.1 over a folder: GET answers
 * the file at the request's path (404 when there is none); a multipart/form-data POST stores the
 * uploaded file part at the request's path and its form fields beside it, in <path>.fields
 * (properties, written last), and answers with the number of bytes stored. The app reaches it
 * through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port), so no URL in
 * the code changes. Tests start it in-process; by hand: java stubs/ReaderServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class ReaderServer {
    private final HttpServer server;
    private final Path root;

    public ReaderServer(final Path root, final int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        // A proxy request names the whole URL; only its path counts.
        final Path file = this.root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] reply = new byte[0];
        int status = 404;
        if (file.startsWith(this.root) && exchange.getRequestMethod().equals("POST")) {
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                final byte[] body = exchange.getRequestBody().readAllBytes();
                reply = String.valueOf(store(file, type.substring(type.indexOf("boundary=") + 9), body))
                        .getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                status = 400;
            }
        } else if (file.startsWith(this.root) && Files.isRegularFile(file)) {
            reply = Files.readAllBytes(file);
            status = 200;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Stores the parts of a multipart body; returns the size of the file part. */
    private static int store(final Path file, final String boundary, final byte[] body) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the file part's bytes come back unchanged.
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final Properties fields = new Properties();
        byte[] content = new byte[0];
        for (final String part : text.split("--" + boundary)) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            final int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            final String headers = part.substring(0, headerEnd);
            final String value = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            if (headers.contains("filename=\"")) {
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                final String name = headers.substring(nameStart + 6, headers.indexOf('"', nameStart + 6));
                fields.setProperty(name, new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));
            }
        }
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        // The fields file comes last and whole (moved into place), so once it is there all is stored.
        final StringWriter stored = new StringWriter();
        fields.store(stored, null);
        final Path temp = Files.write(file.resolveSibling(file.getFileName() + ".tmp"),
                stored.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file.resolveSibling(file.getFileName() + ".fields"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return content.length;
    }

    public static void main(final String[] args) throws IOException {
        final ReaderServer server = new ReaderServer(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("ReaderServer on 127.0.0.1:" + server.getPort() + " over " + args[1]);
    }
}
