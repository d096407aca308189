/*
 * A started service that, when its intent carries the int extra action equal to 1, opens the app's
 * launch activity in a new task; any other start just stops the service.
 */
package com.elvorix.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvorix.util.Log2;

/** Runs in its own process: on action 1 it starts the app's launch activity again, then stops. */
public class JamService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("action", 0) == 1) {
            Log2.info("restart app after crash");
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A service has no task of its own, so starting an activity from it needs NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
        stopSelf();
        // NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
