/*
 * Obtains one filtered location fix from the fused location provider and announces it by local
 * broadcast. acquireLocation blocks the calling thread: it reuses a still-valid previous fix if
 * there is one, and otherwise connects the client, whose onConnected callback requests updates.
 * onLocationChanged passes each sample through a LocationFilter and, on acceptance, broadcasts it,
 * optionally saves it to preferences and releases the semaphore the caller waits on. A timeout,
 * connection failure or cancel also ends the wait, after which the client is disconnected and a
 * failure broadcast may be sent.
 */
package com.lanveria.unity.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.LicenseFeatures;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationRequester implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Set before connecting and cleared after the first accepted sample, so only that sample is
     * broadcast and stored.
     */
    private boolean awaitingFix;
    /**
     * Read in acquireLocation's finally block to tell a real fix apart from a timeout or
     * connection failure.
     */
    private boolean gotFix;
    private String actionName;
    private boolean storeLastFix;
    /**
     * Kept across acquisitions on the same instance, so a later call can reuse it if it still
     * passes the filter.
     */
    protected Location lastLocation;

    private LocationFilter locationFilter;

    protected GoogleApiClient apiClient;
    protected LocationRequest locationRequest;

    protected Logger logger;

    /**
     * Starts with zero permits on each acquisition; any release ends the caller's timed wait
     * early.
     */
    private Semaphore fixSemaphore;

    private Context context;

    /**
     * Only ever set to true, so after cancel no later acquisition on this instance sends a failure
     * broadcast.
     */
    private boolean cancelled;

    public LocationRequester(Context context) {
        this.context = context;

        this.logger = LoggerFactory.getLogger(LocationRequester.class);

        // Asks for high-accuracy updates once per second; the matching fastest interval keeps
        // samples from arriving more often.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setInterval(1000);
        this.locationRequest.setFastestInterval(1000);
    }

    /**
     * Returns the stored frequency only when the licensed feature is enabled, tracking is active
     * and the preference exists; otherwise the result is 0. For example "15" gives 15, while "15s"
     * logs a warning and gives 0.
     */
    public static int getLocationFrequency(Context context) {
        if (ProfileFeatures.isDisabled(context, LicenseFeatures.LicensedFeature.LocationTracking, false)) {
            return 0;
        }

        try {
            if (PreferenceStore.contains(context, "profile-location-frequency") && PreferenceStore.get(context, "StateLocationActive", false)) {
                return Integer.parseInt(PreferenceStore.get(context, "profile-location-frequency", "0"));
            }
        } catch (NumberFormatException e) {
            LoggerFactory.getLogger(LocationRequester.class).warn("Could not parse Location Frequency - make sure it is an integer");
        }

        return 0;
    }

    /**
     * minAccuracy becomes the largest accuracy value a sample may report; the call blocks for at
     * most timeout milliseconds.
     */
    protected void acquireLocation(final int timeout, final int minAccuracy, final boolean broadcastFailure, final String actionName, final boolean storeLast) {
        logger.info("Requesting Location Updates");

        this.actionName = actionName;
        this.storeLastFix = storeLast;

        // A fresh semaphore per call, so permits from an earlier acquisition do not carry over.
        fixSemaphore = new Semaphore(0);

        // At least 3 readings, speed at most 100, age at most 30 seconds
        locationFilter = new LocationFilter(3, minAccuracy, 100, 30000);

        // acceptImmediately skips the three-reading minimum, so a cached fix that is still
        // accurate, slow enough and under 30 seconds old is broadcast at once, and the method
        // returns without connecting, storing or waiting; otherwise the cache is discarded.
        if (lastLocation != null && locationFilter.acceptImmediately(lastLocation)) {
            logger.info("Previous location is present and valid - using this instead");
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent(this.actionName)
                    .putExtra("com.lanveria.unity.location.EXTRA_LOCATION", lastLocation));

            return;
        } else{
            lastLocation = null;
        }

        awaitingFix = true;
        gotFix = false;

        // Returns before the connection completes; updates only start later, in onConnected.
        connectClient();

        try {
            // The tryAcquire result is ignored because a release and a timeout both lead to the
            // finally block, where gotFix tells them apart.
            fixSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.debug("Interrupted - perhaps we have a location?");
        } finally {
            // Runs on every exit, including interruption, so updates stop once the wait ends.
            disconnectClient();
            // Failure is broadcast only if no sample was accepted, the caller asked for it, and
            // cancel was never called.
            if (!cancelled && !gotFix && broadcastFailure) {
                logger.info("Location could not be acquired - broadcasting this");
                UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRE_FAILED"));
            }
        }
    }

    /**
     * Builds the client lazily, on first use or after disconnectClient has cleared it, and
     * registers this object for both connection callbacks.
     */
    protected void connectClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.context);
            builder.addApi(com.google.android.gms.location.LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);

            apiClient = builder.build();
        }

        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    /**
     * Clearing apiClient means the next connectClient builds a new client.
     */
    protected synchronized void disconnectClient() {
        if (apiClient == null) {
            return;
        }

        // Updates are removed only when apiClient.isConnected() is true; the client is dropped either way.
        if (apiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }

        apiClient.disconnect();
        apiClient = null;
    }

    /**
     * Latitude and longitude are saved as raw long bits, so a reader needs Double.longBitsToDouble
     * to recover the exact doubles.
     */
    protected void storeFix(Location location) {
        if (!storeLastFix) {
            return;
        }

        PreferenceStore.put(context, "StateLastLocationFixAccuracy", location.getAccuracy());
        PreferenceStore.put(context, "StateLastLocationFixTimestamp", location.getTime());
        PreferenceStore.put(context, "StateLastLocationFixLatitude", Double.doubleToRawLongBits(location.getLatitude()));
        PreferenceStore.put(context, "StateLastLocationFixLongitude", Double.doubleToRawLongBits(location.getLongitude()));
    }

    /**
     * Before any acquisition the semaphore is null and only the flag is set.
     */
    public void cancel() {
        cancelled = true;
        if (fixSemaphore != null) {
            fixSemaphore.release();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        logger.debug("Location Services Connected");
        // Updates go to onLocationChanged on this object, using the request settings from the
        // constructor.
        com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logger.error("Location Services Connection failed");
        // Ends the wait early with gotFix still false, so a failure broadcast follows if one was
        // requested.
        fixSemaphore.release();
    }

    @Override
    public void onConnectionSuspended(int i) {
        logger.info("Location service connection suspended... Waiting for reconnect");
    }

    @Override
    public void onLocationChanged(Location location) {
        // accept counts each valid sample, so a fresh filter rejects the first two and accepts the
        // third; with one-second updates the fix comes after about three seconds.
        if (locationFilter.accept(location)) {
            lastLocation = location;

            if (awaitingFix) {
                logger.info("Broadcasting valid location");

                UnityApplication.getBroadcastManager().sendBroadcast(new Intent(actionName).putExtra("com.lanveria.unity.location.EXTRA_LOCATION", location));

                if (storeLastFix) {
                    storeFix(location);
                }
            }

            awaitingFix = false;
            gotFix = true;

            // Release the semaphore to exit location acquisition
            fixSemaphore.release();
        }
    }
}
