/*
 * Holds one image recommendation: its id, a type code, a content string and the decoded bitmap.
 * The bitmap comes either from fetchImage or from loadImageFromLocal. fetchImage downloads by id
 * through HttpClient and lets RecommendationImageCallback store the bitmap and report success.
 * loadImageFromLocal decodes the cached <id>.iqijpg under
 * yunreader/recommendation/recommendation_image on external storage. saveImageToLocal writes the
 * bitmap back to that same path, so the local save and load use one file.
 */
package com.eltelin.yunreader.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.eltelin.yunreader.callback.BooleanCallback;
import com.eltelin.yunreader.util.HttpClient;
import com.eltelin.yunreader.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 单张推荐封面 **/
public final class RecommendationImage {
    private int recommendationId;

    private int type;

    private String content;

    Bitmap image;

    public RecommendationImage() {
        // An id and type of -1 mean not yet set; the setters fill them in later.
        this.recommendationId = -1;
        this.type = -1;
        this.content = null;
    }

    public RecommendationImage(final int recommendationId, final int type,
            final String content) {
        this.recommendationId = recommendationId;
        this.type = type;
        this.content = content;
    }

    /** 从本地加载图片 */
    public final void loadImageFromLocal() {
        final String oldPath = Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "yunreader"
                + File.separator
                + "recommendation"
                + File.separator
                + "recommendation_image"
                + File.separator
                + this.recommendationId
                + ".jpg";

        final String fileName = Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "yunreader"
                + File.separator
                + "recommendation"
                + File.separator
                + "recommendation_image"
                + File.separator
                + this.recommendationId
                + ".iqijpg";
        // A file stored under the .jpg name is renamed to the .iqijpg name before reading, so
        // either name is found.
        final File oldFile = new File(oldPath);
        if (oldFile.exists()) {
            final File newFile = new File(fileName);
            oldFile.renameTo(newFile);
        }
        // If the file is missing, the IOException is printed and image keeps its earlier value,
        // which RecommendationManager.isValid later checks.
        try (FileInputStream fis = new FileInputStream(fileName)) {
            this.image = BitmapFactory.decodeStream(fis);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public final void setRecommendationId(final int recommendationId) {
        this.recommendationId = recommendationId;
    }

    public final void setContent(final String content) {
        this.content = content;
    }

    /** 从网络加载图片 */
    public final void fetchImage(final BooleanCallback callback) {
        // The download URL ends with the recommendation id, so the id must be set before this
        // call.
        final String url = "http://wap.ebooks.example/ebook/client_image_recommendations/show_cover/"
                + this.recommendationId;
        // The result arrives asynchronously through RecommendationImageCallback, which sets image
        // and reports whether the bitmap is non-null.
        HttpClient.loadBitmap(url, new RecommendationImageCallback(this,
                callback));
    }

    /** 将当前图片信息写入本地 */
    public final void saveImageToLocal() {
        Logger.log("ImageRecommendation", "writeImageToLocal()");
        // Nothing is written when no bitmap has been loaded.
        if (this.image == null) {
            return;
        }
        final String filePath = Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "yunreader"
                + File.separator
                + "recommendation"
                + File.separator + "recommendation_image";
        try {
            final File filePathFile = new File(filePath);
            if (!filePathFile.exists()) {
                filePathFile.mkdirs();
            }
            // Writes to the same file name that loadImageFromLocal reads, as a JPEG at quality
            // 100.
            final FileOutputStream fos = new FileOutputStream(filePath
                    + File.separator + this.recommendationId + ".iqijpg");
            this.image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final int getRecommendationId() {
        return this.recommendationId;
    }

    public final int getType() {
        return this.type;
    }

    public final String getContent() {
        return this.content;
    }

    public final Bitmap getImage() {
        return this.image;
    }
}
