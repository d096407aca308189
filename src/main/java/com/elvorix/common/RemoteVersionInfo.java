/*
 * Plain fields read from the version server's reply, with no logic.
 */
package com.elvorix.common;

/** The version server's reply. */
final class RemoteVersionInfo {
    int logicVersion;
    String resUrl;
    String resQueryUrl;
    int appVersion;
    String saUrl;
}
