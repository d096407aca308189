/*
 * Runnable that requests its URL with 3-second connect and read timeouts, logging an error for any
 * non-200 status or exception; nothing is returned or retried.
 */
package com.elvorix.report;

import com.elvorix.util.HttpRequest;
import com.elvorix.util.Log2;

import java.net.HttpURLConnection;

final class UrlReporter implements Runnable {
    private String url;

    UrlReporter(String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            boolean succeed = HttpRequest.create(url).connectTimeout(3000).readTimeout(3000).getStatusCode() == HttpURLConnection.HTTP_OK;
            if (!succeed) {
                Log2.error("failed report url : " + url);
            }
        } catch (Exception e) {
            Log2.error("failed report url : " + url + " exception:" + e.toString());
        }
    }
}
