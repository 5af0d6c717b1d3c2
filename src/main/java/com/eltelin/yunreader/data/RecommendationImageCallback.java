/*
 * Turns a bitmap download into a boolean result. The downloaded bitmap, possibly null, replaces
 * the RecommendationImage's image, and the wrapped callback gets true only when a bitmap arrived.
 */
package com.eltelin.yunreader.data;

import android.graphics.Bitmap;

import com.eltelin.yunreader.callback.BitmapCallback;
import com.eltelin.yunreader.callback.BooleanCallback;

final class RecommendationImageCallback implements BitmapCallback {
    final RecommendationImage image;
    private final BooleanCallback callback;

    RecommendationImageCallback(final RecommendationImage image,
            final BooleanCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public final void onBitmapLoaded(final Bitmap bitmap) {
        this.image.image = bitmap;
        this.callback.onResult(bitmap != null);
    }
}
