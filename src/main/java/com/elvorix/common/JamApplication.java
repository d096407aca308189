/*
 * Application subclass that, on creation, stores the app class loader in a static field, then
 * initializes app context, crash reporting and the file and app utilities, reporting event 100
 * before the utilities and event 102 after them.
 */
package com.elvorix.common;

import android.app.Application;

import com.elvorix.AppContext;
import com.elvorix.report.CrashReporter;
import com.elvorix.report.EventReporter;
import com.elvorix.util.AppUtil;
import com.elvorix.util.FileUtil;

public class JamApplication extends Application {
    public static ClassLoader classLoader;

    /** Implemented in native code. */
    public static native int bin(String pkg, String sig, String pat);

    /** Implemented in native code. */
    public static native int file(String path);

    /**
     * Public and static so the same startup sequence can run for any Application instance, not
     * just this one.
     */
    public static void initOnCreate(Application application) {
        classLoader = application.getClassLoader();
        AppContext.initGlobal(application);
        CrashReporter.init(application);
        EventReporter.report(100, "");
        FileUtil.init(application);
        AppUtil.init(application);
        EventReporter.report(102, "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initOnCreate(this);
    }
}
