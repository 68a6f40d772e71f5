package com.lanveria.unity.location;

import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.FeatureFlags;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.Features;

import org.slf4j.LoggerFactory;

/**
 * Makes the periodic location request using the profile's accuracy and timeout settings.
 */
public class PeriodicLocationService extends LocationService {

    public PeriodicLocationService() {
        super("PeriodicLocationService");
    }


    /**
     * Milliseconds per unit of the profile location frequency.
     */
    protected static int defaultIntervalMillis = 60 * 1000;


    @Override
    protected void doWakefulWork(Intent intent) {
        // When tracking is disabled, no location is requested at all.
        if (FeatureFlags.isDisabled(this, Features.Feature.LocationTracking, false))
            return;
        logger.info("Request Location Start");
        try {
            // The defaults are 50 for accuracy and 1 minute (60,000 ms) for the timeout. If either
            // value is unparseable, only a warning is logged and no request is made.
            final int minimumAccuracy = Integer.parseInt(PreferenceStore.getString(this, "profile-location-minimum-accuracy", "50"));
            final int timeLimitMillis = Integer.parseInt(PreferenceStore.getString(this, "profile-location-timeout", "1")) * 1000 * 60;
            requestLocation(
                    timeLimitMillis,
                    minimumAccuracy,
                    true,
                    "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED",
                    true);
            logger.info("Request Location Finish");
        } catch (NumberFormatException nfe) {
            logger.warn("Could not parse either accuracy or timeout values - make sure they are integers");
        }

    }

    /**
     * Synchronized with deactivate, so the check and the set of StateLocationActive cannot
     * interleave. The broadcast fires only on a real change, and repeated calls do nothing.
     */
    public static synchronized void activate(Context context) {
        if (FeatureFlags.isDisabled(context, Features.Feature.LocationTracking, true))
            return;

        if (PreferenceStore.getBoolean(context, "StateLocationActive", false) == true)
            return;
        PreferenceStore.putBoolean(context, "StateLocationActive", true);
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED"));
    }

    public static synchronized void deactivate(Context context) {
        // Already inactive: return without broadcasting.
        if (PreferenceStore.getBoolean(context, "StateLocationActive", false) == false)
            return;
        PreferenceStore.putBoolean(context, "StateLocationActive", false);
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED"));
    }

    /**
     * Gets the interval between location refreshes. This is 0 when location tracking
     * is disabled or not active.
     *
     * @return The number of milliseconds to wait between location refreshes
     */
    public static int getLocationInterval(Context context) {
        // The result is 0 when tracking is disabled, the frequency is unset, location is inactive,
        // or the value is not an integer.
        if (FeatureFlags.isDisabled(context, Features.Feature.LocationTracking, false)) {
            return 0;
        }
        try {
            if (PreferenceStore.contains(context, "profile-location-frequency") && PreferenceStore.getBoolean(context, "StateLocationActive", false)) {
                return Integer.parseInt(
                        PreferenceStore.getString(context, "profile-location-frequency", "0")
                ) * defaultIntervalMillis;
            } else return 0;
        } catch (NumberFormatException ex) {
            LoggerFactory.getLogger(PeriodicLocationService.class).warn("Could not parse Location Frequency - make sure it is an integer");
        }
        return 0;

    }


}
