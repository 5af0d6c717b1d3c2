/*
 * Base type for a shelved book whose fields come from a JSON file in that book's own folder.
 * loadFromLocal builds the path from the id, reads the whole file as UTF-8 and passes the parsed
 * object to readFields. Subclasses extend readFields to pick up their own keys after the base
 * ones.
 */
package com.eltelin.yunreader.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架上的一本书. Its details live in yunreader/&lt;id&gt;/book.json on external storage; the
 * bookshelf keeps only the id and loads the rest by it.
 */
public abstract class Book {
    private String id;
    private String name;
    private String url;

    /**
     * Reads yunreader/&lt;id&gt;/book.json. The id is kept even when that fails.
     *
     * @return false when the folder or file is missing or unreadable.
     */
    public final boolean loadFromLocal(final String id) {
        // The id is set before any check, so getId still answers after a false return.
        this.id = id;
        final File file = new File(AppPaths.basePath + File.separator + id + File.separator
                + "book.json");
        if (!file.isFile()) {
            return false;
        }
        try {
            readFields(new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)));
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /** Takes this book's details from its book.json. */
    protected void readFields(final JSONObject json) throws JSONException {
        // optString gives an empty string, not null, when a key is missing.
        this.name = json.optString("name");
        this.url = json.optString("url");
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(final String id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getUrl() {
        return this.url;
    }
}
