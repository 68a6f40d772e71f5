package com.lanveria.unity.location;

import android.content.Intent;

/**
 * Requests a single location fix and broadcasts it when acquired.
 */
public class OneShotLocationService extends LocationService {


    public OneShotLocationService(String name) {
        super(name);
    }


    public OneShotLocationService() {
        super("OneShotLocationService");
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.info("Request Location Start");
        // One minute is 60,000 ms. Subclasses replace this request with their own time limit,
        // action or final flag.
        requestLocation(
                1000 * 60,
                101,
                true,
                "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED",
                true);
        logger.info("Request Location Finish");
    }

    public void onConnectionSuspended(int i) {
        // Only logs. Nothing is re-requested here while suspended.
        logger.info("Location service connection suspended... Waiting for reconnect");
    }

}
