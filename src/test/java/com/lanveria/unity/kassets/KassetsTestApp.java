package com.lanveria.unity.kassets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.lanveria.unity.app.UnityApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app as these tests start it. LocalBroadcastManager, WorkManager and Play services' API
 * manager are process-wide singletons holding the first app they saw: without this, each later
 * test's app would send its broadcasts and run its workers through an earlier test's app (its
 * receivers, prefs, database and package manager).
 */
public class KassetsTestApp extends UnityApplication {
    @Override
    public void onCreate() {
        forgetSingletons();
        super.onCreate();
    }

    /** Also run after each test, so whatever test comes next starts from none of ours. */
    static void forgetSingletons() {
        for (Class<?> singleton : new Class<?>[] {LocalBroadcastManager.class, WorkManagerImpl.class, GoogleApiManager.class}) {
            for (Field f : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == singleton) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * WorkManager queues what the app enqueues but runs none of it by itself: a test runs the
     * worker it means with Workers.run. (A WIQ event enqueues a location request, which would call
     * Play services, absent here.)
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).setExecutor(work -> { }).build();
    }
}
