/*
 * A process-wide list of online books, filled through a synchronized add. Nothing resets the
 * instance, so the list lasts as long as the process.
 */
package com.eltelin.yunreader.data.online;

import java.util.ArrayList;
import java.util.List;

/** 缓存了内容的在线图书 */
public final class OnlineBookCache {
    private static OnlineBookCache instance = null;

    final List<OnlineBook> books = new ArrayList<OnlineBook>();

    private OnlineBookCache() {
    }

    public static synchronized OnlineBookCache getInstance() {
        if (instance == null) {
            instance = new OnlineBookCache();
        }
        return instance;
    }

    public final synchronized void add(final OnlineBook book) {
        this.books.add(book);
    }
}
