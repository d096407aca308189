/*
 * Turns each LogicDownloader progress step into the activity's bar and its percent and speed
 * labels. Speed is measured from the start time that the constructor writes into the shared
 * activity, and each step also reports step 6 to the launcher's status reporter.
 */
package com.elvorix.common;

/** Shows the download's progress: the bar, the percent and speed labels, and the tip. */
public final class DownloadProgressListener {
    private final JamLauncher launcher;
    private final int fileCount;

    DownloadProgressListener(JamLauncher launcher, int fileCount) {
        this.launcher = launcher;
        this.fileCount = fileCount;
        launcher.activity.startTime = System.currentTimeMillis();
    }

    public void onProgress(int filesDone, long bytesDone, long bytesTotal) {
        JamLaunchActivity activity = launcher.activity;
        // Bytes give the percent when a byte total is known, otherwise files do: 512000 of 2048000
        // bytes gives 25, and with no byte total 3 of 4 files gives 75.
        int percent = (int) (bytesTotal > 0 ? bytesDone * 100 / bytesTotal : filesDone * 100 / fileCount);
        // Kept at 1 ms or more, so the speed never divides by zero; 512000 bytes in 2000 ms gives
        // "250.0" KB per second.
        long millis = Math.max(1, System.currentTimeMillis() - activity.startTime);
        String speed = String.format("%.1f", bytesDone * 1000.0 / millis / 1024);
        if (activity.progressBar != null) {
            activity.progressBar.setProgress(percent);
        }
        if (activity.percentLabel != null) {
            activity.percentLabel.setText(String.format(activity.percentTipFormat, percent));
        }
        if (activity.speedLabel != null) {
            activity.speedLabel.setText(String.format(activity.speedTipFormat, speed));
        }
        launcher.statusReporter.update(6);
    }
}
