package com.lanveria.unity.location;

import android.content.Intent;

/**
 * Requests a single location fix with a three minute time limit.
 */
public class LocationActivityLocationService extends OneShotLocationService {


    public LocationActivityLocationService() {
        super("LocationActivityLocationService");
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.info("Request Location Start");
        // Three minutes is 180,000 ms. The arguments match OneShotLocationService except for this
        // limit and the last argument, which is false.
        requestLocation(
                1000 * 60 * 3,
                101,
                true,
                "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED",
                false);
        logger.info("Request Location Finish");
    }

}
