package com.lanveria.unity.location;

import android.content.Intent;

/**
 * Requests a single location fix with a ten minute time limit.
 */
public class RefreshLocationService extends OneShotLocationService {


    public RefreshLocationService() {
        super("RefreshLocationService");
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.info("Request Location Start");
        // Ten minutes is 600,000 ms. The other arguments match LocationActivityLocationService.
        requestLocation(
                1000 * 60 * 10,
                101,
                true,
                "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED",
                false);
        logger.info("Request Location Finish");
    }

}
