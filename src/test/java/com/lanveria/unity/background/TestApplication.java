package com.lanveria.unity.background;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.lanveria.unity.app.UnityApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the app as it starts in a new process. LocalBroadcastManager, WorkManager and Play
 * services' API manager are process-wide singletons holding the first app they saw: without this,
 * each later test's app would send its broadcasts and run its workers through an earlier test's app
 * (its receivers, prefs, database and package manager). Play services also keeps the manifest
 * version it read once, which stays 0 when a location worker left running read it while a test was
 * torn down.
 */
public class TestApplication extends UnityApplication {
    @Override
    public void onCreate() {
        forgetSingletons();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(),
                "com.google.android.gms.common.internal.zzag"), "zzb", false);
        super.onCreate();
    }

    /** Also run after each test, so whatever test comes next starts from none of ours. */
    public static void forgetSingletons() {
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
     * worker it means with Workers.run. (Location work would wait on Play services, absent here.)
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).setExecutor(work -> { }).build();
    }
}
