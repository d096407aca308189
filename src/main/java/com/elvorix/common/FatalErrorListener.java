/*
 * Listener for a dialog that offers no way forward: whatever button arrives, it logs the stored
 * code and message and then quits the app through the launcher.
 */
package com.elvorix.common;

import com.elvorix.util.DialogListener;
import com.elvorix.util.Log2;

/** The only button, QUIT, quits. */
final class FatalErrorListener implements DialogListener {
    private final JamLauncher launcher;
    private final String message;
    private final int code;

    FatalErrorListener(JamLauncher launcher, String message, int code) {
        this.launcher = launcher;
        this.message = message;
        this.code = code;
    }

    @Override
    public void onClick(int button) {
        Log2.info("fatal dialog " + code + " (" + message + ") closed");
        launcher.quitApp();
    }
}
