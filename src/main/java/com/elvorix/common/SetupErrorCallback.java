/*
 * Passes the launch result straight to the activity's launchGame.
 */
package com.elvorix.common;

final class SetupErrorCallback implements LaunchCallback {
    private final JamLaunchActivity activity;

    SetupErrorCallback(JamLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLaunch(int result) {
        activity.launchGame(result);
    }
}
