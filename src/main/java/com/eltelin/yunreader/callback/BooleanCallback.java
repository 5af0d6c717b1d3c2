/*
 * Receives the outcome of a finished operation as a boxed Boolean.
 */
package com.eltelin.yunreader.callback;

/** 操作结束回调, true on success. */
public interface BooleanCallback {
    void onResult(Boolean result);
}
