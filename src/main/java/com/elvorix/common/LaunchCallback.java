/*
 * Callback that receives the result code of a launch attempt.
 */
package com.elvorix.common;

public interface LaunchCallback {
    void onLaunch(int result);
}
