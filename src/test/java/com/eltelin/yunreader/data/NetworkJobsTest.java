/*
 * Tests the app's network jobs against the local server set up by JobTestBase: the bookshelf
 * upload over HTTPS, cover download with its disk cache, and image recommendations that are
 * fetched, cached and read back. Each test serves files first and starts a job. It then waits with
 * waitFor for a callback result or a file written by the server, and only then asserts on files
 * under YUNREADER and in the server folder. The recommendation tests reset the
 * RecommendationManager singleton by reflection, so a second manager is expected to read only what
 * the first one left in the cache.
 */
package com.eltelin.yunreader.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.eltelin.yunreader.util.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Test;

public final class NetworkJobsTest extends JobTestBase {
    /**
     * URL path prefix that serve and served place under the server folder.
     */
    private static final String RECOMMENDATIONS = "ebook/client_image_recommendations/";
    private static final Path RECOMMENDATION_CACHE = YUNREADER.resolve("recommendation");

    /** A manager as the app's next start makes it: a new instance that reads the cache. */
    private static RecommendationManager freshManager(final List<Boolean> results) throws Exception {
        // Clears the private static field named instance, so getInstance builds a new manager.
        // This throws NoSuchFieldException if that field is renamed.
        final Field instance = RecommendationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final RecommendationManager manager = RecommendationManager.getInstance();
        // Every load result is appended to the list, so one list gathers the answers of several
        // managers in order.
        manager.setCallback(results::add);
        return manager;
    }

    /** Whether this process still holds a descriptor on the file. */
    private static boolean isOpen(final Path file) throws IOException {
        // toRealPath throws if the file no longer exists, so the file must exist when this is
        // called.
        final Path real = file.toRealPath();
        // On Linux, /proc/self/fd lists this process's open descriptors as symbolic links to their
        // targets.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(real);
                } catch (final IOException e) {
                    // A descriptor that closes during the scan can no longer be read, so it counts
                    // as not open.
                    return false;
                }
            });
        }
    }

    @Test
    public void uploadSendsTheSavedShelfAndCounts() throws Exception {
        AppConfig.isLite = true;
        final BookshelfManager manager = startShelf();
        // Plain HTTP no longer reaches the stand-in: the phone number and IMEI must come over HTTPS.
        System.clearProperty("http.proxyHost");
        // The arguments 1 and 2 are expected back as before_count and after_count.
        manager.uploadBookshelf(1, 2);
        final Path fields = served("ebook/clients/upload_bookshelf.fields");
        // The server moves the .fields file into place last, so once it exists the uploaded file
        // part is complete.
        waitFor(() -> Files.exists(fields));

        // The uploaded file part must match the saved bookshelf.xml byte for byte.
        assertArrayEquals(Files.readAllBytes(YUNREADER.resolve("bookshelf.xml")),
                Files.readAllBytes(served("ebook/clients/upload_bookshelf")));
        final Properties sent = new Properties();
        try (InputStream in = Files.newInputStream(fields)) {
            sent.load(in);
        }
        assertEquals("1", sent.getProperty("before_count"));
        assertEquals("2", sent.getProperty("after_count"));
        // Only the presence of these fields is checked, not their values.
        assertNotNull(sent.getProperty("phone_number"));
        assertNotNull(sent.getProperty("imei"));
    }

    @Test
    public void coversAreDownloadedCachedAndReadBack() throws Exception {
        // The server answers by path alone, so the proxied cover URL reaches the served
        // covers/42.jpg, while the second URL's path has no file and gets a 404.
        final Path image = serve("covers/42.jpg", jpeg(30, 40));
        final BookCover cover = new BookCover(new AppPaths(), "书名", "作者", "http://wap.reader.example/covers/42.jpg",
                "http://wap.reader.example/covers/missing.jpg", 0, 42, 10, false);
        final List<Bitmap> loaded = new ArrayList<Bitmap>();

        cover.loadCover(loaded::add, false);
        waitFor(() -> loaded.size() == 1);
        assertEquals(30, loaded.get(0).getWidth());
        // Width 30 comes from the served 30 by 40 JPEG, and the cached copy is expected at
        // covers/42.iqijpg.
        final Path cached = YUNREADER.resolve("covers").resolve("42.iqijpg");
        assertTrue(Files.isRegularFile(cached));

        // With the served image deleted, the height 40 can only come from the cache file.
        Files.delete(image);
        cover.loadCover(loaded::add, false);
        waitFor(() -> loaded.size() == 2);
        assertEquals(40, loaded.get(1).getHeight());
        // The cache file must be closed once it has been read back.
        assertFalse("cached cover left open", isOpen(cached));

        // With the flag true, the callback is expected to get null and no 42.preiqijpg file may
        // remain.
        cover.loadCover(loaded::add, true);
        waitFor(() -> loaded.size() == 3);
        assertNull(loaded.get(2));
        assertFalse(Files.exists(YUNREADER.resolve("covers").resolve("42.preiqijpg")));
    }

    @Test
    public void imageRecommendationsAreFetchedCachedAndReused() throws Exception {
        // Two entries of four lines each: id, type, text and a blank line. The second entry's text
        // and type 2 are checked further down.
        serve(RECOMMENDATIONS + "get_all", "7\n1\n第一张\n\n8\n2\n第二张\n\n");
        // show_cover/<id> serves the image for each entry's id.
        serve(RECOMMENDATIONS + "show_cover/7", jpeg(20, 10));
        serve(RECOMMENDATIONS + "show_cover/8", jpeg(20, 10));
        final List<Boolean> results = new ArrayList<Boolean>();
        freshManager(results).load();
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));
        assertTrue(Files.isRegularFile(RECOMMENDATION_CACHE.resolve("image_recommendation.xml")));
        assertTrue(Files.isRegularFile(RECOMMENDATION_CACHE.resolve("recommendation_image").resolve("7.iqijpg")));
        assertTrue(Files.isRegularFile(RECOMMENDATION_CACHE.resolve("recommendation_image").resolve("8.iqijpg")));

        // The server is gone: only the cache can answer.
        Files.delete(served(RECOMMENDATIONS + "get_all"));
        // The new manager is expected to be valid and to hold both entries before any load, which
        // can come only from the files cached above.
        final RecommendationManager cached = freshManager(results);
        assertTrue(cached.isValid());
        assertEquals(2, cached.getRecommendations().size());
        assertEquals("第二张", cached.getRecommendations().get(1).getContent());
        assertEquals(2, cached.getRecommendations().get(1).getType());
        // The list can no longer be fetched, yet this load is still expected to report true.
        cached.load();
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1));
    }

    @Test
    public void emptyListOrMissingImageAnswersFalse() throws Exception {
        final List<Boolean> results = new ArrayList<Boolean>();
        // A body with no complete entry must answer false.
        serve(RECOMMENDATIONS + "get_all", "no entry\n");
        freshManager(results).load();
        waitFor(() -> results.size() == 1);

        // Entry 9 has no show_cover file, so its image gets a 404. The whole load must answer
        // false even though entry 7's image exists.
        serve(RECOMMENDATIONS + "get_all", "7\n1\n第一张\n\n9\n1\n无图\n\n");
        serve(RECOMMENDATIONS + "show_cover/7", jpeg(20, 10));
        freshManager(results).load();
        waitFor(() -> results.size() == 2);

        assertEquals(List.of(false, false), results);
        // setUpDevice emptied yunreader, so a file here could only come from one of these two
        // failed loads.
        assertFalse(Files.exists(RECOMMENDATION_CACHE.resolve("image_recommendation.xml")));
    }
}
