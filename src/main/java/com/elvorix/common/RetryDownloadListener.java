/*
 * Listener for a retry dialog: the positive button runs the stored RetryCallback, which decides
 * what is tried again, and any other button quits through the launcher. Each press is first logged
 * with the error code and message.
 */
package com.elvorix.common;

import android.content.DialogInterface;

import com.elvorix.util.DialogListener;
import com.elvorix.util.Log2;

/** RETRY runs the callback, QUIT quits. */
final class RetryDownloadListener implements DialogListener {
    private final JamLauncher launcher;
    private final String message;
    private final int code;
    private final RetryCallback callback;

    RetryDownloadListener(JamLauncher launcher, String message, int code, RetryCallback callback) {
        this.launcher = launcher;
        this.message = message;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void onClick(int button) {
        Log2.info("retry dialog " + code + " (" + message + ") button " + button);
        if (button == DialogInterface.BUTTON_POSITIVE) {
            callback.onRetry();
        } else {
            launcher.quitApp();
        }
    }
}
