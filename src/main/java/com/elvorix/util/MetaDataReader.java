/*
 * Wraps PackageManager lookups for the running app, turning a missing package or missing manifest
 * meta-data into null or a default value instead of an exception.
 */
package com.elvorix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Reads the application's manifest meta-data and package info. */
public final class MetaDataReader {

    /** The meta-data value as a String, whatever its type, or null when absent. */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, so it is checked
            // before get; a numeric value comes back as its decimal string.
            Object value = ai.metaData == null ? null : ai.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Flags 0 asks for the basic package info only; null means no package of that name is
     * installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context, context.getPackageName());
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context, context.getPackageName());
        return pi == null ? "" : pi.versionName;
    }
}
