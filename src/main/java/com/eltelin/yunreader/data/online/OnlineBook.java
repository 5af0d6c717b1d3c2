/*
 * A book from the online catalogue. Its book.json adds bid, remote_id and cache_state to the base
 * name and url, and these are read after the base fields. bid is required: without it readFields
 * throws, and loadFromLocal reports false.
 */
package com.eltelin.yunreader.data.online;

import com.eltelin.yunreader.data.Book;

import org.json.JSONException;
import org.json.JSONObject;

/** 在线图书. Its bid is the id it is shelved under; its category is kept in book.json as remote_id. */
public final class OnlineBook extends Book {
    private String bid;
    private String category;
    private int cacheState;
    /**
     * Every new book starts out syncable.
     */
    private boolean syncable = true;

    @Override
    protected final void readFields(final JSONObject json) throws JSONException {
        super.readFields(json);
        this.bid = json.getString("bid");
        this.category = json.optString("remote_id");
        // optInt gives 0 when cache_state is absent or not a number.
        this.cacheState = json.optInt("cache_state");
    }

    /** Whether the book takes part in the server's shelf sync. */
    public final void setSyncable(final boolean syncable) {
        this.syncable = syncable;
    }

    public final String getBid() {
        return this.bid;
    }

    public final String getCategory() {
        return this.category;
    }

    /** 0 when none of the book is cached for reading offline. */
    public final int getCacheState() {
        return this.cacheState;
    }
}
