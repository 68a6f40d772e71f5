/*
 * Abstract base for wakeful intent services that need a location fix. Subclasses call
 * requestLocation, which blocks on the requester built at construction. onDestroy disconnects the
 * client and cancels any pending wait.
 */
package com.lanveria.unity.location;

import com.lanveria.unity.background.WakefulIntentService;

public abstract class LocationService extends WakefulIntentService {

    private LocationRequester requester;

    public LocationService(String name) {
        super(name);
        requester = new LocationRequester(this);
    }

    protected void requestLocation(int timeout, int minAccuracy, boolean broadcastFailure, String actionName, boolean storeLast) {
        requester.acquireLocation(timeout, minAccuracy, broadcastFailure, actionName, storeLast);
    }

    @Override
    public void onDestroy() {
        requester.disconnectClient();
        requester.cancel();
        super.onDestroy();
    }

}
