/*
 * start does no work of its own and only posts the callback. runOnUiThread runs it at once when
 * start is already on the UI thread, and otherwise queues it.
 */
package com.elvorix.util;

import android.app.Activity;

import com.elvorix.util.resources.ResourceContext;

/** Nothing is updated before the launcher UI, so start hands on to the callback on the UI thread. */
public final class Updater {
    private final Activity activity;
    private final UpdateCallback callback;

    public Updater(Activity activity, ResourceContext resourceContext, UpdateCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onUpdateReady();
            }
        });
    }
}
