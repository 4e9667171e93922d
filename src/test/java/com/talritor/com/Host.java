package com.talritor.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part that Robolectric leaves out: each service of the manifest is created once, its binder
 * answers bindService, and every intent given to startService reaches its onStartCommand. Nothing more.
 */
public final class Host {
    /**
     * null answers binds made with no action; the other two are the actions the screens bind with.
     */
    private static final String[] BIND_ACTIONS =
            {null, "com.talritor.com.audio.action.START", "com.talritor.com.audio.action.PLAY"};
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows with each delivered intent, so every onStartCommand call gets a new start id.
     */
    private int startId;

    public Host(Application app) throws Exception {
        this.app = app;
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Goes through service() so the instance that binds is the same one that later
            // receives started intents.
            IBinder binder = service(info.name).onBind(intent);
            if (binder != null) {
                // Android binds an explicit intent by its component whatever its action; Robolectric also
                // matches the action, so the actions the screens bind with are answered too.
                for (String action : BIND_ACTIONS) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(intent).setAction(action), new ComponentName(app, info.name), binder);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            // The cast is unchecked; asking for the wrong type fails with ClassCastException where
            // the result is used.
            service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            services.put(className, service);
        }
        return (T) service;
    }

    /** Hands each recorded startService intent to its service until none is left, then lets the work finish. */
    public void run() throws Exception {
        // At most 20 intents are delivered, so services that keep starting each other cannot loop
        // forever; any left stay queued.
        for (int round = 0; round < 20; round++) {
            // Idling first lets work posted in the previous round record its startService intents
            // before the next one is read.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService handles intents on its own looper, so that looper is idled to
                // run the work before returning.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }
}
