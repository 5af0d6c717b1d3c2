/*
 * Lets RecommendationManager.load report a still-valid cache. Message 0 calls notifyCallback(true)
 * on the handler's thread, and other codes are ignored.
 */
package com.eltelin.yunreader.data;

import android.os.Handler;
import android.os.Message;

final class RecommendationHandler extends Handler {
    final RecommendationManager manager;

    RecommendationHandler(final RecommendationManager manager) {
        // The no-argument constructor ties the handler to the looper of the creating thread.
        super();
        this.manager = manager;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
        case 0:
            this.manager.notifyCallback(true);
            break;

        default:
            break;
        }
    }
}
