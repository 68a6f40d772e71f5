package com.lanveria.unity.shell;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.lanveria.unity.app.UnityApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the app's own Application, started as in a new process. Robolectric keeps library
 * statics between tests, so without this the LocalBroadcastManager (its receivers, its context),
 * the WorkManager of an earlier test's Application, with the work it scheduled, and ORMLite's
 * database helper, on an earlier test's database file, would answer.
 */
public class FreshApplication extends UnityApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "wasClosed", false);
        super.onCreate();
    }
}
