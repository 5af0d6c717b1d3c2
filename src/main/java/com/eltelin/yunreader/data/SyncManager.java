/*
 * Singleton that downloads the server's shelf and turns each entry into an OnlineBook. It writes
 * each entry to disk and loads it back, so server books take the same book.json path as local
 * ones. fetchBooks rebuilds the list from scratch on each call. getBooks hands out the live list,
 * which the next fetch clears.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.data.online.OnlineBook;
import com.eltelin.yunreader.util.HttpClient;
import com.eltelin.yunreader.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 同步书架: fetches the shelf kept on the server. */
public final class SyncManager {
    private static SyncManager instance = null;

    private final List<OnlineBook> books = new ArrayList<OnlineBook>();

    private SyncManager() {
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public static synchronized void release() {
        // Drops the shared instance; the next getInstance starts with an empty list.
        instance = null;
    }

    /**
     * Fetches the server's shelf, a JSON array of books in book.json's form with their id. Each is
     * written to yunreader/&lt;id&gt;/book.json and loaded from there.
     *
     * @return false on failure, when no books are kept.
     */
    public final boolean fetchBooks() {
        // Cleared first, so a failed download leaves no books from an earlier call.
        this.books.clear();
        final String text = HttpClient.downloadText("http://wap.reader.example/ebook/clients/download_bookshelf");
        if (text == null) {
            return false;
        }
        try {
            final JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                final String id = item.getString("id");
                final File dir = new File(AppPaths.basePath, id);
                // mkdirs returns false when the folder already exists; the result is ignored, and
                // an existing book.json is overwritten.
                dir.mkdirs();
                Files.write(new File(dir, "book.json").toPath(),
                        item.toString().getBytes(StandardCharsets.UTF_8));
                final OnlineBook book = new OnlineBook();
                // An entry without bid fails OnlineBook.readFields and is left out, without
                // failing the whole fetch.
                if (book.loadFromLocal(id)) {
                    this.books.add(book);
                }
            }
            return true;
        } catch (final JSONException | IOException e) {
            Logger.log("SyncManager", "fetchBooks failed: " + e);
            // On a malformed array or a write error partway through, the books already added are
            // discarded, but their folders stay on disk.
            this.books.clear();
            return false;
        }
    }

    public final List<OnlineBook> getBooks() {
        return this.books;
    }
}
