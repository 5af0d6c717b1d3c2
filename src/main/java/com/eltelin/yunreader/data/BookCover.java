/*
 * Holds one book's catalog details and its two cover bitmaps, a large cover and a small preview.
 * loadCover looks for the cached file of the requested size under the covers folder. If the file
 * exists, a CoverLoadTask decodes it; otherwise a CoverDownloadTask fetches it from the matching
 * URL and caches it. Either task writes the bitmap into normalCover or previewCover, then clears
 * loading and calls listener, so the getters return null until a load finishes. Only one load runs
 * at a time, and a call made while loading is ignored.
 */
package com.eltelin.yunreader.data;

import android.graphics.Bitmap;

import com.eltelin.yunreader.callback.BitmapCallback;

import java.io.File;

/**
 * 书的封面
 */
public final class BookCover {
    /** 封面加载结束回调 */
    BitmapCallback listener;
    /** 是否正封面在加载，避免加载时反复请求 */
    boolean loading;
    final AppPaths paths;

    /**
     * Set by the background tasks in this package; null until the large cover has been decoded or
     * downloaded.
     */
    Bitmap normalCover;
    /**
     * Same as normalCover, but for the small preview image.
     */
    Bitmap previewCover;

    private boolean favorite;

    /** 书名 */
    private String title;

    /** 作者 */
    private String author;

    /** 大图url */
    private String coverUrl;

    /** 小图url */
    private String previewCoverUrl;

    /** 最后一次更新的时间 */
    private long updateTime;

    /** 本书最后一次访问的时间 */
    private long lastRead;

    /** 书的id */
    int bookId;

    /** 章节数 */
    private int chapterCount;

    public BookCover(final AppPaths paths, final String title,
            final String author, final String coverUrl,
            final String previewCoverUrl, final long updateTime,
            final int bookId, final int chapterCount, final boolean favorite) {
        this.paths = paths;
        this.loading = false;
        this.listener = null;
        this.title = title;
        this.author = author;
        this.coverUrl = coverUrl;
        this.previewCoverUrl = previewCoverUrl;
        this.updateTime = updateTime;
        this.bookId = bookId;
        this.chapterCount = chapterCount;
        // lastRead starts at 0 and changes only through setLastRead.
        this.lastRead = 0;
        this.favorite = favorite;
    }

    /**
     * 加载封面图片
     * 
     * @param isPreview
     *            true为小图，false为大图
     */
    public final void loadCover(final BitmapCallback listener,
            final boolean isPreview) {
        // A call made during a running load returns without replacing listener, so the earlier
        // caller is the one notified.
        if (!this.loading) {
            this.listener = listener;
            // These names match the ones CoverLoadTask and CoverDownloadTask use. For example,
            // bookId 42 gives covers/42.iqijpg and covers/42.preiqijpg under AppPaths.basePath.
            final String bigCoverPath = AppPaths.basePath + File.separator
                    + "covers" + File.separator + this.bookId + ".iqijpg";
            final String smallCoverPath = AppPaths.basePath + File.separator
                    + "covers" + File.separator + this.bookId + ".preiqijpg";
            final File coverFile = new File(isPreview ? smallCoverPath
                    : bigCoverPath);

            if (!coverFile.exists()) {
                // loading is set before the task starts and is cleared only in that task's
                // onPostExecute.
                this.loading = true;
                new CoverDownloadTask(this).execute(isPreview);
            } else {
                this.loading = true;
                new CoverLoadTask(this).execute(isPreview);
            }
        }
    }

    public final void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final long getLastRead() {
        return this.lastRead;
    }

    public final Bitmap getNormalCover() {
        return this.normalCover;
    }

    public final Bitmap getPreviewCover() {
        return this.previewCover;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    /**
     * Widens the int field to long.
     */
    public final long getChapterCount() {
        return this.chapterCount;
    }

    public final int getBookId() {
        return this.bookId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final String getPreviewCoverUrl() {
        return this.previewCoverUrl;
    }
}
