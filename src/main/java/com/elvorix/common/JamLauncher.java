/*
 * Runs a game's launch sequence on Android. It loads packaged configuration, extracts native
 * libraries and resources, and asks a version server for the current logic version. It then checks
 * the files on disk against a logic table of paths and hashes, downloads any that differ, and
 * hands control to a launch callback. The flow is setCallbacks to checkEnvironment
 * (loadConfiguration, prepareSystem, queryVersion), then applyVersionInfo with the server's JSON,
 * which either calls launchGame or downloadRemoteLogic; startUpdate builds download tasks, and
 * onDownloadResult saves the remote table and launches. Shared state lives in gameConfig,
 * remoteVersion, localLogic, remoteLogic, logicFile and the static nativeArch, and failures go
 * through three dialog helpers whose listeners re-enter the flow.
 */
package com.elvorix.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.elvorix.AppContext;
import com.elvorix.util.AppUtil;
import com.elvorix.util.FileUtil;
import com.elvorix.util.Log2;
import com.elvorix.util.LogicDownloadItem;
import com.elvorix.util.LogicDownloader;
import com.elvorix.util.LogicFileFetcher;
import com.elvorix.util.LogicNode;
import com.elvorix.util.LogicTable;
import com.elvorix.util.MetaDataReader;
import com.elvorix.util.VersionQueryTask;
import com.elvorix.report.CrashReporter;
import com.elvorix.report.EventReporter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance is built with the launch activity and stays idle until setCallbacks supplies the
 * status reporter and launch callback that the steps use.
 */
public final class JamLauncher {
    /**
     * Error codes are negative so the dialog helpers can derive event numbers from them:
     * showRetryDialog reports 1150 - code and showErrorDialog 1250 - code, e.g. ERROR_LOCAL_LOGIC
     * (-7) gives 1157 or 1257. The same code keys the message template in errorMessages.
     */
    static int ERROR_LOGIC_FILE = -13;
    static int ERROR_UNKNOWN_NODE = -12;
    /**
     * Native library directory name chosen by prepareSystem; empty until it runs and null if
     * detection failed there.
     */
    private static String nativeArch = "";
    private static int pendingState;
    /**
     * file and io level
     */
    static int ERROR_IO = -1;
    /**
     * json decode and config level
     */
    static int ERROR_CONFIG = -2;

    /**
     * may be http timeout, or some other error occurred.
     */
    static int ERROR_TIMEOUT = -3;

    static int ERROR_VERSION_FETCH = -4;

    private static int ERROR_DOWNLOAD = -5;

    private static int ERROR_ABORTED = -6;

    /**
     * may be logic.lvl corrupted
     */
    static int ERROR_LOCAL_LOGIC = -7;

    static int ERROR_PERMISSION = -10;

    static int ERROR_NETWORK = -11;

    static int ERROR_EXTRACT = -14;

    private static int ERROR_DELETE = -15;

    /**
     * delete files/file dir error.
     */
    static int ERROR_CLEANUP = -16;

    private static int ERROR_RESERVED = -17;

    static int ERROR_SERVER = -18;

    private static int ERROR_SPARE = -19;

    private static int ERROR_VERSION_CODE = -20;

    static int ERROR_LAUNCH = -21;

    /**
     * Progress values passed to statusReporter.update; they are not sent in numeric order, e.g.
     * prepareSystem reports 9 before queryVersion reports 2.
     */
    private static int STEP_ENV_CHECK = 7;
    private static int STEP_CONFIG_LOAD = 8;
    private static int STEP_VERSION_QUERY = 9;
    private static int STEP_LOGIC_SYNC = 10;

    private static int STATE_LOADING = 1;
    private static int STATE_CHECKING = 2;
    private static int STATE_DOWNLOADING = 3;
    private static int STATE_VERIFYING = 4;
    private static int STATE_READY = 5;
    private static int STATE_DONE = 6;
    /**
     * Target logic table; startUpdate diffs it against the disk, and onDownloadResult or
     * retryLogicDownload saves it over logicFile only after downloads finish.
     */
    LogicTable remoteLogic;
    /**
     * Parsed from logicFile by loadLocalLogic; stays null when that file does not exist, which
     * applyVersionInfo treats as needing a download.
     */
    LogicTable localLogic;
    /**
     * Rebuilt by each loadConfiguration call from package.json, platform.json and manifest
     * metadata.
     */
    LauncherConfig gameConfig;
    /**
     * Filled in applyVersionInfo from the server reply; loadLocalLogic reads it as well, so it
     * must be set first.
     */
    RemoteVersionInfo remoteVersion;
    StatusReporter statusReporter;
    private LaunchCallback launchCallback;
    JamLaunchActivity activity;
    /**
     * Per-permission state for request code 100: 0 while awaiting the answer, 1 granted, -1
     * denied.
     */
    private HashMap<String, Integer> permissionResults = new HashMap<>();
    private HashMap unusedCache;

    private int retryCount;
    /**
     * Message templates keyed by error code; formatMessage fills their placeholders.
     */
    private HashMap<Integer, String> errorMessages = new ErrorMessageMap(this);

    /**
     * Saved logic table under the logic directory; checkEnvironment sets it only when updates are
     * enabled, so it stays null on the direct launch path.
     */
    File logicFile = null;

    /**
     * Only stores the activity; nothing runs until setCallbacks.
     */
    public JamLauncher(JamLaunchActivity activity) {
        unusedCache = new HashMap();
        Log2.info("set activity on JamLauncher construct activity:" + (activity == null ? "null" : activity.toString()));
        this.activity = activity;
    }

    /**
     * Checks every node of remote against the disk and appends each mismatching node and its local
     * file to needDownload and localFiles at the same index, so callers pair them by position. The
     * local table appears only in the log, which lets verifyLocalLogic pass its own table as
     * remote with null here. The returned size equals the mismatch count because both callers pass
     * empty lists.
     */
    private int verifyLogicDiff(LogicTable remote, LogicTable local, List needDownload, List localFiles) {
        File fullFile;
        Log2.info("start verify logic res fom:" + (local == null ? " empty " : local.getVersion()) + "to:" + remote.getVersion());
        List nodes = new ArrayList();
        remote.collectNodes(null,nodes);

        for (int k = 0; k < nodes.size(); k++) {

            fullFile = findMismatchedFile((LogicNode) nodes.get(k));
            if (fullFile != null) {
                needDownload.add(nodes.get(k));
                localFiles.add(fullFile);
            }

        }

        Log2.info("logic res different:" + needDownload.size());

        return needDownload.size();
    }

    /**
     * Maps a node to its expected file on disk and returns that file when its content does not
     * match the node's hash, or null when it matches or the node is skipped. Directory parts of
     * node.path are dropped, so each type's files sit flat in one directory.
     */
    private static File findMismatchedFile(LogicNode node) {
        File fullFile;

        // the node type decides which directory holds the file
        switch (node.type) {
            case 1:
                // Type 1 nodes are checked in the native library dir, and only those under a
                // folder named after the current arch. The leading '/' lets a path that starts
                // with that folder match: arch arm64-v8a and path lib/arm64-v8a/libgame.so gives
                // /lib/arm64-v8a/libgame.so, which contains /arm64-v8a/, and the file checked is
                // nativeLibDir/libgame.so.
                if (!("/" + node.path).contains("/" + FileUtil.getArchName() + "/")) {
                    return null;
                }

                File rFile = new File(FileUtil.getNativeLibDir().getAbsolutePath(), node.path);
                fullFile = new File(FileUtil.getNativeLibDir().getAbsolutePath(), rFile.getName());
                break;

            // Type 2 nodes are checked in the resource directory, again by file name alone.
            case 2:
                File file = new File(FileUtil.getResourceDir(), node.path);
                fullFile = new File(FileUtil.getResourceDir(), file.getName());
                break;

            // Any other type is logged and never reported as a mismatch, so it is never
            // downloaded.
            default:
                Log2.warn("check need upgrade: get unknow type of diffrent logic node " + node.toString());
                return null;
        }

        Log2.info("File:" + fullFile.toString() + " exsit:" + fullFile.exists());

        // A nonzero result from verifyFile marks the node for download.
        if (FileUtil.verifyFile(fullFile, node.hash) != 0) {
            Log2.info("missing match with node:" + node.toString());
            return fullFile;
        } else {
            return null;
        }
    }


    public static String getNativeArch() {
        return nativeArch;
    }
    /**
     * Resolves the native library directory name. A stamp written by an earlier prepareSystem
     * wins; otherwise each .so in the app's nativeLibraryDir is hashed and looked up in the
     * packaged logic.lvl, and the first match's path gives the name. Returns null when the
     * packaged table cannot be loaded or no library matches.
     */
    private String calcNativeArch(File file) {
        if (file.exists()) {
            StringWriter stampWriter = new StringWriter();
            try {
                FileUtil.readFile(file, stampWriter);
                return stampWriter.toString().trim();
            } catch (IOException readError) {
                readError.printStackTrace();
                Log2.error("read " + file.getAbsolutePath() + " failed.");
                Log2.error(readError.toString());
            }
        }

        LogicTable packagedLogic;
        try {
            packagedLogic = new LogicTable();
            packagedLogic.load(FileUtil.openAsset(AppUtil.getContext(), "logic.lvl"));
        } catch (Exception loadError) {
            loadError.printStackTrace();
            Log2.error("read installed logic.lvl from package failed.");
            Log2.error(loadError.toString());
            return null;
        }

        ApplicationInfo appInfo = activity.getApplicationInfo();
        Log2.info("calcNativeLibrayArchName listing ai.nativeLibraryDir:" + appInfo.nativeLibraryDir);
        for (File libFile : new File(appInfo.nativeLibraryDir).listFiles()) {
            Log2.info("calcNativeLibrayArchName check fname:" + libFile.getAbsolutePath());
            if (libFile.getAbsolutePath().endsWith(".so")) {
                LogicNode libNode = packagedLogic.findByDigest(FileUtil.digest(libFile));
                if (libNode != null) {
                    // x86 paths return at once without slicing the path.
                    if (libNode.path.contains("/x86/")) {
                        return "x86";
                    }
                    // Takes the folder holding the library: for lib/arm64-v8a/libgame.so lastSlash
                    // is 13 and parentSlash 3, so substring(4, 13) is arm64-v8a. With no parent
                    // folder, as in arm64-v8a/libgame.so, parentSlash is -1 and the slice starts
                    // at 0.
                    int lastSlash = libNode.path.lastIndexOf('/');
                    int parentSlash = libNode.path.lastIndexOf('/', lastSlash - 1);
                    return libNode.path.substring(parentSlash + 1, lastSlash);
                }
            }
        }

        return null;
    }

    /**
     * Fills the template with String.format only when a '%' appears after its first character; a
     * template without one, or whose first '%' is at index 0, comes back unchanged, and an unknown
     * code gives null.
     */
    private String formatMessage(Integer errorCode, Object... values) {

        String messageTemplate = errorMessages.get(errorCode);

        if( messageTemplate !=null &&messageTemplate.indexOf('%')>0){
            return String.format(messageTemplate,values);
        }else {
            return messageTemplate;
        }

    }

    /**
     * Sends one asynchronous version query. tryCount counts attempts on the current URL; once it
     * passes 2 the next entry of versionUrls is tried from zero, e.g. (0, 3) switches to
     * versionUrls[1] as attempt 0. When the list runs out a retry dialog with ERROR_TIMEOUT is
     * shown instead, and the listener gets both counters for the attempt it handles.
     */
    void queryVersion(int urlIndex, int tryCount) {

        Log2.info("loadVersionConfig ");

        statusReporter.update(STATE_CHECKING);

        if (tryCount > 2) {
            tryCount = 0;
            urlIndex++;
            if (urlIndex < gameConfig.versionUrls.length) {
                gameConfig.versionUrl = gameConfig.versionUrls[urlIndex];
                // The crash reporter is pointed at the newly chosen URL too.
                CrashReporter.setReportUrl(gameConfig.versionUrl);

            } else {

                showRetryDialog("Query game version got timeout too many times!", ERROR_TIMEOUT, new VersionRetryListener(this), activity.getApplication().getPackageName(), gameConfig.versionCode);

                return;
            }
        }


        // The query names the package, installed versionCode, device id and game; x is the current
        // time in milliseconds, giving each request a distinct URL.
        String versionQueryUrl = gameConfig.versionUrl + "/" + activity.getApplication().getPackageName() + "?v=" + gameConfig.versionCode + "&deviceId=" + AppContext.getDeviceId() + "&game=" + gameConfig.game + "&x=" + System.currentTimeMillis();

        Log2.info("query version with url index:" + urlIndex + " at:" + tryCount + " times");

        VersionQueryTask queryTask = new VersionQueryTask(activity, versionQueryUrl, new VersionResponseListener(this, urlIndex, tryCount)).setTimeout(1000);

        // The request runs on its own thread, so this method returns before any reply.
        new Thread(queryTask, "HttpGetTask2").start();

    }


    /**
     * Restart point of the flow, reached from setCallbacks, the permission paths, onSuccess and
     * cleanupFiles. A nonzero stepResult shows a retry dialog; otherwise configuration loads and
     * the game either launches at once, when updates are disabled, or files are prepared and the
     * query starts at the first URL.
     */
    private void checkEnvironment(int stepResult, String statusMessage) {
        if (stepResult != 0) {
            showRetryDialog("invalid check environment " + statusMessage, ERROR_SERVER, new EnvErrorListener(this));
            return;
        }
        if (!loadConfiguration()) {
            return;
        }
        if (!AppUtil.updateEnabled) {
            launchGame();
            return;
        }

        // Set before prepareSystem, which copies the packaged logic.lvl to this path.
        logicFile = new File(FileUtil.getLogicDir().getAbsolutePath(), "logic.lvl");

        if (!prepareSystem()) {
            return;
        }
        EventReporter.report(153, "");
        queryVersion(0, 0);
    }


    /**
     * Reports event 1250 - errorCode and shows REPAIR and QUIT; args fill only the localized
     * template, while errorMessage goes to the event and to ErrorRepairListener with the code.
     */
    private void showErrorDialog(int errorCode, String errorMessage, Object... args) {

        int eventNo=1250 - errorCode;
        EventReporter.report(eventNo, errorMessage);
        JamLaunchActivity launchActivity = activity;
        String message= formatMessage(errorCode,args);
        ErrorRepairListener listener = new ErrorRepairListener(this,errorMessage,errorCode);
        Log2.showDialog(launchActivity, launchActivity.resourceLoader.getString("ERROR"), launchActivity.resourceLoader.getString(message),
                launchActivity.resourceLoader.getString("REPAIR"),
                launchActivity.resourceLoader.getString("QUIT"), listener);
    }

    /**
     * Download completion callback, also called by startDownload with 0 when nothing needs
     * fetching. On failure args[1] holds the message: codes -1, -2 and -6 become retry dialogs
     * with ERROR_LOGIC_FILE or ERROR_NETWORK, and any other code a repair dialog with
     * ERROR_UNKNOWN_NODE.
     */
    void onDownloadResult(int statusCode, Object... args) {
        int retryErrorCode;
        if (statusCode != 0) {

            String errorMessage = (String) args[1];

            switch (statusCode) {
                case -1:
                    retryErrorCode = ERROR_LOGIC_FILE;
                    break;
                case -2:
                    retryErrorCode = ERROR_NETWORK;
                    break;
                case -6:
                    retryErrorCode = ERROR_NETWORK;
                    break;
                default:
                    showErrorDialog(ERROR_UNKNOWN_NODE, errorMessage);
                    return;
            }
            showRetryDialog(errorMessage, retryErrorCode, new QuitListener(this));
            return;
        }
        EventReporter.report(1003, "");


        try {
                // The remote table is saved only after the downloads succeed, so the saved table
                // lists only files already in place; a null table skips the save and still
                // launches.
                if(remoteLogic!=null){
                    remoteLogic.save(logicFile);
                }
        } catch (IOException ex) {
            Log2.logException(ex);
            // A failed save offers a retry through LogicDeleteListener instead of launching.
            showRetryDialog(ex.toString(), ERROR_IO, new LogicDeleteListener(this));
            return;
        }

        launchGame();

    }

    /**
     * Reports event 1150 - errorCode, e.g. ERROR_NETWORK (-11) gives 1161, then shows RETRY and
     * QUIT, with retryListener wrapped in RetryDownloadListener along with the message and code.
     */
    void showRetryDialog(String errorMessage, int errorCode, RetryCallback retryListener, Object... args) {
        EventReporter.report(1150 - errorCode, errorMessage);

        JamLaunchActivity launchActivity = activity;
        String message = formatMessage(errorCode,args);
        RetryDownloadListener listener = new RetryDownloadListener(this,errorMessage,errorCode,retryListener);
        Log2.showDialog(launchActivity, launchActivity.resourceLoader.getString("ERROR"), launchActivity.resourceLoader.getString(message),
                launchActivity.resourceLoader.getString("RETRY"),
                launchActivity.resourceLoader.getString("QUIT"), listener);
    }

    /**
     * handle received or generated download tasks and run then.
     */
    private void startDownload(List tasks) {
        // An empty list counts as a finished download, so an update with no mismatches still saves
        // the table and launches.
        if (tasks.size() == 0) {
            onDownloadResult(0);
            return;
        }

        EventReporter.report(1002, "");

        int targetFileCount = tasks.size();
        LogicDownloader downloader = new LogicDownloader(remoteVersion.resQueryUrl, remoteVersion.resUrl, new DownloadSuccessListener(this), new DownloadProgressListener(this, targetFileCount));
        downloader.execute(tasks);
    }


    /**
     * Consumes the server's version JSON: rejects a nonzero code, fills remoteVersion, updates
     * labels and the event URL, then loads the local table and chooses between downloading remote
     * logic and launching. Any parse failure, such as a missing key or non-numeric version,
     * becomes a retry dialog with ERROR_VERSION_FETCH.
     */
    void applyVersionInfo(JSONObject versionJson) {

        statusReporter.update(STATE_DOWNLOADING);

        try {

            // code is optional; only a present value other than "0" is fatal.
            if (versionJson.has("code")) {
                String jsonCode = versionJson.get("code").toString();
                if (!jsonCode.equals("0")) {
                    showFatalError(ERROR_LAUNCH, "Got version.json error code:" + versionJson.get("code").toString());
                    return;
                }
            }

            remoteVersion = new RemoteVersionInfo();

            // Versions arrive as strings, so a non-numeric value throws into the catch below.
            remoteVersion.logicVersion = Integer.parseInt(versionJson.getString("lvlVersion"));
            remoteVersion.resUrl = (String) versionJson.get("resUrl");
            remoteVersion.resQueryUrl = ((String) versionJson.get("resQueryUrl") + "/" + activity.getApplication().getPackageName());
            remoteVersion.appVersion = Integer.parseInt(versionJson.getString("appVersion"));

            if (versionJson.has("saUrl")) {
                remoteVersion.saUrl = versionJson.getString("saUrl");
            } else {
                remoteVersion.saUrl = null;
            }

            JamLaunchActivity launchActivity = activity;
            // Labels read versionCode.installedLvl.logicVersion, e.g. 120.3.45; the local logic
            // version is still unknown here, hence the dash.
            String localVersionText = String.format("%d.%d.-", gameConfig.versionCode, gameConfig.installedLvl);
            String remoteVersionText = String.format("%d.%d.%d", remoteVersion.appVersion, gameConfig.installedLvl, remoteVersion.logicVersion);
            // Views are touched only while the activity is alive; isDestroyed exists from
            // JELLY_BEAN_MR1 on, so older systems check isFinishing alone.
            if (!launchActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !launchActivity.isDestroyed())) {
                if (launchActivity.newVersionLabel != null) {
                    launchActivity.newVersionLabel.setText(remoteVersionText);
                }
                if (launchActivity.oldVersionLabel != null) {
                    launchActivity.oldVersionLabel.setText(localVersionText);
                }
            }

            Log2.info("remote version info => remoteLogicVersion:" + remoteVersion.logicVersion);
            Log2.info("remote version info => resUrl:" + remoteVersion.resUrl);
            Log2.info("remote version info => resQueryUrl:" + remoteVersion.resQueryUrl);
            Log2.info("remote version info => appVersion:" + remoteVersion.appVersion);

            String eventUrl;

            if (remoteVersion.saUrl == null || remoteVersion.saUrl.isEmpty()) {

                String versionUrl = gameConfig.versionUrl;
                int idx1 = versionUrl.indexOf("/", 0);
                int idx2 = versionUrl.indexOf("/", idx1 + 1);
                int idx3 = versionUrl.indexOf("/", idx2 + 1);
                eventUrl = versionUrl.substring(0, idx3) + "/sa/1.gif";

            } else {

                eventUrl = remoteVersion.saUrl;
            }

            EventReporter.setUrl(eventUrl);

            EventReporter.report(1000, "");

        } catch (Exception ex) {
            Log2.logException(ex);

            showRetryDialog(ex.toString(), ERROR_VERSION_FETCH, new ExtractErrorListener(this));

            return;
        }

        // Runs only after remoteVersion is filled, which its labels need; on failure it has
        // already shown a dialog.
        if (!loadLocalLogic()) {

            Log2.error("can not load local logic file , abort process!" + remoteVersion.appVersion);

            return;
        }

        // Downloads only when the server's appVersion is not above the installed versionCode and
        // the local table is absent, older than lvlVersion, or lists files that fail verification;
        // installed 120 with server 121 launches without updating. verifyLocalLogic runs last
        // because it deletes mismatching files.
        if ((remoteVersion.appVersion <= gameConfig.versionCode) && ((localLogic == null) || (localLogic.getVersion() < remoteVersion.logicVersion) || (!verifyLocalLogic(localLogic)))) {
            downloadRemoteLogic();
            return;
        }
        launchGame();
    }


    /**
     * Expects a List of tasks as the third element of args and runs it on a downloader from
     * LogicDownloader.create().
     */
    private static void startDownloadTask(Object[] args) {
        List list = (List) args[2];
        LogicDownloader.create().execute(list);
    }

    /**
     * Checks the disk against the local table by passing it as the remote side of verifyLogicDiff.
     * On any mismatch the saved logic file and each mismatching file still present are deleted and
     * false is returned, so the remote logic is downloaded; an exception while deleting also
     * returns false.
     */
    private boolean verifyLocalLogic(LogicTable localLogic) {
        List needDownloadNodes = new ArrayList();
        List fileList = new ArrayList();
        int ret = verifyLogicDiff(localLogic, null, needDownloadNodes, fileList);
        if (ret > 0) {
            try {

                    logicFile.delete();
                    Iterator iterator = fileList.iterator();

                    while (iterator.hasNext()) {
                        File file = (File) iterator.next();
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    return false;

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;

            }
        }

        return true;
    }

    /**
     * Releases the activity, configuration and both logic tables and clears permission state;
     * nativeArch, remoteVersion, statusReporter and launchCallback are kept.
     */
    private void cleanup() {
        permissionResults.clear();
        activity = null;
        Log2.info("cleanup activity on cleanup activity: null");
        gameConfig = null;
        localLogic = null;
        remoteLogic = null;
    }

    /**
     * Offers only QUIT, handled by FatalErrorListener; unlike the other dialog helpers it reports
     * no event.
     */
    private void showFatalError(int errorCode, String errorMessage, Object... args) {
        JamLaunchActivity launchActivity = activity;
        String message = formatMessage(errorCode,args);
        FatalErrorListener listener = new FatalErrorListener(this,errorMessage,errorCode);
        Log2.showDialog(launchActivity, launchActivity.resourceLoader.getString("ERROR"), launchActivity.resourceLoader.getString(message),
                launchActivity.resourceLoader.getString("QUIT"), null, listener);
    }

    private void onSuccess() {
        checkEnvironment(0, "success");
    }

    /**
     * With write access already granted the flow continues at once; otherwise both storage
     * permissions are marked pending with 0 and requested under code 100 for
     * onRequestPermissionsResult to resume. Any exception becomes a failed check with -1.
     */
    void requestStoragePermission() {
        try {

            if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                checkEnvironment(0, "check permission success");
                return;
            }

            permissionResults.put("android.permission.READ_EXTERNAL_STORAGE", 0);
            permissionResults.put("android.permission.WRITE_EXTERNAL_STORAGE", 0);
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);

        } catch (Exception ex) {

            Log2.logException(ex);

            checkEnvironment(-1, ex.toString());
        }

    }

    /**
     * Finishes the activity when one is held, then ends the process with status 0.
     */
    void quitApp() {
        if (activity != null) {
            activity.finish();
        }
        System.exit(0);
    }

    /**
     * Creates the native library and logic directories when absent and returns true in every case.
     */
    private static boolean prepareDirectories() {
        Log2.info("readyPermissionAndDirectors ");

        if (!FileUtil.getNativeLibDir().exists()) {
            FileUtil.getNativeLibDir().mkdirs();
        }
        if (!FileUtil.getLogicDir().exists()) {
            FileUtil.getLogicDir().mkdirs();
        }

        return true;
    }

    /**
     * Finds the native arch and extracts the packaged native libraries, resources and logic.lvl;
     * needs gameConfig and logicFile set. A failed arch lookup only logs and returns false, while
     * an IOException shows a fatal ERROR_IO dialog; either way checkEnvironment stops before the
     * query.
     */
    private boolean prepareSystem() {

        Log2.info("readySystem ");

        statusReporter.update(STEP_VERSION_QUERY);
        try {

            // The stamp is named after the installed lvl, e.g. 3.extracted, so a package with a
            // new lvl has no stamp yet and is extracted again.
            File nativeLibArchTest = new File(FileUtil.getStampDir(), gameConfig.installedLvl + ".extracted");
            nativeArch = calcNativeArch(nativeLibArchTest);
            if (nativeArch == null || nativeArch.length() == 0) {
                Log2.error("can not get native library load arch name.");
                return false;
            }

            // An undecided emulatorInfo of -1 becomes 1 when the arch is x86.
            if (AppContext.emulatorInfo == -1 && nativeArch.equals("x86")) {
                AppContext.emulatorInfo = 1;
            }

            Log2.info("calc the native library arch name:" + nativeArch);

            FileUtil.setArchName(nativeArch);

            // Force is true only when no stamp exists for this lvl.
            boolean force = !nativeLibArchTest.exists();

            if (!prepareDirectories()) {
                return false;
            }

            Log2.info(" extract stamp :" + nativeLibArchTest.getAbsolutePath() + " exsit:" + nativeLibArchTest.exists() + " force copy :" + force);


            AppUtil.extractFiles(activity, FileUtil.getNativeLibDir(), force);
            AppUtil.extractFiles(AppUtil.getContext(), FileUtil.getResourceDir(), force);
            FileUtil.copyAsset(AppUtil.getContext(), "logic.lvl", logicFile, force);
            // Written last, so a failed copy leaves no stamp and the next run forces extraction
            // again; calcNativeArch reads this content back later.
            FileUtil.writeFile(nativeArch, nativeLibArchTest);

        } catch (IOException ex) {

            Log2.logException(ex);
            Log2.error("can not write 2 native libs dir, :" + ex.toString());
            showFatalError(ERROR_IO,ex.toString());

            return false;
        }

        Log2.info("readySystem ok");
        return true;
    }

    /**
     * Builds gameConfig from package.json, platform.json and the APPID metadata; the JSON assets
     * are parsed once and cached in AppContext for the rest of the process. Any failure shows a
     * fatal ERROR_CONFIG dialog and returns false.
     */
    private boolean loadConfiguration() {
        Log2.info("loadConfiguration ");

        statusReporter.update(STATE_LOADING);

        gameConfig = new LauncherConfig();
        try {

            if (AppContext.platformConfig == null) {
                StringWriter platformWriter = new StringWriter();
                FileUtil.readAsset(AppUtil.getContext(), "platform.json", platformWriter);
                AppContext.platformConfig=new JSONObject(platformWriter.toString());
                platformWriter.close();
            }
            if (AppContext.packageConfig == null) {
                StringWriter packageWriter = new StringWriter();
                FileUtil.readAsset(AppUtil.getContext(), "package.json", packageWriter);
                AppContext.packageConfig=new JSONObject(packageWriter.toString());
                packageWriter.close();
            }

            gameConfig.versionCode = Integer.parseInt(AppContext.packageConfig.getString("versionCode"));

            gameConfig.installedLvl = Integer.parseInt(AppContext.packageConfig.getString("lvl"));



            // With no bdm key the primary URL is the empty string.
            gameConfig.versionUrl = (AppContext.platformConfig.has("bdm") ? AppContext.platformConfig.getString("bdm") : "");

            if (AppContext.platformConfig.has("bdms")) {


                JSONArray mirrorArray = AppContext.platformConfig.getJSONArray("bdms");

                // Index 0 holds the primary URL and each bdms entry follows, so two mirrors give
                // length 3 for queryVersion to walk in order.
                gameConfig.versionUrls = new String[mirrorArray.length()+1];

                gameConfig.versionUrls[0]=gameConfig.versionUrl;

                for(int i=0;i<mirrorArray.length();i++){
                    gameConfig.versionUrls[i+1]=mirrorArray.getString(i);
                }

            }



            gameConfig.appId = MetaDataReader.getMetaData(activity.getApplicationContext(), "APPID");
            gameConfig.game = AppContext.packageConfig.getString("game");

            JamLaunchActivity launchActivity = activity;
            // Until the server answers, the new label shows :-.-.- and the old one
            // versionCode.installedLvl.-.
            String localVersionText = String.format("%d.%d.-", gameConfig.versionCode, gameConfig.installedLvl);
            if (!launchActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !launchActivity.isDestroyed())) {
                if (launchActivity.newVersionLabel != null) {
                    launchActivity.newVersionLabel.setText(":-.-.-");
                }
                if (launchActivity.oldVersionLabel != null) {
                    launchActivity.oldVersionLabel.setText(localVersionText);
                }
            }

            Log2.info("package info => versionCode:" + gameConfig.versionCode);
            Log2.info("package info => installedLvl:" + gameConfig.installedLvl);

            Log2.info("package info => versionUrl:" + gameConfig.versionUrl);
            Log2.info("package info => sdkAppID:" + gameConfig.appId);

        } catch (Exception localException) {
            Log2.logException(localException);
            showFatalError(ERROR_CONFIG, localException.toString());
            return false;
        }

        Log2.info("loadConfiguration ok");
        return true;
    }


    /**
     * Parses logicFile into localLogic when it exists and refreshes both labels, reading
     * remoteVersion. A missing file returns true with localLogic untouched; a read or parse
     * failure shows a repair dialog with ERROR_LOCAL_LOGIC and returns false.
     */
    final boolean loadLocalLogic() {
        if (logicFile.exists()) {
            try {
                localLogic = new LogicTable();

                StringWriter logicWriter = new StringWriter(1024);
                FileUtil.readFile(logicFile, logicWriter);
                localLogic.parse(logicWriter.toString());

                JamLaunchActivity launchActivity = activity;
                String localVersionText = String.format("%d.%d.%d", gameConfig.versionCode, gameConfig.installedLvl, localLogic.getVersion());
                String remoteVersionText = String.format("%d.%d.%d", remoteVersion.appVersion, gameConfig.installedLvl, remoteVersion.logicVersion);
                if (!launchActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !launchActivity.isDestroyed())) {
                    if (launchActivity.newVersionLabel != null) {
                        launchActivity.newVersionLabel.setText(remoteVersionText);
                    }
                    if (launchActivity.oldVersionLabel != null) {
                        launchActivity.oldVersionLabel.setText(localVersionText);
                    }
                }

                Log2.info("local logic version info => version:" + localLogic.getVersion());

            } catch (Exception ex) {
                Log2.logException(ex);
                showErrorDialog(ERROR_LOCAL_LOGIC, ex.toString());
                return false;
            }
        }
        return true;
    }

    final void downloadRemoteLogic() {

        statusReporter.update(STATE_VERIFYING);
        // x is whole hours since the epoch, e.g. 7200000 ms gives 2, so the URL changes once an
        // hour; the path names lvlVersion, as in resUrl/logic/45.lvl.
        String uriPath = remoteVersion.resUrl + "/logic/" + remoteVersion.logicVersion + ".lvl?x=" + System.currentTimeMillis() / 3600000L;
        new LogicFileFetcher( uriPath, new LogicFetchListener(this)).execute();
    }

    /**
     * Turns each file that differs from remoteLogic into a download task for startDownload;
     * remoteLogic must be set, since verifyLogicDiff reads its version.
     */
    void startUpdate() {

        EventReporter.report(1001, "");

        statusReporter.update(STATE_READY);

        List downloadTasks = new ArrayList();
        List nodes = new ArrayList();
        List files = new ArrayList();

        if (verifyLogicDiff(remoteLogic, localLogic, nodes, files) > 0) {

            LogicNode localNode;

            for (int k = 0; k < files.size(); k++) {
                LogicNode remoteNode = (LogicNode) nodes.get(k);
                String zipPath = remoteNode.zipPath;
                boolean zipedRes = (zipPath != null && zipPath.isEmpty() == false);

                // Zipped entries come from logic_zip, others from logic, under the node's own
                // version: version 12 and path res/a.png without zipPath give
                // resUrl/logic/12/res/a.png.
                String fileUrl = remoteVersion.resUrl + (zipedRes ? "/logic_zip/" : "/logic/") + remoteNode.version + "/" + remoteNode.path;

                if (localLogic == null) {
                    localNode = null;
                } else {
                    localNode = localLogic.findByPath(remoteNode.path);
                }

                // The local version is -1 when there is no local table or no entry for this path.
                LogicDownloadItem task = new LogicDownloadItem(remoteNode.path, fileUrl, (File) files.get(k), remoteNode.size, remoteNode.hash, localNode == null ? -1 : localNode.version, remoteNode.version, remoteNode.zipPath, remoteNode.zipHash);
                downloadTasks.add(task);
            }
        }


        startDownload(downloadTasks);

    }

    /**
     * Repeats the success tail of onDownloadResult: saves remoteLogic when present and launches,
     * or offers another retry if saving fails.
     */
    void retryLogicDownload() {

        try {
            if(remoteLogic!=null){
               remoteLogic.save(logicFile);
            }
        } catch (IOException ex) {
            Log2.logException(ex);
            showRetryDialog(ex.toString(), ERROR_IO, new LogicDeleteListener(this));
            return;
        }

        launchGame();

    }
    /**
     * Reports the last two progress steps and calls the launch callback with 0; an exception from
     * the callback becomes a fatal ERROR_PERMISSION dialog.
     */
    final void launchGame() {

        statusReporter.update(STEP_ENV_CHECK);
        try{

            statusReporter.update(STEP_CONFIG_LOAD);
            launchCallback.onLaunch(0);

        }catch (Exception ex){
            Log2.logException(ex);
            showFatalError(ERROR_PERMISSION, ex.toString());
        }
    }

    /**
     * For ERROR_EXTRACT, ERROR_UNKNOWN_NODE, ERROR_LOCAL_LOGIC and ERROR_VERSION_CODE it first
     * deletes the native library dir, resource dir and saved logic file; a failed delete ends in a
     * fatal ERROR_CLEANUP dialog, otherwise the flow restarts.
     */
    public final void cleanupFiles(int errorCode) {

        if ((errorCode == ERROR_EXTRACT) || (errorCode == ERROR_UNKNOWN_NODE) || (errorCode == ERROR_LOCAL_LOGIC) || (errorCode == ERROR_VERSION_CODE)) {
            try {
                FileUtil.deleteRecursively(FileUtil.getNativeLibDir());
                FileUtil.deleteRecursively(FileUtil.getResourceDir());
                FileUtil.deleteRecursively(logicFile);
            } catch (IOException ex) {

                Log2.logException(ex);
                Log2.error(ex.toString());

                showFatalError(ERROR_CLEANUP, ex.toString());

                return;
            }
        }

        checkEnvironment(0, "success");

    }

    /**
     * For code 100 each tracked permission is recorded as 1 if granted or -1 if not, and untracked
     * answers are ignored. The flow continues only when every tracked entry is 1; each denied
     * entry calls checkEnvironment with -2, an entry still at 0 blocks success without a dialog,
     * and with nothing tracked the flow continues.
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Integer statusCode;
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissionResults.containsKey(permissions[i])) {
                    permissionResults.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : -1);
                }
            }
        }

        boolean requestResult = true;

        // request results got, check them.
        for (String permission : permissionResults.keySet()) {
            statusCode = permissionResults.get(permission);

            if (statusCode != 1) {
                requestResult = false;
            }

            if (statusCode <0) {
                checkEnvironment(-2, "request permission failed:" + permission);
            }
        }

        if (requestResult) {
            checkEnvironment(0, "request permission success");
        }

    }

    /**
     * Both callbacks are stored before checkEnvironment runs, since loadConfiguration reports
     * progress through statusReporter and launchGame calls launchCallback.
     */
    public final void setCallbacks(StatusReporter statusReporter, LaunchCallback listener) {
        this.launchCallback = listener;
        this.statusReporter = statusReporter;
        checkEnvironment(0, "success");
    }

}
