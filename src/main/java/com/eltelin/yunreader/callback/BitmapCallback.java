/*
 * Receives the result of an image load; HttpClient.loadBitmap calls it on the main thread.
 */
package com.eltelin.yunreader.callback;

import android.graphics.Bitmap;

/** 图片加载结束回调, null when loading failed. */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
