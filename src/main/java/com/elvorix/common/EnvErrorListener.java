/*
 * A retry callback whose RETRY asks the launcher for storage permission again.
 */
package com.elvorix.common;

final class EnvErrorListener implements RetryCallback {
    private final JamLauncher launcher;

    EnvErrorListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onRetry() {
        launcher.requestStoragePermission();
    }
}
