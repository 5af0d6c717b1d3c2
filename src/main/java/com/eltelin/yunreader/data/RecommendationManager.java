/*
 * Keeps the app's list of image recommendations and a cache of them on external storage. The
 * singleton's constructor clears its state and parses
 * yunreader/recommendation/image_recommendation.xml through RecommendationXmlHandler. load checks
 * isValid: a fresh, complete cache is reported through the handler. Otherwise XmlCallback fetches
 * the list, and loadNextImage and ManagerCallback download its entries in order. Once all images
 * arrive, saveToLocal writes the XML and each image. Both paths report to the single callback set
 * by setCallback.
 */
package com.eltelin.yunreader.data;

import android.os.Environment;
import android.os.Handler;
import android.util.Xml;

import com.eltelin.yunreader.callback.BooleanCallback;
import com.eltelin.yunreader.util.DateFormatter;
import com.eltelin.yunreader.util.HttpClient;
import com.eltelin.yunreader.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

public final class RecommendationManager {
    /**
     * Package-visible so XmlCallback and ManagerCallback can refill and read it; its order is the
     * download order.
     */
    List<RecommendationImage> recommendations;
    /**
     * Null means no complete set is known; it is set when the last image finishes loading.
     */
    Date updateTime;

    /** 已经成功加载图片数量 */
    int loadIndex;
    private BooleanCallback callback;
    private Handler handler;
    /**
     * 172800000 ms is 48 hours, the cache age at which isValid starts rejecting the cache.
     */
    private static int validDuration = 172800000;

    private RecommendationManager() {
        this.loadIndex = 0;
        // The handler is created here, so it belongs to the looper of the thread that first calls
        // getInstance.
        this.handler = new RecommendationHandler(this);
        // reset runs first so recommendations is non-null before the cached file is parsed.
        reset();
        loadFromLocal();
    }

    private static RecommendationManager instance = null;

    public static RecommendationManager getInstance() {
        if (instance == null) {
            instance = new RecommendationManager();
        }

        return instance;
    }

    /**
     * Does nothing when no callback is set.
     */
    final void notifyCallback(final boolean success) {
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }

    /** 清空推荐列表和更新时间 */
    final void reset() {
        if (this.recommendations == null) {
            this.recommendations = new ArrayList<RecommendationImage>();
        } else {
            this.recommendations.clear();
        }
        this.updateTime = null;
    }

    /**
     * 从本地加载推荐信息缓存
     * 
     * @return true为成功读取，否则为false
     */
    private boolean loadFromLocal() {
        boolean success = false;
        Logger.log("ImageRecommendationManager",
                "loadImageRecommendationFromLocal()");
        final String path = Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "yunreader"
                + File.separator
                + "recommendation"
                + File.separator
                + "image_recommendation.xml";
        final File file = new File(path);
        // A missing file leaves the empty state from reset; a parse error is printed and success
        // stays false.
        if (file.isFile()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                final SAXParser parser = factory.newSAXParser();
                parser.parse(file, new RecommendationXmlHandler(this));
                success = true;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * 将推荐信息写入到本地文件
     * 
     * @return 总是返回true
     */
    final boolean saveToLocal() {
        // 读完全部推荐图片后，写入本地
        Logger.log("ImageRecommendationManager", "WriteImageRecommendationToLocal()");
        final String filePath = Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "yunreader"
                + File.separator + "recommendation";
        try {
            final File filePathFile = new File(filePath);
            if (!filePathFile.exists()) {
                filePathFile.mkdir();
            }
            final XmlSerializer serializer = Xml.newSerializer();
            final StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "image_recommendation");
            serializer.startTag(null, "update_time");
            // updateTime must be set before this runs, as ManagerCallback does before calling
            // saveToLocal.
            serializer.text(DateFormatter.format("yyyy-MM-dd kk:mm:ss",
                    this.updateTime));
            serializer.endTag(null, "update_time");
            for (int i = 0; i < this.recommendations.size(); i++) {
                final RecommendationImage recommendation = this.recommendations
                        .get(i);
                serializer.startTag(null, "recommendation");

                serializer.startTag(null, "id");
                serializer.text(String.valueOf(recommendation
                        .getRecommendationId()));
                serializer.endTag(null, "id");
                serializer.startTag(null, "type");
                serializer.text(String.valueOf(recommendation.getType()));
                serializer.endTag(null, "type");
                serializer.startTag(null, "content");
                serializer
                        .text(String.valueOf(recommendation.getContent()));
                serializer.endTag(null, "content");

                serializer.endTag(null, "recommendation");
                // Each image file is written as its entry is serialized; saveImageToLocal skips
                // entries without a bitmap.
                recommendation.saveImageToLocal();
            }
            serializer.endTag(null, "image_recommendation");
            serializer.endDocument();
            // The XML is built in memory first and reaches disk only after the whole document has
            // been serialized.
            final FileOutputStream fos = new FileOutputStream(filePath
                    + File.separator + "image_recommendation.xml");
            final OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(writer.toString());
            osw.close();
            fos.close();
            writer.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /** 逐一加载图片 */
    final void loadNextImage() {
        // Fetches the image at loadIndex. ManagerCallback advances the index and calls back here
        // for the next one, so images download one after another rather than in parallel.
        this.recommendations.get(this.loadIndex).fetchImage(
                new ManagerCallback(this));
    }

    public final void setCallback(final BooleanCallback callback) {
        this.callback = callback;
    }

    /** 逐一加载所有图片 */
    public final void load() {
        final boolean valid = isValid();

        Logger.log("ImageRecommendationManager", "loadImageRecommendation() valid: "
                + valid);
        // A valid cache is still reported through a message rather than directly, so the callback
        // runs on the handler's thread after load returns.
        if (valid) {
            this.handler.sendEmptyMessage(0);
        } else {
            final String url = "http://wap.ebooks.example/ebook/client_image_recommendations/get_all";
            HttpClient.fetchText(url, new XmlCallback(this));
        }
    }

    /**
     * 是否有效 在规定时间内有一份完全正确的本地缓存.
     * 
     * @return true有效，false失效
     */
    public final boolean isValid() {
        // For example, a cache written 49 hours ago fails the age check, while one written 47
        // hours ago with every image decoded passes.
        if (this.updateTime == null || this.recommendations.size() == 0) {
            return false;
        }
        final Date now = new Date();
        if (now.getTime() - this.updateTime.getTime() >= validDuration) {
            return false;
        }

        // Any missing bitmap, such as a cached file that failed to decode, makes the whole cache
        // invalid.
        for (int i = 0; i < this.recommendations.size(); i++) {
            if (this.recommendations.get(i).getImage() == null) {
                return false;
            }
        }

        return true;
    }

    public final List<RecommendationImage> getRecommendations() {
        return this.recommendations;
    }

    public final BooleanCallback getCallback() {
        return this.callback;
    }
}
