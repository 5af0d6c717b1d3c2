/*
 * A thin writer over the default SharedPreferences; getInstance builds a new object on every call.
 */
package com.eltelin.yunreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** 保存设置: the app's default SharedPreferences. */
public final class PrefsStore {
    private final SharedPreferences prefs;

    private PrefsStore(final Context ctx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** A store over ctx's default SharedPreferences; none is kept, so it follows the context given. */
    public static PrefsStore getInstance(final Context ctx) {
        return new PrefsStore(ctx);
    }

    public final void putInt(final String key, final int value) {
        // commit writes synchronously and blocks until the value is stored, unlike apply; its
        // boolean result is not used.
        this.prefs.edit().putInt(key, value).commit();
    }
}
