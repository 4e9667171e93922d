package com.talritor.com;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by the app's local services; a client casts getService() to the service it
 * bound (AudioService or AudioCacheService).
 */
public class ServiceBinder extends Binder {
    /**
     * A client in the same process reaches the service object directly through this reference.
     */
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
