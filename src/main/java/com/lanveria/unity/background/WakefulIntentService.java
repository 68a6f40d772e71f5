package com.lanveria.unity.background;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class WakefulIntentService extends IntentService {

    /**
     * One static lock shared by every subclass for the process lifetime. It is reference counted,
     * so each acquire needs its own release before the device may sleep.
     */
    protected static volatile WakeLock wakeLock;
    protected Logger logger;

    public WakefulIntentService(String name) {
        super(name);
    }

    /**
     * Retrieves the WakeLock associated with this service.
     * This object will exist for as long as the static field does (lifecycle of app) so
     * we won't allocate more WakeLocks than we have to
     *
     * @return WakeLock
     */
    private static synchronized WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Unity:WakefulIntentServiceLock");
            wakeLock.setReferenceCounted(true);
        }

        return wakeLock;
    }

    public boolean shouldAcquireWakeLock(int flags) {
        // The left operand always runs first, so the static field is set before onStartCommand
        // uses it directly.
        return !getWakeLock(getApplicationContext()).isHeld() || (flags & Service.START_FLAG_REDELIVERY) != 0;
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            LoggerFactory.getLogger(getClass()).info("Starting Service {}", getClass().getSimpleName());
            processIntent(intent);
        } catch (Throwable t) {
            LoggerFactory.getLogger(getClass()).warn("Caught unhandled exception ", t);
        } finally {
            // Releases one count per handled intent, including after a Throwable.
            WakeLock finalWakeLock = getWakeLock(getApplicationContext());
            if (finalWakeLock.isHeld()) {
                finalWakeLock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if this is the first copy running or it was redelivered, lock it
        if (shouldAcquireWakeLock(flags)) {
            wakeLock.acquire();
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the OR is 3, the same as
        // START_REDELIVER_INTENT alone.
        return Service.START_REDELIVER_INTENT | START_STICKY;
    }

    protected abstract void processIntent(Intent intent);
}
