/*
 * The action a RetryDownloadListener runs when its positive button is pressed.
 */
package com.elvorix.common;

/** What a retry dialog's RETRY button does. */
interface RetryCallback {
    void onRetry();
}
