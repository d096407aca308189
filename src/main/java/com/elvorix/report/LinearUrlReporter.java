/*
 * Runnable that requests its URL with 3-second connect and read timeouts and logs an error for any
 * status other than 200 or any exception; the result is neither returned nor retried.
 */
package com.elvorix.report;

import com.elvorix.util.HttpRequest;
import com.elvorix.util.Log2;

import java.net.HttpURLConnection;

final class LinearUrlReporter implements Runnable {
    private String url;

    LinearUrlReporter(String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            boolean succeed = HttpRequest.create(url).connectTimeout(3000).readTimeout(3000).getStatusCode() == HttpURLConnection.HTTP_OK;
            if (!succeed) {
                Log2.error("failed report linear url : " + url);
            }
        } catch (Exception e) {
            Log2.error("failed report linear url : " + url + " exception:" + e.toString());
        }
    }
}
