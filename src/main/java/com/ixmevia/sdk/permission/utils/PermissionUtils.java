/*
 * Checks each permission against the current process's pid and uid and keeps the ones not granted,
 * in input order.
 */
package com.ixmevia.sdk.permission.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    // The permissions of the array that the app has not been granted.
    public static List<String> findDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        // A null array means there is nothing to check, so an empty list comes back; a permission
        // that appears twice in the array appears twice in the result.
        if (permissions == null) {
            return denied;
        }
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
