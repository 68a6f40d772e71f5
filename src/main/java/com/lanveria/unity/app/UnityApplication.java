/*
 * Application entry point. It sets the static singleton, initializes Firebase and logging, and
 * installs an uncaught-exception handler that prints the crash and then hands it on. It also
 * creates the notification channel and subscribes receivers to app actions on one shared
 * LocalBroadcastManager before scheduling background services. The order in onCreate matters:
 * instance and the broadcast manager must be set before anything reads them through the static
 * accessors. It also supplies the WorkManager configuration, naming the app's package as the
 * default process.
 */
package com.lanveria.unity.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.ProductFlavor;
import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.comms.communicators.identicomsmsevent.IdenticomSmsEventCommunicator;
import com.lanveria.unity.location.LocationStateManager;
import com.lanveria.unity.orm.IdenticomSmsEvent;
import com.lanveria.unity.orm.MobiEvent;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.safety.SafetyCheck;
import com.lanveria.unity.date.NetworkProblemNotifier;
import com.lanveria.unity.date.PreferenceStore;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.LoggerFactory;

public class UnityApplication extends Application implements Configuration.Provider {
    // WorkManager starts on demand with this configuration (its start-up provider is not declared)
    @Override
    public Configuration getWorkManagerConfiguration() { return new Configuration.Builder().setDefaultProcessName(getPackageName()).build(); }


    //
    // Unity App Singleton
    //

    public static UnityApplication instance = null;

    // Handler that was installed before ours, called after logging a crash
    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    //
    // Global local broadcast manager
    //

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Goes through the singleton, so it works only after onCreate has assigned instance; before
     * then it throws NullPointerException.
     */
    public static LocalBroadcastManager getBroadcastManager() { return instance.localBroadcastManager; }

    //
    // BroadcastReceivers
    //

    private BroadcastReceiver networkProblemReceiver;

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions post without a channel, so
        // nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Notifications must use this same fixed id to land in the channel. Creating a channel
        // whose id already exists adds no duplicate, so running this on every start is harmless.
        NotificationChannel channel = new NotificationChannel("com.lanveria.unity", name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Several actions reach more than one receiver. For example ACTION_RED_ALERT_ACTIVATED goes to
     * MobiEvent, IdenticomSmsEvent and BackgroundOrchestrator, and ACTION_PROFILE_CHANGED goes to
     * ProductFlavor, LocationStateManager and BackgroundOrchestrator; the local manager delivers
     * each broadcast to every matching registration.
     */
    private void registerReceivers() {
        //
        // WiqEvent receivers
        //
        WiqEvent wiqEventReceiver = new WiqEvent();
        // One receiver object is registered once per filter, so a single WiqEvent instance gets
        // every action listed in this block.
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_IN"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_OUT"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_SAFETY_CHECK"));
        // ACTION_AMBER_ALERT_ACTIVATED is also registered for MobiEvent below, so one amber alert
        // reaches both receivers.
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_RECORDED_ITEM"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_NEW_ITEM"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_NEW_KASSET"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_UPDATE_KASSET"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_NEW_KASSET_FIELD"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_NEW_CASE"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_NEW_CASE_KASSET"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.inventory.ACTION_UPDATE_CASE_KASSET"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.media.ACTION_TAGGED_ITEM"));

        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.jobs.ACTION_JOB_SAVED"));
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.jobs.ACTION_JOB_SYNC"));

        // This is a separate action from ACTION_LOCATION_ACQUIRED, which goes to the MobiEvent and
        // IdenticomSmsEvent receivers instead.
        localBroadcastManager.registerReceiver(wiqEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED"));

        //
        // MobiEvent receiver
        //
        MobiEvent mobiEventReceiver = new MobiEvent();
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRE_FAILED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED"));
        localBroadcastManager.registerReceiver(mobiEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED"));

        // IdenticomSmsEvent receiver, and the sent-callback receiver of its communicator
        IdenticomSmsEvent smsEventReceiver = new IdenticomSmsEvent();
        localBroadcastManager.registerReceiver(smsEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED"));
        localBroadcastManager.registerReceiver(smsEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED"));
        localBroadcastManager.registerReceiver(smsEventReceiver, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED"));
        localBroadcastManager.registerReceiver(smsEventReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_SAFETY_CHECK"));
        // These two registrations use the Context and not the local manager: the battery-low
        // broadcast is sent by the system and never passes through LocalBroadcastManager.
        registerReceiver(smsEventReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        // Registered with the Context, so this action arrives through ordinary sendBroadcast,
        // including broadcasts fired from a PendingIntent, and not through the local manager.
        registerReceiver(new IdenticomSmsEventCommunicator(), new IntentFilter("com.lanveria.unity.comms.communicators.identicomsmsevent.ACTION_IDENTICOM_SMS_CALLBACK"));

        //
        // Safety check receiver
        //
        SafetyCheck safetyCheckReceiver = new SafetyCheck();
        localBroadcastManager.registerReceiver(safetyCheckReceiver, new IntentFilter("com.lanveria.unity.safety.ACTION_SAFETY_CHECK_PROMPT"));
        // SafetyCheck shares check-in and check-out with WiqEvent and BackgroundOrchestrator, and
        // it alone of these receivers listens for logout.
        localBroadcastManager.registerReceiver(safetyCheckReceiver, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_IN"));
        localBroadcastManager.registerReceiver(safetyCheckReceiver, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_OUT"));
        localBroadcastManager.registerReceiver(safetyCheckReceiver, new IntentFilter("com.lanveria.unity.status.ACTION_LOGOUT"));


        // This instance overwrites two preferences on each profile change; it is a different
        // object from the one used for init() in onCreate.
        ProductFlavor receiver = new ProductFlavor();
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));

        //
        // Location state manager
        //
        LocationStateManager stateManager = new LocationStateManager();
        localBroadcastManager.registerReceiver(stateManager, new IntentFilter("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));

        //
        // BackgroundOrchestrator
        //
        BackgroundOrchestrator bo = new BackgroundOrchestrator();
        // BackgroundOrchestrator reacts to profile, red-alert, location and check-in/out changes,
        // which are the same kinds of change that can alter what background work should run.
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED"));
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED"));
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED"));
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED"));

        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_IN"));
        localBroadcastManager.registerReceiver(bo, new IntentFilter("com.lanveria.unity.status.ACTION_CHECK_OUT"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup, because AppStorage and getBroadcastManager reach the
        // app through this static field.
        instance = this;

        // Must be set before the network-problem registration and registerReceivers below, which
        // both use this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Firebase's start-up provider may not have run (a host without providers)
        FirebaseApp.initializeApp(this);

        //
        // Set default log level from preferences
        //
        Logger root = (Logger)LoggerFactory.getLogger("com.lanveria");
        // The stored level is an Integer defaulting to Level.INFO_INTEGER; Level.toLevel turns an
        // unknown number into DEBUG.
        root.setLevel(Level.toLevel(PreferenceStore.get(this, "LogLevel", Level.INFO_INTEGER).intValue()));

        // Tests the debuggable flag of the installed application info.
        boolean DEBUG = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        //
        // Debug builds log everything
        //
        if (DEBUG) {
            // Replaces whatever level the preference set just above, so on these builds the stored
            // LogLevel has no effect.
            root.setLevel(Level.DEBUG);
        }

        //
        // Release builds tag crash reports with the signed in user
        //
        if (!DEBUG) {
            // The stored email is used as both a custom key and the user id; it is empty when
            // nobody is signed in, since the default is "".
            FirebaseCrashlytics.getInstance().setCustomKey("UserEmail", PreferenceStore.get(this, "UserEmail", ""));
            FirebaseCrashlytics.getInstance().setUserId(PreferenceStore.get(this, "UserEmail", ""));
        }

        //
        // Default uncaught exception handler to log error messages and traces
        //
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler (new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e)  {
                // The message is built inside a try so that a failure while formatting is logged
                // and still falls through to the hand-over below.
                try {
                    String errorText = "Error Thread "+thread.getName()+" crashed with exception "+e.toString();

                    StringWriter sw = new StringWriter();
                    // Writing the trace into a StringWriter captures the full stack, causes
                    // included, as text.
                    e.printStackTrace(new PrintWriter(sw));
                    errorText += ": Stack: "+sw.toString();

                    // Goes to standard output and not to the logback logger.
                    System.out.println("Fatal Error: "+errorText);
                } catch (Exception ex) {
                    // getClass() here is the anonymous handler class, so the log tag is its
                    // generated name.
                    Log.e(getClass().getName(), "Error informing user of uncaught exception: " + ex.getMessage());
                }

                // Hand over to the previously installed handler
                UnityApplication.defaultUncaughtExceptionHandler.uncaughtException(thread, e);
            }
        });

        //
        // Disable HTTP keep-alive
        //
        System.setProperty("http.keepAlive", "false");


        //
        // Create notification channel (Android O and above)
        //
        createNotificationChannel();

        // Network Problem broadcastReceiver
        networkProblemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action is registered for this receiver, so each delivery records one
                // failure.
                if (intent.getAction().equals("com.lanveria.unity.util.io.ACTION_NETWORK_PROBLEM")) {
                    NetworkProblemNotifier.recordFailure();
                }
            }
        };

        // add filter
        IntentFilter networkProblemFilter = new IntentFilter("com.lanveria.unity.util.io.ACTION_NETWORK_PROBLEM");
        localBroadcastManager.registerReceiver(networkProblemReceiver, networkProblemFilter);

        // Runs after the network receiver is registered; both use the localBroadcastManager
        // assigned above.
        registerReceivers();

        new ProductFlavor().init();

        // Schedule the background services
        BackgroundOrchestrator.rescheduleAllServices(this);
    }
}
