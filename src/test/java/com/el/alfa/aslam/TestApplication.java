package com.el.alfa.aslam;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * Each Robolectric test runs in a new Application, but in the same class loader: this one
 * starts each test as a new process would, without the singletons of an earlier test (the
 * LocalBroadcastManager, with the receivers of its services, and the named audio caches).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        newProcess();
    }

    /** Forgets the singletons, as a new process of the app starts without them; files stay. */
    static void newProcess() {
        try {
            clear(LocalBroadcastManager.class.getDeclaredField("mInstance"));
            clear(AudioCacheService.class.getDeclaredField("cacheMaps"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, null);
    }
}
