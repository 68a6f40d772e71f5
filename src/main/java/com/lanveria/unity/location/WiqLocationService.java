package com.lanveria.unity.location;

import android.content.Intent;

/**
 * Requests a single location fix and broadcasts it as a WIQ location.
 */
public class WiqLocationService extends OneShotLocationService {


    public WiqLocationService() {
        super("WiqLocationService");
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.info("Request Location Start");
        // One minute is 60,000 ms, the same as OneShotLocationService. It broadcasts the WIQ
        // action, and the last argument is false.
        requestLocation(
                1000 * 60,
                101,
                true,
                "com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED",
                false);
        logger.info("Request Location Finish");
    }

}
