/*
 * Called by Updater.start on the UI thread once launching may go on.
 */
package com.elvorix.util;

public interface UpdateCallback {
    void onUpdateReady();
}
