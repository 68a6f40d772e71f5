/*
 * Holds the tracking-map card's behaviour. It shows whether location tracking is on and when the
 * last fix was taken, plus a small non-interactive map centred on that fix. Everything shown comes
 * from preferences. StateLocationActive drives the title and the toggle label, and
 * StateLastLocationFixTimestamp chooses between the no-fix text and the dated fix text. The stored
 * latitude and longitude feed both the map marker and the external maps intent. updateTrackingView
 * re-runs on resume, after onActivityCreated attaches the map, and on each of the four location
 * broadcasts. The buttons start or stop tracking through BackgroundOrchestrator, queue a refresh
 * request with WorkManager, or open the position in the maps app.
 */
package com.lanveria.unity.ui.amberalert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.WorkManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.location.LocationWorker;
import com.lanveria.unity.ui.util.ReceiverFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TrackingMapCardBase extends ReceiverFragment implements com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Assigned in onActivityCreated and nulled in the subclass's onDestroyView; updateTrackingView
     * uses it as the sign that the views are ready.
     */
    SupportMapFragment mapFragment;
    TextView titleTextView;
    TextView subtitleTextView;
    Button toggleTrackingButton;
    Button refreshTrackingButton;
    Button openInMapsButton;

    /**
     * The pattern gives an abbreviated weekday, the day of month, an abbreviated month, the word
     * "at" and 24-hour time; names follow the default locale because none is passed.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("EEE d MMM 'at' HH:mm");

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        updateTrackingView();
    }

    void updateTrackingView() {
        // mapFragment is set in onActivityCreated, so nothing is updated before then.
        if (mapFragment == null) return;
        // The title resource is a format string that receives the localised "on" or "off" word.
        String onOffString = getString(
                PreferenceStore.get(getActivity(), "StateLocationActive", false) ? R.string.on : R.string.off
        );
        titleTextView.setText(String.format(getString(R.string.card_tracking_map_status), onOffString));

        // A timestamp of 0, which is also the default when none is stored, means no fix yet; the
        // maps button is hidden because there are no coordinates to open.
        if (PreferenceStore.get(getActivity(), "StateLastLocationFixTimestamp", 0L) == 0L) {
            subtitleTextView.setText(R.string.card_tracking_map_no_fix);
            openInMapsButton.setVisibility(View.GONE);
        } else {
            Calendar c = Calendar.getInstance();
            // The stored value is epoch milliseconds, passed through Calendar to get a Date for
            // the formatter.
            c.setTimeInMillis(PreferenceStore.get(getActivity(), "StateLastLocationFixTimestamp", 0L));
            String formattedTime = timeFormat.format(c.getTime());
            subtitleTextView.setText(String.format(getString(R.string.card_tracking_map_fix), formattedTime));
            openInMapsButton.setVisibility(View.VISIBLE);
            // The map is requested only when a fix exists, and onMapReady centres it on the stored
            // coordinates.
            mapFragment.getMapAsync(this);
        }

        // The toggle label is the opposite action of the current tracking state.
        if (PreferenceStore.get(getActivity(), "StateLocationActive", false)) {
            toggleTrackingButton.setText(getString(R.string.card_tracking_map_turn_off));
        } else {
            toggleTrackingButton.setText(getString(R.string.card_tracking_map_turn_on));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED");
        f.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED");
        f.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRE_FAILED");
        f.addAction("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED");
        this.registerReceiver(f);
        updateTrackingView();
    }

    void refreshLocation() {
        // enqueue a location refresh request
        WorkManager.getInstance(getContext()).enqueue(LocationWorker.createRefreshRequest());
    }

    void toggleTracking() {
        // Only the exact value "No" blocks the toggle; a missing preference (default "") or any
        // other value allows it. When blocked, a long toast is shown and nothing changes.
        String canUserChange = PreferenceStore.get(getActivity(), "profile-location-allow-user-change-tracking", "");
        if ("No".equals(canUserChange)) {
            Toast.makeText(getActivity(), R.string.card_tracking_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        // No label is changed here; the card updates when updateTrackingView runs again, on a
        // registered broadcast or the next resume.
        if (PreferenceStore.get(getActivity(), "StateLocationActive", false)) {
            BackgroundOrchestrator.stopLocationTracking(getActivity());
        } else {
            BackgroundOrchestrator.startLocationTracking(getActivity());
        }
    }

    void openInMaps() {
        // geo:<latitude>,<longitude>
        // coordinates are stored as the raw bits of a double
        String latLong = String.format(
            Locale.ENGLISH, "geo:%f,%f",
            Double.longBitsToDouble(PreferenceStore.get(getActivity(), "StateLastLocationFixLatitude", 0L)),
            Double.longBitsToDouble(PreferenceStore.get(getActivity(), "StateLastLocationFixLongitude", 0L))
        );
        Uri location = Uri.parse(latLong);
        Intent i = new Intent(Intent.ACTION_VIEW, location);
        // The explicit class name sends the intent to that Google Maps activity instead of letting
        // the system pick any handler for geo URIs.
        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        getActivity().startActivity(i);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // A map fragment that the child manager already holds, for example after recreation, is
        // reused; a new one is created and committed only when none is found.
        mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.mapFragmentContainer);
        if (mapFragment == null) {
            // Every gesture and control is disabled, so the map acts as a static preview; opening
            // the position goes through the open-in-maps button instead.
            final GoogleMapOptions options = new GoogleMapOptions()
                    .mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .scrollGesturesEnabled(false)
                    .zoomGesturesEnabled(false)
                    .zoomControlsEnabled(false)
                    .tiltGesturesEnabled(false);
            mapFragment = SupportMapFragment.newInstance(options);

            // add it to the frame
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
            // mapFragment is assigned before this commit takes effect, so the updateTrackingView
            // call below can already request the map from it.
            fragmentTransaction.commit();
        }

        updateTrackingView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // If the map is null, nothing is drawn.
        if (googleMap != null) {
            LatLng coords = new LatLng(
                Double.longBitsToDouble(PreferenceStore.get(getActivity(), "StateLastLocationFixLatitude", 0L)),
                Double.longBitsToDouble(PreferenceStore.get(getActivity(), "StateLastLocationFixLongitude", 0L))
            );

            CameraPosition.Builder b = CameraPosition.builder();
            b.target(coords);
            // A 60-degree tilt and zoom level 14 give a tilted, close view around the fix.
            b.tilt(60.0f);
            b.zoom(14.0f);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(b.build()));
            // Clearing after the camera move removes any earlier marker, so each call leaves
            // exactly one marker even though every update with a fix requests the map again.
            googleMap.clear();

            MarkerOptions m = new MarkerOptions();
            m.position(coords);
            m.title(getString(R.string.card_tracking_map_your_position));
            googleMap.addMarker(m);
        }
    }

}
