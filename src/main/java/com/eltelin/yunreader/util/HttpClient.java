/*
 * Blocking HTTP helpers over HttpURLConnection, plus two AsyncTask wrappers that run them off the
 * main thread. Every request goes through read, which turns any status other than 200 into an
 * IOException. Callers therefore see either a body or null, and readText drains that body as
 * UTF-8. uploadFile builds a multipart body by hand: one part per form field, then the file's raw
 * bytes, then the closing boundary.
 */
package com.eltelin.yunreader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.eltelin.yunreader.callback.BitmapCallback;
import com.eltelin.yunreader.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;

/** 网络请求 */
public final class HttpClient {
    /**
     * Multipart lines must end in CRLF.
     */
    private static final String LINE_END = "\r\n";

    private HttpClient() {
    }

    /**
     * Posts the file as multipart/form-data, each pair a field and the file the part
     * "uploadedfile".
     *
     * @return the server's reply, null on failure.
     */
    public static String uploadFile(final String url, final String filePath,
            final List<NameValuePair> params) {
        // A boundary based on the time, such as ----yunreader followed by the current
        // milliseconds. It must not appear inside the file's bytes.
        final String boundary = "----yunreader" + System.currentTimeMillis();
        try {
            final File file = new File(filePath);
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Output must be enabled before getOutputStream, or the connection will not send a
            // body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            final OutputStream out = conn.getOutputStream();
            for (final NameValuePair param : params) {
                // Each field part is a boundary line, its disposition header, a blank line, then
                // the value; the value's own CRLF ends the part.
                write(out, "--" + boundary + LINE_END + "Content-Disposition: form-data; name=\""
                        + param.getName() + "\"" + LINE_END + LINE_END + param.getValue() + LINE_END);
            }
            write(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
                    + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            // The whole file is read into memory at once, so its size is bounded by the available
            // heap.
            out.write(Files.readAllBytes(file.toPath()));
            // CRLF ends the file's bytes, and the closing boundary carries a trailing --.
            write(out, LINE_END + "--" + boundary + "--" + LINE_END);
            out.close();
            // A reply other than 200 surfaces as an IOException from read and so yields null.
            return readText(read(conn));
        } catch (final IOException e) {
            Logger.log("HttpClient", "upload failed: " + e);
            return null;
        }
    }

    /** @return the text at url, null on failure. */
    public static String downloadText(final String url) {
        try {
            // A plain GET, the connection's default method.
            return readText(read((HttpURLConnection) new URL(url).openConnection()));
        } catch (final IOException e) {
            Logger.log("HttpClient", "download failed: " + e);
            return null;
        }
    }

    /** @return the image at url, null on failure. */
    public static Bitmap downloadBitmap(final String url) {
        try {
            final InputStream in = read((HttpURLConnection) new URL(url).openConnection());
            // decodeStream returns null for data it cannot decode as an image, so null covers that
            // case as well as network failures.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (final IOException e) {
            Logger.log("HttpClient", "download failed: " + e);
            return null;
        }
    }

    /** downloadBitmap in the background; the callback runs on the main thread. */
    public static void loadBitmap(final String url, final BitmapCallback callback) {
        // The download runs on AsyncTask's background thread. onPostExecute then delivers the
        // result on the main thread, even when it is null.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final Void... args) {
                return downloadBitmap(url);
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                callback.onBitmapLoaded(result);
            }
        }.execute();
    }

    /** downloadText in the background; the callback runs on the main thread. */
    public static void fetchText(final String url, final StringCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... args) {
                return downloadText(url);
            }

            @Override
            protected void onPostExecute(final String result) {
                callback.onResponse(result);
            }
        }.execute();
    }

    private static void write(final OutputStream out, final String text) throws IOException {
        // UTF-8, so non-ASCII field values and file names go out as multi-byte sequences.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The reply's body; any status but 200 is a failure. */
    private static InputStream read(final HttpURLConnection conn) throws IOException {
        final int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // On a failed status the connection is disconnected before the exception is thrown.
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn.getInputStream();
    }

    private static String readText(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks, but the whole body still ends up in memory.
        final byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The bytes are decoded only after the whole body is read, so a multi-byte character split
        // across two chunks stays intact.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
