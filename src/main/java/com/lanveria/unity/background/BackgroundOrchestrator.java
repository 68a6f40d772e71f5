package com.lanveria.unity.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;
import androidx.work.ExistingPeriodicWorkPolicy;

import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.comms.CommsDispatcher;
import com.lanveria.unity.comms.CommsWorker;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.inventory.InventoryChecker;
import com.lanveria.unity.inventory.InventoryWorker;
import com.lanveria.unity.jobs.JobSyncManager;
import com.lanveria.unity.jobs.JobsWorker;
import com.lanveria.unity.location.LocationRequester;
import com.lanveria.unity.location.LocationWorker;
import com.lanveria.unity.location.RedAlertLocationService;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.LicenseFeatures;
import com.lanveria.unity.status.ProvisioningWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives its own alarm broadcasts and app-wide state broadcasts, and owns scheduling and
 * cancelling of all background WorkManager work and the red alert alarm. Most static methods are
 * synchronized on the class, so schedule and cancel sequences do not interleave.
 */
public class BackgroundOrchestrator extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger(BackgroundOrchestrator.class);
    private static final String ACTION_EXACT_ALARM_TRIGGERED = "com.lanveria.unity.background.ACTION_EXACT_ALARM_TRIGGERED";
    private static final String EXTRA_ALARM_ID = "com.lanveria.unity.background.EXTRA_ALARM_ID";
    /**
     * Used when the profile has no usable communication period. It is public and mutable, so
     * changing it affects the next scheduleCommsWorker call.
     */
    public static int defaultCommsPeriod = 900;

    // Desc: Starts tracking location (if it wasn't already)
    public static synchronized void startLocationTracking(Context context) {
        if(ProfileFeatures.isDisabled(context, LicenseFeatures.LicensedFeature.LocationTracking, true)) {
            return;
        }
        // The stored flag, not memory, makes this idempotent, so repeat calls and calls after a
        // process restart send no second activation broadcast.
        if(PreferenceStore.get(context, "StateLocationActive", false)) {
            return;
        }
        // The flag is set before the broadcast so any receiver reading it already sees the new
        // state.
        PreferenceStore.put(context, "StateLocationActive", true);
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED"));
        scheduleLocationWorker(context);
    }
    // Desc: Stops tracking location (if it wasn't already)
    public static synchronized void stopLocationTracking(Context context) {
        if (!PreferenceStore.get(context, "StateLocationActive", false)) {
            return;
        }
        PreferenceStore.put(context, "StateLocationActive", false);
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED"));
        cancelLocationWorker(context);
    }
    // Desc: used as a generic "remove all background services" call
    public static synchronized void descheduleAllServices(Context context) {
        logger.info("Descheduling all Services");
        cancelProvisioningWorker(context);
        cancelLocationWorker(context);
        // The red alert is an AlarmManager alarm, not WorkManager work, so it is cancelled by id.
        // Only the repeating alarm's PendingIntent is cancelled here, not the one-off one under id
        // + 100.
        descheduleService(context, 50503);
        cancelCommsWorker(context);
        cancelJobsWorker(context);
        cancelInventoryWorker(context);

        // Clearing this lets the next scheduleAllServices run instead of returning early;
        // rescheduleAllServices depends on it.
        PreferenceStore.put(context, "ServicesScheduled", false);
    }
    // Desc: used as a generic "remove all background services and stop sub-process Services" call
    // Called By: rescheduleAllServices
    public static synchronized void descheduleAndStopAllServices(Context context) {
        logger.info("Descheduling and Stopping all Services");
        descheduleAllServices(context);
        String redAlertPhonePreference = PreferenceStore.get(context, "profile-lone-worker-phone-sms-red-alert-phone-number", "");
        // The safety service is started only when a red alert number is set, so it is stopped only
        // under the same condition.
        if (redAlertPhonePreference.length() > 0) {
            Intent redAlert = new Intent(context, SafetyService.class);
            context.stopService(redAlert);
        }
    }
    // Desc: cancels the CommsQueue WorkRequest (without stopping the Service)
    // Called By: descheduleAllServices
    public static synchronized void cancelCommsWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("Unity:CommsWorker");
    }
    // Desc: cancels the alarm that's about to fire!
    // Called By: descheduleAllServices, scheduleRedAlertService
    public static void descheduleService(Context context, int alarmId) {
        logger.info("Descheduling Service {}", alarmId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context, alarmId));
    }
    // Desc: cancels the InventoryChecker WorkRequest (without stopping the Service)
    // Called By: descheduleAllServices
    public static synchronized void cancelInventoryWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("Unity:InventoryWorker");
    }
    // Desc: cancels the JobSync WorkRequest (without stopping the Service)
    // Called By: descheduleAllServices
    public static synchronized void cancelJobsWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("Unity:JobsWorker");
    }
    // Desc: cancels the LocationTracking WorkRequest (without stopping the Service)
    // Called By: descheduleAllServices, stopLocationTracking
    public static synchronized void cancelLocationWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("Unity:LocationWorker");
    }
    // Desc: cancels the Provisioning WorkRequest (without stopping the Service)
    // Called By: descheduleAllServices
    public static synchronized void cancelProvisioningWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("Unity:Provisioning");
    }
    // Desc: returns a string description of given alarmId (obvs.)
    // Called By: onAlarmTriggered
    public static String describeAlarm(int alarmId) {
        if (matchesAlarm(alarmId, 50503)) {
            return "Red Alert";
        }

        return "Unknown";
    }
    // Desc: creates a BroadcastIntent for a given alarmId
    // Called By: descheduleService, scheduleRepeatingService
    private static PendingIntent createAlarmIntent(Context context, int alarmId) {
        Intent pingIntent = new Intent(context, BackgroundOrchestrator.class);
        pingIntent.putExtra(EXTRA_ALARM_ID, alarmId);
        pingIntent.setAction(ACTION_EXACT_ALARM_TRIGGERED);
        // The request code is the alarm id, so each id gets its own PendingIntent and a later call
        // with the same id matches it for cancel or replacement; extras play no part in that
        // match. Android 12 and above require an explicit mutability flag.
        return PendingIntent.getBroadcast(context, alarmId, pingIntent, PendingIntent.FLAG_MUTABLE);
    }
    // Desc: Dont wait for location update, start it now!
    // Called By: onReceive, when an exact alarm fires
    private static void onAlarmTriggered(Context context, int alarmId) {
        logger.info("Alarm {} triggered!", describeAlarm(alarmId));

        // Both the repeating alarm's id and the one-off alarm (id + 100) enqueue red alert work.
        if (matchesAlarm(alarmId, 50503)) {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueue(LocationWorker.createRedAlertRequest());

        }
    }
    // Desc: calls descheduleAndStopAllServices, then calls scheduleAllServces
    // Called By: onReceive, to reset the Schedule with current prefs (after profile change)
    public static synchronized void rescheduleAllServices(Context context) {
        logger.info("Rescheduling all Services");
        descheduleAndStopAllServices(context);
        scheduleAllServices(context);
    }
    // Desc: schedules all Services and starts the ones that require it (skipped while already scheduled)
    // Called By: rescheduleAllServices
    public static synchronized void scheduleAllServices(Context context) {
        // Persisted guard: repeat calls do nothing until descheduleAllServices clears it.
        if (PreferenceStore.get(context, "ServicesScheduled", false)) {
            logger.info("Services are already scheduled");
            return;
        }
        logger.info("Scheduling all Services");
        String redAlertPhonePreference = PreferenceStore.get(context, "profile-lone-worker-phone-sms-red-alert-phone-number", "");
        if (redAlertPhonePreference.length() > 0) {
            Intent redAlertIntent = new Intent(context, SafetyService.class);
            ContextCompat.startForegroundService(context, redAlertIntent);
        }
        scheduleProvisioningWorker(context);
        scheduleCommsWorker(context);
        scheduleLocationWorker(context);
        scheduleRedAlertService(context);
        scheduleJobsWorker(context, false);
        scheduleInventoryWorker(context, false);

        // Set last, so if any step above throws, the flag stays false and the next call tries
        // again.
        PreferenceStore.put(context, "ServicesScheduled", true);
    }
    // Desc: schedules the periodic CommsWorker, using the profile's communication period when set
    // Called By: scheduleAllServices
    public static synchronized void scheduleCommsWorker(Context context) {
        // When rate limited, nothing is enqueued and any existing comms work is left as it is.
        if(CommsDispatcher.isRateLimited(context)) {
            System.out.println("Filtering out comms call");
            return;
        }

        System.out.println("Not filtering out comms call");

        Object commsFrequency = PreferenceStore.get(context, "profile-server-communication-period", null);
        int frequency = defaultCommsPeriod;

        // A one-character value is ignored and the default kept, e.g. "5" gives 900 while "60"
        // gives 60. A non-numeric value makes parseInt throw NumberFormatException.
        if(commsFrequency instanceof String && ((String) commsFrequency).length() > 1) {
            frequency = Integer.parseInt(PreferenceStore.get(context, "profile-server-communication-period", "600"));
        }
        PreferenceStore.put(context, "StateCommsQueueLastChecked", System.currentTimeMillis());
        WorkManager workManager = WorkManager.getInstance(context);
        // REPLACE cancels the current periodic comms work and enqueues one with the new period.
        workManager.enqueueUniquePeriodicWork("Unity:CommsWorker", ExistingPeriodicWorkPolicy.REPLACE, CommsWorker.buildPeriodicRequest(frequency));
    }
    // Desc: a repeating alarm starting in 1s, plus (KitKat and above) an exact one-off alarm in 1s
    // Called By: scheduleRedAlertService
    private static void scheduleRepeatingService(Context context, int alarmId, long frequency) {
        logger.info("Scheduling Service {} for execution every {}ms", alarmId, frequency);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createAlarmIntent(context, alarmId);
        // A zero or negative interval schedules nothing.
        if (frequency > 0) {
            // Elapsed-realtime wakeup alarms count time asleep and wake the device. With frequency
            // 60000 it fires at about +1 s, +61 s, +121 s; from KitKat on, repeating alarms are
            // inexact, so these times may drift.
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000,
                frequency,
                pendingIntent
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Using id + 100 keeps this PendingIntent from replacing the repeating one;
                // matchesAlarm maps it back to the same alarm.
                pendingIntent = createAlarmIntent(context, alarmId + 100);
                alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000,
                    pendingIntent
                );
            }
        }
    }
    // Desc: schedules the InventoryChecker Service, only if it's been specified in the profile
    // Called By: scheduleAllServices, onReceive on check in or out
    public static synchronized void scheduleInventoryWorker(Context context, boolean isOnDemand) {
        int checkFrequency = InventoryChecker.getPollingInterval(context);

        // On-demand calls enqueue work even when the polling interval is 0, passing 0 to
        // createWorkRequest.
        if (checkFrequency > 0 || isOnDemand) {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueueUniquePeriodicWork("Unity:InventoryWorker", ExistingPeriodicWorkPolicy.REPLACE, InventoryWorker.createWorkRequest(checkFrequency));
        }
    }
    // Desc: schedules the JobSyncManager Service, only if it's been specified in the profile
    // Called By: scheduleAllServices, onReceive on check in or out
    public static synchronized void scheduleJobsWorker(Context context, boolean isOnDemand) {
        // shouldThrottle returns true only when the last accepted call was under 500 ms ago, so a burst
        // of calls such as check in then check out returns early here.
        if(JobThrottle.shouldThrottle()) {
            return;
        }
        int freq = JobSyncManager.getRefreshFrequency(context);

        if (freq > 0 || isOnDemand) {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueueUniquePeriodicWork("Unity:JobsWorker", ExistingPeriodicWorkPolicy.REPLACE, JobsWorker.createWorkRequest(freq));
        }
    }
    // Desc: start the location worker, keeping an already scheduled one
    // Called By: scheduleAllServices, startLocationTracking, onReceive
    public static synchronized void scheduleLocationWorker(Context context) {
        int locationFreq = LocationRequester.getLocationFrequency(context);
        if (locationFreq > 0) {
            WorkManager workManager = WorkManager.getInstance(context);
            // KEEP leaves existing location work untouched, so a changed frequency applies only
            // after cancelLocationWorker.
            workManager.enqueueUniquePeriodicWork("Unity:LocationWorker", ExistingPeriodicWorkPolicy.KEEP, LocationWorker.createPeriodicRequest(context, locationFreq));
        }
    }
    // Desc: schedules the Provisioning WorkRequest
    // Called By: scheduleAllServices
    public static synchronized void scheduleProvisioningWorker(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniquePeriodicWork("Unity:Provisioning", ExistingPeriodicWorkPolicy.REPLACE, ProvisioningWorker.buildRequest());
    }
    // Desc: (re)schedules the RedAlert alarm, only if a timeout is set in the profile
    // Called By: scheduleAllServices, onReceive
    public static synchronized void scheduleRedAlertService(Context context) {
        // Cancelling first means a timeout of 0 or less leaves no alarm, and a changed timeout
        // replaces the old interval.
        descheduleService(context, 50503);
        int raFrequency = RedAlertLocationService.getRedAlertTimeout(context);
        if (raFrequency > 0) {
            // The timeout is used as the alarm interval in milliseconds.
            scheduleRepeatingService(context, 50503, raFrequency);
        }
    }
    // Desc: android overridden handler for all broadcasts
    // Called By:Android OS
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_EXACT_ALARM_TRIGGERED)) {
            // A missing extra gives 0, which matches no alarm, so it is only logged as Unknown.
            onAlarmTriggered(context, intent.getIntExtra(EXTRA_ALARM_ID, 0));
        } else if (intent.getAction().equals("com.lanveria.unity.status.ACTION_PROFILE_CHANGED")) {
            // Profile changes are ignored while a red alert is active, so its services are not
            // torn down mid-alert.
            if (!PreferenceStore.get(context, "StateRedAlertActive", false)) {
                rescheduleAllServices(context);
            }
        } else if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED") || intent.getAction().equals("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED")) {
            scheduleRedAlertService(context);
        } else if (intent.getAction().equals("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED") || intent.getAction().equals("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED")) {
            // Both actions reschedule; with KEEP this adds location work only when none exists.
            scheduleLocationWorker(context);
        } else if (intent.getAction().equals("com.lanveria.unity.status.ACTION_CHECK_IN") || intent.getAction().equals("com.lanveria.unity.status.ACTION_CHECK_OUT")) {
            scheduleJobsWorker(context, false);
            scheduleInventoryWorker(context, false);
        }
    }
    // Desc: if exact alarm has triggered, and the current alarm is an Exact alarm... or
    //       if exact alarm has triggered, and the current alarm is the InEx alarm...
    // Called By: describeAlarm, onAlarmTriggered
    private static boolean matchesAlarm(int triggeredAlarmId, int currentAlarmId) {
        // True for the alarm's own id or id + 100, the one-off exact alarm; e.g. 50503 and 50603
        // both match 50503.
        return currentAlarmId == triggeredAlarmId || currentAlarmId + 100 == triggeredAlarmId;
    }
}
