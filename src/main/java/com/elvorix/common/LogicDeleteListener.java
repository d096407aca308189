/*
 * On RETRY it first deletes the launcher's logic file, then asks the launcher to download the
 * logic again.
 */
package com.elvorix.common;

final class LogicDeleteListener implements RetryCallback {
    private final JamLauncher launcher;

    LogicDeleteListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onRetry() {
        launcher.logicFile.delete();
        launcher.retryLogicDownload();
    }
}
