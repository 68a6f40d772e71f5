package com.lanveria.unity.shell;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.TestApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the app's own Application, started as in a new process, as TestApplication starts
 * it, but with WorkManager running the work the app schedules, and with ORMLite's database helper,
 * which would still hold an earlier test's database file, dropped too.
 */
public class FreshApplication extends UnityApplication {
    @Override
    public void onCreate() {
        TestApplication.forgetSingletons();
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "wasClosed", false);
        super.onCreate();
    }
}
