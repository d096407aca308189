/*
 * Downloads a list of LogicDownloadItem off the UI thread, one after another, and stops at the
 * first failure. Each file is written to a ".part" file next to its target, unzipped into a
 * ".unzip" file when it comes zipped, and checked against its hash; only then does it replace the
 * target, so a failed download or check never touches the target. Progress is counted in item
 * sizes and sent to the progress listener on the UI thread, and the final status reaches the
 * success listener the same way.
 */
package com.elvorix.util;

import android.os.AsyncTask;

import com.elvorix.common.DownloadProgressListener;
import com.elvorix.common.DownloadSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads each item to its file; an item with a zipPath comes as a zip (checked against its
 * zipHash) holding the file under that name. Every file is checked against its hash. The result is
 * (status, {path, message}): 0 all done, -1 a hash mismatch, -2 a download failed, -6 it timed out,
 * -3 a file could not be written.
 */
public final class LogicDownloader extends AsyncTask<List, Long, Object[]> {
    private static final int TIMEOUT = 10000;
    private final String resQueryUrl;
    private final String resUrl;
    private final DownloadSuccessListener successListener;
    private final DownloadProgressListener progressListener;
    /**
     * Bytes counted so far across all items, kept in a field so download can advance it while
     * streaming.
     */
    private long bytesDone;
    private long filesDone;

    public LogicDownloader(String resQueryUrl, String resUrl, DownloadSuccessListener successListener, DownloadProgressListener progressListener) {
        this.resQueryUrl = resQueryUrl;
        this.resUrl = resUrl;
        this.successListener = successListener;
        this.progressListener = progressListener;
    }

    /**
     * A downloader with no listeners; onProgressUpdate and onPostExecute check for null, so it
     * runs without reporting anything.
     */
    public static LogicDownloader create() {
        return new LogicDownloader(null, null, null, null);
    }

    /** Thrown when the local file, not the network, fails. */
    private static final class WriteException extends IOException {
        WriteException(IOException cause) {
            super(cause);
        }
    }

    @Override
    protected Object[] doInBackground(List... lists) {
        long total = 0;
        for (Object item : lists[0]) {
            total += ((LogicDownloadItem) item).size;
        }
        Log2.info("download " + lists[0].size() + " files, " + total + " bytes from " + resUrl + " (query " + resQueryUrl + ")");
        for (Object entry : lists[0]) {
            LogicDownloadItem item = (LogicDownloadItem) entry;
            boolean zipped = item.zipPath != null && !item.zipPath.isEmpty();
            File part = new File(item.file.getPath() + ".part");
            // Remembered so the count can be set exactly once the item is done, whatever the
            // length of the stream was.
            long itemStart = bytesDone;
            // The catches run from specific to general: WriteException and SocketTimeoutException
            // are both IOExceptions, so they come first and give -3 and -6 instead of -2.
            try {
                download(item, part, total);
                if (zipped) {
                    if (FileUtil.verifyFile(part, item.zipHash) != 0) {
                        return result(-1, item, "zip hash mismatch");
                    }
                    File zip = part;
                    // From here on, part names the unzipped file, so the hash check and the rename
                    // below serve both kinds of item.
                    part = new File(item.file.getPath() + ".unzip");
                    unzip(zip, item.zipPath, part);
                    zip.delete();
                }
                if (FileUtil.verifyFile(part, item.hash) != 0) {
                    part.delete();
                    return result(-1, item, "hash mismatch");
                }
                // The old target is deleted before the rename, and a failure in either step
                // reports -3.
                if ((item.file.exists() && !item.file.delete()) || !part.renameTo(item.file)) {
                    return result(-3, item, "can not write " + item.file);
                }
            } catch (WriteException e) {
                return result(-3, item, e.getCause().toString());
            } catch (SocketTimeoutException e) {
                return result(-6, item, e.toString());
            } catch (IOException e) {
                return result(-2, item, e.toString());
            }
            filesDone++;
            // Moves the count to exactly the end of the item: for an item of size 1000 whose zip
            // had 600 bytes, the count jumps from 600 to 1000 here, so the last item ends on the
            // total.
            bytesDone = itemStart + item.size;
            publishProgress(filesDone, bytesDone, total);
        }
        // Reached only when every item has succeeded; an empty list succeeds at once.
        return result(0, null, "");
    }

    private static Object[] result(int status, LogicDownloadItem item, String message) {
        Log2.info("download result " + status + " " + (item == null ? "" : item.url) + " " + message);
        // Holds the status, the item's path or null, and the message, in the order onPostExecute
        // unpacks them.
        return new Object[]{status, item == null ? null : item.path, message};
    }

    /** Progress counts at most the item's size, so a zip's own bytes do not push it past the total. */
    private void download(LogicDownloadItem item, File target, long total) throws IOException {
        long itemStart = bytesDone;
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // A failed connection or an HTTP error status throws here, before any file is opened, and
        // the caller reports it as -2, or as -6 for a timeout.
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = open(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    write(out, buffer, n);
                    // Capped at the end of the item: for size 1000, a 1500-byte zip stops counting
                    // at 1000.
                    bytesDone = Math.min(bytesDone + n, itemStart + item.size);
                    publishProgress(filesDone, bytesDone, total);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    private static void unzip(File zip, String entryName, File target) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            // Only the first entry with exactly this name is written; a zip without it throws a
            // plain IOException, which the caller reports as -2.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(entryName)) {
                    OutputStream out = open(target);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            write(out, buffer, n);
                        }
                    } finally {
                        out.close();
                    }
                    return;
                }
            }
            throw new IOException(entryName + " not in " + zip.getName());
        } finally {
            in.close();
        }
    }

    private static OutputStream open(File target) throws WriteException {
        try {
            target.getParentFile().mkdirs();
            return new FileOutputStream(target);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    private static void write(OutputStream out, byte[] buffer, int n) throws WriteException {
        try {
            out.write(buffer, 0, n);
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressListener != null) {
            // Values arrive as Longs, and the file count is narrowed back to an int for the
            // listener.
            progressListener.onProgress(values[0].intValue(), values[1], values[2]);
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        if (successListener != null) {
            // The status is unboxed from the result array, and the path and message are passed as
            // the listener's varargs.
            successListener.onResult((Integer) result[0], result[1], result[2]);
        }
    }
}
