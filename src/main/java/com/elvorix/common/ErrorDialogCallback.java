/*
 * Closes the activity whichever button is pressed, because the button value it receives is
 * ignored.
 */
package com.elvorix.common;

import android.app.Activity;

import com.elvorix.util.DialogListener;

/** OK finishes the activity. */
final class ErrorDialogCallback implements DialogListener {
    private final Activity activity;

    ErrorDialogCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(int button) {
        activity.finish();
    }
}
