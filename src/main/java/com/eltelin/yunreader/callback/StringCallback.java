/*
 * Receives a text request's body; HttpClient.fetchText calls it on the main thread.
 */
package com.eltelin.yunreader.callback;

/** 文本请求结束回调, null when the request failed. */
public interface StringCallback {
    void onResponse(String result);
}
