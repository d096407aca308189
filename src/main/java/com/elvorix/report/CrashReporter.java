/*
 * Installs a process-wide crash handler and offers helpers that turn saved crash data and logcat
 * output into HTTP uploads. On an uncaught exception the handler logs the stack trace, writes a
 * report into one of three slot files, crash_0.log to crash_2.log, under the app's files/crash
 * folder, then asks JamService to restart and exits. The upload helpers later read those slots, or
 * a fresh logcat dump, and post them through postReport. The static application field and the
 * userData map are shared by all methods, and userData is written into every saved report.
 */
package com.elvorix.report;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elvorix.AppContext;
import com.elvorix.util.Log2;
import com.elvorix.util.MetaDataReader;
import com.elvorix.util.HttpRequest;
import com.elvorix.common.JamService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public final class CrashReporter {


    private static boolean initialized = false;
    private static StringBuilder logBuilder;
    private static Application application;
    private static Map<String, String> userData = new HashMap<>();


    /**
     * Sets application first because the handler installed next reads it when a crash happens.
     */
    public static void init(Application app)
    {
    	application = app;
        // A later crash is logged, saved as a crash file, and the app restarted.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                logCrash(thread, ex);
                saveCrashReport(application, thread, ex);
                restartAppService();
            }
        });
        // Without a platform config the event URL is left as it was.
        if(AppContext.platformConfig != null){
            String reportUrl = "";
            try{
                reportUrl = AppContext.platformConfig.getString("bdm");
                int spos = reportUrl.indexOf("/");
                spos = reportUrl.indexOf("/", spos + 1);
                spos = reportUrl.indexOf("/", spos + 1);
                reportUrl = reportUrl.substring(0, spos) + "/sa/1.gif";
                EventReporter.setUrl(reportUrl);
            }catch (Exception e){
                e.printStackTrace();
                Log2.alert(app.getBaseContext(), "Can not read app config, please contact the Game-Admin. " + e.toString());
            }
        }

        // Debug.Level meta-data, compared without case, maps debug to 0, warning to 1 and error to
        // 2; a missing or other value leaves Log2's level as it was.
        String debugLevel = MetaDataReader.getMetaData(application, "Debug.Level");
        Log2.debug("Debug.Level mate:" + (debugLevel == null?" null":debugLevel));
        if(debugLevel != null){
            if(debugLevel.compareToIgnoreCase("debug") == 0){
                Log2.setLevel(0);
            }else if(debugLevel.compareToIgnoreCase("warning") == 0){
                Log2.setLevel(1);
            }else if(debugLevel.compareToIgnoreCase("error") == 0){
                Log2.setLevel(2);
            }
        }

    }


    /**
     * Returns at once; the started task calls System.exit when it finishes, whether or not the
     * post succeeded. An empty or null host only logs an error.
     */
    public static void uploadLogs(String brHost, Context context) {

        if(brHost != null && !brHost.equals("")){
            Thread t = new Thread(new CollectCrashLogsTask(context, brHost));
            t.start();
        }else{
            Log2.error("Skip collect logs once, missing BRHost meta-data config");
        }
    }
    

    /**
     * Same pattern as uploadLogs, but the process exits after the upload only when bCloseOnFinish
     * is true.
     */
    private static void sendCrashLogs(String url, Context context, boolean bCloseOnFinish) {

        if(url != null && !url.equals("")){
            Thread t = new Thread(new UploadCrashLogsTask(url, context, bCloseOnFinish));
            t.start();
        }else{
            Log2.error("Skip collect logs, missing BRHost meta-data config");
        }
    }

    private static void uploadLogsAsync(String logPath, ReportOwner owner){
        Thread t = new Thread(new LogcatTailer(owner, logPath));
        t.start();
    }

    /**
     * Reads the whole file into memory, ending every line with a newline, and posts it as one
     * body; the file is deleted only when postReport returns true, and the reader is closed on the
     * failure path too.
     */
    private static void postLogFile(String posturl, File fLogs, boolean delOnSuc)
    {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fLogs));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                stringBuffer.append(tempString + "\n");
            }
            reader.close();
            reader = null;
            boolean suc = postReport(posturl, stringBuffer.toString());
            if(suc){
                fLogs.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(e.toString());
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) { }
        }
    }

    private static String describeThrowable(Throwable e){

        return e.toString();
    }

    /**
     * Fills the shared userData map, so an earlier call's values are overwritten key by key rather
     * than cleared. Package name and versions come from the PackageInfo when MetaDataReader
     * returns one, otherwise from its separate getters.
     */
    private static void collectDeviceInfo(Context context) {
        PackageInfo pi = null;
        if (context != null) {
            pi = MetaDataReader.getPackageInfo(context, context.getPackageName());
        }
        if (pi == null) {
            userData.put("bundleId", context.getPackageName());
            userData.put("versionCode", String.valueOf(MetaDataReader.getVersionCode(context)));
            userData.put("versionName", MetaDataReader.getVersionName(context));
        } else {
            userData.put("bundleId", pi.packageName);
            userData.put("versionCode", String.valueOf(pi.versionCode));
            userData.put("versionName", pi.versionName);
        }
        // Record every static field of android.os.Build
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Each field is read statically with get(null) and stored under its own name; a
                // field whose value is null or cannot be read throws, is logged and skipped
                // without stopping the loop.
                userData.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log2.error("native get device info error:" + e.getMessage());
            }
        }
    }

    /**
     * Builds one text report: a first line of local time and the exception joined by ##, then one
     * key=value line per userData entry in HashMap order, then the stack traces of ex and of each
     * cause down the chain, ending with a blank line.
     */
    private static void saveCrashReport(Context context, Thread thread, Throwable ex) {
        Writer writer = null;
        try {
            collectDeviceInfo(context);
            File parentFile = new File(context.getFilesDir() + File.separator + "crash");
            // A newly created folder holds no slots, so this default is then the first free one.
            String fileName = "crash_0.log";
            if (parentFile.exists()) {
                // Use the first free slot; when all three are taken crash_0.log is overwritten
                for (int i = 0; i < 3; i++) {
                    if (!new File(parentFile.getAbsolutePath() + File.separator + "crash_" + i + ".log").exists()) {
                        fileName = "crash_" + i + ".log";
                        break;
                    }
                }
            } else if (!parentFile.mkdirs()) {
                // Reached only when the folder was missing and mkdirs failed; the FileWriter below
                // then throws and the catch reports the save as failed.
                Log2.error("save crash data failed: can not make dirs@" + parentFile.getAbsolutePath());
            }
            File crashFile = new File(parentFile.getAbsolutePath() + File.separator + fileName);
            writer = new FileWriter(crashFile);
            writer.append(String.format("%s##%s\n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()),
                    ex.toString()));
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                writer.append(entry.getKey() + "=" + entry.getValue() + "\n");
            }
            writer.flush();
            // The PrintWriter wraps the same FileWriter, so closing it at the end also closes the
            // file; the success path has no separate writer.close().
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            writer.append("\n\n");
            printWriter.flush();
            writer.flush();
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error("save crash data failed:" + e.toString());
            try {
                if (writer != null) writer.close();
            } catch (IOException ignored) { }
        }
    }

    /* Restarts the app through JamService, then ends the current process. */
    private static void restartAppService(){

        // The service is only requested here; startService returns before it runs, and System.exit
        // below ends this process right after the request.
        Intent intent = new Intent(application.getApplicationContext(), JamService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", 1);
        application.startService(intent);

        System.exit(1);
    }

    /**
     * Writes the full stack trace and then the exception's own toString between begin and end
     * markers, all at error level.
     */
    private static void logCrash(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        Log2.error("============== BR Crash Begin==========");
        Log2.error(sw.toString());
        Log2.error(throwable.toString());
        Log2.error("============== BR Crash End==========");
    }


    /**
     * Same address trimming as in init, but an exception from a null value or one with fewer than
     * three slashes reaches the caller.
     */
    public static void setReportUrl(String reportUrl){
        int spos = reportUrl.indexOf("/");
        spos = reportUrl.indexOf("/", spos + 1);
        spos = reportUrl.indexOf("/", spos + 1);
        reportUrl = reportUrl.substring(0, spos) + "/sa/1.gif";
        EventReporter.setUrl(reportUrl);
    }

    /**
     * Copies the file line by line into writer, each line ending in a newline. Returns false on
     * any read error, in which case the lines read so far are already in writer.
     */
    static boolean readCrashFile(File file, StringWriter writer) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;

            while ((tempString = reader.readLine()) != null) {
                writer.write(tempString + "\n");
            }
            reader.close();
            reader = null;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(e.toString());
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) { }
            return false;
        }
    }

    /**
     * Two modes: given a writer it appends to it, closes it and returns null; given null it writes
     * to a new file under the app's files folder and returns that path. Null is also returned on
     * failure, so a null result alone does not show an error.
     */
    static String dumpLogcat(Context context, StringWriter writer) {

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        Process process = null;
        BufferedReader reader = null;
        Writer iWriter = null;
        String filename = null;

        // Prefixes the maker unless the model already starts with it: maker Foo and model Z1 give
        // Foo Z1, while model Foo Z1 stays unchanged.
        String m = Build.MODEL;
        if (!m.startsWith(Build.MANUFACTURER))
            m = Build.MANUFACTURER + " " + m;

        try{
            if(writer != null){
                iWriter = writer;

            }else{
                filename = context.getFilesDir() + File.separator + "crash" + "logcat.log";
                File logcatFile = new File(filename);
                File parentFile = new File(context.getFilesDir() + File.separator + "crash");
                if(!parentFile.exists()){
                    if(!parentFile.mkdirs()){
                        Log.e("BREPORT", "create dir failed:"+parentFile.getAbsolutePath());
                    }
                }
                iWriter = new FileWriter(logcatFile);
            }

            String[] command = null;
            // On API 15 and below only the Unity, dalvikvm and System.err tags are kept and every
            // other tag is silenced; newer versions dump all tags. -d makes logcat print its
            // current buffer and exit, so the read loop ends.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                command = new String[]{"logcat", "-d", "-v", "time", "Unity:v","dalvikvm:v", "System.err:v", "*:s"};
            }else{
                command = new String[]{"logcat", "-d", "-v", "time"};
            }
            process = Runtime.getRuntime().exec(command);

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            iWriter.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
            iWriter.write("Device: " + m + "\n");
            iWriter.write("App version: " +  (pi == null ? "(null)" : pi.versionCode) + "\n");

            // Dump logcat, keeping only the last 100 lines
            Queue<String> logLinesQueue = new LinkedList<String>();
            String line;
            // Reading stops at the first empty line as well as at end of stream.
            while ((line = reader.readLine()) != null && !line.equals("")) {

                logLinesQueue.add(line+"\n");
                if(logLinesQueue.size() > 100){
                    logLinesQueue.remove();
                }
            }
            while(logLinesQueue.peek() != null){
                iWriter.write(logLinesQueue.poll());
            }

            iWriter.flush();
            reader.close();
            iWriter.close();
            return filename;

        }catch (Exception e){
            e.printStackTrace();
            Log2.error("got exception:" + e.toString());
            try {
                if (iWriter != null) iWriter.close();
            } catch (IOException ignored) { }

            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) { }

            return null;
        }

    }

    /**
     * Each JSON value is cast to String; a non-string value throws and ends the loop, so keys read
     * before it stay in userData and the rest are skipped.
     */
    private static void setUserData(String userDataJson){

        try{
            JSONObject json = new JSONObject(userDataJson);
            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key = keys.next();
                userData.put(key, (String)json.get(key));
            }
        }catch(Exception e){
            e.printStackTrace();
            Log2.error("set user data failed:" + e.toString());

        }
    }

    /**
     * Posts each existing slot as its own request, crash_0 to crash_2; a slot is deleted only if
     * its own post succeeded.
     */
    static void uploadCrashLogs(String brHost, Context context)
    {

        File parentFile = new File(context.getFilesDir() + File.separator + "crash");
        for(int i=0; i<3; i++){
            File crashFile = new File(parentFile.getAbsolutePath() + File.separator + "crash_" + i + ".log");
            if(crashFile.exists()){
                postLogFile(brHost, crashFile, true);
            }
        }
    }

    /**
     * Sends log as a UTF-8 body with 10 second connect and read timeouts and reads the response.
     * Success means only that the chain finished without throwing; any exception returns false.
     */
    static boolean postReport(String brHost, String log){

        try{
            Log2.debug("start http post:" + brHost + " with timeout:"+10000);
            HttpRequest.post(brHost)
                    .readTimeout(10000)
                    .connectTimeout(10000)
                    .send(log.getBytes("UTF-8"))
                    .body("UTF-8");
            return true;
        }catch (Exception e){
            e.printStackTrace();
            Log2.error("Post crash report 1 error:" + e.toString());
            return false;
        }

    }

    /**
     * Dumps logcat to a file first, since dumpLogcat returns a path only when given no writer,
     * then posts that file and deletes it on success.
     */
    static void uploadAdbLog(String brHost, Context context){

        String f = CrashReporter.dumpLogcat(context, null);
        if(f != null){
            File logcat = new File(f);
            if(logcat != null && logcat.exists()){
                CrashReporter.postLogFile(brHost, logcat, true);
            }
        }
    }

    /**
     * Like uploadLogs, but slots and logcat go as separate posts, and the task exits the process
     * at the end.
     */
    private static void uploadAllLogs(String brHost, Context context){

        if(brHost != null && !brHost.equals("")){
            Thread t = new Thread(new UploadAllLogsTask(brHost, context));
            t.start();
        }else{
            Log2.error("Skip collect logs, missing BRHost meta-data config");
        }
    }

    /**
     * Runs on the calling thread and does the same per-slot posting as uploadCrashLogs.
     */
    private static void uploadCrashLogsOnly(String url, Context context) {
        //Extracting crashes
        File parentFile = new File(context.getFilesDir() + File.separator + "crash");
        for(int i=0; i<3; i++){
            File crashFile = new File(parentFile.getAbsolutePath() + File.separator + "crash_" + i + ".log");
            if(crashFile.exists()){
                postLogFile(url, crashFile, true);
            }
        }
    }

    private static void uploadAdbLogOnly(String url, Context context) {
        String f = CrashReporter.dumpLogcat(context, null);
        if(f != null){
            File logcat = new File(f);
            if(logcat != null && logcat.exists()){
                CrashReporter.postLogFile(url, logcat, true);
            }
        }
    }


}
