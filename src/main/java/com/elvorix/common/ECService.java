/*
 * Bound service that gives each binding client a new ECBinder wrapping this service instance.
 */
package com.elvorix.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class ECService extends Service {
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent i) {
        return new ECBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
