/*
 * Decodes a cached cover file into a BookCover on a background thread. doInBackground builds the
 * same covers/<bookId> path that loadCover checked, decodes it into previewCover or normalCover,
 * and returns the size flag. onPostExecute then clears the cover's loading flag and, if a listener
 * is set, passes it the bitmap.
 */
package com.eltelin.yunreader.data;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** 从本地加载封面图片 */
final class CoverLoadTask extends AsyncTask<Boolean, Void, Boolean> {
    final BookCover cover;

    CoverLoadTask(final BookCover cover) {
        super();
        this.cover = cover;
    }

    /** boolean 是否加载预览图片 */
    @Override
    protected final Boolean doInBackground(final Boolean... args) {
        boolean isSmall = args[0];
        String coverPath = null;

        if (isSmall) {
            coverPath = AppPaths.basePath + File.separator + "covers"
                    + File.separator + this.cover.bookId + ".preiqijpg";
        } else {
            coverPath = AppPaths.basePath + File.separator + "covers"
                    + File.separator + this.cover.bookId + ".iqijpg";
        }

        final File file = new File(coverPath);
        // The file is checked again; if it is gone, the field keeps its earlier value and that
        // value is reported.
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(coverPath)) {
                if (isSmall) {
                    // decodeStream returns null for data it cannot decode, and the listener then
                    // receives null.
                    this.cover.previewCover = BitmapFactory.decodeStream(fis);
                } else {
                    this.cover.normalCover = BitmapFactory.decodeStream(fis);
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        return args[0];
    }

    @Override
    protected final void onPostExecute(final Boolean isSmall) {
        this.cover.loading = false;
        if (this.cover.listener != null) {
            this.cover.listener
                    .onBitmapLoaded(isSmall ? this.cover.previewCover
                            : this.cover.normalCover);
        }
    }
}
