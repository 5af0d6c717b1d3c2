/*
 * Writes messages to Android's log at debug level under the caller's tag.
 */
package com.eltelin.yunreader.util;

import android.util.Log;

/** 日志 */
public final class Logger {
    private Logger() {
    }

    public static void log(final String tag, final String msg) {
        Log.d(tag, msg);
    }
}
