/*
 * Holds the application and the update switch set by init, builds the launcher's ResourceHelper
 * and extracts packaged files into the launcher's folders. extractFiles decides what to copy by
 * comparing the target folder with FileUtil's native folder, so a caller must pass that exact
 * folder to get the libraries.
 */
package com.elvorix.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.elvorix.resources.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The application, the update switch, the launcher's resources and the extraction of packaged files. */
public final class AppUtil {
    /** Set by init from the "Update.Enabled" meta-data; on unless it says false. */
    public static boolean updateEnabled = true;
    private static Application application;

    public static void init(Application app) {
        application = app;
        // A missing value also leaves updates on, because equalsIgnoreCase on null is false;
        // "FALSE" in any case turns them off.
        updateEnabled = !"false".equalsIgnoreCase(MetaDataReader.getMetaData(app, "Update.Enabled"));
    }

    public static Context getContext() {
        return application;
    }

    public static ResourceHelper loadResources(Activity activity, ClassLoader classLoader) {
        return new ResourceHelper(activity.getResources(), classLoader, activity.getPackageName());
    }

    /**
     * Into the native folder: every .so the system installed. Into the resource folder: each
     * resource (type 2) entry of the packaged logic.lvl, flattened to its file name. A file is
     * written when force is set or when it is missing.
     */
    public static void extractFiles(Context context, File folder, boolean force) throws IOException {
        // File.equals compares paths, so only a folder with the same path as FileUtil's native
        // folder selects this branch.
        if (folder.equals(FileUtil.getNativeLibDir())) {
            File[] libs = new File(context.getApplicationInfo().nativeLibraryDir).listFiles();
            // listFiles returns null for a missing or unreadable folder, and then nothing is
            // copied.
            for (File lib : libs == null ? new File[0] : libs) {
                File target = new File(folder, lib.getName());
                if (lib.getName().endsWith(".so") && (force || !target.exists())) {
                    FileUtil.copyStream(new FileInputStream(lib), target);
                }
            }
            return;
        }
        LogicTable packaged = new LogicTable();
        packaged.load(FileUtil.openAsset(context, "logic.lvl"));
        List nodes = new ArrayList();
        packaged.collectNodes(2, nodes);
        for (Object item : nodes) {
            LogicNode node = (LogicNode) item;
            // Folders in the path are dropped, so two entries with the same file name share one
            // target: with force the later entry overwrites, without it the first one is kept.
            File target = new File(folder, new File(node.path).getName());
            if (force || !target.exists()) {
                // Passes force as true because the check for force or a missing target was already
                // made above.
                FileUtil.copyAsset(context, node.path, target, true);
            }
        }
    }
}
