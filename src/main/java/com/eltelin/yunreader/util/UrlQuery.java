/*
 * Wraps Uri.parse to read decoded query parameters by name, such as bid from a book page URL.
 */
package com.eltelin.yunreader.util;

import android.net.Uri;

/** URL的查询参数 */
public final class UrlQuery {
    private final Uri uri;

    public UrlQuery(final String url) {
        this.uri = Uri.parse(url);
    }

    /** null when the URL has no such parameter. */
    public final String getParameter(final String name) {
        return this.uri.getQueryParameter(name);
    }
}
