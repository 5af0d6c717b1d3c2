/*
 * Drives the bookshelf manager through a real start of MainActivity, or through a prepared shelf.
 * It checks the manager's order in memory and what it writes: the bookshelf.xml ids, the per-book
 * folders and the bookCount preference. The expected order puts online server books first, the
 * newest fetched on top, then one preset group line. The local-book marker comes last, when the
 * full version or the local entry is on. The tests cover first and later starts, inserting before
 * the marker, removing and reordering, lookups by url, id and position, the online and local
 * lists, and lite mode.
 */
package com.eltelin.yunreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltelin.yunreader.MainActivity;
import com.eltelin.yunreader.data.online.OnlineBook;
import com.eltelin.yunreader.data.online.OnlineBookCache;
import com.eltelin.yunreader.util.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class BookshelfTest extends JobTestBase {
    /**
     * The loader's local-book marker id; when shown, it ends the shelf.
     */
    private static final String MARKER = "-1234567890";
    private static final String SERVER_SHELF = "ebook/clients/download_bookshelf";
    /**
     * Book page URL prefix. An online book is found by the bid parameter appended to it.
     */
    private static final String WAP = "http://wap.cmread.com/bookdetail?bid=";

    /**
     * The shelf ids in display order, read through the same calls the adapter uses.
     */
    private static List<String> ids(final BookshelfManager manager) {
        final List<String> ids = new ArrayList<String>();
        for (int i = 0; i < manager.getBookCount(); i++) {
            ids.add(manager.getBook(i).getId());
        }
        return ids;
    }

    private static List<String> savedIds() throws IOException {
        final String xml = new String(Files.readAllBytes(YUNREADER.resolve("bookshelf.xml")),
                StandardCharsets.UTF_8);
        final List<String> ids = new ArrayList<String>();
        // Collects every id element in document order whatever book tag wraps it, so localbook and
        // cmbook entries read alike.
        final Matcher matcher = Pattern.compile("<id>([^<]*)</id>").matcher(xml);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    /**
     * Reads all of group.txt and splits the line at index on ~.
     */
    private List<String> groupLine(final int index) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("books/group.txt"), StandardCharsets.UTF_8));
        final List<String> lines = new ArrayList<String>();
        for (String line; (line = reader.readLine()) != null;) {
            lines.add(line);
        }
        final List<String> ids = new ArrayList<String>(Arrays.asList(lines.get(index).split("~")));
        // List.remove(Object) drops only the first empty string, such as the one a leading ~
        // leaves.
        ids.remove("");
        return ids;
    }

    /**
     * Lays down a book folder with its book.json, where Book.loadFromLocal looks for it.
     */
    private static Path writeBook(final String id, final String json) throws IOException {
        Files.createDirectories(YUNREADER.resolve(id));
        return Files.write(YUNREADER.resolve(id).resolve("book.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    private static LocalBook localBook(final String id, final String url) throws IOException {
        writeBook(id, "{\"name\":\"本地书" + id + "\",\"url\":\"" + url + "\"}");
        final LocalBook book = new LocalBook();
        // Loading the book back checks that its JSON is readable before the book goes on the
        // shelf.
        assertTrue(book.loadFromLocal(id));
        return book;
    }

    @Test
    public void firstRunLoadsAGroupLineAndTheServerShelf() throws Exception {
        // 1401 is also in a group line: a server book already shelved is skipped.
        serve(SERVER_SHELF, "[{\"id\":\"9001\",\"bid\":\"9001\",\"name\":\"服务器书一\",\"remote_id\":\"科幻\"},"
                + "{\"id\":\"9002\",\"bid\":\"9002\",\"name\":\"服务器书二\",\"remote_id\":\"历史\"},"
                + "{\"id\":\"1401\",\"bid\":\"1401\",\"name\":\"月下花灯\",\"remote_id\":\"幻言\"}]");
        // create runs only onCreate, which marks the scheduler ready so the loader can proceed.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        joinLoader();
        final BookshelfManager manager = BookshelfManager.getInstance(context);
        // Waits until the second server book, 9002, is on the shelf.
        waitFor(() -> manager.containsBook("9002"));

        final List<String> shelf = ids(manager);
        final List<String> line = groupLine(shelf.get(2).equals(groupLine(1).get(0)) ? 1 : 2);
        // Server books end up in the reverse of the reply's order, 9002 above 9001, ahead of the
        // group line and the marker.
        final List<String> expected = new ArrayList<String>(Arrays.asList("9002", "9001"));
        expected.addAll(line);
        expected.add(MARKER);
        assertEquals(expected, shelf);
        assertTrue(manager.getBook(0) instanceof OnlineBook);
        assertEquals("服务器书二", manager.getBook(0).getName());
        // Each preset book gets a book.json written into its own folder.
        assertTrue(Files.isRegularFile(YUNREADER.resolve(line.get(0)).resolve("book.json")));
        // The saved file and the bookCount preference both match the final shelf, marker included.
        assertEquals(expected, savedIds());
        assertEquals(expected.size(), PreferenceManager.getDefaultSharedPreferences(context).getInt("bookCount", 0));

        // After start, resume and visible, the ListView has laid out rows that can be read.
        controller.start().resume().visible();
        final ListView list = (ListView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(expected.size(), list.getCount());
        assertEquals("服务器书二", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void laterRunRestoresTheSavedShelfWithoutSync() throws Exception {
        serve(SERVER_SHELF, "[{\"id\":\"9001\",\"bid\":\"9001\",\"name\":\"服务器书一\"}]");
        // A local-style book with only a name and a url, and no bid.
        writeBook("5001", "{\"name\":\"我的笔记\",\"url\":\"/sdcard/notes.txt\"}");
        // cache_state 1 marks this online book as having cached content.
        writeBook("1205", "{\"bid\":\"1205\",\"name\":\"地铁末班车\",\"remote_id\":\"都市\",\"cache_state\":1}");
        // A shelf saved by an earlier run, which lists 7777 but gives it no folder.
        Files.write(YUNREADER.resolve("bookshelf.xml"), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<bookshelf><localbook><id>5001</id></localbook><cmbook><id>1205</id></cmbook>"
                + "<cmbook><id>7777</id></cmbook><localbook><id>" + MARKER + "</id></localbook></bookshelf>")
                .getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(MainActivity.class).create();
        joinLoader();
        final BookshelfManager manager = BookshelfManager.getInstance(context);
        settle();

        // 7777 has no folder and is dropped; the marker is not appended twice.
        assertEquals(Arrays.asList("5001", "1205", MARKER), ids(manager));
        // The local book's name and url come from its own book.json.
        assertEquals("我的笔记", manager.getBook(0).getName());
        assertEquals("/sdcard/notes.txt", manager.getBook(0).getUrl());
        // OnlineBookCache.books is package-private in another package, so the test reads it
        // through reflection.
        final Field cached = OnlineBookCache.class.getDeclaredField("books");
        cached.setAccessible(true);
        // Book 1, 1205, reached the cache because its cache_state is non-zero.
        assertTrue(((List<?>) cached.get(OnlineBookCache.getInstance())).contains(manager.getBook(1)));
        // No 9001 folder means the server shelf was not fetched, since a fetch writes a folder for
        // each book.
        assertFalse(Files.exists(YUNREADER.resolve("9001")));
    }

    @Test
    public void presetBookGoesBeforeTheLastEntry() throws Exception {
        final BookshelfManager manager = startShelf();
        final int count = manager.getBookCount();
        // On a full-version shelf the marker is the last entry.
        assertEquals(MARKER, manager.getBook(count - 1).getId());

        // 2101 is loaded as a preset book and inserted just above the marker, which moves down one
        // place.
        final OnlineBook book = manager.loadBookData("2101");
        assertEquals("火星农场", book.getName());
        assertSame(book, manager.getBook(count - 1));
        assertEquals(MARKER, manager.getBook(count).getId());
        // The insertion is saved at once.
        assertEquals(ids(manager), savedIds());

        // An unknown id gives null and leaves the shelf untouched.
        assertNull(manager.loadBookData("9999"));
        assertEquals(count + 1, manager.getBookCount());
    }

    @Test
    public void removeReorderAndSaveAnEmptiedShelf() throws Exception {
        // Lite mode without the local entry: three preset books and no marker.
        AppConfig.isLite = true;
        final BookshelfManager manager = startShelf();
        assertEquals(Arrays.asList("1101", "1201", "1301"), ids(manager));

        manager.moveBookToTop(manager.findBookById("1301"));
        final LocalBook top = localBook("5001", "/sdcard/a.txt");
        final LocalBook bottom = localBook("5002", "/sdcard/b.txt");
        manager.insertBook(top);
        manager.addBook(bottom);
        // insertBook puts a book on top and addBook at the bottom; 1301 was first moved ahead of
        // 1101 and 1201.
        assertEquals(Arrays.asList("5001", "1301", "1101", "1201", "5002"), ids(manager));

        for (final String id : ids(manager)) {
            manager.removeBook(manager.findBookById(id));
            // Removing a book deletes its folder too, for local and online books alike.
            assertFalse(Files.exists(YUNREADER.resolve(id)));
        }
        // save(false) refuses an empty shelf. The file keeps what it last held, the starting
        // three, because none of the edits above wrote it.
        assertFalse(manager.save(false));
        assertEquals(Arrays.asList("1101", "1201", "1301"), savedIds());
        // save(true) writes the empty shelf.
        assertTrue(manager.save(true));
        assertEquals(new ArrayList<String>(), savedIds());
    }

    @Test
    public void findsBooksByUrlIdAndPosition() throws Exception {
        AppConfig.isLite = true;
        final BookshelfManager manager = startShelf();
        final LocalBook local = localBook("5001", "/sdcard/a.txt");
        manager.addBook(local);

        // Online books are matched on the bid in a book page URL, and 1201 is at index 1.
        assertEquals(1, manager.findBookIndex(WAP + "1201"));
        // Local books are matched on their file path.
        assertEquals(3, manager.findBookIndex("/sdcard/a.txt"));
        // A local book's id in a book page URL matches nothing.
        assertEquals(-1, manager.findBookIndex(WAP + "5001"));
        assertEquals(-1, manager.findBookIndex("/sdcard/missing.txt"));
        assertSame(local, manager.findBookById("5001"));
        assertNull(manager.findBookById("9999"));
        assertTrue(manager.containsBook("1301"));
        assertFalse(manager.containsBook("9999"));
        assertEquals(3, manager.indexOf(local));

        manager.setCurrentIndex(3);
        assertSame(local, manager.getCurrentBook());
        // Index 4 is one past the last book, so there is no current book.
        manager.setCurrentIndex(4);
        assertNull(manager.getCurrentBook());
    }

    @Test
    public void listsLeaveOutTheMarkerAndLocalBooks() throws Exception {
        final BookshelfManager manager = startShelf();
        // Finds which group line was shelved from the first book, before the local book goes on
        // top.
        final List<String> line = groupLine(manager.getBook(0).getId().equals(groupLine(1).get(0)) ? 1 : 2);
        manager.insertBook(localBook("5001", "/sdcard/a.txt"));

        // The marker is a LocalBook, but it is not listed.
        assertEquals(1, manager.getLocalBooks().size());
        assertEquals("5001", manager.getLocalBooks().get(0).getId());
        final List<BookInfo> online = manager.getOnlineBookInfos();
        // The online infos follow shelf order and cover exactly the group line.
        assertEquals(line.size(), online.size());
        assertEquals(line.get(0), online.get(0).id);
        assertEquals(((OnlineBook) manager.findBookById(line.get(0))).getName(), online.get(0).name);
        // The top categories are those of the first two online books in shelf order, skipping the
        // local book on top.
        final String[] top = manager.getTopOnlineCategories();
        assertEquals(((OnlineBook) manager.findBookById(line.get(0))).getCategory(), top[0]);
        assertEquals(((OnlineBook) manager.findBookById(line.get(1))).getCategory(), top[1]);

        for (int i = 1; i < line.size(); i++) {
            manager.removeBook(manager.findBookById(line.get(i)));
        }
        // With one online book left, the second slot is null.
        assertNull(manager.getTopOnlineCategories()[1]);
        // setBookCount writes bookCount to the default preferences.
        manager.setBookCount(7);
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(context).getInt("bookCount", 0));
    }

    @Test
    public void liteModeLoadsLineZeroWithoutSync() throws Exception {
        serve(SERVER_SHELF, "[{\"id\":\"9001\",\"bid\":\"9001\",\"name\":\"服务器书一\"}]");
        AppConfig.isLite = true;
        BookshelfManager manager = startShelf();
        settle();
        assertEquals(groupLine(0), ids(manager));
        assertEquals(groupLine(0), savedIds());
        assertFalse(Files.exists(YUNREADER.resolve("9001")));

        BookshelfManager.release();
        Files.delete(YUNREADER.resolve("bookshelf.xml"));
        AppConfig.showLocalEntry = true;
        manager = startShelf();
        final List<String> expected = groupLine(0);
        expected.add(MARKER);
        assertEquals(expected, ids(manager));
    }
}
