/*
 * Runnable that starts a one-shot logcat dump with timestamps, opens a reader on its output, reads
 * the owner's running flag, then closes the reader and destroys the process; any exception is
 * printed and logged.
 */
package com.elvorix.report;

import android.os.Build;

import com.elvorix.util.Log2;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class LogcatTailer implements Runnable {
    private ReportOwner owner;
    private String extra;

    LogcatTailer(ReportOwner reportOwner, String extra) {
        owner = reportOwner;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            String command = "logcat -d -v time";
            // On API 15 and below the filter spec keeps verbose output of the MyApp, dalvikvm and
            // System.err tags and silences every other tag.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                command = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            }
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean running = owner.running;
            reader.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error("tailing logcat report got exception:" + e.toString());
        }
    }
}
