/*
 * Downloads one cover for a BookCover on a background thread and caches it on disk. doInBackground
 * stores the downloaded bitmap directly into the cover's normalCover or previewCover field. When a
 * bitmap came back, it is also written as a JPEG at quality 100 under covers/<bookId>, using the
 * file name that BookCover.loadCover and CoverLoadTask look for. onPostExecute runs on the UI
 * thread, clears the loading flag and hands the bitmap to the cover's listener.
 */
package com.eltelin.yunreader.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.eltelin.yunreader.util.HttpClient;

import java.io.File;
import java.io.FileOutputStream;

/** 从网络下载图片信息 */
final class CoverDownloadTask extends AsyncTask<Boolean, Void, Boolean> {
    final BookCover cover;

    CoverDownloadTask(final BookCover cover) {
        super();
        this.cover = cover;
    }

    /** boolean 是否加载预览图片 */
    @Override
    protected final Boolean doInBackground(final Boolean... args) {
        boolean isSmall = args[0];

        if (!isSmall) {
            this.cover.normalCover = HttpClient.downloadBitmap(this.cover
                    .getCoverUrl());
        } else {
            this.cover.previewCover = HttpClient.downloadBitmap(this.cover
                    .getPreviewCoverUrl());
        }

        // Reads back the field just set, so a failed download (null) skips the disk write.
        final Bitmap bitmap = args[0] ? this.cover.previewCover
                : this.cover.normalCover;
        if (bitmap != null) {
            final String filePath = AppPaths.basePath + File.separator
                    + "covers";
            try {
                final File filePathFile = new File(filePath);
                if (!filePathFile.exists()) {
                    // mkdirs also creates basePath if it is missing.
                    filePathFile.mkdirs();
                }

                // 存入本地
                final FileOutputStream fos = new FileOutputStream(filePath
                        + File.separator + this.cover.bookId
                        + (args[0] ? ".preiqijpg" : ".iqijpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // The size flag is passed through so onPostExecute knows which field to report.
        return args[0];
    }

    @Override
    protected final void onPostExecute(final Boolean isSmall) {
        this.cover.loading = false;
        this.cover.listener.onBitmapLoaded(isSmall ? this.cover.previewCover
                : this.cover.normalCover);
    }
}
