/*
 * Parses the recommendation list returned by the server and starts the image downloads. The text
 * is a series of blocks, each ending in a blank line and holding id, type and content on three
 * lines. The manager's list is reset and refilled in that order, then loading starts at index 0. A
 * null response, or one with no blocks, reports failure through the manager.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.callback.StringCallback;

final class XmlCallback implements StringCallback {
    final RecommendationManager manager;

    XmlCallback(final RecommendationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResponse(final String result) {
        if (result != null) {
            this.manager.reset();
            String str = result;

            // Only text followed by a blank line forms a block, and anything after the last one is
            // dropped. For example, '5\n1\nabc\n\n7\n2\nxyz\n\n' yields entries 5 and 7.
            int pos = str.indexOf("\n\n");
            while (pos != -1) {
                RecommendationImage ri = null;
                String recommendation = str.substring(0, pos);
                final String[] infos = recommendation.split("\n");
                // A block without exactly three lines adds a null entry in its place, keeping the
                // positions of later entries.
                if (infos.length != 3) {
                    ri = null;
                } else {
                    final int recomID = Integer.parseInt(infos[0]);
                    final int recomType = Integer.parseInt(infos[1]);
                    final String content = infos[2];
                    ri = new RecommendationImage(recomID, recomType, content);
                }
                this.manager.recommendations.add(ri);
                // Skips the two newline characters to reach the start of the next block.
                str = str.substring(pos + 2);
                pos = str.indexOf("\n\n");
            }

            // 没有任何推荐
            if (this.manager.recommendations.size() == 0) {
                this.manager.notifyCallback(false);
            } else {
                this.manager.loadIndex = 0;
                this.manager.loadNextImage();
            }
        } else {
            this.manager.notifyCallback(false);
        }
    }
}
