/*
 * Gives each Robolectric test a mounted external storage at one fixed folder, an empty yunreader
 * folder inside it, and a local HTTP and HTTPS server. The server is reached through the JVM proxy
 * properties, and default HTTPS connections trust its certificate. setUpDevice runs before each
 * test and tearDownDevice after it, and the teardown resets the shared statics and system
 * properties that the setup or a test changed. Subclasses put files on the server with serve, read
 * uploads back with served, and drive asynchronous work with startShelf, waitFor and settle, all
 * of which pump the main looper.
 */
package com.eltelin.yunreader.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.eltelin.yunreader.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ReaderServer;

/**
 * A mounted SD card (one fixed folder, since the code keeps paths computed from it in static
 * finals) with yunreader/ as the app's start leaves it, and the stand-in server as the proxy, its
 * certificate trusted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Resolved against the working directory once per JVM, so every test class shares this folder,
     * and setUpDevice empties only its yunreader part.
     */
    static final Path SD_CARD = Paths.get("target", "sdcard").toAbsolutePath();
    static final Path YUNREADER = SD_CARD.resolve("yunreader");

    @Rule
    public final TemporaryFolder serverFolder = new TemporaryFolder();

    Context context;
    private ReaderServer server;

    @Before
    public final void setUpDevice() throws IOException, GeneralSecurityException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SD_CARD);
        // Reverse path order puts children before their parents (yunreader/covers/42.iqijpg before
        // yunreader/covers), so each directory is already empty when its delete runs. Delete
        // results are ignored.
        if (Files.exists(YUNREADER)) {
            try (Stream<Path> files = Files.walk(YUNREADER)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The walk also deleted YUNREADER itself, so this recreates it empty.
        Files.createDirectories(YUNREADER);
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick free ports, which getPort and getSecurePort read back.
        server = new ReaderServer(serverFolder.getRoot().toPath(), 0);
        // These properties are JVM-wide: plain HTTP goes to the server's HTTP port and HTTPS to
        // its tunnel port, and tearDownDevice clears all four.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getSecurePort()));
        // Process-wide, so every HttpsURLConnection opened after this uses a factory that trusts
        // the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
    }

    @After
    public final void tearDownDevice() throws InterruptedException {
        // The tasks started end before the server stops, so no request outlives its test.
        final AtomicBoolean tasksDone = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in queue order, so once this marker has
        // run, every AsyncTask queued on it before the marker has run too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.set(true));
        waitFor(tasksDone::get);
        joinLoader();
        BookshelfManager.release();
        // Tests may set these flags (uploadSendsTheSavedShelfAndCounts sets isLite), so they go
        // back to false for the next test.
        AppConfig.isLite = false;
        AppConfig.showLocalEntry = false;
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Puts a file where the stand-in serves it, at the given URL path. */
    final Path serve(final String path, final byte[] content) throws IOException {
        // A relative path such as covers/42.jpg maps to the same URL path, and its parent folders
        // are made first.
        final Path file = serverFolder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    final Path serve(final String path, final String content) throws IOException {
        return serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only resolves the path without checking that the file exists, so callers wait for it when
     * the server writes it.
     */
    final Path served(final String path) {
        return serverFolder.getRoot().toPath().resolve(path);
    }

    /**
     * Encodes a bitmap of one fixed colour at quality 90, so tests can check the decoded width and
     * height.
     */
    static byte[] jpeg(final int width, final int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The shelf as the app loads it: ready, then the loader run to its end. */
    final BookshelfManager startShelf() throws InterruptedException {
        TaskScheduler.getInstance().setReady();
        final BookshelfManager manager = BookshelfManager.getInstance(context, context.getAssets());
        joinLoader();
        return manager;
    }

    /**
     * Joins every live BookshelfLoader thread for at most 10 s each. A loader thread started after
     * this scan is not waited for, and one still running after the timeout raises no error.
     */
    static void joinLoader() throws InterruptedException {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BookshelfLoader) {
                thread.join(10000);
            }
        }
    }

    /** Gives background work that must not happen (a sync) the time to show, main looper included. */
    static void settle() throws InterruptedException {
        // The condition holds at once, so each call idles the main looper exactly once. The sleep
        // between the two calls lets background threads post work, which the second idle then
        // runs.
        waitFor(() -> true);
        Thread.sleep(200);
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // 10 s deadline. The condition is checked after each idle, so a condition that already
        // holds returns without sleeping; otherwise the loop rechecks about every 10 ms.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
