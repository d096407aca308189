/*
 * Carries the ECService instance, so a client bound to it can reach the service directly through
 * getService.
 */
package com.elvorix.common;

import android.os.Binder;

/** The binder ECService returns: it holds the service. */
public final class ECBinder extends Binder {
    private final ECService service;

    ECBinder(ECService service) {
        this.service = service;
    }

    public ECService getService() {
        return service;
    }
}
