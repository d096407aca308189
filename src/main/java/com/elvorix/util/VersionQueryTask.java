/*
 * A Runnable that blocks on an HTTP GET and parses the reply as one JSON object. It then posts
 * either that object or the exception text to the listener through the activity, so the listener
 * always runs on the UI thread.
 */
package com.elvorix.util;

import android.app.Activity;

import com.elvorix.common.VersionResponseListener;

import org.json.JSONObject;

/** GETs the version URL and parses the JSON reply; the listener hears it on the UI thread. */
public final class VersionQueryTask implements Runnable {
    private final Activity activity;
    private final String url;
    private final VersionResponseListener listener;
    /**
     * In milliseconds, used for both the connect and read timeouts; setTimeout only takes effect
     * if it is called before run.
     */
    private int timeout = 10000;

    public VersionQueryTask(Activity activity, String url, VersionResponseListener listener) {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
    }

    public VersionQueryTask setTimeout(int millis) {
        timeout = millis;
        return this;
    }

    @Override
    public void run() {
        try {
            final JSONObject json = new JSONObject(HttpRequest.create(url).connectTimeout(timeout).readTimeout(timeout).body("UTF-8"));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(json);
                }
            });
        } catch (final Exception e) {
            Log2.error("query version " + url + " failed:" + e.toString());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e.toString());
                }
            });
        }
    }
}
