/*
 * Reads the screen's pixel size from the context's resource display metrics.
 */
package com.elvorix.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtil {

    /** Fills size with the screen's width and height in pixels. */
    public static void fillScreenSize(Context context, int[] size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // size must have at least two slots: index 0 receives the width and index 1 the height.
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;
    }

    public static int[] getScreenSize(Activity activity) {
        // A fresh array on each call, so callers can keep it.
        int[] size = new int[2];
        fillScreenSize(activity, size);
        return size;
    }
}
