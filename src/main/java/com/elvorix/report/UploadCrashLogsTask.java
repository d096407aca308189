/*
 * Background task that posts each saved crash slot to the given host; the finally block ends the
 * process only when built with closeOnFinish true, otherwise the thread simply finishes.
 */
package com.elvorix.report;

import android.content.Context;

import com.elvorix.util.Log2;

final class UploadCrashLogsTask implements Runnable {
    private String url;
    private Context context;
    private boolean exitOnFinish;
    UploadCrashLogsTask(String brHost, Context context, boolean closeOnFinish){
        this.url = brHost;
        this.context = context;
        this.exitOnFinish = closeOnFinish;
    }
    public final void run() {

        try{
            CrashReporter.uploadCrashLogs(url, context);
        }catch(Exception e){
            e.printStackTrace();
            Log2.error("got exception on collect crash logs:" + e.toString());
        }finally {
            if(exitOnFinish) {
                System.exit(1);
            }
        }
    }
}
