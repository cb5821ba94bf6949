package com.el.alfa.aslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the part of Android that Robolectric leaves out: it starts each service that the
 * app started, one instance per class as Android keeps it, and lets IntentServices finish their
 * work, while the main looper runs.
 */
final class Host {
    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    private static Object application;
    private static int startId;

    private Host() {
    }

    /** The running instance of a service class, created as Android creates it. */
    static synchronized <T extends Service> T service(Class<T> serviceClass) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            lastStartIds.clear();
        }
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** Restarts the app: a new process, with new services and no singletons, on the same files. */
    static synchronized void restart() {
        services.clear();
        lastStartIds.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TestApplication.newProcess();
    }

    /** Runs the app's started services and the main looper until nothing is left to do. */
    static void run() {
        runUntil(Host::quiet);
    }

    /** Starts the services that the app started and runs the main looper until done answers true. */
    @SuppressWarnings("unchecked")
    static void runUntil(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (intent != null && intent.getAction() == null && !isIntentService(intent)) {
                    continue;  // Robolectric lists each bindService intent among the started ones
                } else if (intent != null) {
                    Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                    synchronized (Host.class) {
                        lastStartIds.put(service, ++startId);
                    }
                    service.onStartCommand(intent, 0, startId);
                } else if (done.call()) {
                    return;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("the app did not finish its work in time");
    }

    private static boolean isIntentService(Intent intent) throws ClassNotFoundException {
        return IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
    }

    /** True when every IntentService has handled its last intent and the main looper is idle. */
    private static synchronized boolean quiet() {
        for (Map.Entry<Service, Integer> entry : lastStartIds.entrySet()) {
            if (entry.getKey() instanceof IntentService
                    && shadowOf(entry.getKey()).getStopSelfId() != entry.getValue()) {
                return false;
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }
}
