/*
 * On RETRY it restarts the version queries at the first URL with the try count at zero.
 */
package com.elvorix.common;

final class VersionRetryListener implements RetryCallback {
    private final JamLauncher launcher;

    VersionRetryListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onRetry() {
        launcher.queryVersion(0, 0);
    }
}
