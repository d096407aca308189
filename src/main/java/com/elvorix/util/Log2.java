/*
 * Wraps android.util.Log under one tag with a level filter, and adds long toasts and modal one- or
 * two-button dialogs that report presses to a DialogListener.
 */
package com.elvorix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

/** The launcher's log with a level (0 debug, 1 warning, 2 error), toasts and dialogs. */
public final class Log2 {
    private static final String TAG = "Elvorix";
    /**
     * At 0 everything is logged; setLevel(1) drops debug and info but keeps warnings, and 2 keeps
     * only errors.
     */
    private static int level = 0;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void debug(String msg) {
        if (level <= 0) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (level <= 0) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (level <= 1) {
            Log.w(TAG, msg);
        }
    }

    /**
     * Errors ignore the level and are always logged.
     */
    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Exception e) {
        trace(e);
    }

    public static void trace(Throwable t) {
        // Passing the throwable as well logs its stack trace, not only its message.
        Log.e(TAG, t.toString(), t);
    }

    public static void alert(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** Shows the dialog on the UI thread; cancelText null shows the OK button alone. */
    public static void showDialog(final Activity activity, final String title, final String message, final String okText,
                                  final String cancelText, final DialogListener listener) {
        // Posting to the UI thread lets code on any thread call this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One handler serves both buttons, and the listener tells them apart by which.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(which);
                    }
                };
                // The dialog is not cancelable, so the back key or a tap outside can not close it
                // and the listener always hears a button.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(okText, onClick);
                if (cancelText != null) {
                    builder.setNegativeButton(cancelText, onClick);
                }
                builder.show();
            }
        });
    }
}
