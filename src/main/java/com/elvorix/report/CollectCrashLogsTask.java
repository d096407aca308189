/*
 * Runs on a background thread to gather saved crash files and a logcat tail into one text report,
 * post it to the given host, and then end the process. Slots crash_0.log to crash_2.log are read
 * in order, each after a header naming its path, and the logcat section comes last. Crash files
 * are deleted only after the post succeeds, and only those read in full.
 */
package com.elvorix.report;

import android.content.Context;

import com.elvorix.util.Log2;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

final class CollectCrashLogsTask implements Runnable {
    private Context context;
    private String url;
    CollectCrashLogsTask(Context context, String url){
        this.context = context;
        this.url = url;
    }

    public final void run() {

        try{

            StringWriter swLog = new StringWriter();

            List<File> crashList = new ArrayList<File>(3);

            File parentFile = new File(context.getFilesDir() + File.separator + "crash");
            // Extracting crashes
            for(int i=0; i<3; i++){
                File crashFile = new File(parentFile.getAbsolutePath() + File.separator + "crash_" + i + ".log");
                if(crashFile.exists()){
                    // The header is written before the read, so a file that fails to read still
                    // leaves its header in the report.
                    swLog.write("\n>> CRASH:" + crashFile.getAbsolutePath() + "\n");
                    if(CrashReporter.readCrashFile(crashFile, swLog)){
                        Log2.debug("Found crash log @ " + crashFile.getAbsolutePath());
                        // Only files read without error are queued for deletion, so a slot that
                        // failed to read stays on disk.
                        crashList.add(crashFile);
                    }
                }
            }

            // Extracting logcat
            swLog.write("\n>> ADB-LOGS:\n");
            // dumpLogcat closes the writer it is given; closing a StringWriter has no effect, so
            // swLog can still be read below.
            CrashReporter.dumpLogcat(context, swLog);

            // Posting crash data
            boolean suc = CrashReporter.postReport(url, swLog.toString());
            if(suc){

                for(int ac = 0; ac < crashList.size(); ac++){
                    File oldFile = crashList.get(ac);
                    Log2.debug("Will Degestion crash log @" + oldFile.getAbsolutePath() + " " + crashList.size() + " index:"+ac);
                    if(oldFile.exists()){
                        Log2.debug("Degestion crash log @ " + oldFile.getAbsolutePath());
                        oldFile.delete();
                    }
                }
            }

        }catch(Exception e){
            Log2.error("got exception on collect:" + e.toString());
            e.printStackTrace();
        }finally {
            // Runs on success and failure alike, so starting this task always ends the process
            // once it finishes.
            System.exit(1);
        }
    }
}
