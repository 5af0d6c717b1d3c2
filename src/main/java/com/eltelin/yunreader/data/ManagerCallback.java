/*
 * Drives the one-by-one image download of RecommendationManager. Each success advances loadIndex
 * and either starts the next fetch or, after the last image, stamps updateTime, notifies the
 * manager's callback and saves everything locally.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.callback.BooleanCallback;

import java.util.Date;

final class ManagerCallback implements BooleanCallback {
    final RecommendationManager manager;

    ManagerCallback(final RecommendationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResult(final Boolean result) {
        // A failed image ends the sequence; loadIndex is not advanced and no further fetch starts.
        if (!result) {
            this.manager.notifyCallback(false);
        } else {
            this.manager.loadIndex++;
            if (this.manager.loadIndex >= this.manager.recommendations.size()) {
                // updateTime must be set before saveToLocal, which writes it into the cache file.
                this.manager.updateTime = new Date();
                this.manager.notifyCallback(true);
                this.manager.saveToLocal();
            } else {
                this.manager.loadNextImage();
            }
        }
    }
}
