/*
 * Handles the reply to one version query. Success hands the JSON to the launcher; failure queries
 * again with the same URL index and a try count one higher.
 */
package com.elvorix.common;

import org.json.JSONObject;

/** A version reply goes on to applyVersionInfo; a failure queries again, counting the try. */
public final class VersionResponseListener {
    private final JamLauncher launcher;
    private final int urlIndex;
    private final int tryCount;

    VersionResponseListener(JamLauncher launcher, int urlIndex, int tryCount) {
        this.launcher = launcher;
        this.urlIndex = urlIndex;
        this.tryCount = tryCount;
    }

    public void onSuccess(JSONObject json) {
        launcher.applyVersionInfo(json);
    }

    public void onFailure(String message) {
        launcher.queryVersion(urlIndex, tryCount + 1);
    }
}
