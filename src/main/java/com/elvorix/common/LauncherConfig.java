/*
 * Plain field holder for the launcher's packaged settings, with no logic of its own.
 */
package com.elvorix.common;

/** The packaged settings: package.json, platform.json and the APPID meta-data. */
final class LauncherConfig {
    int versionCode;
    int installedLvl;
    String versionUrl;
    /**
     * Starts as an empty array, so loops over it need no null check.
     */
    String[] versionUrls = new String[0];
    String appId;
    String game;
}
