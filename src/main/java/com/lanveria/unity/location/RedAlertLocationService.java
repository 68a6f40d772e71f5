/*
 * Intent service that handles each intent by blocking for up to 50 seconds to get one fix with
 * accuracy limit 101. It broadcasts the fix, or a failure, and stores the fix in preferences.
 */
package com.lanveria.unity.location;

import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.date.PreferenceStore;

public class RedAlertLocationService extends LocationService {

    protected static int defaultTimeout = 60000;

    public RedAlertLocationService() {
        // Name of the service
        super("RedAlertLocationService");
    }

    /**
     * Returns the 60-second default only while red alert is active, and 0 otherwise.
     */
    public static int getRedAlertTimeout(Context context) {
        if (PreferenceStore.get(context, "StateRedAlertActive", false)) {
            return defaultTimeout;
        } else {
            return 0;
        }
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.info("Request Location Start");

        requestLocation(50000, 101, true, "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", true);

        logger.info("Request Location Finish");
    }
}
