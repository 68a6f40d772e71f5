package com.lanveria.unity.comms;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import com.lanveria.unity.app.UnityApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the app as it starts in a new process. Robolectric keeps library statics between
 * tests: LocalBroadcastManager and WorkManager would serve this test's app with an earlier test's
 * context (its receivers, prefs and database), and Play services keeps the manifest version it read
 * once, which stays 0 when a location worker left running read it while a test was torn down.
 * WorkManager queues what the app enqueues but runs nothing by itself: the tests run the workers
 * they mean (Workers), since location work would wait on Play services, absent here.
 */
public class FreshApplication extends UnityApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(),
                "com.google.android.gms.common.internal.zzag"), "zzb", false);
        super.onCreate();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setExecutor(work -> { }).build();
    }
}
