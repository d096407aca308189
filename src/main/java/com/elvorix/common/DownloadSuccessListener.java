/*
 * Hands the downloader's final status, path and message unchanged to the launcher's
 * onDownloadResult.
 */
package com.elvorix.common;

public final class DownloadSuccessListener {
    private final JamLauncher launcher;

    DownloadSuccessListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    public void onResult(int status, Object... args) {
        launcher.onDownloadResult(status, args);
    }
}
