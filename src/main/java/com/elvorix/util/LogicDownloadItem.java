/*
 * Immutable description of one download, filled in by the caller and read by LogicDownloader. size
 * is the item's share of the progress total, and a null or empty zipPath means the url serves the
 * file itself rather than a zip.
 */
package com.elvorix.util;

import java.io.File;

/** One file to download: from url into file, checked against hash (a zip checked against zipHash first). */
public final class LogicDownloadItem {
    public final String path;
    public final String url;
    public final File file;
    public final long size;
    public final String hash;
    public final int localVersion;
    public final int remoteVersion;
    public final String zipPath;
    public final String zipHash;

    public LogicDownloadItem(String path, String url, File file, long size, String hash, int localVersion, int remoteVersion,
                             String zipPath, String zipHash) {
        this.path = path;
        this.url = url;
        this.file = file;
        this.size = size;
        this.hash = hash;
        this.localVersion = localVersion;
        this.remoteVersion = remoteVersion;
        this.zipPath = zipPath;
        this.zipHash = zipHash;
    }
}
