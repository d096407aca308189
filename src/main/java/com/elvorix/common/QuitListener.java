/*
 * A retry callback whose RETRY calls the launcher's downloadRemoteLogic again; it does not quit.
 */
package com.elvorix.common;

/** After a failed download, RETRY fetches the remote logic again. */
final class QuitListener implements RetryCallback {
    private final JamLauncher launcher;

    QuitListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onRetry() {
        launcher.downloadRemoteLogic();
    }
}
