/*
 * Stand-in for the reader's web service (the hosts wap.reader.example and wap.ebooks.example named in
 * the code), which can't be had here. A small HTTP server on 127.0.0.1 over a folder: GET answers
 * the file at the request's path (404 when there is none); a multipart/form-data POST stores the
 * uploaded file part at the request's path and its form fields beside it, in <path>.fields
 * (properties, written last), and answers with the number of bytes stored. The same answers come
 * over HTTPS, with a certificate for both hosts that keytool makes at the first start. The app
 * reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=getPort();
 * for HTTPS, https.proxyHost=127.0.0.1, https.proxyPort=getSecurePort(), whose CONNECT tunnels lead
 * to the HTTPS side), so no URL in the code changes; a client trusts the certificate through
 * trustingSocketFactory(). Tests start it in-process; by hand: java stubs/ReaderServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class ReaderServer {
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    /** Made once for all servers of this process: each keytool run is a process of its own. */
    private static KeyStore madeKeys;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final KeyStore keys;
    private final Path root;

    public ReaderServer(final Path root, final int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        this.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
        try {
            this.keys = makeKeys();
            final KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(this.keys, STORE_PASSWORD);
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            this.secureServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            this.secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.secureServer.createContext("/", this::handle);
        this.secureServer.start();
        this.tunnel = new ServerSocket(0, 50, loopback);
        daemon(this::acceptTunnels);
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** The port for CONNECT tunnels (https.proxyPort). */
    public int getSecurePort() {
        return this.tunnel.getLocalPort();
    }

    /** Sockets that trust this server's certificate and no other. */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        final TrustManagerFactory trust =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(this.keys);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    public void stop() {
        this.server.stop(0);
        this.secureServer.stop(0);
        try {
            this.tunnel.close();
        } catch (final IOException e) {
            // Already closed.
        }
    }

    /** A key and self-signed certificate for the reader's hosts, made by the JDK's keytool. */
    private static synchronized KeyStore makeKeys() throws IOException, GeneralSecurityException {
        if (madeKeys != null) {
            return madeKeys;
        }
        final Path store = Files.createTempDirectory("reader-server").resolve("keys.p12");
        final String keytoolPath = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        final Process keytool = new ProcessBuilder(keytoolPath, "-genkeypair", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", new String(STORE_PASSWORD), "-alias", "reader", "-keyalg", "EC",
                "-dname", "CN=wap.reader.example", "-ext", "SAN=dns:wap.reader.example,dns:wap.ebooks.example")
                .inheritIO().start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        } catch (final InterruptedException e) {
            throw new IOException(e);
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        Files.delete(store);
        Files.delete(store.getParent());
        madeKeys = keys;
        return keys;
    }

    private void acceptTunnels() {
        try {
            while (true) {
                final Socket client = this.tunnel.accept();
                daemon(() -> openTunnel(client));
            }
        } catch (final IOException e) {
            // Stopped.
        }
    }

    /** Answers a CONNECT, whatever host it names, with a tunnel to the HTTPS side. */
    private void openTunnel(final Socket client) {
        final int securePort = this.secureServer.getAddress().getPort();
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), securePort)) {
            final InputStream in = client.getInputStream();
            final StringBuilder request = new StringBuilder();
            while (request.indexOf("\r\n\r\n") < 0) {
                final int c = in.read();
                if (c < 0) {
                    return;
                }
                request.append((char) c);
            }
            client.getOutputStream()
                    .write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(server, client));
            pipe(client, server);
        } catch (final IOException e) {
            // The client went away.
        } finally {
            try {
                client.close();
            } catch (final IOException e) {
                // Already closed.
            }
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (final IOException e) {
            // Either side closed.
        }
    }

    private static void daemon(final Runnable task) {
        final Thread thread = new Thread(task, "reader-server");
        thread.setDaemon(true);
        thread.start();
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
        System.out.println("ReaderServer on 127.0.0.1:" + server.getPort() + " (CONNECT to HTTPS on "
                + server.getSecurePort() + ") over " + args[1]);
    }
}
