/*
 * Receives the result of fetching the remote logic table. On success it stores the table on the
 * launcher before calling startUpdate; on failure it opens a retry dialog whose RETRY fetches the
 * table again.
 */
package com.elvorix.common;

import com.elvorix.util.LogicTable;

/** The fetched remote table starts the update; a failure shows the network retry dialog. */
public final class LogicFetchListener {
    private final JamLauncher launcher;

    LogicFetchListener(JamLauncher launcher) {
        this.launcher = launcher;
    }

    public void onSuccess(LogicTable table) {
        launcher.remoteLogic = table;
        launcher.startUpdate();
    }

    public void onFailure(String message) {
        launcher.showRetryDialog(message, -11 /* ERROR_NETWORK */, new QuitListener(launcher));
    }
}
