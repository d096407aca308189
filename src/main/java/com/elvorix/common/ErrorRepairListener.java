/*
 * Listener for a two-button repair dialog: the positive button passes the stored error code to the
 * launcher's cleanupFiles, and any other button quits the app. Either choice is logged first with
 * the code and message.
 */
package com.elvorix.common;

import android.content.DialogInterface;

import com.elvorix.util.DialogListener;
import com.elvorix.util.Log2;

/** REPAIR cleans up the files for the error code and checks again, QUIT quits. */
final class ErrorRepairListener implements DialogListener {
    private final JamLauncher launcher;
    private final String message;
    private final int code;

    ErrorRepairListener(JamLauncher launcher, String message, int code) {
        this.launcher = launcher;
        this.message = message;
        this.code = code;
    }

    @Override
    public void onClick(int button) {
        Log2.info("repair dialog " + code + " (" + message + ") button " + button);
        if (button == DialogInterface.BUTTON_POSITIVE) {
            launcher.cleanupFiles(code);
        } else {
            launcher.quitApp();
        }
    }
}
