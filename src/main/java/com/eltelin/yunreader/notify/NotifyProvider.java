/*
 * A notification source supplies the request parameters and receives the raw JSON reply.
 */
package com.eltelin.yunreader.notify;

/** A source of notifications: gives the request's parameters and takes the server's reply. */
public interface NotifyProvider {
    void onResult(String jsonStr);

    String getRequestParams();
}
