/*
 * Background task that posts every saved crash slot and then a fresh logcat dump to one host, and
 * exits the process afterwards, even when an upload throws.
 */
package com.elvorix.report;

import android.content.Context;

import com.elvorix.util.Log2;

final class UploadAllLogsTask implements Runnable {
    private String url;
    private Context context;
    UploadAllLogsTask(String brHost, Context context){
        this.url = brHost;
        this.context = context;
    }
    public final void run() {

        try{
            CrashReporter.uploadCrashLogs(url, context);
            CrashReporter.uploadAdbLog(url, context);

        }catch(Exception e){
            e.printStackTrace();
            Log2.error("got exception on collect:" + e.toString());
        }finally {

            System.exit(1);
        }
    }
}
