/*
 * A retry callback that sends the extraction error code to the launcher's cleanupFiles when RETRY
 * is pressed.
 */
package com.elvorix.common;

final class ExtractErrorListener implements RetryCallback {
    private final JamLauncher launcher;

    ExtractErrorListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onRetry() {
        launcher.cleanupFiles(JamLauncher.ERROR_EXTRACT); // wipe the extracted files and check again
    }
}
